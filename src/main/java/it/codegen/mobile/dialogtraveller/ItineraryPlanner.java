/*
 * Shows and edits a trip itinerary held in the shared ItineraryManager singleton: an empty banner
 * collects a start date, end date or night count, and "create" turns it into a list of days
 * labelled by date or by day number. The day list is serialized to a private file on pause and on
 * resume, and reloaded on resume unless the screen was opened with the multiple-itinerary extra.
 * When launched with an "item" extra, tapping a day asks for a visit time, resolves the item's
 * nearest city code to a name, adds the item to that day and opens the day detail screen. Each
 * resume also flattens all cities, geocodes them and fetches a driving route from the current
 * location through them on a background task, then draws the route, the city pins and the location
 * overlay. A daily reminder alarm is scheduled from a preference on creation.
 */
package it.codegen.mobile.dialogtraveller;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.Time;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import it.codegen.mobile.dialogtraveller.adapters.ItineraryDaysAdapter;
import it.codegen.mobile.dialogtraveller.objects.City;
import it.codegen.mobile.dialogtraveller.objects.HotelResultObject;
import it.codegen.mobile.dialogtraveller.objects.ItineraryDay;
import it.codegen.mobile.dialogtraveller.objects.ResultObject;
import it.codegen.mobile.dialogtraveller.objects.Route;
import it.codegen.mobile.dialogtraveller.objects.RouteOverlay;
import it.codegen.mobile.dialogtraveller.objects.SearchResultOverlay;
import it.codegen.mobile.dialogtraveller.util.AlertManager;
import it.codegen.mobile.dialogtraveller.util.CityLocator;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.GoogleParser;
import it.codegen.mobile.dialogtraveller.util.GoogleParserWaypoint;
import it.codegen.mobile.dialogtraveller.util.ItineraryManager;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;

public class ItineraryPlanner extends MATABaseActivity {

	/**
	 * Static flags shared with other classes: isEditing tracks whether the list shows delete
	 * buttons, itemAddMode is true while an item passed in the intent is waiting to be placed on a
	 * day, and isItemAdded is set once it has been placed.
	 */
	public static boolean isEditing = false;
	public static boolean itemAddMode = false;
	public static boolean isItemAdded = false;
	
	/**
	 * stores selected position for adding an item
	 */
	private int selectedPosition = 0;

	/**
	 * Request codes for the day detail screen; closeDayActivities finishes any activity started
	 * with either code.
	 */
	private final static int LAUNCH_DAY_REQUEST_CODE1 = 0;
	private final static int LAUNCH_DAY_REQUEST_CODE2 = 10;
	/**
	 * Dialog ids for showDialog; onCreateDialog builds each once and onPrepareDialog refreshes the
	 * date pickers every time they are shown.
	 */
	static final private int FROM_DATE_PICKER = 1;
	static final private int TO_DATE_PICKER = 2;
	static final private int START_DATE_PICKER = 3;
	static final private int TIME_DIALOG = 1001;

	private TextView fromDateNumber;
	private TextView fromDateRest;
	private TextView fromDateDay;
	private TextView toDateNumber;
	private TextView toDateRest;
	private TextView toDateDay;
	private TextView noOfNights;
	private LinearLayout bannerContainer;
	private LinearLayout listConntainer;
	private LinearLayout switchDays;
	private LinearLayout switchDayRange;
	private RelativeLayout backgroundContainer;
	private DragSortListView daysListView;
	private ItineraryDaysAdapter adapter;

	private MenuItem clearMenu;
	private MenuItem editMenu;
	private MenuItem convertDateMenu;
	private MenuItem addDateMenu;
	private MenuItem setMenu;
	private boolean isShow = false;
	/**
	 * True when the intent carried the multiple-itinerary extra; while set, the plan is never read
	 * from or written to the save file.
	 */
	private boolean fromMultiple = false;
	private ProgressDialog progressDialog;
	private String tostMessage;

	private List<City> cityList;

	private SearchResultOverlay cityOverlay;

	private MapView mapView;

	/**
	 * Map bounds in microdegrees (degrees times one million, as GeoPoint expects); the extreme
	 * initial values let the first Math.min or Math.max take any real coordinate.
	 */
	private int minLatitude = Integer.MAX_VALUE;

	private int maxLatitude = Integer.MIN_VALUE;

	private int minLongitude = Integer.MAX_VALUE;

	private int maxLongitude = Integer.MIN_VALUE;

	/**
	 * Span multiplier in fitMap: a 2,000,000 microdegree latitude spread zooms to 2,200,000,
	 * leaving a 10% margin around the pins.
	 */
	private double fitFactor = 1.10;

	private RelativeLayout layoutMapProgress;

	private AlarmManager alamManager;

	private static final int CLEAR_ALL_MENU = 11;

	private static final int ADD_MENU = 10;

	private static final int CONVERT_MENU = 12;

	private static final int EDIT_MENU = 13;

	private static final int GOTO_BOOKINGS_MENU = 14;

	private Context context;

	private static final int SET_MENU = 15;

	private MyLocationOverlay currentLocationoverlay;
	// Set between onStart and onStop: a route loaded while the screen is stopped leaves its overlay off.
	private boolean started;

	/**
	 * Opaque ARGB colour passed to each RouteOverlay.
	 */
	private static int routeColor = 0xFF0000FF;

	/**
	 * Item and its type read from the launching intent in onResume; both stay unset when the
	 * screen is opened without an "item" extra.
	 */
	private ResultObject resultToAdd;

