package it.codegen.mobile.dialogtraveller.objects;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import it.codegen.mobile.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;

/**
 * A class to implement the ballons tap listener for the hotspots.
 */
public class HotspotsOverlay extends BalloonItemizedOverlay<OverlayItem>{

	/**
	 * The array to hold all overlays.
	 */
	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();
	/**
	 * Ballons click listener.
	 */
	private BaloonClickListener listener = null;

	/**
	 * A constructor.
	 * 
	 * @param defaultMarker The default markers.
	 * @param mapView The mapView to bind the markers.
	 */
	public HotspotsOverlay(Drawable defaultMarker, MapView mapView) {
		super(boundCenter(defaultMarker), mapView);
		// Populated at once, so the overlay is in a valid state while it is still empty.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return m_overlays.get(i);
	}

	@Override
	public int size() {
		return m_overlays.size();
	}

	/**
	 * Add an Overlay Item for the new hotspots.
	 * @param overlay
	 */
	public void addOverlay(OverlayItem overlay) {
		m_overlays.add(overlay);
		// Each add repopulates, so the new item shows immediately. Adding n items triggers n
		// repopulations.
		populate();
	}

	/**
	 * Sets Hotspots balloons click listener.
	 * 
	 * @param list The click listener.
	 */
	public void setBaloonClickListener(BaloonClickListener list){
		listener = list;
	}

	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {

		if(listener != null){
			listener.onBaloonClicked(index);
		}

		// The tap counts as handled even when no listener is set.
		return true;
	}

	public interface BaloonClickListener{

		public void onBaloonClicked(int index);

	}
}
