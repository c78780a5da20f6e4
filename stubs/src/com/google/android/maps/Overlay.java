/*
 * Stand-in for Google Maps v1 (com.google.android.maps.Overlay), which no registry serves:
 * a layer that MapView draws (shadow pass, then normal pass) and passes touches and taps to.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * A tap at the given point; true stops MapView from offering it to the overlays below.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/**
	 * Every touch event reaches the overlays, topmost first, before MapView pans; true consumes
	 * it.
	 */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
