package it.codegen.mobile.mapviewballoons;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

/**
 * An ItemizedOverlay that shows a balloon (BalloonOverlayView) above the tapped item. The balloon
 * is a child view of the MapView placed at the item's point; tapping its body calls
 * onBalloonTap(index, item), its close button hides it. Opening a balloon hides the balloons of the
 * other balloon overlays on the map, and a map tap that hits no item of this overlay hides its
 * balloon.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private final MapView mapView;
	private final int balloonBottomOffset;
	private BalloonOverlayView<Item> balloonView;
	private Item currentFocusedItem;
	private int currentFocusedIndex;

	/**
	 * The marker's bounds must be set (boundCenter / boundCenterBottom): the balloon sits on top of
	 * the marker.
	 */
	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
		balloonBottomOffset = -defaultMarker.getBounds().top;
	}

	/**
	 * A tap on the balloon of the item; true when handled.
	 */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	/**
	 * Focuses the item at the index and opens its balloon.
	 */
	@Override
	public final boolean onTap(int index) {
		currentFocusedIndex = index;
		currentFocusedItem = getItem(index);
		setFocus(currentFocusedItem);
		showBalloon();
		return true;
	}

	@Override
	public int getLastFocusedIndex() {
		return super.getLastFocusedIndex();
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		boolean handled = super.onTap(p, mapView);
		if (!handled) {
			hideBalloon();
		}
		return handled;
	}

	/**
	 * Hides this overlay's balloon and those of the other balloon overlays on the map.
	 */
	public void hideAllBalloons() {
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay instanceof BalloonItemizedOverlay) {
				((BalloonItemizedOverlay<?>) overlay).hideBalloon();
			}
		}
		hideBalloon();
	}

	private void hideBalloon() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
	}

	private void showBalloon() {
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay != this && overlay instanceof BalloonItemizedOverlay) {
				((BalloonItemizedOverlay<?>) overlay).hideBalloon();
			}
		}
		MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, currentFocusedItem.getPoint(), MapView.LayoutParams.BOTTOM_CENTER);
		if (balloonView == null) {
			balloonView = new BalloonOverlayView<Item>(mapView.getContext(), balloonBottomOffset);
			balloonView.findViewById(R.id.balloon_inner_layout).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBalloonTap(currentFocusedIndex, currentFocusedItem);
				}
			});
			balloonView.findViewById(R.id.balloon_close).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hideBalloon();
				}
			});
			mapView.addView(balloonView, params);
		} else {
			balloonView.setLayoutParams(params);
		}
		balloonView.setData(currentFocusedItem);
		balloonView.setVisibility(View.VISIBLE);
	}
}
