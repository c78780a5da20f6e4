/*
 * Stand-in for Google Maps v1 (com.google.android.maps.MyLocationOverlay), which no registry
 * serves. It works from the platform LocationManager: enableMyLocation() listens to every enabled
 * provider (but passive) on the main looper and starts from the freshest last known fix;
 * runOnFirstFix runs its Runnable on a new thread at once when a fix exists, otherwise on the
 * first fix; draw shows the fix as a dot inside its accuracy circle.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {

	private final MapView mapView;
	private final LocationManager locationManager;
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Location lastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Returns whether any provider could be listened to.
	 */
	public boolean enableMyLocation() {
		boolean listening = false;
		Location freshest = null;
		for (String provider : locationManager.getProviders(true)) {
			if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				continue;
			}
			locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
			listening = true;
			Location known = locationManager.getLastKnownLocation(provider);
			if (known != null && (freshest == null || known.getTime() > freshest.getTime())) {
				freshest = known;
			}
		}
		if (freshest != null && getMyLocation() == null) {
			onLocationChanged(freshest);
		}
		return listening;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	public synchronized GeoPoint getMyLocation() {
		if (lastFix == null) {
			return null;
		}
		return new GeoPoint((int) (lastFix.getLatitude() * 1E6), (int) (lastFix.getLongitude() * 1E6));
	}

	/**
	 * Returns true when the Runnable was started at once because a fix already exists.
	 */
	public synchronized boolean runOnFirstFix(Runnable runnable) {
		if (lastFix != null) {
			new Thread(runnable).start();
			return true;
		}
		firstFixRunnables.add(runnable);
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
		List<Runnable> toRun = new ArrayList<Runnable>();
		synchronized (this) {
			if (lastFix == null) {
				toRun.addAll(firstFixRunnables);
				firstFixRunnables.clear();
			}
			lastFix = location;
		}
		for (Runnable runnable : toRun) {
			new Thread(runnable).start();
		}
		mapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Location fix;
		synchronized (this) {
			fix = lastFix;
		}
		if (shadow || fix == null) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point pixel = projection.toPixels(getMyLocation(), null);
		paint.setColor(Color.argb(60, 30, 110, 230));
		canvas.drawCircle(pixel.x, pixel.y, projection.metersToEquatorPixels(fix.getAccuracy()), paint);
		paint.setColor(Color.rgb(30, 110, 230));
		canvas.drawCircle(pixel.x, pixel.y, 8, paint);
	}
}