	private int itemType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_itinerary_planner);
		this.context = this;
		// init member variables
		fromDateNumber = (TextView) findViewById(R.id.it_empty_from_date_number);
		fromDateRest = (TextView) findViewById(R.id.it_empty_from_date_ym);
		fromDateDay = (TextView) findViewById(R.id.it_empty_from_date_day);

		toDateNumber = (TextView) findViewById(R.id.it_empty_to_date_number);
		toDateRest = (TextView) findViewById(R.id.it_empty_to_date_ym);
		toDateDay = (TextView) findViewById(R.id.it_empty_to_date_day);

		noOfNights = (TextView) findViewById(R.id.it_empty_nights);

		bannerContainer = (LinearLayout) findViewById(R.id.itinerary_planner_empty_container);
		listConntainer = (LinearLayout) findViewById(R.id.itinerary_planner_list_container);
		daysListView = (DragSortListView) findViewById(R.id.itinerary_planner_listview);

		switchDays = (LinearLayout) findViewById(R.id.it_day_nums);
		switchDayRange = (LinearLayout) findViewById(R.id.it_day_range);

		backgroundContainer = (RelativeLayout) findViewById(R.id.it_planner_background);

		mapView = (MapView) findViewById(R.id.content);
		layoutMapProgress = (RelativeLayout) findViewById(R.id.location_loading_splash);

		FontUtils.setCustomFont(bannerContainer, getAssets());

		mapView.setBuiltInZoomControls(true);

		alamManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);

		// not in edit mode by default
		isEditing = false;

		// The extra is read only when present, so fromMultiple keeps false otherwise.
		if (getIntent().hasExtra(Constants.INTENT_EXTRA_MULTIPLE)) {
			fromMultiple = getIntent().getBooleanExtra(Constants.INTENT_EXTRA_MULTIPLE, false);
		}

		noOfNights.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editNights();
			}
		});

		setFields();

		switchDays.setOnClickListener(switchFormat);
		switchDayRange.setOnClickListener(switchFormat);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// The reminder preference defaults to on, so a fresh install schedules the alarm.
		boolean isRemainder = prefs.getBoolean("remaildernotifications", true);
		if (isRemainder) {
			// set daily remainder
			setupRemainder();
		}
		// this will force to show menu when using action bar sherlock

       try {
           // Sets the private ViewConfiguration field sHasPermanentMenuKey to false through
           // reflection so the action bar shows an overflow button even on devices with a hardware
           // menu key; any failure, such as the field being absent, is swallowed and the menu
           // keeps the device default.
           ViewConfiguration config = ViewConfiguration.get(this);
           Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
           if(menuKeyField != null) {
               menuKeyField.setAccessible(true);
               menuKeyField.setBoolean(config, false);
           }
       }
       catch (Exception ex) {
           // Ignore
       }
	}

	/**
	 * Flattens every city of every day into cityList in day order. The route task, and with it the
	 * progress splash, starts only when at least one city exists.
	 */
	private void setupMap() {
		// Rebuilt on each call so pins and route always reflect the current day list;
		// updateMapRoute later replaces it with only the cities that received coordinates.
		cityList = new ArrayList<City>();
		for (ItineraryDay day : ItineraryManager.INSTANCE.getDayList()) {
			for (City city : day.getCityList()) {
				cityList.add(city);
			}
		}

		if (cityList.size() > 0) {
			new RouteLoaderTask().execute();
			layoutMapProgress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs on the UI thread after the route task. The bounds are reseeded from the last known
	 * location, replacing any bounds set from the route, and then widened by each city; pins are
	 * added in cityList order so a balloon position indexes straight back into cityList.
	 */
	private void updateMap() {
		List<Overlay> overlays = mapView.getOverlays();
		Drawable mapMarker = this.getResources().getDrawable(
				R.drawable.pin_hotspots);

		cityOverlay = new SearchResultOverlay(mapMarker, mapView);
		cityOverlay.hideAllBalloons();

		LocationInfo latestInfo = new LocationInfo(this);
		latestInfo.refresh(this);

		// Degrees to microdegrees, for example 6.9271 becomes 6927100; the int cast truncates the
		// remaining fraction.
		minLatitude = (int) (latestInfo.lastLat * 1e6);
		minLongitude = (int) (latestInfo.lastLong * 1e6);
		maxLatitude = (int) (latestInfo.lastLat * 1e6);
		maxLongitude = (int) (latestInfo.lastLong * 1e6);

		for (int i = 0; i < cityList.size(); i++) {

			City result = cityList.get(i);

			int latitude = (int) (result.getLatitude() * 1E6);
			int longitude = (int) (result.getLongitude() * 1E6);
			GeoPoint point = new GeoPoint(latitude, longitude);

			String compositeTiele = result.getCityName();
			OverlayItem overlayItem = new OverlayItem(point, compositeTiele,
					"Get Direction");
			cityOverlay.addOverlay(overlayItem);

			// Only coordinates of zero or more in both axes widen the bounds; a pin with a
			// negative latitude or longitude is still drawn but ignored for fitting.
			if (latitude > -1 && longitude > -1) {
				maxLatitude = Math.max(latitude, maxLatitude);
				minLatitude = Math.min(latitude, minLatitude);
				maxLongitude = Math.max(longitude, maxLongitude);
				minLongitude = Math.min(longitude, minLongitude);
			}

		}

		cityOverlay
				.setBaloonClickListener(new SearchResultOverlay.BaloonClickListener() {

					@Override
					public void onBaloonClicked(int position) {
						try {

							// Any failure while opening directions, including a position outside
							// cityList, is printed and ignored.
							City item = cityList.get(position);

							selectCity(item);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		overlays.add(cityOverlay);
		fitMap();
	}

	private void selectCity(City city) {
		// Opens an external viewer with the city's latitude and longitude as the directions
		// destination, leaving the origin to the viewer.
		Intent intent = new Intent(
		  android.content.Intent.ACTION_VIEW,
		  Uri.parse("http://maps.google.com/maps?f=w" + "&" + "daddr=" + city.getLatitude() + "," + city.getLongitude())
		);

		startActivity(intent);
	}

	private void fitMap() {
		// Zooms to the bounds' span scaled by fitFactor and centres on the integer midpoint; with
		// a single point the span is zero and the map just centres on it.
		mapView.getController().zoomToSpan(
				(int) (Math.abs(maxLatitude - minLatitude) * fitFactor),
				(int) (Math.abs(maxLongitude - minLongitude) * fitFactor));
		mapView.getController().animateTo(
				new GeoPoint((maxLatitude + minLatitude) / 2,
						(maxLongitude + minLongitude) / 2));
		mapView.postInvalidate();
	}

	/**
	 * Runs on the background thread of RouteLoaderTask, since CityLocator and the directions
	 * request may block. Cities keep a place only when both coordinates are above zero, the
	 * current location is prepended as the route origin, and a route is requested only when at
	 * least two points result. The returned list holds at most one route.
	 */
	private List<Route> updateMapRoute() {

		List<City> all = new ArrayList<City>();
		List<Route> routes = new ArrayList<Route>();

		if (cityList != null) {
			for (City city : cityList) {
				CityLocator.setCityCoordinates(context, city);
				if (city.getLatitude() > 0 && city.getLongitude() > 0)
					all.add(city);
			}
		}

		// cityList is narrowed to the located cities so that updateMap's pin positions, and
		// therefore balloon clicks, match this filtered order.
		cityList = new ArrayList<City>(all);

		LocationInfo latestInfo = new LocationInfo(this);
		latestInfo.refresh(this);

		if (latestInfo != null) {
			City currentLocation = new City();
			currentLocation.setLatitude(latestInfo.lastLat);
			currentLocation.setLongitude(latestInfo.lastLong);
			all.add(0, currentLocation);
		}

		if (all != null && all.size() >= 2) {
			Route route = directions(all);
			if (route != null) {
				routes.add(route);
				// Route bounds are adopted only when the route spans a non-zero range in both
				// axes; a route with no extent leaves the previous bounds.
				if (route.getMinLatitude() != route.getMaxLatitude()
						&& route.getMinLongtitude() != route.getMaxLongtitude()) {

					minLatitude = (int) (route.getMinLatitude() * 1e6);
					minLongitude = (int) (route.getMinLongtitude() * 1e6);
					maxLatitude = (int) (route.getMaxLatitude() * 1e6);
					maxLongitude = (int) (route.getMaxLongtitude() * 1e6);
				}
			}

		}
		return routes;

	}

	
	/**
	 * Builds a driving directions query from the first and last locations. With exactly two points
	 * it is a plain origin and destination request parsed by GoogleParser; with more, every point
	 * between them becomes a waypoint, joined by "|", and GoogleParserWaypoint parses the reply.
	 * For [current, A, B, C] the query has origin current, destination C and waypoints A|B. A null
	 * list or fewer than two points yields null.
	 */
	private Route directions(List<City> locations) {
		Route route = null;
		if (locations != null) {

			City from;
			City to;
			if (locations.size() == 2) {
				String jsonURL = "http://maps.google.com/maps/api/directions/json?";
				from = locations.get(0);
				to = locations.get(1);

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
				from = locations.get(0);
				to = locations.get(locations.size() - 1);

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
					City middle = locations.get(i);
					// The separator goes before every waypoint except the first, so no leading or
					// trailing "|" is written.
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

	private void setFields() {
		// Each date string array is expected to hold at least three parts: day number, month and
		// year, and weekday.
		String[] fromdates = ItineraryManager.INSTANCE.getFromDateString();
		fromDateNumber.setText(fromdates[0]);
		fromDateRest.setText(fromdates[1]);
		fromDateDay.setText(fromdates[2]);

		String[] todates = ItineraryManager.INSTANCE.getToDateString();
		toDateNumber.setText(todates[0]);
		toDateRest.setText(todates[1]);
		toDateDay.setText(todates[2]);

		int nights = ItineraryManager.INSTANCE.getNights();
		String noOfNightsString = null;
		// Singular label only for exactly one night; zero and every other count get "Nights".
		if (nights == 1) {
			noOfNightsString = nights + " Night,";
		} else {
			noOfNightsString = nights + " Nights,";
		}
		noOfNights.setText(noOfNightsString);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		DatePickerDialog dateDlg;
		switch (id) {
		case FROM_DATE_PICKER:
			// The 2011-01-01 start value is only a placeholder: onPrepareDialog moves the picker
			// to the stored date before each display.
			dateDlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {

					// Time.set takes day, zero-based month and year, the same month convention
					// DatePicker reports, so the chosen date becomes local midnight of that day.
					Time chosenDate = new Time();
					chosenDate.set(dayOfMonth, monthOfYear, year);
					long dtDob = chosenDate.toMillis(true);
					Date selDate = new Date();
					selDate.setTime(dtDob);

					verifyFromDate(selDate);

				}
			}, 2011, 0, 1);
			dateDlg.setMessage("Enter start date:");
			dialog = dateDlg;
			break;
		case TO_DATE_PICKER:
			dateDlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {

					Time chosenDate = new Time();
					chosenDate.set(dayOfMonth, monthOfYear, year);
					long dtDob = chosenDate.toMillis(true);
					Date selDate = new Date();
					selDate.setTime(dtDob);

					verifyToDate(selDate);

				}
			}, 2011, 0, 1);
			dateDlg.setMessage("Enter end date:");
			dialog = dateDlg;
			break;
		case START_DATE_PICKER:
			dateDlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {

					Time chosenDate = new Time();
					chosenDate.set(dayOfMonth, monthOfYear, year);
					long dtDob = chosenDate.toMillis(true);
					Date selDate = new Date();
					selDate.setTime(dtDob);

					verifyStartDate(selDate);

				}
			}, 2011, 0, 1);
			dateDlg.setMessage("Enter start date:");
			dialog = dateDlg;
			break;
		case TIME_DIALOG:
			// The picker starts at the hotel time constants; on OK the chosen hour and minute,
			// with seconds cleared, are written into the pending item's itinerary time before the
			// item is placed.
			final TimePicker timePicker = new TimePicker(this);
			timePicker.setIs24HourView(false);
			timePicker.setCurrentHour(Constants.HOUR_HOTEL);
			timePicker.setCurrentMinute(Constants.MINUTE_HOTEL);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setMessage("Enter time to visit there")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									resultToAdd.getItineraryTime().setHours(
											timePicker.getCurrentHour());
									resultToAdd.getItineraryTime().setMinutes(
											timePicker.getCurrentMinute());
									resultToAdd.getItineraryTime().setSeconds(
											0);

									try {
										// The nearest city code can only be resolved after the
										// manager's city list is loaded; otherwise the item is
										// placed from the load callback.
										if (ItineraryManager.INSTANCE
												.isCityListLoaded()) {

											String cityName = getCityName(resultToAdd
													.getNearestCity());
											setItemToitinerary(cityName,
													selectedPosition);

										} else {
											progressDialog = ProgressDialog
													.show(ItineraryPlanner.this,
															"", "Adding Item...");
											// Cancelling or dismissing this progress dialog ends
											// add mode and closes the screen; the load callback's
											// own dismiss call triggers the same listener.
											progressDialog.setCancelable(true);
											progressDialog
													.setOnDismissListener(new DialogInterface.OnDismissListener() {

														@Override
														public void onDismiss(
																DialogInterface dialog) {
															ItineraryPlanner.itemAddMode = false;
															ItineraryPlanner.this
																	.finish();
														}
													});
											ItineraryManager.INSTANCE
													.setCityListLoadedListener(new ItineraryManager.onCityListLoaded() {

														@Override
														public void onCityListLoad(
																boolean status) {
															if (progressDialog != null)
																progressDialog
																		.dismiss();
															String cityName = getCityName(resultToAdd
																	.getNearestCity());
															setItemToitinerary(
																	cityName,
																	selectedPosition);

														}
													});
										}

									} catch (Exception e) {
										// Any failure while placing the item, such as an unset
										// nearest city code, abandons add mode and closes the
										// screen with an error toast.
										e.printStackTrace();
										ItineraryPlanner.itemAddMode = false;
										ItineraryPlanner.this.finish();
										ToastFactory
												.createToast(
														getApplicationContext(),
														"Sorry! an error occurred while adding the item!");
									}
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// ignore, just dismiss
								}
							}).setView(timePicker);
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {

		DatePickerDialog dateDlg;
		GregorianCalendar cal;
		int iDay, iMonth, iYear;
		switch (id) {

		case FROM_DATE_PICKER:
			dateDlg = (DatePickerDialog) dialog;
			cal = new GregorianCalendar();
			// The start picker and the from picker both open on the current from date; the to
			// picker opens on the to date.
			cal.setTime(ItineraryManager.INSTANCE.getFromDate());
			iDay = cal.get(Calendar.DAY_OF_MONTH);
			iMonth = cal.get(Calendar.MONTH);
			iYear = cal.get(Calendar.YEAR);
			dateDlg.updateDate(iYear, iMonth, iDay);
			break;
		case TO_DATE_PICKER:
			dateDlg = (DatePickerDialog) dialog;
			cal = new GregorianCalendar();
			cal.setTime(ItineraryManager.INSTANCE.getToDate());
			iDay = cal.get(Calendar.DAY_OF_MONTH);
			iMonth = cal.get(Calendar.MONTH);
			iYear = cal.get(Calendar.YEAR);
			dateDlg.updateDate(iYear, iMonth, iDay);
			break;
		case START_DATE_PICKER:
			dateDlg = (DatePickerDialog) dialog;
			cal = new GregorianCalendar();
			cal.setTime(ItineraryManager.INSTANCE.getFromDate());
			iDay = cal.get(Calendar.DAY_OF_MONTH);
			iMonth = cal.get(Calendar.MONTH);
			iYear = cal.get(Calendar.YEAR);
			dateDlg.updateDate(iYear, iMonth, iDay);
			break;

		default:

			break;
		}
		// Calls the superclass after updating so the platform's own preparation still runs.
		super.onPrepareDialog(id, dialog, args);
	}

	/**
	 * validate from date
	 * 
	 * @param selectedDate
	 */
	private void verifyFromDate(Date selectedDate) {

		// The cutoff is exactly 24 hours before now, so any date from today onward passes: at
		// 10:00 today, yesterday's midnight is before the cutoff and rejected, while today's
		// midnight is accepted.
		Date today = new Date();
		Date yesterday = new Date(today.getTime() - (24 * 3600 * 1000));
		// compare if the selected date is in past the yesterday date
		if (selectedDate.before(yesterday)) {
			ToastFactory.createToast(getApplicationContext(),
					"Sorry! you cannot use this date!");
		} else if (ItineraryManager.INSTANCE.getToDate().before(selectedDate)) {
			// selected date is after the to date, this will trigger the 'to
			// date' to be changed
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(selectedDate);
			cal.add(Calendar.DATE, Constants.DEFAULT_DATE_COUNT);

			// set the 'to' date
			ItineraryManager.INSTANCE.setDate(false);
			ItineraryManager.INSTANCE.setToDate(cal.getTime());
			ItineraryManager.INSTANCE.setFromDate(selectedDate);
			switchDays.setBackgroundColor(Color.parseColor("#929292"));
			switchDayRange.setBackgroundColor(Color.parseColor("#1E8FFF"));
			setFields();

		} else {

			ItineraryManager.INSTANCE.setDate(false);
			ItineraryManager.INSTANCE.setFromDate(selectedDate);
			switchDays.setBackgroundColor(Color.parseColor("#929292"));
			switchDayRange.setBackgroundColor(Color.parseColor("#1E8FFF"));
			setFields();
		}

	}

	/**
	 * Used by the convert menu when a plan already exists: keeps the number of days and shifts the
	 * range to start on the chosen date, then relabels the existing days. With a start on the 10th
	 * and a final night count of 3, the end becomes the 12th.
	 */
	private void verifyStartDate(Date selectedDate) {

		Date today = new Date();
		Date yesterday = new Date(today.getTime() - (24 * 3600 * 1000));
		// compare if the selected date is in past the yesterday date
		if (selectedDate.before(yesterday)) {
			ToastFactory.createToast(getApplicationContext(),
					"Sorry! you cannot use this date!");
		} else {

			ItineraryManager.INSTANCE.setFromDate(selectedDate);
			// adjust to date using the final night count
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(ItineraryManager.INSTANCE.getFromDate());
			cal.add(Calendar.DATE, ItineraryManager.INSTANCE.getFinalNightCount() - 1);
			ItineraryManager.INSTANCE.setToDate(cal.getTime());

			// switch to date mode
			ItineraryManager.INSTANCE.setDate(false);

			updateDatesList(false);
		}

	}

	/**
	 * update list view according to from date
	 */
	private void updateDatesList(boolean showDelete) {
		// get the new from date
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(ItineraryManager.INSTANCE.getFromDate());
		cal.add(Calendar.DATE, -1);

		for (int i = 0; i < ItineraryManager.INSTANCE.getDayListSize(); i++) {

			String daysText[] = new String[3];
			if (ItineraryManager.INSTANCE.isDate()) {
				daysText[0] = "Day " + (i + 1);
			} else {
				cal.add(Calendar.DATE, 1);
				daysText = getDateArray(cal.getTime());
			}

			ItineraryManager.INSTANCE.getDayList().get(i).setDayText(daysText);
		}

		adapter = new ItineraryDaysAdapter(this, R.layout.date_list_item,
				ItineraryManager.INSTANCE.getDayList(), ItineraryManager.INSTANCE.isDate(),
				showDelete, this);
		daysListView.setAdapter(adapter);
	}

	/**
	 * validate to date
	 * 
	 * @param selectedDate
	 */
	private void verifyToDate(Date selectedDate) {
		// Unlike verifyFromDate, the comparison is with the current instant, so today's midnight
		// is already before it and the earliest accepted end date is tomorrow.
		Date today = new Date();

		if (selectedDate.before(today)) {
			ToastFactory.createToast(getApplicationContext(),
					"Sorry! you cannot use this date!");
		} else if (ItineraryManager.INSTANCE.getFromDate().after(selectedDate)) {
			// selected date is before the from date, this will trigger the
			// 'from date' to be changed
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(selectedDate);
			// An end before the current start pulls the start back by Constants.DEFAULT_DATE_COUNT
			// days from the chosen end.
			cal.add(Calendar.DATE, -Constants.DEFAULT_DATE_COUNT);

			// set the 'from' date
			ItineraryManager.INSTANCE.setDate(false);
			ItineraryManager.INSTANCE.setFromDate(cal.getTime());
			ItineraryManager.INSTANCE.setToDate(selectedDate);
			switchDays.setBackgroundColor(Color.parseColor("#929292"));
			switchDayRange.setBackgroundColor(Color.parseColor("#1E8FFF"));
			setFields();

		} else {

			ItineraryManager.INSTANCE.setDate(false);
			ItineraryManager.INSTANCE.setToDate(selectedDate);
			switchDays.setBackgroundColor(Color.parseColor("#929292"));
			switchDayRange.setBackgroundColor(Color.parseColor("#1E8FFF"));
			setFields();
		}
	}

	/**
	 * validate nights string.
	 */
	private void verifyNights(String nightString) {
		try {
			int nights = Integer.parseInt(nightString.trim());
			if (nights > 0) {
				ItineraryManager.INSTANCE.setDate(true);
				ItineraryManager.INSTANCE.setNights(nights);
				switchDays.setBackgroundColor(Color.parseColor("#1E8FFF"));
				switchDayRange.setBackgroundColor(Color.parseColor("#929292"));
				setFields();
			} else {
				ToastFactory.createToast(getApplicationContext(),
						"Incorrect value!");
			}

		} catch (Exception e) {
			ToastFactory.createToast(getApplicationContext(), "Incorrect value!");
		}
	}

	// edits the from date
	public void editFromDate(View v) {
		showDialog(FROM_DATE_PICKER);
	}

	// edits the to date
	public void editToDate(View v) {
		showDialog(TO_DATE_PICKER);
	}

	// edits the nights
	private void editNights() {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle("Edit nights:");
		final EditText input = new EditText(this);
		// The phone keypad limits the input only loosely, so verifyNights still parses and rejects
		// anything that is not a positive integer.
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		alert.setView(input, 10, 0, 10, 0);

		// create button click listeners
		// yes
		alert.setButton("Ok", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				String value = input.getText().toString();
				verifyNights(value);

			}

		});
		// no
		alert.setButton2("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});

		// show alert
		alert.show();
	}

	// listens to clicking create button, creates the date list view
	public void pressCreate(View v) {

		generateDatesList();
		bannerContainer.setVisibility(View.GONE);
		listConntainer.setVisibility(View.VISIBLE);
		setGradientBackground(false);

		adapter = new ItineraryDaysAdapter(this, R.layout.date_list_item,
				ItineraryManager.INSTANCE.getDayList(), ItineraryManager.INSTANCE.isDate(), false,
				this);
		daysListView.setAdapter(adapter);

		setMenuVisibility(true);
		supportInvalidateOptionsMenu();
		if(ItineraryManager.INSTANCE.isDate())
			convertDateMenu.setTitle("Set start date");
		else
			convertDateMenu.setTitle("Clear start date");
	}

	// generate the date list
	// format: "dd MM/yyyy EEEE" split into 3 parts, or "Day n"
	private void generateDatesList() {

		ItineraryManager.INSTANCE.clearDayList();

		// get initial date
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(ItineraryManager.INSTANCE.getFromDate());
		cal.add(Calendar.DATE, -1);

		int nightCount = ItineraryManager.INSTANCE.getFinalNightCount();
		ItineraryDay date = null;

		for (int i = 0; i < nightCount; i++) {
			date = new ItineraryDay();
			String daysText[] = new String[3];
			if (ItineraryManager.INSTANCE.isDate()) {
				daysText[0] = "Day " + (i + 1);
			} else {
				cal.add(Calendar.DATE, 1);
				daysText = getDateArray(cal.getTime());
			}

			date.setDayText(daysText);
			ItineraryManager.INSTANCE.addDay(date);
		}
		// store the data
		saveCurrentPlan(false);
	}

	/**
	 * format date to array of 3
	 */
	public String[] getDateArray(Date date) {
		SimpleDateFormat dateformatter = new SimpleDateFormat("dd MM/yyyy EEEE");
		return dateformatter.format(date).split(" ");
	}

	
	// check if there is a previously saved day list plan
	// if any, show the list view with date information
	private boolean loadPlan() {

		// Returns true when there is a non-empty plan to show. With fromMultiple the plan already
		// in ItineraryManager is used and the file is not read; a missing or unreadable file
		// leaves the current in-memory list as it was and reports false.
		boolean exists = false;

		if (!fromMultiple) {

			// check if the saved day list exists
			try {
				FileInputStream fis = openFileInput(Constants.SAVE_DATES_KEY);
				ObjectInputStream ois = new ObjectInputStream(fis);
				// Any read or cast failure is caught and leaves exists false.
				ItineraryManager.INSTANCE.setDayList((List<ItineraryDay>) ois.readObject());
				ois.close();
				exists = !(ItineraryManager.INSTANCE.getDayListSize() == 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			exists = true;
		}

		return exists;
	}

	/**
	 * Writes the manager's day list to the private save file and flags the change in the manager
	 * and in preferences. An empty list is skipped unless select is true, which lets clearAndReset
	 * persist the cleared plan; nothing is written while fromMultiple is set. Synchronized so
	 * overlapping calls cannot interleave their writes to the same file.
	 */
	private synchronized void saveCurrentPlan(boolean select) {

		if (!fromMultiple) {

			try {
				if (select
						|| (ItineraryManager.INSTANCE.getDayList() != null && ItineraryManager.INSTANCE
								.getDayList().size() > 0)) {
					ItineraryManager.INSTANCE.setChanged(true);
					AlertManager.setPrefChange(getBaseContext(), true);
					// update saved data
					FileOutputStream fos = openFileOutput(
							Constants.SAVE_DATES_KEY, Context.MODE_PRIVATE);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(ItineraryManager.INSTANCE.getDayList());
					oos.close();
					fos.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

		// The third argument of add is the item order: Add Date 0, Edit 1, Clear All 2, convert 3.
		clearMenu = menu.add(0, CLEAR_ALL_MENU, 2, "Clear All");
		clearMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		editMenu = menu.add(0, EDIT_MENU, 1, "Edit");
		editMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	    editMenu.setIcon(R.drawable.ic_action_ic_edit);
		addDateMenu = menu.add(0, ADD_MENU, 0, "Add Date");
		addDateMenu.setIcon(R.drawable.ic_action_ic_add_day).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		convertDateMenu = menu.add(0, CONVERT_MENU, 3, "Set Start Date");
		convertDateMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		// The activation item exists only for an itinerary opened from the multiple list;
		// setMenuVisibility never changes it.
		if (fromMultiple) {
			setMenu = menu.add(0, SET_MENU, 0, "Set as active");
			setMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}

		// Menu items are hidden while the empty banner shows, since they all act on an existing
		// day list.
		if (bannerContainer.getVisibility() == View.VISIBLE) {
			setMenuVisibility(false);
		} else {
			setMenuVisibility(true);
		}
		if(ItineraryManager.INSTANCE.isDate())
			convertDateMenu.setTitle("Set Start Date");
		else
			convertDateMenu.setTitle("Clear start date");

		
		return true;
	}
	
	/**
	 * Must run after onCreateOptionsMenu has created the four items.
	 */
	private void setMenuVisibility(boolean visibility){
		clearMenu.setVisible(visibility);
		addDateMenu.setVisible(visibility);
		convertDateMenu.setVisible(visibility);
		editMenu.setVisible(visibility);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == CLEAR_ALL_MENU) {
			// Clearing is refused in edit mode so the delete-button adapter does not outlive the
			// list it shows.
			if (isEditing) {
    			ToastFactory.createToast(getApplicationContext(),
    					"Please exit from edit mode!");
    		}
			else{
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();

			// Setting Dialog Title
			alertDialog.setTitle("Clear All");
			// Setting Dialog Message
			alertDialog
					.setMessage("This will remove all dates in the list, are you sure?");

			alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					clearAndReset();

				}
			});

			alertDialog.setButton2("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alertDialog.show();
			}
		} else if (item.getItemId() == ADD_MENU) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();

			// Setting Dialog Title
			alertDialog.setTitle("Add a New Date");
			// Setting Dialog Message
			alertDialog.setMessage("Would you like to add a new date?");

			alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					addMoreDate();

				}
			});

			alertDialog.setButton2("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alertDialog.show();
		} else if (item.getItemId() == CONVERT_MENU) {
			// In day-number mode the start date picker is shown and verifyStartDate converts the
			// days to dates; in dated mode a confirmation switches back to day numbers and
			// relabels the list.
			if(ItineraryManager.INSTANCE.isDate())
				{showDialog(START_DATE_PICKER);
				convertDateMenu.setTitle("Clear start date");
				}
			else
			{
				convertDateMenu.setTitle("Set start date");
			
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();

				// Setting Dialog Title
				alertDialog.setTitle("Clear start date");
				// Setting Dialog Message
				alertDialog.setMessage("This will clear the dates in the itinerary and set Day 1, Day 2.. instead. Do you want to proceed?");

				alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ItineraryManager.INSTANCE.setDate(true);
						updateDatesList(false);

					}
				});

				alertDialog.setButton2("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				// Showing Alert Message
				alertDialog.show();
			}
		} else if (item.getItemId() == EDIT_MENU) {
			performEdit();
		} else if (item.getItemId() == SET_MENU) {

			AlertDialog alertDialog = new AlertDialog.Builder(this).create();

			// Setting Dialog Title
			alertDialog.setTitle("Activate Itinerary");
			// Setting Dialog Message
			alertDialog
					.setMessage("Currently active itinerary will be replaced. Are you sure you want to set this as active itinerary?");

			alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// Clearing fromMultiple makes later saveCurrentPlan calls, starting with
					// onPause, write this itinerary to the save file, and loadPlan read it from
					// there instead of using the in-memory list.
					fromMultiple = false;
					dialog.dismiss();
					ToastFactory.createToast(getApplicationContext(),
							"Active itinerary updated", ToastFactory.TOAST_TYPE_INFORMATION);
				}
			});

			alertDialog.setButton2("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
		} 

		// Every selection also reaches the superclass handler.
		return super.onOptionsItemSelected(item);
	}

	// clears all the dates and start from beginning
	private void clearAndReset() {

		ItineraryManager.INSTANCE.clearDayList();
		saveCurrentPlan(true);

		bannerContainer.setVisibility(View.VISIBLE);
		listConntainer.setVisibility(View.GONE);
		setGradientBackground(true);
		clearMenu.setVisible(false);
		addDateMenu.setVisible(false);
		convertDateMenu.setVisible(false);
		editMenu.setVisible(false);
		ItineraryManager.INSTANCE.setDefaultData();
		setFields();
		closeDayActivities();

	}

	private void setGradientBackground(boolean clear) {
		if (clear) {
			backgroundContainer.setBackgroundResource(R.drawable.gradient);
		} else {
			backgroundContainer.setBackgroundResource(R.drawable.dock_bg);
		}

	}

	// add more date to the list
	private void addMoreDate() {
		// get the dates length
		ItineraryDay date = new ItineraryDay();
		String daysText[] = new String[3];
		ItineraryDay previousItem = ItineraryManager.INSTANCE.getDayList().get(
				ItineraryManager.INSTANCE.getDayListSize() - 1);

		if (ItineraryManager.INSTANCE.isDate()) {
			// sets last date + 1
			int previousDay = Integer.parseInt(
					previousItem.getDayText()[0].replace("Day", "").trim())
					;
			daysText[0] = "Day " + (previousDay + 1);
			date.setDayText(daysText);
			ItineraryManager.INSTANCE.addDayToList(date);
		} else {

			SimpleDateFormat dateformatter = new SimpleDateFormat(
					"dd MM/yyyy EEEE");
			String previousDateString = previousItem.getDayText()[0] + " "
					+ previousItem.getDayText()[1] + " "
					+ previousItem.getDayText()[2];
			try {
				Date prvDate = dateformatter.parse(previousDateString);
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(prvDate);
				cal.add(Calendar.DATE, 1);
				daysText = getDateArray(cal.getTime());
				date.setDayText(daysText);

				// add to array
				ItineraryManager.INSTANCE.addDayToList(date);
			} catch (ParseException e) {
				ToastFactory.createToast(getApplicationContext(),
						"Sorry! couldnt add the date!");
				e.printStackTrace();
			}

		}

		// The adapter is refreshed after both branches, including the failed parse.
		adapter.notifyDataSetChanged();
	}

	// handle onclick event of switch date and date range check box
	private View.OnClickListener switchFormat = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.it_day_nums) {
				switchDays
						.setBackgroundColor(Color.parseColor("#1E8FFF"));
				switchDayRange.setBackgroundColor(Color
						.parseColor("#929292"));
				ItineraryManager.INSTANCE.setDate(true);
			} else {
				switchDays
						.setBackgroundColor(Color.parseColor("#929292"));
				switchDayRange.setBackgroundColor(Color
						.parseColor("#1E8FFF"));
				ItineraryManager.INSTANCE.setDate(false);
			}

		}
	};

	@Override
	protected void onPause() {
		// Persists the plan whenever the screen leaves the foreground.
		saveCurrentPlan(false);
		super.onPause();
	}

	// for onclick functions
	public void setDayRange(View v) {

	}

	public void setDatesRange(View v) {

	}

	/**
	 * Toggles edit mode by rebuilding the adapter with or without delete buttons, since that
	 * choice is a constructor argument. Entering edit mode hides Add Date and convert and attaches
	 * the delete listener to the new adapter; leaving it shows them again.
	 */
	private void performEdit() {

		if (isEditing) {
			adapter = new ItineraryDaysAdapter(this, R.layout.date_list_item,
					ItineraryManager.INSTANCE.getDayList(),
					ItineraryManager.INSTANCE.isDate(), false, this);
			daysListView.setAdapter(adapter);
			isEditing = false;
			editMenu.setTitle("Edit");
			editMenu.setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER);
		    editMenu.setIcon(R.drawable.ic_action_ic_edit);
		    addDateMenu.setVisible(true);
		    convertDateMenu.setVisible(true);
		    supportInvalidateOptionsMenu();
		} else {
			adapter = new ItineraryDaysAdapter(this, R.layout.date_list_item,
					ItineraryManager.INSTANCE.getDayList(),
					ItineraryManager.INSTANCE.isDate(), true, this);
			daysListView.setAdapter(adapter);
			isEditing = true;
			editMenu.setTitle("Done");
			editMenu.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
		    editMenu.setIcon(R.drawable.ic_action_ic_done);
		    supportInvalidateOptionsMenu();
		    addDateMenu.setVisible(false);
			convertDateMenu.setVisible(false);
			supportInvalidateOptionsMenu();

			adapter.setDeleteListener(deleteListener);

		}

	}

	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			ItineraryDay item = adapter.getItem(from);

			adapter.remove(item);
			adapter.insert(item, to);
		}
	};

	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			adapter.remove(adapter.getItem(which));
		}
	};

	private ItineraryDaysAdapter.onDeleteClickListener deleteListener = new ItineraryDaysAdapter.onDeleteClickListener() {

		@Override
		public void onDeleteClick(int position) {
			deleteItem(position);
		}
	};

	/**
	 * Removes the day and relabels the rest, which builds a new adapter, so the delete listener is
	 * attached again. When the last day goes, the plan is reset to the banner and performEdit,
	 * seeing isEditing still true, leaves edit mode.
	 */
	private void deleteItem(int position) {

		ItineraryManager.INSTANCE.removeDayFromList(position);
		updateDatesList(true);
		adapter.setDeleteListener(deleteListener);

		if (ItineraryManager.INSTANCE.getDayListSize() == 0) {
			editMenu.setTitle("Edit");
			editMenu.setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER);
		    editMenu.setIcon(R.drawable.ic_action_ic_edit);
			clearAndReset();
			performEdit();
		}

	}

	private void showBookings() {
		Intent intent = new Intent(this, BookingsActivity.class);
		startActivity(intent);
	}

	/**
	 * initiate alarms for daily remainders
	 */
	@SuppressLint("SimpleDateFormat")
	private void setupRemainder() {
		// set broadcast receiver
		Intent intent = new Intent(this, NotificationReceiver.class);
		// The same receiver intent and request code 0 are used on every call, so cancel below
		// clears the alarm registered by an earlier creation before it is set again.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
				intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		SimpleDateFormat dayFormatter = new SimpleDateFormat("yyyy-M-d HH:mm");

		Calendar calendar = new GregorianCalendar();
		Date today = new Date();
		calendar.setTime(today);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// The preference holds "HH:mm", defaulting to 07:00, and is joined to today's year, month
		// and day to match the parse pattern.
		String strtime = prefs.getString("remaindertime", "07:00");

		// set remainder
		String scheduledStartDate = calendar.get(Calendar.YEAR) + "-"
				+ (calendar.get(Calendar.MONTH) + 1) + "-"
				+ calendar.get(Calendar.DAY_OF_MONTH) + " " + strtime;

		try {

			// If today's time has already passed, the first alarm moves to tomorrow: with a
			// setting of 07:00 and the clock at 09:30, it first fires at 07:00 the next day.
			Date startDate = dayFormatter.parse(scheduledStartDate);
			if (startDate.before(today))
				startDate.setDate(startDate.getDate() + 1);

			alamManager.cancel(pendingIntent);
			// The first alarm fires at the set time, today or tomorrow when it has passed today,
			// and then repeats every 86,400,000 ms.
			alamManager.setRepeating(AlarmManager.RTC_WAKEUP,
					startDate.getTime(), Constants.ITINERARY_CHECK_WAKEUP_TIME, pendingIntent);

		} catch (ParseException e) {
		}

	}

	/**
	 * Entry point for placing the pending item on the day at position; the position is held for
	 * the time dialog's OK handler. Without a pending item, add mode ends and the screen closes.
	 */
	public void addItemToDate(int position) {

		if (resultToAdd == null) {
			ToastFactory.createToast(getApplicationContext(),
					"Sorry! an error occurred while adding the item!");
			itemAddMode = false;
			ItineraryPlanner.this.finish();
		} else {
			selectedPosition = position;
			showDialog(TIME_DIALOG);
		}
	}

	/**
	 * A null name means the nearest city code was not found, which aborts the add. Otherwise the
	 * city is added to the day, and the item goes into the staying, visiting or doing list
	 * according to itemType; any other type adds only the city. The staying branch casts the item
	 * to HotelResultObject. The day detail screen is then opened and this screen finishes.
	 */
	private void setItemToitinerary(String cityName, int position) {

		if (cityName == null) {
			ToastFactory.createToast(getApplicationContext(),
					"Sorry! an error occurred while adding the item!");
			itemAddMode = false;
			ItineraryPlanner.this.finish();
		} else {
			ItineraryManager.INSTANCE.getDayList().get(position)
					.addCity(new City(cityName, resultToAdd.getNearestCity()));
			if (itemType == Constants.TYPE_STAYING
					|| itemType == Constants.TYPE_WHERE_TO_STAY) {
				ItineraryManager.INSTANCE.getDayList().get(position)
						.getStayingList().add((HotelResultObject) resultToAdd);
			} else if (itemType == Constants.TYPE_VISITING
					|| itemType == Constants.TYPE_THINGS_TO_SEE) {
				ItineraryManager.INSTANCE.getDayList().get(position)
						.getVisitingList().add(resultToAdd);

			} else if (itemType == Constants.TYPE_DOING
					|| itemType == Constants.TYPE_THINGS_TO_DO) {

				ItineraryManager.INSTANCE.getDayList().get(position)
						.getDoingList().add(resultToAdd);
			}

			Intent intent = new Intent(this, ActivityItineraryDetail.class);
			intent.putExtra("position", position);
			startActivityForResult(intent, LAUNCH_DAY_REQUEST_CODE2);
			isItemAdded = true;
			ItineraryPlanner.this.finish();
			ToastFactory.createToast(getApplicationContext(),
					"Item added to your itinerary!");

		}

	}

	/**
	 * resolve city name according to the city code
	 * 
	 * @param code
	 * @return the city name, or null if not found
	 */
	private String getCityName(String code) {

		// The manager's city list is a JSON array of [code, name] pairs; codes are compared
		// trimmed and case-insensitively, and the first match wins. A malformed entry stops the
		// search and returns null rather than skipping to the next pair.
		String cityCode = null, cityName = null;
		for (int i = 0; i < ItineraryManager.INSTANCE.getCityList().length(); i++) {
			try {
				cityCode = ItineraryManager.INSTANCE.getCityList().getJSONArray(i)
						.getString(0);
				cityName = ItineraryManager.INSTANCE.getCityList().getJSONArray(i)
						.getString(1);
				if (code.trim().toLowerCase()
						.equals(cityCode.trim().toLowerCase())) {
					return cityName;
				}
			} catch (JSONException e) {

				e.printStackTrace();
				return null;
			}
		}

		return null;
	}

	public void launchDay(int position) {

		// The detail screen receives the day index and works on the shared ItineraryManager list,
		// so onActivityResult only needs to refresh the adapter.
		Intent intent = new Intent(this, ActivityItineraryDetail.class);
		intent.putExtra("position", position);

		startActivityForResult(intent, LAUNCH_DAY_REQUEST_CODE1);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes for any request and result code, since the day detail screen may have changed
		// the shared day list.
		adapter.notifyDataSetChanged();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();
		started = true;
		if (currentLocationoverlay != null)
			currentLocationoverlay.enableMyLocation();

		// Analytics start and stop are paired with onStart and onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		started = false;
		if (currentLocationoverlay != null)
			currentLocationoverlay.disableMyLocation();

		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * flag true shows the empty banner and resets the mode to day numbers; false shows the stored
	 * list. The mode for a stored list is inferred from the first day's third label part:
	 * getDateArray fills it with a weekday name, day-number labels leave it null, so a value
	 * longer than two characters means dated mode. The first day must exist when flag is false.
	 */
	private void setInitialView(boolean flag) {
		if (flag) {
			bannerContainer.setVisibility(View.VISIBLE);
			listConntainer.setVisibility(View.GONE);
			setGradientBackground(true);
			ItineraryManager.INSTANCE.setDate(true);
			tostMessage = "First plan a trip, then tap on a day to add item!";
		} else {
			bannerContainer.setVisibility(View.GONE);
			listConntainer.setVisibility(View.VISIBLE);
			setGradientBackground(false);
			
			//get the first day view, if the third text holds a date set FALSE to switchDays else TRUE
			String yearText = ItineraryManager.INSTANCE.getDayList().get(0).getDayText()[2];
			
			if(yearText != null && yearText.length() > 2)
				ItineraryManager.INSTANCE.setDate(false);
			else
				ItineraryManager.INSTANCE.setDate(true);
			adapter = new ItineraryDaysAdapter(this, R.layout.date_list_item,
					ItineraryManager.INSTANCE.getDayList(), ItineraryManager.INSTANCE.isDate(), false, this);
			daysListView.setAdapter(adapter);
			tostMessage = "Tap on a day to add item!";
		}
	}

	@Override
	protected void onResume() {

		// save plan before using
		saveCurrentPlan(false);

		boolean isListEmpty = false;
		if (fromMultiple) {

			if (ItineraryManager.INSTANCE.getDayList() != null
					&& ItineraryManager.INSTANCE.getDayList().size() > 0) {
				setInitialView(isListEmpty);
			} else {
				isListEmpty = true;
				setInitialView(isListEmpty);
			}
		}
		// load from the storage
		else {
			boolean flag = loadPlan();
			// loadPlan returns true when a plan exists, and setInitialView takes true to mean an
			// empty banner, hence the inversion.
			setInitialView(flag ? false : true);
		}

		// An "item" extra puts the screen into add mode; its "type" decides which list the item
		// joins. A failed read or cast abandons add mode.
		if (getIntent().hasExtra("item")) {

			try {
				itemAddMode = true;
				isItemAdded = false;

				itemType = getIntent().getExtras().getInt("type");
				resultToAdd = (ResultObject) getIntent().getExtras().get("item");
				
				ToastFactory.createToast(getApplicationContext(), tostMessage);
				

			} catch (Exception e) {
				e.printStackTrace();
				itemAddMode = false;
			}
		} else {
			itemAddMode = false;
			isItemAdded = false;
		}

		// close all opened activities from ItineraryPlanner
		closeDayActivities();
		setupMap();

		super.onResume();
	}

	private void closeDayActivities() {
		try {
			finishActivity(LAUNCH_DAY_REQUEST_CODE1);
			finishActivity(LAUNCH_DAY_REQUEST_CODE2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the route off the UI thread and draws it on the UI thread; an empty result shows an
	 * error toast, and the progress splash is hidden on both paths.
	 */
	private class RouteLoaderTask extends AsyncTask<Void, Void, List<Route>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected List<Route> doInBackground(Void... params) {
			return updateMapRoute();
		}

		@Override
		protected void onPostExecute(List<Route> result) {
			super.onPostExecute(result);
			if (result != null && result.size() > 0) {

				if (context != null) {
					if (currentLocationoverlay != null)
						currentLocationoverlay.disableMyLocation();
					// A new location overlay is created for each result, and it starts listening
					// only if the screen is currently started; otherwise onStart enables it later.
					currentLocationoverlay = new MyLocationOverlay(context,
							mapView);
					if (started)
						currentLocationoverlay.enableMyLocation();
					// Existing overlays are cleared before re-adding, so repeated onResume calls
					// do not stack duplicate routes, markers or location overlays; the old location
					// overlay stopped listening above.
					mapView.getOverlays().clear();
					mapView.getOverlays().add(currentLocationoverlay);

					for (Route route : result) {
						RouteOverlay routeOverlay = new RouteOverlay(route,
								routeColor);
						mapView.getOverlays().add(routeOverlay);
					}

					// Pins are added after the routes, so they are drawn above the route lines.
					updateMap();
				}

			} else {

				ToastFactory.createToast(context,
						"Unable to retrieve itinerary route",ToastFactory.TOAST_TYPE_ERROR);
			}

			layoutMapProgress.setVisibility(View.GONE);
		}

	}

}
