/*
 * Drives the sign-up path end to end under Robolectric. The login screen passes its typed name and
 * password to the create-user form through the intent it starts. The form is submitted twice
 * against the stub backend, first with a name the backend rejects and then with a new one. Finally
 * the result is handed back to the login screen. waitFor polls each outcome, because the form's
 * requests finish off the main thread and the screen changes only after they reply.
 */
package it.codegen.mobile.dialogtraveller;

import static it.codegen.mobile.dialogtraveller.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import it.codegen.mobile.dialogtraveller.util.UserManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CreateUserActivityTest {

	@Test
	public void signsUpFromTheSignInForm() throws Exception {
		BackendServer server = TestSupport.server();
		// Starts from a known backend state; the taken-name check below depends on what the reset
		// server already holds.
		server.reset();
		TestSupport.setNetworks(true);
		// No user is left over from an earlier test, so the summary checked at the end can only
		// come from this sign-up.
		UserManager.setUser(null);
		final UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_edit_username)).setText("traveller1");
		((EditText) login.findViewById(R.id.login_edit_password)).setText("pass12345");
		login.findViewById(R.id.login_button_sign_up).performClick();
		// Robolectric records started activities instead of launching them, so the form is built
		// by hand from this intent; the same intent later serves as the request when the result is
		// returned.
		Intent signUp = shadowOf(login).getNextStartedActivity();
		final CreateUserActivity form = Robolectric.buildActivity(CreateUserActivity.class, signUp).setup().get();
		final EditText username = (EditText) form.findViewById(R.id.user_edit_username);
		// The form is prefilled from the extras the login screen put on the intent.
		assertEquals("traveller1", username.getText().toString());
		assertEquals("pass12345", ((EditText) form.findViewById(R.id.user_edit_password)).getText().toString());

		// the typed name is taken: the form says so and stays
		form.findViewById(R.id.user_edit_button).performClick();
		// The error is set only when the backend replies, so the check polls for it instead of
		// reading it at once.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return username.getError() != null;
			}
		});
		assertEquals("This username is already taken", username.getError().toString());
		// A rejected name keeps the form open so the user can correct it.
		assertFalse(form.isFinishing());

		username.setText("kamal.p");
		((EditText) form.findViewById(R.id.user_edit_firstname)).setText("Kamal");
		((EditText) form.findViewById(R.id.user_edit_lastname)).setText("Perera");
		((EditText) form.findViewById(R.id.user_edit_phone)).setText("0712223334");
		((EditText) form.findViewById(R.id.user_edit_city)).setText("Galle");
		form.findViewById(R.id.user_edit_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return form.isFinishing();
			}
		});
		// Finishing with RESULT_OK is what tells the login screen to pick up the new user.
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals("Welcome Kamal", TestSupport.toast());
		JsonObject stored = server.getUser("kamal.p");
		assertEquals("pass12345", stored.get("password").getAsString());
		assertEquals("Galle", stored.get("city").getAsString());

		// back on the login screen the new user is kept and summed up
		shadowOf(login).receiveResult(signUp, Activity.RESULT_OK, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.findViewById(R.id.user_sum_name) != null;
			}
		});
		assertEquals("Kamal Perera", ((TextView) login.findViewById(R.id.user_sum_name)).getText().toString());
		assertEquals("0712223334", ((TextView) login.findViewById(R.id.user_sum_phone)).getText().toString());
		// With the in-memory user cleared, getUser can only find the id through the login context,
		// so this checks that sign-up stored the user and did not only cache it.
		UserManager.setUser(null);
		assertEquals(stored.get("userId").getAsLong(), UserManager.getUser(login).getUserId());
	}
}
