/*
 * Picks the better of the last known GPS and network fixes without asking for new updates.
 * INSTANCE is the one shared object, and each getBestLocation call stores its context before the
 * provider lookups use it.
 */
package it.codegen.mobile.dialogtraveller;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public enum LocationDataManager {
	
	INSTANCE;
	private final String TAG = "LocationDataManager"; 
	private Context mContext;
	
	
	private void setContext(Context cxt){
		mContext = cxt;
	}
	
	/**
	 * A GPS fix from the last five minutes wins. Otherwise a fresh network fix wins, and if both
	 * fixes are old the newer one is returned. With only one fix, that fix is returned; with none,
	 * the result is null.
	 */
	public Location getBestLocation(Context cxt){
		setContext(cxt);
		Location gpslocation = getLocationByProvider(LocationManager.GPS_PROVIDER);
		Location networkLocation = getLocationByProvider(LocationManager.NETWORK_PROVIDER);

		if (gpslocation != null) {
			if (networkLocation != null) {
				// fixes older than five minutes count as old
				long old = System.currentTimeMillis() - 300000;
				boolean gpsIsOld;
				if (gpslocation.getTime() < old) {
					gpsIsOld = true;
				} else {
					gpsIsOld = false;
				}
				boolean networkIsOld;
				if (networkLocation.getTime() < old) {
					networkIsOld = true;
				} else {
					networkIsOld = false;
				}
				if (!gpsIsOld) {
					return gpslocation;
				} else if(networkIsOld){
					if (gpslocation.getTime() > networkLocation.getTime()) {
						return gpslocation;
					}else{
						return networkLocation;
					}

				}else{
					return networkLocation;
				}
			} else {
				return gpslocation;
			}
		}
		return networkLocation;
	}
	
	private Location getLocationByProvider(String provider) {
		Location location = null;
		LocationManager locationManager = (LocationManager) mContext
				.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		try {
			// A disabled provider yields null. An IllegalArgumentException, which is thrown for an
			// unknown provider name, is swallowed and also gives null.
			if (locationManager.isProviderEnabled(provider)) {
				location = locationManager.getLastKnownLocation(provider);
			}
		} catch (IllegalArgumentException e) {
		}
		return location;
	}
}
