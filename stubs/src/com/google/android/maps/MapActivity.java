/*
 * Stand-in for Google Maps v1 (com.google.android.maps.MapActivity), which no registry serves.
 * The stand-in MapView needs no MapActivity host, so this is a plain Activity.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
