/*
 * Stand-in for Google Maps v1 (com.google.android.maps.MapView), which no registry serves.
 * A plain renderer, no tiles: it keeps a centre, a zoom level (1-21) and its overlays, projects
 * with Web Mercator (256 px world at zoom 0), draws a plain grid and then each overlay (shadow pass,
 * then normal pass), lays out child views placed at a GeoPoint (MapView.LayoutParams, used by the
 * balloons), and passes touches to the overlays topmost first (Overlay.onTouchEvent); a touch no
 * overlay consumes pans the map, and a single tap goes to each overlay's onTap(GeoPoint, MapView),
 * topmost first, until one returns true. It needs no MapActivity host.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends ViewGroup {

	private static final int TILE_SIZE = 256;
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final double EQUATOR_METERS = 40075016.686;

	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new MercatorProjection();
	private final Paint gridPaint = new Paint();
	private GestureDetector gestures;
	private ZoomControls zoomControls;

	// The centre as a fraction of the Mercator world (0..1 from west and from north).
	private volatile double centerX = 0.5;
	private volatile double centerY = 0.5;
	private volatile int zoom = MIN_ZOOM;
	// A zoomToSpan asked for before the view had a size, applied on the first layout.
	private int pendingLatSpan = -1;
	private int pendingLonSpan = -1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setClickable(true);
		gridPaint.setColor(Color.rgb(200, 196, 184));
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				GeoPoint point = projection.fromPixels((int) e.getX(), (int) e.getY());
				Overlay[] layers = overlays.toArray(new Overlay[0]);
				for (int i = layers.length - 1; i >= 0; i--) {
					if (layers[i].onTap(point, MapView.this)) {
						return true;
					}
				}
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				double world = worldSize(zoom);
				centerX += distanceX / world;
				centerY = Math.max(0, Math.min(1, centerY + distanceY / world));
				refresh();
				return true;
			}
		});
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/**
	 * Shows (or removes) +/- zoom buttons at the bottom of the map.
	 */
	public void setBuiltInZoomControls(boolean on) {
		if (on && zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					zoomTo(zoom + 1);
				}
			});
			zoomControls.setOnZoomOutClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					zoomTo(zoom - 1);
				}
			});
			addView(zoomControls);
		}
		else if (!on && zoomControls != null) {
			removeView(zoomControls);
			zoomControls = null;
		}
	}

	void moveTo(GeoPoint point) {
		centerX = toX(point.getLongitudeE6());
		centerY = toY(point.getLatitudeE6());
		refresh();
	}

	int zoomTo(int level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		pendingLatSpan = -1;
		refresh();
		return zoom;
	}

	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (getWidth() == 0 || getHeight() == 0) {
			pendingLatSpan = latSpanE6;
			pendingLonSpan = lonSpanE6;
			return;
		}
		int level = MAX_ZOOM;
		while (level > MIN_ZOOM && (latitudeSpan(level) < latSpanE6 || longitudeSpan(level) < lonSpanE6)) {
			level--;
		}
		zoomTo(level);
	}

	// Callers move the map from worker threads too (MyLocationOverlay.runOnFirstFix).
	private void refresh() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			requestLayout();
			invalidate();
		}
		else {
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
					invalidate();
				}
			});
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pendingLatSpan >= 0 && w > 0 && h > 0) {
			zoomToSpan(pendingLatSpan, pendingLonSpan);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point pixel = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = 0;
			int top = 0;
			if (child == zoomControls) {
				left = (getWidth() - w) / 2;
				top = getHeight() - h;
			}
			else if (child.getLayoutParams() instanceof LayoutParams
					&& ((LayoutParams) child.getLayoutParams()).point != null) {
				LayoutParams params = (LayoutParams) child.getLayoutParams();
				projection.toPixels(params.point, pixel);
				int horizontal = params.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
				int vertical = params.alignment & Gravity.VERTICAL_GRAVITY_MASK;
				left = pixel.x - (horizontal == Gravity.CENTER_HORIZONTAL ? w / 2 : horizontal == Gravity.RIGHT ? w : 0);
				top = pixel.y - (vertical == Gravity.CENTER_VERTICAL ? h / 2 : vertical == Gravity.BOTTOM ? h : 0);
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(232, 228, 216));
		// Tile borders, so panning and zooming show.
		double world = worldSize(zoom);
		float startX = (float) ((getWidth() / 2.0 - centerX * world) % TILE_SIZE);
		float startY = (float) ((getHeight() / 2.0 - centerY * world) % TILE_SIZE);
		for (float x = startX; x < getWidth(); x += TILE_SIZE) {
			canvas.drawLine(x, 0, x, getHeight(), gridPaint);
		}
		for (float y = startY; y < getHeight(); y += TILE_SIZE) {
			canvas.drawLine(0, y, getWidth(), y, gridPaint);
		}
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Overlay[] layers = overlays.toArray(new Overlay[0]);
		for (int i = layers.length - 1; i >= 0; i--) {
			if (layers[i].onTouchEvent(event, this)) {
				return true;
			}
		}
		return gestures.onTouchEvent(event);
	}

	private static double worldSize(int level) {
		return TILE_SIZE * (double) (1L << level);
	}

	private static double toX(int lonE6) {
		return (lonE6 / 1E6 + 180) / 360;
	}

	private static double toY(int latE6) {
		double sin = Math.sin(Math.toRadians(latE6 / 1E6));
		sin = Math.max(-0.9999, Math.min(0.9999, sin));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static int toLonE6(double x) {
		return (int) Math.round((x * 360 - 180) * 1E6);
	}

	private static int toLatE6(double y) {
		return (int) Math.round(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))) * 1E6);
	}

	// Latitude span shown at the zoom level, top edge to bottom edge, in microdegrees.
	private int latitudeSpan(int level) {
		double half = getHeight() / 2.0 / worldSize(level);
		return toLatE6(centerY - half) - toLatE6(centerY + half);
	}

	private int longitudeSpan(int level) {
		return (int) Math.min(Integer.MAX_VALUE, getWidth() / worldSize(level) * 360E6);
	}

	private class MercatorProjection implements Projection {

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double world = worldSize(zoom);
			out.x = (int) Math.round((toX(in.getLongitudeE6()) - centerX) * world + getWidth() / 2.0);
			out.y = (int) Math.round((toY(in.getLatitudeE6()) - centerY) * world + getHeight() / 2.0);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double world = worldSize(zoom);
			return new GeoPoint(toLatE6(centerY + (y - getHeight() / 2.0) / world),
					toLonE6(centerX + (x - getWidth() / 2.0) / world));
		}

		@Override
		public float metersToEquatorPixels(float meters) {
			return (float) (meters / EQUATOR_METERS * worldSize(zoom));
		}
	}

	/**
	 * Places a child view at a point of the map; alignment (Gravity bits) says which side of the
	 * view sits on the point, e.g. BOTTOM_CENTER for a balloon above a marker.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
