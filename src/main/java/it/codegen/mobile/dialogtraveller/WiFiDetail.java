/*
 * Shows one Wi-Fi hotspot on a map. It reads a name and coordinates from the intent extras and
 * uses the name as the screen title. When the coordinates are present, it places a single marker,
 * then zooms to level 14 and pans to it.
 */
package it.codegen.mobile.dialogtraveller;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import it.codegen.mobile.dialogtraveller.objects.HotspotsOverlay;

import java.util.List;

public class WiFiDetail extends SherlockMapActivity {

	private MapView mapView;

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
        setContentView(R.layout.wifi_dialog);
        
        mapView = (MapView) findViewById(R.id.wifi_dt_mapview);
        
       double latitude = getIntent().getExtras().getDouble("latitude");
		double longitude = getIntent().getExtras().getDouble("longitude");
		String name = getIntent().getExtras().getString("name");
        
        setTitle(name);
        
        // A value of -1 in either coordinate means no position, so the map opens without a marker.
        if(latitude != -1 && longitude != -1){
			showLocation(name, latitude, longitude);
		}
	}
	
	public void closeWindow(View v){
		finish();
	}
	
	private void showLocation(String name,double lati, double longi){
		Drawable mapMarker = getResources().getDrawable(R.drawable.dialog_wifi_pin);
		HotspotsOverlay hotspotOverlay = new HotspotsOverlay(mapMarker, mapView);
		
		// GeoPoint takes integer microdegrees, and the cast truncates; for example 6.9271 becomes
		// 6927100.
		int latitude = (int) (lati * 1E6);
		int longitude = (int) (longi * 1E6);		
		GeoPoint point = new GeoPoint(latitude, longitude);
		
		OverlayItem overlayItem = new OverlayItem(point, name, "");
		hotspotOverlay.addOverlay(overlayItem);
		
		List<Overlay> overlays = mapView.getOverlays();
		// Clearing first leaves the hotspot as the only overlay on the map.
		overlays.clear();		
		hotspotOverlay.onTap(0);
		overlays.add(hotspotOverlay);
		
		mapView.invalidate();
		
		mapView.getController().setZoom(14);
		mapView.getController().animateTo(point);
	}



   
}
