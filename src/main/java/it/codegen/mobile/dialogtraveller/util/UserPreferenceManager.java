/*
 * Reads and writes boolean flags in the app's default SharedPreferences, keyed by the constants
 * below for the updated and modified state of user, itinerary and booking data.
 */
package it.codegen.mobile.dialogtraveller.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UserPreferenceManager {

	public static String USER_IS_UPDATED = "userIsUpdated";
	public static String USER_IS_MODIFIED = "userIsModified";
	public static String ITINERARY_IS_UPDATED = "itineraryIsUpdated";
	public static String ITINERARY_IS_MODIFIED = "itineraryIsModified";
	public static String BOOKING_IS_UPDATED = "bookingIsUpdated";
	public static String BOOKING_IS_MODIFIED = "bookingIsModified";

	public static boolean getPref(Context context, String type, boolean def) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Returns def when the key has never been set.
		return (prefs.getBoolean(type, def));
	}

	public static void setPref(Context context, String type, boolean value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(type, value);
		// commit writes synchronously, blocking until stored; its success result is ignored.
		editor.commit();
	}
}
