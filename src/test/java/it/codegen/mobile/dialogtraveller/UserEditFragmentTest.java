/*
 * Signs a user in against the stub backend, opens the profile screen from the login screen and
 * walks its three pager pages. It then edits and saves the details form, and checks the saved
 * details twice: once as the login summary reads them from local storage, and once as a second
 * online load brings them back from the service. The stub server, network state and stored user
 * are shared across tests, so they are reset first.
 */
package it.codegen.mobile.dialogtraveller;

import static it.codegen.mobile.dialogtraveller.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.objects.User;
import it.codegen.mobile.dialogtraveller.util.UserManager;
import it.codegen.mobile.dialogtraveller.view.BookingsFragment;
import it.codegen.mobile.dialogtraveller.view.ItineraryFragment;
import it.codegen.mobile.dialogtraveller.view.UserEditFragment;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UserEditFragmentTest {

	@Test
	public void theProfileShowsItsPagesAndSavesTheEditedDetails() throws Exception {
		BackendServer server = TestSupport.server();
		server.reset();
		TestSupport.setNetworks(true);
		// Logout runs with the other resets so that no user left by an earlier test can affect the
		// sign-in below.
		UserEditFragment.logout();
		Context app = RuntimeEnvironment.getApplication();
		User anne = new User();
		anne.setUsername("traveller1");
		anne.setPassword("secret123");
		// The test treats 0 as a successful sign-in. This load stores the user that the login
		// screen then shows.
		assertEquals(0, UserManager.loadUserOnline(app, anne));
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		login.findViewById(R.id.login_button_details).performClick();
		// Tapping the details button finishes the login screen and starts the profile screen; the
		// next line builds that screen from the intent login started.
		assertTrue(login.isFinishing());
		ActivityController<UserDetailsActivity> screen = Robolectric.buildActivity(UserDetailsActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		final UserDetailsActivity details = screen.get();

		// three pages: the details form, the itineraries and the bookings
		assertEquals(3, ((ViewPager) details.findViewById(R.id.users_pager)).getAdapter().getCount());
		assertEquals("Bookings", ((TextView) details.findViewById(R.id.header_item3)).getText().toString());
		// The page views are created asynchronously, so the test waits for the bookings fragment's
		// view instead of asserting at once.
		details.findViewById(R.id.header_item3).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return BookingsFragment.getInstance().getView() != null;
			}
		});
		// The itinerary page is created beside the bookings page because the pager also keeps the
		// neighbour of the current page.
		assertNotNull(ItineraryFragment.getInstance().getView());
		// Going back to the first page may recreate its view, so the test waits for the phone
		// field to exist again before reading it.
		details.findViewById(R.id.header_item1).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return details.findViewById(R.id.user_edit_phone) != null;
			}
		});

		EditText phone = (EditText) details.findViewById(R.id.user_edit_phone);
		assertEquals("0771234567", phone.getText().toString());
		// The username is shown but cannot be edited.
		assertFalse(details.findViewById(R.id.user_edit_username).isEnabled());
		phone.setText("0779999999");
		((EditText) details.findViewById(R.id.user_edit_city)).setText("Kandy");
		((EditText) details.findViewById(R.id.user_edit_email)).setText("");
		((Spinner) details.findViewById(R.id.user_edit_travellertype)).setSelection(1);
		details.findViewById(R.id.user_edit_button).performClick();
		// Saving is asynchronous, so the test waits until the stored user carries the new phone
		// number.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "0779999999".equals(UserManager.getUser(details).getPhone());
			}
		});
		assertEquals("Your details have been saved", TestSupport.toast());
		screen.pause().stop().destroy();

		// kept and saved: the summary reads it back from the file, the cleared email row hidden
		UserManager.setUser(null);
		login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		assertEquals("0779999999", ((TextView) login.findViewById(R.id.user_sum_phone)).getText().toString());
		// Only the city changed. The address joins its parts with ",\n" and ends the country with
		// ".\n" before the postal code.
		assertEquals("12 Harbour Road,\nKandy,\nSri Lanka.\n00100", ((TextView) login.findViewById(R.id.user_sum_address)).getText().toString());
		assertEquals("Business", ((TextView) login.findViewById(R.id.user_sum_type)).getText().toString());
		assertEquals(View.GONE, login.findViewById(R.id.user_sum_email_layout).getVisibility());
		// and on the service, password kept: the next sign-in brings the same details
		assertEquals(0, UserManager.loadUserOnline(app, anne));
		assertEquals("Kandy", UserManager.getUser(app).getCity());
		// The email cleared to an empty string comes back from the service as null.
		assertNull(UserManager.getUser(app).getEmail());
	}
}
