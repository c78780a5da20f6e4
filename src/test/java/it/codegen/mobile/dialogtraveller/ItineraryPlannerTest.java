/*
 * Drives the itinerary planner through its whole use. This covers making days from a night count
 * or a date range; adding, deleting and dating days; keeping the plan across restarts; mapping the
 * chosen cities with a route; and adding search results to a chosen day. ItineraryManager.INSTANCE
 * holds the day list shared by the planner, the day detail screen and the city picker. The tests
 * clear it or read it directly to check what the screens stored. Dated days are compared as the
 * text date() formats, which days() rebuilds from the row views.
 */
package it.codegen.mobile.dialogtraveller;

import static it.codegen.mobile.dialogtraveller.ItineraryTestSteps.*;
import static it.codegen.mobile.dialogtraveller.TestSupport.fix;
import static it.codegen.mobile.dialogtraveller.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import it.codegen.mobile.dialogtraveller.objects.City;
import it.codegen.mobile.dialogtraveller.objects.ItineraryDay;
import it.codegen.mobile.dialogtraveller.objects.RouteOverlay;
import it.codegen.mobile.dialogtraveller.objects.SearchResultOverlay;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.ItineraryManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ItineraryPlannerTest {

	/**
	 * Menu ids sent through clickMenuItem. Once the days carry dates, CONVERT_MENU's item clears
	 * the start date instead.
	 */
	private static final int ADD_MENU = 10, CLEAR_ALL_MENU = 11, CONVERT_MENU = 12, EDIT_MENU = 13;

	@Test
	public void plansTheTripAndKeepsIt() throws Exception {
		start();
		HomeActivity3 home = Robolectric.buildActivity(HomeActivity3.class).setup().get();
		home.findViewById(R.id.hm_itplanner).performClick();
		ActivityController<ItineraryPlanner> controller = Robolectric.buildActivity(ItineraryPlanner.class,
				shadowOf(home).getNextStartedActivity()).setup();
		ItineraryPlanner planner = controller.get();

		// A non-number is refused with a toast, while a digit string sets the night count shown in
		// the empty view.
		typeNights(planner, "three");
		assertEquals("Incorrect value!", toast());
		typeNights(planner, "3");
		assertEquals("3 Nights,", ((TextView) planner.findViewById(R.id.it_empty_nights)).getText().toString());
		// Create is found by its text. Three nights must give three numbered days.
		withText(planner.findViewById(R.id.itinerary_planner_empty_container), "Create").performClick();
		assertEquals(Arrays.asList("Day 1", "Day 2", "Day 3"), days(planner));

		// Add asks for confirmation, then appends the next numbered day.
		shadowOf(planner).clickMenuItem(ADD_MENU);
		confirm();
		assertEquals(Arrays.asList("Day 1", "Day 2", "Day 3", "Day 4"), days(planner));

		// Edit: the second day's delete mark; the days are numbered again
		shadowOf(planner).clickMenuItem(EDIT_MENU);
		ListView list = (ListView) planner.findViewById(R.id.itinerary_planner_listview);
		// populateItems lays out the rows, so getChildAt(1) returns the second day's view with its
		// delete mark.
		shadowOf(list).populateItems();
		list.getChildAt(1).findViewById(R.id.day_list_delete).performClick();
		// The second EDIT_MENU leaves edit mode, and the remaining days are numbered 1 to 3 with
		// no gap.
		shadowOf(planner).clickMenuItem(EDIT_MENU);
		assertEquals(Arrays.asList("Day 1", "Day 2", "Day 3"), days(planner));

		shadowOf(planner).clickMenuItem(CONVERT_MENU);
		// The start date is today plus ten days, so the three days become the dates 10, 11 and 12
		// days ahead.
		pickDate(10);
		List<String> dated = Arrays.asList(date(10), date(11), date(12));
		assertEquals(dated, days(planner));

		// read back from its file when a new start opens the planner from another screen's side menu
		controller.pause().stop().destroy();
		// Clearing memory makes the next planner prove the plan comes back from its file, not from
		// the shared manager.
		ItineraryManager.INSTANCE.clearDayList();
		ActivityEmergencyContacts contacts = Robolectric.buildActivity(ActivityEmergencyContacts.class).setup().get();
		// Opens the side menu so its planner entry can be clicked.
		contacts.toggle();
		contacts.findViewById(R.id.slide_menu_itineraryp).performClick();
		controller = Robolectric.buildActivity(ItineraryPlanner.class, shadowOf(contacts).getNextStartedActivity()).setup();
		planner = controller.get();
		assertEquals(View.VISIBLE, planner.findViewById(R.id.itinerary_planner_list_container).getVisibility());
		assertEquals(dated, days(planner));

		shadowOf(planner).clickMenuItem(CLEAR_ALL_MENU);
		confirm();
		assertEquals(View.VISIBLE, planner.findViewById(R.id.itinerary_planner_empty_container).getVisibility());
		controller.pause().stop().destroy();
		// Built with no intent after Clear all, this planner must also be empty, so the clear
		// reached the kept plan as well.
		planner = Robolectric.buildActivity(ItineraryPlanner.class).setup().get();
		assertEquals(View.VISIBLE, planner.findViewById(R.id.itinerary_planner_empty_container).getVisibility());
		assertEquals(0, ItineraryManager.INSTANCE.getDayListSize());
	}

	@Test
	public void datesChooseTheDays() throws Exception {
		start();
		ItineraryPlanner planner = Robolectric.buildActivity(ItineraryPlanner.class).setup().get();
		planner.findViewById(R.id.it_day_range).performClick();
		planner.editFromDate(null);
		// A start three days in the past is refused with a toast.
		pickDate(-3);
		assertEquals("Sorry! you cannot use this date!", toast());
		planner.editFromDate(null);
		pickDate(2);
		planner.editToDate(null);
		pickDate(4);
		// Only the first two characters, the day of the month, are compared, since that is what
		// the number views show.
		assertEquals(date(2).substring(0, 2), ((TextView) planner.findViewById(R.id.it_empty_from_date_number)).getText());
		assertEquals(date(4).substring(0, 2), ((TextView) planner.findViewById(R.id.it_empty_to_date_number)).getText());
		// an end before the start moves the start four days before it
		planner.editToDate(null);
		pickDate(1);
		// The end moved to day 1 while the start was on day 2, so the start becomes 1 - 4 = -3.
		assertEquals(date(-3).substring(0, 2), ((TextView) planner.findViewById(R.id.it_empty_from_date_number)).getText());

		planner.pressCreate(null);
		List<String> expected = new ArrayList<String>();
		// Five days from -3 to 1.
		for (int i = -3; i <= 1; i++)
			expected.add(date(i));
		assertEquals(expected, days(planner)); // both ends are days of the plan
		shadowOf(planner).clickMenuItem(ADD_MENU);
		confirm();
		// Add on a dated plan appends the next calendar day, day 2.
		expected.add(date(2));
		assertEquals(expected, days(planner));

		shadowOf(planner).clickMenuItem(CONVERT_MENU); // Clear start date
		confirm();
		// Clearing the start date keeps all six days and turns them back into numbered days.
		assertEquals(Arrays.asList("Day 1", "Day 2", "Day 3", "Day 4", "Day 5", "Day 6"), days(planner));
	}

	@Test
	public void countsEachCalendarDayAndEachCity() throws Exception {
		start();
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London")); // the clocks go back on 27 October 2030
		try {
			ItineraryPlanner planner = Robolectric.buildActivity(ItineraryPlanner.class).setup().get();
			planner.findViewById(R.id.it_day_range).performClick();
			planner.editFromDate(null);
			((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2030, Calendar.OCTOBER, 26);
			confirm();
			planner.editToDate(null);
			((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2030, Calendar.OCTOBER, 28);
			confirm();
			planner.pressCreate(null);
			// The chosen range covers three calendar days, one of which is not 24 hours long. One
			// day per calendar date is expected.
			assertEquals(3, days(planner).size());
		} finally {
			// The default zone is restored in finally, so later tests keep their own dates.
			TimeZone.setDefault(zone);
		}
		// a city whose code lies inside another's is still a city of the plan
		ItineraryManager.INSTANCE.addCityToDate(0, new City("Weligama", "WEL"));
		ItineraryManager.INSTANCE.addCityToDate(2, new City("Ella", "EL"));
		assertEquals("WEL,EL", ItineraryManager.INSTANCE.getCityListAsString());
	}

	@Test
	public void mapsTheCitiesAndTheRouteThroughThem() throws Exception {
		BackendServer server = start();
		// Fixes the device location, which must become the origin of the directions request.
		fix(6.9344, 79.8428);
		plan(2, null);
		// no cities: nothing to route, nothing loading
		ActivityController<ItineraryPlanner> empty = Robolectric.buildActivity(ItineraryPlanner.class).setup();
		// With no cities in the plan, the loading splash must be gone at once.
		assertEquals(View.GONE, empty.get().findViewById(R.id.location_loading_splash).getVisibility());
		empty.pause().stop().destroy();

		// The city list must be loaded before the picker can offer any names.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ItineraryManager.INSTANCE.isCityListLoaded();
			}
		});
		// Day 0 visits Kandy, Nuwara Eliya and Kandy again; day 1 visits Galle.
		String[][] cities = { { "Kandy", "Nuwara Eliya", "Kandy" }, { "Galle" } };
		for (int day = 0; day < 2; day++) {
			ActivityItineraryDetail detail = Robolectric.buildActivity(ActivityItineraryDetail.class,
					new Intent().putExtra("position", day)).setup().get();
			for (String city : cities[day]) {
				detail.addGoingTo(null);
				Intent pick = shadowOf(detail).getNextStartedActivity();
				CityPicker picker = Robolectric.buildActivity(CityPicker.class, pick).setup().get();
				ListView list = (ListView) picker.findViewById(R.id.city_picker_list);
				// Clicks the row whose item equals the city name, which leaves the picker holding
				// its result.
				for (int i = 0; i < list.getAdapter().getCount(); i++)
					if (city.equals(list.getAdapter().getItem(i)))
						shadowOf(list).performItemClick(i);
				// Hands the picker's result code and intent back to the day screen.
				shadowOf(detail).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
			}
		}
		// The repeated Kandy is kept once, so day 0's codes are KDY,NUW.
		assertEquals("KDY,NUW", ItineraryManager.INSTANCE.getDayList().get(0).getCityCodesAsString());

		ActivityController<ItineraryPlanner> controller = Robolectric.buildActivity(ItineraryPlanner.class).setup();
		ItineraryPlanner planner = controller.get();
		final View splash = planner.findViewById(R.id.location_loading_splash);
		Callable<Boolean> loaded = new Callable<Boolean>() {
			public Boolean call() {
				return splash.getVisibility() == View.GONE;
			}
		};
		TestSupport.waitFor(loaded);
		MapView map = (MapView) planner.findViewById(R.id.content);
		// The overlays are in a fixed order: the user's location, then the route, then the city
		// pins.
		assertTrue(map.getOverlays().get(0) instanceof MyLocationOverlay);
		assertTrue(map.getOverlays().get(1) instanceof RouteOverlay);
		SearchResultOverlay pins = (SearchResultOverlay) map.getOverlays().get(2);
		// Three pins, one per distinct city: Kandy, Nuwara Eliya, Galle. Coordinates are degrees
		// times one million, so 6949700 is latitude 6.9497.
		assertEquals(3, pins.size());
		assertEquals("Nuwara Eliya", pins.getItem(1).getTitle());
		assertEquals(6949700, pins.getItem(1).getPoint().getLatitudeE6());
		assertEquals(80221000, pins.getItem(2).getPoint().getLongitudeE6()); // Galle
		String directions = last(server, "/directions/");
		// The route starts at the fixed location, ends at Galle (6.0535,80.221) and passes Kandy,
		// then Nuwara Eliya. %7C is the URL-encoded | between waypoints.
		assertTrue(directions, directions.contains("origin=6.934") && directions.contains("&destination=6.0535,80.221&waypoints=7.2906,80.6337%7C6.9497,80.7891&"));

		// the user's location is followed while the map is shown, by one overlay also after the route loads again
		assertEquals(1, listeningOverlays());
		controller.pause().stop();
		assertEquals(0, listeningOverlays());
		// left again while the route loads, no overlay follows the user until the map is shown
		controller.restart().start().resume().pause().stop();
		TestSupport.waitFor(loaded);
		assertEquals(0, listeningOverlays());
		controller.restart().start().resume();
		TestSupport.waitFor(loaded);
		// Shown again, exactly one overlay must follow the user, not one per route load.
		assertEquals(1, listeningOverlays());
	}

	@Test
	public void addsASearchResultToTheChosenDay() throws Exception {
		start();
		plan(2, null);
		// Row 0 of Kandy's places. The cast matches whatever screen the result list starts.
		ThingsToSeeDescription place = (ThingsToSeeDescription) openResult(Constants.TYPE_VISITING, 0);
		withText(place.getWindow().getDecorView(), "Add").performClick();
		ItineraryPlanner planner = Robolectric.buildActivity(ItineraryPlanner.class, shadowOf(place).getNextStartedActivity()).setup().get();
		// The planner opens in add mode and asks for a day.
		assertEquals("Tap on a day to add item!", toast());
		// Picks day 1 at 15:00. The planner must then start that day's detail screen and finish.
		pickDay(planner, 1, 15);
		Intent day = shadowOf(planner).getNextStartedActivity();
		assertEquals(ActivityItineraryDetail.class.getName(), day.getComponent().getClassName());
		assertEquals(1, day.getIntExtra("position", -1));
		assertTrue(planner.isFinishing());
		assertEquals("Item added to your itinerary!", toast());

		// a hotel: Book offers adding it to the itinerary
		HotelDescriptionActivity hotel = (HotelDescriptionActivity) openResult(Constants.TYPE_STAYING, 0);
		withText(hotel.getWindow().getDecorView(), "Book").performClick();
		Intent options = shadowOf(hotel).getNextStartedActivity();
		// The options screen returns selection 2, after which the hotel screen starts the planner.
		shadowOf(hotel).receiveResult(options, Activity.RESULT_OK, new Intent().putExtra("selected", 2));
		planner = Robolectric.buildActivity(ItineraryPlanner.class, shadowOf(hotel).getNextStartedActivity()).setup().get();
		// Null keeps the time the dialog offers, which the checks below expect to be
		// Constants.HOUR_HOTEL.
		pickDay(planner, 0, null);

		ItineraryDay first = ItineraryManager.INSTANCE.getDayList().get(0), second = ItineraryManager.INSTANCE.getDayList().get(1);
		// Adding a place also adds its city to the chosen day.
		assertEquals("Kandy", second.getCityListAsString());
		assertEquals("Royal Botanic Gardens", second.getVisitingList().get(0).getName());
		assertEquals(15, second.getVisitingList().get(0).getItineraryTime().getHours());
		// The hotel becomes day 0's overnight stay.
		assertEquals("Lakeside Hill Hotel", first.getOvernightStayName());
		assertEquals(Constants.HOUR_HOTEL, first.getStayingList().get(0).getItineraryTime().getHours());
	}

	/** Kandy's places or hotels as the hotels' city list opens them, and the detail screen of one. */
	private Activity openResult(int type, int row) throws Exception {
		Intent search = new Intent().putExtra("cityID", "2").putExtra("type", type).putExtra("cityName", "Kandy").putExtra("fromcitylist", true);
		final SingleSearchActivity results = Robolectric.buildActivity(SingleSearchActivity.class, search).setup().get();
		// The results list is created later, so the wait ends when a ListView appears inside the
		// container. populateItems then lays out its rows for getChildAt.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return find(results.findViewById(R.id.single_search_container), ListView.class) != null;
			}
		});
		ListView list = find(results.findViewById(R.id.single_search_container), ListView.class);
		shadowOf(list).populateItems();
		list.getChildAt(row).performClick();
		Intent detail = shadowOf(results).getNextStartedActivity();
		// Builds the activity class the detail intent names, so one helper serves both places and
		// hotels. The caller casts the result.
		return Robolectric.buildActivity(Class.forName(detail.getComponent().getClassName()).asSubclass(Activity.class), detail).setup().get();
	}

	/** In add mode: taps the day, then sets the time (or keeps the one offered). */
	private void pickDay(ItineraryPlanner planner, int position, Integer hour) {
		ListView list = (ListView) planner.findViewById(R.id.itinerary_planner_listview);
		shadowOf(list).populateItems();
		list.getChildAt(position).performClick();
		// The time dialog is the latest dialog, and its TimePicker is found in that dialog's
		// window.
		TimePicker time = find(((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView(), TimePicker.class);
		if (hour != null)
			time.setCurrentHour(hour);
		confirm();
	}

	/** The rows of the day list as the screen shows them: "Day n" or the date. */
	private List<String> days(ItineraryPlanner planner) {
		ListView list = (ListView) planner.findViewById(R.id.itinerary_planner_listview);
		List<String> days = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with no view to recycle, so the result does not depend on
			// which rows are laid out.
			View row = list.getAdapter().getView(i, null, list);
			// Undated rows show a visible day text. Dated rows show three date pieces, which are
			// joined the same way date() formats them.
			if (row.findViewById(R.id.day_list_day_text).getVisibility() == View.VISIBLE)
				days.add(((TextView) row.findViewById(R.id.day_list_day_text)).getText().toString());
			else
				days.add(((TextView) row.findViewById(R.id.date_comp_date_number)).getText() + " "
						+ ((TextView) row.findViewById(R.id.date_comp_date_ym)).getText() + " "
						+ ((TextView) row.findViewById(R.id.date_comp_date_day)).getText());
		}
		return days;
	}

	private static String date(int inDays) {
		// Today in the default zone plus inDays, with negative values for the past. It is
		// formatted as day number, month/year and full weekday name.
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DATE, inDays);
		return new SimpleDateFormat("dd MM/yyyy EEEE").format(date.getTime());
	}

	/**
	 * Returns the most recent request containing part, or null if none does.
	 */
	static String last(BackendServer server, String part) {
		String last = null;
		for (String request : server.getRequests())
			if (request.contains(part))
				last = request;
		return last;
	}
}
