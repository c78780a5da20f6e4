/*
 * Tests the carrier-services screen against the stub backend. It checks that the screen opens from
 * home only on a matching carrier, then its offers, hotspot and IDD-rate pages, the contact list
 * and the balance check. It also checks the error each part shows when the backend cannot be
 * reached. The helpers at the end open the activity at a location fix and wait until every page's
 * first child is hidden. They read a page container from its private field and rebuild the options
 * menu the way the host would. The default locale and the proxy port are global state, so changes
 * to them are undone in finally blocks.
 */
package it.codegen.mobile.dialogtraveller;

import static it.codegen.mobile.dialogtraveller.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import it.codegen.mobile.dialogtraveller.objects.ContactItem;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BackendServer;

import com.emilsjolander.components.StickyListHeaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class DialogServicesTest {

	@Test
	public void theServicesOpenOnlyOnTheCarrierAndCheckThePhonesBalance() throws Exception {
		final BackendServer server = TestSupport.server();
		TestSupport.grantPermissions();
		TestSupport.setNetworks(true);
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The line number set here is what the screen reports to the backend on opening; the wait
		// below looks for it among the stub's recorded numbers.
		shadowOf(phone).setLine1Number("0779876543");
		// With a carrier name the screen does not accept, the click shows a toast and starts
		// nothing.
		TestSupport.setOperator("Mobitel");
		HomeActivity3 home = Robolectric.buildActivity(HomeActivity3.class).setup().get();
		home.findViewById(R.id.hm_dialog_services).performClick();
		assertEquals("Sorry! This feature is not available for your carrier!", TestSupport.toast());
		assertNull(shadowOf(home).getNextStartedActivity());
		TestSupport.setOperator("Dialog Axiata");
		home.findViewById(R.id.hm_dialog_services).performClick();
		// the phone's number went up at the start; the carrier knows the connection by it
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The server is not reset in this test, so only the latest recorded entry is
				// compared; an older entry cannot satisfy the wait. The key "misidn" is used as
				// the stub records it.
				return server.getNumbers().size() > 0 && server.getNumbers().get(server.getNumbers().size() - 1).get("misidn").getAsString().equals("0779876543");
			}
		});
		// open() returns only once all three pages have finished loading.
		final DialogServices services = open(shadowOf(home).getNextStartedActivity());
		// the deals: the offers of every category
		ViewGroup deals = page(services, "offersContainer");
		// The sticky-header list is the container's last child; the count covers the offers of all
		// categories in one adapter.
		assertEquals(4, ((StickyListHeadersListView) deals.getChildAt(deals.getChildCount() - 1)).getAdapter().getCount());

		final ListView contacts = (ListView) services.findViewById(R.id.d_account_lv);
		// Contacts load in the background; the list turns visible and the progress view turns GONE
		// when they arrive.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return contacts.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.GONE, services.findViewById(R.id.d_account_progress).getVisibility());
		assertEquals(3, contacts.getAdapter().getCount());
		// populateItems makes the shadow create the row views, so getChildAt returns real rows.
		shadowOf(contacts).populateItems();
		assertEquals("Customer care", text(contacts.getChildAt(0), R.id.ec_dl_name));
		// A contact with several numbers shows them joined by commas.
		assertEquals("1777,0777678678", text(contacts.getChildAt(0), R.id.ec_dl_number));
		// A contact with several numbers starts a chooser activity carrying the whole contact,
		// while one with a single number (row 2) dials it straight away with a tel: URI. Both
		// intents are recorded on the application, not on the activity.
		contacts.getChildAt(0).performClick();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CallLauncher.class.getName(), chooser.getComponent().getClassName());
		assertEquals("0777678678", ((ContactItem) chooser.getSerializableExtra("contact")).getOtherNumbers()[1]);
		contacts.getChildAt(2).performClick();
		assertEquals("tel:0777678799", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		assertEquals("Check Balance", text(services.getWindow().getDecorView(), R.id.d_account_amount));
		// on a phone whose numbers take a decimal comma
		Locale locale = Locale.getDefault();
		// In the German locale the default number format uses a decimal comma. The wait still
		// expects "12.5", so the amount must not be formatted with the default locale. The locale
		// is restored in finally so later tests keep theirs.
		Locale.setDefault(Locale.GERMANY);
		try {
			services.findViewById(R.id.d_account_load).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return text(services.getWindow().getDecorView(), R.id.d_account_amount).equals("12.5");
				}
			});
		} finally {
			Locale.setDefault(locale);
		}
		// After a successful check the date line carries today's date as dd/MM/yyyy.
		assertEquals("Balance at " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(services.getWindow().getDecorView(), R.id.d_account_date));
		// kept for the next visit
		DialogServices again = open(new Intent(RuntimeEnvironment.getApplication(), DialogServices.class));
		assertEquals("12.5", text(again.getWindow().getDecorView(), R.id.d_account_amount));
	}

	@Test
	public void wifiHotspotsAreFilteredSortedAndFlippedToTheirMap() throws Exception {
		// This fix is 0.3 km from the nearest hotspot, as the distance text below shows.
		DialogServices services = openAt(7.2906, 80.6337);
		ViewPager pager = (ViewPager) services.findViewById(R.id.dialog_services_outer_pager);
		// Page 2 is the hotspot page. There menu item 0 (the map flip) is shown and item 3 (the
		// rates notes) is hidden.
		pager.setCurrentItem(2);
		RoboMenu menu = menu(services);
		assertTrue(menu.findItem(0).isVisible());
		assertTrue(!menu.findItem(3).isVisible());

		ViewGroup page = page(services, "wifiContainer");
		// The page container holds the filter box at child 2 and the list at child 3.
		EditText filter = (EditText) page.getChildAt(2);
		ListView list = (ListView) page.getChildAt(3);
		assertEquals(7, list.getAdapter().getCount());
		// nearest first, after the one whose distance is unknown
		View unknown = list.getAdapter().getView(0, null, list);
		assertEquals("Airport Express Bus", text(unknown, R.id.d_wifi_name));
		assertEquals(View.GONE, unknown.findViewById(R.id.d_wifi_distance).getVisibility());
		assertEquals("Kandy Clock Tower 0.3Km", row(list, 1, R.id.d_wifi_name, R.id.d_wifi_distance));
		// Matching ignores case: "GAL" and "li" both find mixed-case names. "Gallery" finds
		// nothing, so the whole typed text has to match. The filter text is also expected to stay
		// black.
		filter.setText("GAL");
		assertEquals(Color.BLACK, filter.getCurrentTextColor());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Galle Face Green 96.0Km", row(list, 0, R.id.d_wifi_name, R.id.d_wifi_distance));
		assertEquals("Galle Bus Stand 146.6Km", row(list, 1, R.id.d_wifi_name, R.id.d_wifi_distance));
		filter.setText("li");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Liberty Plaza", row(list, 0, R.id.d_wifi_name, -1));
		filter.setText("Gallery");
		assertEquals(0, list.getAdapter().getCount());
		// Clearing the filter brings back all seven rows before the sort.
		filter.setText("");

		// Menu item 2 opens a list dialog of sort choices; choice 1 puts the rows in name order.
		services.onMenuItemSelected(0, menu.findItem(2));
		android.app.Dialog sort = ShadowDialog.getLatestDialog();
		ListView choices = ((android.app.AlertDialog) sort).getListView();
		shadowOf(choices).performItemClick(1);
		assertEquals("Airport Express Bus", row(list, 0, R.id.d_wifi_name, -1));
		assertEquals("Colombo Fort Station", row(list, 1, R.id.d_wifi_name, -1));

		// Menu item 0 flips the view animator to the map (child 1) and a second press flips it
		// back. Six of the seven hotspots get a pin.
		services.onMenuItemSelected(0, menu.findItem(0));
		assertEquals(1, ((ViewAnimator) services.findViewById(R.id.dialog_services_viewflipper)).getDisplayedChild());
		MapView map = (MapView) services.findViewById(R.id.dialog_services_mapview);
		assertEquals(6, ((ItemizedOverlay<?>) map.getOverlays().get(0)).size());
		services.onMenuItemSelected(0, menu.findItem(0));
		assertEquals(0, ((ViewAnimator) services.findViewById(R.id.dialog_services_viewflipper)).getDisplayedChild());
	}

	@Test
	public void aHotspotOpensOnItsMapWithItsBalloonAndOneWithoutAPositionShowsNoPin() throws Exception {
		DialogServices services = openAt(6.9344, 79.8428);
		ListView list = (ListView) page(services, "wifiContainer").getChildAt(3);
		shadowOf(list).populateItems();
		// In distance order from this fix, row 2 is the hotspot checked below.
		list.getChildAt(2).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		WiFiDetail detail = Robolectric.buildActivity(WiFiDetail.class, intent).setup().get();
		assertEquals("Galle Face Green", detail.getTitle());
		MapView map = (MapView) detail.findViewById(R.id.wifi_dt_mapview);
		// The detail map opens at zoom 14 with a single pin; the longitude is compared in E6 units
		// with a tolerance of 1 for rounding.
		assertEquals(14, map.getZoomLevel());
		ItemizedOverlay<?> pins = (ItemizedOverlay<?>) map.getOverlays().get(0);
		assertEquals(1, pins.size());
		assertEquals(79846000, pins.getItem(0).getPoint().getLongitudeE6(), 1);
		// The pin's balloon is already open, showing the hotspot's name.
		assertEquals("Galle Face Green", text(map, R.id.balloon_item_title));

		// Row 0 is the hotspot with no known distance; its detail map gets no overlay at all.
		list.getChildAt(0).performClick();
		intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		detail = Robolectric.buildActivity(WiFiDetail.class, intent).setup().get();
		assertEquals("Airport Express Bus", detail.getTitle());
		assertEquals(0, ((MapView) detail.findViewById(R.id.wifi_dt_mapview)).getOverlays().size());
	}

	@Test
	public void iddRatesAreListedByNameAndACountryExpandsWithTheNotesAtHand() throws Exception {
		DialogServices services = openAt(6.9344, 79.8428);
		ViewPager pager = (ViewPager) services.findViewById(R.id.dialog_services_outer_pager);
		// Page 3 is the IDD page. There menu item 3 (the notes) is shown and item 0 (the map flip)
		// is hidden.
		pager.setCurrentItem(3);
		RoboMenu menu = menu(services);
		assertTrue(menu.findItem(3).isVisible());
		assertTrue(!menu.findItem(0).isVisible());
		ViewGroup page = page(services, "iddContainer");
		ListView list = (ListView) page.getChildAt(3);
		// The rates come in country-name order.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("Australia", row(list, 0, R.id.d_idd_country, -1));
		shadowOf(list).populateItems();
		// Clicking a row expands its content; the rows are populated again so the expanded view is
		// the one read. Other rows stay collapsed.
		shadowOf(list).performItemClick(2);
		shadowOf(list).populateItems();
		assertEquals("India", text(list.getChildAt(2), R.id.d_idd_country));
		assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.d_idd_content).getVisibility());
		assertEquals("0.10 LKR 6.00 LKR", text(list.getChildAt(2), R.id.d_idd_fixedps) + " " + text(list.getChildAt(2), R.id.d_idd_mobilepm));
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.d_idd_content).getVisibility());
		((EditText) page.getChildAt(2)).setText("uni");
		assertEquals(Color.BLACK, ((EditText) page.getChildAt(2)).getCurrentTextColor());
		assertEquals("United Kingdom United States", row(list, 0, R.id.d_idd_country, -1) + " " + row(list, 1, R.id.d_idd_country, -1));

		// Menu item 3 starts the notes activity; its closeWindow handler finishes it.
		services.onMenuItemSelected(0, menu.findItem(3));
		Intent notes = shadowOf(services).getNextStartedActivity();
		IddRatesInfoDialog dialog = Robolectric.buildActivity(IddRatesInfoDialog.class, notes).setup().get();
		dialog.closeWindow(null);
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void withoutTheBackendEachPageSaysSoAndTheBalanceErrorFitsTheConnection() throws Exception {
		// The server runs, but requests go through the HTTP proxy port, which offline() points at
		// a closed socket. Every backend call therefore fails to connect.
		TestSupport.server();
		String port = offline();
		try {
			DialogServices services = openAt(6.9344, 79.8428);
			// The failing requests end in the background; the pause and one pass through waitFor
			// with an already-true condition give their error handling time to reach the screen.
			Thread.sleep(300);
			TestSupport.waitFor(always());
			assertEquals("Could not load offers!", text(page(services, "offersContainer"), R.id.result_container_error));
			assertEquals("Could not load WiFi hotspots!", text(page(services, "wifiContainer"), R.id.result_container_error));
			// The rates page is read after picking sort choice 1 from menu item 2.
			services.onMenuItemSelected(0, menu(services).findItem(2));
			shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
			assertEquals("Could not load IDD rates!", text(page(services, "iddContainer"), R.id.result_container_error));
			assertEquals(View.GONE, services.findViewById(R.id.d_account_progress).getVisibility());
			// A failed contact load leaves the progress view GONE and shows only a toast.
			assertEquals("Could not load Dialog contacts!", TestSupport.toast());

			// The balance error depends on the connection. While wifi is reported connected, the
			// user is asked to use a mobile data connection. With wifi disconnected, the failed
			// request gives the generic error. The amount keeps its placeholder either way.
			services.findViewById(R.id.d_account_load).performClick();
			// The toast shows only after the failed request, so the wait polls for it.
			waitForToast();
			assertEquals("Please use a Dialog data connection to check your balance!", TestSupport.toast());
			assertEquals("Check Balance", text(services.getWindow().getDecorView(), R.id.d_account_amount));
			ConnectivityManager cm = (ConnectivityManager) services.getSystemService(Context.CONNECTIVITY_SERVICE);
			// ShadowNetworkInfo builds a disconnected wifi entry that the activity then reads from
			// the connectivity shadow.
			NetworkInfo wifiOff = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOff);
			services.findViewById(R.id.d_account_load).performClick();
			waitForToast();
			assertEquals("Sorry, Couldn't check your balance. try again later!", TestSupport.toast());
		} finally {
			// The proxy port is restored whatever the outcome, so later tests reach the stub
			// server again.
			System.setProperty("http.proxyPort", port);
		}
	}

	// ---- the host's part and reading the screen ----

	private static DialogServices openAt(double latitude, double longitude) throws Exception {
		// Shared setup for a screen opened directly: backend up, permissions granted, networks on,
		// an accepted carrier name and a location fix.
		TestSupport.server();
		TestSupport.grantPermissions();
		TestSupport.setNetworks(true);
		TestSupport.setOperator("Dialog");
		TestSupport.fix(latitude, longitude);
		return open(new Intent(RuntimeEnvironment.getApplication(), DialogServices.class));
	}

	private static DialogServices open(Intent intent) throws Exception {
		final DialogServices services = Robolectric.buildActivity(DialogServices.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A page's first child is visible while it loads, so the wait ends once that child
				// is hidden on all three pages, whether they loaded or failed.
				for (String name : new String[] { "offersContainer", "wifiContainer", "iddContainer" })
					if (page(services, name).getChildAt(0).getVisibility() == View.VISIBLE)
						return false;
				return true;
			}
		});
		return services;
	}

	/** The options menu as the host makes it for the page shown. */
	static RoboMenu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		// onCreatePanelMenu and then onPreparePanel is the order the host uses, so item visibility
		// reflects the page currently shown.
		activity.onCreatePanelMenu(0, menu);
		activity.onPreparePanel(0, null, menu);
		return menu;
	}

	private static ViewGroup page(DialogServices services, String name) {
		// The page containers are private fields, so they are read by name with ReflectionHelpers.
		return (ViewGroup) ReflectionHelpers.getField(services, name);
	}

	private static String row(ListView list, int position, int id, int second) {
		View row = list.getAdapter().getView(position, null, list);
		// Passing -1 as second reads only the first text view; otherwise both texts are joined by
		// a space.
		return text(row, id) + (second == -1 ? "" : " " + text(row, second));
	}

	static String text(View root, int id) {
		View view = root.findViewById(id);
		// An id may point at a wrapper. For a ViewAnimator the text comes from its current child,
		// and for any other ViewGroup from its first child.
		if (view instanceof ViewAnimator)
			view = ((ViewAnimator) view).getCurrentView();
		else if (view instanceof ViewGroup)
			view = ((ViewGroup) view).getChildAt(0);
		return ((TextView) view).getText().toString();
	}

	private static void waitForToast() throws Exception {
		// Clearing the earlier toasts keeps a previous toast from ending the wait at once.
		ShadowToast.reset();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
	}

	static Callable<Boolean> always() {
		return new Callable<Boolean>() {
			public Boolean call() {
				return true;
			}
		};
	}

	/** Points the proxy at a closed port, as a phone without a way to the backend; returns the port to restore. */
	static String offline() throws Exception {
		// Port 0 lets the system choose a free port; closing the socket leaves nothing listening
		// there, so connections to it are refused.
		ServerSocket socket = new ServerSocket(0);
		int closed = socket.getLocalPort();
		socket.close();
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(closed));
		return port;
	}
}
