package it.codegen.mobile.dialogtraveller;

import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import it.codegen.mobile.dialogtraveller.objects.HotspotItem;
import it.codegen.mobile.dialogtraveller.objects.ResultObject;
import it.codegen.mobile.dialogtraveller.util.LazyPriceLoader;
import it.codegen.mobile.dialogtraveller.util.SearchDetailManager;
import it.codegen.mobile.mapviewballoons.BalloonItemizedOverlay;
import it.codegen.mobile.mapviewballoons.BalloonOverlayView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;


/**
 * Test helper of the search, attractions, nearby map, explore and weather tests: what a screen
 * shows (toasts, lists, map pins), the clock, and the host's location fix with its country.
 */
final class Screens {

	/** A new search's one night and no prices yet: the app's singletons outlive a test, as a process outlives its screens. */
	static void newSearch() {
		SearchDetailManager.INSTANCE.resetData();
		LazyPriceLoader.INSTANCE.clearCache();
	}

	static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The device's location fix, and the country its geocoder names (TestSupport.HostGeocoder). */
	static void fix(double latitude, double longitude, String countryCode) {
		TestSupport.fix(latitude, longitude);
		Address address = new Address(Locale.US);
		address.setCountryCode(countryCode);
		TestSupport.HostGeocoder.addresses.clear();
		TestSupport.HostGeocoder.addresses.add(address);
	}

	/** The names a list shows, in its order, joined by ", ". */
	static String names(ListView list) {
		StringBuilder names = new StringBuilder();
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			names.append(i > 0 ? ", " : "").append(item instanceof HotspotItem ? ((HotspotItem) item).getName() : ((ResultObject) item).getName());
		}
		return names.toString();
	}

	/** The names of the result lists under a view, one entry a list. */
	static List<String> lists(View root) {
		List<String> found = new ArrayList<String>();
		if (root instanceof ListView && ((ListView) root).getAdapter() != null)
			found.add(names((ListView) root));
		else if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(lists(((ViewGroup) root).getChildAt(i)));
		return found;
	}

	/** The result list under a view that shows these names. */
	static ListView list(View root, String names) {
		if (root instanceof ListView && ((ListView) root).getAdapter() != null && names((ListView) root).equals(names))
			return (ListView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				ListView found = list(((ViewGroup) root).getChildAt(i), names);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The pins the map shows: the names of the items of its first itemized overlay. */
	static String pins(MapView map) {
		StringBuilder names = new StringBuilder();
		for (Object overlay : map.getOverlays())
			if (overlay instanceof ItemizedOverlay) {
				ItemizedOverlay<?> pins = (ItemizedOverlay<?>) overlay;
				for (int i = 0; i < pins.size(); i++)
					names.append(i > 0 ? ", " : "").append(pins.getItem(i).getTitle().split("\\|")[0]);
				break;
			}
		return names.toString();
	}

	/** Taps the map's pin at the index (of its first itemized overlay) and then its balloon. */
	static void openBalloon(MapView map, int index) {
		for (Object overlay : map.getOverlays())
			if (overlay instanceof BalloonItemizedOverlay) {
				((BalloonItemizedOverlay<?>) overlay).onTap(index);
				break;
			}
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i) instanceof BalloonOverlayView && map.getChildAt(i).getVisibility() == View.VISIBLE)
				map.getChildAt(i).findViewById(it.codegen.mobile.mapviewballoons.R.id.balloon_inner_layout).performClick();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		TestSupport.waitFor(condition);
	}

	/** Waits until the view shows the text (for what background loads fill in). */
	static void waitForText(final View root, final String text) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shows(root, text);
			}
		});
	}

	static boolean shows(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return false;
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}
}
