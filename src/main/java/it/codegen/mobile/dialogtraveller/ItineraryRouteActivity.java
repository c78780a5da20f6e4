/*
 * Shows one day of a saved itinerary: its cities, map pins for places to visit, things to do and
 * hotels, and a driving route through them that is fetched in the background. onCreate reads the
 * day index from the intent and, when the shared day list is empty, first restores it from a
 * serialized file before building the screen. initFields redraws the city buttons, replaces the
 * map overlays with three pin overlays fitted to their bounding box, then starts RouteLoaderTask,
 * which requests directions from the last known location and, when done, adds route and location
 * overlays and lists the stops in route order. The bounding-box fields are shared: updateMap,
 * updateMapRoute and fitMap all read or write them. Results from the city picker and the custom
 * entry screen change the day's lists in place.
 */
package it.codegen.mobile.dialogtraveller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import it.codegen.mobile.dialogtraveller.objects.City;
import it.codegen.mobile.dialogtraveller.objects.CustomItinerary;
import it.codegen.mobile.dialogtraveller.objects.HotelResultObject;
import it.codegen.mobile.dialogtraveller.objects.ItineraryDay;
import it.codegen.mobile.dialogtraveller.objects.ResultObject;
import it.codegen.mobile.dialogtraveller.objects.Route;
import it.codegen.mobile.dialogtraveller.objects.RouteOverlay;
import it.codegen.mobile.dialogtraveller.objects.SearchResultOverlay;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.GoogleParser;
import it.codegen.mobile.dialogtraveller.util.GoogleParserWaypoint;
import it.codegen.mobile.dialogtraveller.util.ItineraryManager;
import it.codegen.mobile.dialogtraveller.util.LazyPriceLoader;
import it.codegen.mobile.dialogtraveller.util.SearchDetailManager;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ItineraryRouteActivity extends MATABaseActivity {
	/**
	 * Colour given to each RouteOverlay, in Android's ARGB int form.
	 */
	private static int routeColor = 0xFF0000FF;
	/**
	 * Static, so it is shared by every instance and readable through getDayPosition without one;
	 * each onCreate overwrites it.
	 */
	private static int dayPosition;
	private MapView mapView;
	private LinearLayout container;
	private FlowLayout cityContainer;
	private SearchResultOverlay doOverlay;
	private SearchResultOverlay visitOverlay;
	private SearchResultOverlay stayOverlay;
	public static final String INTENT_KEY_RESULT = "result";
	public static final String INTENT_KEY_POSITION = "position";
	private LinearLayout sliderContainer;

	/**
	 * Bounding box in microdegrees (degrees times 1E6, the unit GeoPoint takes). updateMap resets
	 * it to the current location, updateMapRoute may replace it with the route's bounds, and
	 * fitMap reads it.
	 */
	private int minLatitude = Integer.MAX_VALUE;
	private int maxLatitude = Integer.MIN_VALUE;
	private int minLongitude = Integer.MAX_VALUE;
	private int maxLongitude = Integer.MIN_VALUE;
	private MyLocationOverlay currentLocationoverlay;
	// Set between onStart and onStop: a route loaded while the screen is stopped leaves its overlay off.
	private boolean started;
	/**
	 * Widens the zoom span by 10% so pins at the edge are not on the border: a span of 20000
	 * microdegrees zooms to 22000.
	 */
	private double fitFactor = 1.1;
	private Context context;
	/**
	 * Stops in route order, index 0 being the current location; set only when a route with at
	 * least two stops was requested.
	 */
	private List<ResultObject> sortedItinerary;
    /**
     * Request codes for startActivityForResult, matched again in onActivityResult.
     */
    private static int CODE_CITY_PICKER = 0;
    private static int CODE_VISITING = 1;
    private static int CODE_DOING = 2;
    private static int CODE_STAYING = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_itinerary_route);
		context = this;
		//get day position from previous intent
		try {
			// A missing extras bundle or a value that is not an Integer throws here, and the
			// screen is closed.
			dayPosition = (Integer) getIntent().getExtras().get("position");
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
		
		//check if days exist, otherwise load them from storage
		if (ItineraryManager.INSTANCE.getDayList() != null && ItineraryManager.INSTANCE.getDayList().size() > 0){
			setupUI();
		}else{
			loadItineraryData();
		}
	}
	
	/**
	 * Needs a loaded day list and a valid dayPosition, since get(dayPosition) throws otherwise.
	 */
	private void setupUI(){
		//set title from itinerary day
		TextView titleText = (TextView) getSupportActionBar().getCustomView()
				.findViewById(R.id.acb_title_text);
		titleText.setText(ItineraryManager.INSTANCE.getDayList().get(dayPosition).getDayTitle());
		
		container = (LinearLayout)findViewById(R.id.it_day_container);
		cityContainer = (FlowLayout) findViewById(R.id.item_route_goingto_city_container);
		sliderContainer = (LinearLayout) findViewById(R.id.it_day_slider_container);
		
		mapView = (MapView) findViewById(R.id.map_content);
		
		// Builds cities, pins and the route before the custom font is applied to the container.
		initFields();
		FontUtils.setCustomFont(container,
				getAssets());
		// Any change to the itinerary, until onDestroy clears this listener, rebuilds cities, pins
		// and the route. Each rebuild starts a new route download.
		ItineraryManager.INSTANCE.setUpdateListener(new ItineraryManager.updateListener() {
			
			@Override
			public void onContentChange() {
				initFields();
			}
		});
	}
	
	private void setupItineraryView(){
		// Lists the stops after the route download, one row per stop, skipping the
		// current-location entry at index 0.
		LinearLayout parent = (LinearLayout) findViewById(R.id.parent_itinerary_route_items);
		// More than one entry is needed because index 0 is only the current location; with nothing
		// else the panel is hidden.
		if (sortedItinerary != null && sortedItinerary.size() > 1){
			LayoutInflater inflater = getLayoutInflater();
			parent.setVisibility(View.VISIBLE);
			// The first child of parent is kept and every later row is removed, so repeated runs
			// do not duplicate rows.
			if (parent.getChildCount() > 1){
				parent.removeViews(1, parent.getChildCount() - 1);
			}
			//i starts from index 1 
			for(int i = 1; i < sortedItinerary.size(); i++){
				final ResultObject object = sortedItinerary.get(i);
				View view = inflater.inflate(R.layout.itinerary_route_item_box_any, null);
				ImageView titleImageView = (ImageView) view.findViewById(R.id.itinerary_route_item_box_image);
				TextView timeTextView = (TextView) view.findViewById(R.id.itinerary_route_item_box_time);
				TextView locationTextView = (TextView) view.findViewById(R.id.itinerary_route_item_box_location);
				
				if (object.getName() != null){
					locationTextView.setText(object.getName());
				}else{
					locationTextView.setText("");
				}
				
				if (object.getItineraryTime() != null)
				{
					// With an English locale a time of 14:05 shows as 2:05 PM.
					SimpleDateFormat formatter = new SimpleDateFormat("h:mm a");
					String text = formatter.format(object.getItineraryTime());

					timeTextView.setText(text);
				}else{
					timeTextView.setText("");
				}
				
				// Type 1 is a hotel, 2 a place to visit, 3 a thing to do; any other type gets no
				// icon and no click handler.
				switch(object.getType()){
				case 1:
					titleImageView.setImageResource(R.drawable.ic_itinerary_staying);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectHotel(object);
						}
					});
					break;
				case 2:
					titleImageView.setImageResource(R.drawable.ic_itinerary_visiting);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectPlace(object);
						}
					});
					break;
				case 3:
					titleImageView.setImageResource(R.drawable.ic_itinerary_doing);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectActivity(object);
						}
					});
					break;
				}
				
				parent.addView(view);
			}
			
		}else{
			parent.setVisibility(View.GONE);
		}
	}
	
	private void loadItineraryData(){
		// Restores the day list by Java deserialization from the app's private file named by
		// Constants.SAVE_DATES_KEY, off the UI thread.
		AsyncTask<Void,Void,Boolean> loadTask = new AsyncTask<Void, Void, Boolean>(){
			ProgressDialog progressDialog;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(ItineraryRouteActivity.this, "", "Loading itinerary...");
				progressDialog.show();
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean b;
				try{
					FileInputStream fis = openFileInput(Constants.SAVE_DATES_KEY);
					ObjectInputStream ois = new ObjectInputStream(fis);
					ItineraryManager.INSTANCE.setDayList((List<ItineraryDay>) ois.readObject());
					ois.close();
					// An empty list counts as failure, so the screen closes instead of indexing a
					// day that is not there.
					b = ItineraryManager.INSTANCE.getDayListSize() == 0 ? false : true;
				}catch(Exception e){
					e.printStackTrace();
					b = false;
				}
				return b;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				// A missing file or a read error also returns false, which closes the screen.
				if (result){
					setupUI();
				}else{
					finish();
				}
			}
		};
        loadTask.execute();
	}

	/**
	 * Takes a View so it can serve as a click handler; the chosen city comes back through
	 * onActivityResult with CODE_CITY_PICKER.
	 */
	public void addGoingTo(View v) {
		Intent intent = new Intent(this, CityPicker.class);
		startActivityForResult(intent, CODE_CITY_PICKER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled pickers are ignored; only RESULT_OK results change the day.
		if (resultCode == RESULT_OK){
			if (requestCode == CODE_CITY_PICKER){
				String cityName = data.getExtras().getString("cityName");
				addCity(cityName);
			}else if(requestCode == CODE_DOING){
				CustomItinerary item = (CustomItinerary) data.getExtras().get("item");
				// When isEdited is set, title and message of the entry at position are
				// overwritten; a position of -1 or less changes nothing. Otherwise the returned
				// item is appended.
				if (data.getExtras().getBoolean("isEdited")){
					int position = data.getExtras().getInt("position");
					if (position > -1){
						ItineraryManager.INSTANCE.getDayList().get(dayPosition).getDoingList().get(position).setTitle(item.getTitle());
						ItineraryManager.INSTANCE.getDayList().get(dayPosition).getDoingList().get(position).setMessage(item.getMessage());
					}
				}else
					ItineraryManager.INSTANCE.getDayList().get(dayPosition).getDoingList().add(item);
			}else if(requestCode == CODE_VISITING){
				CustomItinerary item = (CustomItinerary) data.getExtras().get("item");
				if (data.getExtras().getBoolean("isEdited")){
					int position = data.getExtras().getInt("position");
					if (position > -1){
						ItineraryManager.INSTANCE.getDayList().get(dayPosition).getVisitingList().get(position).setTitle(item.getTitle());
						ItineraryManager.INSTANCE.getDayList().get(dayPosition).getVisitingList().get(position).setMessage(item.getMessage());
					}
				}else
					ItineraryManager.INSTANCE.getDayList().get(dayPosition).getVisitingList().add(item);
			}else if(requestCode == CODE_STAYING){
				CustomItinerary item = (CustomItinerary) data.getExtras().get("item");
				if (data.getExtras().getBoolean("isEdited")){
					int position = data.getExtras().getInt("position");
					if (position > -1){
						ItineraryManager.INSTANCE.getDayList().get(dayPosition).getStayingList().get(position).setTitle(item.getTitle());
						ItineraryManager.INSTANCE.getDayList().get(dayPosition).getStayingList().get(position).setMessage(item.getMessage());
					}
				}else
					ItineraryManager.INSTANCE.getDayList().get(dayPosition).getStayingList().add(item);
			}
		}
	}
		
	/**
	 * The manager's city list is a JSON array of [code, name] pairs; names are compared trimmed
	 * and in lower case, so "  Paris " matches "paris". The loop does not stop at a match, so the
	 * last matching pair wins; an unknown name adds nothing.
	 */
	private void addCity(String cityName){
		if (!checkCityExsists(cityName)){
			City cityObject = null;
			for (int i = 0; i < ItineraryManager.INSTANCE.getCityList().length(); i++){
				String cityCode;
				try {
					cityCode = ItineraryManager.INSTANCE.getCityList().getJSONArray(i).getString(0);
					String cityNameItem = ItineraryManager.INSTANCE.getCityList().getJSONArray(i).getString(1);
					
					if (cityName.trim().toLowerCase().equals(cityNameItem.trim().toLowerCase()))
						cityObject = new City(cityNameItem.trim(), cityCode);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (cityObject != null){
				ItineraryManager.INSTANCE.addCityToDate(dayPosition, cityObject);
				
				View parent = getLayoutInflater().inflate(R.layout.city_button_no_delete, null);
				Button cityButton = (Button) parent.findViewById(R.id.city_button);
				cityButton.setText(cityObject.getCityName());
				cityButton.setTag(cityObject.getCityName());
				FontUtils.setCustomFont(parent, getAssets());
				cityContainer.addView(parent);
			}
			// Slider visibility is recomputed even when no city was found.
			if (ItineraryManager.INSTANCE.getDayList().get(dayPosition).getCityList().size() == 0)
				setContainers(false);
			else
				setContainers(true);
		}else{
			ToastFactory.createToast(getApplicationContext(), "City already exsists!");
		}
	}
	
	/**
	 * Case-insensitive and trimmed, the same comparison addCity uses for the catalogue.
	 */
	private boolean checkCityExsists(String cityName){
		for (int i = 0; i < ItineraryManager.INSTANCE.getDayList().get(dayPosition).getCityList().size(); i++){
			String cityItem = ItineraryManager.INSTANCE.getDayList().get(dayPosition).getCityList().get(i).getCityName();
			if (cityName.trim().toLowerCase().equals(cityItem.trim().toLowerCase())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Redraws one button per city of the day; the slider shows when the day has any city or any
	 * entry.
	 */
	private void initCityFields(){
		ItineraryDay dayObject = ItineraryManager.INSTANCE.getDayList().get(dayPosition);
		cityContainer.removeAllViews();
		if ((dayObject.getCityList().size() == 0)
				&& dayObject.getDoingList().size() == 0 && dayObject.getVisitingList().size() == 0
				&& dayObject.getStayingList().size() == 0) {
			setContainers(false);
		} else {
			setContainers(true);
		}
		for (int i = 0; i < dayObject.getCityList().size(); i++){
			View parent = getLayoutInflater().inflate(R.layout.city_button_no_delete, null);
			Button cityButton = (Button) parent.findViewById(R.id.city_button);
			cityButton.setText(dayObject.getCityList().get(i).getCityName());
			cityButton.setTag(dayObject.getCityList().get(i).getCityName());
			
			cityContainer.addView(parent);
		}
		FontUtils.setCustomFont(cityContainer, getAssets());
	}
	
	/**
	 * Only the slider container is switched; GONE also frees its layout space.
	 */
	private void setContainers(boolean visible) {
		int visibility;
		if (visible)
			visibility = View.VISIBLE;
		else
			visibility = View.GONE;
		sliderContainer.setVisibility(visibility);
	}
	
	/**
	 * The list rows follow getCityList order, so the tapped row index arg2 picks the city
	 * directly.
	 */
	private void showCityListPopup(final int type){
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle("Select a city to search:");
		List<String> cityListForSearch = new ArrayList<String>();
		for(int i = 0; i < ItineraryManager.INSTANCE.getDayList().get(dayPosition).getCityList().size(); i++){
			cityListForSearch.add(ItineraryManager.INSTANCE.getDayList().get(dayPosition).getCityList().get(i).getCityName());
		}
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, cityListForSearch));
		listView.setBackgroundColor(Color.WHITE);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				try{
				City selectedCity = ItineraryManager.INSTANCE.getDayList().get(dayPosition).getCityList().get(arg2);
				
				// The manager is told which day the search belongs to before the search screen
				// opens.
				ItineraryManager.INSTANCE.setSelectedDay(dayPosition);
				
				Intent intent = new Intent(ItineraryRouteActivity.this, SingleSearchActivity.class);
				intent.putExtra("cityID", selectedCity.getCityCode());
				intent.putExtra("type", type);
				intent.putExtra("cityName", selectedCity.getCityName());
				startActivity(intent);
				
				// For a hotel search when the manager reports no date, the search dates become
				// this day and the next, one night. The three day-text pieces joined by spaces
				// must parse as day, month/year and weekday name; a parse failure leaves the dates
				// unchanged.
				if (type == Constants.TYPE_STAYING && !ItineraryManager.INSTANCE.isDate()) {
					try {
						ItineraryDay dayItem = ItineraryManager.INSTANCE
								.getDayList().get(dayPosition);

						SimpleDateFormat dateformatter = new SimpleDateFormat(
								"dd MM/yyyy EEEE");
						String previousDateString = dayItem.getDayText()[0]
								+ " " + dayItem.getDayText()[1] + " "
								+ dayItem.getDayText()[2];
						Date fromDate = dateformatter
								.parse(previousDateString);

						GregorianCalendar cal = new GregorianCalendar();
						cal.setTime(fromDate);

						SearchDetailManager.INSTANCE.setFromDate(fromDate);
						cal.add(Calendar.DATE, 1);
						SearchDetailManager.INSTANCE.setToDate(cal.getTime());

						// The price cache is emptied once the search dates have changed.
						LazyPriceLoader.INSTANCE.clearCache();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				alert.dismiss();
				}catch(Exception e){
					e.printStackTrace();
				}

			}
		});
		
		alert.setView(listView);
		
		alert.setButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		alert.show();
	}

	/**
	 * Click handlers for the three search buttons, each passing its type to the city popup.
	 */
	public void visitingSearch(View v){
		showCityListPopup(Constants.TYPE_VISITING);
	}
	
	public void doingSearch(View v){
		showCityListPopup(Constants.TYPE_DOING);
	}
	
	public void statingSearch(View v){
		showCityListPopup(Constants.TYPE_STAYING);
	}
	
	/**
	 * Order matters: city buttons and pins first, then a new route download whose result is added
	 * on top of the pins.
	 */
	private synchronized void initFields() {
		initCityFields();
		updateMap();
		new RouteLoaderTask().execute();
	}

	/**
	 * Removes every checked entry from the three lists; after a removal i is decremented so the
	 * element that moved into slot i is checked too. With entries 0 and 1 both checked, removing 0
	 * makes i -1, then 0, which tests the former entry 1.
	 */
	private void deleteMarked() {
		if (visitOverlay != null)
			visitOverlay.hideAllBalloons();
		if (doOverlay != null)
			doOverlay.hideAllBalloons();
		if (stayOverlay != null)
			stayOverlay.hideAllBalloons();

		for (int i = 0; i < ItineraryManager.INSTANCE.getDayList().get(dayPosition)
				.getVisitingList().size(); i++) {
			if (ItineraryManager.INSTANCE.getDayList().get(dayPosition)
					.getVisitingList().get(i).isChecked()) {
				ItineraryManager.INSTANCE.getDayList().get(dayPosition)
						.getVisitingList().remove(i);
				i--;
			}
		}

		for (int i = 0; i < ItineraryManager.INSTANCE.getDayList().get(dayPosition)
				.getDoingList().size(); i++) {
			if (ItineraryManager.INSTANCE.getDayList().get(dayPosition)
					.getDoingList().get(i).isChecked()) {
				ItineraryManager.INSTANCE.getDayList().get(dayPosition).getDoingList()
						.remove(i);
				i--;
			}
		}

		for (int i = 0; i < ItineraryManager.INSTANCE.getDayList().get(dayPosition)
				.getStayingList().size(); i++) {
			if (ItineraryManager.INSTANCE.getDayList().get(dayPosition)
					.getStayingList().get(i).isChecked()) {
				ItineraryManager.INSTANCE.getDayList().get(dayPosition).getStayingList()
						.remove(i);
				i--;
			}
		}

		updateMap();
	}

	/**
	 * Each add handler opens the custom entry screen with its own request code, which decides the
	 * list the result goes into.
	 */
	public void addVisiting(View v) {
		Intent intent = new Intent(this, CustomItineraryActivity.class);
		startActivityForResult(intent, CODE_VISITING);
	}

	public void addDoing(View v) {
		Intent intent = new Intent(this, CustomItineraryActivity.class);
		startActivityForResult(intent, CODE_DOING);
	}

	public void addStaying(View v) {
		Intent intent = new Intent(this, CustomItineraryActivity.class);
		startActivityForResult(intent, CODE_STAYING);
	}

	/**
	 * Static accessor for the day index, read without an instance.
	 */
	public static int getDayPosition() {
		return dayPosition;
	}

	/**
	 * Clearing the overlays also drops the route and location overlays; RouteLoaderTask adds them
	 * again. The box starts at the last known location, so the user always stays in view.
	 */
	private void updateMap() {
		List<Overlay> overlays = mapView.getOverlays();
		overlays.clear();

		Drawable mapMarker = getResources().getDrawable(R.drawable.pin_hotspots);
		visitOverlay = new SearchResultOverlay(mapMarker, mapView);
		doOverlay = new SearchResultOverlay(mapMarker, mapView);
		stayOverlay = new SearchResultOverlay(mapMarker, mapView);
		visitOverlay.hideAllBalloons();
		doOverlay.hideAllBalloons();
		stayOverlay.hideAllBalloons();

		LocationInfo latestInfo = new LocationInfo(this);
		latestInfo.refresh(this);

		// Degrees are scaled by 1E6 and truncated: 6.927079 becomes 6927079.
		minLatitude = (int) (latestInfo.lastLat * 1E6);
		minLongitude = (int) (latestInfo.lastLong * 1E6);
		maxLatitude = (int) (latestInfo.lastLat * 1E6);
		maxLongitude = (int) (latestInfo.lastLong * 1E6);

		for (int i = 0; i < ItineraryManager.INSTANCE.getDayList().get(dayPosition)
				.getVisitingList().size(); i++) {
			ResultObject result = ItineraryManager.INSTANCE.getDayList().get(dayPosition)
					.getVisitingList().get(i);
			int latitude = (int) (result.getLatitude() * 1E6);
			int longitude = (int) (result.getLongitude() * 1E6);
			GeoPoint point = new GeoPoint(latitude, longitude);
			
			// Name and thumbnail path are joined with "|" into the item title, so the overlay gets
			// both through one string.
			String compositeTiele = result.getName() + "|"
					+ result.getThumbPath();

			OverlayItem overlayItem = new OverlayItem(point, compositeTiele,
					result.getDescription());

			visitOverlay.addOverlay(overlayItem);

			// Only points with both coordinates at zero or above widen the box; points with a
			// negative coordinate still get a pin.
			if (latitude > -1 && longitude > -1) {
				maxLatitude = Math.max(latitude, maxLatitude);
				minLatitude = Math.min(latitude, minLatitude);
				maxLongitude = Math.max(longitude, maxLongitude);
				minLongitude = Math.min(longitude, minLongitude);
			}
		}

		for (int i = 0; i < ItineraryManager.INSTANCE.getDayList().get(dayPosition)
				.getDoingList().size(); i++) {
			ResultObject result = ItineraryManager.INSTANCE.getDayList().get(dayPosition)
					.getDoingList().get(i);
			int latitude = (int) (result.getLatitude() * 1E6);
			int longitude = (int) (result.getLongitude() * 1E6);
			GeoPoint point = new GeoPoint(latitude, longitude);
			String compositeTiele = result.getName() + "|"
					+ result.getThumbPath();

			OverlayItem overlayItem = new OverlayItem(point, compositeTiele,
					result.getDescription());

			doOverlay.addOverlay(overlayItem);
			
			if (latitude > -1 && longitude > -1) {
				maxLatitude = Math.max(latitude, maxLatitude);
				minLatitude = Math.min(latitude, minLatitude);
				maxLongitude = Math.max(longitude, maxLongitude);
				minLongitude = Math.min(longitude, minLongitude);
			}
		}

		for (int i = 0; i < ItineraryManager.INSTANCE.getDayList().get(dayPosition)
				.getStayingList().size(); i++) {
			
			HotelResultObject result = ItineraryManager.INSTANCE.getDayList().get(dayPosition)
					.getStayingList().get(i);
			int latitude = (int) (result.getLatitude() * 1E6);
			int longitude = (int) (result.getLongitude() * 1E6);
			GeoPoint point = new GeoPoint(latitude, longitude);
			String compositeTiele = result.getName() + "|"
					+ result.getThumbPath();

			OverlayItem overlayItem = new OverlayItem(point, compositeTiele,
					result.getDescription());

			stayOverlay.addOverlay(overlayItem);

			if (latitude > -1 && longitude > -1) {
				maxLatitude = Math.max(latitude, maxLatitude);
				minLatitude = Math.min(latitude, minLatitude);
				maxLongitude = Math.max(longitude, maxLongitude);
				minLongitude = Math.min(longitude, minLongitude);
			}
		}

		// The balloon position indexes the staying list, which holds because items were added in
		// list order; any failure is ignored and nothing opens.
		stayOverlay
				.setBaloonClickListener(new SearchResultOverlay.BaloonClickListener() {
					
					@Override
					public void onBaloonClicked(final int position) {
						try {
							HotelResultObject item = ItineraryManager.INSTANCE.getDayList().get(dayPosition)
									.getStayingList().get(position);
							selectHotel(item);
						} catch (Exception e) {

						}
					}
				});

		doOverlay.setBaloonClickListener(new SearchResultOverlay.BaloonClickListener() {
			
			@Override
			public void onBaloonClicked(final int position) {
				try {
					ResultObject item = ItineraryManager.INSTANCE.getDayList().get(dayPosition)
							.getDoingList().get(position);
					selectActivity(item);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		visitOverlay
				.setBaloonClickListener(new SearchResultOverlay.BaloonClickListener() {
					
					@Override
					public void onBaloonClicked(final int position) {
						try {

							ResultObject item = ItineraryManager.INSTANCE.getDayList().get(dayPosition)
									.getVisitingList().get(position);
							selectPlace(item);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		// Added in the order doing, visiting, staying, with later ones drawn on top.
		overlays.add(doOverlay);
		overlays.add(visitOverlay);
		overlays.add(stayOverlay);

		fitMap();
	}

	/**
	 * Zooms to the widened span, then centres on the midpoint: latitudes 6900000 to 7000000 give a
	 * span of 110000 and a centre of 6950000.
	 */
	private void fitMap() {
		mapView.getController()
				.zoomToSpan(
						(int) (Math.abs(maxLatitude - minLatitude) * fitFactor),
						(int) (Math.abs(maxLongitude - minLongitude) * fitFactor));
		mapView.getController().animateTo(
				new GeoPoint((maxLatitude + minLatitude) / 2,
						(maxLongitude + minLongitude) / 2));
		mapView.postInvalidate();
	}
	
	/**
	 * An object that is not a HotelResultObject makes the cast throw, and nothing opens. A null
	 * product code is looked up as an empty string, and the cached price goes on as JSON text, or
	 * "NA" when none is cached.
	 */
	private void selectHotel(ResultObject object) {
		try {
			HotelResultObject item = (HotelResultObject) object;
			Intent intent = new Intent(this, HotelDescriptionActivity.class);
			intent.putExtra("result", item);
			String prodCode = item.getProductCode();
			if (prodCode == null) {
				prodCode = "";
			}
		
						JSONObject priceCode = LazyPriceLoader.INSTANCE
								.getPriceFromCache(prodCode.trim());

						String priceJson = "NA";
						if (priceCode != null)
							priceJson = priceCode.toString();

						intent.putExtra("itineraryplanner", true);
						intent.putExtra("price", priceJson);
						startActivity(intent);

		} catch (Exception e) {

		}
	}

	/**
	 * Same target and extras as selectPlace; only the caller differs.
	 */
	private void selectActivity(ResultObject item) {
		Intent intent = new Intent(this, ThingsToSeeDescription.class);
		intent.putExtra("result", item);
		intent.putExtra("itineraryplanner", true);
		startActivity(intent);
	}

	private void selectPlace(ResultObject item) {
		Intent intent = new Intent(this, ThingsToSeeDescription.class);
		intent.putExtra("result", item);
		intent.putExtra("itineraryplanner", true);
		startActivity(intent);
	}

	/**
	 * Runs on the background thread of RouteLoaderTask. The three lists are merged and sorted by
	 * ResultObject's natural order, entries without a place are dropped, and the current location
	 * is put first as the origin.
	 */
	private List<Route> updateMapRoute() {
		List<ResultObject> all = new ArrayList<ResultObject>();
		List<Route> routes = new ArrayList<Route>();
		all.addAll(ItineraryManager.INSTANCE.getDayList().get(dayPosition).getVisitingList());
		all.addAll(ItineraryManager.INSTANCE.getDayList().get(dayPosition).getDoingList());
		all.addAll(ItineraryManager.INSTANCE.getDayList().get(dayPosition).getStayingList());
		Collections.sort(all);
		// The user's own entries (CustomItinerary) have no place, so they are no stops of the route.
		for (int i = all.size() - 1; i >= 0; i--)
			if (!all.get(i).isSearchResult())
				all.remove(i);
		
		LocationInfo latestInfo = new LocationInfo(this);
		latestInfo.refresh(this);

		if (latestInfo != null) {
			ResultObject currentLocation = new ResultObject();
			currentLocation.setLatitude(latestInfo.lastLat);
			currentLocation.setLongitude(latestInfo.lastLong);
			all.add(0, currentLocation);
		}

		// With only the current location left no route is requested; the list returned is empty,
		// not null, and sortedItinerary keeps its old value.
		if (all != null && all.size() >= 2) {
			Route route = directions(all);
			if (route != null) {
				routes.add(route);

				// The route's bounds replace the pin box only when they have extent in both
				// directions, so a flat or one-point route keeps the pin box.
				if (route.getMinLatitude() != route.getMaxLatitude()
						&& route.getMinLongtitude() != route.getMaxLongtitude()) {
					minLatitude = (int) (route.getMinLatitude() * 1E6);
					minLongitude = (int) (route.getMinLongtitude() * 1E6);
					maxLatitude = (int) (route.getMaxLatitude() * 1E6);
					maxLongitude = (int) (route.getMaxLongtitude() * 1E6);
				}

			}
			sortedItinerary = all;
		}
		
		return routes;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * The location overlay exists only after a route run, so until then there is nothing to
	 * enable.
	 */
	@Override
	public void onStart() {
		super.onStart();
		started = true;
		if (currentLocationoverlay != null)
			currentLocationoverlay.enableMyLocation();
		EasyTracker.getInstance().activityStart(this);
	}

	/**
	 * Location updates stop while the screen is not visible.
	 */
	@Override
	public void onStop() {
		super.onStop();
		started = false;
		if (currentLocationoverlay != null)
			currentLocationoverlay.disableMyLocation();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		// The manager outlives this screen, so its listener must not keep rebuilding a dead one.
		ItineraryManager.INSTANCE.setUpdateListener(null);
		super.onDestroy();
	}

	/**
	 * Two stops give a plain origin and destination query read by GoogleParser; more give the
	 * first stop as origin, the last as destination and the rest as waypoints joined by "|", read
	 * by GoogleParserWaypoint. Four stops p0 to p3 give origin p0, destination p3 and waypoints
	 * p1|p2. A null list or fewer than two stops returns null.
	 */
	private Route directions(List<ResultObject> locations) {
		
		Route route = null;
		
		if (locations != null) {
			if (locations.size() == 2) {
				String jsonURL = "http://maps.google.com/maps/api/directions/json?";
				ResultObject from = locations.get(0);
				ResultObject to = locations.get(1);
				StringBuffer sBuf = new StringBuffer(jsonURL);
				sBuf.append("origin=");
				sBuf.append(from.getLatitude());
				sBuf.append(',');
				sBuf.append(from.getLongitude());
				sBuf.append("&destination=");
				sBuf.append(to.getLatitude());
				sBuf.append(',');
				sBuf.append(to.getLongitude());
				sBuf.append("&sensor=true&mode=driving");

				GoogleParser parser = new GoogleParser(sBuf.toString());
				route = parser.parse();
			} else if (locations.size() > 2) {
				String jsonURL = "http://maps.google.com/maps/api/directions/json?";
				ResultObject from = locations.get(0);
				ResultObject to = locations.get(locations.size() - 1);
				StringBuffer sBuf = new StringBuffer(jsonURL);
				sBuf.append("origin=");
				sBuf.append(from.getLatitude());
				sBuf.append(',');
				sBuf.append(from.getLongitude());
				sBuf.append("&destination=");
				sBuf.append(to.getLatitude());
				sBuf.append(',');
				sBuf.append(to.getLongitude());
				sBuf.append("&waypoints=");
				for (int i = 1; i < locations.size() - 1; i++) {
					ResultObject middle = locations.get(i);
					if (i != 1) {
						sBuf.append("|");
					}
					sBuf.append(middle.getLatitude());
					sBuf.append(',');
					sBuf.append(middle.getLongitude());
				}

				sBuf.append("&sensor=true&mode=driving");

				GoogleParserWaypoint parser = new GoogleParserWaypoint(
						sBuf.toString());
				return parser.parse();

			}

		} 

		return route;
	}

	/**
	 * Shows a progress dialog while updateMapRoute downloads the route; onPostExecute, on the UI
	 * thread, adds the overlays and the stop list.
	 */
	private class RouteLoaderTask extends AsyncTask<Void, Void, List<Route>> {
		
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(ItineraryRouteActivity.this, "", "Loading routing information...");
			progressDialog.show();
		}

		@Override
		protected List<Route> doInBackground(Void... params) {
			return updateMapRoute();
		}

		@Override
		protected void onPostExecute(List<Route> result) {
			super.onPostExecute(result);
			progressDialog.dismiss();

			// An empty list still adds the location overlay and refits the map.
			if (result != null) {
				if (context != null) {

					// A fresh location overlay is added on each run, because updateMap() cleared
					// the previous one, which stops listening here.
					if (currentLocationoverlay != null)
						currentLocationoverlay.disableMyLocation();
					currentLocationoverlay = new MyLocationOverlay(context,
							mapView);
					if (started)
						currentLocationoverlay.enableMyLocation();
					mapView.getOverlays().add(currentLocationoverlay);
					for (Route route : result) {
						RouteOverlay routeOverlay = new RouteOverlay(route,
								routeColor);
						mapView.getOverlays().add(routeOverlay);
					}
					// Refits because updateMapRoute may have replaced the pin box with the route's
					// bounds.
					fitMap();
				}
			} else {
				ToastFactory.createToast(context,
						"Unable to retrieve itinerary route",
						ToastFactory.TOAST_TYPE_ERROR);
			}
			
			// Runs after either branch, so the stop list reflects the sortedItinerary from this
			// run or an earlier one.
			ItineraryRouteActivity.this.setupItineraryView();
		}
	}
}
