/*
 * Robolectric tests for the nearby search screen, which pins results within a radius of the
 * device's location on a map. The Screens helper sets that location and the country its address
 * names. open() builds a fresh screen into the shared fields nearby and map, and waits through
 * searched() for the loading splash to go. tab() taps a category and returns the pinned names. The
 * tests cover the radius bar, the balloons that open detail screens, the fallback to Colombo
 * outside the country, which carrier gets offers, the zoom fitted to the radius circle, and a
 * failed search. The last test swaps in its own HTTP server that answers with fixed JSON.
 */
package it.codegen.mobile.dialogtraveller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.sun.net.httpserver.HttpServer;

import it.codegen.mobile.dialogtraveller.dialogobjects.DialogOffer;
import it.codegen.mobile.dialogtraveller.objects.ResultObject;
import it.codegen.mobile.mapviewballoons.BalloonOverlayView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Address lookups go through the TestSupport.HostGeocoder shadow instead of the platform geocoder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.HostGeocoder.class)
public class LocationSearchActivityTest {

	/**
	 * Both fields are replaced on every open(), so a test that opens twice works on the second
	 * screen only.
	 */
	private LocationSearchActivity nearby;
	private MapView map;

	/**
	 * The screen starts a search as it opens, so open() returns only once that search is done.
	 */
	private void open() throws Exception {
		nearby = Robolectric.buildActivity(LocationSearchActivity.class).setup().get();
		map = (MapView) nearby.findViewById(R.id.location_mapview);
		searched();
	}

