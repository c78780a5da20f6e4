/*
 * Loads the hotspot list from the server on a worker thread and turns each JSON marker into a
 * HotspotItem. Control returns to the main thread through two Handlers: on success they build the
 * list adapter and the map overlay, and on failure they show a toast and close the screen. The
 * screen is split into a map above, a list below and an expander bar between them, and setHeights
 * fixes their sizes once the layout is measured. upPressed and downPressed expand the list or the
 * map to fill the container, and the two slided flags record which one is expanded. List taps and
 * balloon taps both rely on list position i matching overlay item i.
 */
package it.codegen.mobile.dialogtraveller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import it.codegen.mobile.dialogtraveller.adapters.HotspotListAdapter;
import it.codegen.mobile.dialogtraveller.animations.DropDownAnimDouble;
import it.codegen.mobile.dialogtraveller.objects.HotspotItem;
import it.codegen.mobile.dialogtraveller.objects.HotspotsOverlay;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.GetJason;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class Hotspots_activity extends MATABaseActivity{
	
	private LinearLayout hotspotsMapContainer;
	private LinearLayout hotspotsListContainer;
	private RelativeLayout hotspotsContainer;
	private LinearLayout hotspotsExpander;
	/**
	 * True while the map or the list is expanded over the whole container. downPressed and
	 * upPressed flip these flags and read them to choose the next animation's direction.
	 */
	private boolean isMapSlided = false;
	private boolean isListSlided = false;
	private ListView hotspotListView;
	private List<HotspotItem> hotspotItems;
	private HotspotListAdapter adapter;
	private RelativeLayout arrowContainer;
	private ImageView topArrow;
	private ImageView bottomArrow;
	private ProgressDialog progressDialog;
	private Handler successHandler;
	private Handler errorHandler;

	private MapView mapView;
	private HotspotsOverlay hotspotOverlay;
	/**
	 * mapHeight and listheight are the collapsed heights in pixels set by setHeights; the collapse
	 * animations return to these values.
	 */
	private int mapHeight;

	private int listheight;

	private Context mContext;
	private LinearLayout topShadow;
	private LinearLayout bottomShadow;
	
	/**
	 * Bounds of the counted hotspots in microdegrees. They start inverted so that the first
	 * counted point sets both ends. initMap narrows them and fitMaptoPoints reads them. If no
	 * point is counted, they keep these starting values.
	 */
	private int minLatitude = 81000000;
	private int maxLatitude = -81000000;
	private int minLongitude = 181000000;
	private int maxLongitude = -181000000;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotspots);
		
		hotspotsListContainer = ((LinearLayout)findViewById(R.id.hotspots_list_container));
		hotspotsMapContainer = ((LinearLayout)findViewById(R.id.hotspots_map_container));
		hotspotsContainer = ((RelativeLayout)findViewById(R.id.hotspot_container));
		hotspotListView = ((ListView)findViewById(R.id.hotspots_listview));
		hotspotsExpander = ((LinearLayout)findViewById(R.id.hotspots_expander));
		
		mapView = (MapView) findViewById(R.id.hotspots_map_mapview); 
		arrowContainer = (RelativeLayout) findViewById(R.id.hotspots_arrow_container);
		topArrow = (ImageView)findViewById(R.id.slider_top);
		bottomArrow = (ImageView)findViewById(R.id.slider_bottom);
		topShadow = (LinearLayout) findViewById(R.id.hotspots_arrow_container_top_shadow);
		bottomShadow = (LinearLayout) findViewById(R.id.hotspots_arrow_container_bottom_shadow);

		
		hotspotItems = new ArrayList<HotspotItem>();
		
		mContext = this;
	
		
		// Heights read before the first layout pass are zero, so setHeights is queued to run after
		// the container has been measured.
		hotspotsContainer.post(new Runnable() {
			
			public void run() {
				setHeights();		
			}
		});
		
		// Both Handlers are created here on the main thread, so messages sent from the loading
		// thread run their handleMessage there, where views may be touched. They must exist before
		// createItems starts that thread at the end of onCreate.
		successHandler = new Handler () {
            @Override
            public void handleMessage(final Message msg) {
            	progressDialog.dismiss();
            	// The worker thread filled hotspotItems; this code reads the list only after the
            	// success message, once loading has finished.
            	adapter = new HotspotListAdapter(mContext, R.layout.hostspost_list_item, hotspotItems);
            	hotspotListView.setAdapter(adapter);
            	
            	initMap();
            }
        };
        errorHandler = new Handler () {
            @Override
            public void handleMessage(Message msg) {
            	progressDialog.dismiss();
            	
            	ToastFactory.createToast(getApplicationContext(),
						"Sorry! Could not load Attractions",
						ToastFactory.TOAST_TYPE_ERROR);
            	Hotspots_activity.this.finish();
            	
            }
        };
        
       
		hotspotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				try {
					// If the list is expanded, it collapses first. The throwaway View carries the
					// item's GeoPoint as its tag, so upPressed can centre the map on it when the
					// animation ends.
					if(isListSlided){
						final View v = new View(mContext);
						v.setTag(hotspotOverlay.getItem(position).getPoint());
						upPressed(v);
					}
					// Tapping the item that is already focused does nothing more. Otherwise the
					// map is fitted to all points, then the item is focused, centred and zoomed in
					// three steps. Any exception is printed and the tap is ignored.
					if(position != hotspotOverlay.getLastFocusedIndex()){
						fitMaptoPoints();
						hotspotOverlay.onTap(position);
						mapView.getController().animateTo(hotspotOverlay.getItem(position).getPoint());
						mapView.getController().zoomIn();
						mapView.getController().zoomIn();
						mapView.getController().zoomIn();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
        createItems();
		
	}
	
	/**
	 * Shows a progress dialog and fetches the list on a new thread. The response is one JSON
	 * object whose values each hold a "marker" object with @-prefixed fields, visited in the order
	 * the key iterator gives.
	 */
	private void createItems(){
		progressDialog = ProgressDialog.show(this, "", "Loading Hotspots...");
		Thread thread = new Thread(new Runnable() {
		      public void run(){
		    	  GetJason jsonLoader = new GetJason();
		    	  String dataUrl = Constants.BASE_URL+Constants.HOTSPOT_LIST_URL;
		    	  String jsonString;
			    	try {						
						jsonString = jsonLoader.GetJason(dataUrl);
						JSONObject hotspotsListJSON = new JSONObject(jsonString);
						Iterator<String> keys = hotspotsListJSON.keys();
						while(keys.hasNext()){
							// A marker that lacks @name, @nid, @tid, @lat or @lng throws from
							// getString and is skipped on its own; the other markers still load.
							try{
								String currentKey = keys.next();
								
								JSONObject item = hotspotsListJSON.getJSONObject(currentKey).getJSONObject("marker");
								HotspotItem hotspoItem = new HotspotItem();
								hotspoItem.setName(item.getString("@name"));
								hotspoItem.setId(item.getString("@nid"));
								hotspoItem.setTid(item.getString("@tid"));

								hotspoItem.setLatitude(item.getString("@lat"));
								hotspoItem.setLongitude(item.getString("@lng"));
								// Optional fields get defaults: "No Description" for the text, and
								// an empty string for the thumbnail and the body images.
								if(item.has("@tcontent")){
									hotspoItem.setDescription(item.getString("@tcontent").trim());
								}else{
									hotspoItem.setDescription("No Description");
								}
								if(item.has("@image")){
									hotspoItem.setThumbPath(item.getString("@image"));
								}else{
									hotspoItem.setThumbPath("");
								}
								if(item.has("@body_images")){
									hotspoItem.setImages(item.getString("@body_images"));
								}else{
									hotspoItem.setImages("");
								}
								hotspotItems.add(hotspoItem);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						// Success is sent even when every marker was skipped, which gives an empty
						// list and an empty map.
						successHandler.sendEmptyMessage(0);
					} catch (Exception e) {
						errorHandler.sendEmptyMessage(0);
						
					}
		      }
		    });
		    thread.start();
	}
	
	/**
	 * Splits the container: the map gets 60% of its height less half the expander, and the list
	 * gets the rest less the whole expander. With a 1000 px container and a 60 px expander:
	 * expanderHeight is 30, the map is 600-30=570 and the list is 1000-570-60=370, so
	 * 570+60+370=1000.
	 */
	private void setHeights(){
		int expanderHeight = hotspotsExpander.getHeight()/2;
		int totalHeight = hotspotsContainer.getHeight();
		mapHeight =  (int) (totalHeight * 0.6) - expanderHeight;
		listheight = totalHeight - mapHeight - expanderHeight*2;

		hotspotsMapContainer.getLayoutParams().height = mapHeight;
		hotspotsListContainer.getLayoutParams().height = listheight;
		
		RelativeLayout.LayoutParams lp_expander = (RelativeLayout.LayoutParams) hotspotsExpander.getLayoutParams();
		// The top margin places the expander just below the map, and it is raised above both
		// containers.
		lp_expander.topMargin = mapHeight;
		hotspotsExpander.setLayoutParams(lp_expander);
		hotspotsContainer.bringChildToFront(hotspotsExpander);

	}
	
	/**
	 * Toggles the list. When the list is expanded, it animates back to listheight over 400 ms,
	 * then restores the middle arrow state and centres the map on the GeoPoint in v's tag. A tag
	 * that is not a GeoPoint makes the cast throw, and that exception is caught.
	 */
	public void upPressed(final View v){
		if(isListSlided){
			DropDownAnimDouble dropAnime = new DropDownAnimDouble(hotspotsListContainer, hotspotsExpander, listheight, false, false, hotspotsContainer.getHeight());
			dropAnime.setDuration(400);
			hotspotsListContainer.startAnimation(dropAnime);
			hotspotsExpander.bringToFront();
			isListSlided = false;
			dropAnime.setAnimationListener(new Animation.AnimationListener() {
				
				public void onAnimationStart(Animation animation) {}
				
				public void onAnimationRepeat(Animation animation) {}
				
				public void onAnimationEnd(Animation animation) {	
					showMiddle();
					try{
						GeoPoint point = (GeoPoint)(v.getTag());
						mapView.getController().animateTo(point);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}else{
			
			// Expanding leaves room for the expander plus 5 px: with a 1000 px container and a 60
			// px expander, the list grows to 935 px.
			int bottomMargin = hotspotsExpander.getHeight()+5;
			DropDownAnimDouble dropAnime = new DropDownAnimDouble(hotspotsListContainer, hotspotsExpander, hotspotsContainer.getHeight()-bottomMargin, true, false, hotspotsContainer.getHeight());
			dropAnime.setDuration(400);
			hotspotsListContainer.startAnimation(dropAnime);
			hotspotsListContainer.bringToFront();
			isListSlided = true;
			hideTopArrow();
			
		}
		
		
	}	

	/**
	 * Works like upPressed but for the map, with 300 ms animations and no recentring after the
	 * collapse.
	 */
	public void downPressed(View v){
		if(isMapSlided){
			DropDownAnimDouble dropAnime = new DropDownAnimDouble(hotspotsMapContainer, hotspotsExpander, mapHeight, false, true, hotspotsContainer.getHeight());
			dropAnime.setDuration(300);
			hotspotsMapContainer.startAnimation(dropAnime);
			hotspotsExpander.bringToFront();
			isMapSlided = false;
			dropAnime.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				
				public void onAnimationRepeat(Animation animation) {}
				
				public void onAnimationEnd(Animation animation) {	
					showMiddle();
				}
			});	
		}else{
			int bottomMargin = hotspotsExpander.getHeight()+5;
			DropDownAnimDouble dropAnime = new DropDownAnimDouble(hotspotsMapContainer, hotspotsExpander, hotspotsContainer.getHeight()-bottomMargin, true, true, hotspotsContainer.getHeight());
			dropAnime.setDuration(300);
			hotspotsMapContainer.startAnimation(dropAnime);
			hotspotsMapContainer.bringToFront();
			isMapSlided = true;
			hideBottomArrow();
		}

	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// Backing out while the list is loading dismisses the dialog and finishes the screen; the
		// back press still reaches super.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
			finish();
		}
		super.onBackPressed();
	}
	
	
	/**
	 * Builds one overlay item per hotspot in list order, so overlay index i is hotspotItems index
	 * i. The list click listener and the balloon listener both depend on this.
	 */
	private void initMap(){
		Drawable marker = getResources().getDrawable(R.drawable.pin_hotspots);

		hotspotOverlay = new HotspotsOverlay(marker, mapView);					

		for (int i = 0; i < hotspotItems.size(); i++) {
			HotspotItem item = hotspotItems.get(i);
			// Degrees become integer microdegrees, truncated toward zero: 6.9271 becomes 6927100.
			int lat = (int) (item.getLatitude() * 1E6);
			int lng = (int) (item.getLongitude() * 1E6);				
			GeoPoint point = new GeoPoint(lat, lng);
			OverlayItem overlayItem = new OverlayItem(point, item.getName(), item.getDescription());
			hotspotOverlay.addOverlay(overlayItem);
			// points at exactly 0,0 are treated as missing and left out of the bounds
			if (lat != 0 && lng != 0) {
				minLatitude = minLatitude > lat ? lat : minLatitude;
				maxLatitude = maxLatitude < lat ? lat : maxLatitude;
				minLongitude = minLongitude > lng ? lng : minLongitude;
				maxLongitude = maxLongitude < lng ? lng : maxLongitude;
			}
		}
		// Earlier overlays are cleared so only this one is drawn, and invalidate forces a redraw.
		List<Overlay> overlays = mapView.getOverlays();
		overlays.clear();
		overlays.add(hotspotOverlay);
		mapView.invalidate();
		
		fitMaptoPoints();	
		
		hotspotOverlay.setBaloonClickListener(new HotspotsOverlay.BaloonClickListener() {
			public void onBaloonClicked(int position) {
				Intent intent = new Intent(Hotspots_activity.this, HotspotDetailActivity2.class);
				// The tapped hotspot goes to the detail screen as the "hotspot" extra, so
				// HotspotItem must be a type putExtra accepts, such as Serializable or Parcelable.
				intent.putExtra("hotspot", hotspotItems.get(position));
				startActivity(intent);
			}
		});
	
	}
	
	
	/**
	 * Zooms to the span of the bounds and centres on their midpoint using integer division. For
	 * example, latitudes from 6900000 to 7300000 give a span of 400000 and a centre of 7100000.
	 */
	private void fitMaptoPoints() {
			MapController mMapController = mapView.getController(); 
			
			mMapController.zoomToSpan(maxLatitude - minLatitude, maxLongitude - minLongitude ); 
	
			mMapController.animateTo(new GeoPoint((maxLatitude+minLatitude)/2,(maxLongitude+minLongitude)/2));		
	}
		
	
	/**
	 * List expanded: only the top arrow shows, set to the right_down image, with the bottom shadow
	 * visible and a transparent bar.
	 */
	private void hideTopArrow(){
		topShadow.setVisibility(View.GONE);
		bottomShadow.setVisibility(View.VISIBLE);
		bottomArrow.setVisibility(View.GONE);
		topArrow.setVisibility(View.VISIBLE);
		topArrow.setImageResource(R.drawable.right_down);
		arrowContainer.setBackgroundColor(Color.TRANSPARENT);
		
	}
	
	/**
	 * Map expanded: only the bottom arrow shows, set to the left_up image, with the top shadow
	 * visible and a transparent bar.
	 */
	private void hideBottomArrow(){
		topShadow.setVisibility(View.VISIBLE);
		bottomShadow.setVisibility(View.GONE);
		bottomArrow.setVisibility(View.VISIBLE);
		topArrow.setVisibility(View.GONE);
		bottomArrow.setImageResource(R.drawable.left_up);
		arrowContainer.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Neither pane expanded: both arrows and both shadows show on the coloured bar, with their
	 * resting images.
	 */
	private void showMiddle(){
		topShadow.setVisibility(View.VISIBLE);
		bottomShadow.setVisibility(View.VISIBLE);
		bottomArrow.setVisibility(View.VISIBLE);
		topArrow.setVisibility(View.VISIBLE);
		arrowContainer.setBackgroundColor(Color.parseColor("#722671"));
		bottomArrow.setImageResource(R.drawable.left_down);
		topArrow.setImageResource(R.drawable.right_up);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking starts here and stops in onStop, so each visible period is reported.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		// A load still running reports to this screen's handlers after it is gone; its dialog
		// goes with the screen, so that the later dismiss does nothing.
		progressDialog.dismiss();
		super.onDestroy();
	}
	
}
