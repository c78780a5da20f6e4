/*
 * Shows a city's explore results in four categories (hotels, activities, restaurants and places),
 * either as pages of lists or as pins on a map, with a flip between the two. onCreate starts one
 * background thread per category. Each thread fills its list and posts a category code to
 * successHandler or errorHandler on the UI thread, which builds that page. Once all four
 * categories have reported, initMap builds one overlay per category along with its bounding box.
 * The tabs, the pager and the flip item share isListShowing, which decides whether a tab changes
 * the page or swaps the map overlay. Sorting touches only the hotel list, and a change of
 * passengers clears the price cache and refreshes that list.
 */
package it.codegen.mobile.dialogtraveller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.actionbarsherlock.app.ActionBar.LayoutParams;
import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import it.codegen.mobile.dialogtraveller.adapters.HotelResultListAdapter;
import it.codegen.mobile.dialogtraveller.adapters.ResultListAdapter;
import it.codegen.mobile.dialogtraveller.adapters.SearchOuterPagerAdapter;
import it.codegen.mobile.dialogtraveller.animations.AnimationFactory;
import it.codegen.mobile.dialogtraveller.objects.HotelResultObject;
import it.codegen.mobile.dialogtraveller.objects.ResultObject;
import it.codegen.mobile.dialogtraveller.objects.SearchResultOverlay;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.GetJason;
import it.codegen.mobile.dialogtraveller.util.JsonDesearializer;
import it.codegen.mobile.dialogtraveller.util.LazyPriceLoader;
import it.codegen.mobile.dialogtraveller.util.SearchDetailManager;
import it.codegen.mobile.dialogtraveller.util.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * A map-capable activity with the ActionBarSherlock action bar. It holds the four result lists and
 * the views, handlers and map state built from them for the life of the screen.
 */
@SuppressLint("NewApi")
public class ExploreActivity extends SherlockMapActivity {

	/**
	 * Set to the activity itself, so the handler bodies can pass a Context where this would be the
	 * Handler.
	 */
	private Context  mContext;

	private LinearLayout restaurantsListViewParent,thingsToSeeListViewParent,thingsToDoListViewParent,whereToStayListViewParent;

	/**
	 * whereToStayListOriginal keeps the hotels in the order the server returned them, so relevance
	 * sorting can restore that order after other sorts reorder whereToStayList.
	 */
	private List<HotelResultObject> whereToStayList,whereToStayListOriginal;
	private List<ResultObject>      restaurantsList,thingsToSeeList,thingsToDoList;

	/**
	 * Created with no Looper argument on the UI thread in onCreate, so their handleMessage runs on
	 * the UI thread even when the loader threads post to them.
	 */
	private Handler successHandler,errorHandler;

	private ViewPager pagerOuter;

	private TextView tabOne,tabTwo,tabThree,tabFour;

	private OnClickListener tabClickListener,changePaxListener;

	private MapView mapView;

	private SearchOuterPagerAdapter outerPageAdapter;

	private MapController mMapController;


	/**
	 * isListShowing is true while the lists face the user and false while the map does.
	 * runPriceSortThread is the stop flag polled by the price-fetch loop.
	 */
	private boolean isListShowing = true,runPriceSortThread=false;
	private LinearLayout resultContainer;

	private ViewAnimator viewAnimator;

 private  HotelResultListAdapter adapter1;
 private  ResultListAdapter adapter2,adapter3,adapter4 ;  
	
	/**
	 * Order matches the pager pages: 0 hotels, 1 activities, 2 restaurants, 3 places.
	 */
	private String[] titles =new String[]{"Hotels","Activities","Restaurants","Places"}; 
	
	/**
	 * All four stay null until initMap runs after every category has reported.
	 */
	private SearchResultOverlay  hotelsOverlay,activitiesOverlay,placesOverlay,restaurantsOverlay;

	private ProgressDialog progressDialog;

	//Bounds of the locations for each list
	private int minLatitude1 = Integer.MAX_VALUE;
	private int maxLatitude1 = Integer.MIN_VALUE;
	private int minLongitude1 = Integer.MAX_VALUE;
	private int maxLongitude1 = Integer.MIN_VALUE;
	private int minLatitude2 = Integer.MAX_VALUE;
	private int maxLatitude2 = Integer.MIN_VALUE;
	private int minLongitude2 = Integer.MAX_VALUE;
	private int maxLongitude2 = Integer.MIN_VALUE;
	private int minLatitude3 = Integer.MAX_VALUE;
	private int maxLatitude3 = Integer.MIN_VALUE;
	private int minLongitude3 = Integer.MAX_VALUE;
	private int maxLongitude3 = Integer.MIN_VALUE;
	private int minLatitude4 = Integer.MAX_VALUE;
	private int maxLatitude4 = Integer.MIN_VALUE;
	private int minLongitude4 = Integer.MAX_VALUE;
	private int maxLongitude4 = Integer.MIN_VALUE;
	/**
	 * Widens each fitted span by ten percent, so edge pins are not drawn on the map border.
	 */
	private double fitFactor = 1.1;
	
	private final int 	MENU_ITEM_SEARCH= 1,MENU_ITEM_FLIP = 2,MENU_ITEM_SORT = 3;

	private MenuItem sortMenuItem;
	/**
	 * Remembers the last chosen sort so the context menu can show it checked when reopened;
	 * relevance until the user picks another.
	 */
	private int checkedSortMenu = R.id.sort_menu_relevance;

