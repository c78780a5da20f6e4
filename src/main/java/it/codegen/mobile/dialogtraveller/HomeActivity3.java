/*
 * Runs a map-based home screen. onCreate binds the tile layouts and defers sizing them until the
 * container has been measured. It also starts showing the user's position on the map and wires the
 * search box to SearchActivity. After the location overlay's first fix, the map zooms in step by
 * step, centres on the user and shows a reverse-geocoded address. onResume and onPause switch
 * location tracking on and off, and AlertService is stopped in onResume and started again in
 * onDestroy. Tile click handlers open other activities, most only after a connection check passes.
 */
package it.codegen.mobile.dialogtraveller;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.codegen.mobile.dialogtraveller.service.AlertService;
import it.codegen.mobile.dialogtraveller.util.AlertManager;
import it.codegen.mobile.dialogtraveller.util.ConnectionUtil;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.NumberUploadTask;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;
import it.codegen.mobile.dialogtraveller.util.UserManager;

import java.io.IOException;
import java.util.List;

public class HomeActivity3 extends SherlockMapActivity {

	private EditText launchSearch;

	private MapView mapView;
	private MyLocationOverlay currentLocationoverlay;
	private TextView loginText;

	/**
	 * Written by the first-fix callback in showUserLocationOnMap, then copied into the two address
	 * TextViews through a Handler post.
	 */
	private String addressTitle = "Address not Available";
	private String adressContent = "";

	private TextView addressTitleTV;
	private TextView addressContentTV;
	
	/**
	 * Created inside showUserLocationOnMap, which onCreate calls, so the delayed zoom steps it
	 * runs go to the looper of the thread that called onCreate.
	 */
	private Handler zoomLevelHandler;
	
	private LinearLayout container; 
	private LinearLayout attractions; 
	private LinearLayout itPlanner; 
	private LinearLayout mapContainer; 
	private LinearLayout dialogServices; 
	private LinearLayout weather;
	private LinearLayout emergencyContacts;
	private LinearLayout offers;
	private LinearLayout hotels; 
	
	private ScrollView scroller;
	
	/**
	 * Makes setUIheights size the tiles only once, even if it runs again.
	 */
	private boolean isUIset = false;
	
	/**
	 * Each fraction is multiplied by the container's measured height. The fractions sum to 1.915,
	 * so the tiles together are taller than the container.
	 */
	private static double ATTRACTION_FRACTION = 0.3; 
	private static double IT_PLANNER_FRACTION = 0.2; 
	private static double MAP_HEIGHT_FRACTION = 0.4; 
	private static double WEATHER_FRACTION = 0.195; 
	private static double HOTELS_FRACTION = 0.2; 
	private static double DIALOG_SERICE_FRACTION = 0.21; 
	private static double OFFERS_FRACTION = 0.2; 
	private static double EMERGENCY_CONTACTS_FRACTION = 0.21; 

