/*
 * Tests PassengerDetailsActivity, the popup that edits nights, rooms, guests and dates for a hotel
 * search held in the SearchDetailManager singleton, against the stub server that HotelRun starts.
 * The first test opens the popup from a hotel detail screen, changes the nights, the room count
 * and the second room's guests, then searches. It hands the result back and checks the price
 * request and total. The second shows that closing without searching restores the earlier price
 * request, and the third checks the date picker's rules. The choose and pick helpers drive the
 * sub-dialogs and wait for HotelRun.IDLE after each change.
 */
package it.codegen.mobile.dialogtraveller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.util.SearchDetailManager;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MATAApplication.class)
public class PassengerDetailsActivityTest {

	@Test
	public void theNightsRoomsAndGuestsChosenPriceTheHotelAgain() throws Exception {
		BackendServer server = HotelRun.start();
		int inDays = 3;
		// Moves the stay to the first Monday at least 3 days ahead: from a Saturday, 3 days lands
		// on Tuesday, so inDays rises to 9.
		while (day(inDays).get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
			inDays++;
		HotelRun.stay(inDays, 1);
		HotelDescriptionActivity detail = HotelRun.detail(HotelRun.hotel("1", 0));
		detail.findViewById(R.id.pax_launcher_button).performClick();
		// The detail screen starts the popup for a result, and this intent is kept to deliver that
		// result back.
		Intent change = shadowOf(detail).getNextStartedActivityForResult().intent;
		ActivityController<PassengerDetailsActivity> popup = Robolectric.buildActivity(PassengerDetailsActivity.class, change).setup();
		PassengerDetailsActivity pax = popup.get();

		pax.findViewById(R.id.passenger_details_night_text).performClick();
		HotelRun.enter(ShadowDialog.getLatestDialog(), "two");
		// The non-numeric entry "two" is refused with a toast.
		assertEquals("You have entered incorrect value!|", HotelRun.toast());
		pax.findViewById(R.id.passenger_details_night_text).performClick();
		HotelRun.enter(ShadowDialog.getLatestDialog(), "2");
		((Spinner) pax.findViewById(R.id.passenger_details_rooms_spinner)).setSelection(1);
		// Spinner index 1 selects two rooms, as the "2 rooms" status below confirms.
		TestSupport.waitFor(HotelRun.IDLE);
		// The second room: two adults and a child of 7.
		pax.findViewById(R.id.passenger_details_room2).performClick();
		// Adults index 1 gives 2 adults, children index 1 gives 1 child, and age position 5 gives
		// age 7 in the price request.
		choose(popup, 2, 1, 5);
		// The room's adult count shows with a leading space.
		assertEquals(" 2", ((TextView) pax.findViewById(R.id.passenger_details_room2a)).getText().toString());
		pax.doSearch(null);
		// Robolectric does not route results between separately built activities, so the popup's
		// result is passed back by hand.
		shadowOf(detail).receiveResult(change, shadowOf(pax).getResultCode(), shadowOf(pax).getResultIntent());
		final HotelDescriptionActivity shown = detail;
		// The detail screen reprices in the background; the wait ends when the total text begins
		// with "Total".
		TestSupport.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) shown.findViewById(R.id.hotel_description_total_price)).getText().toString().startsWith("Total");
			}
		});

		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		// Two nights run from check-in to inDays + 2.
		assertEquals("Prices for 2 rooms, 2 nights from " + format.format(day(inDays).getTime()) + " to " + format.format(day(inDays + 2).getTime()) + ".",
				((TextView) detail.findViewById(R.id.pax_launcher_status)).getText().toString());
		// Everything up to the rooms array is stripped. Room 1 keeps its default single adult aged
		// 25, and room 2 has adults aged "25,25" and a child aged 7.
		assertEquals("{\"id\":\"1\",\"adult\":{\"count\":\"1\",\"age\":\"25\"},\"child\":{\"count\":\"0\",\"age\":\"\"},\"infant\":{\"count\":\"0\",\"age\":\"\"}},"
				+ "{\"id\":\"2\",\"adult\":{\"count\":\"2\",\"age\":\"25,25\"},\"child\":{\"count\":\"1\",\"age\":\"7\"},\"infant\":{\"count\":\"0\",\"age\":\"\"}}]}",
				lastPriceRequest(server).replaceAll(".*\"nights\":2,\"rooms\":\\[", ""));
		// Only the deluxe room holds three: 2 nights x 2 rooms x 140, less 10%.
		assertEquals("Total for 2 nights : $504.00", ((TextView) detail.findViewById(R.id.hotel_description_total_price)).getText().toString());
	}

	@Test
	public void closingWithoutSearchingRestoresTheSearch() throws Exception {
		HotelRun.start();
		// A snapshot of the price request for this hotel, to compare after closing.
		String before = SearchDetailManager.INSTANCE.getPriceRequest("HCMB101");
		ActivityController<PassengerDetailsActivity> popup = Robolectric.buildActivity(PassengerDetailsActivity.class).setup();
		PassengerDetailsActivity pax = popup.get();
		pax.findViewById(R.id.passenger_details_night_text).performClick();
		HotelRun.enter(ShadowDialog.getLatestDialog(), "4");
		((Spinner) pax.findViewById(R.id.passenger_details_rooms_spinner)).setSelection(2);
		TestSupport.waitFor(HotelRun.IDLE);
		pax.findViewById(R.id.passenger_details_room1).performClick();
		choose(popup, 3, 0, 0);
		// The singleton changes while the popup is open, so closing must undo it.
		assertEquals(3, SearchDetailManager.INSTANCE.getRoomCount());

		pax.closeWindow(null);
		assertEquals(before, SearchDetailManager.INSTANCE.getPriceRequest("HCMB101"));
	}

	@Test
	public void datesInThePastAreRefusedAndCheckOutStaysAfterCheckIn() throws Exception {
		HotelRun.start();
		// The stay starts 10 days ahead, as the check-in assertion below reads.
		HotelRun.stay(10, 2);
		PassengerDetailsActivity pax = Robolectric.buildActivity(PassengerDetailsActivity.class).setup().get();
		pick(pax, true, day(-3));
		// A date 3 days back is refused, and check-in stays on day 10.
		assertEquals("Sorry, cannot use this date!|", HotelRun.toast());
		assertEquals(day(10).get(Calendar.DATE), date(SearchDetailManager.INSTANCE.getFromDate()).get(Calendar.DATE));

		// Check-in after check-out moves check-out to the next day.
		pick(pax, true, day(20));
		// Check-in on day 20 moves check-out to day 21, one night.
		assertEquals(day(21).get(Calendar.DAY_OF_YEAR), date(SearchDetailManager.INSTANCE.getToDate()).get(Calendar.DAY_OF_YEAR));
		assertEquals("1 Night,", ((TextView) pax.findViewById(R.id.passenger_details_night_text)).getText().toString());
		// Check-out before check-in moves check-in to the day before.
		pick(pax, false, day(15));
		assertEquals(day(14).get(Calendar.DAY_OF_YEAR), date(SearchDetailManager.INSTANCE.getFromDate()).get(Calendar.DAY_OF_YEAR));
		// A leading zero is stripped so the displayed day matches Calendar.DATE.
		assertEquals(day(14).get(Calendar.DATE) + "", ((TextView) pax.findViewById(R.id.passenger_details_from_date_number)).getText().toString().replaceFirst("^0", ""));
		// At most 59 nights.
		pax.findViewById(R.id.passenger_details_night_text).performClick();
		HotelRun.enter(ShadowDialog.getLatestDialog(), "60");
		// The value 60 is refused and nights stay at 1.
		assertEquals(1, SearchDetailManager.INSTANCE.getNights());
		// Check-in on the check-out day moves check-out on; check-out on the check-in day moves check-in back.
		pick(pax, true, day(15));
		// Check-in on day 15, the current check-out day, moves check-out to 16.
		assertEquals(day(16).get(Calendar.DAY_OF_YEAR), date(SearchDetailManager.INSTANCE.getToDate()).get(Calendar.DAY_OF_YEAR));
		pick(pax, false, day(15));
		// Check-out on day 15, the current check-in day, moves check-in to 14.
		assertEquals(day(14).get(Calendar.DAY_OF_YEAR), date(SearchDetailManager.INSTANCE.getFromDate()).get(Calendar.DAY_OF_YEAR));
		// Today is a check-in, not a check-out.
		pick(pax, true, day(0));
		// Today is accepted as a check-in date.
		assertEquals(day(0).get(Calendar.DAY_OF_YEAR), date(SearchDetailManager.INSTANCE.getFromDate()).get(Calendar.DAY_OF_YEAR));
		pick(pax, false, day(0));
		// Today is refused as a check-out date, so check-out stays on day 15.
		assertEquals(day(15).get(Calendar.DAY_OF_YEAR), date(SearchDetailManager.INSTANCE.getToDate()).get(Calendar.DAY_OF_YEAR));
	}

	/** Fills the pax dialog of the room just clicked: adults, children and the first child's age (its position). */
	private static void choose(ActivityController<PassengerDetailsActivity> popup, int adults, int children, int firstAge) throws Exception {
		PassengerDetailsActivity pax = popup.get();
		// Tapping a room started PaxDialogActivity for a result.
		IntentForResult room = shadowOf(pax).getNextStartedActivityForResult();
		PaxDialogActivity dialog = Robolectric.buildActivity(PaxDialogActivity.class, room.intent).setup().get();
		((Spinner) dialog.findViewById(R.id.pax_al_adults)).setSelection(adults - 1);
		((Spinner) dialog.findViewById(R.id.pax_al_childs)).setSelection(children);
		// Waits for idle after the children change, before the first child's age is set.
		TestSupport.waitFor(HotelRun.IDLE);
		((Spinner) dialog.findViewById(R.id.pax_al_child_ages1)).setSelection(firstAge);
		dialog.findViewById(R.id.pax_al_ok).performClick();
		// Pausing and resuming around receiveResult matches how a returning result reaches the
		// activity.
		popup.pause();
		shadowOf(pax).receiveResult(room.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		popup.resume();
	}

	private static void pick(Activity pax, boolean checkIn, Calendar date) throws Exception {
		if (checkIn)
			((PassengerDetailsActivity) pax).editFromDate(null);
		else
			((PassengerDetailsActivity) pax).editToDate(null);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months start at 0, as DatePickerDialog.updateDate expects.
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(HotelRun.IDLE);
	}

	static String lastPriceRequest(BackendServer server) throws Exception {
		List<String> requests = server.getRequests();
		// Scans backwards for the newest GetPrice request and URL-decodes what follows "json=" (5
		// characters); returns null if there is none.
		for (int i = requests.size() - 1; i >= 0; i--)
			if (requests.get(i).contains("/GetPrice?"))
				return URLDecoder.decode(requests.get(i).substring(requests.get(i).indexOf("json=") + 5), "UTF-8");
		return null;
	}

	/**
	 * Now plus inDays days, with the time of day kept.
	 */
	static Calendar day(int inDays) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, inDays);
		return day;
	}

	static Calendar date(Date date) {
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		return day;
	}
}
