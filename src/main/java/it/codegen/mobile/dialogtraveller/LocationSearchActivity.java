/*
 * Shows a map around a chosen point in Sri Lanka with a radius circle and pins for six categories:
 * hotels, activities, restaurants, places, offers and WiFi hotspots. onCreate picks the start
 * point, using the last known fix when it geocodes to Sri Lanka and fixed Colombo coordinates
 * otherwise. doSearch then fetches all six categories in one background request, fills the lists
 * and posts to successHandler, whose initMap rebuilds every overlay but shows only the selected
 * tab's one. The seek bar sets the radius and the draggable marker in currentLocOverlay moves the
 * centre; both redraw the circle and rerun doSearch when released, while tab clicks swap overlays
 * without a new request. The offers and WiFi tabs respond only when the network operator name
 * contains "dialog".
 */
package it.codegen.mobile.dialogtraveller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import it.codegen.mobile.dialogtraveller.dialogobjects.DialogOffer;
import it.codegen.mobile.dialogtraveller.dialogobjects.DialogOfferLocation;
import it.codegen.mobile.dialogtraveller.dialogobjects.DialogWiFiHotspot;
import it.codegen.mobile.dialogtraveller.objects.CircleOverlay;
import it.codegen.mobile.dialogtraveller.objects.DialogHotspotsOverlay;
import it.codegen.mobile.dialogtraveller.objects.HotelResultObject;
import it.codegen.mobile.dialogtraveller.objects.ResultObject;
import it.codegen.mobile.dialogtraveller.objects.SearchResultOverlay;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.GetJason;
import it.codegen.mobile.dialogtraveller.util.JsonDesearializer;
import it.codegen.mobile.dialogtraveller.util.LazyPriceLoader;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are used on the UI thread, except that the six result lists are refilled on doSearch's
 * worker thread, which also reads selectedLocation and selectedRaduis.
 */
public class LocationSearchActivity extends MATABaseActivity {

	private LinearLayout hotelsTab;
	private LinearLayout activitiesTab;
	private LinearLayout restaurantsTab;
	private LinearLayout placesTab;
	private LinearLayout offersTab;
	private LinearLayout wifiTab;
	private SeekBar radiusSeekBar;
	private TextView selectedRadiusText;
	private RelativeLayout container;
	private MapView mapView;
	private MapController mMapController;

	/**
	 * Search radius in metres, sent with each request and drawn as the circle; it stays 1000 until
	 * the seek bar first reports progress, which maps it to progress * 100 + 300.
	 */
	private int selectedRaduis = 1000;
	/**
	 * Index of the shown category, from 0 for hotels to 5 for WiFi as tabListener sets it; initMap
	 * reads it to choose which overlay to show after each search.
	 */
	private int selectedTab = 0;
	private List<HotelResultObject> hotelsList;
	private SearchResultOverlay hotelsOverlay;
	private List<ResultObject> placesList;
	private SearchResultOverlay placesOverlay;
	private List<ResultObject> activitiesList;
	private SearchResultOverlay activitiesOverlay;
	private List<ResultObject> restaurantsList;
	private SearchResultOverlay restaurantsOverlay;
	private List<DialogOffer> offersList;
	private SearchResultOverlay offersOverlay;
	private List<DialogWiFiHotspot> wifiList;
	private DialogHotspotsOverlay wifiOverlay;
	/**
	 * Both handlers are created in onCreate on the UI thread, so messages sent from the search
	 * thread have their handleMessage run there, where views may be changed.
	 */
	private Handler successHandler;
	private Handler errorHandler;
	private RelativeLayout loadingSplash;
	/**
	 * The circle drawn for the radius; it is replaced rather than moved whenever the radius or
	 * centre changes, so the old instance must first be removed from the overlays.
	 */
	private CircleOverlay currentCircle;
	/**
	 * Draggable marker at selectedLocation; the instance is kept so that every rebuild of the
	 * overlay list can add it back.
	 */
	private currentLocOverlay currentLoc;

	/**
	 * Bounds per category in microdegrees; suffixes 1 to 6 match tabs hotels, activities,
	 * restaurants, places, offers and WiFi. initMap resets them, so each holds the last search's
	 * results.
	 */
	private int minLatitude1 = Integer.MAX_VALUE;
	private int maxLatitude1 = Integer.MIN_VALUE;

	// Keep track of the maximum and minimum Longitude and Latitude valued on
	// the map
	private int minLongitude1 = Integer.MAX_VALUE;
	private int maxLongitude1 = Integer.MIN_VALUE;

	// Keep track of the maximum and minimum Longitude and Latitude valued on
	// the map
	private int minLatitude2 = Integer.MAX_VALUE;
	private int maxLatitude2 = Integer.MIN_VALUE;

	// Keep track of the maximum and minimum Longitude and Latitude valued on
	// the map
	private int minLongitude2 = Integer.MAX_VALUE;
	private int maxLongitude2 = Integer.MIN_VALUE;

	// Keep track of the maximum and minimum Longitude and Latitude valued on
	// the map
	private int minLatitude3 = Integer.MAX_VALUE;
	private int maxLatitude3 = Integer.MIN_VALUE;

	// Keep track of the maximum and minimum Longitude and Latitude valued on
	// the map
	private int minLongitude3 = Integer.MAX_VALUE;
	private int maxLongitude3 = Integer.MIN_VALUE;

	// Keep track of the maximum and minimum Longitude and Latitude valued on
	// the map
	private int minLatitude4 = Integer.MAX_VALUE;
	private int maxLatitude4 = Integer.MIN_VALUE;

	// Keep track of the maximum and minimum Longitude and Latitude valued on
	// the map
	private int minLongitude4 = Integer.MAX_VALUE;
	private int maxLongitude4 = Integer.MIN_VALUE;

	// Keep track of the maximum and minimum Longitude and Latitude valued on
	// the map
	private int minLatitude5 = Integer.MAX_VALUE;
	private int maxLatitude5 = Integer.MIN_VALUE;

	// Keep track of the maximum and minimum Longitude and Latitude valued on
	// the map
	private int minLongitude5 = Integer.MAX_VALUE;
	private int maxLongitude5 = Integer.MIN_VALUE;

	// Keep track of the maximum and minimum Longitude and Latitude valued on
	// the map
	private int minLatitude6 = Integer.MAX_VALUE;
	private int maxLatitude6 = Integer.MIN_VALUE;

