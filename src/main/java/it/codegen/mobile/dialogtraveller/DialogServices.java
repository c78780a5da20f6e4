/*
 * Builds a four-page swiped screen whose pages show contacts with an account balance, deals, Wi-Fi
 * hotspots with a map, and IDD rates. onCreate inflates the page containers and then starts one
 * background thread per feed. Each thread fetches JSON, fills a shared list and posts a code to
 * successHandler or errorHandler, so every view change happens on the main thread. The hotspot and
 * rate pages each keep a full list and a visible list; the filter boxes and the sort menu rewrite
 * the visible list in place and notify its adapter. The balance is fetched only on request, one
 * request at a time, and the last value and day are kept in the activity's preferences.
 */
package it.codegen.mobile.dialogtraveller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.emilsjolander.components.StickyListHeaders.StickyListHeadersListView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;
import com.viewpagerindicator.TitlePageIndicator;

import it.codegen.mobile.dialogtraveller.adapters.DialogContactsAdapter;
import it.codegen.mobile.dialogtraveller.adapters.DialogIDDRatesAdapter;
import it.codegen.mobile.dialogtraveller.adapters.DialogOffersAdapter;
import it.codegen.mobile.dialogtraveller.adapters.DialogWiFiAdapter;
import it.codegen.mobile.dialogtraveller.adapters.OuterPagerAdapter;
import it.codegen.mobile.dialogtraveller.animations.AnimationFactory;
import it.codegen.mobile.dialogtraveller.dialogobjects.DialogOffer;
import it.codegen.mobile.dialogtraveller.dialogobjects.DialogOfferLocation;
import it.codegen.mobile.dialogtraveller.dialogobjects.DialogWiFiHotspot;
import it.codegen.mobile.dialogtraveller.dialogobjects.IDDCountry;
import it.codegen.mobile.dialogtraveller.objects.DialogContact;
import it.codegen.mobile.dialogtraveller.objects.DialogHotspotsOverlay;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.GetJason;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields below are shared between the main thread and the loader threads; each list is filled off
 * the main thread and read by an adapter only after the matching success message arrives.
 */
public class DialogServices extends MATABaseActivity {

	private ViewPager pagerOuter;
	private TitlePageIndicator indicator;
	private LinearLayout offersContainer, wifiContainer, iddContainer,
			accountContainer;
	private ProgressBar balanceProgress;
	private TextView balanceDate, phoneNumber, currency, amount;
	private EditText iddFilter, wifiFilter;

	private List<DialogOffer> offerList;
	/**
	 * Pager titles, in the same order as the containers handed to the pager adapter;
	 * onCreateOptionsMenu relies on that order, treating index 2 as the Wi-Fi page and index 3 as
	 * the IDD page.
	 */
	private String[] titles = { "Dialog Contacts", "Deals", "Wi-Fi Hotspots",
			"IDD Rates", };

	/**
	 * wifiHotspotList is the list the hotspot adapter displays, and the filter rewrites it in
	 * place; wifiHotspotListOriginal holds every loaded hotspot and is what each filter pass reads
	 * from. The sort methods reorder both together so the chosen order survives filtering.
	 */
	private List<DialogWiFiHotspot> wifiHotspotList, wifiHotspotListOriginal;
	private DialogWiFiAdapter hotspotsAdapter;
	/**
	 * Map layer that receives one item per hotspot with known coordinates while the loader thread
	 * runs; setupMap attaches it to the map afterwards.
	 */
	private DialogHotspotsOverlay wifiHotspotOverlay;
	/**
	 * Last stored fix, or null when there is none; getDistance and fitMaptoPoints both fall back
	 * when it is null.
	 */
	private Location currentLocation;

	/**
	 * Same visible/full pair as the hotspot lists: the IDD adapter shows iddRatesList, and
	 * filtering refills it from iddRatesListOriginal.
	 */
	private List<IDDCountry> iddRatesList, iddRatesListOriginal;
	private List<DialogContact> contactsList;
	/**
	 * Both handlers are created on the main thread in onCreate, so messages the loader threads
	 * send to them run on that thread. Both use the same msg.what codes: 0 offers, 1 hotspots, 2
	 * IDD rates, 3 contacts, 4 balance.
	 */
	private Handler successHandler, errorHandler;
	private boolean isKeyboardOpen;

	private ViewAnimator viewAnimator;
	private MapView mapView;
	/**
	 * True while the list face of viewAnimator is in front.
	 */
	private boolean isListShowing = true;
	private DialogIDDRatesAdapter iddAdapter;
	private ImageView reloadImage;
	private MenuItem flipMenu, sortMenu, iddInfoMenu;
	/**
	 * Item ids given to menu.add and matched in onOptionsItemSelected; they only need to differ
	 * from one another.
	 */
	private final int MENU_ITEM_FLIP = 0, MENU_ITEM_NUMBER = 1,
			MENU_ITEM_SORT = 2, MENU_ITEM_IDD_INFO = 3;

	/**
	 * Microdegree bounds of the plotted hotspots (degrees times 1,000,000, the unit GeoPoint
	 * uses), grown in loadWiFiHotspots. Each starts so that the first point with a latitude
	 * between -81 and 81 and a longitude between -181 and 181 replaces it.
	 */
	private int minLatitude = 81 * 1000000, maxLatitude = -81 * 1000000,
			minLongitude = 181 * 1000000, maxLongitude = -181 * 1000000;

	/**
	 * Set when a balance request starts and cleared by either handler on code 4; CheckBalance
	 * ignores taps while it is true, so only one request runs at a time.
	 */
	private boolean isCheckingBalance = false;

