package it.codegen.mobile.dialogtraveller;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import it.codegen.mobile.dialogtraveller.objects.User;
import it.codegen.mobile.dialogtraveller.util.UserManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UserEditFragmentTest {

	@Test
	public void savesTheEditedDetails() throws Exception {
		BackendServer server = TestSupport.server();
		UserManager.setUser(UserManager.fromJson(server.getUser("traveller1").toString()));
		final UserDetailsActivity activity = Robolectric.buildActivity(UserDetailsActivity.class).setup().get();

		EditText phone = (EditText) activity.findViewById(R.id.user_edit_phone);
		assertEquals("0771234567", phone.getText().toString());
		phone.setText("0779999999");
		activity.findViewById(R.id.user_edit_button).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "0779999999".equals(UserManager.getUser(activity).getPhone());
			}
		});
		assertEquals("0779999999", server.getUser("traveller1").get("phone").getAsString());

		// kept and saved: read back from the file
		UserManager.setUser(null);
		User user = UserManager.getUser(activity);
		assertEquals("0779999999", user.getPhone());
		assertEquals("secret123", user.getPassword());
	}
}
