/*
 * Checks the hotel lists: the cities HotelsActivity shows, and one city's hotel rows, whose prices
 * LazyPriceLoader fills in row by row. The first test follows the home screen's hotels tile and
 * then a city tap. The second gives LazyPriceLoader a single reply from a local HttpServer with a
 * blank discount.
 */
package it.codegen.mobile.dialogtraveller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import it.codegen.mobile.dialogtraveller.util.LazyPriceLoader;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MATAApplication.class)
public class HotelsActivityTest {

	@Test
	public void hotelsListsTheCitiesAndACitysHotelsWithTheirPrices() throws Exception {
		HotelRun.start();
		HomeActivity3 home = Robolectric.buildActivity(HomeActivity3.class).setup().get();
		home.findViewById(R.id.hm_hotels).performClick();
		final HotelsActivity hotels = Robolectric.buildActivity(HotelsActivity.class, HotelRun.next(home)).setup().get();
		final ListView cities = (ListView) hotels.findViewById(R.id.hotels_city_list);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cities.getAdapter() != null;
			}
		});
		// The screen is laid out so the list has child rows for texts to read and to click.
		HotelRun.layout(hotels);
		assertEquals("Colombo|Kandy|Galle|Nuwara Eliya|Sigiriya|", HotelRun.texts(cities));

		cities.getChildAt(0).performClick();
		Intent search = HotelRun.next(hotels);
		// The first row, Colombo, searches with city id "1".
		assertEquals("1", search.getStringExtra("cityID"));
		final SingleSearchActivity list = Robolectric.buildActivity(SingleSearchActivity.class, search).setup().get();
		final View results = list.findViewById(R.id.pax_launcher_list_container);
		// Each row loads its own price.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll lays the list out again, because rows appear and prices arrive after
				// setup.
				HotelRun.layout(list);
				return HotelRun.texts(results).contains("NA") && HotelRun.texts(results).contains("55") && HotelRun.texts(results).contains("%");
			}
		});
		// Harbour Lights: 95 a night less its 10% discount; Cinnamon Garden Inn 55; no code, no price.
		assertEquals("Harbour Lights Hotel|$|95|$|85|10%| off|Cinnamon Garden Inn|$|55|Fort Heritage Guest House|NA|", HotelRun.texts(results));
	}

	@Test
	public void aDiscountThatIsNotANumberShowsThePlainPrice() throws Exception {
		HotelRun.start();
		// The proxy port property is saved before answering and put back in finally, with the
		// server stopped, so later tests see the setting they had before.
		String port = System.getProperty("http.proxyPort");
		HttpServer server = TestSupport.answering("{\"items\":[{\"rooms\":[{\"boardBasis\":[{\"price\":\"80.00\",\"discount\":\"\"}]}]}]}");
		try {
			View row = LayoutInflater.from(Robolectric.setupActivity(Activity.class)).inflate(R.layout.hotel_result_list_item, null);
			// Only the price container of one inflated row goes to the loader, and the reply it
			// gets has an empty discount.
			LazyPriceLoader.INSTANCE.loadPrice("HTEST1", (RelativeLayout) row.findViewById(R.id.hotel_list_item_price_container), 0, 0);
			final TextView price = (TextView) row.findViewById(R.id.hotel_list_item_price);
			TestSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return price.getText().toString().equals("80");
				}
			});
			// An empty discount shows the plain price of 80, with the discount view gone.
			assertEquals(View.GONE, row.findViewById(R.id.hotel_list_item_price_discount).getVisibility());
		} finally {
			System.setProperty("http.proxyPort", port);
			server.stop(0);
		}
	}
}
