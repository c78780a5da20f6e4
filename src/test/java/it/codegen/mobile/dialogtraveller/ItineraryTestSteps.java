package it.codegen.mobile.dialogtraveller;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.MyLocationOverlay;

import it.codegen.mobile.dialogtraveller.objects.ResultObject;
import it.codegen.mobile.dialogtraveller.util.ItineraryManager;
import it.codegen.mobile.dialogtraveller.util.MultipleItineraryManager;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BackendServer;

/**
 * Steps the itinerary tests share: a plan made on the planner's own screen, the dialogs it asks
 * with, the toast shown, views found by type or text, the device's location fix.
 */
public class ItineraryTestSteps {

	/** The backend, the granted permissions and networks; the app's shared plan starts empty. */
	public static BackendServer start() throws Exception {
		BackendServer server = TestSupport.server();
		TestSupport.grantPermissions();
		TestSupport.setNetworks(true);
		// the app's singletons outlive a test here, as a process outlives its screens
		ItineraryManager.INSTANCE.clearDayList();
		ItineraryManager.INSTANCE.setDefaultData();
		ReflectionHelpers.setStaticField(MultipleItineraryManager.class, "itineraries", null);
		return server;
	}

	/** A plan of that many days made on the planner, dated from today plus startInDays when given. */
	public static void plan(int days, Integer startInDays) {
		ActivityController<ItineraryPlanner> controller = Robolectric.buildActivity(ItineraryPlanner.class).setup();
		ItineraryPlanner planner = controller.get();
		typeNights(planner, String.valueOf(days));
		planner.pressCreate(null);
		if (startInDays != null) {
			shadowOf(planner).clickMenuItem(12); // Set start date
			pickDate(startInDays);
		}
		controller.pause().stop().destroy();
	}

	public static void typeNights(ItineraryPlanner planner, String nights) {
		planner.findViewById(R.id.it_empty_nights).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText(nights);
		confirm();
	}

	public static void pickDate(int inDays) {
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DATE, inDays);
		dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		confirm();
	}

	/** Taps the positive button of the dialog on top. */
	public static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	public static View withText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** How many location overlays listen to the device's location. */
	public static int listeningOverlays() {
		Set<LocationListener> overlays = new HashSet<LocationListener>();
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (LocationListener listener : shadowOf(manager).getLocationUpdateListeners())
			if (listener instanceof MyLocationOverlay)
				overlays.add(listener);
		return overlays.size();
	}

	/** A search result as the search screens give it, planned for that hour. */
	public static <T extends ResultObject> T entry(T result, String name, int type, double latitude, double longitude, int hour) {
		result.setName(name);
		result.setType(type);
		result.setLatitude(latitude);
		result.setLongitude(longitude);
		Date time = new Date();
		time.setHours(hour);
		time.setMinutes(0);
		result.setItineraryTime(time);
		return result;
	}
}
