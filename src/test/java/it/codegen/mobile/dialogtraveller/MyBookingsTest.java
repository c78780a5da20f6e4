/*
 * Robolectric tests for the bookings page of the account screen and for the booking details
 * screen, run against the backend started by HotelRun. signIn() logs traveller1 in through
 * UserManager and resets the static BookingsFragment, so each test gets a fresh page. bookings()
 * opens that page and waits through loaded() until the progress bar hides. sync() taps the sync
 * menu item and waits for BookingsManager to report the update before waiting for the list.
 * Booking ids are stored by BookingsManager for the app, and the signed-in user is static, so
 * signOut() clears the user after every test. Row texts are compared as the HotelRun texts helper
 * joins them, with "|" after each.
 */
package it.codegen.mobile.dialogtraveller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import it.codegen.mobile.dialogtraveller.objects.User;
import it.codegen.mobile.dialogtraveller.util.BookingsManager;
import it.codegen.mobile.dialogtraveller.util.UserManager;
import it.codegen.mobile.dialogtraveller.view.BookingsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MATAApplication.class)
public class MyBookingsTest {

	// The menu items of the bookings page.
	private static final int ADD = 10, REMOVE = 11, SYNC = 12;

	@After
	public void signOut() {
		// The user is held statically, so without this the next test would start signed in.
		UserManager.setUser(null);
	}

