/*
 * Drives the attractions list, its map and the two hotspot detail screens under Robolectric,
 * against the stub server that TestSupport.server() starts. openedFromAttractions is the shared
 * entry point. It opens the list, checks the five attractions and their pins, taps one of them and
 * returns the intent for the detail screen. Later tests feed that intent into
 * HotspotDetailActivity2 or HotspotDetailActivity. Load failures come from pointing the
 * http.proxyPort system property at a socket that never answers or at a port where the load fails.
 * Both tests that do this restore the old value in a finally block.
 */
package it.codegen.mobile.dialogtraveller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.google.android.maps.MapView;

import it.codegen.mobile.dialogtraveller.objects.HotspotItem;
import it.codegen.mobile.dialogtraveller.util.SearchDetailManager;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HotspotsTest {

	/**
	 * Row is a 0-based list position, so 1 is Temple of the Tooth and 3 is Horton Plains. Balloon
	 * picks the map path instead of the row's text. The server and network switch are set on each
	 * call, and the helper fails unless the started intent names HotspotDetailActivity2.
	 */
	private Intent openedFromAttractions(int row, boolean balloon) throws Exception {
		TestSupport.server();
		TestSupport.setNetworks(true);
		Hotspots_activity attractions = Robolectric.buildActivity(Hotspots_activity.class).setup().get();
		final ListView list = (ListView) attractions.findViewById(R.id.hotspots_listview);
		// The list's adapter stays null until the load is in, so reading names before this wait
		// would see no rows.
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		assertEquals("Sigiriya Rock Fortress, Temple of the Tooth, Galle Fort, Horton Plains, Gangaramaya Temple", Screens.names(list));
		MapView map = (MapView) attractions.findViewById(R.id.hotspots_map_mapview);
		// The map must carry one pin per row, in the same order, so the list and the map describe
		// the same five places.
		assertEquals(Screens.names(list), Screens.pins(map));
		if (balloon) {
			// a tap on the row beside its text focuses the pin and opens its balloon
			list.performItemClick(null, row, row);
			// The balloon sits inside the map view and its id comes from the balloon library's own
			// R class.
			map.findViewById(it.codegen.mobile.mapviewballoons.R.id.balloon_inner_layout).performClick();
		} else {
			// The row must already be laid out, or getChildAt has no view to return.
			list.getChildAt(row).findViewById(R.id.hotspot_list_item_textcontainer).performClick();
		}
		Intent detail = shadowOf(attractions).getNextStartedActivity();
		assertEquals(HotspotDetailActivity2.class.getName(), detail.getComponent().getClassName());
		return detail;
	}

	@Test
	public void attractionsOpenTheirDetailFromTheListAndTheMap() throws Exception {
		// Both paths must put the chosen HotspotItem under the "hotspot" extra: row 1 through the
		// list, row 3 through the map balloon.
		assertEquals("Temple of the Tooth", ((HotspotItem) openedFromAttractions(1, false).getSerializableExtra("hotspot")).getName());
		assertEquals("Horton Plains", ((HotspotItem) openedFromAttractions(3, true).getSerializableExtra("hotspot")).getName());
	}

	@Test
	public void hotspotDetailShowsTheCityAndSortsAndPricesItsHotels() throws Exception {
		Screens.newSearch();
		// The detail is built from the exact intent the list started, so its extras match what a
		// real tap delivers.
		ActivityController<HotspotDetailActivity2> controller = Robolectric.buildActivity(HotspotDetailActivity2.class, openedFromAttractions(1, false)).setup();
		HotspotDetailActivity2 detail = controller.get();
		final ViewPager pager = (ViewPager) detail.findViewById(R.id.hotspot_detail_outer_pager);
		final TextView description = (TextView) detail.findViewById(R.id.hotspots_detail_descriptiontext);
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return description.getText().toString().contains("royal palace complex");
			}
		});
		// the slideshow, every three seconds
		TextView caption = (TextView) detail.findViewById(R.id.hotspot_detail_imagename);
		// Each three-second step advances the slideshow. The third step shows the first caption
		// again, so it wraps after the last of its two images.
		Screens.later(3000);
		assertEquals("Evening puja", caption.getText().toString());
		Screens.later(3000);
		assertEquals("Octagon", caption.getText().toString());
		Screens.later(3000);
		assertEquals("Evening puja", caption.getText().toString());

		// Index 0 is null because the loop starts at page 1. Each later entry is a page's rows
		// joined by ", ", and the text before the first comma is what the loop waits for before
		// comparing the whole list.
		String[] pages = { null, "Lakeside Hill Hotel, Temple View Lodge", "Hill Capital Curry House", "Kandyan Dance Show", "Royal Botanic Gardens, Temple of the Tooth" };
		for (int page = 1; page < pages.length; page++) {
			pager.setCurrentItem(page);
			Screens.waitForText(pager, pages[page].split(",")[0]);
			assertTrue(pages[page], Screens.lists(pager).contains(pages[page]));
		}
		pager.setCurrentItem(1);
		// The hotel list is the first child of pax_launcher_list_container on page 1, so the pager
		// is moved back there first.
		final ListView hotels = (ListView) ((android.view.ViewGroup) detail.findViewById(R.id.pax_launcher_list_container)).getChildAt(0);
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until row 1's price is a plain number. In the page's first order that row
				// is Temple View Lodge.
				return price(hotels, 1).matches("\\d+");
			}
		});
		int oneNight = Integer.parseInt(price(hotels, 1));

		// sort by price, star and relevance through the Sort action
		Callable<Boolean> byPrice = new Callable<Boolean>() {
			public Boolean call() {
				return Screens.names(hotels).equals("Temple View Lodge, Lakeside Hill Hotel");
			}
		};
		sort(detail, R.id.sort_menu_price);
		Screens.waitFor(byPrice);
		// back from another screen, the sorts still sort
		controller.pause().stop().restart().start().resume();
		sort(detail, R.id.sort_menu_starrate);
		assertEquals("Lakeside Hill Hotel, Temple View Lodge", Screens.names(hotels));
		sort(detail, R.id.sort_menu_price);
		Screens.waitFor(byPrice);
		sort(detail, R.id.sort_menu_relevance);
		assertEquals("Lakeside Hill Hotel, Temple View Lodge", Screens.names(hotels));

		// two nights instead of one re-price the hotels
		detail.findViewById(R.id.pax_launcher_button).performClick();
		Intent guests = shadowOf(detail).getNextStartedActivity();
		// 86400000 ms is one day, so the stay now ends two days after the start date. The shared
		// SearchDetailManager is changed before the result is delivered.
		SearchDetailManager.INSTANCE.setToDate(new Date(SearchDetailManager.INSTANCE.getFromDate().getTime() + 2 * 86400000L));
		// Delivers RESULT_OK for the intent the button started. After it, the status must read "2
		// nights" and the prices must change.
		shadowOf(detail).receiveResult(guests, Activity.RESULT_OK, new Intent());
		assertTrue(((TextView) detail.findViewById(R.id.pax_launcher_status)).getText().toString().contains("2 nights"));
		// The old one-night price already matches the digit pattern, so without this pause the
		// wait below could end at once on the stale value.
		Screens.later(100);
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return price(hotels, 1).matches("\\d+");
			}
		});
		// After the relevance sort, row 1 is Temple View Lodge again, so the same hotel's
		// two-night price is compared with its one-night price.
		assertTrue(Integer.parseInt(price(hotels, 1)) > oneNight);

		// an image opens the gallery
		pager.setCurrentItem(0);
		MATAGallery gallery = (MATAGallery) detail.findViewById(R.id.hotspots_details_gallery);
		// Tapping image 0 must start ImageGalleryActivity with the hotspot's two image addresses,
		// in their order.
		gallery.performItemClick(gallery.getSelectedView(), 0, 0);
		Intent images = shadowOf(detail).getNextStartedActivity();
		assertEquals(ImageGalleryActivity.class.getName(), images.getComponent().getClassName());
		assertEquals("[http://content.example/images/places/211-1.jpg, http://content.example/images/places/211-2.jpg]",
				images.getStringArrayListExtra("images").toString());

		// closed, the slideshow stops
		controller.pause().stop().destroy();
		// Snapshot taken after destroy. A slideshow still running would change it within the next
		// three seconds.
		String shown = caption.getText().toString();
		Screens.later(3000);
		assertEquals(shown, caption.getText().toString());
	}

	@Test
	public void theTabbedHotspotDetailShowsItsImagesAndStopsTheirSlideshowWhenClosed() throws Exception {
		// Only the hotspot extra is copied, so the tabbed screen is tested on that one value.
		Intent intent = new Intent().putExtra("hotspot", openedFromAttractions(1, false).getSerializableExtra("hotspot"));
		ActivityController<HotspotDetailActivity> controller = Robolectric.buildActivity(HotspotDetailActivity.class, intent).setup();
		HotspotDetailActivity detail = controller.get();
		TextView caption = (TextView) detail.findViewById(R.id.hotspot_detail_imagename);
		Screens.later(3000);
		// Two images in the gallery, matching the two captions that alternate.
		assertEquals(2, ((MATAGallery) detail.findViewById(R.id.hotspots_details_gallery)).getAdapter().getCount());
		assertEquals("Evening puja", caption.getText().toString());
		Screens.later(3000);
		assertEquals("Octagon", caption.getText().toString());
		controller.pause().stop().destroy();
		Screens.later(3000);
		// Still the caption from before destroy, so the slideshow stopped with the screen.
		assertEquals("Octagon", caption.getText().toString());

		// a hotspot without an image list hides the caption bar
		HotspotItem bare = new HotspotItem();
		bare.setName("Nowhere");
		bare.setId("999");
		bare.setImages(null);
		detail = Robolectric.buildActivity(HotspotDetailActivity.class, new Intent().putExtra("hotspot", bare)).setup().get();
		Screens.later(3000);
		assertEquals(View.GONE, ((View) detail.findViewById(R.id.hotspot_detail_imagename).getParent()).getVisibility());
	}

	@Test
	public void anAttractionsScreenOpenedAgainKeepsToItsOwnLoad() throws Exception {
		TestSupport.server();
		TestSupport.setNetworks(true);
		// the first screen's load reaches a server that holds it without an answer
		String port = System.getProperty("http.proxyPort");
		// Port 0 lets the system pick a free port. The ten-second accept timeout makes the test
		// fail with an exception instead of hanging if the first screen never connects.
		ServerSocket silent = new ServerSocket(0);
		silent.setSoTimeout(10000);
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
		final Hotspots_activity first = Robolectric.buildActivity(Hotspots_activity.class).setup().get();
		Socket held;
		try {
			// Returns once the first screen's request has connected. The connection is kept open
			// with no reply, which holds that load.
			held = silent.accept();
		} finally {
			// Restored before the second screen is built, so the second screen's load goes to the
			// stub server and completes.
			System.setProperty("http.proxyPort", port);
		}
		Hotspots_activity second = Robolectric.buildActivity(Hotspots_activity.class).setup().get();
		final ListView list = (ListView) second.findViewById(R.id.hotspots_listview);
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		// the first load fails: the first screen says so and closes, the second stays as it is
		silent.close();
		held.close();
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return first.isFinishing();
			}
		});
		// The failure must reach only the screen that started the load: the second screen stays
		// open with its five attractions.
		assertTrue(!second.isFinishing());
		assertEquals(5, list.getAdapter().getCount());
	}

	@Test
	public void anUnknownHotspotSaysSoAndAMissingServerClosesAttractions() throws Exception {
		TestSupport.server();
		HotspotItem unknown = new HotspotItem();
		unknown.setName("Nowhere");
		unknown.setId("999");
		unknown.setTid("999");
		unknown.setImages(null);
		// Id 999 is not a hotspot the stub server answers for, so the description load fails and
		// the pager shows the failure text.
		HotspotDetailActivity2 detail = Robolectric.buildActivity(HotspotDetailActivity2.class, new Intent().putExtra("hotspot", unknown)).setup().get();
		Screens.waitForText(detail.findViewById(R.id.hotspot_detail_outer_pager), "Unable to load description ...");
		// it has no image list: no caption bar
		assertEquals(View.GONE, ((View) detail.findViewById(R.id.hotspot_detail_imagename).getParent()).getVisibility());

		String port = System.getProperty("http.proxyPort");
		// With the proxy port set to 1 the attractions load fails. The expected response is the
		// toast and a finishing screen.
		System.setProperty("http.proxyPort", "1");
		try {
			Hotspots_activity attractions = Robolectric.buildActivity(Hotspots_activity.class).setup().get();
			Screens.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return "Sorry! Could not load Attractions".equals(TestSupport.toast());
				}
			});
			assertTrue(attractions.isFinishing());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	/**
	 * Reads a laid-out row's price text. The row must be on screen, since getChildAt covers only
	 * views the list has created.
	 */
	private static String price(ListView hotels, int row) {
		return ((TextView) hotels.getChildAt(row).findViewById(R.id.hotel_list_item_price)).getText().toString();
	}

	/**
	 * Opens the Sort action through the options handler, then delivers the choice as a context
	 * menu item carrying the given id.
	 */
	private static void sort(HotspotDetailActivity2 detail, int choice) {
		detail.onOptionsItemSelected(new ActionMenuItem(detail, 0, 0, 0, 0, "Sort"));
		detail.onContextItemSelected(new RoboMenuItem(choice));
	}
}