	/**
	 * One flag per category, set on success or on error alike, so the map is built once every load
	 * has finished either way.
	 */
	private boolean isWhereToStayLoaded=false,isthingsToDoLoaded=false,isthingsToSeeLoaded=false,isRestaurantsLoaded=false;

	/**
	 * Required by the maps activity base class; this screen never draws a route.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result_outer);

		// Clears the passenger-change flag at start, so onResume reacts only to changes made after
		// this screen opened.
		SearchDetailManager.INSTANCE.setDataUpdated(false);


		resultContainer = (LinearLayout) findViewById(R.id.search_container);
		pagerOuter = (ViewPager)findViewById(R.id.search_result_outer_outer_pager);
		tabOne = (TextView) findViewById(R.id.header_item1);
		tabTwo = (TextView) findViewById(R.id.header_item2);
		tabThree = (TextView) findViewById(R.id.header_item3);
		tabFour = (TextView) findViewById(R.id.header_item4);

		viewAnimator = (ViewAnimator)findViewById(R.id.search_result_outer_viewflipper);

		mapView = (MapView)findViewById(R.id.search_result_outer_mapview);

		whereToStayList = new ArrayList<HotelResultObject>();
		thingsToDoList  = new ArrayList<ResultObject>();
		restaurantsList = new ArrayList<ResultObject>();
		thingsToSeeList = new ArrayList<ResultObject>();
		whereToStayListOriginal = new ArrayList<HotelResultObject>();

		// Hotels use their own container layout, which holds the passenger launcher that the other
		// three lack.
		whereToStayListViewParent = createParentHotelLayout();
		thingsToDoListViewParent = createParentLayout();
		restaurantsListViewParent = createParentLayout();
		thingsToSeeListViewParent = createParentLayout();

		outerPageAdapter = new SearchOuterPagerAdapter(this,whereToStayListViewParent, thingsToDoListViewParent, restaurantsListViewParent, thingsToSeeListViewParent, titles);
		pagerOuter.setAdapter(outerPageAdapter);

		if (getIntent().hasExtra("title")) 
			getSupportActionBar().setTitle(getIntent().getExtras().getString("title"));
		else
			getSupportActionBar().setTitle("Results");

		FontUtils.setCustomFont(resultContainer, getAssets());
		mMapController = mapView.getController();

		// getExtras is called without a check, so the launching intent must carry a City extra.
		String cityID = getIntent().getExtras().getString("City");
		mContext = this;
		successHandler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				// The message code names the category: 0 is hotels, 1 is activities, 2 is places
				// and 3 is restaurants, as the loader threads send them; sortByPrice sends 4.
				int id = msg.what;

				// Builds the hotel list inside the passenger launcher's list container rather than
				// directly in the page, and hides the page's first child. The pax summary text
				// comes from SearchDetailManager.
				if (id == 0) {
					 adapter1 = new HotelResultListAdapter(mContext, R.layout.hotel_result_list_item, whereToStayList );
					 adapter1.setShowExplore(false);
					 ListView lv1 = new ListView(mContext);
					 lv1.setAdapter(adapter1);
					 whereToStayListViewParent.getChildAt(0).setVisibility(View.GONE);



					//Adding the pax changer button
					whereToStayListViewParent.findViewById(R.id.pax_launcher_container).setVisibility(View.VISIBLE);
					LinearLayout listParent = (LinearLayout) whereToStayListViewParent.findViewById(R.id.pax_launcher_list_container);
					Button changePaxButton  = (Button) whereToStayListViewParent.findViewById(R.id.pax_launcher_button);
					MarqueeTextView paxSummery = (MarqueeTextView) whereToStayListViewParent.findViewById(R.id.pax_launcher_status);

					changePaxButton.setOnClickListener(changePaxListener);
					paxSummery.setText(SearchDetailManager.INSTANCE.getSummeryString());

					listParent.addView(lv1);




					FontUtils.setCustomFont(whereToStayListViewParent, getAssets());
					isWhereToStayLoaded=true;

				} else if (id == 1) {

					adapter2 = new ResultListAdapter(mContext, R.layout.result_list_item, thingsToDoList);
					ListView lv = new ListView(mContext);
					lv.setAdapter(adapter2);
					thingsToDoListViewParent.getChildAt(0).setVisibility(View.GONE);
					thingsToDoListViewParent.addView(lv);
					isthingsToDoLoaded=true;

				} else if (id == 2) {
					adapter3 = new ResultListAdapter(mContext, R.layout.result_list_item, thingsToSeeList);
					ListView lv = new ListView(mContext);
					lv.setAdapter(adapter3);
					thingsToSeeListViewParent.getChildAt(0).setVisibility(View.GONE);
					thingsToSeeListViewParent.addView(lv);
					isthingsToSeeLoaded=true;
				}else if (id==3) {
					adapter4 = new ResultListAdapter(mContext, R.layout.result_list_item, restaurantsList);
					ListView lv = new ListView(mContext);
					lv.setAdapter(adapter4);
					restaurantsListViewParent.getChildAt(0).setVisibility(View.GONE);
					restaurantsListViewParent.addView(lv);
					isRestaurantsLoaded= true;

				}else if (id == 4) {
					// Code 4 comes from the price-fetch thread once prices are set. It returns
					// early so a price sort never reaches the ready check and never rebuilds the
					// map.
					progressDialog.dismiss();
					Collections.sort(whereToStayList, new SortByPrice());
					adapter1.notifyDataSetChanged();
					return;
				}

				// The four flags are set one per message, so this becomes true on the message of
				// whichever category reports last, and initMap runs then.
				if(isWhereToStayLoaded && isthingsToDoLoaded && isthingsToSeeLoaded && isRestaurantsLoaded){
					initMap();
				}

			};
		};

		errorHandler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				int id = msg.what;

				// Each error branch shows the page's error container, puts a category message into
				// its first child, and hides the page's first child just as the success path does.
				if (id == 0) {
					LinearLayout errorContainer = (LinearLayout) whereToStayListViewParent.findViewById(R.id.result_container_error);
					errorContainer.setVisibility(View.VISIBLE);
					((TextView)errorContainer.getChildAt(0)).setText("Sorry, No hotels found!");
					whereToStayListViewParent.getChildAt(0).setVisibility(View.GONE);
					isWhereToStayLoaded=true;

				} else if (id == 1) {
					LinearLayout errorContainer = (LinearLayout) thingsToDoListViewParent.findViewById(R.id.result_container_error);
					errorContainer.setVisibility(View.VISIBLE);
					((TextView)errorContainer.getChildAt(0)).setText("Sorry, No activities found!");
					thingsToDoListViewParent.getChildAt(0).setVisibility(View.GONE);
					isthingsToDoLoaded=true;

				} else if (id == 2) {
					LinearLayout errorContainer = (LinearLayout) thingsToSeeListViewParent.findViewById(R.id.result_container_error);
					errorContainer.setVisibility(View.VISIBLE);
					((TextView)errorContainer.getChildAt(0)).setText("Sorry, No places found!");
					thingsToSeeListViewParent.getChildAt(0).setVisibility(View.GONE);
					isthingsToSeeLoaded=true;

				}else if (id==3) {
					LinearLayout errorContainer = (LinearLayout) restaurantsListViewParent.findViewById(R.id.result_container_error);
					errorContainer.setVisibility(View.VISIBLE);
					((TextView)errorContainer.getChildAt(0)).setText("Sorry, No restaurants found!");
					restaurantsListViewParent.getChildAt(0).setVisibility(View.GONE);	
					isRestaurantsLoaded=true;
				}

				if(isWhereToStayLoaded && isthingsToDoLoaded && isthingsToSeeLoaded && isRestaurantsLoaded){
					initMap();
				}

			};
		};
		// The four loader threads start once both handlers exist, as each posts to one of them.
		doSearch(cityID);


		// In list mode a tab only moves the pager, and onPageSelected then styles the tabs. In map
		// mode the pager is left alone, so the tab is styled here and its overlay replaces the one
		// on the map.
		tabClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				List<Overlay> overlays = mapView.getOverlays();
				if(isListShowing == false){
					overlays.clear();
					// The overlays stay null until initMap has run. Until then the map tab only
					// clears the map and adds no overlay.
					if(hotelsOverlay != null && activitiesOverlay != null && placesOverlay != null && restaurantsOverlay != null){ //The overlays stay null until initMap has run
						hotelsOverlay.hideAllBalloons();
						activitiesOverlay.hideAllBalloons();
						placesOverlay.hideAllBalloons();
						restaurantsOverlay.hideAllBalloons();
					}
				}
				// Tabs 1 to 4 map to hotels, activities, restaurants and places, matching the
				// pager pages and the bounds numbered 1 to 4.
				int id = v.getId();

				if (id == R.id.header_item1) {
					if(isListShowing)
						pagerOuter.setCurrentItem(0);
					else{
						setTab1();
						if(hotelsOverlay != null)
							overlays.add(hotelsOverlay);
						fitMaptoPoints1();
					}

				} else if (id == R.id.header_item2) {
					if(isListShowing)
						pagerOuter.setCurrentItem(1);
					else{
						setTab2();
						if(activitiesOverlay != null)
							overlays.add(activitiesOverlay);
						fitMaptoPoints2();
					}

				} else if (id == R.id.header_item3) {
					if(isListShowing)
						pagerOuter.setCurrentItem(2);
					else{
						setTab3();
						if(restaurantsOverlay != null)
							overlays.add(restaurantsOverlay);
						fitMaptoPoints3();
					}

				}else if (id == R.id.header_item4) {
					if(isListShowing)
						pagerOuter.setCurrentItem(3);
					else{
						setTab4();
						if(placesOverlay != null)
							overlays.add(placesOverlay);
						fitMaptoPoints4();
					}

				}
			}
		};

		// Request code 0 is the one onActivityResult checks for a passenger change.
		changePaxListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ExploreActivity.this,PassengerDetailsActivity.class);
				startActivityForResult(intent, 0);
			}
		};

		tabOne.setOnClickListener(tabClickListener);
		tabTwo.setOnClickListener(tabClickListener);
		tabThree.setOnClickListener(tabClickListener);
		tabFour.setOnClickListener(tabClickListener);

		setupPagetListeners();


		// After every flip animation ends, the screen returns to the hotels tab. In list mode that
		// means page 0; in map mode it means the hotels overlay fitted to its bounds.
		AnimationFactory.setOutAnimationLisnener(new AnimationFactory.OutAnimationLisnener() {

			@Override
			public void onAnimationFinished() {

				setTab1();
				if(isListShowing)
					pagerOuter.setCurrentItem(0);
				else{
					List<Overlay> overlays = mapView.getOverlays();
					overlays.clear();
					if(hotelsOverlay != null && activitiesOverlay != null && placesOverlay != null ){ //The overlays stay null until initMap has run
						hotelsOverlay.hideAllBalloons();
						activitiesOverlay.hideAllBalloons();
						placesOverlay.hideAllBalloons();
						restaurantsOverlay.hideAllBalloons();
					}
					if(hotelsOverlay != null){
						overlays.add(hotelsOverlay);
						fitMaptoPoints1();
					}
				}
			}
		});

		// Runs after the title was set from the intent, since setupActionBar copies the current
		// title into its custom view.
		setupActionBar();
	}

	/**
	 * Starts four independent threads. They can finish in any order, which is why the handlers
	 * count completions with flags.
	 */
	private void doSearch(String id) {

		loadWhereToStay(id);
		loadThingsToDo(id);
		loadThingsToSee(id);

		loadRestaurants(id);

	}

