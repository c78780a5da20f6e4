/*
 * Robolectric tests for the itinerary route screen, run over one day of a plan held in the shared
 * ItineraryManager.INSTANCE singleton. Each test resets that state with start(), builds days
 * through the planner screen with plan(), and fills a day by hand. It then opens the route with
 * open(), which sends the day's index as the "position" extra and waits until the progress dialog
 * is gone. Assertions read the listed stops through stops(), read the dialogs and toasts, and read
 * the requests the backend server received. The route screen has to be re-read after every change,
 * because adding a place rebuilds it in the background.
 */
package it.codegen.mobile.dialogtraveller;

import static it.codegen.mobile.dialogtraveller.ItineraryTestSteps.*;
import static it.codegen.mobile.dialogtraveller.TestSupport.fix;
import static it.codegen.mobile.dialogtraveller.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import it.codegen.mobile.dialogtraveller.objects.City;
import it.codegen.mobile.dialogtraveller.objects.CustomItinerary;
import it.codegen.mobile.dialogtraveller.objects.HotelResultObject;
import it.codegen.mobile.dialogtraveller.objects.ItineraryDay;
import it.codegen.mobile.dialogtraveller.objects.ResultObject;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.ItineraryManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ItineraryRouteActivityTest {

	@Test
	public void searchesTheDaysCityAndAddsAPlace() throws Exception {
		// The ItineraryManager singleton outlives a single test, so it is reset here; otherwise
		// days from an earlier test would shift the indexes used below.
		start();
		// Gives the device a location near Kandy, using the TestSupport helper, before any screen
		// asks for one.
		fix(7.2955, 80.6356);
		// No start date is given, so the days stay undated and the second day is titled "Day 2".
		plan(2, null);
		ItineraryDay day = ItineraryManager.INSTANCE.getDayList().get(1);
		day.addCity(new City("Kandy", "KDY"));
		// entry() sets the hour, and the route shows it on a 12-hour clock: 10 becomes "10:00 AM"
		// and 18 becomes "6:00 PM".
		day.getVisitingList().add(entry(new ResultObject(), "Temple of the Tooth", Constants.TYPE_THINGS_TO_SEE, 7.2936, 80.6413, 10));
		day.getStayingList().add(entry(new HotelResultObject(), "Lakeside Hill Hotel", Constants.TYPE_WHERE_TO_STAY, 7.2921, 80.6420, 18));
		CustomItinerary cooking = new CustomItinerary();
		cooking.setTitle("Cooking class");
		// The cooking class is an own entry with no place and no time; the assertion below shows
		// it is not listed as a stop.
		day.getVisitingList().add(cooking);
		// Index 1 selects the second day, the one filled above.
		ItineraryRouteActivity route = open(1).get();
		assertEquals("Day 2", ((TextView) route.getSupportActionBar().getCustomView().findViewById(R.id.acb_title_text)).getText().toString());
		assertEquals(Arrays.asList("10:00 AM Temple of the Tooth", "6:00 PM Lakeside Hill Hotel"), stops(route));

		// addGoingTo starts a city picker. receiveResult hands the picked "cityName" back as
		// though the picker had finished with RESULT_OK.
		route.addGoingTo(null);
		shadowOf(route).receiveResult(shadowOf(route).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("cityName", "Galle"));
		route.addGoingTo(null);
		// " kandy", with a leading space and in lower case, is refused as the city already on the
		// day, so the duplicate check ignores case and the surrounding blank.
		shadowOf(route).receiveResult(shadowOf(route).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("cityName", " kandy"));
		assertEquals("City already exsists!", toast());
		// Codes are joined by commas in the order added: Kandy first, then Galle, and the refused
		// duplicate is left out.
		assertEquals("KDY,GLL", day.getCityCodesAsString());
		// The container holds one view per going-to city, so two.
		assertEquals(2, ((FlowLayout) route.findViewById(R.id.item_route_goingto_city_container)).getChildCount());

		// Visiting: Search, pick Kandy, then a place and its time
		route.visitingSearch(null);
		// visitingSearch shows a dialog listing the day's cities; row 0 is Kandy, the first city
		// added.
		ListView cities = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		shadowOf(cities).performItemClick(0);
		Intent search = shadowOf(route).getNextStartedActivity();
		assertEquals("KDY", search.getStringExtra("cityID"));
		// The search screen is built from the intent the route started, so it searches the city
		// with the code "KDY".
		final SingleSearchActivity results = Robolectric.buildActivity(SingleSearchActivity.class, search).setup().get();
		// The results come from the backend in the background, so this polls until the search
		// container holds a list.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return find(results.findViewById(R.id.single_search_container), ListView.class) != null;
			}
		});
		ListView list = find(results.findViewById(R.id.single_search_container), ListView.class);
		// Lays out the list's rows so that getChildAt(0) returns a view instead of null.
		shadowOf(list).populateItems();
		list.getChildAt(0).performClick();
		ThingsToSeeDescription place = Robolectric.buildActivity(ThingsToSeeDescription.class, shadowOf(results).getNextStartedActivity()).setup().get();
		// The "Add" button is found by its label, because no id is used for it here.
		withText(place.getWindow().getDecorView(), "Add").performClick();
		// Hour 14 places the new stop at "2:00 PM", between the 10 AM and 6 PM stops.
		find(((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView(), TimePicker.class).setCurrentHour(14);
		confirm();
		assertEquals("Successfully added to the itinerary!", toast());
		// Adding rebuilds the route behind a progress dialog; the stops are read only once it
		// closes.
		waitForRoute();
		assertEquals(Arrays.asList("10:00 AM Temple of the Tooth", "2:00 PM Royal Botanic Gardens", "6:00 PM Lakeside Hill Hotel"), stops(route));

		// Doing: an own entry needs a title
		route.addDoing(null);
		// addDoing starts the own-entry screen; that intent is kept so its result can be handed
		// back below.
		Intent add = shadowOf(route).getNextStartedActivity();
		CustomItineraryActivity own = Robolectric.buildActivity(CustomItineraryActivity.class, add).setup().get();
		// With the title empty, the button only shows a toast, and the screen stays open.
		own.findViewById(R.id.custom_itinerary_button).performClick();
		assertEquals("Please enter a title!", toast());
		assertFalse(own.isFinishing());
		((EditText) own.findViewById(R.id.custom_itinerary_title)).setText("Lunch");
		own.findViewById(R.id.custom_itinerary_button).performClick();
		// The two screens were built separately, so the own-entry screen's result is passed to the
		// route by hand.
		shadowOf(route).receiveResult(add, shadowOf(own).getResultCode(), shadowOf(own).getResultIntent());
		assertEquals("Lunch", ((CustomItinerary) day.getDoingList().get(0)).getTitle());
	}

	@Test
	public void ownEntriesAreNoStopsOfTheRouteAndALeftScreenIsLetGo() throws Exception {
		// The server is kept so that the directions request it received can be read.
		BackendServer server = start();
		fix(7.2955, 80.6356);
		plan(1, null);
		ItineraryDay day = ItineraryManager.INSTANCE.getDayList().get(0);
		day.getVisitingList().add(entry(new ResultObject(), "Temple of the Tooth", Constants.TYPE_THINGS_TO_SEE, 7.2936, 80.6413, 10));
		CustomItinerary lunch = new CustomItinerary();
		lunch.setTitle("Lunch");
		day.getDoingList().add(lunch);
		ActivityController<ItineraryRouteActivity> controller = open(0);
		assertEquals(Arrays.asList("10:00 AM Temple of the Tooth"), stops(controller.get()));
		String directions = ItineraryPlannerTest.last(server, "/directions/");
		// The only stop is the temple, so its coordinates become the destination; the lunch entry
		// has none and adds nothing to the request.
		assertTrue(directions, directions.contains("&destination=7.2936,80.6413&sensor"));

		// a place added from a search rebuilds the route; one overlay follows the user while the screen is shown
		ItineraryManager.INSTANCE.setSelectedDay(0);
		ItineraryManager.INSTANCE.addPlaceToSelectedDate(entry(new ResultObject(), "Royal Botanic Gardens", Constants.TYPE_THINGS_TO_SEE, 7.2690, 80.5960, 14));
		waitForRoute();
		assertEquals(Arrays.asList("10:00 AM Temple of the Tooth", "2:00 PM Royal Botanic Gardens"), stops(controller.get()));
		// A single MyLocationOverlay listens while the screen is resumed.
		assertEquals(1, listeningOverlays());
		// Pausing and stopping the screen unregisters the overlay.
		controller.pause().stop();
		assertEquals(0, listeningOverlays());
		// a change made on another screen loads the route again, and its overlay waits for the screen
		ItineraryManager.INSTANCE.addPlaceToSelectedDate(entry(new ResultObject(), "Udawattakele", Constants.TYPE_THINGS_TO_SEE, 7.2990, 80.6420, 16));
		waitForRoute();
		assertEquals(0, listeningOverlays());
		// Only the return to the foreground registers the overlay that was rebuilt while the
		// screen was stopped.
		controller.restart().start().resume();
		assertEquals(1, listeningOverlays());

		// left, the screen is rebuilt no more
		controller.pause().stop().destroy();
		// The latest dialog is kept so the check below can show that no new progress dialog
		// appears after the screen is destroyed.
		Dialog progress = ShadowDialog.getLatestDialog();
		ItineraryManager.INSTANCE.addPlaceToSelectedDate(entry(new ResultObject(), "Lankatilaka", Constants.TYPE_THINGS_TO_SEE, 7.2240, 80.5660, 17));
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void readsTheDayListFromItsFile() throws Exception {
		start();
		// Start offset 0 dates the two days from today, so getDayText has date parts to show.
		plan(2, 0);
		// The title expected below joins the first two parts of the day text with a slash.
		String[] second = ItineraryManager.INSTANCE.getDayList().get(1).getDayText();
		// With the list cleared and the date flag set, opening the route finds no plan in memory
		// and has to load the days.
		ItineraryManager.INSTANCE.clearDayList();
		ItineraryManager.INSTANCE.setDate(true);
		// as the location alert opens it, with no plan in memory
		ItineraryRouteActivity route = open(1).get();
		assertEquals(2, ItineraryManager.INSTANCE.getDayListSize());
		assertFalse(ItineraryManager.INSTANCE.isDate()); // the days have dates
		assertEquals(second[0] + "/" + second[1], ((TextView) route.getSupportActionBar().getCustomView().findViewById(R.id.acb_title_text)).getText().toString());
	}

	/**
	 * setup() creates, starts and resumes the screen; waitForRoute then lets the route load finish
	 * before the screen is used.
	 */
	private ActivityController<ItineraryRouteActivity> open(int position) throws Exception {
		ActivityController<ItineraryRouteActivity> route = Robolectric.buildActivity(ItineraryRouteActivity.class, new Intent().putExtra("position", position)).setup();
		waitForRoute();
		return route;
	}

	/**
	 * The wait ends when no dialog has been shown at all, or when the latest dialog is hidden.
	 */
	private void waitForRoute() throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog progress = ShadowDialog.getLatestDialog();
				return progress == null || !progress.isShowing();
			}
		});
	}

	/** The stops of the day as listed under the map: time and name. */
	private List<String> stops(ItineraryRouteActivity route) {
		LinearLayout parent = (LinearLayout) route.findViewById(R.id.parent_itinerary_route_items);
		List<String> stops = new ArrayList<String>();
		// Index 0 is never read as a stop, and a hidden container gives an empty list.
		for (int i = 1; parent.getVisibility() == View.VISIBLE && i < parent.getChildCount(); i++)
			stops.add(((TextView) parent.getChildAt(i).findViewById(R.id.itinerary_route_item_box_time)).getText() + " "
					+ ((TextView) parent.getChildAt(i).findViewById(R.id.itinerary_route_item_box_location)).getText());
		return stops;
	}
}