	/**
	 * The splash hides when a search completes. Every new search, whether from the bar or the
	 * marker, has to be followed by this wait.
	 */
	private void searched() throws Exception {
		final View splash = nearby.findViewById(R.id.location_loading_splash);
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return splash.getVisibility() == View.GONE;
			}
		});
	}

	/**
	 * The category button is tapped, and the map's pin names are read straight after, as the
	 * Screens helper lists them.
	 */
	private String tab(int id) {
		nearby.findViewById(id).performClick();
		return Screens.pins(map);
	}

	@Test
	public void showsWhatLiesWithinTheRadiusOfTheFixAndOpensIt() throws Exception {
		TestSupport.server();
		TestSupport.setNetworks(true);
		// This operator is given offers, as the offers tab's result below shows.
		TestSupport.setOperator("Dialog Axiata");
		Screens.fix(7.2936, 80.6413, "LK");
		open();
		TextView radius = (TextView) nearby.findViewById(R.id.location_selected_rd);
		assertEquals("1Km", radius.getText().toString());
		// The first view shows the two hotels before any tab is tapped.
		assertEquals("Temple View Lodge, Lakeside Hill Hotel", Screens.pins(map));
		assertEquals("Kandyan Dance Show", tab(R.id.location_activities));
		assertEquals("Hill Capital Curry House", tab(R.id.location_restaurants));
		assertEquals("Temple of the Tooth", tab(R.id.location_places));
		assertEquals("Kandy Craft Bazaar", tab(R.id.location_offers));
		assertEquals("Kandy Clock Tower", tab(R.id.location_wifi));

		// 500 m: the restaurant 700 m away drops out
		SeekBar bar = (SeekBar) nearby.findViewById(R.id.location_seek_bar);
		// Step 2 of the bar is 500 m. setProgress does not call the listener's stop callback, so
		// it is called here to start the new search.
		bar.setProgress(2);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals("500m", radius.getText().toString());
		searched();
		assertEquals("", tab(R.id.location_restaurants));

		// each balloon opens its detail
		tab(R.id.location_places);
		// Balloon 0 among the places is the temple, and it opens the things-to-see screen with the
		// result as the "result" extra.
		Screens.openBalloon(map, 0);
		Intent place = shadowOf(nearby).getNextStartedActivity();
		assertEquals(ThingsToSeeDescription.class.getName(), place.getComponent().getClassName());
		assertEquals("Temple of the Tooth", ((ResultObject) place.getSerializableExtra("result")).getName());
		tab(R.id.location_hotels);
		// Among the hotels, balloon 1 is Lakeside Hill Hotel, the second pin.
		Screens.openBalloon(map, 1);
		Intent hotel = shadowOf(nearby).getNextStartedActivity();
		assertEquals(HotelDescriptionActivity.class.getName(), hotel.getComponent().getClassName());
		assertEquals("Lakeside Hill Hotel", ((ResultObject) hotel.getSerializableExtra("result")).getName());
		tab(R.id.location_offers);
		Screens.openBalloon(map, 0);
		assertEquals("Kandy Craft Bazaar", ((DialogOffer) shadowOf(nearby).getNextStartedActivity().getSerializableExtra("offer")).getName());
		// a new search and each tab close the balloons shown before: a tap opens only the one it hits
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		searched();
		Screens.openBalloon(map, 0);
		shadowOf(nearby).getNextStartedActivity();
		assertNull(shadowOf(nearby).getNextStartedActivity());
	}

	@Test
	public void abroadItSearchesColomboAndOtherCarriersGetNoOffers() throws Exception {
		TestSupport.server();
		TestSupport.setNetworks(true);
		TestSupport.setOperator("Mobitel");
		// London, for which the geocoder names GB: the screen searches Colombo instead.
		Screens.fix(51.5, -0.12, "GB");
		open();
		assertEquals("Fort Heritage Guest House, Harbour Lights Hotel", Screens.pins(map));
		// With this operator, the offers tab still shows the Colombo hotels: no offer pins take
		// their place.
		assertEquals("Fort Heritage Guest House, Harbour Lights Hotel", tab(R.id.location_offers));
		// an address that names no country: Colombo too
		Screens.fix(7.2936, 80.6413, null);
		open();
		assertEquals("Fort Heritage Guest House, Harbour Lights Hotel", Screens.pins(map));

		// the marker dropped in Kandy: the map fits Kandy's hotels, not Colombo's as well
		nearby.markerMoved(new GeoPoint(7293600, 80641300), true);
		searched();
		assertEquals("Temple View Lodge, Lakeside Hill Hotel", Screens.pins(map));
		GeoPoint centre = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		// A tolerance of 2000 microdegrees is 0.002 degrees. The centre has to sit among Kandy's
		// hotels; a view fitting Colombo as well would be centred far away.
		assertEquals(7293250, centre.getLatitudeE6(), 2000);
		assertEquals(80641000, centre.getLongitudeE6(), 2000);
	}

	@Test
	public void theRadiusCircleFillsTheMap() throws Exception {
		TestSupport.server();
		TestSupport.setNetworks(true);
		Screens.fix(7.957, 80.7603, "LK");
		open();
		((SeekBar) nearby.findViewById(R.id.location_seek_bar)).setProgress(0);
		// 300 m each way, in microdegrees of longitude at this latitude
		double circle = 2 * 300 / (111320 * Math.cos(Math.toRadians(7.957))) * 1E6;
		// Both points lie on the top row, so their longitude difference is the width the map
		// shows.
		GeoPoint left = map.getProjection().fromPixels(0, 0);
		GeoPoint right = map.getProjection().fromPixels(map.getWidth(), 0);
		double shown = right.getLongitudeE6() - left.getLongitudeE6();
		// The shown width has to cover the circle, but be less than four times its width, about
		// 21,770 microdegrees.
		assertTrue(shown + " shown for " + circle, shown >= circle && shown < 4 * circle);
	}

	@Test
	public void eachBalloonShowsAndOpensItsOwnResultAndAFailedSearchSaysSo() throws Exception {
		TestSupport.server();
		TestSupport.setNetworks(true);
		TestSupport.setOperator("Dialog");
		Screens.fix(6.93, 79.85, "LK");
		// The proxy port is saved so it can be restored after being pointed at a dead port below.
		String port = System.getProperty("http.proxyPort");
		// Offer 7 has no place in validConditions, offer 8 has one without a thumbnail, and offer
		// 9 has one with a thumbnail.
		HttpServer server = TestSupport.answering("{\"status\":\"Success\",\"where_to_stay\":{},\"things_to_see\":{\"201\":{\"lat\":\"6.93\",\"lng\":\"79.85\","
				+ "\"page_url\":\"http://api.example/Places?type=details&id=201\",\"name\":\"Fort Gate\",\"teaser_content\":\"\","
				+ "\"image\":\"content.example/images/places/201.jpg\",\"body_images\":[\"content.example/images/places/201-1.jpg|Gate\"]}},"
				+ "\"things_to_do\":{},\"restaurants\":{},\"wifi_hotspots\":{},\"offer_locations\":{\"7\":" + offer("7", "Online Books", "") + ",\"8\":"
				+ offer("8", "Fort Tailors", "{\"geo\":\"6.931,79.849\",\"name\":\"Fort\",\"phone\":\"0112\"}") + ",\"9\":"
				+ offer("9", "Fort Books", "{\"geo\":\"6.932,79.848\",\"name\":\"Fort\",\"phone\":\"0113\"}").replace("\"thumbnail\":\"\"",
						"\"thumbnail\":\"http://content.example/images/offers/9.jpg\"") + "}}");
		try {
			open();
			// Only the offers with a place get pins, so Online Books is absent.
			assertEquals("Fort Tailors, Fort Books", tab(R.id.location_offers));
			Screens.openBalloon(map, 0);
			assertEquals("Fort Tailors", ((DialogOffer) shadowOf(nearby).getNextStartedActivity().getSerializableExtra("offer")).getName());
			// the next balloon shows its offer's image, though the one before had none
			Screens.openBalloon(map, 1);
			assertEquals("Fort Books", ((DialogOffer) shadowOf(nearby).getNextStartedActivity().getSerializableExtra("offer")).getName());
			// Every balloon on the map has to show its image view, including the one opened after
			// a balloon that had no image.
			for (int i = 0; i < map.getChildCount(); i++)
				if (map.getChildAt(i) instanceof BalloonOverlayView)
					assertEquals(View.VISIBLE, map.getChildAt(i).findViewById(it.codegen.mobile.mapviewballoons.R.id.baloon_item_image).getVisibility());
			// a place's gallery, sent as an array: its paths keep their slashes
			tab(R.id.location_places);
			Screens.openBalloon(map, 0);
			ResultObject place = (ResultObject) shadowOf(nearby).getNextStartedActivity().getSerializableExtra("result");
			assertEquals("http://content.example/images/places/201-1.jpg", place.getImages().get(0).getLink());

			// Port 1 makes the next search's connections fail, which brings up the error toast.
			System.setProperty("http.proxyPort", "1");
			open();
			assertEquals("Sorry! Could not connect to server", TestSupport.toast());
			// a tab after the failed search: no pins, and the map still draws
			assertEquals("", tab(R.id.location_hotels));
			map.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		} finally {
			System.setProperty("http.proxyPort", port);
			server.stop(0);
		}
	}

	/**
	 * Builds one partner's JSON. The place text goes inside the validConditions array, so an empty
	 * string gives an empty array.
	 */
	private static String offer(String id, String name, String place) {
		return "{\"partnerID\":\"" + id + "\",\"partnerName\":\"" + name + "\",\"tagLine\":\"\",\"address\":\"\",\"text\":\"\",\"thumbnail\":\"\","
				+ "\"image\":\"\",\"contacts\":{\"email\":\"-\",\"phone\":\"-\",\"fax\":\"-\",\"web\":\"-\"},\"offers\":[\"10% off\"],\"validConditions\":["
				+ place + "]}";
	}
}
