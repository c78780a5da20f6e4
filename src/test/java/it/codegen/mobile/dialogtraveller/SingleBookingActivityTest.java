/*
 * Runs a single-hotel booking from the booking form, through the terms screen, to the booking the
 * backend server records. The intent is built with the extras the form expects, including a live
 * price check fetched with the same request. The test fills the form, waits for the terms screen
 * to be started for a result, accepts the terms there, and waits for the server to record a
 * booking. It then checks the booking's hotel, price and guest codes, and that the form finishes
 * on RESULT_OK.
 */
package it.codegen.mobile.dialogtraveller;

import static it.codegen.mobile.dialogtraveller.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;

import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.GetJason;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.google.gson.JsonObject;

import stubserver.BackendServer;

/**
 * A plain Application replaces the app's own application class for this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SingleBookingActivityTest {

	@Test
	public void theLeadGuestIsBookedWithTheHotelThroughTheTerms() throws Exception {
		final BackendServer server = TestSupport.server();
		Calendar from = Calendar.getInstance();
		// The stay starts ten days from today, so the request date is always in the future; it is
		// written as MM/dd/yyyy inside the JSON.
		from.add(Calendar.DATE, 10);
		// Asks for two nights in one room for two adults aged 25, with no children or infants.
		String request = "{\"hotel\":{\"code\":\"HCMB101\",\"selectedBB\":\"BB\",\"selectedRoom\":\"DLX\",\"fromDate\":\""
				+ new SimpleDateFormat("MM/dd/yyyy").format(from.getTime()) + "\",\"nights\":2,\"rooms\":[{\"adults\":{\"count\":\"2\",\"age\":\"25,25\"},"
				+ "\"childs\":{\"count\":\"0\",\"age\":\"0\"},\"infants\":{\"count\":\"0\",\"age\":\"0\"}}]}}";
		// The extras HotelDescriptionActivity sends after the price check.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleBookingActivity.class);
		intent.putExtra("name", "Harbour Lights Hotel");
		intent.putExtra("requestJSONString", request);
		// The price check is fetched directly with GetJason through the server proxy, using the
		// URL-encoded request. The same reply is passed as resultJSONString and later compared
		// with the booked total.
		String priceCheck = new GetJason().getRemoteString(Constants.BASE_URL + Constants.TOTAL_PRICE_REQUEST_URL + URLEncoder.encode(request));
		intent.putExtra("resultJSONString", priceCheck);
		intent.putExtra("summery", "Deluxe Room, Bed and Breakfast");
		final SingleBookingActivity form = Robolectric.buildActivity(SingleBookingActivity.class, intent).setup().get();

		final AutoCompleteTextView country = (AutoCompleteTextView) form.findViewById(R.id.single_booking_country);
		// The field is focused before typing; the wait then runs the looper until its adapter
		// holds at least one suggestion.
		country.requestFocus();
		country.setText("Sri");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return country.getAdapter() != null && country.getAdapter().getCount() > 0;
			}
		});
		// The first suggestion for "Sri" must be "Sri Lanka", the name then typed in full.
		assertEquals("Sri Lanka", country.getAdapter().getItem(0));
		country.setText("Sri Lanka");
		((EditText) form.findViewById(R.id.single_booking_city)).setText("Kandy");
		((EditText) form.findViewById(R.id.single_booking_first_name)).setText("Nimal");
		((EditText) form.findViewById(R.id.single_booking_last_name)).setText("Perera");
		((EditText) form.findViewById(R.id.single_booking_email)).setText("nimal@mail.example");
		((EditText) form.findViewById(R.id.single_booking_phone)).setText("0771234567");
		form.findViewById(R.id.single_booking_continue).performClick();
		// peekNextStartedActivityForResult leaves the intent queued, so
		// getNextStartedActivityForResult below still returns it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(form).peekNextStartedActivityForResult() != null;
			}
		});
		Intent termsIntent = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(TermsActivity.class.getName(), termsIntent.getComponent().getClassName());

		final TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, termsIntent).setup().get();
		((CheckBox) terms.findViewById(R.id.terms_check)).setChecked(true);
		// Bookings already on the server are counted first, so the wait below needs a new one to
		// arrive.
		final int before = server.getBookings().size();
		// handleBook is called directly with a null view, as the terms checkbox has been ticked
		// above.
		terms.handleBook(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both must hold: the server has a new booking and the terms screen has finished.
				return server.getBookings().size() > before && terms.isFinishing();
			}
		});
		List<JsonObject> bookings = server.getBookings();
		// The newest booking is the last in the server's list.
		JsonObject booked = bookings.get(bookings.size() - 1);
		assertEquals("HCMB101", booked.get("hotelCode").getAsString());
		assertEquals(new JSONObject(priceCheck).getString("totalPrice"), booked.get("totalPrice").getAsString());
		JsonObject guest = booked.getAsJsonObject("request").getAsJsonObject("user");
		assertEquals("Perera", guest.get("lastName").getAsString());
		// The form sent country and city codes, not the names typed: LK for Sri Lanka and KDY for
		// Kandy.
		assertEquals("LK", guest.get("countryCode").getAsString());
		assertEquals("KDY", guest.get("cityCode").getAsString());

		// Handing back RESULT_OK from the terms screen makes the booking form finish.
		shadowOf(form).receiveResult(termsIntent, Activity.RESULT_OK, new Intent());
		assertTrue(form.isFinishing());
	}
}
