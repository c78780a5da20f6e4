/*
 * Shows a weather screen for the traveller's current position and itinerary cities. On create it
 * fetches current weather for the last known location on a worker thread. When that reply arrives
 * or fails, it fetches a forecast for every itinerary city. Worker threads store parsed JSON in
 * fields and post a message code to one of two main-thread handlers: 0 for current weather, 1 for
 * the city list, 2 for a city picked by the user. The success handler builds views from the stored
 * arrays; the error handler hides the affected views and the splash panel.
 */
package it.codegen.mobile.dialogtraveller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.GetJason;
import it.codegen.mobile.dialogtraveller.util.ItineraryManager;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherActivity extends MATABaseActivity {
	
	
	private RelativeLayout container;
	private LinearLayout splashContainer;
	private JSONArray currentWeatherData, cityWeatherData;
	private LinearLayout cityContainer;
	/**
	 * isCityDataLoaded becomes true only when the city forecast succeeds, so until then every
	 * current-weather reply, good or bad, requests the city list again.
	 */
	private boolean isDayDataLoaded = false, isCityDataLoaded = false;
	private Handler successHandler, errorHandler;
	/**
	 * Chooses the Celsius or Fahrenheit JSON keys (maxC/minC or maxF/minF) and the unit suffix
	 * shown beside each value.
	 */
	private boolean isCelcius = true;
	
	private TextView currentTemp, currentTempUnit, currentTempMin, currentTempDes;
	private Button changeCity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wether);
		
		container = (RelativeLayout)findViewById(R.id.weather_container);
		splashContainer = (LinearLayout)findViewById(R.id.weather_splash_container);
		cityContainer = (LinearLayout)findViewById(R.id.weather_city_container);
		
		currentTemp = (TextView)findViewById(R.id.weather_current_temp);
		currentTempUnit = (TextView)findViewById(R.id.weather_current_temp_unit);
		currentTempMin = (TextView)findViewById(R.id.weather_current_temp_min);
		currentTempDes = (TextView)findViewById(R.id.weather_current_temp_des);
		
		changeCity = (Button)findViewById(R.id.weather_city_button);
		
		splashContainer.setVisibility(View.VISIBLE);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// A missing preference falls back to Celsius.
		isCelcius = prefs.getBoolean("tempuint", true);
		
		cityWeatherData = new JSONArray();
		
		// Handlers built without a Looper bind to the constructing thread, here the UI thread, so
		// worker threads post codes here and only this thread touches views.
		successHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				if(msg.what == 1){
					isCityDataLoaded = true;
					// If no city views could be built, only the city panel is hidden and the
					// splash panel is left as it was.
					if(createCityUI()){
						cityContainer.setVisibility(View.VISIBLE);
						FontUtils.setCustomFont(cityContainer,getAssets());
						splashContainer.setVisibility(View.GONE);
					}else{
						cityContainer.setVisibility(View.GONE);
					}			
				}else if(msg.what == 0){
					isDayDataLoaded = true;
					// The city list is only requested after the current-weather reply arrives or
					// fails, so the two downloads never run at the same time.
					if(!isCityDataLoaded){
						loadCityData();
					}
					
					if(!createDailyUI()){
						currentTemp.setVisibility(View.GONE);
						currentTempUnit.setVisibility(View.GONE);
						currentTempMin.setText("Could not load data..");
						currentTempDes.setVisibility(View.GONE);
						splashContainer.setVisibility(View.GONE);
					}
				}else if(msg.what == 2){
					splashContainer.setVisibility(View.GONE);
					if(!createDailyUI()){
						currentTemp.setVisibility(View.GONE);
						currentTempUnit.setVisibility(View.GONE);
						currentTempMin.setText("Could not load data..");
						currentTempDes.setVisibility(View.GONE);
						splashContainer.setVisibility(View.GONE);
					}
				}
			};
		};
		
		// Error codes mirror the success codes, and a failed current-weather load (code 0) still
		// starts the city forecast so that panel is not blocked.
		errorHandler = new Handler(){
			public void handleMessage(android.os.Message msg) {
			
				if(msg.what == 0){
					if(!isCityDataLoaded){
						loadCityData();
					}
					currentTemp.setVisibility(View.GONE);
					currentTempUnit.setVisibility(View.GONE);
					currentTempMin.setText("Could not load data..");
					currentTempDes.setVisibility(View.GONE);
					splashContainer.setVisibility(View.GONE);
					
				}else if(msg.what == 1){
					cityContainer.setVisibility(View.GONE);
					splashContainer.setVisibility(View.GONE);
				}else if(msg.what == 2){
					currentTemp.setVisibility(View.GONE);
					currentTempUnit.setVisibility(View.GONE);
					currentTempMin.setText("Could not load data..");
					currentTempDes.setVisibility(View.GONE);
					splashContainer.setVisibility(View.GONE);
				}
			};
		};

		// Started last because the location lookup may post to errorHandler at once, which must
		// already exist.
		loadDayData();
		
	}
	
	/**
	 * If the itinerary is not in memory, it is first restored from the saved file. A null
	 * city-code string reports error code 1 without any network call.
	 */
	private void loadCityData(){
		if(ItineraryManager.INSTANCE.getDayListSize() == 0){
			loadData();
		}
		
		final String cityCodes = ItineraryManager.INSTANCE.getCityListAsString();
		
		if(cityCodes == null){
			errorHandler.sendEmptyMessage(1);
		}else{
			
			new Thread(new Runnable() {
				public void run() {
					// A reply counts as failure if its text contains "Error" anywhere, if the
					// array is empty, or if any exception occurs, including a JSON parse error.
					String utlString = Constants.BASE_URL+Constants.WEATHER_CITY_DATA_URL+cityCodes.trim();
					GetJason loader = new GetJason();
					try {
						String responseJSON = loader.getRemoteString(utlString);
						if(responseJSON.contains("Error")){
							errorHandler.sendEmptyMessage(1);
						}else{
							JSONArray responseArray = new JSONArray(responseJSON);
							if(responseArray.length() > 0){
								// The field is written on the worker thread before the message is
								// posted, so the handler reads the new array when it builds the
								// views.
								cityWeatherData = responseArray;
								successHandler.sendEmptyMessage(1);
							}else{
								errorHandler.sendEmptyMessage(1);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						errorHandler.sendEmptyMessage(1);
					}
				}
			}).start();
		}
	}
	
	/**
	 * Deserializes the day list saved under Constants.SAVE_DATES_KEY into ItineraryManager.
	 * Returns true only when at least one day was restored; a missing file or unreadable data
	 * gives false.
	 */
	private boolean loadData(){

		boolean hasDayData = false;

		try {		
			FileInputStream fis = openFileInput(Constants.SAVE_DATES_KEY);
			ObjectInputStream  ois = new ObjectInputStream(fis);		

			//get the saved list
			ItineraryManager.INSTANCE.setDayList((List)ois.readObject());
			ois.close();

			hasDayData = ItineraryManager.INSTANCE.getDayListSize() == 0 ? false : true;

		} catch (Exception e) {	
			e.printStackTrace();
			hasDayData = false;
		}

		return hasDayData;
	}
	
	/**
	 * Builds one inflated block per city, with one row per forecast day. Returns false for a null
	 * or empty array, or when the first element carries an "Error" key. An exception inside one
	 * city skips only that city's block.
	 */
	private boolean createCityUI(){
		boolean created = false;
		
		if(cityWeatherData != null && cityWeatherData.length() != 0){
			try {
				if(!(cityWeatherData.getJSONObject(0).has("Error"))){
					for(int i=0;i<cityWeatherData.length();i++){
						JSONObject cityObject = cityWeatherData.getJSONObject(i);
						
						try{
							// The name is read from key "ciry"; an empty name returns true
							// immediately, so later cities are not shown.
							String cityName = cityObject.getString("ciry");
							if(cityName == null || cityName.length() == 0)
								return true;
							
							View cityDataContainer = getLayoutInflater().inflate(R.layout.weather_city_include, null);
							TextView cityNameText = (TextView)cityDataContainer.findViewById(R.id.city_include_title);
							cityNameText.setText(cityName);
							LinearLayout weatherDateContainer = (LinearLayout)cityDataContainer.findViewById(R.id.city_day_container);
							
							if(cityObject.has("data")){	
								JSONArray dataArray = cityObject.getJSONArray("data");
								for(int j=0;j<dataArray.length();j++){
									View dateContainer = getLayoutInflater().inflate(R.layout.weather_day_include, null);
									TextView dayText = (TextView)dateContainer.findViewById(R.id.weather_day_include_day);
									TextView dayValue = (TextView)dateContainer.findViewById(R.id.weather_day_include_val);
								
									JSONObject dayObject = dataArray.getJSONObject(j);
									
									String[] dayDataArray = getDayData(dayObject);
									// The day rows stop at the first entry whose date or
									// temperature cannot be read.
									if(dayDataArray == null)
										break;
									
									dayText.setText(dayDataArray[0]);
									String unitText;
									if(isCelcius){
										unitText="°C";
									}else{
										unitText="°F";
									}
									dayValue.setText(dayDataArray[1]+unitText);
									
									weatherDateContainer.addView(dateContainer);						
								}
							}
							
							cityContainer.addView(cityDataContainer);
						}catch(Exception e){}		
					}
					
					created = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return created;
	}
	
	/**
	 * Returns {weekday, max temperature}, or null if a key is missing or the date does not parse.
	 * A yyyy-MM-dd date becomes its abbreviated weekday name in the default locale, for example
	 * "Mon".
	 */
	private String[] getDayData(JSONObject object){
		
		try {
			String dayString = object.getString("date");
			SimpleDateFormat simpleDateFormat1=new SimpleDateFormat("yyyy-MM-dd");
			Date oDate = simpleDateFormat1.parse(dayString);	
			SimpleDateFormat simpleDateFormat2=new SimpleDateFormat("EEE");
			String dayName = simpleDateFormat2.format(oDate);
			
			String tempString;
			if(isCelcius){
				tempString = object.getString("maxC");
			}else{
				tempString = object.getString("maxF");
			}
			
			return new String[]{dayName,tempString};		
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return null;
	}
	
	
	private void loadDayData(){
		LocationInfo latestInfo = new LocationInfo(this);
		latestInfo.refresh(this);

		Location currentLocation = null;

		// Latitude and longitude both 0 mean no fix yet, so that is treated as no location.
		if (latestInfo.lastLat != 0 || latestInfo.lastLong != 0) {
			currentLocation = new android.location.Location("");
			currentLocation.setLatitude(latestInfo.lastLat);
			currentLocation.setLongitude(latestInfo.lastLong);
		} 

		if(currentLocation == null){
			ToastFactory.createToast(getApplicationContext(), "Sorry, Couldn't find your location to show weather data!");
			errorHandler.sendEmptyMessage(0);
		}else{
			
			// Coordinates use Java's default double formatting and are sent as "lat,long".
			final String lati = currentLocation.getLatitude() +"";
			final String longi = currentLocation.getLongitude() +"";

			new Thread(new Runnable() {
				public void run() {
					String utlString = Constants.BASE_URL+Constants.WEATHER_CURRENT_DATA_URL+lati+","+longi;
					GetJason loader = new GetJason();
					try {
						String responseString = loader.getRemoteString(utlString);
						if(responseString.contains("Error")){
							errorHandler.sendEmptyMessage(0);
						}else{
							JSONArray responseArray = new JSONArray(responseString);
							if(responseArray.length() > 0){
								currentWeatherData = responseArray;
								successHandler.sendEmptyMessage(0);
							}else{
								errorHandler.sendEmptyMessage(0);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						errorHandler.sendEmptyMessage(0);
					}
				}
			}).start();
			
		}		

	}
	
	/**
	 * Fetches one city's forecast and keeps only the "data" array of the first element, so
	 * currentWeatherData then holds days, not cities. Results report under code 2.
	 */
	private synchronized void updateCityData(final String currentCity){	
		new Thread(new Runnable() {
			public void run() {
				String utlString = Constants.BASE_URL+Constants.WEATHER_CITY_DATA_URL+currentCity;
				GetJason loader = new GetJason();
				try {
					String responseJSON = loader.getRemoteString(utlString);
					if(responseJSON.contains("Error")){
						errorHandler.sendEmptyMessage(2);
					}else{
						JSONArray responseArray = new JSONArray(responseJSON);
						if(responseArray.length() > 0){
							currentWeatherData = responseArray.getJSONObject(0).getJSONArray("data");
							successHandler.sendEmptyMessage(2);
						}else{
							errorHandler.sendEmptyMessage(2);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					errorHandler.sendEmptyMessage(2);
				}
			}
		}).start();
		
	}
	
	/**
	 * Fills the current-weather views from the first element of currentWeatherData. A null array
	 * or missing key throws and returns false. If getDayData returns null, the views stay
	 * unchanged but true is still returned.
	 */
	private boolean createDailyUI(){
		
		try {
			JSONObject currentDateObject = currentWeatherData.getJSONObject(0);
			String[] dayData = getDayData(currentDateObject);
			String weatherDesc = currentDateObject.getString("description");
			// getString throws on a missing key instead of returning null, so the null check below
			// mainly catches a failed getDayData.
			String minTemp=null,tempCharacter;
			
			if(isCelcius){
				tempCharacter = "°C";
				minTemp = currentDateObject.getString("minC");				
			}else{
				tempCharacter = "°F";
				minTemp = currentDateObject.getString("minF");
			}
			
			if(dayData != null && weatherDesc != null && minTemp != null){
				
				currentTemp.setText(dayData[1]);
				currentTempUnit.setText(tempCharacter);
				currentTempMin.setText("Min "+minTemp+tempCharacter);
				currentTempDes.setText(weatherDesc);
				// A failed load before hid these.
				currentTemp.setVisibility(View.VISIBLE);
				currentTempUnit.setVisibility(View.VISIBLE);
				currentTempDes.setVisibility(View.VISIBLE);
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop(); 
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Request code 0 is the one onActivityResult matches. The extra asks the picker to offer the
	 * current location as a choice.
	 */
	public void changeCity(View v){
		Intent intent = new Intent(this, CityPicker.class);
		intent.putExtra("addCurrentCity", true);
		startActivityForResult(intent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK && requestCode == 0){
			try {
				String cityName = data.getExtras().getString("cityName");
				changeCity.setText(cityName+" ▼");
				// "Current City" reloads weather for the device location; any other name is looked
				// up in the itinerary city list.
				if(!cityName.equals("Current City")){
					String cityCode = null;
					// Each city list entry is a pair [code, name]. The name at index 1 is compared
					// trimmed and case-insensitively, and the code at index 0 is used.
					for(int i=0;i<ItineraryManager.INSTANCE.getCityList().length();i++){
					    if(cityName.toLowerCase().trim().equals(
					    		ItineraryManager.INSTANCE.getCityList().getJSONArray(i).getString(1).toLowerCase().trim())){
					    	cityCode = ItineraryManager.INSTANCE.getCityList().getJSONArray(i).getString(0);
					    	break;
					    }
					}
					if(cityCode != null){
						splashContainer.setVisibility(View.VISIBLE);
						updateCityData(cityCode);
					}else{
						ToastFactory.createToast(getApplicationContext(), "Sorry! couldn't load the weather for this city", ToastFactory.TOAST_TYPE_ERROR);
						// An unmatched name posts error code 2, which hides the current-weather
						// values and the splash panel.
						errorHandler.sendEmptyMessage(2);
					}
				}else{
					loadDayData();
				}
			} catch (Exception e) {
				e.printStackTrace();
				ToastFactory.createToast(getApplicationContext(), "Sorry! couldn't load the weather for this city", ToastFactory.TOAST_TYPE_ERROR);
				errorHandler.sendEmptyMessage(2);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
