/*
 * Shows the detail screen for one hotspot taken from the launching intent, as a five-page pager:
 * an overview page with an image gallery and description, then hotels, restaurants, activities and
 * places. onCreate builds the pages, starts a gallery slideshow on the main-thread handler, and
 * launches five background threads. Each thread fetches a string from a URL built from Constants
 * plus the hotspot id or tid, and posts a message whose what code (0 description, 1 hotels, 2
 * activities, 3 places, 5 restaurants) tells successHandler or errorHandler which page to fill.
 * Code 4 comes from the price-sort thread, and whereToStayListOriginal keeps the fetch order so
 * the relevance sort can restore it. Coming back from the passenger screen, or resuming after
 * SearchDetailManager flags new data, clears cached prices and refreshes the hotel list and its
 * passenger summary.
 */
package it.codegen.mobile.dialogtraveller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.viewpagerindicator.TitlePageIndicator;

import it.codegen.mobile.dialogtraveller.adapters.GalleryAdapter;
import it.codegen.mobile.dialogtraveller.adapters.HotelResultListAdapter;
import it.codegen.mobile.dialogtraveller.adapters.OuterPagerAdapter;
import it.codegen.mobile.dialogtraveller.adapters.ResultListAdapter;
import it.codegen.mobile.dialogtraveller.objects.BodyImage;
import it.codegen.mobile.dialogtraveller.objects.HotelResultObject;
import it.codegen.mobile.dialogtraveller.objects.HotspotItem;
import it.codegen.mobile.dialogtraveller.objects.ResultObject;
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
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class HotspotDetailActivity2 extends MATABaseActivity{
	
	/**
	 * Created while the activity is constructed on the main thread, so the slideshow runnable runs
	 * there and may touch the gallery.
	 */
	private Handler handler = new Handler();
	
	private Context mContext;
	private HotspotItem hotspot;
	private TextView descriptionText;
	private ProgressBar descriptionProgress;
	/**
	 * Swapped by the hotel loader thread for the deserialized list. The hotel adapter and every
	 * sort work on whatever list this holds at that moment.
	 */
	private List<HotelResultObject> whereToStayList;
	/**
	 * Gets a copy of the fetched hotels in their original order, so sortByRelavance can restore
	 * that order after other sorts.
	 */
	private List<HotelResultObject> whereToStayListOriginal;
	private List<ResultObject> thingsToDoList;
	private List<ResultObject> thingsToSeeList;
	private List<ResultObject> restaurantsList;
	private Handler successHandler;
	private Handler errorHandler;
	/**
	 * Number of gallery URLs, set by getImageUrls. showSlideshow wraps to 0 once the next position
	 * reaches it.
	 */
	private int imageSize = 0;
	private MATAGallery imageGallery;
	private LinearLayout layoutContainer;
	private TextView imageName;
	private GalleryAdapter gAdapter;
	private HotelResultListAdapter adapter;
	private ViewPager pagerOuter;
	private TitlePageIndicator indicator;
	private LinearLayout whereToStayListViewParent;
	private LinearLayout thingsToDoListViewParent;
	private LinearLayout thingsToSeeListViewParent;
	private ListView hotelLv;
	private View.OnClickListener changePaxListener;
	private LinearLayout restaurantsViewParent;
	private int picPosition;
	private MenuItem sortMenuItem;
	/**
	 * Page titles for OuterPagerAdapter, in the same order as the page views passed beside them.
	 * Index 1 is Hotels, which onCreateOptionsMenu checks before showing the sort action.
	 */
	private String [] titles = {
			"Overview",
			"Hotels",
			"Restaurants",
			"Activities",
			"Places"};
	/**
	 * Item id of the Sort action bar item, matched in onOptionsItemSelected.
	 */
	private int MENU_ITEM_SORT = 0;

	private ProgressDialog progressDialog;
	
	 /**
	  * Set true just before the price thread starts and false when the progress dialog is
	  * dismissed, including a user cancel. The thread's loop checks it, so dismissing stops the
	  * price downloads early.
	  */
	 private boolean runPriceSortThread = false;
	 
	private Runnable runnable = new Runnable() { 
	    public void run() { 
	    	showSlideshow();
	    	handler.postDelayed(this, 3000); // advance the slideshow every 3 seconds
	    } 
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hotspot_detail_outer);
        // Clears the flag at start so onResume only reacts to passenger changes made after this
        // screen opened.
        SearchDetailManager.INSTANCE.setDataUpdated(false);

        pagerOuter = (ViewPager) findViewById(R.id.hotspot_detail_outer_pager);
        indicator = (TitlePageIndicator)findViewById(R.id.hotspot_detail_outer_indicator);
        
        // The overview page is inflated without a parent, so its views are looked up in
        // outerLayout rather than in the activity content.
        LinearLayout outerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_hotspot_description3, null);
        whereToStayListViewParent = createParentHotelLayout();
        restaurantsViewParent = createParentLayout();
        thingsToDoListViewParent = createParentLayout();
        thingsToSeeListViewParent = createParentLayout();
        
        // Must exist before the hotel loader thread starts, since that thread appends to it.
        whereToStayListOriginal = new ArrayList<HotelResultObject>();
        
    	// The four list parents are passed in the same order as titles: hotels, restaurants,
    	// activities, places.
    	OuterPagerAdapter outerPageAdapter = new OuterPagerAdapter(this, outerLayout, whereToStayListViewParent, restaurantsViewParent, thingsToDoListViewParent,thingsToSeeListViewParent, titles);
        pagerOuter.setAdapter(outerPageAdapter);
        indicator.setViewPager(pagerOuter);
        indicator.setFooterColor(Color.parseColor("#ee3c7c"));
        indicator.setBackgroundColor(Color.parseColor("#722671"));
        indicator.setTextColor(Color.parseColor("#FFFFFF"));
        
        imageGallery = (MATAGallery) outerLayout.findViewById(R.id.hotspots_details_gallery);
        layoutContainer = (LinearLayout) outerLayout.findViewById(R.id.hotspots_details_container);
        imageName = (TextView) outerLayout.findViewById(R.id.hotspot_detail_imagename);
        descriptionText = (TextView) outerLayout.findViewById(R.id.hotspots_detail_descriptiontext);
        descriptionProgress = (ProgressBar)outerLayout.findViewById(R.id.hotspots_detail_progress); 
        FontUtils.setCustomFont(outerLayout, getAssets());
        
        mContext = this;
		// Empty until the loaders replace them, so the size checks in the sort methods fail and do
		// nothing before data arrives.
		whereToStayList = new ArrayList<HotelResultObject>();
		thingsToDoList = new ArrayList<ResultObject>();
		thingsToSeeList = new ArrayList<ResultObject>();
		restaurantsList = new ArrayList<ResultObject>();
		
		// The intent must carry a serializable "hotspot" extra. Without any extras, getExtras
		// returns null and this line throws.
		hotspot = (HotspotItem) getIntent().getExtras().getSerializable("hotspot");
    	TextView tv = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.acb_title_text);
    	tv.setText(hotspot.getName());
		final ArrayList<String> imageUrls = getImageUrls();

		// Set the image gallery in the following call
		layoutContainer.post(new Runnable() {
	        @Override
	        public void run() {
	        	gAdapter = new GalleryAdapter(imageUrls, mContext, layoutContainer.getWidth());
	    		imageGallery.setAdapter(gAdapter);
	    		imageGallery.setSpacing(-1);
	        }
		});
		
		// Posts the first step to the main-thread handler. From then on, postDelayed puts each
		// later step there, 3 seconds apart.
		handler.post(runnable);
		
		// Fires both for user swipes and for slideshow moves, keeping the caption in step with the
		// shown image.
		imageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position,long id) {
				setImageText(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		imageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v,int position, long id) {
				// The whole URL list goes to ImageGalleryActivity. The clicked position is not
				// passed.
				Intent intent = new Intent(mContext, ImageGalleryActivity.class);
				intent.putStringArrayListExtra("images", imageUrls);
				startActivity(intent);
			}
		});
		
		// Built on the main thread, so handleMessage runs there. The loader threads only send
		// messages, and all view changes happen here.
		successHandler = new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				int id = msg.what;
				// Description: a response containing "Error":300 is shown as the failure text
				// instead. Otherwise the string is rendered as HTML.
				if(id == 0){
					String descriptionTextString = (String) msg.obj;	
					if(descriptionTextString.contains("\"Error\":300")){
						descriptionTextString = "Unable to load description ...";
					}
					descriptionText.setText(Html.fromHtml(descriptionTextString));
					descriptionText.setVisibility(View.VISIBLE);
					descriptionProgress.setVisibility(View.GONE);
				}else if (id == 1){
					// Hotels: wraps the list the loader just stored in a new adapter and ListView,
					// hides the parent's first child, and shows the passenger bar with its current
					// summary.
					adapter = new HotelResultListAdapter(mContext, R.layout.hotel_result_list_item,whereToStayList);
					hotelLv = new ListView(mContext);
					hotelLv.setAdapter(adapter);
					whereToStayListViewParent.getChildAt(0).setVisibility(View.GONE);
					whereToStayListViewParent.findViewById(R.id.pax_launcher_container).setVisibility(View.VISIBLE);
					LinearLayout listParent = (LinearLayout)whereToStayListViewParent.findViewById(R.id.pax_launcher_list_container);
					Button changePaxButton = (Button)whereToStayListViewParent.findViewById(R.id.pax_launcher_button);
					MarqueeTextView paxSummery = (MarqueeTextView)whereToStayListViewParent.findViewById(R.id.pax_launcher_status);
					changePaxButton.setOnClickListener(changePaxListener);
					paxSummery.setText(SearchDetailManager.INSTANCE.getSummeryString());
					listParent.addView(hotelLv);
					FontUtils.setCustomFont(whereToStayListViewParent, getAssets());
				}else if(id == 2){
					ResultListAdapter adapter = new ResultListAdapter(mContext, R.layout.result_list_item, thingsToDoList);
					ListView lv = new ListView(mContext);
					lv.setAdapter(adapter);
					thingsToDoListViewParent.getChildAt(0).setVisibility(View.GONE);
					thingsToDoListViewParent.addView(lv);
				}else if(id == 3){
					ResultListAdapter adapter = new ResultListAdapter(mContext, R.layout.result_list_item, thingsToSeeList);
					ListView lv = new ListView(mContext);
					lv.setAdapter(adapter);
					thingsToSeeListViewParent.getChildAt(0).setVisibility(View.GONE);
					thingsToSeeListViewParent.addView(lv);
				}else if(id == 4){
					
					if(progressDialog != null){
						progressDialog.dismiss();
					}
					Collections.sort(whereToStayList, new SortByPrice());
					// Null when the hotel list never loaded, for example after error code 1.
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
				}else if (id == 5){
					// Restaurants: the list arrives already sorted by name from loadRestaurants.
					ResultListAdapter adapter = new ResultListAdapter(mContext, R.layout.result_list_item, restaurantsList);
					ListView lv = new ListView(mContext);
					lv.setAdapter(adapter);
					restaurantsViewParent.getChildAt(0).setVisibility(View.GONE);
					restaurantsViewParent.addView(lv);
				}
			}
		};
		
		// Uses the same what codes as successHandler. Each branch shows that page's error
		// container with a message and hides the page's first child. Code 4 has no case here
		// because the price thread only sends success.
		errorHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				int id = msg.what;
				if(id == 0){
					descriptionText.setText("Unable to load description ...");
					descriptionText.setVisibility(View.VISIBLE);
					descriptionProgress.setVisibility(View.GONE);
				}else if (id == 1){
					LinearLayout errorContainer = (LinearLayout) whereToStayListViewParent.findViewById(R.id.result_container_error);
					errorContainer.setVisibility(View.VISIBLE);
					((TextView)errorContainer.getChildAt(0)).setText("Could not find hotels at this time!");
					whereToStayListViewParent.getChildAt(0).setVisibility(View.GONE);
				}else if(id == 2){
					LinearLayout errorContainer = (LinearLayout) thingsToDoListViewParent.findViewById(R.id.result_container_error);
					errorContainer.setVisibility(View.VISIBLE);
					((TextView)errorContainer.getChildAt(0)).setText("Could not find activities at this time!");
					thingsToDoListViewParent.getChildAt(0).setVisibility(View.GONE);
				}else if(id == 3){
					LinearLayout errorContainer = (LinearLayout) thingsToSeeListViewParent.findViewById(R.id.result_container_error);
					errorContainer.setVisibility(View.VISIBLE);
					((TextView)errorContainer.getChildAt(0)).setText("Could not find places at this time!");
					thingsToSeeListViewParent.getChildAt(0).setVisibility(View.GONE);
				}else if (id == 5){
					LinearLayout errorContainer = (LinearLayout) restaurantsViewParent.findViewById(R.id.result_container_error);
					errorContainer.setVisibility(View.VISIBLE);
					((TextView)errorContainer.getChildAt(0)).setText("Could not find restaurants at this time!");
					restaurantsViewParent.getChildAt(0).setVisibility(View.GONE);
				}
			}
		};
	
		// Assigned before the loaders start. Message 1 can only be handled after onCreate returns,
		// because both run on the main thread, so the listener exists by then.
		changePaxListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HotspotDetailActivity2.this, PassengerDetailsActivity.class);
				startActivityForResult(intent, 0);
			}
		};
	
		// Rebuilding the options menu on each page change lets onCreateOptionsMenu show the Sort
		// action only on the Hotels page.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pageIndex) {
				try{
					supportInvalidateOptionsMenu();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) { }
		
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		// Loaders start last, once both handlers exist, because their threads post to them.
		loadDescription();
		loadWhereToStay(hotspot.getTid());
		loadRestaurants(hotspot.getTid());
		loadThingsToDo(hotspot.getTid());
		loadThingsToSee(hotspot.getTid());
    }
    
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Links that contain "http" are kept as they are. Any other link is prefixed with
	 * Constants.CONTENT_URL, so "img/a.jpg" becomes CONTENT_URL + "img/a.jpg". A null image list
	 * gives an empty list and imageSize 0.
	 */
	private ArrayList<String> getImageUrls(){
    	List<BodyImage> imageList = hotspot.getImages();
    	ArrayList<String> urlList = new ArrayList<String>();
    	if(imageList != null){
	    	for (Iterator<BodyImage> iterator = imageList.iterator(); iterator.hasNext();) {
				BodyImage bodyImage = iterator.next();
				String imageUrl = bodyImage.getLink();
				if(imageUrl.contains("http")){
					urlList.add(imageUrl);	
				}else {
					urlList.add(Constants.CONTENT_URL + bodyImage.getLink());
				}
			}
    	}
    	imageSize  = urlList.size();
    	return urlList;
    }
    
    private void showSlideshow() {
    	 // Moves the gallery forward one image. When the next position would go past the last
    	 // image, the selection goes back to 0 instead. With 3 images, position
    	 // 2 plus 1 is 3, which is at least 3, so it wraps to 0.
    	 picPosition = imageGallery.getSelectedItemPosition() + 1;
    	 if(picPosition >= imageSize){
    		 picPosition = 0;
    		 imageGallery.setSelection(picPosition);
    	 }else
    	 imageGallery.gotoNext();
    	 setImageText(picPosition);
    }
    
    private void setImageText (int position){ 
    	// position indexes hotspot.getImages(), so the gallery positions are assumed to match that
    	// list one to one. With no images at all, or no image list, the caption's parent view is
    	// hidden.
    	if(hotspot.getImages() != null && hotspot.getImages().size() > 0){
    	String imageText = hotspot.getImages().get(position).getText();
    	if(imageText != null && imageText.length() > 0){ 
			imageName.setText(imageText);
    	}else{
    		imageName.setText(hotspot.getName());
    	}
    	}else{
    		((View)imageName.getParent()).setVisibility(View.GONE);
    	}
    }
    
    /**
     * Uses hotspot.getId(), unlike the other loaders, which use getTid(). The raw response goes to
     * message 0 unparsed. Any exception sends error code 0 instead.
     */
    private void loadDescription(){
    	final String url = Constants.BASE_URL + Constants.HOTSPOT_DESCRIPTION_URL + hotspot.getId();
		final GetJason remoteLoader = new GetJason(); 
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String descriptionTextString;
				try {
					descriptionTextString = remoteLoader.GetJason(url);
					Message msg = new Message();
					msg.what = 0;
					msg.obj = descriptionTextString;
					successHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					errorHandler.sendEmptyMessage(0);
				} 
			}
		}).start();
    }
      
   /**
    * Keeps the fetch order, which is the relevance order, so no sort is applied here. A network or
    * JSON failure sends error code 1, and the list field keeps its earlier value.
    */
   private void loadWhereToStay(String id){
		final String urlString = Constants.BASE_URL + Constants.HOTSPOT_WHERE_TO_STAY_URL + id;
		final GetJason remoteLoader = new GetJason(); 
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject whereToStayListJSON;
				try {
					String jSONString =  remoteLoader.GetJason(urlString);
					whereToStayListJSON = new JSONObject(jSONString);
					JsonDesearializer deserializer = new JsonDesearializer();
					whereToStayList = deserializer.createHotelList(whereToStayListJSON); 
					// Runs after the field swap, so the original copy matches the list that
					// message 1 will show.
					whereToStayListOriginal.addAll(whereToStayList);
					successHandler.sendEmptyMessage(1);
				} catch(Exception e){
					e.printStackTrace();
					errorHandler.sendEmptyMessage(1);
				} 
			}
		}).start();
	}
	
   /**
    * A null or empty list skips the name sort but still sends success code 5. Any exception while
    * fetching or parsing sends error code 5.
    */
   private void loadRestaurants(String id){
		final String urlString = Constants.BASE_URL + Constants.HOTSPOT_RESTAURANTS + id;
		final GetJason remoteLoader = new GetJason(); 
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject restaurantsListJSON;
				try {
					String jSONString = remoteLoader.GetJason(urlString);
					restaurantsListJSON = new JSONObject(jSONString);
					JsonDesearializer deserializer = new JsonDesearializer();
					restaurantsList = deserializer.createRestaurantslist(restaurantsListJSON);
					
					if(restaurantsList != null && restaurantsList.size() >0 ){
						Collections.sort(restaurantsList, Sort.getByName());	
					}
					successHandler.sendEmptyMessage(5);
				} catch(Exception e){
					e.printStackTrace();
					errorHandler.sendEmptyMessage(5);
				} 
			}
		}).start();
	}
    
    /**
     * Same flow as loadRestaurants with activity data, sorted by name, reporting with code 2.
     */
    private void loadThingsToDo(String id){
		final String urlString = Constants.BASE_URL + Constants.HOTSPOT_THINGS_TO_DO_URL + id;
		final GetJason remoteLoader = new GetJason(); 
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject thingsToDoListJSON;
				try {
					String jSONString = remoteLoader.GetJason(urlString);
					thingsToDoListJSON = new JSONObject(jSONString);
					JsonDesearializer deserializer = new JsonDesearializer();
					thingsToDoList = deserializer.createActivitylist(thingsToDoListJSON);
					
					if(thingsToDoList != null && thingsToDoList.size() > 0){
						Collections.sort(thingsToDoList, Sort.getByName());
					}
					successHandler.sendEmptyMessage(2);
				} catch(Exception e){
					e.printStackTrace();
					errorHandler.sendEmptyMessage(2);
				} 
			}
		}).start();
	}
	
	/**
	 * Same flow as loadRestaurants with place data, sorted by name, reporting with code 3.
	 */
	private void loadThingsToSee(String id){
		final String urlString = Constants.BASE_URL + Constants.HOTSPOT_THINGS_TO_SEE_URL + id;
		final GetJason remoteLoader = new GetJason(); 
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject thingsToSeeListJSON;
				try {
					String jSONString = remoteLoader.GetJason(urlString);
					thingsToSeeListJSON = new JSONObject(jSONString);
					JsonDesearializer deserializer = new JsonDesearializer();
					thingsToSeeList = deserializer.createPlaceslist(thingsToSeeListJSON);
					
					if(thingsToSeeList != null && thingsToSeeList.size() > 0){
						Collections.sort(thingsToSeeList, Sort.getByName());
					}
					successHandler.sendEmptyMessage(3);
				} catch(Exception e){
					e.printStackTrace();
					errorHandler.sendEmptyMessage(3);
				} 
			}
		}).start();
	}
	

	/**
	 * Request code 0 is the passenger screen started by changePaxListener. On RESULT_OK the price
	 * cache is cleared so hotel rows fetch prices again, and the summary text is refreshed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(requestCode == 0){
			if(resultCode == RESULT_OK){
				LazyPriceLoader.INSTANCE.clearCache();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}else{
					adapter = new HotelResultListAdapter(mContext, R.layout.hotel_result_list_item,whereToStayList);
					hotelLv.setAdapter(adapter);
				}
				MarqueeTextView paxSummery = (MarqueeTextView)whereToStayListViewParent.findViewById(R.id.pax_launcher_status);
				paxSummery.setText(SearchDetailManager.INSTANCE.getSummeryString());	
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Remembers the last chosen sort so the context menu can show it checked. It starts at
	 * relevance because that is the fetch order.
	 */
	private int checkedSortMenu = R.id.sort_menu_relevance;
    
    /**
     * The Sort item is added every time the menu is built, then hidden unless the pager is on page
     * 1, Hotels.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
    	sortMenuItem = menu.add(0,MENU_ITEM_SORT,0,"Sort");
    	sortMenuItem.setIcon(R.drawable.ic_action_acb_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	if(pagerOuter != null && pagerOuter.getCurrentItem() != 1){
        	sortMenuItem.setVisible(false);
    	}
        return true;
    }
    
    /**
     * The sort choices are shown as a context menu on the hotel page. The view is registered only
     * while opening it, so a long press on that page does not bring it up.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if(item.getItemId() == MENU_ITEM_SORT){
    		registerForContextMenu(whereToStayListViewParent);
    		openContextMenu(whereToStayListViewParent);
    		unregisterForContextMenu(whereToStayListViewParent);
    	}
    	return super.onOptionsItemSelected(item);

    }
    
    /**
     * After inflating sort_menu, checks the item whose id matches checkedSortMenu, so the last
     * choice appears selected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
    		ContextMenu.ContextMenuInfo menuInfo) {
    	menu.setHeaderTitle("Sort");
    	getMenuInflater().inflate(R.menu.sort_menu, menu);
    	super.onCreateContextMenu(menu, v, menuInfo);
    	for(int i=0;i<menu.size();i++){
    		android.view.MenuItem mi = menu.getItem(i);
    		if(mi.getItemId() == checkedSortMenu){
    			mi.setChecked(true);
    		}
    	}
    }
    
    /**
     * Each choice records itself in checkedSortMenu before running its sort, so the next opening
     * of the menu shows it checked.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
    	switch (item.getItemId()){
    	case R.id.sort_menu_relevance:
				item.setChecked(true);
				checkedSortMenu = R.id.sort_menu_relevance;
				sortByRelavance();
				break;
		case R.id.sort_menu_price:
				item.setChecked(true);
				checkedSortMenu = R.id.sort_menu_price;
				sortByPrice();
				break;
		case R.id.sort_menu_starrate:
				item.setChecked(true);
				checkedSortMenu = R.id.sort_menu_starrate;
				sortByStarRate();
				break;
    	}
    	return super.onContextItemSelected(item);
    }

	/**
	 * Refills the same list in place from the original copy, because the adapter holds that list
	 * object. The guard skips the work until hotels have loaded and an adapter exists.
	 */
	private void sortByRelavance(){
		if(whereToStayList != null && whereToStayList.size() > 0 && adapter != null){
			whereToStayList.clear();
			whereToStayList.addAll(whereToStayListOriginal);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Sorts in place with the highest star rating first, then redraws through the adapter.
	 */
	private void sortByStarRate(){
		if(whereToStayList != null && whereToStayList.size() > 0 && adapter != null){
			Collections.sort(whereToStayList, new SortByStarRate());
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Unlike the other sorts, this has no guard: with an empty list the loop does nothing and
	 * message 4 sorts an empty list. The dialog stays until message 4 or the user dismisses it.
	 */
	private void sortByPrice(){
		progressDialog = ProgressDialog.show(HotspotDetailActivity2.this, "", "Loading Prices...");
		progressDialog.setCancelable(true);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				runPriceSortThread = false;
			}
		});
		runPriceSortThread = true;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The loop runs on a background thread. A price of -2 from the cache means none is
				// stored for that code, so it is downloaded synchronously here. Hotels without a
				// product code are skipped.
				for(int i=0;i < whereToStayList.size() && runPriceSortThread; i++){
					String hotelCode = whereToStayList.get(i).getProductCode();
					if(hotelCode != null){
						double price = LazyPriceLoader.INSTANCE.getPriceAsNumber(hotelCode);
						if(price == -2){
							price = LazyPriceLoader.INSTANCE.downloadPriceNoThread(hotelCode);
						}		
						whereToStayList.get(i).setPrice(price);
					}
				}
				successHandler.sendEmptyMessage(4);
			}
		}).start();
	}

	/**
	 * Sorts by price from low to high. A negative price is treated as Integer.MAX_VALUE, so hotels
	 * with prices 120, -1 and 80 come out as 80, 120, -1.
	 */
	public class SortByPrice implements Comparator<HotelResultObject>{
		  
	       @Override
	       public int compare(HotelResultObject co1, HotelResultObject co2) {
	            double value1 = co1.getPrice();
	            double value2 = co2.getPrice();
	            if (value1 < 0) {
					value1 = Integer.MAX_VALUE;
				}
				if (value2 < 0) {
					value2 = Integer.MAX_VALUE;
				}
				if (value2 < value1) {
					return 1;
				} else if(value2 > value1){
					return -1;
				}else{
					return 0;
				}
	       }
	}
	
	/**
	 * Sorts by star rating from high to low, so ratings 3, 5 and 4 come out as 5, 4 and 3. Equal
	 * ratings compare as 0.
	 */
	public class SortByStarRate implements Comparator<HotelResultObject>{
		  
	       @Override
	       public int compare(HotelResultObject co1, HotelResultObject co2) {
	            float value1 = co1.getStarRating();
	            float value2 = co2.getStarRating();
				if (value1 < value2) {
					return 1;
				} else if(value1 > value2){
					return -1;
				}else{
					return 0;
				}
	       }
	}
	
	/**
	 * Inflated without a parent, so OuterPagerAdapter can add it as the hotels page.
	 */
	private LinearLayout createParentHotelLayout(){
		
		LinearLayout parentLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.result_container_hotels, null);
		
		return parentLayout;
	}
	
	/**
	 * Gives restaurants, activities and places each their own copy of result_container, inflated
	 * without a parent.
	 */
	private LinearLayout createParentLayout(){
		
		LinearLayout parentLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.result_container, null);
		
		return parentLayout;
	}
   
   @Override
		protected void onStop() {
			// The gallery adapter is dropped on stop; the hotel adapter stays, as the sorts need it.
			gAdapter = null;
			super.onStop();
			EasyTracker.getInstance().activityStop(this);
		}
		
		/**
		 * Starts analytics tracking, paired with activityStop in onStop.
		 */
		@Override
		public void onStart() {
			super.onStart();
			EasyTracker.getInstance().activityStart(this);
		}

		@Override
		public boolean onPrepareOptionsMenu(Menu menu) {
			return super.onPrepareOptionsMenu(menu);
		}

		/**
		 * SearchDetailManager flags passenger changes made on other screens. A non-null
		 * successHandler shows onCreate has run. The flag is cleared after the refresh, so each
		 * update is handled once.
		 */
		@Override
		protected void onResume() {
			if(SearchDetailManager.INSTANCE.isDataUpdated()){
				if(successHandler != null) {
				LazyPriceLoader.INSTANCE.clearCache();
				// The hotel ListView exists only after message 1. If it has not been built, just
				// the summary text is refreshed.
				if(adapter != null && hotelLv != null){
					adapter.notifyDataSetChanged();
				}else if(hotelLv != null){
					adapter = new HotelResultListAdapter(mContext, R.layout.hotel_result_list_item,whereToStayList);
					hotelLv.setAdapter(adapter);
				}
				MarqueeTextView paxSummery = (MarqueeTextView)whereToStayListViewParent.findViewById(R.id.pax_launcher_status);
				paxSummery.setText(SearchDetailManager.INSTANCE.getSummeryString());
				SearchDetailManager.INSTANCE.setDataUpdated(false);
				}
			}
			super.onResume();
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
			// The slideshow reposts itself; it ends with the screen.
			handler.removeCallbacks(runnable);
		}

}
