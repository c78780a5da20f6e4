/*
 * Tests signing in and signing out through the login screen against the stub backend. Before each
 * test, setUp resets the server, turns networks on and clears the in-memory user. The first test
 * starts at the home screen and goes through form validation, a wrong password, the right password
 * and reading the user back. The second test preloads a user, itineraries and bookings, then
 * checks both cancelling and confirming the sign-out.
 */
package it.codegen.mobile.dialogtraveller;

import static it.codegen.mobile.dialogtraveller.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.objects.User;
import it.codegen.mobile.dialogtraveller.util.BookingsManager;
import it.codegen.mobile.dialogtraveller.util.MultipleItineraryManager;
import it.codegen.mobile.dialogtraveller.util.UserManager;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {

	/**
	 * This is the stub backend; its recorded requests show whether a sign-in attempt reached the
	 * service.
	 */
	private BackendServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
		server.reset();
		TestSupport.setNetworks(true);
		// Clearing the in-memory user makes each test start signed out, unless the test signs in
		// itself.
		UserManager.setUser(null);
	}

	@Test
	public void signsInFromTheHomeScreen() throws Exception {
		TestSupport.grantPermissions();
		TestSupport.setOperator("Dialog");
		ActivityController<HomeActivity3> home = Robolectric.buildActivity(HomeActivity3.class).setup();
		TextView loginText = (TextView) home.get().findViewById(R.id.home_login_text);
		assertEquals("LOGIN", loginText.getText().toString());
		// Tapping LOGIN starts the login screen, and the next line builds that screen from the
		// intent that home started.
		loginText.performClick();
		final UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
		EditText username = (EditText) login.findViewById(R.id.login_edit_username);
		EditText password = (EditText) login.findViewById(R.id.login_edit_password);
		View signIn = login.findViewById(R.id.login_button_sign_in);

		// refused on the form, nothing sent: a space in the name, a name or a password under six
		username.setText("anne t1");
		password.setText("secret123");
		signIn.performClick();
		assertEquals("Invalid username", String.valueOf(username.getError()));
		// "anne1" has five characters, so the form refuses it as well. The error text is not
		// checked again here.
		username.setText("anne1");
		signIn.performClick();
		username.setText("traveller1");
		password.setText("abc12");
		signIn.performClick();
		assertEquals("Invalid password", String.valueOf(password.getError()));
		// None of the three refused attempts produced a DBService request, so validation happened
		// entirely on the device.
		assertFalse(server.getRequests().toString().contains("DBService"));

		// This password passes the form checks but is wrong, so it reaches the service and is
		// rejected there.
		password.setText("secret124");
		signIn.performClick();
		// The progress dialog stays the latest dialog until the request ends. Its replacement by
		// the alert marks the end of the call.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			}
		});
		assertEquals("The username or password you've entered is incorrect.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A rejected sign-in stores no user.
		assertNull(UserManager.getUser(login));

		password.setText("secret123");
		signIn.performClick();
		// On success the summary replaces the form, so the test waits for the summary's name field
		// to appear.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.findViewById(R.id.user_sum_name) != null;
			}
		});
		assertEquals("Welcome Anne", TestSupport.toast());
		assertEquals("Ms. Anne Traveller", ((TextView) login.findViewById(R.id.user_sum_name)).getText().toString());
		assertEquals("Leisure", ((TextView) login.findViewById(R.id.user_sum_type)).getText().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_button_signout).getVisibility());
		// kept: read back from the file, and the home screen offers the profile
		UserManager.setUser(null);
		// With the in-memory user cleared, user id 1 can only have come from the stored file.
		assertEquals(1, UserManager.getUser(login).getUserId());
		// Pausing and resuming the home screen makes it relabel the same login TextView that was
		// read before.
		home.pause().resume();
		assertEquals("My Profile", loginText.getText().toString());
	}

	@Test
	public void signsOutWhenConfirmed() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		User anne = new User();
		anne.setUsername("traveller1");
		anne.setPassword("secret123");
		assertEquals(0, UserManager.loadUserOnline(app, anne));
		// The stub serves one itinerary and two bookings for this user, which gives sign-out
		// stored data to clear.
		MultipleItineraryManager.getItineraries(app);
		MultipleItineraryManager.loadItinerariesOnline(app, UserManager.getUser(app));
		BookingsManager.loadBoookingsOnline(UserManager.getUser(app), app);
		assertEquals(1, MultipleItineraryManager.getItineraries(app).size());
		assertEquals(2, BookingsManager.getBookingIds(app).size());
		final UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		View signOut = login.findViewById(R.id.login_button_signout);

		signOut.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to sign out?", shadowOf(confirm).getMessage());
		// The negative button cancels the sign-out: the user stays stored and the summary stays on
		// screen.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertNotNull(UserManager.getUser(login));
		assertNotNull(login.findViewById(R.id.user_sum_name));

		signOut.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After a confirmed sign-out the form returns, so the test waits for the sign-in button to
		// reappear.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.findViewById(R.id.login_button_sign_in) != null;
			}
		});
		assertEquals("Successfully signed out", TestSupport.toast());
		// The sign-out and details buttons fetched earlier are the same views, now hidden.
		assertEquals(View.GONE, signOut.getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.login_button_details).getVisibility());
		// With memory cleared, an empty result shows that the stored user, itineraries and
		// bookings were all removed.
		UserManager.setUser(null);
		assertNull(UserManager.getUser(login));
		assertEquals(0, MultipleItineraryManager.getItineraries(login).size());
		assertEquals(0, BookingsManager.getBookingIds(login).size());
	}
}
