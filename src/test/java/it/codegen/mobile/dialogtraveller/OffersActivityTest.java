/*
 * Exercises the offers screens under Robolectric against the stub BackendServer, with phone state
 * set by host. The first test opens the list from HomeActivity3, checks rows and headers, then
 * opens an offer's description and checks its merchant, directions and call links. It redeems the
 * offer three times, checking that every stored redeem carries the same code and that the code
 * screen shows that code and fetches a QR image, and that the redeem button goes once the chances
 * run out. The other tests cover redeem counts kept by RedeemManager, a redeem the service
 * refuses, rows hidden when data is missing, and the offline error. Background loading is awaited
 * with waitFor.
 */
package it.codegen.mobile.dialogtraveller;

import static it.codegen.mobile.dialogtraveller.DialogServicesTest.text;
import static it.codegen.mobile.dialogtraveller.TestSupport.toast;
import static it.codegen.mobile.dialogtraveller.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonObject;

import it.codegen.mobile.dialogtraveller.dialogobjects.DialogOffer;
import it.codegen.mobile.dialogtraveller.util.GetJason;
import it.codegen.mobile.dialogtraveller.util.RedeemManager;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class OffersActivityTest {

	@Test
	public void anOfferIsRedeemedThreeTimesWithItsCodeAndQrThenItsButtonGoes() throws Exception {
		// The SIM serial set here comes back in each stored redeem's "simno" field.
		BackendServer server = host("89940212345678901");
		HomeActivity3 home = Robolectric.buildActivity(HomeActivity3.class).setup().get();
		home.findViewById(R.id.hm_offers).performClick();
		// open returns only after the first child of the offer container has gone.
		OffersActivity offers = open(shadowOf(home).getNextStartedActivity());
		LinearLayout container = (LinearLayout) offers.findViewById(R.id.offer_container);
		// The offer list is the last child of the container.
		ListView list = (ListView) container.getChildAt(container.getChildCount() - 1);
		assertEquals(4, list.getAdapter().getCount());
		// populateItems makes the ListView build its row views, so getChildAt can reach them.
		shadowOf(list).populateItems();
		assertEquals("Dining", text(list.getChildAt(0), R.id.d_offerlist_header));
		assertEquals("Crab Harbour Kitchen 15% off the food bill Seafood by the old harbour", row(list.getChildAt(0)));
		assertEquals("Shopping", text(list.getChildAt(2), R.id.d_offerlist_header));
		assertEquals("Travel", text(list.getChildAt(3), R.id.d_offerlist_header));
		// The click listener sits on an ancestor of the title, so clickable walks up to it.
		clickable(list.getChildAt(0).findViewById(R.id.d_offers_list_item_title)).performClick();
		// The description screen is started through the application, so its intent is read from
		// the application shadow.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

		ActivityController<DialogOfferDescription> controller = Robolectric.buildActivity(DialogOfferDescription.class, intent).setup();
		DialogOfferDescription offer = controller.get();
		final View screen = offer.getWindow().getDecorView();
		// Offer details arrive in the background; the wait ends once the offer text is non-empty.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(screen, R.id.d_offer_des_offer_text).length() > 0;
			}
		});
		assertEquals("Crab Harbour Kitchen", text(screen, R.id.acb_title_text));
		assertEquals("15% off the food bill", text(screen, R.id.d_offer_des_offer_text));
		// The four merchant fields are joined with spaces so that one assertion checks them all.
		assertEquals("Old Hospital Lane, Colombo 1 0112440401,0772440401 crab@mail.example www.example.lk/crab", text(screen, R.id.d_offer_des_merchant_address) + " "
				+ text(screen, R.id.d_offer_des_merchant_phone) + " " + text(screen, R.id.d_offer_des_merchant_email) + " " + text(screen, R.id.d_offer_des_merchant_web));
		ViewGroup locations = (ViewGroup) offer.findViewById(R.id.d_offer_des_locations_container);
		// The last location row is the Negombo one.
		View negombo = locations.getChildAt(locations.getChildCount() - 1);
		assertEquals("Negombo beach 0312240401", text(negombo, R.id.d_offer_location_name) + " " + text(negombo, R.id.d_offer_location_phone));
		negombo.findViewById(R.id.d_offer_location_directions_container).performClick();
		// Directions open a maps address whose daddr is the location's latitude and longitude.
		assertEquals("http://maps.google.com/maps?f=w&daddr=7.208,79.838", shadowOf(offer).getNextStartedActivity().getDataString());
		offer.findViewById(R.id.d_offer_des_merchant_phone_container).performClick();
		// This merchant lists two comma-separated numbers, and tapping them starts CallLauncher;
		// the third test shows a single number dialled straight away.
		assertEquals(CallLauncher.class.getName(), shadowOf(offer).getNextStartedActivity().getComponent().getClassName());

		String code = null;
		// chances runs 3, 2, 1: each round checks the label, confirms the question, then inspects
		// the newest stored redeem.
		for (int chances = 3; chances > 0; chances--) {
			assertEquals("You have " + chances + " chances left to redeem this offer.", text(screen, R.id.d_offer_chances));
			Intent codeIntent = redeem(offer, "You have " + chances + " more chances to redeem. Are you sure you want to redeem this offer?");
			JsonObject stored = server.getRedeems().get(server.getRedeems().size() - 1);
			assertEquals("Crab Harbour Kitchen - 12 89940212345678901", stored.get("offer").getAsString() + " " + stored.get("simno").getAsString());
			// The first redeem fixes the code, and each later round must send the same one.
			code = code == null ? stored.get("code").getAsString() : code;
			assertEquals(code, stored.get("code").getAsString());
			RedeemCodeActivity codeScreen = Robolectric.buildActivity(RedeemCodeActivity.class, codeIntent).setup().get();
			assertEquals(code, text(codeScreen.getWindow().getDecorView(), R.id.d_redeem_code));
			shown((ImageView) codeScreen.findViewById(R.id.image_qr));
			List<String> requests = server.getRequests();
			// The last request the stub server saw must be the QR chart fetch carrying the code;
			// %7C is the URL-encoded "|".
			assertEquals("GET http://chart.apis.google.com/chart?cht=qr&chs=500x500&chld=H%7C0&chl=" + code, requests.get(requests.size() - 1));
			// Pausing and resuming lets the screen refresh its chance label before the next round
			// checks it.
			controller.pause().resume();
		}
		// After three redeems, the label changes and the redeem title is hidden.
		assertEquals("You have reached maximum chances of offer redeems", text(screen, R.id.d_offer_chances));
		assertEquals(View.GONE, offer.findViewById(R.id.d_offer_redeem_title).getVisibility());

		// closed, the offer lines stop cycling
		controller.pause().stop().destroy();
		// The offer text read after the activity is destroyed must be the same after
		// Screens.later(2000).
		String shown = text(screen, R.id.d_offer_des_offer_text);
		Screens.later(2000);
		assertEquals(shown, text(screen, R.id.d_offer_des_offer_text));
	}

	@Test
	public void redeemsAreCountedOnFileAndARedeemTheServiceRefusesCountsNothing() throws Exception {
		BackendServer server = host("89940299999999999");
		DialogOffer tea = offer(1);
		DialogOffer crafts = offer(2);
		// Two codes are added for the tea offer, and then list is set to null so RedeemManager
		// must reload its counts from file.
		RedeemManager.addOffer(RuntimeEnvironment.getApplication(), tea, "111111");
		RedeemManager.addOffer(RuntimeEnvironment.getApplication(), tea, "222222");
		RedeemManager.list = null;
		// Two added codes give 2 chances counted, and the first code stays as the generated one.
		assertEquals(2, RedeemManager.getOfferChances(RuntimeEnvironment.getApplication(), tea));
		assertEquals("111111", RedeemManager.getOfferGeneratedCode(RuntimeEnvironment.getApplication(), tea));
		// An offer never added has 0 chances and an empty code.
		assertEquals(0, RedeemManager.getOfferChances(RuntimeEnvironment.getApplication(), crafts));
		assertEquals("", RedeemManager.getOfferGeneratedCode(RuntimeEnvironment.getApplication(), crafts));

		// this SIM used up the crafts offer before the app's own count was lost
		for (int i = 0; i < 3; i++)
			new GetJason().doOfferData("89940299999999999", "413020000000000", "33333" + i, "Kandy Craft Bazaar - 21");
		// The redeem count is kept so the refused redeem can be shown to add none.
		int redeems = server.getRedeems().size();
		ActivityController<DialogOfferDescription> controller = Robolectric.buildActivity(DialogOfferDescription.class,
				new Intent(RuntimeEnvironment.getApplication(), DialogOfferDescription.class).putExtra("offer", crafts)).setup();
		DialogOfferDescription offer = controller.get();
		// The app still offers 3 chances, but the service refuses, so no code screen starts and
		// redeem returns null.
		assertNull(redeem(offer, "You have 3 more chances to redeem. Are you sure you want to redeem this offer?"));
		assertEquals("Error redeeming offer", toast());
		assertEquals(redeems, server.getRedeems().size());
		// After resuming, the label still reads 3, so the refusal was not counted.
		controller.pause().resume();
		assertEquals("You have 3 chances left to redeem this offer.", text(offer.getWindow().getDecorView(), R.id.d_offer_chances));
	}

	@Test
	public void anOfferShowsOnlyTheRowsItsDataFills() throws Exception {
		host("89940212345678901");
		DialogOffer tours = offer(3);
		DialogOfferDescription offer = Robolectric.buildActivity(DialogOfferDescription.class,
				new Intent(RuntimeEnvironment.getApplication(), DialogOfferDescription.class).putExtra("offer", tours)).setup().get();
		// This offer has no web address, so its web row is gone.
		assertEquals(View.GONE, offer.findViewById(R.id.d_offer_des_merchant_web_container).getVisibility());
		offer.findViewById(R.id.d_offer_des_merchant_phone_container).performClick();
		// With one merchant number, the tap dials it directly as a tel: address.
		assertEquals("tel:0912240031", shadowOf(offer).getNextStartedActivity().getDataString());
		ViewGroup locations = (ViewGroup) offer.findViewById(R.id.d_offer_des_locations_container);
		View byPhone = locations.getChildAt(locations.getChildCount() - 1);
		assertEquals("Phone bookings", text(byPhone, R.id.d_offer_location_name));
		// The last location takes bookings by phone only: its directions row is gone, while the
		// location before it keeps its own.
		assertEquals(View.GONE, byPhone.findViewById(R.id.d_offer_location_directions_container).getVisibility());
		byPhone.findViewById(R.id.d_offer_location_phone_container).performClick();
		assertEquals("tel:0912240032", shadowOf(offer).getNextStartedActivity().getDataString());
		assertEquals(View.VISIBLE, locations.getChildAt(locations.getChildCount() - 2).findViewById(R.id.d_offer_location_directions_container).getVisibility());

		// without the backend the list says so
		String port = DialogServicesTest.offline();
		try {
			final OffersActivity offers = Robolectric.buildActivity(OffersActivity.class).setup().get();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// The wait ends when the error container becomes visible.
					return offers.findViewById(R.id.result_container_error).getVisibility() == View.VISIBLE;
				}
			});
			assertEquals("Could not load offers!", text(offers.getWindow().getDecorView(), R.id.result_container_error));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	/**
	 * Starts the stub server, grants permissions, turns networks on, and sets the operator, SIM
	 * serial and subscriber id the offer code reads.
	 */
	private static BackendServer host(String simSerial) throws Exception {
		BackendServer server = TestSupport.server();
		TestSupport.grantPermissions();
		TestSupport.setNetworks(true);
		TestSupport.setOperator("Dialog");
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSimSerialNumber(simSerial);
		shadowOf(phone).setSubscriberId("413021234567890");
		// Clearing RedeemManager's cached list makes each test read its counts afresh.
		RedeemManager.list = null;
		return server;
	}

	private static OffersActivity open(Intent intent) throws Exception {
		final OffersActivity offers = Robolectric.buildActivity(OffersActivity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The offers have loaded once the container's first child has gone.
				return ((ViewGroup) offers.findViewById(R.id.offer_container)).getChildAt(0).getVisibility() == View.GONE;
			}
		});
		return offers;
	}

	/** The offer at a position of the offers list, as the list hands it on. */
	@SuppressWarnings("unchecked")
	private static DialogOffer offer(int position) throws Exception {
		OffersActivity offers = open(new Intent(RuntimeEnvironment.getApplication(), OffersActivity.class));
		// Reads the private offerList by reflection, so the offer is the same object the list
		// would pass in its intent.
		return ((List<DialogOffer>) ReflectionHelpers.getField(offers, "offerList")).get(position);
	}

	/** Taps redeem, checks the question, says yes; returns the code screen started, or null. */
	private static Intent redeem(final DialogOfferDescription offer, String question) throws Exception {
		// Resetting toasts keeps an earlier toast from ending the wait below too soon.
		ShadowToast.reset();
		offer.findViewById(R.id.d_offer_redeem_title).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(question, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends on either outcome: a code screen started, or a toast shown.
				return shadowOf(offer).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null;
			}
		});
		// Returns null on the toast path, since no activity was started.
		return shadowOf(offer).getNextStartedActivity();
	}

	/** Waits for the image loaded in place of the progress bar. */
	private static void shown(final ImageView image) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable;
			}
		});
		// Once the image is in, its sibling progress bar must be gone.
		assertEquals(View.GONE, ((View) image.getParent()).findViewById(R.id.d_redeem_progress).getVisibility());
	}

	private static String row(View row) {
		return text(row, R.id.d_offers_list_item_title) + " " + text(row, R.id.d_offers_list_item_offer) + " " + text(row, R.id.d_offers_list_item_tag);
	}

	private static View clickable(View view) {
		// Climbs parent by parent until a view with a click listener is found.
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		return view;
	}
}
