/*
 * Stand-in for the Little Fluffy Location Library
 * (com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary), which no registry serves.
 * It does its work from the platform LocationManager: initialiseLibrary listens to every enabled
 * provider (but passive) on the main looper, and each new fix is broadcast with the action
 * LocationLibraryConstants.getLocationChangedPeriodicBroadcastAction() and the LocationInfo as the
 * extra LocationLibraryConstants.LOCATION_BROADCAST_EXTRA_LOCATIONINFO. forceLocationUpdate sends
 * the same broadcast at once for the freshest known fix, if there is one.
 */
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class LocationLibrary {

	private static LocationListener listener;

	/**
	 * Every fix is passed on as it comes, so the alarm frequency and maximum age of the library
	 * have no use here.
	 */
	public static void initialiseLibrary(Context context, long alarmFrequency, int locationMaximumAge,
			String broadcastPrefix) {
		LocationLibraryConstants.setBroadcastPrefix(broadcastPrefix);
		final Context appContext = context.getApplicationContext();
		LocationManager manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
		if (listener != null) {
			manager.removeUpdates(listener);
		}
		listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				broadcast(appContext, new LocationInfo(location));
			}
		};
		for (String provider : manager.getProviders(true)) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
			}
		}
	}

	public static void forceLocationUpdate(Context context) {
		Location location = LocationInfo.freshest(context);
		if (location != null) {
			broadcast(context, new LocationInfo(location));
		}
	}

	private static void broadcast(Context context, LocationInfo info) {
		Intent intent = new Intent(LocationLibraryConstants.getLocationChangedPeriodicBroadcastAction());
		intent.putExtra(LocationLibraryConstants.LOCATION_BROADCAST_EXTRA_LOCATIONINFO, info);
		context.sendBroadcast(intent);
	}
}
