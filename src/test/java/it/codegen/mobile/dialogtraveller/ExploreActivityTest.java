/*
 * Tests the explore screen's four result tabs and its map against the stub backend. It checks
 * reaching the screen from a hotel's detail, sorting, a change in the number of nights, and pins
 * and balloons. open() visits the tabs from last to first, waiting for each list's first name. It
 * keeps the hotel list in the field that sort, waitForOrder and price then read. flip() toggles
 * between list and map through the options handler and then gives the switch time with
 * Screens.later.
 */
package it.codegen.mobile.dialogtraveller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.google.android.maps.MapView;

import it.codegen.mobile.dialogtraveller.objects.ResultObject;
import it.codegen.mobile.dialogtraveller.util.SearchDetailManager;
import it.codegen.mobile.mapviewballoons.BalloonOverlayView;

import java.net.ServerSocket;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExploreActivityTest {

	/**
	 * The hotel names in their default order; BY_PRICE below is the same three after a price sort.
	 */
	private static final String COLOMBO_HOTELS = "Harbour Lights Hotel, Cinnamon Garden Inn, Fort Heritage Guest House";
	private static final String BY_PRICE = "Cinnamon Garden Inn, Harbour Lights Hotel, Fort Heritage Guest House";

	private ExploreActivity explore;
	private ListView hotels;

	private void open(Intent intent) throws Exception {
		explore = Robolectric.buildActivity(ExploreActivity.class, intent).setup().get();
		String[] pages = { COLOMBO_HOTELS, "Fort Walking Tour, Beira Lake Boat Ride", "Crab Harbour Kitchen, Spice Route Cafe",
				"Gangaramaya Temple, Galle Face Green, National Museum" };
		int[] tabs = { R.id.header_item1, R.id.header_item2, R.id.header_item3, R.id.header_item4 };
		View pager = explore.findViewById(R.id.search_result_outer_outer_pager);
		// Going from the last tab to the first leaves the hotels tab selected; each tab must show
		// its whole comma-joined list of names.
		for (int i = 3; i >= 0; i--) {
			explore.findViewById(tabs[i]).performClick();
			Screens.waitForText(pager, pages[i].split(", ")[0]);
			assertTrue(pages[i], Screens.lists(pager).contains(pages[i]));
		}
		hotels = Screens.list(pager, COLOMBO_HOTELS);
	}

	private void sort(int choice) throws Exception {
		// The ActionMenuItem with id 3 opens the sort menu; the chosen entry is then delivered
		// through onContextItemSelected with the sort menu's id.
		explore.onOptionsItemSelected(new ActionMenuItem(explore, 0, 3, 0, 1, "Sort"));
		explore.onContextItemSelected(new RoboMenuItem(choice));
	}

	private void waitForOrder(final String names) throws Exception {
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.names(hotels).equals(names);
			}
		});
	}

	private void flip() {
		explore.onOptionsItemSelected(new ActionMenuItem(explore, 0, 2, 0, 2, "Flip"));
		Screens.later(700);
	}

	private int price(int row) {
		// The price text must be plain digits or parseInt throws, which is why callers first wait
		// for it to match \d+.
		return Integer.parseInt(((TextView) hotels.getChildAt(row).findViewById(R.id.hotel_list_item_price)).getText().toString());
	}

	@Test
	public void exploresAroundTheCityOfAHotel() throws Exception {
		Screens.newSearch();
		TestSupport.server();
		TestSupport.setNetworks(true);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "harbour hotels")).setup().get();
		Screens.waitForText(search.findViewById(R.id.search_pager), "Harbour Lights Hotel");
		// The first search result opens the hotel's detail, and its explore button starts this
		// screen.
		Screens.list(search.findViewById(R.id.search_pager), "Harbour Lights Hotel").getChildAt(0).performClick();
		HotelDescriptionActivity hotel = Robolectric.buildActivity(HotelDescriptionActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
		hotel.findViewById(R.id.hotel_detail_explore).performClick();
		Intent around = shadowOf(hotel).getNextStartedActivity();
		open(around);
		assertEquals("Results around Harbour Lights Hotel", ((TextView) explore.getSupportActionBar().getCustomView().findViewById(R.id.acb_title_text)).getText().toString());

		// the map, its pins and their balloons
		MapView map = (MapView) explore.findViewById(R.id.search_result_outer_mapview);
		flip();
		assertEquals(map, ((ViewAnimator) explore.findViewById(R.id.search_result_outer_viewflipper)).getCurrentView());
		assertEquals(COLOMBO_HOTELS, Screens.pins(map));
		// Changing tab while the map is shown replaces the pins with that tab's results.
		explore.findViewById(R.id.header_item4).performClick();
		assertEquals("Gangaramaya Temple, Galle Face Green, National Museum", Screens.pins(map));
		// Opening the third pin's balloon starts the detail activity for that result.
		Screens.openBalloon(map, 2);
		assertEquals("National Museum", ((ResultObject) shadowOf(explore).getNextStartedActivity().getSerializableExtra("result")).getName());
		flip();

		sort(R.id.sort_menu_price);
		waitForOrder(BY_PRICE);
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Prices arrive after the rows, so the wait lasts until the first row shows
				// digits.
				return hotels.getChildAt(0) != null && ((TextView) hotels.getChildAt(0).findViewById(R.id.hotel_list_item_price)).getText().toString().matches("\\d+");
			}
		});
		final int oneNight = price(0);
		// three nights instead of one
		explore.findViewById(R.id.pax_launcher_button).performClick();
		Intent guests = shadowOf(explore).getNextStartedActivity();
		assertEquals(PassengerDetailsActivity.class.getName(), guests.getComponent().getClassName());
		// The stay is set to three days after the from date (3 × 86,400,000 ms), and the guest
		// screen's RESULT_OK is delivered by hand. The status line then reads "3 nights" and the
		// prices are fetched again.
		SearchDetailManager.INSTANCE.setToDate(new Date(SearchDetailManager.INSTANCE.getFromDate().getTime() + 3 * 86400000L));
		shadowOf(explore).receiveResult(guests, Activity.RESULT_OK, new Intent());
		assertTrue(((TextView) explore.findViewById(R.id.pax_launcher_status)).getText().toString().contains("3 nights"));
		Screens.later(100);
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// a price fetched for one night may land first
				return ((TextView) hotels.getChildAt(0).findViewById(R.id.hotel_list_item_price)).getText().toString().matches("\\d+") && price(0) > oneNight;
			}
		});
	}

	@Test
	public void sortsKeepTheListsAndPinsRightAndAFlipClosesBalloons() throws Exception {
		TestSupport.server();
		TestSupport.setNetworks(true);
		open(new Intent().putExtra("City", "1"));
		// The activities list's parent is counted so that a sort is shown to add no views to
		// another tab.
		ViewGroup activities = (ViewGroup) Screens.list(explore.findViewById(R.id.search_result_outer_outer_pager), "Fort Walking Tour, Beira Lake Boat Ride").getParent();
		int children = activities.getChildCount();
		sort(R.id.sort_menu_price);
		waitForOrder(BY_PRICE);
		// Picking a sort closes its dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(children, activities.getChildCount());
		// Sorting by star rate gives the default hotel order here, with no wait needed.
		sort(R.id.sort_menu_starrate);
		assertEquals(COLOMBO_HOTELS, Screens.names(hotels));
		sort(R.id.sort_menu_price);
		waitForOrder(BY_PRICE);

		// the pins keep the order they were made in, and each opens its own hotel
		flip();
		MapView map = (MapView) explore.findViewById(R.id.search_result_outer_mapview);
		assertEquals(COLOMBO_HOTELS, Screens.pins(map));
		Screens.openBalloon(map, 0);
		assertEquals("Harbour Lights Hotel", ((ResultObject) shadowOf(explore).getNextStartedActivity().getSerializableExtra("result")).getName());

		// a restaurant's balloon is gone when the map shows again
		explore.findViewById(R.id.header_item3).performClick();
		Screens.openBalloon(map, 1);
		flip();
		flip();
		assertEquals(COLOMBO_HOTELS, Screens.pins(map));
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i) instanceof BalloonOverlayView)
				assertEquals(View.GONE, map.getChildAt(i).getVisibility());
	}

	@Test
	public void aMapTabBeforeTheListsHaveLoadedAddsNoPins() throws Exception {
		TestSupport.server();
		TestSupport.setNetworks(true);
		String port = System.getProperty("http.proxyPort");
		// a server that takes the requests and never answers, until it closes
		ServerSocket silent = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
		final MapView map;
		try {
			explore = Robolectric.buildActivity(ExploreActivity.class, new Intent().putExtra("City", "1")).setup().get();
			map = (MapView) explore.findViewById(R.id.search_result_outer_mapview);
			flip();
			explore.findViewById(R.id.header_item2).performClick();
			// With no results loaded, switching tabs on the map adds no pins.
			assertEquals("", Screens.pins(map));
			// Drawing the map while it has no pins must not fail.
			map.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		} finally {
			System.setProperty("http.proxyPort", port);
			silent.close();
		}
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !map.getOverlays().isEmpty();
			}
		});
	}
}
