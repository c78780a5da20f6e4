/*
 * Tests the itinerary list on the user details screen and the row adapter behind it. The first
 * test runs a whole round against the stub BackendServer. It syncs, adds an itinerary with a name
 * check, saves, opens one plan in the planner and makes it active. It then lets a sync end after
 * the screen has closed. ItineraryManager is shared by these screens, so the checks read its day
 * list directly. The second test drives ItinerariesListAdapter with hand-made Itinerary objects to
 * check the date range and the name on recycled rows.
 */
package it.codegen.mobile.dialogtraveller;

import static it.codegen.mobile.dialogtraveller.ItineraryTestSteps.*;
import static it.codegen.mobile.dialogtraveller.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import it.codegen.mobile.dialogtraveller.adapters.ItinerariesListAdapter;
import it.codegen.mobile.dialogtraveller.objects.Itinerary;
import it.codegen.mobile.dialogtraveller.objects.ItineraryDay;
import it.codegen.mobile.dialogtraveller.util.ItineraryManager;
import it.codegen.mobile.dialogtraveller.util.MultipleItineraryManager;
import it.codegen.mobile.dialogtraveller.util.UserManager;
import it.codegen.mobile.dialogtraveller.view.BookingsFragment;
import it.codegen.mobile.dialogtraveller.view.ItineraryFragment;
import it.codegen.mobile.dialogtraveller.view.UserEditFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ItineraryFragmentTest {

	/**
	 * Menu item ids passed to clickMenuItem. They must match the ids the screens give their
	 * options menu items.
	 */
	private static final int ADD_MENU = 10, SYNC_MENU = 12, SET_ACTIVE_MENU = 15;

	@Test
	public void syncsOpensAndActivatesItineraries() throws Exception {
		final BackendServer server = start();
		plan(3, null);
		// the pages are kept in statics; a screen of an earlier test may still hold them
		ReflectionHelpers.setStaticField(ItineraryFragment.class, "fragment", null);
		ReflectionHelpers.setStaticField(UserEditFragment.class, "userEditFragment", null);
		ReflectionHelpers.setStaticField(BookingsFragment.class, "fragment", null);
		// The user is set from the stub server's traveller1 record before the screen is built.
		UserManager.setUser(UserManager.fromJson(server.getUser("traveller1").toString()));
		ActivityController<UserDetailsActivity> controller = Robolectric.buildActivity(UserDetailsActivity.class).setup();
		final UserDetailsActivity user = controller.get();
		// header_item2 selects the page that holds the itinerary list.
		user.findViewById(R.id.header_item2).performClick();
		final ListView list = (ListView) user.findViewById(R.id.itinerary_listview);
		assertEquals(Arrays.asList("Active"), names(list));

		// A sync loads Hill country from the server and lists it after Active.
		shadowOf(user).clickMenuItem(SYNC_MENU);
		waitForToast("User itineraries successfully loaded");
		assertEquals(Arrays.asList("Active", "Hill country"), names(list));

		shadowOf(user).clickMenuItem(ADD_MENU);
		// Confirming with an empty name must be refused with a dialog message, and no itinerary is
		// added.
		confirm();
		assertEquals("Please enter valid itinerary name", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		shadowOf(user).clickMenuItem(ADD_MENU);
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Beach week");
		confirm();
		shadowOf(user).clickMenuItem(SYNC_MENU);
		// This sync saves: the new itinerary must reach the server as stored entry index 1.
		waitForToast("User itineraries successfully saved");
		JsonArray stored = server.getItineraries(1);
		assertEquals("Beach week", stored.get(1).getAsJsonObject().get("itineraryName").getAsString());
		assertEquals(Arrays.asList("Active", "Hill country", "Beach week"), names(list));

		// Hill country in the planner; back, the active plan is still the active one
		shadowOf(list).performItemClick(1);
		// Row 1 is Hill country. Its planner shows that plan's dated days, so the first day text
		// is a day number.
		Intent open = shadowOf(user).getNextStartedActivity();
		ActivityController<ItineraryPlanner> planner = Robolectric.buildActivity(ItineraryPlanner.class, open).setup();
		assertEquals("05", ItineraryManager.INSTANCE.getDayList().get(0).getDayText()[0]);
		planner.pause().stop().destroy();
		// Cancelling must not switch plans. A planner opened with no intent shows the three
		// undated days of the original plan again.
		shadowOf(user).receiveResult(open, Activity.RESULT_CANCELED, null);
		Robolectric.buildActivity(ItineraryPlanner.class).setup().pause().stop().destroy();
		assertEquals("Day 1", ItineraryManager.INSTANCE.getDayList().get(0).getDayText()[0]);
		assertEquals(3, ItineraryManager.INSTANCE.getDayListSize());

		// Hill country set as the active plan
		shadowOf(list).performItemClick(1);
		open = shadowOf(user).getNextStartedActivity();
		planner = Robolectric.buildActivity(ItineraryPlanner.class, open).setup();
		shadowOf(planner.get()).clickMenuItem(SET_ACTIVE_MENU);
		confirm();
		planner.pause().stop().destroy();
		shadowOf(user).receiveResult(open, Activity.RESULT_CANCELED, null);
		// The day list is cleared first, so the dated days seen next must be reloaded by the
		// planner as the new active plan.
		ItineraryManager.INSTANCE.clearDayList();
		Robolectric.buildActivity(ItineraryPlanner.class).setup().pause().stop().destroy();
		assertEquals(Arrays.asList("05", "06"), Arrays.asList(ItineraryManager.INSTANCE.getDayList().get(0).getDayText()[0],
				ItineraryManager.INSTANCE.getDayList().get(1).getDayText()[0]));

		// a sync that ends after the screen has closed
		shadowOf(user).clickMenuItem(SYNC_MENU);
		// The screen is destroyed while the sync runs. The test ends once the manager reports the
		// sync done for that user.
		controller.pause().stop().destroy();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MultipleItineraryManager.isUpdated(user);
			}
		});
	}

	@Test
	public void rowsShowTheirOwnNameAndDates() {
		Context app = RuntimeEnvironment.getApplication();
		Itinerary trip = new Itinerary();
		trip.setItineraryName("Hill country");
		// The days are given out of order, seq 1 before seq 0, yet the row must still read from
		// the seq 0 day to the seq 1 day.
		trip.getDayList().addAll(Arrays.asList(day(1, "06 03/2030 Wednesday"), day(0, "05 03/2030 Tuesday"))); // as a download may order them
		trip.initFields();
		ListView parent = new ListView(app);
		// A second, unnamed Itinerary gives the recycling check below a row with no name.
		ItinerariesListAdapter adapter = new ItinerariesListAdapter(app, R.layout.itinerary_list_item, Arrays.asList(trip, new Itinerary()), false, false);
		View row = adapter.getView(0, null, parent);
		assertEquals("05/03/2030 to 06/03/2030", dates(row));

		// a day added in the planner comes back in the same list
		trip.getDayList().add(day(0, "07 03/2030 Thursday"));
		// Sets the same list again and recomputes fields, as after a change in the planner. The
		// recycled row must then show the added day as the new end.
		trip.setDayList(trip.getDayList());
		trip.initFields();
		assertEquals("05/03/2030 to 07/03/2030", dates(adapter.getView(0, row, parent)));
		// the row recycled for an itinerary without a name
		assertEquals("Itinerary", ((TextView) adapter.getView(1, row, parent).findViewById(R.id.multiple_itinerary_name)).getText().toString());
	}

	/**
	 * Splits the date on spaces, so "06 03/2030 Wednesday" becomes the day text ["06", "03/2030",
	 * "Wednesday"], with index 0 the day number.
	 */
	private static ItineraryDay day(int seqNo, String date) {
		ItineraryDay day = new ItineraryDay();
		day.setSeqNo(seqNo);
		day.setDayText(date.split(" "));
		return day;
	}

	/**
	 * Joins the from, middle and to views with spaces. In the expected strings the middle view
	 * holds "to".
	 */
	private static String dates(View row) {
		return ((TextView) row.findViewById(R.id.multiple_itinerary_from)).getText() + " " + ((TextView) row.findViewById(R.id.multiple_itinerary_day)).getText()
				+ " " + ((TextView) row.findViewById(R.id.multiple_itinerary_to)).getText();
	}

	/**
	 * Waits until the text from TestSupport.toast() equals the given text exactly.
	 */
	private void waitForToast(final String text) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(toast());
			}
		});
	}

	/**
	 * Reads names from the adapter's items rather than from row views, so no rows need to be laid
	 * out.
	 */
	private List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((Itinerary) list.getAdapter().getItem(i)).getItineraryName());
		return names;
	}
}
