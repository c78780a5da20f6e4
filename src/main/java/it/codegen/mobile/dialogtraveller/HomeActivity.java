/*
 * Home screen that shows the user's position on a map, with a looked-up street address, above a
 * dock of buttons that open the other screens. onCreate binds the views and posts setHeights so
 * the sizing waits for the first layout pass. It then configures the shared ImageLoader and calls
 * showUserLocationOnMap. The overlay's first-fix callback schedules the zoom steps, pans, reverse
 * geocodes, stores the result in addressTitle and adressContent, and posts a runnable that copies
 * both into the text views. onResume and onPause switch location updates on and off, and
 * dropDownMap uses isSlided to toggle the map between its normal and expanded heights.
 */
package it.codegen.mobile.dialogtraveller;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import it.codegen.mobile.dialogtraveller.animations.DropDownAnim;
import it.codegen.mobile.dialogtraveller.util.FontUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class HomeActivity extends SherlockMapActivity {

    private MapView mapView;
    private MyLocationOverlay currentLocationoverlay;
    private TextView addressTitleTV;
    private TextView addressContentTV;
    private Handler zoomLevelHandler;
    private LinearLayout mapViewContainer;
    private RelativeLayout homeContainer;
    private LinearLayout applicationContainer;
    private ImageView slider;
    /**
     * Shown when no address can be found; the first-fix callback overwrites it and the text views
     * only receive it after that callback posts.
     */
    private String addressTitle="Address not Available";
    private String adressContent="";
    private View shadowView;
    /**
     * False while the map has the height set by setHeights; true while it is stretched to nearly
     * the whole container.
     */
    private boolean isSlided=false;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or every lookup returns
        // null.
        setContentView(R.layout.activity_homes);

        mapView = (MapView) findViewById(R.id.home_map_mapview);
        addressTitleTV = (TextView) findViewById(R.id.home_map_address_text);
        addressContentTV = (TextView) findViewById(R.id.home_map_address_sub_text);
        mapViewContainer = (LinearLayout) findViewById(R.id.home_map_container);
        homeContainer = (RelativeLayout) findViewById(R.id.home_app_container);
        applicationContainer = (LinearLayout) findViewById(R.id.home_application_container);
        slider = (ImageView) findViewById(R.id.home_slider);
        shadowView =  findViewById(R.id.home_map_shadow);
        
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        
        /** Set the map relative sizes
         *  
         */
        homeContainer.post(new Runnable() {

            // Runs after the container has been measured; calling setHeights directly in onCreate
            // would read a height of 0 and collapse both areas.
            public void run() {
                setHeights();

            }
        });
        
        /*** Universal Image Loader **/
        File cacheDir = StorageUtils.getCacheDirectory(this);
        // Four loader threads, a 2 MB memory cache that evicts the least used images, a disk cache
        // without size limit in the app cache directory, and downloads that give up after 5000 ms
        // to connect or 20000 ms to read.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(4)
                .threadPriority(4)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                .discCache(new UnlimitedDiscCache(cacheDir))
                .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(this, 5 * 1000, 20 * 1000))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .writeDebugLogs()
                .build();

        // getInstance returns one loader for the whole process, so this configuration affects
        // every screen that uses it.
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        
        /** Show the current user location
         */
        showUserLocationOnMap();
        
    }

    @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this answer; false reports that no route is drawn on the map.
        return false;
    }
    
    /**
     * Show the user location on the map:
     * on the first fix the map zooms in step by step, then the location is reverse geocoded
     */
    private void showUserLocationOnMap(){
         
         currentLocationoverlay = new MyLocationOverlay(this, mapView);
         mapView.getOverlays().add(currentLocationoverlay);
         mapView.postInvalidate();
         // Starts at level 12 so the first-fix callback has room to zoom in step by step.
         mapView.getController().setZoom(12);
         // Both handlers are created on the thread that runs onCreate, so the runnables posted to
         // them later execute there, whatever thread delivers the fix.
         zoomLevelHandler = new Handler();
         final Handler showTexts = new Handler();
         final Context activity = this;
         currentLocationoverlay.runOnFirstFix(new Runnable() {

             public void run() {
                 GeoPoint geopoint = currentLocationoverlay.getMyLocation();
                 // The level is read at fix time. From 12 to 17 this posts five zoomIn steps at 0,
                 // 200, 400, 600 and 800 ms; at 17 or above the loop posts none.
                 int initialLevel = mapView.getZoomLevel();
                 int endLevel = 17;
                 long delay =0;
                 for (int i = initialLevel;i<endLevel;i++){
                    zoomLevelHandler.postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            mapView.getController().zoomIn();
                            
                        }
                     }, delay);
                    
                    // Spacing of 200 ms makes each zoom step visible instead of jumping straight
                    // to the final level.
                    delay+=200;

                 }
                 //finally go to the location found
                 mapView.getController().animateTo(geopoint);
                 Geocoder geoCoder = new Geocoder(activity);
                 try {
                    // Cleared first so a successful lookup never appends to content left over from
                    // earlier.
                    addressTitle = "";
                    adressContent = "";
                    // The E6 coordinates are integer microdegrees, so dividing by 1E6 gives
                    // degrees: 45123456 becomes 45.123456. Only one result is requested, and the
                    // call blocks until the lookup returns.
                    List<Address> addressList = geoCoder.getFromLocation((double)geopoint.getLatitudeE6()/(1E6),(double)geopoint.getLongitudeE6()/(1E6), 1);
                    // Address line 0 becomes the title. Every later line is appended to the
                    // content, each followed by ", ". For lines "A", "B", "C", the title is "A"
                    // and the content is "B, C, ". No address for the fix (at sea, for example)
                    // gives the placeholder title.
                    if(addressList==null || addressList.isEmpty()){
                       addressTitle = "Address not Available";
                    }
                    else{
                       // An address with no lines reports a maximum index of -1, so the loop body
                       // never runs and the title stays as reset above.
                       for(int i=0;i<=addressList.get(0).getMaxAddressLineIndex();i++){
                          if(i==0){
                              addressTitle = addressList.get(0).getAddressLine(i);
                          }
                          else{
                              adressContent =adressContent+ addressList.get(0).getAddressLine(i)+", ";
                          }
                       }
                    }
                    
                } catch (IOException e) {
                    // A failed lookup, for instance without a network, falls back to the
                    // placeholder title and an empty subtitle.
                    addressTitle = "Address not Available";
                    adressContent ="";
                    e.printStackTrace();
                }
                 
                 // Only this posted runnable touches the text views, and it reads the fields after
                 // the lookup above has finished writing them.
                 showTexts.post(new Runnable() {
                     
                     @Override
                     public void run() {
                        addressTitleTV.setText(addressTitle);
                        addressContentTV.setText(adressContent);
                         
                     }
                 });
                 
                 
             }
         });
    }
    
    
    /**
     * locate user current position animating the mapview to which the user location
     * @param v the button pressed
     */
    public void goToMyLocation(View v){
        // getMyLocation gives null before the first fix, so the check turns an early tap into a
        // no-op. The view argument is never read, which lets the menu pass null.
        GeoPoint currentLocation = currentLocationoverlay.getMyLocation();
        if (currentLocation != null) {
            mapView.getController().animateTo(currentLocation);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (currentLocationoverlay != null) {
            // Location updates run only while the screen is in the foreground; without them no fix
            // arrives and the first-fix callback never runs.
            currentLocationoverlay.enableMyLocation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (currentLocationoverlay != null) {
            // Stops the updates started in onResume once the screen leaves the foreground.
            currentLocationoverlay.disableMyLocation();
        }
    }
    
    /**
     * drop down animation, executes the right animation depending on the flag
     * isSlided which symbolize the state of the map
     * @param v
     */
    public void dropDownMap(View v){
        if(isSlided==true){
            // Collapsing targets the container height minus the dock height, which is the map
            // height from setHeights. With an 800 px container, the target is 800 - 304 = 496.
            DropDownAnim anim = new DropDownAnim(mapViewContainer, 
                    homeContainer.getHeight()-applicationContainer.getHeight(), false);
            anim.setDuration(300);
            mapViewContainer.startAnimation(anim);
            // The slider icon shows the direction the next tap will move the map.
            slider.setImageResource(R.drawable.next);
            shadowView.setVisibility(View.GONE);
            isSlided=false;
        }
        else{
            // Expanding leaves a fixed 50 at the top: an 800 px container expands the map to 750.
            int actionbarHeight=50;
            DropDownAnim anim = new DropDownAnim(mapViewContainer, 
                    homeContainer.getHeight()-actionbarHeight, true);
            anim.setDuration(300);
            mapViewContainer.startAnimation(anim);
            slider.setImageResource(R.drawable.up);
            shadowView.setVisibility(View.VISIBLE);
            isSlided=true;
        }
        
        
    }
    /**
     * set the height of the map container and the application container according 
     * to the height of the
     * container parent layout
     * 
     */
    private void setHeights(){
        int actHeight = homeContainer.getHeight();
        // The map takes 62% and the dock the remainder, so the two always add up to the full
        // height. For 800 px, the map gets 496 (truncated) and the dock 304.
        int mapHeight = (int) (actHeight*0.62);
        int dockheight = actHeight-mapHeight;
       
        mapViewContainer.getLayoutParams().height = mapHeight;
        applicationContainer.getLayoutParams().height = dockheight;
        

        // Moves the map container to the end of the child list so it draws over the dock when
        // expanded.
        homeContainer.bringChildToFront(mapViewContainer);
        FontUtils.setCustomFont(homeContainer, this.getAssets());
    }
    
    /**
     * Each launcher below ignores the clicked view and starts one screen with an explicit Intent.
     */
    public void showHotspots(View v){
        Intent hotSpotMap = new Intent(this, Hotspots_activity.class);
        startActivity(hotSpotMap);
        
    }
    
    public void launchItineraryPlanner(View v){
    	Intent itineraryPlannerIntent = new Intent(this, ItineraryPlanner.class);
    	startActivity(itineraryPlannerIntent);
        
    }
    
    public void launchWeather(View v){

    	Intent weatherIntent = new Intent(this, WeatherActivity.class);
        startActivity(weatherIntent);
    
        
    }
    
    public void launchEmergencyContacts(View v){
    	
    	Intent emergencyContactsIntent = new Intent(this, ActivityEmergencyContacts.class);
    	startActivity(emergencyContactsIntent);
    
        
    }
    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// onOptionsItemSelected matches items by these exact titles, so a title changed here must
		// also change there.
		menu.add("Search")
		.setIcon(R.drawable.ic_action_ab_search)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		menu.add("Go to my location")
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		menu.add("Preferences")
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	String stringaItem = item.getTitle().toString();
    	if(stringaItem.equals("Go to my location")){
    		
    		this.goToMyLocation(null);
    	}else if(stringaItem.equals("Preferences")){
    		
    	}else if(stringaItem.equals("Search")){
    		
    		this.onSearchRequested();
    	}
    	
		// Every branch still falls through to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}
    
}