	private void loadWhereToStay(String id){
		// Each loader builds its URL from the base URL, a category path and the city id.
		final String urlString = Constants.BASE_URL + Constants.HOTSPOT_WHERE_TO_STAY_URL + id;

		final GetJason remoteLoader = new GetJason();
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					String jSONString = remoteLoader.GetJason(urlString);
					JSONObject whereToStayListJSON = new JSONObject(jSONString);

					List<HotelResultObject> list = new JsonDesearializer().createHotelList(whereToStayListJSON);
					// Appends to the shared list from the background thread, then copies the same
					// items into the original-order list before posting.
					whereToStayList.addAll(list);
					whereToStayListOriginal.addAll(whereToStayList);

					// Any exception, whether network, JSON or deserializing, skips this line and
					// posts the same category code to the error handler instead.
					successHandler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					errorHandler.sendEmptyMessage(0);
				}

			}
		});

		thread.start();
	}

	private void loadThingsToDo(String id){
		final String urlString = Constants.BASE_URL + Constants.HOTSPOT_THINGS_TO_DO_URL + id;

		final GetJason remoteLoader = new GetJason();
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					String jSONString = remoteLoader.GetJason(urlString);
					JSONObject thingsToDoListJSON = new JSONObject(jSONString);

					List<ResultObject> list = new JsonDesearializer().createActivitylist(thingsToDoListJSON);
					thingsToDoList.addAll(list);

					successHandler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
					errorHandler.sendEmptyMessage(1);
				}

			}
		});

		thread.start();
	}

	private void loadRestaurants(String id){
		final String urlString = Constants.BASE_URL + Constants.HOTSPOT_RESTAURANTS+ id;

		final GetJason remoteLoader = new GetJason();
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					String jSONString = remoteLoader.GetJason(urlString);
					JSONObject restaurantsListJSON = new JSONObject(jSONString);

					List<ResultObject> list = new JsonDesearializer().createRestaurantslist(restaurantsListJSON);
					restaurantsList.addAll(list);
					
					// Restaurants alone are sorted by name before the page is built; the other
					// categories keep the server order.
					if(restaurantsList != null && restaurantsList.size() > 0)
						Collections.sort(restaurantsList, Sort.getByName());

					successHandler.sendEmptyMessage(3);
				} catch (Exception e) {
					e.printStackTrace();
					errorHandler.sendEmptyMessage(3);
				}

			}
		});

		thread.start();
	}

	private void loadThingsToSee(String id){
		final String urlString = Constants.BASE_URL + Constants.HOTSPOT_THINGS_TO_SEE_URL + id;

		final GetJason remoteLoader = new GetJason();
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					String jSONString = remoteLoader.GetJason(urlString);
					JSONObject thingsToSeeListJSON = new JSONObject(jSONString);

					List<ResultObject> list = new JsonDesearializer().createPlaceslist(thingsToSeeListJSON);
					thingsToSeeList.addAll(list);

					successHandler.sendEmptyMessage(2);
				}  catch (Exception e) {
					e.printStackTrace();
					errorHandler.sendEmptyMessage(2);
				}

			}
		});

		thread.start();
	}


	private LinearLayout  createParentLayout(){
		// Inflated without a parent. The pager adapter receives the view and places it in a page.
		LinearLayout layout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.result_container, null) ;
		return layout;
	}
	private LinearLayout  createParentHotelLayout(){
		LinearLayout layout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.result_container_hotels, null) ;
		return layout;
	}


	/**
	 * Each setTab method makes its own tab bold with a transparent background and resets the other
	 * three to normal weight on the purple background.
	 */
	private void setTab1() {
		tabOne.setTypeface(null, Typeface.BOLD);
		tabTwo.setTypeface(null, Typeface.NORMAL);
		tabThree.setTypeface(null, Typeface.NORMAL);
		tabFour.setTypeface(null, Typeface.NORMAL);

		tabOne.setBackgroundColor(Color.TRANSPARENT);
		tabTwo.setBackgroundColor(Color.parseColor("#722671"));
		tabThree.setBackgroundColor(Color.parseColor("#722671"));
		tabFour.setBackgroundColor(Color.parseColor("#722671"));

	}

	private void setTab2() {
		tabOne.setTypeface(null, Typeface.NORMAL);
		tabTwo.setTypeface(null, Typeface.BOLD);
		tabThree.setTypeface(null, Typeface.NORMAL);
		tabFour.setTypeface(null, Typeface.NORMAL);

		tabOne.setBackgroundColor(Color.parseColor("#722671"));
		tabTwo.setBackgroundColor(Color.TRANSPARENT);
		tabThree.setBackgroundColor(Color.parseColor("#722671"));
		tabFour.setBackgroundColor(Color.parseColor("#722671"));

	}

	private void setTab3() {
		tabOne.setTypeface(null, Typeface.NORMAL);
		tabTwo.setTypeface(null, Typeface.NORMAL);
		tabThree.setTypeface(null, Typeface.BOLD);
		tabFour.setTypeface(null, Typeface.NORMAL);

		tabOne.setBackgroundColor(Color.parseColor("#722671"));
		tabTwo.setBackgroundColor(Color.parseColor("#722671"));
		tabThree.setBackgroundColor(Color.TRANSPARENT);
		tabFour.setBackgroundColor(Color.parseColor("#722671"));

	}

	private void setTab4() {
		tabOne.setTypeface(null, Typeface.NORMAL);
		tabTwo.setTypeface(null, Typeface.NORMAL);
		tabThree.setTypeface(null, Typeface.NORMAL);
		tabFour.setTypeface(null, Typeface.BOLD);

		tabOne.setBackgroundColor(Color.parseColor("#722671"));
		tabTwo.setBackgroundColor(Color.parseColor("#722671"));
		tabThree.setBackgroundColor(Color.parseColor("#722671"));
		tabFour.setBackgroundColor(Color.TRANSPARENT);

	}

	private void setupPagetListeners() {

		pagerOuter.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the tab styling in step when the user swipes pages, not only when a tab is
				// tapped.
				if(position == 0)
					setTab1();
				else if(position == 1)
					setTab2();

				if(position == 2)
					setTab3();

				if(position == 3)
					setTab4();

				// Every sort acts on the hotel list only, so the sort item is shown only for page
				// 0 in list mode.
				if(position == 0 && isListShowing)
					sortMenuItem.setVisible(true);
				else
					sortMenuItem.setVisible(false);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}


	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// The order arguments place Sort (1) before Flip (2). Items are matched later by their
		// titles, not by these ids.
		menu.add(0, MENU_ITEM_FLIP, 2, "Flip").setIcon(R.drawable.ic_action_acb_map).setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Kept in a field so the page listener and flip can toggle its visibility. It stays null
		// until the menu is created.
		sortMenuItem = menu.add(0, MENU_ITEM_SORT, 1, "Sort");
		sortMenuItem.setIcon(R.drawable.ic_action_acb_sort).setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("Sort");
		getMenuInflater().inflate(R.menu.sort_menu, menu);
		super.onCreateContextMenu(menu, v, menuInfo);

		// Marks the remembered sort as checked each time the menu is rebuilt.
		for(int i=0;i<menu.size();i++){
			android.view.MenuItem mi = menu.getItem(i);

			if(mi.getItemId()==checkedSortMenu)
				mi.setChecked(true);
		}


	}

	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

		// Dispatches on the item title, so renaming a menu title here also requires changing the
		// matching string below.
		String title = item.getTitle().toString();
		if(title.equals("Search"))
		{
			onSearchRequested();
		}
		else if(title.equals("Flip")){
			// Starts the flip animation first. The state toggled below then decides which icon
			// shows: the list icon while the map faces the user, and the map icon while the list
			// does.
			AnimationFactory.flipTransition(viewAnimator, AnimationFactory.FlipDirection.LEFT_RIGHT);
			if(isListShowing){
				item.setIcon(R.drawable.ic_action_acb_list);
				isListShowing = false;
				sortMenuItem.setVisible(false);
			}
			else{
				item.setIcon(R.drawable.ic_action_acb_map);
				isListShowing = true;
				sortMenuItem.setVisible(true);
			}
		}

		else if(title.equals("Sort")){
			// Registers the container only long enough to open the sort menu from the action item,
			// so a long press on the results never opens it.
			registerForContextMenu(resultContainer);
			openContextMenu(resultContainer);
			unregisterForContextMenu(resultContainer);
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		switch(item.getItemId()){

		// Each case stores its id in checkedSortMenu before sorting, so the next menu shows it
		// checked.
		case R.id.sort_menu_relevance:
			item.setChecked(true);
			checkedSortMenu= R.id.sort_menu_relevance;
			sortByRelavance();
			break;

		case R.id.sort_menu_price:
			item.setChecked(true);
			checkedSortMenu=R.id.sort_menu_price;
			sortByPrice();
			break;

		case R.id.sort_menu_starrate:
			item.setChecked(true);
			checkedSortMenu=R.id.sort_menu_starrate;
			sortByStarRate();
			break;
		}
		return super.onContextItemSelected(item);
	}


	private void initMap() {

		// Clears any overlays first, so a later call would not stack a second set of pins.
		List<Overlay> overlays = mapView.getOverlays();
		overlays.clear();

		Drawable mapMarker = getResources().getDrawable(R.drawable.pin_hotspots);


		hotelsOverlay = new SearchResultOverlay(mapMarker, mapView);
		placesOverlay = new SearchResultOverlay(mapMarker, mapView);
		restaurantsOverlay = new SearchResultOverlay(mapMarker, mapView);
		activitiesOverlay = new SearchResultOverlay(mapMarker, mapView);
		final List<HotelResultObject> pinnedHotels = new ArrayList<HotelResultObject>(whereToStayList);


		for (HotelResultObject result : whereToStayList) {

			// Converts degrees to the integer microdegrees GeoPoint uses; for example 6.9271
			// becomes 6927100, and any fraction beyond six places is cut off.
			int latitude = (int)(result.getLatitude() * 1E6);
			int longitude = (int)(result.getLongitude() * 1E6);

			GeoPoint point = new GeoPoint(latitude, longitude);

			// Joins the name and thumbnail path with a bar into the item title; the description
			// becomes the snippet.
			String compositeTiele = result.getName()+"|"+result.getThumbPath();
			OverlayItem overlayItem = new OverlayItem(point, compositeTiele, result.getDescription());
			hotelsOverlay.addOverlay(overlayItem);
			
			// Only points with non-negative microdegrees widen the bounds, though every point
			// still gets a pin. The first such point sets both min and max from their initial
			// extremes.
			if(latitude > -1 && longitude > -1){
				maxLatitude1 = Math.max(latitude, maxLatitude1);
				minLatitude1 = Math.min(latitude, minLatitude1);
				maxLongitude1 = Math.max(longitude, maxLongitude1);
				minLongitude1 = Math.min(longitude, minLongitude1);
			}
		}
		
		for(ResultObject result: thingsToDoList){

			int latitude = (int)(result.getLatitude() * 1E6);
			int longitude = (int)(result.getLongitude() * 1E6);

			GeoPoint point = new GeoPoint(latitude, longitude);

			String compositeTiele = result.getName()+"|"+result.getThumbPath();
			OverlayItem overlayItem = new OverlayItem(point, compositeTiele, result.getDescription());
			activitiesOverlay.addOverlay(overlayItem);
			
			if(latitude > -1 && longitude > -1){
				maxLatitude2 = Math.max(latitude, maxLatitude2);
				minLatitude2 = Math.min(latitude, minLatitude2);
				maxLongitude2 = Math.max(longitude, maxLongitude2);
				minLongitude2 = Math.min(longitude, minLongitude2);
			}
		}
		
		for(ResultObject result: restaurantsList){

			int latitude = (int)(result.getLatitude() * 1E6);
			int longitude = (int)(result.getLongitude() * 1E6);

			GeoPoint point = new GeoPoint(latitude, longitude);

			String compositeTiele = result.getName()+"|"+result.getThumbPath();
			OverlayItem overlayItem = new OverlayItem(point, compositeTiele, result.getDescription());
			restaurantsOverlay.addOverlay(overlayItem);
			
			if(latitude > -1 && longitude > -1){
				maxLatitude3 = Math.max(latitude, maxLatitude3);
				minLatitude3 = Math.min(latitude, minLatitude3);
				maxLongitude3 = Math.max(longitude, maxLongitude3);
				minLongitude3 = Math.min(longitude, minLongitude3);
			}
		}
		
		for(ResultObject result: thingsToSeeList){

			int latitude = (int)(result.getLatitude() * 1E6);
			int longitude = (int)(result.getLongitude() * 1E6);

			GeoPoint point = new GeoPoint(latitude, longitude);

			String compositeTiele = result.getName()+"|"+result.getThumbPath();
			OverlayItem overlayItem = new OverlayItem(point, compositeTiele, result.getDescription());
			placesOverlay.addOverlay(overlayItem);
			
			if(latitude > -1 && longitude > -1){
				maxLatitude4 = Math.max(latitude, maxLatitude4);
				minLatitude4 = Math.min(latitude, minLatitude4);
				maxLongitude4 = Math.max(longitude, maxLongitude4);
				minLongitude4 = Math.min(longitude, minLongitude4);
			}
		}

		
		// Shows only the overlay of the page that is current when loading ends; the tabs swap it
		// later.
		int seelectedPage = pagerOuter.getCurrentItem();

		if (seelectedPage == 0) {
			overlays.add(hotelsOverlay);
			fitMaptoPoints1();
		} else if (seelectedPage == 1) {
			overlays.add(activitiesOverlay);
			fitMaptoPoints2();
		} else if (seelectedPage == 2) {
			overlays.add(restaurantsOverlay);
			fitMaptoPoints3();
		} else if (seelectedPage == 3) {
			overlays.add(placesOverlay);
			fitMaptoPoints4();
		}

		

		// The balloon position indexes the lists in the order their pins were added; the hotels
		// are kept in pinnedHotels, since the sorts reorder whereToStayList.
		hotelsOverlay.setBaloonClickListener(new SearchResultOverlay.BaloonClickListener() {

			@Override
			public void onBaloonClicked(int position) {
				try {
					Intent intent = new Intent(ExploreActivity.this, HotelDescriptionActivity.class);
					// position indexes pinnedHotels, the order the pins were added in, which later
					// sorts of whereToStayList leave untouched.
					HotelResultObject item = pinnedHotels.get(position);
					intent.putExtra("result", item);
					intent.putExtra("showMap",false);
					
					// A null product code becomes empty, so the cache lookup receives a string;
					// the code is trimmed before the lookup.
					String prodCode = item.getProductCode();
					if(prodCode == null)
						prodCode = "";
					
					// Passes the cached price JSON as text, or NA when no price is cached for this
					// hotel.
					JSONObject priceCode = LazyPriceLoader.INSTANCE.getPriceFromCache(prodCode.trim());
					String priceJson = "NA";
					if(priceCode != null)
						priceJson = priceCode.toString();
					
					intent.putExtra("price", priceJson);
					startActivity(intent);
				} catch (Exception e) {

				}
			}
		});

		// These three listeners index the live lists directly. Those lists are never reordered
		// after loading, so positions still match the pin order.
		activitiesOverlay.setBaloonClickListener(new SearchResultOverlay.BaloonClickListener() {

			@Override
			public void onBaloonClicked(int position) {
				try {
					Intent intent = new Intent(ExploreActivity.this, ThingsToSeeDescription.class);
					intent.putExtra("result", thingsToDoList.get(position));
					startActivity(intent);
				} catch (Exception e) {

				}
			}
		});

		restaurantsOverlay.setBaloonClickListener(new SearchResultOverlay.BaloonClickListener() {

			@Override
			public void onBaloonClicked(int position) {
				try {
					Intent intent = new Intent(ExploreActivity.this, ThingsToSeeDescription.class);
					intent.putExtra("result", restaurantsList.get(position));
					startActivity(intent);
				} catch (Exception e) {

				}
			}
		});
		
		placesOverlay.setBaloonClickListener(new SearchResultOverlay.BaloonClickListener() {

			@Override
			public void onBaloonClicked(int position) {
				try {
					Intent intent = new Intent(ExploreActivity.this, ThingsToSeeDescription.class);
					intent.putExtra("result", thingsToSeeList.get(position));
					startActivity(intent);
				} catch (Exception e) {

				}
			}
		});

		// Redraws the map so the newly added overlay and the new viewport appear.
		mapView.invalidate();

	}



	/**
	 * Zooms to the hotel bounding box widened by fitFactor, then centres on its midpoint. For
	 * latitudes from 6900000 to 7000000 the span is 100000 * 1.1 = 110000 and the centre is
	 * 6950000.
	 */
	private void fitMaptoPoints1(){
		

		mMapController.zoomToSpan((int)(Math.abs(maxLatitude1 - minLatitude1) * fitFactor),
				(int)(Math.abs(maxLongitude1 -minLongitude1) * fitFactor));

		mMapController.animateTo(new GeoPoint(
				(maxLatitude1 + minLatitude1)/2,
				(maxLongitude1+minLongitude1)/2));
	}

	/**
	 * Same fit as the hotel version, using the activity bounds.
	 */
	private void fitMaptoPoints2(){
		

		mMapController.zoomToSpan((int)(Math.abs(maxLatitude2 - minLatitude2) * fitFactor),
				(int)(Math.abs(maxLongitude2 -minLongitude2) * fitFactor));

		mMapController.animateTo(new GeoPoint(
				(maxLatitude2 + minLatitude2)/2,
				(maxLongitude2+minLongitude2)/2));
	}

	/**
	 * Same fit, using the restaurant bounds.
	 */
	private void fitMaptoPoints3(){
		

		mMapController.zoomToSpan((int)(Math.abs(maxLatitude3 - minLatitude3) * fitFactor),
				(int)(Math.abs(maxLongitude3 -minLongitude3) * fitFactor));

		mMapController.animateTo(new GeoPoint(
				(maxLatitude3 + minLatitude3)/2,
				(maxLongitude3+minLongitude3)/2));
	}

	/**
	 * Same fit, using the place bounds.
	 */
	private void fitMaptoPoints4(){
		

		mMapController.zoomToSpan((int)(Math.abs(maxLatitude4 - minLatitude4) * fitFactor),
				(int)(Math.abs(maxLongitude4 -minLongitude4) * fitFactor));

		mMapController.animateTo(new GeoPoint(
				(maxLatitude4 + minLatitude4)/2,
				(maxLongitude4+minLongitude4)/2));
	}

	private void sortByRelavance(){
		if(whereToStayList !=null && whereToStayList.size()>0 && adapter1 != null){
			// Restores the load order by refilling from the original copy in place, so the adapter
			// that holds whereToStayList sees the change.
			whereToStayList.clear(); 
			whereToStayList.addAll(whereToStayListOriginal);
			adapter1.notifyDataSetChanged();
		}
	}

	private void sortByStarRate(){

		if(whereToStayList !=null && whereToStayList.size()>0 && adapter1 != null){

			// Sorts in place in the list the adapter is bound to, so a notify is enough to redraw.
			Collections.sort(whereToStayList, new SortByStarRate());
			adapter1.notifyDataSetChanged();
		}


	}


	private void sortByPrice(){
		if(whereToStayList !=null && whereToStayList.size()>0 && adapter1 != null){

			// Cancelable, so the user can stop the price download. Dismissal clears
			// runPriceSortThread, which ends the loop below.
			progressDialog = ProgressDialog.show(this, "", "Loading Prices...");
			progressDialog.setCancelable(true);
			progressDialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					runPriceSortThread=false;
				}
			});

			// Set after the dismiss listener is attached and before the thread starts, so the loop
			// sees true on its first check.
			runPriceSortThread = true;

			new Thread(new Runnable() {

				@Override
				public void run() {
					// Runs off the UI thread, since a price missing from the cache is downloaded
					// synchronously. Hotels with no product code keep whatever price they already
					// had.
					for (int i = 0; i < whereToStayList.size() && runPriceSortThread; i++) {
						String hotelCode = whereToStayList.get(i).getProductCode();
						if (hotelCode != null){

							double price = LazyPriceLoader.INSTANCE.getPriceAsNumber(hotelCode); 
							// -2 means the price is not cached yet
							if(price == -2)
								price = LazyPriceLoader.INSTANCE.downloadPriceNoThread(hotelCode);

							whereToStayList.get(i).setPrice(price);
						}
					}
					// Sent even when the loop stopped early on dismissal, so the sort then uses
					// whatever prices have been set so far.
					successHandler.sendEmptyMessage(4);
				}

			}).start();
		}


	}

	/**
	 * Orders hotels by star rating from highest to lowest. Equal ratings return 0, so
	 * Collections.sort keeps their current relative order.
	 */
	public class SortByStarRate implements Comparator<HotelResultObject> {

		@Override
		public int compare(HotelResultObject hotel1, HotelResultObject hotel2) {

			float value1 = hotel1.getStarRating();
			float value2 = hotel2.getStarRating();

			// Reversed comparison: a 3-star hotel against a 5-star one returns 1, placing the
			// 5-star hotel first.
			if (value1 < value2)
				return 1;
			else if (value1 > value2)
				return -1;
			else
				return 0;
		}

	}

	/**
	 * Orders hotels by price from lowest to highest, with negative prices moved to the end.
	 */
	public class SortByPrice implements Comparator<HotelResultObject> {

		@Override
		public int compare(HotelResultObject hotel1, HotelResultObject hotel2) {

			double value1 = hotel1.getPrice();
			double value2 = hotel2.getPrice();

			// Any negative price is treated as Integer.MAX_VALUE; prices 120, -1 and 80 sort as
			// 80, 120, then the -1 hotel.
			if(value1< 0)
				value1 = Integer.MAX_VALUE;
			if(value2  <0)
				value2 = Integer.MAX_VALUE;


			// Returns 1 when the first hotel is dearer, so cheaper hotels come first.
			if (value2 < value1)
				return 1;
			else if (value2 > value1)
				return -1;
			else
				return 0;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches the request from the pax launcher. Only a confirmed passenger change clears the
		// cached prices and refreshes the hotel list and its summary.
		if(requestCode == 0 && resultCode == Activity.RESULT_OK){
			LazyPriceLoader.INSTANCE.clearCache();
			if(adapter1 != null){
				adapter1.notifyDataSetChanged();
			}
			if(whereToStayListViewParent != null){
				MarqueeTextView paxSummery = (MarqueeTextView) whereToStayListViewParent.findViewById(R.id.pax_launcher_status);
				paxSummery.setText(SearchDetailManager.INSTANCE.getSummeryString());
			}
		}
	
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The following method sets up a custom title in the actionbar (Left side).
	 */
	private  void setupActionBar(){

		// Measures the screen width to size the custom title view.
		Display display = getWindowManager().getDefaultDisplay();
		
		int displayWidth;
		
		// getSize exists from API 13. Older devices fall back to the deprecated getWidth.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			Point size = new Point();
			display.getSize(size);           //API LEVEL 13 and above
			displayWidth = size.x;
		}else{
			displayWidth = display.getWidth();  //Deprecated
		}
		
		// The title takes 65 percent of the screen width, rounded up; a 720-pixel display gives
		// 468 pixels.
		int layoutWidth = (int) Math.ceil(displayWidth* 0.65);

		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT);
		layoutParams.width = layoutWidth;

		View leftView = getLayoutInflater().inflate(R.layout.actionbar_left, null);
		TextView title = (TextView) leftView.findViewById(R.id.acb_title_text);
		title.setText(getSupportActionBar().getTitle());
		// Hides the slide button and splitter of the shared action bar layout, which this screen
		// does not use.
		leftView.findViewById(R.id.acb_slide_button).setVisibility(View.GONE);
		leftView.findViewById(R.id.acb_splitter).setVisibility(View.GONE);
		FontUtils.setCustomFont(leftView, getAssets());
		
		// Hides the built-in title and home icon and shows the custom view in their place,
		// left-aligned at the computed width.
		getSupportActionBar().setDisplayShowTitleEnabled(false);  
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);	
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(leftView,layoutParams);
	}

	@Override
	protected void onResume() {
		// Reacts only when another screen has flagged a passenger change. It clears prices,
		// refreshes the hotel list and summary once it exists, and resets the flag so this runs
		// once per change.
		if (SearchDetailManager.INSTANCE.isDataUpdated() && successHandler != null) {
			
			LazyPriceLoader.INSTANCE.clearCache();
			
			if(adapter1 != null){
				adapter1.notifyDataSetChanged();
				if(whereToStayListViewParent != null){
					MarqueeTextView paxSummery = (MarqueeTextView) whereToStayListViewParent.findViewById(R.id.pax_launcher_status);
					paxSummery.setText(SearchDetailManager.INSTANCE.getSummeryString());
				}	
			}
			SearchDetailManager.INSTANCE.setDataUpdated(false);
		}
		super.onResume();
	}
}
