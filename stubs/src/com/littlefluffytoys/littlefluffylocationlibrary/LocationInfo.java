/*
 * Stand-in for the Little Fluffy Location Library
 * (com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo), which no registry serves:
 * the latest fix, read from the platform LocationManager (the newest last known location of any
 * provider). The fields stay 0 while there is no fix.
 */
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.io.Serializable;

public class LocationInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public float lastLat;
	public float lastLong;

	public LocationInfo(Context context) {
		refresh(context);
	}

	LocationInfo(Location location) {
		set(location);
	}

	/**
	 * Reads the freshest fix again.
	 */
	public void refresh(Context context) {
		Location location = freshest(context);
		if (location != null) {
			set(location);
		}
	}

	private void set(Location location) {
		lastLat = (float) location.getLatitude();
		lastLong = (float) location.getLongitude();
	}

	static Location freshest(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location freshest = null;
		for (String provider : manager.getAllProviders()) {
			Location known = manager.getLastKnownLocation(provider);
			if (known != null && (freshest == null || known.getTime() > freshest.getTime())) {
				freshest = known;
			}
		}
		return freshest;
	}
}
