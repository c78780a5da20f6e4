/*
 * Alternative home screen with the same map, zoom animation and address lookup as HomeActivity,
 * but with the space below the map split into two rows. Each row is sized as a fixed fraction of
 * the container height, and the map does not slide. onCreate binds the views, posts setHeights
 * until the container has been measured, configures the shared ImageLoader and starts the location
 * overlay. The first-fix callback zooms, pans, reverse geocodes into addressTitle and
 * adressContent, and posts the texts back to the views. isUIset limits the sizing to a single run.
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

import it.codegen.mobile.dialogtraveller.util.FontUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class HomeActivity2 extends SherlockMapActivity {

    private MapView mapView;
    private MyLocationOverlay currentLocationoverlay;
    private TextView addressTitleTV;
    private TextView addressContentTV;
    private Handler zoomLevelHandler;
    private LinearLayout mapViewContainer;
    private RelativeLayout homeContainer;
    private LinearLayout row1View;
    private LinearLayout row2View;
    private ImageView slider;
    private String addressTitle = "Address not Available";
    private String adressContent = "";
    private View shadowView;
    private boolean isSlided = false;
    /**
     * Set by the first setHeights call so that later calls leave the sizes alone.
     */
    private boolean isUIset = false;
    
    /**
     * Each fraction multiplies the measured container height. A 1000 px container gives a 560 px
     * map, a 400 px first row and a 320 px second row.
     */
    private static double MAP_HEIGHT_FRACTION = 0.56;
    private static double ROW1_HEIGHT_FRACTION=0.40;
    private static double ROW2_HEIGHT_FRACTION=0.32;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home2);

        mapView = (MapView) findViewById(R.id.home_map_mapview);
        addressTitleTV = (TextView) findViewById(R.id.home_map_address_text);
        addressContentTV = (TextView) findViewById(R.id.home_map_address_sub_text);
        mapViewContainer = (LinearLayout) findViewById(R.id.home_map_container);
        homeContainer = (RelativeLayout) findViewById(R.id.home_app_container);
        slider = (ImageView) findViewById(R.id.home_slider);
        shadowView = findViewById(R.id.home_map_shadow);
        row1View = (LinearLayout) findViewById(R.id.hm_row1);
        row2View = (LinearLayout) findViewById(R.id.hm_row2);

        isUIset = false;
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        /**
         * Set the map relative sizes
         */
        homeContainer.post(new Runnable() {

            // Posted so that it runs after the first layout pass, when getHeight returns the real
            // size instead of 0.
            public void run() {
                setHeights();
            }
        });

        /*** Universal Image Loader **/
        File cacheDir = StorageUtils.getCacheDirectory(this);
        // Configures four threads, a 2 MB frequency-limited memory cache, an unbounded disk cache
        // and download timeouts of 5000 ms to connect and 20000 ms to read.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(4)
                .threadPriority(4)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                .discCache(new UnlimitedDiscCache(cacheDir))
                .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(this, 5 * 1000, 20 * 1000))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple()).writeDebugLogs()
                .build();

        // Both init calls below go to the one loader instance shared by the whole process.
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        imageLoader.init(config);

        /**
         * Show the current user location
         */
        showUserLocationOnMap();

    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Show the user location on the map: on the first fix the map zooms in
     * step by step, then the location is reverse geocoded
     */
    private void showUserLocationOnMap() {

        currentLocationoverlay = new MyLocationOverlay(this, mapView);
        mapView.getOverlays().add(currentLocationoverlay);
        mapView.postInvalidate();
        // Starts at level 12 so the first fix can zoom in visibly toward level 17.
        mapView.getController().setZoom(12);
        // Created on the onCreate thread; the zoom steps and the text update posted later run on
        // that thread.
        zoomLevelHandler = new Handler();
        final Handler showTexts = new Handler();
        final Context activity = this;
        currentLocationoverlay.runOnFirstFix(new Runnable() {

            public void run() {
                GeoPoint geopoint = currentLocationoverlay.getMyLocation();
                // From level 12, five zoomIn steps are queued at 0, 200, 400, 600 and 800 ms; a
                // map already at 17 or more gets none.
                int initialLevel = mapView.getZoomLevel();
                int endLevel = 17;
                long delay = 0;
                for (int i = initialLevel; i < endLevel; i++) {
                    zoomLevelHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mapView.getController().zoomIn();

                        }
                    }, delay);

                    delay += 200;

                }
                // finally go to the location found
                mapView.getController().animateTo(geopoint);
                Geocoder geoCoder = new Geocoder(activity);
                try {
                    // Resetting both strings keeps content from an earlier lookup out of the new
                    // one.
                    addressTitle = "";
                    adressContent = "";
                    // Divides the integer microdegree coordinates by 1E6 to get degrees (for
                    // example 7654321 becomes 7.654321) and asks for at most one address. The call
                    // blocks until the lookup returns.
                    List<Address> addressList = geoCoder
                            .getFromLocation((double) geopoint.getLatitudeE6() / (1E6),
                                    (double) geopoint.getLongitudeE6() / (1E6), 1);
                    // Line 0 becomes the title. Later lines are appended to the content, each
                    // followed by ", ". For "A", "B", "C", the content is "B, C, ". No address for
                    // the fix (at sea, for example) gives the placeholder title.
                    if (addressList == null || addressList.isEmpty()) {
                        addressTitle = "Address not Available";
                    } else {
                        // When the address has no lines the maximum index is -1, and the title
                        // keeps its reset value.
                        for (int i = 0; i <= addressList.get(0).getMaxAddressLineIndex(); i++) {
                            if (i == 0) {
                                addressTitle = addressList.get(0).getAddressLine(i);
                            } else {
                                adressContent = adressContent + addressList.get(0).getAddressLine(i)
                                        + ", ";
                            }
                        }
                    }

                } catch (IOException e) {
                    // Any IOException from the lookup shows the placeholder title with no
                    // subtitle.
                    addressTitle = "Address not Available";
                    adressContent = "";
                    e.printStackTrace();
                }

                // The view update waits until both strings have been written.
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
     * locate user current position animating the mapview to which the user
     * location
     * 
     * @param v
     *            the button pressed
     */
    public void goToMyLocation(View v) {
        // Does nothing until a fix exists, since getMyLocation returns null before then; the view
        // argument is unused, so the menu may pass null.
        GeoPoint currentLocation = currentLocationoverlay.getMyLocation();
        if (currentLocation != null) {
            mapView.getController().animateTo(currentLocation);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (currentLocationoverlay != null) {
            // Location updates are enabled only while the screen is visible; the first-fix
            // callback depends on them.
            currentLocationoverlay.enableMyLocation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (currentLocationoverlay != null) {
            // Turns off the updates enabled in onResume.
            currentLocationoverlay.disableMyLocation();
        }
    }

    /**
     * the drop down animation of the map is disabled in this layout
     * 
     * @param v
     */
    public void dropDownMap(View v) {

    }

    /**
     * set the height of the map container and the row containers according to
     * the height of the container parent layout
     * 
     */
    private void setHeights() {
        // Only the first call sizes the views; later calls return without changes.
        if(!isUIset){
        isUIset=true;
        // total container height
        double actHeight = homeContainer.getHeight();
        
        //set the desired height for the map and the rows
        double mapHeight = actHeight * MAP_HEIGHT_FRACTION;
        // Each height is truncated when cast to int: 777 px times 0.56 gives 435.12, stored as
        // 435.
        double row1height = actHeight * ROW1_HEIGHT_FRACTION;
        double row2height = actHeight * ROW2_HEIGHT_FRACTION;
        
        mapViewContainer.getLayoutParams().height = (int)mapHeight;
        row1View.getLayoutParams().height=(int)row1height;
        row2View.getLayoutParams().height=(int)row2height;

        homeContainer.invalidate();
        // The heights are written after the first layout has already run, so a new layout pass is
        // requested to apply them.
        homeContainer.requestLayout();
        FontUtils.setCustomFont(homeContainer, this.getAssets());
        }
    }

    /**
     * The launchers below ignore their view argument and each start one screen through an explicit
     * Intent.
     */
    public void showHotspots(View v) {
        Intent hotSpotMap = new Intent(this, Hotspots_activity.class);
        startActivity(hotSpotMap);

    }

    public void launchItineraryPlanner(View v) {
        Intent itineraryPlannerIntent = new Intent(this, ItineraryPlanner.class);
        startActivity(itineraryPlannerIntent);

    }

    public void launchWeather(View v) {

        Intent weatherIntent = new Intent(this, WeatherActivity.class);
        startActivity(weatherIntent);

    }

    public void launchEmergencyContacts(View v) {

        Intent emergencyContactsIntent = new Intent(this, ActivityEmergencyContacts.class);
        startActivity(emergencyContactsIntent);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Items are identified by title in onOptionsItemSelected, so these strings must match
        // exactly.
        menu.add("Search")
                .setIcon(R.drawable.ic_action_ab_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add("Go to my location").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        menu.add("Preferences").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String stringaItem = item.getTitle().toString();
        if (stringaItem.equals("Go to my location")) {

            // Passing null is accepted because goToMyLocation never reads its view.
            this.goToMyLocation(null);
        } else if (stringaItem.equals("Preferences")) {

        } else if (stringaItem.equals("Search")) {

            this.onSearchRequested();
        }

        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

}
