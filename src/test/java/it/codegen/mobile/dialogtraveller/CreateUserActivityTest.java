package it.codegen.mobile.dialogtraveller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;

import it.codegen.mobile.dialogtraveller.objects.User;
import it.codegen.mobile.dialogtraveller.util.UserManager;
import it.codegen.mobile.dialogtraveller.view.UserEditFragment;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateUserActivityTest {

	@Test
	public void signsUpANewUser() throws Exception {
		stubserver.BackendServer server = TestSupport.server();
		Intent intent = new Intent(Intent.ACTION_MAIN)
				.putExtra(UserEditFragment.INTENT_EXTRA_NEW, true)
				.putExtra(UserEditFragment.INTENT_EXTRA_USER_TYPE, 0)
				.putExtra(UserEditFragment.INTENT_EXTRA_USERNAME, "newtraveller")
				.putExtra(UserEditFragment.INTENT_EXTRA_PASSWORD, "secret456");
		final CreateUserActivity activity = Robolectric.buildActivity(CreateUserActivity.class, intent).setup().get();

		assertEquals("newtraveller", ((EditText) activity.findViewById(R.id.user_edit_username)).getText().toString());
		((EditText) activity.findViewById(R.id.user_edit_firstname)).setText("Nadia");
		((EditText) activity.findViewById(R.id.user_edit_city)).setText("Kandy");
		activity.findViewById(R.id.user_edit_button).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		JsonObject stored = server.getUser("newtraveller");
		assertEquals("Nadia", stored.get("firstName").getAsString());
		assertEquals("Kandy", stored.get("city").getAsString());
		// kept and saved: read back from the file
		UserManager.setUser(null);
		User user = UserManager.getUser(activity);
		assertEquals(stored.get("userId").getAsLong(), user.getUserId());
		assertEquals("Nadia", user.getFirstName());
	}
}
