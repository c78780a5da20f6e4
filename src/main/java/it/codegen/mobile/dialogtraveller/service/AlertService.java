/*
 * Runs as a sticky background service that watches periodic location broadcasts from the location
 * library. It posts a notification when the device comes within a set radius of an item planned
 * for today's itinerary day. onStartCommand reads the radius preference, then either rebuilds
 * alert locations from the saved itinerary file (when the shared change flag is set) or restores
 * the list that onDestroy persisted, and registers the receiver. Each broadcast goes through
 * handleLocation, which may rebuild again and then alerts the first not-yet-alerted location in
 * range. mLocations and mSelectedDay are shared between these steps, and ItineraryManager.INSTANCE
 * holds the loaded day list.
 */
package it.codegen.mobile.dialogtraveller.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibraryConstants;

import it.codegen.mobile.dialogtraveller.AlertPopupActivity;
import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.objects.AlertLocation;
import it.codegen.mobile.dialogtraveller.objects.HotelResultObject;
import it.codegen.mobile.dialogtraveller.objects.ItineraryDay;
import it.codegen.mobile.dialogtraveller.objects.ResultObject;
import it.codegen.mobile.dialogtraveller.util.AlertManager;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.ItineraryManager;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlertService extends Service {

	/**
	 * Null when no itinerary is loaded or no start date is set; each entry carries its day index
	 * and alerted state, and the list is saved by onDestroy so those states survive a restart.
	 */
	private List<AlertLocation> mLocations;

	/**
	 * Proximity radius passed to AlertLocation.checkNear; 500 is the fallback when the preference
	 * is absent or not a number.
	 */
	private double mRadius = 500;
	public static final int NOTIFICATION_ID = 4189;

	/**
	 * Day whose visiting, doing and staying lists the alert locations index into; set by
	 * createLocations, or on restore from the first saved location's day index.
	 */
	private ItineraryDay mSelectedDay;

	/**
	 * Limits the missing-start-date toast to once per service instance.
	 */
	private boolean isStartDateAlerted = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		String radius = "500";
		if (prefs != null && prefs.contains("locationradius")) {
			radius = prefs.getString("locationradius", "500");
		}
		// The preference is stored as a string, so it is parsed here; e.g. "750" gives 750.0,
		// while "abc" throws and falls back to 500.
		try {
			mRadius = Double.valueOf(radius);
		} catch (Exception e) {
			mRadius = 500;
		}
		Log.d(AlertService.class.getSimpleName(), "notification radius="
				+ mRadius);
		// A set change flag means the itinerary was edited, so alert locations are rebuilt and the
		// flag cleared; otherwise the list saved in onDestroy is reloaded, keeping each location's
		// alerted state, with the day it was made from.
		boolean isChanged = AlertManager.getPrefChange(getBaseContext());
		if (isChanged) {
			refreshData();
			AlertManager.setPrefChange(getBaseContext(), false);
		} else {
			mLocations = AlertManager.loadLocations(getBaseContext());
			// The day list must be reloaded from file before the saved day index can be looked up;
			// createLocations gives every location the same day index, so the first one is enough.
			if (mLocations != null && mLocations.size() > 0 && loadData(getBaseContext()))
				mSelectedDay = ItineraryManager.INSTANCE.getDayList().get(mLocations.get(0).getDayIndex());
		}
		IntentFilter lftIntentFilter = new IntentFilter(
				LocationLibraryConstants
						.getLocationChangedPeriodicBroadcastAction());
		// Registered here and removed in onDestroy, so location updates are handled only while the
		// service runs.
		registerReceiver(locationBroadcastReceiver, lftIntentFilter);
		Log.d(AlertService.class.getSimpleName(), "notification radius="
				+ mRadius);
		// START_STICKY asks the system to recreate the service after killing it, which runs
		// onStartCommand again and repeats the rebuild-or-restore step.
		return START_STICKY;

	}

	/**
	 * Reloads the day list from storage and rebuilds alert locations, or clears them when the file
	 * is missing, unreadable or empty.
	 */
	private void refreshData() {
		boolean available = loadData(getBaseContext());
		if (available) {
			createLocations();
		} else {
			mLocations = null;
			Log.d(AlertService.class.getSimpleName(),
					"No valid itinerary found");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private BroadcastReceiver locationBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The library attaches the fix as a Serializable extra keyed by its class name.
			LocationInfo locationInfo = (LocationInfo) intent
					.getSerializableExtra("com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo");

			handleLocation(locationInfo);

		}
	};

	/**
	 * Alerts at most one location per broadcast, because the loop returns after the first
	 * unalerted location within mRadius, even when its list id matches no case.
	 */
	private void handleLocation(LocationInfo locationInfo) {
		Log.d(AlertService.class.getSimpleName(), "New location lat="
				+ locationInfo.lastLat + " long=" + locationInfo.lastLong);
		// The change flag is checked on every fix as well, so itinerary edits made while the
		// service runs take effect on the next broadcast.
		boolean isChanged = AlertManager.getPrefChange(getBaseContext());
		if (isChanged) {
			refreshData();
			ItineraryManager.INSTANCE.setChanged(false);
			AlertManager.setPrefChange(getBaseContext(), false);
		}
		if (mLocations != null) {
			for (AlertLocation location : mLocations) {
				if (!location.isAlerted()
						&& location.checkNear(locationInfo, mRadius)) {
					// alert
					int seletedList = location.getListId();
					int listIndex = location.getListIndex();
					ResultObject resultObject = null;
					// List ids 0, 1 and 2 select the visiting, doing and staying lists of
					// mSelectedDay; any other value leaves resultObject null, so nothing is shown
					// and the location stays unalerted.
					switch (seletedList) {
					case 0:
						// visit
						resultObject = mSelectedDay.getVisitingList().get(
								listIndex);
						break;
					case 1:
						// do
						resultObject = mSelectedDay.getDoingList().get(
								listIndex);
						break;
					case 2:
						// stay
						resultObject = mSelectedDay.getStayingList().get(
								listIndex);
						break;

					}
					if (resultObject != null) {
						notifyUser(getApplicationContext(), resultObject,
								location.getDayIndex());
						// Set only after notifying, so the same place does not notify again until
						// the list is rebuilt.
						location.setAlerted(true);

					}
					return;
				}
			}
		}

	}

	/**
	 * Builds one AlertLocation per item on the itinerary day dated today, or clears the list and
	 * prompts once when the itinerary has no start date.
	 */
	private void createLocations() {
		// check if date is set
		try {
			// The third part of the first day's text is read as a year: more than two characters
			// means a date is set, so setDate(false) is called, and isDate() being true means no
			// start date. An empty list or missing text lands in the catch and leaves the earlier
			// flag.
			String year = ItineraryManager.INSTANCE
					.getDayList()
					.get(0)
					.getDayText()[2];
			if (year != null && year.length() > 2) {
				ItineraryManager.INSTANCE.setDate(false);
			} else {
				ItineraryManager.INSTANCE.setDate(true);
			}
		} catch (Exception e) {

		}
		if (!ItineraryManager.INSTANCE.isDate()) {

			// find the itinerary day matching today
			List<ItineraryDay> itinaryDays = ItineraryManager.INSTANCE
					.getDayList();
			for (int z = 0; z < itinaryDays.size(); z++) {
				ItineraryDay itinaryDay = itinaryDays.get(z);
				Date currentDate = new Date();
				Date itineraryDayDate = itinaryDay.getDateObject();
				// Compares day of month, month and year only, so the time of day is ignored; e.g.
				// a day stored at 14:00 today matches a current time of 09:00.
				if (itineraryDayDate != null
						&& itineraryDayDate.getDate() == currentDate.getDate()
						&& currentDate.getMonth() == itineraryDayDate
								.getMonth()
						&& currentDate.getYear() == itineraryDayDate.getYear()) {
					// start creating list
					mSelectedDay = itinaryDay;
					mLocations = new ArrayList<AlertLocation>();
					// i becomes the first part of each id "i:j" (0 visiting, 1 doing, 2 staying),
					// and j is the item's position in that list.
					for (int i = 0; i < 3; i++) {
						List<HotelResultObject> itineraryLocations = null;
						if (i == 0) {
							// The double cast through Object lets these lists be read as
							// HotelResultObject lists; only ResultObject getters are called on
							// their items.
							itineraryLocations = (List<HotelResultObject>) (Object) itinaryDay
									.getVisitingList();
						} else if (i == 1) {
							itineraryLocations = (List<HotelResultObject>) (Object) itinaryDay
									.getDoingList();
						} else if (i == 2) {
							itineraryLocations = itinaryDay.getStayingList();
						}

						if (itineraryLocations != null
								&& itineraryLocations.size() > 0) {

							for (int j = 0; j < itineraryLocations.size(); j++) {
								ResultObject result = itineraryLocations
										.get(j);

								AlertLocation location = new AlertLocation();

								location.setId(i + ":" + j);
								location.setLatitude(result.getLatitude());
								location.setLongitude(result.getLongitude());
								location.setDayIndex(z);
								mLocations.add(location);
							}
						}
					}
					Log.d(AlertService.class.getSimpleName(),
							"Alert locations created");
					// Stops at the first day matching today.
					break;
				}

			}
			if (mLocations != null && mLocations.size() > 0) {
				for (AlertLocation location : mLocations) {
					Log.d(AlertService.class.getSimpleName(),
							"id=" + location.getId() + " lat="
									+ location.getLatitude() + " lon="
									+ location.getLongitude());
				}
			}
		} else {
			// Without a start date no day can match today, so the list is cleared and the user is
			// told once.
			mLocations = null;
			if(!isStartDateAlerted){
				ToastFactory.createToast(getApplicationContext(),
						"Set start date to itinerary to activate location alerts", ToastFactory.TOAST_TYPE_INFORMATION);
				isStartDateAlerted = true;
			}
		}
	}

	@Override
	public void onDestroy() {
		// Saving before unregistering lets the next onStartCommand restore the alerted flags
		// instead of alerting again; a null list is saved as null.
		AlertManager.saveLocations(getBaseContext(), mLocations);
		unregisterReceiver(locationBroadcastReceiver);
		super.onDestroy();

	}

	/**
	 * Deserializes the day list stored under Constants.SAVE_DATES_KEY into
	 * ItineraryManager.INSTANCE; returns true only when the read succeeds and the list is
	 * non-empty, and false on any exception.
	 */
	private boolean loadData(Context mContext) {
		boolean available = false;
		try {
			FileInputStream fis = mContext
					.openFileInput(Constants.SAVE_DATES_KEY);
			ObjectInputStream ois = new ObjectInputStream(fis);
			ItineraryManager.INSTANCE.setDayList((List<ItineraryDay>) ois
					.readObject());
			ois.close();
			if (ItineraryManager.INSTANCE.getDayListSize() != 0) {
				available = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return available;
	}

	/**
	 * Uses the fixed NOTIFICATION_ID, so a new alert replaces any earlier one still showing;
	 * tapping opens AlertPopupActivity with the result object and the day index.
	 */
	private void notifyUser(Context context, ResultObject resultObject,
			int position) {
		String notifTitle = resultObject.getName();
		if (notifTitle == null) {
			notifTitle = "Itinerary Location";
		}
		Notification notification = new Notification(R.drawable.ic_launcher,
				notifTitle, System.currentTimeMillis());
		Intent intent = new Intent(context, AlertPopupActivity.class);
		intent.putExtra("result", resultObject);
		intent.putExtra("position", position);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras, so a tap opens the latest alerted item.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, notifTitle,
				"Dialog Traveller", pendingIntent);
		// Hide the notification after its selected
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_SOUND;

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
}
