/*
 * Static helpers around the alert service: starting and stopping it, a preference flag that tells
 * the service the itinerary changed, and file storage for its alert locations. setPrefChange(true)
 * marks a change; AlertService reads the flag, rebuilds its locations and clears it. saveLocations
 * and loadLocations serialize the list to one private file, which the service writes when
 * destroyed and reads when started.
 */
package it.codegen.mobile.dialogtraveller.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.codegen.mobile.dialogtraveller.objects.AlertLocation;
import it.codegen.mobile.dialogtraveller.service.AlertService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class AlertManager {
	
	private static final String PREF_ITINERARY_CHANGE = "isItineraryChanged";
	private static final String FILE_ALERT_LOCATIONS="alertLocations";
	
	public static void startAlertService(Context context){
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Notifications default to enabled, so the service starts unless the user has turned the
		// setting off.
		boolean isAllow = prefs.getBoolean("locationnotifications", true);
		if (isAllow) {
			Intent intent = new Intent(context, AlertService.class);
			context.startService(intent);
		}
	}
	
	public static void stopAlertService(Context context){
		// Uses the application context for both the intent and the stop call, so any caller's
		// context works.
		Intent intent = new Intent(context
				.getApplicationContext(), AlertService.class);
		context.getApplicationContext().stopService(intent);
	}
	
	public static boolean getPrefChange(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean(AlertManager.PREF_ITINERARY_CHANGE, false);
	}

	public static void setPrefChange(Context context, boolean isChanged) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(AlertManager.PREF_ITINERARY_CHANGE, isChanged);
		editor.commit();
	}
	/**
	 * Synchronized so concurrent saves do not interleave writes to the same file; a null list is
	 * written as a null object.
	 */
	public synchronized static void saveLocations(Context context,
			List<AlertLocation> list) {
		try {
			FileOutputStream fos = context.openFileOutput(
					AlertManager.FILE_ALERT_LOCATIONS, Context.MODE_PRIVATE);
			ObjectOutputStream oos;

			oos = new ObjectOutputStream(fos);

			oos.writeObject(list);
			oos.close();
			fos.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Load alert locations
	 * 
	 * @return List of AlertLocation
	 */
	@SuppressWarnings("unchecked")
	public static List<AlertLocation> loadLocations(Context context) {
		// Stays null when the file is missing or cannot be deserialized, so callers must check for
		// null.
		List<AlertLocation> list = null;
		try {
			FileInputStream fis = context
					.openFileInput(AlertManager.FILE_ALERT_LOCATIONS);
			ObjectInputStream ois = new ObjectInputStream(fis);
			list = (List<AlertLocation>) ois.readObject();
			ois.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