	// Keep track of the maximum and minimum Longitude and Latitude valued on
	// the map
	private int minLongitude6 = Integer.MAX_VALUE;
	private int maxLongitude6 = Integer.MIN_VALUE;
	/**
	 * Margin applied to a category's span before zooming, so pins on the edge of the bounds are
	 * not on the screen border; a span of 20000 microdegrees becomes 22000.
	 */
	private double fitFactor = 1.1;
	/**
	 * Centre of the search; marker drags change this instance in place and doSearch reads it on
	 * the worker thread.
	 */
	private Location selectedLocation;

	/**
	 * Child 0 of each tab layout is its selection indicator: a click shows the clicked tab's
	 * indicator, hides the other five, records the tab index and swaps the map overlay, all
	 * without a new request.
	 */
	private OnClickListener tabListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Open balloons are closed only on the hotels overlay, and only once a search has
			// created it.
			if (hotelsOverlay != null) hotelsOverlay.hideAllBalloons();
			switch (v.getId()) {

			case R.id.location_hotels:
				hotelsTab.getChildAt(0).setVisibility(View.VISIBLE);
				activitiesTab.getChildAt(0).setVisibility(View.INVISIBLE);
				restaurantsTab.getChildAt(0).setVisibility(View.INVISIBLE);
				placesTab.getChildAt(0).setVisibility(View.INVISIBLE);
				offersTab.getChildAt(0).setVisibility(View.INVISIBLE);
				wifiTab.getChildAt(0).setVisibility(View.INVISIBLE);
				selectedTab = 0;
				setHotelTab();
				break;

			case R.id.location_activities:
				hotelsTab.getChildAt(0).setVisibility(View.INVISIBLE);
				activitiesTab.getChildAt(0).setVisibility(View.VISIBLE);
				restaurantsTab.getChildAt(0).setVisibility(View.INVISIBLE);
				placesTab.getChildAt(0).setVisibility(View.INVISIBLE);
				offersTab.getChildAt(0).setVisibility(View.INVISIBLE);
				wifiTab.getChildAt(0).setVisibility(View.INVISIBLE);
				selectedTab = 1;
				setActivitiesTab();
				break;

			case R.id.location_restaurants:
				hotelsTab.getChildAt(0).setVisibility(View.INVISIBLE);
				activitiesTab.getChildAt(0).setVisibility(View.INVISIBLE);
				restaurantsTab.getChildAt(0).setVisibility(View.VISIBLE);
				placesTab.getChildAt(0).setVisibility(View.INVISIBLE);
				offersTab.getChildAt(0).setVisibility(View.INVISIBLE);
				wifiTab.getChildAt(0).setVisibility(View.INVISIBLE);
				selectedTab = 2;
				setRestaurantsTab();
				break;

			case R.id.location_places:
				hotelsTab.getChildAt(0).setVisibility(View.INVISIBLE);
				activitiesTab.getChildAt(0).setVisibility(View.INVISIBLE);
				restaurantsTab.getChildAt(0).setVisibility(View.INVISIBLE);
				placesTab.getChildAt(0).setVisibility(View.VISIBLE);
				offersTab.getChildAt(0).setVisibility(View.INVISIBLE);
				wifiTab.getChildAt(0).setVisibility(View.INVISIBLE);
				selectedTab = 3;
				setPlacesTab();
				break;

			case R.id.location_offers:
				hotelsTab.getChildAt(0).setVisibility(View.INVISIBLE);
				activitiesTab.getChildAt(0).setVisibility(View.INVISIBLE);
				restaurantsTab.getChildAt(0).setVisibility(View.INVISIBLE);
				placesTab.getChildAt(0).setVisibility(View.INVISIBLE);
				offersTab.getChildAt(0).setVisibility(View.VISIBLE);
				wifiTab.getChildAt(0).setVisibility(View.INVISIBLE);
				selectedTab = 4;
				setOfferTab();
				break;

			case R.id.location_wifi:
				hotelsTab.getChildAt(0).setVisibility(View.INVISIBLE);
				activitiesTab.getChildAt(0).setVisibility(View.INVISIBLE);
				restaurantsTab.getChildAt(0).setVisibility(View.INVISIBLE);
				placesTab.getChildAt(0).setVisibility(View.INVISIBLE);
				offersTab.getChildAt(0).setVisibility(View.INVISIBLE);
				wifiTab.getChildAt(0).setVisibility(View.VISIBLE);
				selectedTab = 5;
				setWiFiTab();
				break;

			default:
				break;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_search);

		container = (RelativeLayout) findViewById(R.id.container);
		hotelsTab = (LinearLayout) findViewById(R.id.location_hotels);
		activitiesTab = (LinearLayout) findViewById(R.id.location_activities);
		restaurantsTab = (LinearLayout) findViewById(R.id.location_restaurants);
		placesTab = (LinearLayout) findViewById(R.id.location_places);
		offersTab = (LinearLayout) findViewById(R.id.location_offers);
		wifiTab = (LinearLayout) findViewById(R.id.location_wifi);
		radiusSeekBar = (SeekBar) findViewById(R.id.location_seek_bar);
		selectedRadiusText = (TextView) findViewById(R.id.location_selected_rd);
		mapView = (MapView) findViewById(R.id.location_mapview);
		loadingSplash = (RelativeLayout) findViewById(R.id.location_loading_splash);

		// Applies the custom font to the whole view tree under the container.
		FontUtils.setCustomFont(container, getAssets());

		// The lists are created once here and afterwards cleared and refilled, never replaced, so
		// the balloon listeners always read the current list objects.
		hotelsList = new ArrayList<HotelResultObject>();
		placesList = new ArrayList<ResultObject>();
		activitiesList = new ArrayList<ResultObject>();
		restaurantsList = new ArrayList<ResultObject>();
		wifiList = new ArrayList<DialogWiFiHotspot>();
		offersList = new ArrayList<DialogOffer>();

		mMapController = mapView.getController();

		// isFromSriLanka sets selectedLocation itself when it returns true; otherwise the fixed
		// Colombo coordinates are used, so selectedLocation is set either way before it is read
		// below.
		if (!isFromSriLanka()) {
			selectedLocation = new Location(LocationManager.NETWORK_PROVIDER);
			selectedLocation.setLatitude(Constants.COLOMBO_LAT);
			selectedLocation.setLongitude(Constants.COLOMBO_LON);
		}

