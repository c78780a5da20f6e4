/*
 * Opens ThingsToSeeDescription in three ways and checks what each shows and what its Add does.
 * From a search result it shows the place's details and contact bar, and Add hands the place to
 * the itinerary planner. From an itinerary city search, Add asks for a visiting time and adds the
 * place to the selected day; the image slideshow also advances every three seconds and stops once
 * the activity is destroyed. Opened from the planner with a place the server does not know, the
 * screen shows no Add. Each opening goes through opened, which waits for the description to load.
 */
package it.codegen.mobile.dialogtraveller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.MapView;

import it.codegen.mobile.dialogtraveller.objects.ItineraryDay;
import it.codegen.mobile.dialogtraveller.objects.ResultObject;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.ItineraryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ThingsToSeeDescriptionTest {

	/**
	 * Holds the controller of the latest opened screen, so a test can run it to destroy; each call
	 * to opened replaces it.
	 */
	private ActivityController<ThingsToSeeDescription> controller;

	/**
	 * Builds the screen from the intent, then runs the looper until the description text, trimmed,
	 * equals the expected one, so every later check sees the loaded place.
	 */
	private ThingsToSeeDescription opened(Intent intent, final String description) throws Exception {
		controller = Robolectric.buildActivity(ThingsToSeeDescription.class, intent).setup();
		final ThingsToSeeDescription place = controller.get();
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) place.findViewById(R.id.thingstosee_detail_descriptiontext)).getText().toString().trim().equals(description);
			}
		});
		return place;
	}

	/**
	 * Looks in the action bar's custom view for the first view whose text contains "Add"; returns
	 * null when there is none.
	 */
	private static View addButton(ThingsToSeeDescription place) {
		ArrayList<View> found = new ArrayList<View>();
		place.getSupportActionBar().getCustomView().findViewsWithText(found, "Add", View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : found.get(0);
	}

	@Test
	public void placeFoundBySearchShowsItsDetailsContactsAndAdd() throws Exception {
		TestSupport.server();
		TestSupport.setNetworks(true);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "museum")).setup().get();
		// header_item4 switches the search pager to the page listing places.
		search.findViewById(R.id.header_item4).performClick();
		Screens.waitForText(search.findViewById(R.id.search_pager), "National Museum");
		// Child 1 is the second row, National Museum; the row's click starts the description
		// screen.
		Screens.list(search.findViewById(R.id.search_pager), "Gangaramaya Temple, National Museum").getChildAt(1).performClick();
		ThingsToSeeDescription place = opened(shadowOf(search).getNextStartedActivity(), "Royal regalia of Kandy, ancient bronzes and masks.");
		assertEquals("National Museum", ((TextView) place.getSupportActionBar().getCustomView().findViewById(R.id.acb_title_text)).getText().toString());
		assertEquals("Main hall", ((TextView) place.findViewById(R.id.thingstosee_detail_imagename)).getText().toString());

		// the contact bar: address, call, e-mail and the map
		assertEquals("Sir Marcus Fernando Mawatha, Colombo 7", ((TextView) place.findViewById(R.id.contact_dt_address)).getText().toString());
		// The call row starts a dial intent with the place's number as a tel: URI, not a direct
		// call.
		place.findViewById(R.id.contact_call_parent).performClick();
		Intent call = shadowOf(place).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:+94 11 269 0203", call.getDataString());
		place.findViewById(R.id.contact_email_parent).performClick();
		// The e-mail row starts a chooser, so the mail intent is read from its EXTRA_INTENT.
		Intent mail = shadowOf(place).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("museum@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		MapView map = (MapView) place.findViewById(R.id.contact_dt_mapview);
		// Tapping the map balloon starts a directions intent to the place's coordinates.
		map.findViewById(it.codegen.mobile.mapviewballoons.R.id.balloon_inner_layout).performClick();
		assertEquals("http://maps.google.com/maps?f=w&daddr=6.9101,79.8608", shadowOf(place).getNextStartedActivity().getDataString());

		// Add takes the place to the itinerary planner
		addButton(place).performClick();
		Intent planner = shadowOf(place).getNextStartedActivity();
		assertEquals(ItineraryPlanner.class.getName(), planner.getComponent().getClassName());
		assertEquals("National Museum", ((ResultObject) planner.getSerializableExtra("item")).getName());
		// The planner gets the place as a serialized ResultObject under "item", with its type
		// under "type".
		assertEquals(Constants.TYPE_THINGS_TO_SEE, planner.getIntExtra("type", 0));
		assertTrue(place.isFinishing());
	}

	@Test
	public void fromAnItinerarySearchAddAsksTheTimeAndFromThePlannerThereIsNoAdd() throws Exception {
		TestSupport.server();
		TestSupport.setNetworks(true);
		// Two empty days with day 1 selected, so the added place must land in the second day's
		// list.
		List<ItineraryDay> days = new ArrayList<ItineraryDay>();
		days.add(new ItineraryDay());
		days.add(new ItineraryDay());
		ItineraryManager.INSTANCE.setDayList(days);
		ItineraryManager.INSTANCE.setSelectedDay(1);
		// Opens a single-city search for city 2 with the visiting type, the route on which Add
		// asks for a time.
		Intent kandy = new Intent().putExtra("cityID", "2").putExtra("cityName", "Kandy").putExtra("type", Constants.TYPE_VISITING);
		SingleSearchActivity results = Robolectric.buildActivity(SingleSearchActivity.class, kandy).setup().get();
		Screens.waitForText(results.findViewById(R.id.single_search_container), "Royal Botanic Gardens");
		Screens.list(results.findViewById(R.id.single_search_container), "Royal Botanic Gardens, Temple of the Tooth").getChildAt(1).performClick();
		ThingsToSeeDescription place = opened(shadowOf(results).getNextStartedActivity(),
				"Built within the royal palace complex of the Kingdom of Kandy; drummers play at the evening puja.");
		// the slideshow wraps round to the first image, every three seconds
		TextView caption = (TextView) place.findViewById(R.id.thingstosee_detail_imagename);
		String[] captions = { "Evening puja", "Octagon", "Evening puja" };
		// Each step moves the looper's clock 3000 ms, one slideshow step, before reading the
		// caption.
		for (String shown : captions) {
			Screens.later(3000);
			assertEquals(shown, caption.getText().toString());
		}
		addButton(place).performClick();
		AlertDialog time = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Enter time to visit there", shadowOf(time).getMessage().toString());
		// Confirming with the positive button accepts the dialog's time as it stands.
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A 10 ms advance runs the work the confirmation posted, so the day list and toast are
		// updated.
		Screens.later(10);
		assertEquals("Temple of the Tooth", days.get(1).getVisitingList().get(0).getName());
		assertEquals("Successfully added to the itinerary!", TestSupport.toast());
		assertTrue(place.isFinishing());
		// closed, the slideshow stops
		controller.pause().stop().destroy();
		Screens.later(3000);
		assertEquals("Evening puja", caption.getText().toString());

		// opened from the planner's day, and for a place the server has no description of
		ResultObject unknown = new ResultObject();
		unknown.setName("Nowhere");
		unknown.setId("999");
		// Opened with "result" and itineraryplanner set, and with an id the server has no
		// description for, the screen shows the fallback text and no Add.
		place = opened(new Intent().putExtra("result", unknown).putExtra("itineraryplanner", true), "No Description available");
		assertEquals(null, addButton(place));
	}
}
