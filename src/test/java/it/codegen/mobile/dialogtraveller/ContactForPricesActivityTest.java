/*
 * Follows a price request from a hotel's description page to the stub server, with HotelRun
 * starting the search and opening the hotel. Along the way it checks the room summary taken from
 * the search, the check-in date rules, the errors for empty fields, the rejection of zero nights,
 * and that the pax picked in PaxDialogActivity replaces the search's room. The request is read
 * back from server.getPriceRequests(), and the success dialog's OK button finishes the form.
 */
package it.codegen.mobile.dialogtraveller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonObject;

import it.codegen.mobile.dialogtraveller.util.SearchDetailManager;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MATAApplication.class)
public class ContactForPricesActivityTest {

	@Test
	public void aHotelWithoutPricesTakesAPriceRequest() throws Exception {
		BackendServer server = HotelRun.start();
		// the search's room 1: three adults and a child
		SearchDetailManager.INSTANCE.getRoom(0).addAdult("25");
		SearchDetailManager.INSTANCE.getRoom(0).addAdult("25");
		SearchDetailManager.INSTANCE.getRoom(0).addChild("6");
		HotelDescriptionActivity detail = HotelRun.detail(HotelRun.hotel("1", 2));
		detail.findViewById(R.id.hotel_description_contact_for_price).performClick();
		final ContactForPricesActivity form = Robolectric.buildActivity(ContactForPricesActivity.class, HotelRun.next(detail)).setup().get();
		assertEquals("Room 1|Adults:| 3|Children:| 1|Infants:| 0|", HotelRun.texts(form.findViewById(R.id.get_price_room1)));
		// Check-in on the search's check-out day (in three days) moves check-out on; today is a check-in too.
		checkIn(form, 3);
		// Check-in moved to day 3, the old check-out, and check-out was pushed to day 4.
		assertEquals(PassengerDetailsActivityTest.day(4).get(Calendar.DAY_OF_YEAR), PassengerDetailsActivityTest.date(SearchDetailManager.INSTANCE.getToDate()).get(Calendar.DAY_OF_YEAR));
		checkIn(form, 0);
		// Today is accepted as the check-in day.
		assertEquals(PassengerDetailsActivityTest.day(0).get(Calendar.DAY_OF_YEAR), PassengerDetailsActivityTest.date(SearchDetailManager.INSTANCE.getFromDate()).get(Calendar.DAY_OF_YEAR));

		// Nothing filled in: each empty field is marked and nothing is sent.
		form.request(null);
		assertEquals("Please enter your name", field(form, R.id.get_price_username).getError().toString());
		assertEquals("Please enter your email", field(form, R.id.get_price_email).getError().toString());
		// No request reached the server while fields were missing.
		assertEquals(0, server.getPriceRequests().size());

		field(form, R.id.get_price_username).setText("Nimal Perera");
		field(form, R.id.get_price_email).setText("nimal@mail.example");
		field(form, R.id.get_price_phonenumber).setText("0771234567");
		form.findViewById(R.id.get_price_night_text).performClick();
		// Zero nights is refused with a toast, so the night count is entered again as 2.
		HotelRun.enter(ShadowDialog.getLatestDialog(), "0");
		assertEquals("You have entered incorrect value!|", HotelRun.toast());
		form.findViewById(R.id.get_price_night_text).performClick();
		HotelRun.enter(ShadowDialog.getLatestDialog(), "2");
		((Spinner) form.findViewById(R.id.get_price_roomtype)).setSelection(1);
		form.launchPaxDialog(null);
		IntentForResult room = shadowOf(form).getNextStartedActivityForResult();
		// The pax picker runs as its own activity, and its result code and intent are passed back
		// to the form by hand.
		PaxDialogActivity pax = Robolectric.buildActivity(PaxDialogActivity.class, room.intent).setup().get();
		((Spinner) pax.findViewById(R.id.pax_al_adults)).setSelection(1);
		((Spinner) pax.findViewById(R.id.pax_al_childs)).setSelection(0);
		((Spinner) pax.findViewById(R.id.pax_al_infants)).setSelection(1);
		TestSupport.waitFor(HotelRun.IDLE);
		pax.findViewById(R.id.pax_al_ok).performClick();
		shadowOf(form).receiveResult(room.intent, shadowOf(pax).getResultCode(), shadowOf(pax).getResultIntent());

		form.request(null);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// (not the "Sending Request..." progress)
				return ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
			}
		});
		AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Request Sent!", shadowOf(sent).getTitle().toString());
		JsonObject request = server.getPriceRequests().get(0);
		assertEquals("Fort Heritage Guest House", request.get("hotel_name").getAsString());
		assertEquals("Nimal Perera", request.get("name").getAsString());
		assertEquals(2, request.get("nights").getAsInt());
		assertEquals("Double", request.get("room_type").getAsString());
		assertEquals("{\"id\":\"1\",\"adult\":{\"count\":\"2\",\"age\":\"25,25\"},\"child\":{\"count\":\"0\",\"age\":\"\"},\"infant\":{\"count\":\"1\",\"age\":\"0\"}}",
				request.get("pax").toString());
		// OK on the "Request Sent!" dialog closes the form.
		sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(HotelRun.IDLE);
		assertTrue(form.isFinishing());
	}

	/**
	 * Opens the check-in picker through editFromDate, sets the date inDays from today, confirms,
	 * and waits for idle so the date rules have been applied before the caller asserts.
	 */
	private static void checkIn(ContactForPricesActivity form, int inDays) throws Exception {
		form.editFromDate(null);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = PassengerDetailsActivityTest.day(inDays);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(HotelRun.IDLE);
	}

	private static EditText field(ContactForPricesActivity form, int id) {
		return (EditText) form.findViewById(id);
	}
}
