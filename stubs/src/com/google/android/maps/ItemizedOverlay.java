/*
 * Stand-in for Google Maps v1 (com.google.android.maps.ItemizedOverlay), which no registry serves.
 * The item logic is real: populate() takes the items from size()/createItem(int), getItem reads
 * them back, a tap on the map is hit-tested against the marker bounds around each item's pixel
 * (topmost, i.e. last, item first) and handed to onTap(int); the last focused index is kept. Each
 * item is drawn as the default marker placed by its bounds (boundCenter).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private int lastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads every item again from the subclass; call after each change to the items. The focus
	 * is cleared, since the items may have changed.
	 */
	protected final void populate() {
		items.clear();
		int count = size();
		for (int i = 0; i < count; i++) {
			items.add(createItem(i));
		}
		lastFocusedIndex = -1;
	}

	public Item getItem(int position) {
		return items.get(position);
	}

	/**
	 * Gives the item the focus: its index becomes the last focused index.
	 */
	public void setFocus(Item item) {
		lastFocusedIndex = items.indexOf(item);
	}

	protected int getLastFocusedIndex() {
		return lastFocusedIndex;
	}

	/**
	 * A tap on the item at the index; false (not handled) unless a subclass says otherwise.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point pixel = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			projection.toPixels(item.getPoint(), pixel);
			if (hitTest(item, defaultMarker, tap.x - pixel.x, tap.y - pixel.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	/**
	 * True when the offset from the item's pixel falls inside the marker's bounds.
	 */
	protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
		return marker.getBounds().contains(hitX, hitY);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point pixel = new Point();
		for (Item item : items) {
			projection.toPixels(item.getPoint(), pixel);
			canvas.save();
			canvas.translate(pixel.x, pixel.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Sets the bounds so that the centre of the marker sits on the item's point.
	 */
	protected static Drawable boundCenter(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
		return marker;
	}
}
