/*
 * Stand-in for Google Maps v1 (com.google.android.maps.Projection), which no registry serves:
 * converts between points and the MapView's pixels (see MapView for the Mercator math).
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/**
	 * Pixel position of the point in the MapView; fills out, or a new Point when out is null.
	 */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);

	/**
	 * Pixels that the given metres span at the equator at the current zoom.
	 */
	float metersToEquatorPixels(float meters);
}
