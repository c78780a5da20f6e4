package it.codegen.mobile.dialogtraveller.objects;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import it.codegen.mobile.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;

/**
 * A class to implement the ballons tap listener for the hotspots.
 */
public class DialogHotspotsOverlay extends BalloonItemizedOverlay<OverlayItem>{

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
    public DialogHotspotsOverlay(Drawable defaultMarker, MapView mapView) {
            // boundCenter sets the marker bounds so that its center sits on the item's point.
            super(boundCenter(defaultMarker), mapView);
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
     * Add an overlay to overlays.
     * 
     * @param overlay The new overlay to be added.
     */
    public void addOverlay(OverlayItem overlay) {
            // Unlike HotspotsOverlay, adding does not call populate. Call populateNow after
            // adding, or the new items are not drawn.
            m_overlays.add(overlay);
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
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            // Only the non-shadow pass is drawn, so markers have no shadow.
            if (!shadow) {
                    super.draw(canvas, mapView, false);
            }
    }

	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		
		if(listener != null){
			listener.onBaloonClicked(index);
		}
		
		// The tap counts as handled even when no listener is set.
		return true;
	}
	
	/*
	 * Public method to populate the ItemizedOverlay now (again).
	 */
	public void populateNow(){
		// Exposes populate, which is protected in ItemizedOverlay, so callers can refresh after
		// adding items.
		populate();
	}
    
	/**
	 * Interface for when user tap on a ballons it fires an event 
	 * and will give its index.
	 */
	public interface BaloonClickListener{
		
		public void onBaloonClicked(int index);
		
	}
}