	@Test
	public void theSignedInUsersBookingsAreLoadedAddedRemovedAndSynchronized() throws Exception {
		BackendServer server = HotelRun.start();
		UserDetailsActivity account = signIn();
		final View page = BookingsFragment.getInstance().getView();
		// Before any sync, no ids are stored and the page shows its empty message.
		assertEquals("No bookings found|", HotelRun.texts(page.findViewById(R.id.bookings_error_text)));

		// Download the account's bookings.
		sync(account);
		// Syncing downloads the account's two booking ids, in this order.
		assertEquals("[100001, 100002]", BookingsManager.getBookingIds(account).toString());
		assertEquals("Lakeside Hill Hotel|Checking : 05/03/2030|Fort Ramparts Villa|Checking : 07/03/2030|", hotels(account, page));

		// Row 1 is the second booking, 100002, so only 100001 remains.
		remove(account, page, 1);
		assertEquals("[100001]", BookingsManager.getBookingIds(account).toString());
		assertEquals("Lakeside Hill Hotel|Checking : 05/03/2030|", hotels(account, page));

		shadowOf(account).clickMenuItem(ADD);
		// "12a" is not a number, so it is refused in the dialog, before any request is sent.
		HotelRun.enter(ShadowAlertDialog.getLatestAlertDialog(), "12a");
		assertEquals("Please enter valid reference number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(account).clickMenuItem(ADD);
		// "999" is a well-formed number, but it is reported as invalid after the load, and it is
		// not kept.
		HotelRun.enter(ShadowAlertDialog.getLatestAlertDialog(), "999");
		loaded(account);
		assertEquals("Reference number 999 is invalid|", HotelRun.toast());
		shadowOf(account).clickMenuItem(ADD);
		HotelRun.enter(ShadowAlertDialog.getLatestAlertDialog(), "100002");
		loaded(account);
		assertEquals("[100001, 100002]", BookingsManager.getBookingIds(account).toString());

		// Remove the other one and upload the list.
		remove(account, page, 0);
		sync(account);
		assertEquals("100002", server.getBookingIds(1));
		assertEquals("Fort Ramparts Villa|Checking : 07/03/2030|", hotels(account, page));
	}

	@Test
	public void aBookingShowsItsDatesRoomsAndGuestsAndItsCancellationIsRecorded() throws Exception {
		BackendServer server = HotelRun.start();
		UserDetailsActivity account = signIn();
		sync(account);
		// Row 1 after the sync is booking 100002, with check-in on 07/03/2030.
		BookingDetailsActivity details = open(account, 1);
		assertEquals("100002|", HotelRun.texts(details.findViewById(R.id.booking_details_id_text)));
		assertEquals("Check-in|07|03/2030|Thursday|Check-out|08|03/2030|Friday|", HotelRun.texts(details.findViewById(R.id.booking_details_checkin_layout))
				+ HotelRun.texts(details.findViewById(R.id.booking_details_checkout_layout)));
		// The two rooms are listed one after the other, each with its counts of adults, children
		// and infants.
		assertEquals("Deluxe Room|Adults|:2|Children|:0|Infants|:0|Deluxe Room|Adults|:1|Children|:1|Infants|:1|",
				HotelRun.texts(details.findViewById(R.id.booking_details_pax)));

		details.cancelBooking(null);
		// The first positive button confirms the cancellation. The backend's reply then arrives as
		// a dialog titled "Cancellation", which is waited for.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Cancellation".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
			}
		});
		assertEquals(1, server.getCancellations().size());
		// The cancellation request carries the booking id and the signed-in username.
		assertEquals("100002 traveller1", server.getCancellations().get(0).get("bookingId") + " " + server.getCancellations().get(0).get("username").getAsString());
		// Dismissing the reply dialog finishes the details screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(HotelRun.IDLE);
		assertTrue(details.isFinishing());

		// Signed out, a cancellation is refused on the phone.
		UserManager.localLogout(account);
		details = open(account, 0);
		details.cancelBooking(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(HotelRun.IDLE);
		assertEquals("You need to log to your account for doing this|", HotelRun.toast());
		assertEquals(1, server.getCancellations().size());
	}

	@Test
	public void aVisitFromABookingListsThatHotelsBookingsAndTheNextVisitAll() throws Exception {
		HotelRun.start();
		login();
		Application app = RuntimeEnvironment.getApplication();
		// Ids are stored directly, so no sync is needed for this test.
		BookingsManager.addBookingId(app, 100001);
		BookingsManager.addBookingId(app, 100002);
		// The "fromBooking" extra, together with the product code, limits the list to the bookings
		// of that one hotel.
		Intent fromBooking = new Intent(app, UserDetailsActivity.class).putExtra("fromBooking", true)
				.putExtra("productCode", "HKDY111").putExtra("hotelName", "Lakeside Hill Hotel");
		ActivityController<UserDetailsActivity> visit = bookings(Robolectric.buildActivity(UserDetailsActivity.class, fromBooking));
		assertEquals("Lakeside Hill Hotel|Checking : 05/03/2030|", hotels(visit.get(), BookingsFragment.getInstance().getView()));
		visit.pause().stop().destroy();
		// Opening the account screen again without those extras lists every stored booking.
		visit = bookings(Robolectric.buildActivity(UserDetailsActivity.class));
		assertEquals("Lakeside Hill Hotel|Checking : 05/03/2030|Fort Ramparts Villa|Checking : 07/03/2030|",
				hotels(visit.get(), BookingsFragment.getInstance().getView()));
	}

	@Test
	public void anInvalidReferenceLoadedAsTheUserLeavesIsDropped() throws Exception {
		HotelRun.start();
		login();
		Application app = RuntimeEnvironment.getApplication();
		BookingsManager.addBookingId(app, 999);
		final List<Runnable> held = new ArrayList<Runnable>();
		// Holds the screen's async tasks instead of running them, so the load can be completed
		// later from the test.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) {
				held.add(task);
			}
		});
		ActivityController<UserDetailsActivity> visit = Robolectric.buildActivity(UserDetailsActivity.class).setup();
		visit.get().findViewById(R.id.header_item3).performClick();
		// Puts the default executor back, so that only the load started by the click above is
		// held.
		ShadowPausedAsyncTask.reset();
		// The load's replies come; the user leaves before they are shown.
		for (Runnable task : held) {
			// Each held task runs on its own thread, and join() waits for it, so the replies are
			// in before the screen is destroyed.
			Thread load = new Thread(task);
			load.start();
			load.join();
		}
		visit.pause().stop().destroy();
		// The results are delivered only after the destroy. The invalid reference is still
		// reported, and its id is removed from storage.
		TestSupport.waitFor(HotelRun.IDLE);
		assertEquals("Reference number 999 is invalid|", HotelRun.toast());
		assertEquals("[]", BookingsManager.getBookingIds(app).toString());
	}

	private static BookingDetailsActivity open(UserDetailsActivity account, int row) {
		// Lays the screen out so that the list has row views for getChildAt to return.
		HotelRun.layout(account);
		((ListView) BookingsFragment.getInstance().getView().findViewById(R.id.bookings_listview)).getChildAt(row).performClick();
		BookingDetailsActivity details = Robolectric.buildActivity(BookingDetailsActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
		HotelRun.layout(details);
		return details;
	}

	/** Signs traveller1 in and opens the bookings page of the account screen. */
	static UserDetailsActivity signIn() throws Exception {
		login();
		return bookings(Robolectric.buildActivity(UserDetailsActivity.class)).get();
	}

	/** Signs traveller1 in; the account screen's bookings page is made anew. */
	private static void login() throws Exception {
		User user = new User();
		user.setUsername("traveller1");
		user.setPassword("secret123");
		// loadUserOnline returns 0 on a successful sign-in, which the test requires before going
		// on.
		assertEquals(0, UserManager.loadUserOnline(RuntimeEnvironment.getApplication(), user));
		// Clears the static page, so the next account screen builds a new one rather than reusing
		// a page from an earlier screen.
		ReflectionHelpers.setStaticField(BookingsFragment.class, "fragment", null);
	}

	/** Opens the account screen on its bookings page and waits for the list. */
	private static ActivityController<UserDetailsActivity> bookings(ActivityController<UserDetailsActivity> account) throws Exception {
		// header_item3 is the header tab that shows the bookings page.
		account.setup().get().findViewById(R.id.header_item3).performClick();
		loaded(account.get());
		return account;
	}

	/** Waits for the list to finish loading. */
	static void loaded(final UserDetailsActivity account) throws Exception {
		// Waits a moment first, so the check below is not met before the load has shown its
		// progress bar.
		Thread.sleep(100);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View page = BookingsFragment.getInstance().getView();
				return page != null && page.findViewById(R.id.bookings_progress).getVisibility() != View.VISIBLE;
			}
		});
	}

	/** Synchronize, and wait for the list it reloads. */
	private static void sync(final UserDetailsActivity account) throws Exception {
		shadowOf(account).clickMenuItem(SYNC);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return BookingsManager.isUpdated(account);
			}
		});
		loaded(account);
	}

	/**
	 * The remove menu item gives each row a delete button, and the button of the chosen row is
	 * tapped.
	 */
	private static void remove(UserDetailsActivity account, View page, int row) {
		shadowOf(account).clickMenuItem(REMOVE);
		HotelRun.layout(account);
		((ListView) page.findViewById(R.id.bookings_listview)).getChildAt(row).findViewById(R.id.day_list_delete).performClick();
	}

	/**
	 * Each row adds its hotel name and then its date text, so rows read as name|date| pairs in
	 * list order.
	 */
	private static String hotels(UserDetailsActivity account, View page) {
		HotelRun.layout(account);
		ListView list = (ListView) page.findViewById(R.id.bookings_listview);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.append(HotelRun.texts(list.getChildAt(i).findViewById(R.id.day_list_stay_hotel)))
					.append(HotelRun.texts(list.getChildAt(i).findViewById(R.id.day_list_stay_from_date)));
		return rows.toString();
	}
}