	/**
	 * Required by the map activity base class; returning false reports that no route is drawn.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home5);
		getSupportActionBar().hide();

		container =(LinearLayout) findViewById(R.id.container);
		attractions =(LinearLayout) findViewById(R.id.hm_attractions);
		mapContainer =(LinearLayout) findViewById(R.id.hm_map);
		itPlanner =(LinearLayout) findViewById(R.id.hm_itplanner);
		dialogServices =(LinearLayout) findViewById(R.id.hm_dialog_services);
		weather =(LinearLayout) findViewById(R.id.hm_weather);
		emergencyContacts =(LinearLayout) findViewById(R.id.hm_emergency_contacts);
		offers =(LinearLayout) findViewById(R.id.hm_offers);
		hotels =(LinearLayout) findViewById(R.id.hm_hotels);

		mapView = (MapView) findViewById(R.id.home_map_mapview);
		addressTitleTV = (TextView) findViewById(R.id.home_map_address_text);
		addressContentTV = (TextView) findViewById(R.id.home_map_address_sub_text);

		launchSearch = (EditText) findViewById(R.id.home_search_edit);
		scroller = (ScrollView) findViewById(R.id.home_scroll);
		loginText = (TextView) findViewById(R.id.home_login_text);

		isUIset = false;
		// Posting delays sizing until the container has been laid out; called directly here,
		// getHeight would still return 0.
		container.post(new Runnable() {
			@Override
			public void run() {
				setUIheights();
			}
		});

		// The image loader is configured here, before any screen can request images through it.
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(ConnectionUtil.getImageLoaderConfig(getApplicationContext()));
		
		showUserLocationOnMap();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// On API 11 and newer, the keyboard's search, done or go action starts SearchActivity
		// directly. Older versions open the system search dialog on tap instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			launchSearch.setOnEditorActionListener(new OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
						String query = launchSearch.getText().toString().trim();
						// A query that is empty after trimming shows a toast and starts nothing.
						if (query == null || query.length() <= 0) {
							ToastFactory.createToast(getApplicationContext(), "Please enter a text to search", ToastFactory.TOAST_TYPE_INFORMATION);
						} else {
							Intent intent = new Intent(getBaseContext(), SearchActivity.class);
							intent.setAction(Intent.ACTION_SEARCH);
							intent.putExtra(SearchManager.QUERY, query);
							startActivity(intent);
						}
						return false;
					}
					return false;
				}
			});
		} else {
			launchSearch.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onSearchRequested();
				}
			});
		}

		// Seeds the recent-search suggestions on the first launch only.
		setupSearch();
		
		// The upload task runs only when the mobile data check passes.
		if(ConnectionUtil.checkMobileData(this))
			(new NumberUploadTask(this)).execute();
	}
	
	private void setUIheights() {
		if(!isUIset) {  
			isUIset = true;
			// Example: with a container 1000 px tall, the map gets 400, attractions 300 and
			// weather 195. Each value is truncated by the int cast.
			double height = container.getHeight();
			double mapHeight = height * MAP_HEIGHT_FRACTION;
			double attractionsHeight = height * ATTRACTION_FRACTION;
			double itplannerHeight = height * IT_PLANNER_FRACTION;
			double dialogHeight = height * DIALOG_SERICE_FRACTION;
			double weatherHeight = height * WEATHER_FRACTION;
			double emergencyContactsHeight = height * EMERGENCY_CONTACTS_FRACTION;
			double offersHeight = height * OFFERS_FRACTION;
			double hotelsHeight = height * HOTELS_FRACTION;
			
			attractions.getLayoutParams().height = (int)attractionsHeight;
			mapContainer.getLayoutParams().height = (int)mapHeight;
			itPlanner.getLayoutParams().height = (int)itplannerHeight;
			dialogServices.getLayoutParams().height = (int)dialogHeight;
			weather.getLayoutParams().height = (int)weatherHeight;
			emergencyContacts.getLayoutParams().height = (int)emergencyContactsHeight;
			offers.getLayoutParams().height = (int)offersHeight;
			hotels.getLayoutParams().height = (int)hotelsHeight;
			// The image height limit is three quarters of the container width, e.g. 360 for a
			// width of 480.
			ConnectionUtil.setMaxImageHeight((int) (container.getWidth() *0.75));
			ConnectionUtil.setMaxImageWidth(container.getWidth());
			container.invalidate();
			// Changing LayoutParams.height in place does not trigger a new layout pass, so one is
			// requested here.
			container.requestLayout();
			
			// Fonts are applied to everything inside the scroll view, after sizing.
			FontUtils.setCustomFont(scroller, getAssets());
		}
	}

	private void showUserLocationOnMap() {
		// The overlay starts at zoom 12 and is enabled and disabled in onResume and onPause.
		currentLocationoverlay = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(currentLocationoverlay);
		mapView.postInvalidate();
		mapView.getController().setZoom(12);

		zoomLevelHandler = new Handler();
		
		// Created on the calling thread so the first-fix callback, which may run on another
		// thread, can post text updates back to the views.
		final Handler showTexts = new Handler();
		final HomeActivity3 activity = this;
		currentLocationoverlay.runOnFirstFix(new Runnable() {
			public void run() {
				final GeoPoint userLocation = currentLocationoverlay.getMyLocation();

				final int fromZoom = mapView.getZoomLevel();

				final int toZoom = 17;

				// zoom in one level every 200 ms until the target level is reached
				long tempDelay = 0;
				// Example: going from 12 to 17 posts five zoomIn steps, at 0, 200, 400, 600 and
				// 800 ms.
				for (int i = fromZoom; i < toZoom; i++) {
					zoomLevelHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mapView.getController().zoomIn();
						}
					}, tempDelay);
					tempDelay+=200;
				}

				try {
					mapView.getController().animateTo(userLocation);
				} catch (Exception ex) {

				}

				try {
					Geocoder gcd = new Geocoder(activity);
					List<Address> adresses = null;
					addressTitle = "";
					adressContent = "";

					adresses = gcd.getFromLocation(userLocation.getLatitudeE6() / 1E6, userLocation.getLongitudeE6() / 1E6, 1);
					// An empty result list or a missing fix throws here, and the catch blocks
					// below reset both strings to the fallback text.
					for (int i = 0; i <= adresses.get(0).getMaxAddressLineIndex(); i++) {
						if (i == 0)
							addressTitle = adresses.get(0).getAddressLine(i);
						else
							adressContent += adresses.get(0).getAddressLine(i) + ", ";
					}
				} catch (IOException ex) {
					addressTitle = "Address not Available";
					adressContent = "";
					ex.printStackTrace();
				} catch (Exception ex) {
					addressTitle = "Address not Available";
					adressContent = "";
					ex.printStackTrace();
				}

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
	 * Called from onActivityResult when returning from any launched screen. It resets the zoom to
	 * 12 and recentres the map only if a fix is known.
	 */
	private void updateUserLocation() {
		if (mapView != null && currentLocationoverlay != null) {
			mapView.getController().setZoom(12);
			GeoPoint userLocation = currentLocationoverlay.getMyLocation();
			if (userLocation != null) {
				mapView.getController().animateTo(userLocation);
			}
		}
	}

