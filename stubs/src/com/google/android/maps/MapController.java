/*
 * Stand-in for Google Maps v1 (com.google.android.maps.MapController), which no registry serves:
 * moves and zooms its MapView at once (no animation).
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.moveTo(point);
	}

	/**
	 * Returns the zoom level set, clamped to the MapView's range.
	 */
	public int setZoom(int zoomLevel) {
		return mapView.zoomTo(zoomLevel);
	}

	public boolean zoomIn() {
		int zoom = mapView.getZoomLevel();
		return mapView.zoomTo(zoom + 1) != zoom;
	}

	/**
	 * Picks the closest zoom level that still shows the given spans (microdegrees) around the
	 * current centre; before the MapView has a size the fit waits for its first layout.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.zoomToSpan(latSpanE6, lonSpanE6);
	}
}
