package it.codegen.mobile.dialogtraveller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.objects.HotelResultObject;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.GetJason;
import it.codegen.mobile.dialogtraveller.util.JsonDesearializer;
import it.codegen.mobile.dialogtraveller.util.LazyPriceLoader;
import it.codegen.mobile.dialogtraveller.util.SearchDetailManager;
import it.codegen.mobile.dialogtraveller.util.UserManager;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/**
 * Steps the hotel and booking tests share: a fresh search (one room, one adult, the stand-in's
 * seeds, no user signed in), a city's hotel as the list screens make it, its detail screen opened
 * as a row tap opens it, and reading what a dialog or toast shows.
 */
class HotelRun {

	/** Lets posted work run (with TestSupport.waitFor). */
	static final Callable<Boolean> IDLE = new Callable<Boolean>() {
		public Boolean call() {
			return true;
		}
	};

	static BackendServer start() throws Exception {
		BackendServer server = TestSupport.server();
		server.reset();
		TestSupport.grantPermissions();
		TestSupport.setNetworks(true);
		SearchDetailManager.INSTANCE.resetData();
		LazyPriceLoader.INSTANCE.clearCache();
		UserManager.setUser(null);
		return server;
	}

	/** A check-in the given days from today, for so many nights. */
	static void stay(int inDays, int nights) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, inDays);
		SearchDetailManager.INSTANCE.setFromDate(day.getTime());
		day.add(Calendar.DATE, nights);
		SearchDetailManager.INSTANCE.setToDate(day.getTime());
	}

	/** The city's hotel at the index of the where-to-stay reply, as JsonDesearializer makes it. */
	static HotelResultObject hotel(String cityId, int index) throws Exception {
		String reply = new GetJason().GetJason(Constants.BASE_URL + Constants.HOTSPOT_WHERE_TO_STAY_URL + cityId);
		return new JsonDesearializer().createHotelList(new JSONObject(reply)).get(index);
	}

	/** The detail as a row tapped before its price came opens it, once its price and description are in. */
	static HotelDescriptionActivity detail(HotelResultObject hotel) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HotelDescriptionActivity.class);
		intent.putExtra("result", hotel);
		intent.putExtra("price", "NA");
		final HotelDescriptionActivity detail = Robolectric.buildActivity(HotelDescriptionActivity.class, intent).setup().get();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return detail.findViewById(R.id.hotel_description_price_spinner).getVisibility() != View.VISIBLE
						&& detail.findViewById(R.id.hotel_detail_progress).getVisibility() != View.VISIBLE;
			}
		});
		return detail;
	}

	/** Waits for the next screen the activity starts (drops those started before). */
	static Intent next(final Activity activity) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	static void layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 3000);
	}

	/** Types into the text field of a dialog and presses its first button. */
	static void enter(Dialog dialog, String text) throws Exception {
		field(dialog.getWindow().getDecorView()).setText(text);
		((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(IDLE);
	}

	private static EditText field(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = field(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** The text of the latest toast (ToastFactory's toasts have their own view). */
	static String toast() {
		return ShadowToast.getLatestToast() == null ? null : texts(ShadowToast.getLatestToast().getView());
	}

	/** The texts a view shows, joined by "|". */
	static String texts(View view) {
		StringBuilder all = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			all.append(((TextView) view).getText()).append('|');
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}
}
