/*
 * Exercises the home screens under Robolectric, with TestSupport.HostGeocoder shadowing the
 * geocoder so each test chooses the address a location turns into. The @Before step makes the
 * backend server available, grants permissions, turns networks on and signs everyone out. Tests
 * feed a GPS location through the shadow LocationManager and wait for the address text, which is
 * filled in asynchronously. Other tests check that each tile starts its screen, that two tiles
 * depend on the carrier name set by TestSupport.setOperator, and that the search box trims its
 * text or asks for some.
 */
package it.codegen.mobile.dialogtraveller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.util.UserManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.HostGeocoder.class)
public class HomeActivity3Test {

	/**
	 * Set in host before every test, and used to reach the LocationManager and the package's
	 * launch intent.
	 */
	private Application app;

	@Before
	public void host() throws Exception {
		TestSupport.server();
		TestSupport.grantPermissions();
		TestSupport.setNetworks(true);
		app = RuntimeEnvironment.getApplication();
		// no one signed in (earlier tests in this JVM may have left a user in memory)
		UserManager.setUser(null);
	}

	@Test
	public void startsToTheHomeScreenWhoseTilesOpenTheirScreens() throws Exception {
		TestSupport.setOperator("Dialog");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(7.2936);
		fix.setLongitude(80.6413);
		fix.setTime(System.currentTimeMillis());
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "Dalada Veediya");
		address.setAddressLine(1, "Kandy");
		address.setAddressLine(2, "Sri Lanka");
		// The geocoder's address list is static, so it is cleared before the single Kandy address
		// is added; otherwise entries from an earlier test would remain.
		TestSupport.HostGeocoder.addresses.clear();
		TestSupport.HostGeocoder.addresses.add(address);

		// Using the package's launch intent starts HomeActivity3 the way the launcher would.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final HomeActivity3 home = (HomeActivity3) Robolectric.buildActivity(HomeActivity3.class, launch).setup().get();
		// The location arrives after setup, and the address text is filled in later, hence the
		// wait below.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		final TextView addressText = (TextView) home.findViewById(R.id.home_map_address_text);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return addressText.getText().toString().equals("Dalada Veediya");
			}
		});
		assertEquals("Kandy, Sri Lanka, ", ((TextView) home.findViewById(R.id.home_map_address_sub_text)).getText().toString());
		// the map is centred on the device
		MapView map = (MapView) home.findViewById(R.id.home_map_mapview);
		// GeoPoint takes microdegrees, so 7.2936 and 80.6413 become 7293600 and 80641300. That
		// point must project to the map's centre within one pixel.
		Point at = map.getProjection().toPixels(new GeoPoint(7293600, 80641300), null);
		assertEquals(map.getWidth() / 2, at.x, 1);
		assertEquals(map.getHeight() / 2, at.y, 1);
		// No user is signed in, so the login tile reads LOGIN.
		assertEquals("LOGIN", ((TextView) home.findViewById(R.id.home_login_text)).getText().toString());

		// tiles and screens are paired by index, so both arrays must keep the same length and
		// order.
		int[] tiles = { R.id.hm_attractions, R.id.hm_itplanner, R.id.hm_hotels, R.id.hm_map, R.id.hm_weather, R.id.hm_emergency_contacts,
				R.id.hm_dialog_services, R.id.hm_offers, R.id.home_settings_text, R.id.home_login_text };
		Class<?>[] screens = { Hotspots_activity.class, ItineraryPlanner.class, HotelsActivity.class, LocationSearchActivity.class,
				WeatherActivity.class, ActivityEmergencyContacts.class, DialogServices.class, OffersActivity.class, Preferences.class,
				UserLoginActivity.class };
		for (int i = 0; i < tiles.length; i++) {
			home.findViewById(tiles[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass reads only what
			// its own click started.
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void theOtherHomeScreensShowThePlaceholderForAFixWithNoAddress() throws Exception {
		// An empty address list makes the location resolve to no address, on both older home
		// screens in turn.
		TestSupport.HostGeocoder.addresses.clear();
		for (Class<? extends Activity> screen : Arrays.asList(HomeActivity.class, HomeActivity2.class)) {
			Activity home = Robolectric.buildActivity(screen).setup().get();
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(TestSupport.fix(5.5, 80.0));
			final TextView addressText = (TextView) home.findViewById(R.id.home_map_address_text);
			TestSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return addressText.getText().toString().equals("Address not Available");
				}
			});
			// With no address the sub text is left empty.
			assertEquals("", ((TextView) home.findViewById(R.id.home_map_address_sub_text)).getText().toString());
		}
	}

	@Test
	public void dialogTilesOpenOnlyOnTheCarriersNetwork() {
		// With a carrier other than Dialog, both Dialog tiles start nothing and show the carrier
		// toast.
		TestSupport.setOperator("Mobitel");
		HomeActivity3 home = Robolectric.buildActivity(HomeActivity3.class).setup().get();
		for (int tile : new int[] { R.id.hm_dialog_services, R.id.hm_offers }) {
			home.findViewById(tile).performClick();
			assertNull(shadowOf(home).getNextStartedActivity());
			assertEquals("Sorry! This feature is not available for your carrier!", toastText());
		}
		// The carrier name need not equal "Dialog" exactly: "DIALOG GSM" opens both screens.
		TestSupport.setOperator("DIALOG GSM");
		home.findViewById(R.id.hm_dialog_services).performClick();
		assertEquals(DialogServices.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.hm_offers).performClick();
		assertEquals(OffersActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchBoxSearchesTheTypedTextOrAsksForSome() {
		HomeActivity3 home = Robolectric.buildActivity(HomeActivity3.class).setup().get();
		EditText box = (EditText) home.findViewById(R.id.home_search_edit);
		// Text of spaces only counts as empty, so nothing starts and a toast asks for text.
		box.setText("   ");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals("Please enter a text to search", toastText());

		box.setText(" Kandy hotels ");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent search = shadowOf(home).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		// The query is passed trimmed, without the spaces typed around it.
		assertEquals("Kandy hotels", search.getStringExtra(SearchManager.QUERY));
	}

	/**
	 * The app's toasts use their own layout, so the text is read from their toast_text view.
	 */
	private static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
	}
}