		hotelsTab.setOnClickListener(tabListener);
		activitiesTab.setOnClickListener(tabListener);
		restaurantsTab.setOnClickListener(tabListener);
		placesTab.setOnClickListener(tabListener);
		// Only an operator name containing "dialog" enables the offers and WiFi tabs; otherwise
		// they get no listener and child 1 of each shows the alternative image, and if that child
		// is not an ImageView the exception is only printed.
		if (checkOperatorIsDialog()) {
			offersTab.setOnClickListener(tabListener);
			wifiTab.setOnClickListener(tabListener);
		}
		else {
			try {
				((ImageView) offersTab.getChildAt(1))
						.setImageResource(R.drawable.map_offers_u);
				((ImageView) wifiTab.getChildAt(1))
						.setImageResource(R.drawable.map_wifi_u);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Dragging the seek bar redraws the circle and label at every step, while the request runs
		// only once, when the finger lifts.
		radiusSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				doSearch();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0 gives 300 m, progress 7 gives 1000 m, and each further step adds 100
				// m.
				selectedRaduis = progress * 100 + 300;
				selectedRadiusText.setText(getRadiusText());
				setupCircle(progress);
			}
		});

		// Runs initMap on the UI thread after the worker has filled the lists.
		successHandler = new Handler() {
			public void handleMessage(Message msg) {
				loadingSplash.setVisibility(View.GONE);
				initMap();
			};
		};

		// A failed request hides the splash and leaves the previous pins on the map.
		errorHandler = new Handler() {
			public void handleMessage(Message msg) {
				loadingSplash.setVisibility(View.GONE);
				ToastFactory.createToast(getApplicationContext(),
						"Sorry! Could not connect to server",
						ToastFactory.TOAST_TYPE_ERROR);

			};
		};

		// Converts degrees to the integer microdegrees that GeoPoint takes; 6.5 becomes 6500000.
		GeoPoint currentPoint = new GeoPoint(
				(int) (selectedLocation.getLatitude() * 1E6),
				(int) (selectedLocation.getLongitude() * 1E6));
		// The marker overlay is added now so it shows before the first search returns; initMap
		// re-adds it after clearing.
		currentLoc = new currentLocOverlay(
				getResources().getDrawable(R.drawable.mov_marker));

		OverlayItem overlayitem = new OverlayItem(currentPoint, "", "");
		currentLoc.addOverlay(overlayitem);
		mapView.getOverlays().add(currentLoc);

		// Posting defers the first circle and its zoom until the map view handles its queued work
		// after onCreate.
		mapView.post(new Runnable() {

			@Override
			public void run() {
				setupCircle(0);
			}
		});
		mapView.setBuiltInZoomControls(true);
		// The first search starts at once, with the default 1000 m radius.
		doSearch();
		selectedRadiusText.setText(getRadiusText());
		mMapController.animateTo(currentPoint);

	}

	/**
	 * Shows the loading splash, then runs the request on a new thread so the network call does not
	 * block the UI thread; each call starts its own thread.
	 */
	private void doSearch() {

		loadingSplash.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {
			public void run() {
				// For latitude 7.0, longitude 80.0 and radius 1000, the query ends in
				// 7.0,80.0&radious=1000.
				String urlString = Constants.BASE_URL
						+ Constants.LOCATION_SEARCH_URL
						+ selectedLocation.getLatitude() + ","
						+ selectedLocation.getLongitude() + "&radious="
						+ selectedRaduis;
				GetJason loader = new GetJason();

				try {
					String responseJSON = loader.getRemoteString(urlString);
					JSONObject resultObject = new JSONObject(responseJSON);
					// A missing status key, a status other than success, a missing category
					// object, or any parse or network exception all end in errorHandler;
					// successHandler is posted only after all six lists are filled.
					if (resultObject.has(Constants.STATUS)) {
						if (resultObject.getString(Constants.STATUS).equals(
								Constants.STATUS_SUCCESS)) {
							JSONObject hotelsJSON = resultObject
									.getJSONObject("where_to_stay");
							JSONObject placesJSON = resultObject
									.getJSONObject("things_to_see");
							JSONObject activitiesJSON = resultObject
									.getJSONObject("things_to_do");
							JSONObject restaurantsJSON = resultObject
									.getJSONObject("restaurants");
							JSONObject wifiJSON = resultObject
									.getJSONObject("wifi_hotspots");
							JSONObject offersJSON = resultObject
									.getJSONObject("offer_locations");

							// The lists are filled on the worker thread before the success
							// message, under the lock initMap reads them under, so overlapping
							// searches and the map never see them half filled.
							synchronized (LocationSearchActivity.this) {
								createHotelList(hotelsJSON);
								createActivitylist(activitiesJSON);
								createRestaurantlist(restaurantsJSON);
								createPlacesList(placesJSON);
								createWiFiList(wifiJSON);
								createOfferList(offersJSON);
							}
							successHandler.sendEmptyMessage(0);
						}
						else {
							errorHandler.sendEmptyMessage(0);
						}
					}
					else {
						errorHandler.sendEmptyMessage(0);
					}

				}
				catch (Exception e) {
					e.printStackTrace();
					errorHandler.sendEmptyMessage(0);
				}
			};
		}).start();
	}

	/**
	 * Refills wifiList with one hotspot per key of results, keeping each entry's name, lat and lon
	 * strings. An entry missing any of these is skipped by the per-entry catch and the rest still
	 * load; an empty object leaves the list empty.
	 */
	private void createWiFiList(JSONObject results) {
		wifiList.clear();
		Iterator<String> keys = results.keys();
		while (keys.hasNext()) {
			try {
				String currentKey = keys.next();
				JSONObject wifiJSON = results.getJSONObject(currentKey);
				DialogWiFiHotspot hotspot = new DialogWiFiHotspot();
				hotspot.setHotspotName(wifiJSON.getString("name"));
				hotspot.setLatitude(wifiJSON.getString("lat"));
				hotspot.setLongitude(wifiJSON.getString("lon"));
				wifiList.add(hotspot);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds one DialogOffer per key of results from partner fields, a contacts object, an offers
	 * array of strings and a validConditions array of locations. Any missing field makes
	 * getString, getJSONObject or getJSONArray throw, which drops that whole offer but not the
	 * others.
	 */
	private void createOfferList(JSONObject results) {
		offersList.clear();
		Iterator<String> keys = results.keys();
		while (keys.hasNext()) {
			try {
				String currentKey = keys.next();
				JSONObject OfferObject = results.getJSONObject(currentKey);

				DialogOffer oDialogOffer = new DialogOffer();
				// The response carries no category for an offer, so it gets an empty category name
				// and id 0.
				oDialogOffer.setCategory("");
				oDialogOffer.setCategoryID(0);
				oDialogOffer.setPartnerID(OfferObject.getString("partnerID"));
				oDialogOffer.setName(OfferObject.getString("partnerName"));
				oDialogOffer.setTagline(OfferObject.getString("tagLine"));
				oDialogOffer.setAddress(OfferObject.getString("address"));
				oDialogOffer.setDescriptionText(OfferObject.getString("text"));
				oDialogOffer.setThumbnailURL(OfferObject
						.getString("thumbnail"));
				oDialogOffer.setImageURL(OfferObject.getString("image"));

				JSONObject contactObject = OfferObject
						.getJSONObject("contacts");
				oDialogOffer.setEmail(contactObject.getString("email"));
				oDialogOffer.setPhone(contactObject.getString("phone"));
				oDialogOffer.setFax(contactObject.getString("fax"));
				oDialogOffer.setWeb(contactObject.getString("web"));

				JSONArray offerNames = OfferObject.getJSONArray("offers");
				List<String> offerNamesList = new ArrayList<String>();
				for (int k = 0; k < offerNames.length(); k++) {
					offerNamesList.add(offerNames.getString(k));
				}
				oDialogOffer.setOfferList(offerNamesList);

				JSONArray offerLocations = OfferObject
						.getJSONArray("validConditions");
				List<DialogOfferLocation> locationsList = new ArrayList<DialogOfferLocation>();
				for (int l = 0; l < offerLocations.length(); l++) {
					JSONObject locationObject = offerLocations.getJSONObject(l);
					DialogOfferLocation offerLoc = new DialogOfferLocation();
					offerLoc.setLocation(locationObject.getString("geo"));
					offerLoc.setName(locationObject.getString("name"));
					offerLoc.setPhone(locationObject.getString("phone"));
					// Each location records its offer's partner id as its parent index.
					offerLoc.setParentIndex(oDialogOffer.getPartnerID());
					locationsList.add(offerLoc);
				}
				oDialogOffer.setOfferLocations(locationsList);

				// An offer with no location gets no pin, so it is left out: the balloon indexes
				// must be offersList indexes.
				if (!locationsList.isEmpty())
					offersList.add(oDialogOffer);

			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The new list is built before the clear, so if the deserializer throws, the previous hotels
	 * stay in place; clear and addAll keep the same list object that the balloon listener reads.
	 */
	private void createHotelList(JSONObject results) {
		List<HotelResultObject> list = new JsonDesearializer()
				.createHotelList(results);
		hotelsList.clear();
		hotelsList.addAll(list);
	}

	/**
	 * Same pattern as createHotelList, for the things_to_see object.
	 */
	private void createPlacesList(JSONObject thingsToSeeListJSON) {
		List<ResultObject> list = new JsonDesearializer()
				.createPlaceslist(thingsToSeeListJSON);
		placesList.clear();
		placesList.addAll(list);
	}

	private void createActivitylist(JSONObject thingsToDoListJSON) {
		List<ResultObject> list = new JsonDesearializer()
				.createActivitylist(thingsToDoListJSON);
		activitiesList.clear();
		activitiesList.addAll(list);
	}

	private void createRestaurantlist(JSONObject restaurantsJSON) {
		List<ResultObject> list = new JsonDesearializer()
				.createRestaurantslist(restaurantsJSON);
		restaurantsList.clear();
		restaurantsList.addAll(list);
	}

	/**
	 * Below 1000 m the value shows in metres, for example 700m; from 1000 up it shows whole
	 * kilometres by integer division, so 1000 and 1900 both show 1Km.
	 */
	private String getRadiusText() {
		return selectedRaduis < 1000 ? selectedRaduis + "m" : selectedRaduis
				/ 1000 + "Km";
	}

	/**
	 * Replaces the circle with one of the current selectedRaduis around selectedLocation and zooms
	 * the map to fit it; onProgressChanged sets the radius before calling this.
	 */
	private void setupCircle(int progress) {

		mapView.getOverlays().remove(currentCircle);
		currentCircle = new CircleOverlay(getApplicationContext(),
				selectedLocation.getLatitude(), selectedLocation.getLongitude(),
				selectedRaduis);
		mapView.getOverlays().add(currentCircle);

		GeoPoint centre = new GeoPoint(
				(int) (selectedLocation.getLatitude() * 1E6),
				(int) (selectedLocation.getLongitude() * 1E6));
		fitMapToCircle(centre);

	}

	/**
	 * Takes four points at the radius around centre, at 0, 90, 180 and 270 degrees, finds their
	 * bounding box, and zooms and centres the map on it. With a 1000 m radius near latitude 7,
	 * each half span is about 9050 microdegrees, so both spans come to roughly 18100.
	 */
	private void fitMapToCircle(GeoPoint centre) {
		List<GeoPoint> corners = new ArrayList<GeoPoint>();
		GeoPoint left = getPoint(0, selectedRaduis, centre);
		GeoPoint right = getPoint(180, selectedRaduis, centre);
		GeoPoint top = getPoint(90, selectedRaduis, centre);
		GeoPoint bottom = getPoint(270, selectedRaduis, centre);

		corners.add(left);
		corners.add(right);
		corners.add(top);
		corners.add(bottom);

		// The start values lie beyond any valid latitude or longitude, so the first point replaces
		// all four.
		int minLatitude = 81 * 1000000;
		int maxLatitude = -81 * 1000000;
		int minLongitude = 181 * 1000000;
		int maxLongitude = -181 * 1000000;

		for (GeoPoint corner : corners) {
			int latitude = corner.getLatitudeE6();
			int longitude = corner.getLongitudeE6();

			if (minLatitude > latitude) {
				minLatitude = latitude;
			}
			if (maxLatitude < latitude) {
				maxLatitude = latitude;
			}

			if (minLongitude > longitude) {
				minLongitude = longitude;
			}
			if (maxLongitude < longitude) {
				maxLongitude = longitude;
			}
		}
		mMapController
				.zoomToSpan(maxLatitude - minLatitude, maxLongitude
						- minLongitude);
		mMapController.animateTo(new GeoPoint((maxLatitude + minLatitude) / 2,
				(maxLongitude + minLongitude) / 2));

	}

	/**
	 * Offsets centre by R metres in direction theta, counted from east towards north: 0 moves
	 * east, 90 north, 180 west and 270 south. One degree of latitude is taken as 110540 m and one
	 * degree of longitude as 111320 m times the cosine of the latitude. For R 1000 and theta 90,
	 * delta_latitude is 1000 / 110540, about 0.009047 degrees, or 9047 microdegrees.
	 */
	private GeoPoint getPoint(int theta, int R, GeoPoint centre) {

		double start_latitude = centre.getLatitudeE6() / 1e6;

		double start_longitude = centre.getLongitudeE6() / 1e6;

		double dx = R * Math.cos((theta * Math.PI) / 180);

		double dy = R * Math.sin((theta * Math.PI) / 180);

		double delta_longitude = dx / (111320 * Math.cos(Math.toRadians(start_latitude)));

		double delta_latitude = dy / 110540;

		double final_longitude = start_longitude + delta_longitude;

		double final_latitude = start_latitude + delta_latitude;

		// The int cast truncates to whole microdegrees.
		return new GeoPoint((int) (final_latitude * 1e6),
				(int) (final_longitude * 1e6));

	}

	/**
	 * After each successful search, rebuilds all six category overlays from the lists, shows only
	 * the selected one with its map fit, and puts the circle and marker back on top. The bounds
	 * are reset first so each category's box covers only this search's points.
	 */
	private synchronized void initMap() {
		List<Overlay> mapOverlays = mapView.getOverlays();
		if (hotelsOverlay != null) hotelsOverlay.hideAllBalloons();
		// Clearing also removes the circle and marker; they are re-added at the end.
		mapOverlays.clear();
		minLatitude1 = minLatitude2 = minLatitude3 = minLatitude4 = minLatitude5 = minLatitude6 = Integer.MAX_VALUE;
		maxLatitude1 = maxLatitude2 = maxLatitude3 = maxLatitude4 = maxLatitude5 = maxLatitude6 = Integer.MIN_VALUE;
		minLongitude1 = minLongitude2 = minLongitude3 = minLongitude4 = minLongitude5 = minLongitude6 = Integer.MAX_VALUE;
		maxLongitude1 = maxLongitude2 = maxLongitude3 = maxLongitude4 = maxLongitude5 = maxLongitude6 = Integer.MIN_VALUE;

		Drawable mapMarker = this.getResources().getDrawable(
				R.drawable.pin_hotspots);
		Drawable wifiMarker = this.getResources().getDrawable(
				R.drawable.dialog_wifi_pin);

		// New overlays are made for each search, so items and balloons from the previous result
		// set go with the old instances.
		hotelsOverlay = new SearchResultOverlay(mapMarker, mapView);
		placesOverlay = new SearchResultOverlay(mapMarker, mapView);
		activitiesOverlay = new SearchResultOverlay(mapMarker, mapView);
		restaurantsOverlay = new SearchResultOverlay(mapMarker, mapView);
		offersOverlay = new SearchResultOverlay(mapMarker, mapView);
		wifiOverlay = new DialogHotspotsOverlay(wifiMarker, mapView);

		for (HotelResultObject result : hotelsList) {

			int latitude = (int) (result.getLatitude() * 1000000);
			int longitude = (int) (result.getLongitude() * 1000000);
			GeoPoint currentPoint = new GeoPoint(latitude, longitude);
			// The item title joins name and thumbnail path with a vertical bar; the snippet
			// carries the description.
			String compositeTiele = result.getName() + "|"
					+ result.getThumbPath();
			OverlayItem overlayItem = new OverlayItem(currentPoint,
					compositeTiele, result.getDescription());
			hotelsOverlay.addOverlay(overlayItem);

			// Only points whose latitude and longitude are both zero or above in microdegrees
			// widen the bounds; a point with a negative coordinate still gets a pin but is left
			// out of the zoom box.
			if (latitude > -1 && longitude > -1) {
				maxLatitude1 = Math.max(latitude, maxLatitude1);
				minLatitude1 = Math.min(latitude, minLatitude1);
				maxLongitude1 = Math.max(longitude, maxLongitude1);
				minLongitude1 = Math.min(longitude, minLongitude1);
			}

		}

		for (ResultObject result : activitiesList) {

			int latitude = (int) (result.getLatitude() * 1000000);
			int longitude = (int) (result.getLongitude() * 1000000);
			GeoPoint currentPoint = new GeoPoint(latitude, longitude);
			String compositeTiele = result.getName() + "|"
					+ result.getThumbPath();
			OverlayItem overlayItem = new OverlayItem(currentPoint,
					compositeTiele, result.getDescription());
			activitiesOverlay.addOverlay(overlayItem);

			if (latitude > -1 && longitude > -1) {
				maxLatitude2 = Math.max(latitude, maxLatitude2);
				minLatitude2 = Math.min(latitude, minLatitude2);
				maxLongitude2 = Math.max(longitude, maxLongitude2);
				minLongitude2 = Math.min(longitude, minLongitude2);
			}

		}

		for (ResultObject result : restaurantsList) {

			int latitude = (int) (result.getLatitude() * 1000000);
			int longitude = (int) (result.getLongitude() * 1000000);
			GeoPoint currentPoint = new GeoPoint(latitude, longitude);
			String compositeTiele = result.getName() + "|"
					+ result.getThumbPath();
			OverlayItem overlayItem = new OverlayItem(currentPoint,
					compositeTiele, result.getDescription());
			restaurantsOverlay.addOverlay(overlayItem);

			if (latitude > -1 && longitude > -1) {
				maxLatitude3 = Math.max(latitude, maxLatitude3);
				minLatitude3 = Math.min(latitude, minLatitude3);
				maxLongitude3 = Math.max(longitude, maxLongitude3);
				minLongitude3 = Math.min(longitude, minLongitude3);
			}

		}

		for (ResultObject result : placesList) {

			int latitude = (int) (result.getLatitude() * 1000000);
			int longitude = (int) (result.getLongitude() * 1000000);
			GeoPoint currentPoint = new GeoPoint(latitude, longitude);
			String compositeTiele = result.getName() + "|"
					+ result.getThumbPath();
			OverlayItem overlayItem = new OverlayItem(currentPoint,
					compositeTiele, result.getDescription());
			placesOverlay.addOverlay(overlayItem);

			if (latitude > -1 && longitude > -1) {
				maxLatitude4 = Math.max(latitude, maxLatitude4);
				minLatitude4 = Math.min(latitude, minLatitude4);
				maxLongitude4 = Math.max(longitude, maxLongitude4);
				minLongitude4 = Math.min(longitude, minLongitude4);
			}

		}

		// An exception while building an offer's pin only skips that pin; the bounds use each
		// offer's first location.
		for (DialogOffer offer : offersList) {

			try {
				// Only an offer's first location gets a pin.
				DialogOfferLocation location = offer.getOfferLocations().get(0);
				int latitude = (int) (location.getLatitude() * 1000000);
				int longitude = (int) (location.getLongitude() * 1000000);
				GeoPoint currentPoint = new GeoPoint(latitude, longitude);
				String compositeTiele = offer.getName() + "|"
						+ offer.getThumbnailURL();
				// Offer pins carry no snippet text.
				OverlayItem overlayItem = new OverlayItem(currentPoint,
						compositeTiele, "");
				offersOverlay.addOverlay(overlayItem);

				if (latitude > -1 && longitude > -1) {
					maxLatitude5 = Math.max(latitude, maxLatitude5);
					minLatitude5 = Math.min(latitude, minLatitude5);
					maxLongitude5 = Math.max(longitude, maxLongitude5);
					minLongitude5 = Math.min(longitude, minLongitude5);
				}

			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Each hotspot gets a pin titled with its name; the WiFi overlay gets no balloon click
		// listener below.
		for (DialogWiFiHotspot hotspot : wifiList) {
			int latitude = (int) (hotspot.getLatitude() * 1000000);
			int longitude = (int) (hotspot.getLongitude() * 1000000);
			GeoPoint currentPoint = new GeoPoint(latitude, longitude);
			OverlayItem overlayItem = new OverlayItem(currentPoint,
					hotspot.getHotspotName(), "");
			wifiOverlay.addOverlay(overlayItem);

			if (latitude > -1 && longitude > -1) {
				maxLatitude6 = Math.max(latitude, maxLatitude6);
				minLatitude6 = Math.min(latitude, minLatitude6);
				maxLongitude6 = Math.max(longitude, maxLongitude6);
				minLongitude6 = Math.min(longitude, minLongitude6);
			}

		}
		// Called once, after every hotspot has been added and before the overlay is shown.
		wifiOverlay.populateNow();

		// Only the current tab's overlay is attached; the others are kept so tabListener can swap
		// them in without another request.
		if (selectedTab == 0) {
			mapOverlays.add(hotelsOverlay);
			fitMaptoPoints1();
		}
		else if (selectedTab == 1) {
			mapOverlays.add(activitiesOverlay);
			fitMaptoPoints2();

		}
		else if (selectedTab == 2) {
			mapOverlays.add(restaurantsOverlay);
			fitMaptoPoints3();

		}
		else if (selectedTab == 3) {
			mapOverlays.add(placesOverlay);
			fitMaptoPoints4();

		}
		else if (selectedTab == 4) {
			mapOverlays.add(offersOverlay);
			fitMaptoPoints5();

		}
		else if (selectedTab == 5) {
			mapOverlays.add(wifiOverlay);
			fitMaptoPoints6();

		}

		// For hotels, the balloon index is the position in hotelsOverlay, which was filled in
		// hotelsList order, so it selects the same hotel.
		hotelsOverlay
				.setBaloonClickListener(new SearchResultOverlay.BaloonClickListener() {

					public void onBaloonClicked(int index) {
						try {

							Intent intent = new Intent(
									LocationSearchActivity.this,
									HotelDescriptionActivity.class);
							HotelResultObject item = hotelsList.get(index);
							intent.putExtra("result", item);
							intent.putExtra("showMap", false);
							// A null product code becomes empty before trim; a price missing from
							// the cache is sent as NA.
							String prodCode = item.getProductCode();
							prodCode = prodCode == null ? "" : prodCode;
							JSONObject priceCode = LazyPriceLoader.INSTANCE
									.getPriceFromCache(prodCode.trim());
							String priceJson = "NA";
							if (priceCode != null) {
								priceJson = priceCode.toString();
							}
							intent.putExtra("price", priceJson);
							startActivity(intent);

						}
						catch (Exception e) {
						}
					}
				});

		// Activities, restaurants and places open ThingsToSeeDescription with the list element at
		// the balloon index as the result extra; any exception, such as an index beyond the list,
		// is ignored and the map stays shown.
		activitiesOverlay
				.setBaloonClickListener(new SearchResultOverlay.BaloonClickListener() {

					public void onBaloonClicked(int index) {
						try {

							Intent intent = new Intent(
									LocationSearchActivity.this,
									ThingsToSeeDescription.class);
							intent.putExtra("result",
									activitiesList.get(index));
							startActivity(intent);

						}
						catch (Exception e) {
						}
					}
				});

		restaurantsOverlay
				.setBaloonClickListener(new SearchResultOverlay.BaloonClickListener() {

					public void onBaloonClicked(int index) {
						try {

							Intent intent = new Intent(
									LocationSearchActivity.this,
									ThingsToSeeDescription.class);
							intent.putExtra("result",
									restaurantsList.get(index));
							startActivity(intent);

						}
						catch (Exception e) {
						}
					}
				});

		placesOverlay
				.setBaloonClickListener(new SearchResultOverlay.BaloonClickListener() {

					public void onBaloonClicked(int index) {
						try {

							Intent intent = new Intent(
									LocationSearchActivity.this,
									ThingsToSeeDescription.class);
							intent.putExtra("result",
									placesList.get(index));
							startActivity(intent);

						}
						catch (Exception e) {
						}
					}
				});

		// Offers open DialogOfferDescription with the whole DialogOffer as the offer extra.
		offersOverlay
				.setBaloonClickListener(new SearchResultOverlay.BaloonClickListener() {

					public void onBaloonClicked(int index) {
						try {

							Intent intent = new Intent(
									LocationSearchActivity.this,
									DialogOfferDescription.class);
							intent.putExtra("offer", offersList.get(index));
							startActivity(intent);

						}
						catch (Exception e) {
						}
					}
				});

		// Added after the result overlay so they are drawn over the pins.
		mapOverlays.add(currentCircle);
		mapOverlays.add(currentLoc);
		// Forces a redraw with the new overlay set.
		mapView.invalidate();

	}

	/**
	 * Zooms to the hotel bounds widened by fitFactor and centres on their midpoint; with no hotels
	 * the view is left unchanged. For example, latitudes from 6900000 to 6920000 give a span of
	 * 22000 and a centre latitude of 6910000.
	 */
	private void fitMaptoPoints1() {

		if (hotelsList.size() != 0) {

			mMapController
					.zoomToSpan(
							(int) (Math.abs(maxLatitude1 - minLatitude1) * fitFactor),
							(int) (Math.abs(maxLongitude1 - minLongitude1) * fitFactor));
			mMapController.animateTo(new GeoPoint((maxLatitude1 + minLatitude1)
					/ 2, (maxLongitude1 + minLongitude1) / 2));

		}

	}

	/**
	 * Same fit as fitMaptoPoints1, using the activity bounds and activitiesList.
	 */
	private void fitMaptoPoints2() {

		if (activitiesList.size() != 0) {

			mMapController
					.zoomToSpan(
							(int) (Math.abs(maxLatitude2 - minLatitude2) * fitFactor),
							(int) (Math.abs(maxLongitude2 - minLongitude2) * fitFactor));
			mMapController.animateTo(new GeoPoint((maxLatitude2 + minLatitude2)
					/ 2, (maxLongitude2 + minLongitude2) / 2));

		}

	}

	/**
	 * Same fit as fitMaptoPoints1, using the restaurant bounds and restaurantsList.
	 */
	private void fitMaptoPoints3() {

		if (restaurantsList.size() != 0) {

			mMapController
					.zoomToSpan(
							(int) (Math.abs(maxLatitude3 - minLatitude3) * fitFactor),
							(int) (Math.abs(maxLongitude3 - minLongitude3) * fitFactor));
			mMapController.animateTo(new GeoPoint((maxLatitude3 + minLatitude3)
					/ 2, (maxLongitude3 + minLongitude3) / 2));

		}

	}

	/**
	 * Same fit as fitMaptoPoints1, using the place bounds and placesList.
	 */
	private void fitMaptoPoints4() {

		if (placesList.size() != 0) {

			mMapController
					.zoomToSpan(
							(int) (Math.abs(maxLatitude4 - minLatitude4) * fitFactor),
							(int) (Math.abs(maxLongitude4 - minLongitude4) * fitFactor));
			mMapController.animateTo(new GeoPoint((maxLatitude4 + minLatitude4)
					/ 2, (maxLongitude4 + minLongitude4) / 2));

		}

	}

	/**
	 * Same fit as fitMaptoPoints1, using the offer bounds, which were built from each offer's
	 * first location.
	 */
	private void fitMaptoPoints5() {

		if (offersList.size() != 0) {

			mMapController
					.zoomToSpan(
							(int) (Math.abs(maxLatitude5 - minLatitude5) * fitFactor),
							(int) (Math.abs(maxLongitude5 - minLongitude5) * fitFactor));
			mMapController.animateTo(new GeoPoint((maxLatitude5 + minLatitude5)
					/ 2, (maxLongitude5 + minLongitude5) / 2));

		}

	}

	/**
	 * Same fit as fitMaptoPoints1, using the hotspot bounds and wifiList.
	 */
	private void fitMaptoPoints6() {

		if (wifiList.size() != 0) {

			mMapController
					.zoomToSpan(
							(int) (Math.abs(maxLatitude6 - minLatitude6) * fitFactor),
							(int) (Math.abs(maxLongitude6 - minLongitude6) * fitFactor));
			mMapController.animateTo(new GeoPoint((maxLatitude6 + minLatitude6)
					/ 2, (maxLongitude6 + minLongitude6) / 2));

		}

	}

	/**
	 * The clear drops every overlay, so the circle and location marker must be re-added after the
	 * tab's overlay; before the first search has succeeded there is no tab overlay to add.
	 */
	private void setHotelTab() {
		List<Overlay> mapOverlays = mapView.getOverlays();
		mapOverlays.clear();
		if (hotelsOverlay != null)
			mapOverlays.add(hotelsOverlay);
		fitMaptoPoints1();
		mapOverlays.add(currentCircle);
		mapOverlays.add(currentLoc);
	}

	/**
	 * Same overlay swap as setHotelTab, for activities, refitting to the bounds from the last
	 * search.
	 */
	private void setActivitiesTab() {
		List<Overlay> mapOverlays = mapView.getOverlays();
		mapOverlays.clear();
		if (activitiesOverlay != null)
			mapOverlays.add(activitiesOverlay);
		fitMaptoPoints2();
		mapOverlays.add(currentCircle);
		mapOverlays.add(currentLoc);
	}

	private void setRestaurantsTab() {
		List<Overlay> mapOverlays = mapView.getOverlays();
		mapOverlays.clear();
		if (restaurantsOverlay != null)
			mapOverlays.add(restaurantsOverlay);
		fitMaptoPoints3();
		mapOverlays.add(currentCircle);
		mapOverlays.add(currentLoc);
	}

	private void setPlacesTab() {
		List<Overlay> mapOverlays = mapView.getOverlays();
		mapOverlays.clear();
		if (placesOverlay != null)
			mapOverlays.add(placesOverlay);
		fitMaptoPoints4();
		mapOverlays.add(currentCircle);
		mapOverlays.add(currentLoc);
	}

	private void setOfferTab() {
		List<Overlay> mapOverlays = mapView.getOverlays();
		mapOverlays.clear();
		if (offersOverlay != null)
			mapOverlays.add(offersOverlay);
		fitMaptoPoints5();
		mapOverlays.add(currentCircle);
		mapOverlays.add(currentLoc);
	}

	/**
	 * The WiFi pins come from DialogHotspotsOverlay; otherwise this swap matches the other tabs.
	 */
	private void setWiFiTab() {
		List<Overlay> mapOverlays = mapView.getOverlays();
		mapOverlays.clear();
		if (wifiOverlay != null)
			mapOverlays.add(wifiOverlay);
		fitMaptoPoints6();
		mapOverlays.add(currentCircle);
		mapOverlays.add(currentLoc);
	}

	/**
	 * This map shows no route.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Moves the search centre to geo, redraws the circle there and pans to it; refreshdata true,
	 * as on a drop, starts a new search, while false, as during a drag, only moves the circle.
	 */
	public void markerMoved(GeoPoint geo, boolean refreshdata) {
		// Redraw the Circle at the new location

		mapView.getOverlays().remove(currentCircle);
		// selectedLocation is changed in place, so the next doSearch uses the new centre.
		selectedLocation.setLatitude(geo.getLatitudeE6() / 1E6);
		selectedLocation.setLongitude(geo.getLongitudeE6() / 1E6);

		currentCircle = new CircleOverlay(getApplicationContext(),
				selectedLocation.getLatitude(), selectedLocation.getLongitude(),
				selectedRaduis);
		mapView.getOverlays().add(currentCircle);

		mapView.getController().animateTo(geo);
		if (refreshdata)
			doSearch();

	}

	/**
	 * Map overlay holding the draggable location marker. While it is dragged, the marker item is
	 * removed from items and an ImageView from the activity layout follows the finger; on release
	 * a new item is placed at the drop point and the search reruns.
	 */
	class currentLocOverlay extends ItemizedOverlay {

		private List<OverlayItem> items = new ArrayList<OverlayItem>();
		private Drawable marker = null;
		/**
		 * The item being dragged, or null when no drag is in progress; MOVE and UP events are
		 * ignored unless it is set.
		 */
		private OverlayItem inDrag = null;
		private ImageView dragImage = null;
		/**
		 * Half the drag image's size, so the image is centred on the point given to
		 * setDragImagePosition.
		 */
		private int xDragImageOffset = 0;
		private int yDragImageOffset = 0;
		/**
		 * Distance from the marker's pixel position to the finger at ACTION_DOWN, kept so the
		 * marker does not jump to the finger.
		 */
		private int xDragTouchOffset = 0;
		private int yDragTouchOffset = 0;

		public currentLocOverlay(Drawable marker_) {
			super(marker_);
			marker = marker_;

			dragImage = (ImageView) findViewById(R.id.drag);
			xDragImageOffset = dragImage.getDrawable().getIntrinsicWidth() / 2;
			yDragImageOffset = dragImage.getDrawable().getIntrinsicHeight() / 2;
			// populate() makes ItemizedOverlay read the items through size and createItem; it is
			// run again after every change to items.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return items.get(i);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Passing false for shadow means no shadow is drawn.
			super.draw(canvas, mapView, false);

			// Centres the marker's bounds on its point for drawing.
			boundCenter(marker);
		}

		public int size() {
			return (items.size());
		}

		public void addOverlay(OverlayItem overlay) {
			items.add(overlay);
			populate();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			final int action = event.getAction();
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			boolean result = false;

			if (action == MotionEvent.ACTION_DOWN) {
				for (OverlayItem item : items) {
					Point p = new Point(0, 0);

					LocationSearchActivity.this.mapView.getProjection().toPixels(item.getPoint(), p);

					// hitTest takes the touch position relative to the item's pixel position.
					if (hitTest(item, marker, x - p.x, y - p.y)) {
						result = true;
						inDrag = item;
						// Removing the item hides the map marker while the ImageView stands in for
						// it.
						items.remove(inDrag);
						populate();

						// The offsets are zeroed so the first placement puts the image exactly
						// over the marker, then set to the grab offset for later moves.
						xDragTouchOffset = 0;
						yDragTouchOffset = 0;

						setDragImagePosition(p.x, p.y);
						dragImage.setVisibility(View.VISIBLE);

						xDragTouchOffset = x - p.x;
						yDragTouchOffset = y - p.y;

						break;
					}
				}
			}
			else if (action == MotionEvent.ACTION_MOVE && inDrag != null) {
				// Each move also calls markerMoved without a search, so the circle follows the
				// finger.
				setDragImagePosition(x, y);
				result = true;
			}
			else if (action == MotionEvent.ACTION_UP && inDrag != null) {
				dragImage.setVisibility(View.GONE);

				// Subtracting the grab offset gives the marker's own position rather than the
				// finger's; grabbing 5 px right of the marker and releasing at x 200 drops it at x
				// 195.
				GeoPoint pt = LocationSearchActivity.this.mapView.getProjection().fromPixels(
						x - xDragTouchOffset, y - yDragTouchOffset);

				OverlayItem toDrop = new OverlayItem(pt, inDrag.getTitle(),
						inDrag.getSnippet());

				// A new item at the drop point replaces the removed one and keeps its title and
				// snippet.
				items.add(toDrop);
				populate();

				inDrag = null;
				result = true;

				// Only the release starts a search.
				markerMoved(pt, true);
			}

			// Events not handled here go to the default ItemizedOverlay handling.
			return (result || super.onTouchEvent(event, mapView));
		}

		/**
		 * Moves the drag image through its top-left margins so its centre sits at the touch point
		 * minus the grab offset; the cast requires the image's parent to be a RelativeLayout.
		 */
		private void setDragImagePosition(int x, int y) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dragImage
					.getLayoutParams();

			lp.setMargins(x - xDragImageOffset - xDragTouchOffset, y
					- yDragImageOffset - yDragTouchOffset, 0, 0);
			dragImage.setLayoutParams(lp);
			// Converts the raw touch position, without the grab offset, and moves the circle
			// there.
			GeoPoint pt2 = mapView.getProjection().fromPixels(x, y);
			markerMoved(pt2, false);

		}
	}

	/**
	 * Reads the last fix stored by the location library and reverse-geocodes it; returns true, and
	 * adopts that fix as selectedLocation, only when an address has country code LK. No fix, a
	 * geocoder IOException or any other country returns false.
	 */
	private boolean isFromSriLanka() {
		LocationInfo info = new LocationInfo(this);
		info.refresh(this);
		Location loc = null;
		try {
			// A coordinate of zero or below counts as no fix, so only fixes with both latitude and
			// longitude above zero are checked.
			if (info.lastLat > 0 && info.lastLong > 0) {
				loc = new Location("");
				loc.setLatitude(info.lastLat);
				loc.setLongitude(info.lastLong);
			}
			if (loc != null) {
				Geocoder gcd = new Geocoder(getApplicationContext());
				// At most one address is requested; an empty result returns false.
				List<Address> adresses = gcd.getFromLocation(
						loc.getLatitude(), loc.getLongitude(), 1);
				for (Address adress : adresses) {

					if ("LK".equals(adress.getCountryCode())) {
						selectedLocation = loc;
						return true;
					}
				}

			}
			return false;
		}
		catch (IOException e) {

			e.printStackTrace();
			return false;
		}
	}

	/**
	 * True only when the network operator name contains "dialog" in any letter case; a null name
	 * gives false.
	 */
	private boolean checkOperatorIsDialog() {
		boolean retValue = true;
		TelephonyManager tel = (TelephonyManager) getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String operatorName = tel.getNetworkOperatorName();
		if (operatorName != null) {
			retValue = operatorName.toLowerCase().contains("dialog");
		}
		else {
			retValue = false;
		}

		return retValue;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts analytics tracking for this screen, paired with activityStop in onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
