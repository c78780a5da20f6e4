/*
 * Shows search result markers on a map with balloon pop-ups. Each addOverlay appends an item and
 * calls populate, which reads items back through createItem by index. A balloon tap passes its
 * index to the listener, if one is set.
 */
package it.codegen.mobile.dialogtraveller.objects;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import it.codegen.mobile.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;

public class SearchResultOverlay extends
		BalloonItemizedOverlay<OverlayItem> {
	
	public  interface BaloonClickListener{
		void onBaloonClicked(int index);
	}
	
	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();
	
	private BaloonClickListener listener = null;

	public SearchResultOverlay(Drawable defaultMarker,
			MapView mapview) {
		// boundCenter anchors the marker image at its center; populate runs once here while the
		// list is still empty.
		super(boundCenter(defaultMarker), mapview);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return m_overlays.get(i);
	}


	public int size() {
		return m_overlays.size();
	}

	public void addOverlay(OverlayItem overlay) {
		m_overlays.add(overlay);
		populate();
	}

	public void setBaloonClickListener(BaloonClickListener list){
		this.listener = list;
	}
	
	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		if(listener!=null)
			listener.onBaloonClicked(index);
		// Reports the tap as handled even when no listener is set.
		return true;
	}
}