	/**
	 * Context-menu item for the current hotspot order. It starts on distance because the loader
	 * sorts by distance, and onCreateContextMenu ticks it each time the menu opens.
	 */
	private int checkedSortMenu = R.id.sort_menu_wifi_distance;;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_services_outer);

		pagerOuter = (ViewPager) findViewById(R.id.dialog_services_outer_pager);
		indicator = (TitlePageIndicator) findViewById(R.id.dialog_services_outer_indicator);
		mapView = (MapView) findViewById(R.id.dialog_services_mapview);
		viewAnimator = (ViewAnimator) findViewById(R.id.dialog_services_viewflipper);

		// Each createParentLayout call inflates a fresh layout, so the three result pages are
		// separate view trees.
		accountContainer = createAccountLayout();
		offersContainer = createParentLayout();
		wifiContainer = createParentLayout();
		iddContainer = createParentLayout();

		iddRatesListOriginal = new ArrayList<IDDCountry>();

		// These views are looked up in the inflated account layout itself, because it is not
		// attached to the window yet and the activity's findViewById would not reach it.
		balanceDate = (TextView) accountContainer
				.findViewById(R.id.d_account_date);
		phoneNumber = (TextView) accountContainer
				.findViewById(R.id.d_account_phonenumber);
		currency = (TextView) accountContainer.findViewById(R.id.d_account_rs);
		amount = (TextView) accountContainer.findViewById(R.id.d_account_amount);
		balanceProgress = (ProgressBar) accountContainer
				.findViewById(R.id.d_account_balprogress);
		reloadImage = (ImageView) accountContainer
				.findViewById(R.id.d_account_load);

		// The pages come in the argument order here, which matches titles.
		OuterPagerAdapter outerPageAdapter = new OuterPagerAdapter(this,
				accountContainer, offersContainer, wifiContainer,
				iddContainer, titles);
		pagerOuter.setAdapter(outerPageAdapter);
		indicator.setViewPager(pagerOuter);
		indicator.setFooterColor(Color.parseColor("#ee3c7c"));
		indicator.setBackgroundColor(Color.parseColor("#722671"));
		indicator.setTextColor(Color.parseColor("#FFFFFF"));

		offerList = new ArrayList<DialogOffer>();
		wifiHotspotList = new ArrayList<DialogWiFiHotspot>();
		wifiHotspotListOriginal = new ArrayList<DialogWiFiHotspot>();
		iddRatesList = new ArrayList<IDDCountry>();
		contactsList = new ArrayList<DialogContact>();

		// Reads the last fix kept by the location library; refresh re-reads its stored values
		// before they are checked below.
		LocationInfo latestInfo = new LocationInfo(this);
		latestInfo.refresh(this);

		// A stored fix at 0,0 means no fix yet. It leaves currentLocation null, which makes every
		// distance -1 and centres the map on the fallback point.
		if (latestInfo.lastLat != 0 || latestInfo.lastLong != 0) {

			currentLocation = new Location("");
			currentLocation.setLatitude(latestInfo.lastLat);
			currentLocation.setLongitude(latestInfo.lastLong);
		} else {
			currentLocation = null;
		}

		Drawable mapMarker = getResources().getDrawable(
				R.drawable.dialog_wifi_pin);
		// The overlay must exist before the hotspot thread starts, because that thread adds items
		// to it.
		wifiHotspotOverlay = new DialogHotspotsOverlay(mapMarker, mapView);
		mapView.setBuiltInZoomControls(true);

		successHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if (msg.what == 0) {

					// Code 0: the offers list was filled on the worker thread. The list view is
					// built here on the main thread, the loading view (child 0 of the container)
					// is hidden and the list is appended after it.
					StickyListHeadersListView offersListView = new StickyListHeadersListView(
							getApplicationContext());
					offersListView.setAreHeadersSticky(true);
					DialogOffersAdapter offerAdapter = new DialogOffersAdapter(
							getApplicationContext(), offerList);
					offersListView.setAdapter(offerAdapter);
					offersContainer.getChildAt(0).setVisibility(View.GONE);
					offersContainer.addView(offersListView);
				} else if (msg.what == 1) {
					// Code 1: the full copy is taken before the filter box is added, so the first
					// keystroke has the complete set to filter from. The adapter is given
					// wifiHotspotList itself, which is why the filter refills that list rather
					// than replacing it.
					wifiHotspotListOriginal.addAll(wifiHotspotList);
					wifiFilter = new EditText(DialogServices.this);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					wifiFilter.setHint("Filter by name");
					wifiFilter.setLayoutParams(params);
					ListView wifiHotspotsListView = new ListView(getApplicationContext());
					hotspotsAdapter = new DialogWiFiAdapter(
							getApplicationContext(), R.layout.d_wifi_list_item,
							wifiHotspotList);
					wifiHotspotsListView.setAdapter(hotspotsAdapter);
					wifiContainer.getChildAt(0).setVisibility(View.GONE);
					wifiContainer.addView(wifiFilter);
					wifiContainer.addView(wifiHotspotsListView);
					// setupMap runs only now, after the loader thread has finished adding overlay
					// items.
					setupMap();

					wifiFilter.addTextChangedListener(wifiFilterTextWatcher);
				} else if (msg.what == 2) {

					// Code 2: rates arrive in JSON key order, so they are sorted by name before
					// the full copy is taken, and both lists start in the same order.
					Collections.sort(iddRatesList, new SortByName());
					iddRatesListOriginal.addAll(iddRatesList);
					iddFilter = new EditText(DialogServices.this);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					iddFilter.setHint("Filter by name");
					iddFilter.setLayoutParams(params);
					ListView iddRatesListView = new ListView(getApplicationContext());
					iddRatesListView.setCacheColorHint(0);
					iddAdapter = new DialogIDDRatesAdapter(
							getApplicationContext(), R.layout.d_idd_list_item,
							iddRatesList);
					iddRatesListView.setAdapter(iddAdapter);
					iddContainer.getChildAt(0).setVisibility(View.GONE);
					iddContainer.addView(iddFilter);
					iddContainer.addView(iddRatesListView);
					// Tapping a row expands it and collapses the others through setIDDCountry.
					iddRatesListView.setOnItemClickListener(iddListener);
					iddFilter.addTextChangedListener(filterTextWatcher);
				} else if (msg.what == 3) {

					// Code 3: unlike the other pages, the contacts list view is already part of
					// the account layout, so it is only swapped in for its progress bar.
					ListView contactsListView = (ListView) accountContainer
							.findViewById(R.id.d_account_lv);
					ProgressBar contactsProgress = (ProgressBar) accountContainer
							.findViewById(R.id.d_account_progress);
					contactsProgress.setVisibility(View.GONE);
					contactsListView.setVisibility(View.VISIBLE);
					DialogContactsAdapter contactsAdapter = new DialogContactsAdapter(
							getApplicationContext(),
							R.layout.contact_item_dialog, contactsList);
					contactsListView.setAdapter(contactsAdapter);
					FontUtils.setCustomFont(accountContainer, getAssets());
				} else if (msg.what == 4) {

					// Code 4: msg.obj carries the balance already rounded by loadBalance. The
					// value and the day it was read are saved so that initBalance can show them on
					// the next launch, and isCheckingBalance is cleared so the reload button works
					// again.
					String balanceString = (String) msg.obj;

					reloadImage.setVisibility(View.VISIBLE);
					balanceProgress.setVisibility(View.GONE);
					currency.setVisibility(View.VISIBLE);
					amount.setText(balanceString);
					isCheckingBalance = false;

					// The saved day is in day/month/year order and uses the device's default
					// locale.
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"dd/MM/yyyy");
					String lastUpdate = dateFormat.format(new Date());

					SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("balance", balanceString);
					editor.putString("lastcheck", lastUpdate);

					editor.commit();

					balanceDate.setText("Balance at " + lastUpdate);
				}
			}
		};

		// Shows a failure for each feed. For offers, hotspots and IDD rates, the container's error
		// view is revealed with a message in its first child and the loading view is hidden;
		// contacts only hide their progress bar and show a toast.
		errorHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if (msg.what == 0) {
					LinearLayout errorContainer = (LinearLayout) offersContainer
							.findViewById(R.id.result_container_error);
					errorContainer.setVisibility(View.VISIBLE);
					((TextView) errorContainer.getChildAt(0))
							.setText("Could not load offers!");
					offersContainer.getChildAt(0).setVisibility(View.GONE);
				} else if (msg.what == 1) {
					LinearLayout errorContainer = (LinearLayout) wifiContainer
							.findViewById(R.id.result_container_error);
					errorContainer.setVisibility(View.VISIBLE);
					((TextView) errorContainer.getChildAt(0))
							.setText("Could not load WiFi hotspots!");
					wifiContainer.getChildAt(0).setVisibility(View.GONE);
				} else if (msg.what == 2) {
					LinearLayout errorContainer = (LinearLayout) iddContainer
							.findViewById(R.id.result_container_error);
					errorContainer.setVisibility(View.VISIBLE);
					((TextView) errorContainer.getChildAt(0))
							.setText("Could not load IDD rates!");
					iddContainer.getChildAt(0).setVisibility(View.GONE);
				} else if (msg.what == 3) {
					accountContainer.findViewById(R.id.d_account_progress).setVisibility(View.GONE);
					ToastFactory.createToast(getApplicationContext(),
							"Could not load Dialog contacts!",
							ToastFactory.TOAST_TYPE_ERROR);
				} else if (msg.what == 4) {
					balanceProgress.setVisibility(View.GONE);
					currency.setVisibility(View.GONE);
					reloadImage.setVisibility(View.VISIBLE);
					amount.setText("Check Balance");
					isCheckingBalance = false;

					// Code 4: the balance area returns to its prompt state, and the toast text
					// then depends on whether Wi-Fi is connected, since a Wi-Fi connection gets
					// its own message asking for a mobile data connection.
					ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mWifi = connManager
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

					if (mWifi.isConnected()) {
						ToastFactory
								.createToast(
										getApplicationContext(),
										"Please use a Dialog data connection to check your balance!",
										ToastFactory.TOAST_TYPE_ERROR);
					} else {
						ToastFactory
								.createToast(
										getApplicationContext(),
										"Sorry, Couldn't check your balance. try again later!",
										ToastFactory.TOAST_TYPE_ERROR);
					}
				}
			}
		};

		// invalidateOptionsMenu makes onCreateOptionsMenu run again, so the flip, sort and notes
		// items match the page just selected.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {

				invalidateOptionsMenu();
				try {
					// Both filter boxes exist only once their lists have loaded; until then the
					// null access throws and is caught here.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(iddFilter.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(wifiFilter.getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// The loaders start only after both handlers exist, because each thread posts to them. All
		// four run at the same time and may finish in any order.
		loadOffers();
		loadWiFiHotspots();
		loadIDDRates();

		loadDialogContacts();

		// No balance is fetched at start; initBalance shows the saved value, and a fetch happens
		// only when the reload image is tapped.
		initBalance();

		reloadImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				CheckBalance();
			}
		});

		// Reflection sets ViewConfiguration's private sHasPermanentMenuKey field to false. Any
		// failure, such as a NoSuchFieldException, is swallowed and leaves the setting unchanged.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Inflated with no parent so that the pager adapter can attach it. The handlers treat child 0
	 * as the loading view and look up result_container_error to show failures.
	 */
	private LinearLayout createParentLayout() {
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.result_container, null);
		return layout;
	}

	private LinearLayout createAccountLayout() {
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.d_account_include, null);
		return layout;
	}

	/**
	 * Fetches the offers feed on a new thread. Each category's index in the offers array becomes
	 * the categoryID of every offer in it, so the first category gives 0. Each offer is parsed
	 * inside its own try, so a malformed offer is skipped and the rest still load. Only a missing
	 * or unsuccessful status, or a failure outside the per-offer loop, reports code 0 to
	 * errorHandler.
	 */
	private void loadOffers() {

		final String urlString = Constants.BASE_URL
				+ Constants.DIALOG_OFFERS_URL;

		final GetJason remoteLoader = new GetJason();

		Thread loadOffers = new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					String jsonString = remoteLoader.GetJason(urlString);

					JSONObject offerJSON = new JSONObject(jsonString);

					if (offerJSON.has(Constants.STATUS)) {
						if (offerJSON.getString(Constants.STATUS).equals(
								Constants.STATUS_SUCCESS)) {

							JSONArray offersArray = offerJSON
									.getJSONArray("offers");
							for (int i = 0; i < offersArray.length(); i++) {

								JSONObject categoryItem = offersArray
										.getJSONObject(i);
								String categoryName = categoryItem
										.getString("name");

								JSONArray offerItems = categoryItem
										.getJSONArray("offer");

								for (int j = 0; j < offerItems.length(); j++) {

									try {
										DialogOffer oDialogOffer = new DialogOffer();
										oDialogOffer.setCategory(categoryName);
										oDialogOffer.setCategoryID(i);

										JSONObject OfferObject = offerItems
												.getJSONObject(j);
										oDialogOffer.setPartnerID(OfferObject
												.getString("partnerID"));
										oDialogOffer.setName(OfferObject
												.getString("partnerName"));
										oDialogOffer.setTagline(OfferObject
												.getString("tagLine"));
										oDialogOffer.setAddress(OfferObject
												.getString("address"));
										oDialogOffer.setDescriptionText(OfferObject
												.getString("text"));
										oDialogOffer.setThumbnailURL(OfferObject
												.getString("thumbnail"));
										oDialogOffer.setImageURL(OfferObject
												.getString("image"));

										JSONObject contactObject = OfferObject
												.getJSONObject("contacts");
										oDialogOffer.setEmail(contactObject
												.getString("email"));
										oDialogOffer.setPhone(contactObject
												.getString("phone"));
										oDialogOffer.setFax(contactObject
												.getString("fax"));
										oDialogOffer.setWeb(contactObject
												.getString("web"));

										JSONArray offerNames = OfferObject
												.getJSONArray("offers");
										List<String> offerNamesList = new ArrayList<String>();
										for (int k = 0; k < offerNames.length(); k++) {
											offerNamesList.add(offerNames
													.getString(k));
										}
										oDialogOffer
												.setOfferList(offerNamesList);

										JSONArray offerLocations = OfferObject
												.getJSONArray("validConditions");
										List<DialogOfferLocation> locationsList = new ArrayList<DialogOfferLocation>();
										for (int l = 0; l < offerLocations
												.length(); l++) {

											JSONObject locationObject = offerLocations
													.getJSONObject(l);
											DialogOfferLocation offerLoc = new DialogOfferLocation();
											offerLoc.setLocation(locationObject
													.getString("geo"));
											offerLoc.setName(locationObject
													.getString("name"));
											offerLoc.setPhone(locationObject
													.getString("phone"));
											// Each location carries its offer's partnerID, which
											// links it back to the offer it belongs to.
											offerLoc.setParentIndex(oDialogOffer
													.getPartnerID());

											locationsList.add(offerLoc);
										}
										oDialogOffer
												.setOfferLocations(locationsList);
										offerList.add(oDialogOffer);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}

							// Success is posted even when every offer was skipped, which gives an
							// empty list instead of the error view.
							successHandler.sendEmptyMessage(0);
						} else {
							errorHandler.sendEmptyMessage(0);
						}
					} else {
						errorHandler.sendEmptyMessage(0);
					}

				} catch (Exception e) {
					e.printStackTrace();
					errorHandler.sendEmptyMessage(0);
				}
			}
		});

		loadOffers.start();
	}

	/**
	 * Fetches hotspots on a new thread. The response is an object keyed by hotspot, and the loop
	 * visits every top-level key; a key whose value is not an object, such as a string status
	 * entry, throws in getJSONObject and is skipped by the inner catch. Each hotspot gets its
	 * distance from currentLocation and is added to the list, and also to the map overlay when
	 * both coordinates are known.
	 */
	private void loadWiFiHotspots() {

		final String urlString = Constants.BASE_URL + Constants.DIALOG_WIFI_URL;

		final GetJason remoteLoader = new GetJason();

		Thread loadWiFiHotspots = new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					String wifiJSONString = remoteLoader.GetJason(urlString);
					JSONObject wifiJSONObject = new JSONObject(wifiJSONString);

					if (wifiJSONObject.has(Constants.STATUS)) {
						if (wifiJSONObject.getString(Constants.STATUS).equals(
								Constants.STATUS_SUCCESS)) {

							Iterator<String> keys = wifiJSONObject.keys();

							while (keys.hasNext()) {
								String currentKey = keys.next();
								try {
									JSONObject wifiJSON = wifiJSONObject
											.getJSONObject(currentKey);

									DialogWiFiHotspot hotspot = new DialogWiFiHotspot();
									hotspot.setHotspotName(wifiJSON
											.getString("name"));
									hotspot.setLatitude(wifiJSON
											.getString("lat"));
									hotspot.setLongitude(wifiJSON
											.getString("lon"));

									hotspot.setDistance(getDistance(
											hotspot.getLatitude(),
											hotspot.getLongitude()));

									wifiHotspotList.add(hotspot);
									// -1 marks an unknown coordinate, as in getDistance; such
									// hotspots still appear in the list but get no map pin.
									if (hotspot.getLatitude() != -1
											&& hotspot.getLongitude() != -1) {
										// GeoPoint takes microdegrees, so a latitude of 6.9271
										// becomes 6927100; the cast truncates toward zero.
										int latitude = (int) (hotspot
												.getLatitude() * 1e6);
										int longitude = (int) (hotspot
												.getLongitude() * 1e6);
										GeoPoint point = new GeoPoint(latitude,
												longitude);
										OverlayItem overlayItem = new OverlayItem(
												point, hotspot
														.getHotspotName(), "");
										wifiHotspotOverlay
												.addOverlay(overlayItem);

										// A point with a zero microdegree latitude or longitude is
										// still pinned, but it is left out of the bounds.
										if (latitude != 0 && longitude != 0) {
											minLatitude = minLatitude > latitude ? latitude
													: minLatitude;
											maxLatitude = maxLatitude >= latitude ? maxLatitude
													: latitude;
											minLongitude = minLongitude > longitude ? longitude
													: minLongitude;
											maxLongitude = maxLongitude >= longitude ? maxLongitude
													: longitude;
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							// Sorting by distance here gives the list the order that
							// checkedSortMenu starts with.
							Collections.sort(wifiHotspotList,
									new SortByDistance());

							Collections.sort(wifiHotspotListOriginal,
									new SortByDistance());

							successHandler.sendEmptyMessage(1);
						} else {
							errorHandler.sendEmptyMessage(1);
						}
					} else {
						errorHandler.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					errorHandler.sendEmptyMessage(1);
				}
			}
		});

		loadWiFiHotspots.start();
	}

	/**
	 * Calculates the distance in kilometres from current location to
	 * destination, or -1 when the current location or the destination (-1) is unknown
	 */
	private double getDistance(double latitude, double longitude) {

		if (currentLocation == null || latitude == -1 || longitude == -1) {
			return -1;
		} else {

			Location toLocation = new Location("");
			toLocation.setLatitude(latitude);
			toLocation.setLongitude(longitude);

			// distanceTo returns metres, so 2345 m becomes 2.345 km, and round(2.345, 1) gives
			// 2.3.
			float distance = currentLocation.distanceTo(toLocation);
			distance /= 1000;

			double distanceRounded = round(distance, 1);
			return distanceRounded;
		}
	}

	/**
	 * Rounds the given number to given number of decimal points
	 */
	public double round(double d, int decimal) {
		if (decimal < 0)
			throw new IllegalArgumentException();

		// temp is 10 to the power of decimal: round(3.456, 1) scales to 34.56, Math.round gives
		// 35, and 35 / 10 returns 3.5. A negative count is rejected because Math.pow would return
		// a fraction that the long cast turns into 0, leaving a division by zero.
		long temp = (long) Math.pow(10.0, decimal);
		long tmp = Math.round(d * temp);
		return (double) tmp / temp;
	}

	/**
	 * All three items are added every time and then shown or hidden by page: flip and sort only on
	 * page 2, notes only on page 3. A null pagerOuter counts as neither page.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The order values 2, 3 and 1 place Sort first, then Flip, then Notes, whatever order the
		// items are added in.
		flipMenu = menu.add(Menu.NONE, MENU_ITEM_FLIP, 2, "Flip");
		flipMenu.setIcon(R.drawable.ic_action_acb_map).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		iddInfoMenu = menu.add(Menu.NONE, MENU_ITEM_IDD_INFO, 3, "Notes");
		iddInfoMenu.setIcon(R.drawable.ic_action_hotels).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		sortMenu = menu.add(Menu.NONE, MENU_ITEM_SORT, 1, "Sort");
		sortMenu.setIcon(R.drawable.ic_action_acb_sort).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		if (pagerOuter != null && pagerOuter.getCurrentItem() == 2) {

			flipMenu.setVisible(true);
			sortMenu.setVisible(true);
			iddInfoMenu.setVisible(false);
		} else if (pagerOuter != null && pagerOuter.getCurrentItem() == 3) {

			flipMenu.setVisible(false);
			sortMenu.setVisible(false);
			iddInfoMenu.setVisible(true);
		} else {

			flipMenu.setVisible(false);
			sortMenu.setVisible(false);
			iddInfoMenu.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each tap flips viewAnimator between its list and map faces and sets the icon to the face
		// the next tap would bring up: list while the map shows, map while the list shows.
		if (item.getItemId() == MENU_ITEM_FLIP) {
			AnimationFactory.flipTransition(viewAnimator,
					AnimationFactory.FlipDirection.LEFT_RIGHT);
			if (isListShowing) {
				item.setIcon(R.drawable.ic_action_acb_list);
				isListShowing = false;
			} else {
				item.setIcon(R.drawable.ic_action_acb_map);
				isListShowing = true;
			}
		} else if (item.getItemId() == MENU_ITEM_NUMBER) {

			// Clears the saved and the shown phone number and puts the amount back to the Check
			// Balance prompt; the saved balance stays in preferences.
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("phonenumber", "");
			editor.commit();
			phoneNumber.setText("");
			currency.setVisibility(View.GONE);
			reloadImage.setVisibility(View.VISIBLE);
			amount.setText("Check Balance");
		} else if (item.getItemId() == MENU_ITEM_SORT) {

			// The pager is registered only long enough to open the sort choices as a floating
			// context menu, then unregistered so that a long press on the pager does not open it.
			registerForContextMenu(pagerOuter);
			openContextMenu(pagerOuter);
			unregisterForContextMenu(pagerOuter);
		} else if (item.getItemId() == MENU_ITEM_IDD_INFO) {

			Intent intent = new Intent(this, IddRatesInfoDialog.class);
			startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("Sort");

		getMenuInflater().inflate(R.menu.sort_menu_wifi, menu);

		super.onCreateContextMenu(menu, v, menuInfo);

		// Ticks the entry matching checkedSortMenu, so the menu shows the order currently applied.
		for (int i = 0; i < menu.size(); i++) {
			android.view.MenuItem mi = menu.getItem(i);

			if (mi.getItemId() == checkedSortMenu) {
				mi.setChecked(true);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The choice is recorded before re-sorting so the next opening of the menu ticks it; any
		// other id falls through to the superclass untouched.
		switch (item.getItemId()) {
		case R.id.sort_menu_wifi_distance: {
			item.setChecked(true);
			checkedSortMenu = R.id.sort_menu_wifi_distance;
			sortByDiatance();
			break;
		}
		case R.id.sort_menu_wifi_name: {
			item.setChecked(true);
			checkedSortMenu = R.id.sort_menu_wifi_name;
			sortByName();
			break;
		}
		}
		return super.onContextItemSelected(item);
	}

	private void sortByDiatance() {

		// Both the visible list and the master list are re-sorted, so later filtering keeps the
		// chosen order. Until the hotspots have loaded there is no list to sort.
		if (hotspotsAdapter == null)
			return;
		Collections.sort(wifiHotspotList, new SortByDistance());
		Collections.sort(wifiHotspotListOriginal, new SortByDistance());
		hotspotsAdapter.notifyDataSetChanged();
	}

	private void sortByName() {

		if (hotspotsAdapter == null)
			return;
		Collections.sort(wifiHotspotList, new WiFiSortByName());
		Collections.sort(wifiHotspotListOriginal, new WiFiSortByName());
		hotspotsAdapter.notifyDataSetChanged();
	}

	/**
	 * Orders hotspots by rising distance, with the arguments swapped inside. For s1 at 5 km and s2
	 * at 2 km, si1 is 2 and si2 is 5, so it returns 1 and s1 sorts after s2. Hotspots with an
	 * unknown distance (-1) come first.
	 */
	public class SortByDistance implements Comparator<DialogWiFiHotspot> {
		@Override
		public int compare(DialogWiFiHotspot s1, DialogWiFiHotspot s2) {

			double si1 = s2.getDistance();
			double si2 = s1.getDistance();
			if (si1 < si2)
				return 1;
			else if (si1 > si2)
				return -1;
			else
				return 0;
		}
	}

	/**
	 * Compares trimmed names with String.compareTo, which is case-sensitive: names starting with
	 * an uppercase ASCII letter sort before names starting with a lowercase one, so "Zone" comes
	 * before "airport".
	 */
	public class WiFiSortByName implements Comparator<DialogWiFiHotspot> {
		@Override
		public int compare(DialogWiFiHotspot m1, DialogWiFiHotspot m2) {

			String s1 = m1.getHotspotName().trim();
			String s2 = m2.getHotspotName().trim();
			return s1.compareTo(s2);
		}
	}

	private void setupMap() {

		// Existing overlays are cleared first so that a repeated call does not stack a second copy
		// of the hotspot layer; populateNow runs after every item has been added and before the
		// layer is drawn.
		List<Overlay> overlays = mapView.getOverlays();
		overlays.clear();
		wifiHotspotOverlay.populateNow();
		overlays.add(wifiHotspotOverlay);
		mapView.invalidate();

		fitMaptoPoints();
	}

	/*
	 * Centres the map on the current location, or on Colombo when it is
	 * unknown
	 */
	private void fitMaptoPoints() {

		MapController mMapController = mapView.getController();

		GeoPoint currentPoint;

		if (currentLocation == null) {
			currentPoint = new GeoPoint(
					(int) (Constants.COLOMBO_LAT * 1e6),
					(int) (Constants.COLOMBO_LON * 1e6));
		} else {
			currentPoint = new GeoPoint(
					(int) (currentLocation.getLatitude() * 1e6),
					(int) (currentLocation.getLongitude() * 1e6));
		}
		mMapController.animateTo(currentPoint);
		mMapController.setZoom(14);
	}

	/**
	 * Fetches IDD rates on a new thread. Each top-level key names a country, its object holds the
	 * rate strings, and the key becomes the country name. As with hotspots, a key whose value is
	 * not an object throws and is skipped. Status is checked in a single condition, so a missing
	 * status and a failed status both report code 2.
	 */
	private void loadIDDRates() {

		final String urlString = Constants.BASE_URL
				+ Constants.DIALOG_IDD_RATES_URL;

		final GetJason remoteLoader = new GetJason();

		Thread loadIDDRates = new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					String iddJSONString = remoteLoader.GetJason(urlString);

					JSONObject iddJSONObject = new JSONObject(iddJSONString);

					if (iddJSONObject.has(Constants.STATUS)
							&& iddJSONObject.getString(Constants.STATUS)
									.equals(Constants.STATUS_SUCCESS)) {

						Iterator<String> keys = iddJSONObject.keys();

						while (keys.hasNext()) {
							String currentKey = keys.next();
							try {
								JSONObject iddJSON = iddJSONObject
										.getJSONObject(currentKey);

								IDDCountry country = new IDDCountry();
								country.setStandrad(iddJSON
										.getString("standrad"));
								country.setMy10toFixedPM(iddJSON
										.getString("my10toFixedPM"));
								country.setMy10toFixedPS(iddJSON
										.getString("my10toFixedPS"));
								country.setMy10toMobilePM(iddJSON
										.getString("my10toMobilePM"));
								country.setMy10toMobilePS(iddJSON
										.getString("my10toMobilePS"));

								country.setName(currentKey);
								iddRatesList.add(country);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						successHandler.sendEmptyMessage(2);
					} else {
						errorHandler.sendEmptyMessage(2);
					}

				} catch (Exception e) {
					e.printStackTrace();
					errorHandler.sendEmptyMessage(2);
				}
			}
		});

		loadIDDRates.start();
	}

	/**
	 * position indexes the visible, possibly filtered, list, which is the list setIDDCountry
	 * walks.
	 */
	private AdapterView.OnItemClickListener iddListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			setIDDCountry(position);
			if (iddAdapter != null) {
				iddAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Expands the IDD country at the given position and collapses the others
	 */
	private void setIDDCountry(int id) {

		// Only rows in the visible list are touched, and countries hidden by the filter keep their
		// previous expanded flag. Both lists hold the same objects, so that flag comes back with
		// them when the filter is cleared.
		for (int i = 0; i < iddRatesList.size(); i++) {

			if (i == id) {
				iddRatesList.get(i).setExpanded(true);
			} else {
				iddRatesList.get(i).setExpanded(false);
			}
		}
	}

	/**
	 * Fetches contacts on a new thread. A contact missing any required field is skipped, while an
	 * unreadable response or an unsuccessful status reports code 3.
	 */
	private void loadDialogContacts() {

		final String urlString = Constants.BASE_URL
				+ Constants.DIALOG_CONTACTS_URL;

		final GetJason remoteLoader = new GetJason();

		Thread loadContacts = new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					String contactsJSONString = remoteLoader
							.GetJason(urlString);
					JSONObject contactsJSONObject = new JSONObject(
							contactsJSONString);

					if (contactsJSONObject.has(Constants.STATUS)) {
						if (contactsJSONObject.getString(Constants.STATUS)
								.equals(Constants.STATUS_SUCCESS)) {

							JSONArray dialogContactsArray = contactsJSONObject
									.getJSONArray("contacts");

							for (int i = 0; i < dialogContactsArray.length(); i++) {

								try {
									JSONObject oContact = dialogContactsArray
											.getJSONObject(i);
									DialogContact oDialogContact = new DialogContact();
									oDialogContact.setName(oContact
											.getString("name"));
									oDialogContact.setPriority(oContact
											.getString("priority"));
									JSONArray numbersArray = oContact
											.getJSONArray("numbers");
									if (numbersArray != null
											&& numbersArray.length() != 0) {
										// The numbers are joined with a leading comma, which
										// substring(1) then drops: ["011", "077"] builds
										// ",011,077" and ends as "011,077".
										String numbersString = "";
										for (int k = 0; k < numbersArray
												.length(); k++) {
											numbersString += ","
													+ numbersArray.getString(k);
										}
										numbersString = numbersString
												.substring(1);
										oDialogContact
												.setPhoneNumber(numbersString);
									} else {
										oDialogContact.setPhoneNumber("");
									}

									contactsList.add(oDialogContact);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							successHandler.sendEmptyMessage(3);
						} else {
							errorHandler.sendEmptyMessage(3);
						}
					} else {
						errorHandler.sendEmptyMessage(3);
					}

				} catch (Exception e) {
					errorHandler.sendEmptyMessage(3);
				}
			}
		});

		loadContacts.start();
	}

	/**
	 * Initialize balance details at start
	 */
	private void initBalance() {

		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		phoneNumber.setText("");
		String balanceString = sharedPreferences.getString("balance", null);
		String lastCheck = sharedPreferences.getString("lastcheck", "");

		// A missing saved balance means none has been fetched yet, so the amount shows a prompt
		// and the currency label is hidden; otherwise the saved value and its day are shown.
		if (balanceString == null) {
			currency.setVisibility(View.GONE);
			amount.setText("Check Balance");
			balanceDate.setText("Account Balance");
		} else {
			currency.setVisibility(View.VISIBLE);
			amount.setText(balanceString);
			balanceDate.setText("Balance at " + lastCheck);
		}
	}

	/**
	 * Load balance when button is clicked, unless a check is already running
	 */
	private void CheckBalance() {

		if (!isCheckingBalance) {
			loadBalance();
		}
	}

	private void loadBalance() {

		final String urlString = Constants.BASE_URL
				+ Constants.DIALOG_BALANCE_URL + "0" + "}";

		final GetJason remoteLoader = new GetJason();

		// The loading state and isCheckingBalance are set on the main thread before the thread
		// starts, so CheckBalance ignores a second tap that arrives in the meantime.
		reloadImage.setVisibility(View.GONE);
		balanceProgress.setVisibility(View.VISIBLE);
		currency.setVisibility(View.GONE);
		amount.setText("Loading..");

		isCheckingBalance = true;

		Thread loadBalance = new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					String balanceJSONString = remoteLoader
							.GetJason(urlString);
					JSONObject balanceJSONObject = new JSONObject(
							balanceJSONString);

					if (balanceJSONObject.has(Constants.STATUS)) {
						if (balanceJSONObject.getString(Constants.STATUS)
								.equals(Constants.STATUS_SUCCESS)) {

							String balance = balanceJSONObject
									.getString("balance");
							// The round trip through roundTwoDecimals and + "" turns "7.128" into
							// "7.13", but "7.5" stays "7.5", because the double drops the trailing
							// zero that the format added.
							balance = roundTwoDecimals(Double
									.parseDouble(balance)) + "";

							// The value travels in msg.obj because this handler branch needs the
							// balance itself, not just a code.
							Message msg = new Message();
							msg.what = 4;
							msg.obj = balance;
							successHandler.sendMessage(msg);

						} else {
							errorHandler.sendEmptyMessage(4);
						}
					} else {
						errorHandler.sendEmptyMessage(4);
					}

				} catch (Exception e) {
					e.printStackTrace();
					errorHandler.sendEmptyMessage(4);
				}
			}
		});

		loadBalance.start();
	}

	/**
	 * Formats the phone number as 9477 followed by its last seven digits
	 */
	private String formatPhoneNumber(String number) {

		String firstNinechars = null;
		if (number != null && number.length() >= 9) {
			// "0112345678" has at least nine characters, so its last seven, "2345678", are kept
			// and the result is "94772345678"; anything shorter, or null, returns null.
			String restChars = number.substring(number.length() - 7,
					number.length());
			// 9477 is an int, so + concatenates its digits with the string.
			firstNinechars = 9477 + restChars;
		}

		return firstNinechars;
	}

	/**
	 * With null or empty text, returns iddRatesListOriginal itself. Otherwise it builds a new
	 * list, in the original order, of the countries whose lowercased name starts with the
	 * lowercased text, so "sr" matches "Sri Lanka" but not "Ceylon Sri".
	 */
	private List<IDDCountry> getFilteredList(CharSequence search) {
		List<IDDCountry> list;
		if (search == null || search.length() == 0) {
			list = iddRatesListOriginal;
		} else {
			list = new ArrayList<IDDCountry>();
			String filter = search.toString().toLowerCase();
			for (IDDCountry item : iddRatesListOriginal) {
				String name = item.getName().toLowerCase();
				if (name.startsWith(filter)) {
					list.add(item);
				}
			}
		}
		return list;
	}

	/**
	 * Same prefix match as getFilteredList, applied to hotspot names and the full hotspot list.
	 */
	private List<DialogWiFiHotspot> getFilteredListWiFi(CharSequence search) {
		List<DialogWiFiHotspot> list;
		if (search == null || search.length() == 0) {
			list = wifiHotspotListOriginal;
		} else {
			list = new ArrayList<DialogWiFiHotspot>();
			String filter = search.toString().toLowerCase();
			for (DialogWiFiHotspot item : wifiHotspotListOriginal) {
				String name = item.getHotspotName().toLowerCase();
				if (name.startsWith(filter)) {
					list.add(item);
				}
			}
		}
		return list;
	}

	/**
	 * Case-sensitive and untrimmed, unlike the hotspot name order; used once, when the rates load.
	 */
	public class SortByName implements Comparator<IDDCountry> {
		@Override
		public int compare(IDDCountry s1, IDDCountry s2) {
			String n1 = s1.getName();
			String n2 = s2.getName();

			return n1.compareTo(n2);
		}
	}

	private TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// iddRatesList is cleared and refilled instead of replaced because the adapter holds that
		// list object. With empty text the full list is copied back, and the clear cannot wipe it
		// because the two lists are distinct objects.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			List<IDDCountry> list = getFilteredList(s);
			iddRatesList.clear();
			iddRatesList.addAll(list);
			iddAdapter.notifyDataSetChanged();
		}
	};

	private TextWatcher wifiFilterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Same in-place refill for hotspots; the order of the full list, kept in step by the sort
		// methods, carries through to the result.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			isKeyboardOpen = true;
			List<DialogWiFiHotspot> list = getFilteredListWiFi(s);
			wifiHotspotList.clear();
			wifiHotspotList.addAll(list);
			hotspotsAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The box is null if the rates never loaded, hence the check before the IDD watcher is
		// detached.
		if (iddFilter != null && filterTextWatcher != null) {
			iddFilter.removeTextChangedListener(filterTextWatcher);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Paired with activityStop in onStop, so the analytics library sees the span during which
		// this screen is started.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		EasyTracker.getInstance().activityStop(this);
	}

	private double roundTwoDecimals(double d) {
		// The "#.00" pattern formats 3.14159 as "3.14". Values below one format without a leading
		// digit, for example ".50", which still parses back to 0.5. The point is fixed, whatever the
		// device's locale, so that parseDouble reads the text back.
		DecimalFormat twoDForm = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
		return Double.parseDouble(twoDForm.format(d));
	}
}
