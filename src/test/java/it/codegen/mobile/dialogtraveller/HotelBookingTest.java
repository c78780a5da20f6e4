/*
 * Books hotels end to end against the backend server that HotelRun.start resets: from a hotel's
 * detail screen, through the lead guest form and the terms screen, to payment or a noted
 * on-request booking. Each test opens the detail with HotelRun.detail and presses Book through
 * HotelDescriptionActivityTest.book. Each following screen is then built from the intent the
 * previous one started, read with HotelRun.next. Results are checked both on screen and in what
 * the server recorded and BookingsManager kept. bookWithoutPayment skips the earlier screens and
 * starts the terms screen from extras built by hand.
 */
package it.codegen.mobile.dialogtraveller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.util.BookingsManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.gson.JsonObject;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MATAApplication.class)
public class HotelBookingTest {

	@Test
	public void aHotelIsBookedFromItsDetailAndTheBookingKept() throws Exception {
		BackendServer server = HotelRun.start();
		// The first hotel of city 1, with the one-room, one-adult search that HotelRun.start
		// leaves.
		HotelDescriptionActivity detail = HotelRun.detail(HotelRun.hotel("1", 0));
		HotelDescriptionActivityTest.book(detail);
		Intent guest = HotelRun.next(detail);
		assertEquals(SingleBookingActivity.class.getName(), guest.getComponent().getClassName());
		final SingleBookingActivity form = Robolectric.buildActivity(SingleBookingActivity.class, guest).setup().get();
		assertEquals("Total: $94.05", ((TextView) form.findViewById(R.id.single_booking_price)).getText().toString());
		final AutoCompleteTextView country = (AutoCompleteTextView) form.findViewById(R.id.single_booking_country);
		// Typing into the focused field fills the country suggestions asynchronously; the test
		// waits for at least one and takes the first.
		country.requestFocus();
		country.setText("Sri");
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return country.getAdapter() != null && country.getAdapter().getCount() > 0;
			}
		});
		country.setText((String) country.getAdapter().getItem(0));
		final TermsActivity terms = guest(form, "Nimal", "Galle");
		// With the terms box unchecked, Book only toasts the reminder.
		terms.handleBook(null);
		assertEquals("Before you proceed, please confirm that you have read and understood the terms and conditions.|", HotelRun.toast());
		((CheckBox) terms.findViewById(R.id.terms_check)).setChecked(true);
		terms.handleBook(null);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The booking request ends asynchronously, and the terms screen finishes once it
				// succeeds.
				return terms.isFinishing();
			}
		});

		// The started intent opens the payment page for the booking id the server returned, and
		// BookingsManager keeps that same id.
		assertEquals("http://booking.example/Payment?bookingId=100101", shadowOf(terms).getNextStartedActivity().getDataString());
		assertEquals("[100101]", BookingsManager.getBookingIds(terms).toString());
		JsonObject booking = server.getBooking(100101);
		assertEquals("Standard Room", booking.getAsJsonArray("rooms").get(0).getAsJsonObject().get("type").getAsString());
		// Galle, typed as the guest's city, reaches the server as its code GLL, found by the
		// lookup made before the terms screen.
		assertEquals("GLL", booking.getAsJsonObject("request").getAsJsonObject("user").get("cityCode").getAsString());
	}

	@Test
	public void aCheckInTooSoonOpensTheLateBookingNotice() throws Exception {
		HotelRun.start();
		// Check-in is tomorrow for two nights. That falls inside the late-booking window, so the
		// late notice opens instead of the guest form.
		HotelRun.stay(1, 2);
		HotelDescriptionActivity detail = HotelRun.detail(HotelRun.hotel("3", 0));
		HotelDescriptionActivityTest.book(detail);
		LateBookingsActivity late = Robolectric.buildActivity(LateBookingsActivity.class, HotelRun.next(detail)).setup().get();
		assertTrue(((TextView) late.findViewById(R.id.late_booking_msg)).getText().toString().contains("within 36 hours"));
		// The call-centre row starts a dial action rather than a screen.
		late.findViewById(R.id.layout_call_center).performClick();
		assertEquals(Intent.ACTION_DIAL, shadowOf(late).getNextStartedActivity().getAction());
	}

	@Test
	public void anOnRequestHotelIsNotedWithoutPaymentAndItsReferenceShown() throws Exception {
		BackendServer server = HotelRun.start();
		// The second hotel of city 2 asks about payment on the terms screen before it books.
		HotelDescriptionActivity detail = HotelRun.detail(HotelRun.hotel("2", 1));
		HotelDescriptionActivityTest.book(detail);
		SingleBookingActivity form = Robolectric.buildActivity(SingleBookingActivity.class, HotelRun.next(detail)).setup().get();
		((EditText) form.findViewById(R.id.single_booking_country)).setText("Sri Lanka");
		final TermsActivity terms = guest(form, "Anna", "Kandy");
		((CheckBox) terms.findViewById(R.id.terms_check)).setChecked(true);
		terms.handleBook(null);
		AlertDialog payNow = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Proceed to payment", shadowOf(payNow).getTitle().toString());
		// The neutral button books without paying, and the progress panel hides when the request
		// ends.
		payNow.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return terms.findViewById(R.id.booking_progress).getVisibility() != View.VISIBLE;
			}
		});

		assertEquals("Success", ((TextView) terms.findViewById(R.id.booking_progress_header)).getText().toString());
		assertTrue(((TextView) terms.findViewById(R.id.booking_progress_text)).getText().toString().contains("is : 100101."));
		// The server records this booking with payment false.
		assertFalse(server.getBooking(100101).get("payment").getAsBoolean());
		assertEquals("[100101]", BookingsManager.getBookingIds(terms).toString());
	}

	@Test
	public void aFailedBookingThatNeedsNoPaymentShowsItsError() throws Exception {
		HotelRun.start();
		// An unknown hotel code ends with the error header.
		assertEquals("Error!", bookWithoutPayment("HXXX999", "$10.00"));
		// A booking noted, its price written with a thousands separator.
		assertEquals("Success", bookWithoutPayment("HCMB101", "$1,250.00"));
	}

	/** Books the hotel on the terms screen, as not available nor on request: the progress header it ends with. */
	private static String bookWithoutPayment(String code, String price) throws Exception {
		// The terms screen is built directly. Its request JSON carries only the hotel code and the
		// check-in date.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TermsActivity.class);
		intent.putExtra("name", "Nowhere Inn");
		intent.putExtra("request", "{\"hotel\":{\"code\":\"" + code + "\",\"fromDate\":\"01/10/2030\"}}");
		// With availability false, Book sends the request at once with no payment dialog to
		// answer, which the wait below relies on. The price is passed as text, so a thousands
		// separator reaches the booking unchanged.
		intent.putExtra("resultJSONString", "{\"status\":\"Success\",\"price\":\"" + price + "\",\"tax\":\"$1.00\",\"totalPrice\":\"$11.00\",\"availability\":false}");
		final TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, intent).setup().get();
		((CheckBox) terms.findViewById(R.id.terms_check)).setChecked(true);
		terms.handleBook(null);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return terms.findViewById(R.id.booking_progress).getVisibility() != View.VISIBLE;
			}
		});
		return ((TextView) terms.findViewById(R.id.booking_progress_header)).getText().toString();
	}

	/** The lead guest's details (the country typed already), then Continue: the terms screen. */
	private static TermsActivity guest(SingleBookingActivity form, String firstName, String city) throws Exception {
		((EditText) form.findViewById(R.id.single_booking_first_name)).setText(firstName);
		((EditText) form.findViewById(R.id.single_booking_city)).setText(city);
		((EditText) form.findViewById(R.id.single_booking_email)).setText("guest@mail.example");
		((EditText) form.findViewById(R.id.single_booking_phone)).setText("0771234567");
		// The first Continue runs with the last name still empty, so the form stays and toasts the
		// missing field.
		form.findViewById(R.id.single_booking_continue).performClick();
		assertEquals("Please enter the last name of the lead guest|", HotelRun.toast());
		((EditText) form.findViewById(R.id.single_booking_last_name)).setText("Perera");
		// With every field filled, Continue starts the terms screen once the code lookups end;
		// HotelRun.next waits for it.
		form.findViewById(R.id.single_booking_continue).performClick();
		// The guest's country and city codes are looked up first.
		return Robolectric.buildActivity(TermsActivity.class, HotelRun.next(form)).setup().get();
	}
}
