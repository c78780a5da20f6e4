/*
 * Stand-in for the Little Fluffy Location Library
 * (com.littlefluffytoys.littlefluffylocationlibrary.LocationLibraryConstants), which no registry
 * serves: the action and extra of the broadcast that LocationLibrary sends on each fix.
 */
package com.littlefluffytoys.littlefluffylocationlibrary;

public class LocationLibraryConstants {

	/**
	 * The broadcast's extra: a Serializable LocationInfo.
	 */
	public static final String LOCATION_BROADCAST_EXTRA_LOCATIONINFO = "com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo";

	private static String broadcastPrefix = "com.littlefluffytoys";

	static void setBroadcastPrefix(String prefix) {
		broadcastPrefix = prefix;
	}

	/**
	 * The action of the broadcast sent with each new fix: the prefix given to
	 * LocationLibrary.initialiseLibrary followed by ".littlefluffylocationlibrary.LOCATION_CHANGED".
	 */
	public static String getLocationChangedPeriodicBroadcastAction() {
		return broadcastPrefix + ".littlefluffylocationlibrary.LOCATION_CHANGED";
	}
}