	/**
	 * Recentres the map without changing the zoom. Does nothing until the overlay has a location.
	 */
	public void goToMyLocation(View v) {
		GeoPoint userLocation = currentLocationoverlay.getMyLocation();
		if (userLocation != null) {
			mapView.getController().animateTo(userLocation);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (currentLocationoverlay != null) {
			currentLocationoverlay.enableMyLocation();

		}

		// Requests a fresh location fix and reloads the stored last location each time the screen
		// returns.
		LocationLibrary.forceLocationUpdate(this);
		LocationInfo lastlocation = new LocationInfo(this);
		lastlocation.refresh(this);

		// Alerts stop while this screen is in front; onDestroy starts them again through
		// AlertManager.
		Intent alertServiceIntent = new Intent(getApplicationContext(), AlertService.class);
		getApplicationContext().stopService(alertServiceIntent);

		if (loginText != null) {

			String username = null;

			// The first name is preferred, then the username; if either is present the label
			// becomes "My Profile".
			if (UserManager.getUser(this) != null) {
				if (UserManager.getUser(this).getFirstName() != null)
					username = UserManager.getUser(this).getFirstName();
				else if (UserManager.getUser(this).getUsername() != null)
					username = UserManager.getUser(this).getUsername();
			}

			if (username != null) {
				loginText.setText("My Profile");
			} else {
				loginText.setText("LOGIN");
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (currentLocationoverlay != null)
			currentLocationoverlay.disableMyLocation();
	}

	/**
	 * Every launch here uses request code 0. onActivityResult ignores the code and just recentres
	 * the map.
	 */
	public void showHotspots(View v) {
		if(ConnectionUtil.checkInternetConnection(this, null)) {
			Intent intent = new Intent(this, Hotspots_activity.class);
			startActivityForResult(intent, 0);
		}
	}
	
	public void launchItineraryPlanner(View v) {
		Intent intent = new Intent(this, ItineraryPlanner.class);
		startActivityForResult(intent, 0);
	}

	public void launchWeather(View v) {
		if(ConnectionUtil.checkInternetConnection(this, null)) {
			Intent intent = new Intent(this, WeatherActivity.class);
			startActivityForResult(intent, 0);
		}
	}
	
	public void launchEmergencyContacts(View v) {
		Intent intent = new Intent(this, ActivityEmergencyContacts.class);
		startActivityForResult(intent, 0);
	}
	
	public void launchMap(View v) {
		if(ConnectionUtil.checkInternetConnection(this, null)) {
			Intent intent = new Intent(this, LocationSearchActivity.class);
			startActivityForResult(intent, 0);
		}
	}
	
	public void launchDialogServices(View v) {
		// The carrier check runs first. A wrong carrier shows a toast, while a failed connection
		// check just leaves the screen unopened.
		if(checkOperatorIsDialog()) {
			if(ConnectionUtil.checkInternetConnection(this, null)) {
				Intent intent = new Intent(this, DialogServices.class);
				startActivityForResult(intent, 0);
			}
		}else
		{
			ToastFactory.createToast(getApplicationContext(), "Sorry! This feature is not available for your carrier!");
		}
	}
	
	public void launchHotels(View v) {
		if(ConnectionUtil.checkInternetConnection(this, null)) {
			Intent intent = new Intent(this, HotelsActivity.class);
			startActivityForResult(intent, 0);
		}
	}
	
	public void launchOffers(View v) {
		if(checkOperatorIsDialog()) {
			if(ConnectionUtil.checkInternetConnection(this, null)) {
				Intent intent = new Intent(this, OffersActivity.class);
				startActivityForResult(intent, 0);
			}
		}else
		{
			ToastFactory.createToast(getApplicationContext(), "Sorry! This feature is not available for your carrier!");
		}
	}

	public void launchPreferences(View v) {
		Intent intent = new Intent(this, Preferences.class);
		startActivityForResult(intent, 0);
	}

	public void launchLogin(View v) {
		if(ConnectionUtil.checkInternetConnection(this, null)) {
			Intent intent = new Intent(this, UserLoginActivity.class);
			startActivityForResult(intent, 0);
		}
	}

	private void setupSearch() {
		// Stores an "isinitialized" flag so the three sample queries are saved only once. commit
		// writes the flag synchronously before this method returns.
		SharedPreferences prefs = getSharedPreferences("MATA", 0);
		boolean initialized = prefs.getBoolean("isinitialized", false);

		if (!initialized) {
			String query1 = "Colombo Hotels";
			String query2 = "Kandy";
			String query3 = "Galle attractions";

			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE);
			suggestions.saveRecentQuery(query1, null);
			suggestions.saveRecentQuery(query2, null);
			suggestions.saveRecentQuery(query3, null);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("isinitialized", true);
			editor.commit();
		}

	}
	/**
	 * Returns true only when the network operator name, lower-cased, contains the substring tested
	 * below; a null name gives false.
	 */
	private boolean checkOperatorIsDialog()
	{
		TelephonyManager telephonyManager;
		telephonyManager = ((TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
		String operatorName = telephonyManager.getNetworkOperatorName();
		if (operatorName!=null && operatorName.toLowerCase().contains("dialog"))
			return true;
		else
			return false;
	}

	@Override
	public void onStart() {
	    super.onStart();

	    // Analytics tracking starts here and stops in onStop.
	    EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();

	    EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		AlertManager.startAlertService(getApplicationContext());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		updateUserLocation();
	}
}
