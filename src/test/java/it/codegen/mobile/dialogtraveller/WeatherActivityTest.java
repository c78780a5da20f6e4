/*
 * Tests the weather screen against the stub server. It checks the current weather for a location
 * fix, the forecasts for the itinerary's cities, and the weather for a city chosen through the
 * city picker. today() reads the current-weather fields as one string; open() waits for loading to
 * end; pick() drives the picker and hands its result back to the weather screen.
 */
package it.codegen.mobile.dialogtraveller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.objects.City;
import it.codegen.mobile.dialogtraveller.objects.ItineraryDay;
import it.codegen.mobile.dialogtraveller.util.ItineraryManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

	/**
	 * This joins the temperature and its unit, then the minimum and the description, separated by
	 * spaces. Hidden fields count as empty. For example, " Could not load data.. " comes from an
	 * empty temperature and unit, the message in the minimum field and a hidden description.
	 */
	private static String today(WeatherActivity weather) {
		return text(weather, R.id.weather_current_temp) + text(weather, R.id.weather_current_temp_unit) + " "
				+ text(weather, R.id.weather_current_temp_min) + " " + text(weather, R.id.weather_current_temp_des);
	}

	private static String text(WeatherActivity weather, int id) {
		TextView view = (TextView) weather.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private static WeatherActivity open() throws Exception {
		final WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class).setup().get();
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Loading is over once the splash container is gone.
				return weather.findViewById(R.id.weather_splash_container).getVisibility() == View.GONE;
			}
		});
		return weather;
	}

	private static void pick(WeatherActivity weather, String city) throws Exception {
		// changeCity starts the picker, and the picker's intent is taken from the weather screen's
		// started activities.
		weather.changeCity(null);
		Intent picker = shadowOf(weather).getNextStartedActivity();
		final CityPicker cities = Robolectric.buildActivity(CityPicker.class, picker).setup().get();
		final ListView list = (ListView) cities.findViewById(R.id.city_picker_list);
		// The city list gets its adapter asynchronously, so the test waits for it before reading
		// the rows.
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		// Every row whose item equals the city is clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).equals(city))
				shadowOf(list).performItemClick(i);
		// The picker's result intent is handed back with RESULT_OK, as the system would do when
		// the picker closes.
		shadowOf(weather).receiveResult(picker, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
	}

	@Test
	public void showsTheWeatherHereOnTheItinerarysDaysAndInAPickedCity() throws Exception {
		TestSupport.server();
		TestSupport.setNetworks(true);
		// A location fix is set before the screen opens, so the current weather loads for that
		// fix.
		Screens.fix(7.2936, 80.6413, "LK");
		List<ItineraryDay> days = new ArrayList<ItineraryDay>();
		String[][] cities = { { "Kandy", "KDY" }, { "Galle", "GLL" } };
		for (String[] city : cities) {
			ItineraryDay day = new ItineraryDay();
			day.addCity(new City(city[0], city[1]));
			days.add(day);
		}
		// Two itinerary days with one city each give the screen the cities it lists in its city
		// container.
		ItineraryManager.INSTANCE.setDayList(days);
		final WeatherActivity weather = open();
		assertEquals("28°C Min 20°C Mist in the morning", today(weather));
		final ViewGroup itinerary = (ViewGroup) weather.findViewById(R.id.weather_city_container);
		// The itinerary container becomes visible later than today's weather, so the test waits
		// for it separately.
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return itinerary.getVisibility() == View.VISIBLE;
			}
		});
		assertTrue(Screens.shows(itinerary, "Kandy"));
		assertTrue(Screens.shows(itinerary, "Galle"));
		assertTrue(Screens.shows(itinerary, "31°C"));

		pick(weather, "Galle");
		Screens.waitForText(weather.findViewById(R.id.weather_container), "Sunny");
		assertEquals("30°C Min 25°C Sunny", today(weather));
		// The city button shows the picked city followed by "▼".
		assertEquals("Galle ▼", text(weather, R.id.weather_city_button));
	}

	@Test
	public void withoutAFixItSaysSoAndShowsTheItineraryAndAPickedCityInFull() throws Exception {
		TestSupport.server();
		TestSupport.setNetworks(true);
		ItineraryDay day = new ItineraryDay();
		day.addCity(new City("Kandy", "KDY"));
		ItineraryManager.INSTANCE.setDayList(new ArrayList<ItineraryDay>(Arrays.asList(day)));
		WeatherActivity weather = open();
		assertEquals("Sorry, Couldn't find your location to show weather data!", TestSupport.toast());
		// With no location, the minimum field carries the message and the other fields are hidden,
		// giving this string.
		assertEquals(" Could not load data.. ", today(weather));
		Screens.waitForText(weather.findViewById(R.id.weather_city_container), "Kandy");
		pick(weather, "Kandy");
		Screens.waitForText(weather.findViewById(R.id.weather_container), "Mist in the morning");
		assertEquals("28°C Min 20°C Mist in the morning", today(weather));

		// a fix south of the equator, in the Maldives: Galle is the nearest city
		Screens.fix(-0.6, 73.1, "MV");
		// Choosing the current-city entry makes the screen use the new fix instead of a named
		// city.
		pick(weather, CityPicker.CURRENT_CITY);
		Screens.waitForText(weather.findViewById(R.id.weather_container), "Sunny");
		assertEquals("30°C Min 25°C Sunny", today(weather));
	}
}
