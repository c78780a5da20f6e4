/*
 * Shows one hotel result, passed in the launching intent, as a detail screen with an image
 * slideshow, star rating, map pin, description, facilities, price and a list of room and
 * board-basis options. Background threads fetch the description, price and booking replies and
 * post them to two UI-thread Handlers, where msg.what picks the case: 0 description, 1 price, 3
 * booking URL, 4 availability, with 2 as the failure code inside the handlers. The selected room
 * and board-basis codes, kept by processCheckedItems, feed getHotelJson, which builds the booking
 * and itinerary requests together with the shared SearchDetailManager search details. Booking runs
 * handleBook, then processBooking, then processBookingV2, then successHandler case 4, which opens
 * either the single booking or the late booking screen.
 */
package it.codegen.mobile.dialogtraveller;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.codegen.mobile.dialogtraveller.adapters.ExpandableListAdapter;
import it.codegen.mobile.dialogtraveller.adapters.GalleryAdapter;
import it.codegen.mobile.dialogtraveller.objects.BBItem;
import it.codegen.mobile.dialogtraveller.objects.BodyImage;
import it.codegen.mobile.dialogtraveller.objects.HotelResultObject;
import it.codegen.mobile.dialogtraveller.objects.HotspotsOverlay;
import it.codegen.mobile.dialogtraveller.objects.RoomItem;
import it.codegen.mobile.dialogtraveller.objects.RoomSearchItem;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.GetJason;
import it.codegen.mobile.dialogtraveller.util.ItineraryManager;
import it.codegen.mobile.dialogtraveller.util.LazyPriceLoader;
import it.codegen.mobile.dialogtraveller.util.SearchDetailManager;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;
import it.codegen.mobile.dialogtraveller.view.RecommendFragment;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "NewApi", "NewApi" })
public class HotelDescriptionActivity extends MATABaseActivity {

	// Dialog id given to showDialog and matched in onCreateDialog to build the visit-time picker;
	// it is separate from the activity request codes 0 and 1 used with startActivityForResult.
	private static final int FROM_ITINERARY 	= 1000;
	private MATAGallery imageGallery;
	private RelativeLayout priceSpinner;
	// Parsed price reply. showPrice stores it and setBoardBasis reads it again, so it is only set
	// once a price has been shown.
	private JSONObject priceJson;
	private TextView totalPriceText, directionsText, contactForPrices;
	private LinearLayout priceContainer, layoutContainer;
	private Button exploreButton;
	private LinearLayout bbContainer;
	private TextView priceText;
	private TextView imageName;
	private TextView descriptionText;
	private ProgressBar descriptionProgress;
	private HotelResultObject resultItem;
	// Index of the image whose caption the slideshow last set.
	private int picPosition;
	// Created with the activity, so it posts to the UI thread; it drives the slideshow runnable.
	private Handler handler = new Handler();
	private GalleryAdapter adapter;
	// Parallel to childs: groups.get(i) is a room and childs.get(i) holds that room's board-basis
	// options, and processCheckedItems relies on the two lists sharing indexes.
	private ArrayList<RoomItem> groups;
	private RatingBar starRate;
	private MapView mapView;
	private ArrayList<ArrayList<BBItem>> childs;
	private FullExpandablelistView bbListView;
	private ExpandableListAdapter exAdapter;
	// Flags read from intent extras in onCreate. showExploreButton stays true unless the
	// "showExplore" extra is present.
	private boolean isCameFromItineraryPlanner, isCameFromItinerarySearch, showMap, showExploreButton = true;	
	boolean isShow = false;
	
	// Empty until processCheckedItems runs. getHotelJson and getRequestUrl send them as they are,
	// so the request carries empty codes when no option list was built.
	private String selectedRoomCode = "", selectedBBCode = "";
	// "room name, board-basis name" of the current choice, passed to the booking screen as
	// "summery"; it is null until an option is chosen.
	private String selectedRoomSummery;
		
	// Shown by processBookingV2 or redirectToBooking and dismissed by whichever handler gets the
	// reply.
	private ProgressDialog progressDialog;
	private Handler errorHandler;
	private Handler successHandler;
	
	// Created in setSocialBar; onActivityResult forwards every result to it, so it must exist
	// before any result arrives.
	private RecommendFragment fragmentRecommend;

	// Order matters here: views are bound and extras read first, the price thread is only
	// prepared, both handlers are created, and only then is the thread started and the description
	// load begun, so no background reply can reach a null handler.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotel_description);
		// Clears the shared update flag for this screen; onActivityResult sets it again after the
		// passenger details change.
		SearchDetailManager.INSTANCE.setDataUpdated(false);
		
		imageGallery 		= (MATAGallery)findViewById(R.id.hotel_details_gallery);
		layoutContainer		= (LinearLayout)findViewById(R.id.hotel_details_container);
		imageName 			= (TextView)findViewById(R.id.hotel_detail_imagename);
		descriptionText		= (TextView)findViewById(R.id.hotel_detail_descriptiontext);
		descriptionProgress	= (ProgressBar)findViewById(R.id.hotel_detail_progress);
		priceContainer		= (LinearLayout)findViewById(R.id.hotel_description_price_container);
		priceText			= (TextView)findViewById(R.id.hotel_description_price);
		starRate 			= (RatingBar)findViewById(R.id.hotel_description_rating);
		mapView 			= (MapView)findViewById(R.id.hotel_description_mapview);
		totalPriceText 		= (TextView)findViewById(R.id.hotel_description_total_price);
		priceSpinner 		= (RelativeLayout)findViewById(R.id.hotel_description_price_spinner);
		directionsText 		= (TextView)findViewById(R.id.hotel_description_directions);
		contactForPrices	= (TextView)findViewById(R.id.hotel_description_contact_for_price);
		exploreButton		= (Button)findViewById(R.id.hotel_detail_explore);
		
		findViewById(R.id.pax_launcher_container).setVisibility(View.VISIBLE);
		
		bbContainer = (LinearLayout)findViewById(R.id.hotel_description_bbcontainer);
		
		Button changePaxButton 	= (Button)findViewById(R.id.pax_launcher_button);
		MarqueeTextView paxSummery		= (MarqueeTextView)findViewById(R.id.pax_launcher_status);
		changePaxButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HotelDescriptionActivity.this, PassengerDetailsActivity.class);
				// Request code 1 makes onActivityResult refresh the passenger summary and fetch
				// the price again.
				startActivityForResult(intent, 1);
			}
		});
		paxSummery.setText(SearchDetailManager.INSTANCE.getSummeryString());
		FontUtils.setCustomFont(layoutContainer,getAssets());
				
		// getExtras() is dereferenced directly, so the activity must be started with extras
		// holding a "result" HotelResultObject.
		resultItem = (HotelResultObject)getIntent().getExtras().getSerializable("result");
		// A price JSON string when the caller already has one, otherwise "NA" or absent, which
		// makes the price get fetched here.
		final String priceJSONString = getIntent().getExtras().getString("price");
		showMap	= getIntent().getExtras().getBoolean("showMap", true);
		isCameFromItineraryPlanner = getIntent().getExtras().getBoolean("itineraryplanner", false);
		isCameFromItinerarySearch = getIntent().getExtras().getBoolean("itinerarysearch", false);
		
		if (getIntent().hasExtra("showExplore"))
			showExploreButton = getIntent().getExtras().getBoolean("showExplore");
		
		Thread priceThread = null;
		// Without a price, a fetch is only attempted for a product code that is non-empty and not
		// the literal string "null"; every other case goes straight to the contact-for-price
		// state.
		if (priceJSONString == null || priceJSONString.equals("NA")){
			priceContainer.setVisibility(View.INVISIBLE);
			final String prodCode = resultItem.getProductCode();
			if (prodCode != null && prodCode.length() > 0 && !prodCode.equals("null")){
				priceSpinner.setVisibility(View.VISIBLE);
				// downloadPriceNoThread blocks, so it runs off the UI thread. A positive price
				// means the reply is now cached and successHandler case 1 reads it back; zero,
				// negative or an exception go to errorHandler case 1.
				priceThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try{
							double price = LazyPriceLoader.INSTANCE.downloadPriceNoThread(prodCode);
							if (price > 0)
								successHandler.sendEmptyMessage(1);
							else
								errorHandler.sendEmptyMessage(1);
						}catch (Exception e) {
							e.printStackTrace();
							errorHandler.sendEmptyMessage(1);
						}
					}
				});
			}else
				showContactForPrice();
		}else
			showPrice(priceJSONString);
			
		// -1 marks a hotel with no rating, and the whole rating row is hidden instead of showing
		// zero stars.
		float starRateVal = resultItem.getStarRating();
		if (starRateVal  == -1){
			((LinearLayout)starRate.getParent()).setVisibility(View.INVISIBLE);
		}
		else{
			starRate.setRating(starRateVal);
		}
		
		getSupportActionBar().setTitle(resultItem.getName());
		
		// getImageUrls also sets imageSize, which the slideshow uses to wrap around.
		final ArrayList<String> imageUrls = getImageUrls();
		
		final Context mContext = this;
		// Posted so it runs after the first layout pass; before that layoutContainer reports a
		// width and height of 0, which the gallery adapter and the map height in showLocation both
		// depend on.
		layoutContainer.post(new Runnable() {
			
			@Override
			public void run() {
				showLocation();
				adapter = new GalleryAdapter(imageUrls, mContext, layoutContainer.getWidth());
				imageGallery.setAdapter(adapter);
				imageGallery.setSpacing(-1);
			}
		});
		
		// Starts the slideshow on the UI thread's Handler: the runnable advances the gallery and
		// reschedules itself every 3 seconds until onDestroy removes it.
		handler.post(runnable);
		
		imageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, android.view.View arg1,
					int arg2, long arg3) {
				// arg2 is the selected position, the same index into resultItem.getImages() as
				// into imageUrls.
				setImageText(arg2);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		imageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, android.view.View arg1,
					int arg2, long arg3) {
				// Passes the whole URL list and not the clicked position.
				Intent intent = new Intent(mContext, ImageGalleryActivity.class);
				intent.putStringArrayListExtra("images", imageUrls);
				startActivity(intent);
			}
		});
		
		// successHandler and errorHandler are assigned here; the price thread above starts once
		// both are.
		successHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// Case 0: msg.obj is the raw description reply with "content", "hotel_facilities"
				// and "room_facilities". Any missing key lands in the catch, and the placeholder
				// then replaces even content that was already read.
				if (msg.what == 0){
					String jsonstring = (String)msg.obj;
					String description = null;
					try{
						JSONObject descriptionJSON = new JSONObject(jsonstring);
						description			= descriptionJSON.getString("content");
						if(description.length() == 0)
							description 	= "No Description available";
						
						JSONArray hotelFacilities 	= descriptionJSON.getJSONArray("hotel_facilities");
						JSONArray roomFacilities 	= descriptionJSON.getJSONArray("room_facilities");
						
						setupFacilities(hotelFacilities, roomFacilities);
					}catch (JSONException e) {
						description = "No Description available";
						e.printStackTrace();
					}
					
					// The content may carry HTML markup, so it is rendered through Html.fromHtml
					// and not set as plain text.
					descriptionText.setText(Html.fromHtml(description));
					descriptionText.setVisibility(View.VISIBLE);
					descriptionProgress.setVisibility(View.GONE);
				}
				else if (msg.what == 1){
					// Case 1: the price thread only signals success; the reply itself is read from
					// the LazyPriceLoader cache by product code, and an empty cache falls back to
					// contact-for-price.
					priceSpinner.setVisibility(View.GONE);
					JSONObject priceJSON = LazyPriceLoader.INSTANCE.getPriceFromCache(resultItem.getProductCode());
					if (priceJSON!= null){
						showPrice(priceJSON.toString());
					}else{ 
						priceContainer.setVisibility(View.INVISIBLE);
						showContactForPrice();
					}
				}
				else if (msg.what == 2){
					// Cases 2 and 3 open the URL in msg.obj in a browser; if no activity can
					// handle it, errorHandler case 2 sends the user to the price request form.
					if (progressDialog!=null)
						progressDialog.dismiss();
					try{
						String requestUrl = (String)msg.obj;
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(requestUrl));
						startActivity(i);
					}catch (Exception e) {
						e.printStackTrace();
						errorHandler.sendEmptyMessage(2);
					}
				}else if (msg.what == 3){
					if (progressDialog!=null)
						progressDialog.dismiss();
					try{
						String requestUrl = (String)msg.obj;
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(requestUrl));
						startActivity(i);
					}catch (Exception e) {
						e.printStackTrace();
						errorHandler.sendEmptyMessage(2);
					}
				}else if (msg.what == 4){
					// Case 4: msg.obj is the availability reply from processBookingV2. Online
					// availability goes straight to booking; otherwise the stay's start date
					// decides between booking and the late booking screen.
					if (progressDialog!=null)
						progressDialog.dismiss();
					Intent intent;
					try
					{
						String responseJsonString 	= (String)msg.obj;
						// Rebuilt from the current selections; if getHotelJson returns null,
						// toString throws and the catch takes the error path.
						String requestJSONString 	= getHotelJson().toString();
						
						JSONObject responseJSON		= new JSONObject(responseJsonString);
						
						/*
						 * {"availability":true}
						 * {"availability":false, "late_duration":<milliseconds>}
						 */
						boolean isAvailableOnline	= false;
						if (responseJSON.has("availability"))
							isAvailableOnline = responseJSON.getBoolean("availability");

						if (isAvailableOnline){
							intent 			= new Intent(HotelDescriptionActivity.this, SingleBookingActivity.class);
							// Copies this activity's own launch extras, such as "result" and
							// "price", into the booking intent.
							intent.putExtras(getIntent());
						}else{
							// late_duration is in milliseconds; without it the app-wide default
							// restriction applies.
							long bookingRestrictionDuration;
							if (responseJSON.has("late_duration"))
								bookingRestrictionDuration = responseJSON.getLong("late_duration");
							else
								bookingRestrictionDuration = Constants.BOOKING_RESTRICTION_DURATION;
							
							SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
							JSONObject searchRequest = new JSONObject(requestJSONString);
							// Parsed with the same MM/dd/yyyy pattern getHotelJson uses to write
							// fromDate, so the two must stay in step.
							Date fromDate = sdf.parse(searchRequest.getJSONObject("hotel").getString("fromDate"));
							GregorianCalendar cal = new GregorianCalendar();
							// Truncates today to the start of the day. Example: a stay starting
							// two days ahead gives 172800000 ms, which is below a late_duration of
							// 259200000 ms (three days), so the late booking screen opens.
							cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
							cal.set(GregorianCalendar.MINUTE, 0);
							cal.set(GregorianCalendar.SECOND, 0);
							Date today = cal.getTime();
							
							// bookings starting too soon go to the late booking screen
							if (fromDate.getTime() - today.getTime() < bookingRestrictionDuration){
								intent = new Intent(HotelDescriptionActivity.this, LateBookingsActivity.class);
								intent.putExtra("duration", bookingRestrictionDuration);
							}else{
								intent = new Intent(HotelDescriptionActivity.this, SingleBookingActivity.class);
								intent.putExtras(getIntent());
							}
						}
						
						// Both destinations get the same booking details; the late booking screen
						// also receives the duration.
						intent.putExtra("fromBooking", true);
						intent.putExtra("productCode", resultItem.getProductCode());
						intent.putExtra("hotelName", resultItem.getName());
						intent.putExtra("resultJSONString", responseJsonString);
						intent.putExtra("requestJSONString", requestJSONString);
						intent.putExtra("name", resultItem.getName());
						intent.putExtra("summery", selectedRoomSummery);
						startActivity(intent);
					}
					catch (Exception e) {
						e.printStackTrace();
						errorHandler.sendEmptyMessage(2);
					}
				}
			}
			
		};
		
		// Failure cases follow successHandler's numbering: 0 description, 1 price, 2 to 4 booking
		// steps. Each booking failure ends on the price request form.
		errorHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0){
					descriptionText.setText("Unable to load description ...");
					descriptionText.setVisibility(View.VISIBLE);
					descriptionProgress.setVisibility(View.GONE);
				}
				else if (msg.what == 1){
					priceSpinner.setVisibility(View.GONE);
					priceContainer.setVisibility(View.INVISIBLE);
					showContactForPrice();
				}
				else if (msg.what == 2 || msg.what == 3 || msg.what == 4){
					if (progressDialog!=null)
						progressDialog.dismiss();
					ToastFactory.createToast(getApplicationContext(), "Sorry!, an error occurred. please send us a price request");
					Intent intent = new Intent(HotelDescriptionActivity.this, ContactForPricesActivity.class);
					intent.putExtra("hotel_name", resultItem.getName());
					if (resultItem.getProductCode() != null && !resultItem.getProductCode().equals("null"))
						intent.putExtra("hotel_code", resultItem.getProductCode());
					else
						intent.putExtra("hotel_code", "NA");
					
					startActivity(intent);
				}
			}
		};
		
		// Started only now, after both handlers exist.
		if (priceThread != null)
			priceThread.start();
		
		LinearLayout buttonView = null;
		
		// From an itinerary search the action bar gets the add button layout, otherwise the book
		// button layout.
		if (isCameFromItinerarySearch){
			buttonView = (LinearLayout) getLayoutInflater().inflate(R.layout.add_button_include, null);
		}else{
			buttonView = (LinearLayout) getLayoutInflater().inflate(R.layout.book_button_include, null);
		}
		
		directionsText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDirections();
			}
		});
		
		contactForPrices.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HotelDescriptionActivity.this, ContactForPricesActivity.class);
				intent.putExtra("hotel_name", resultItem.getName());
				if (resultItem.getProductCode() != null && !resultItem.getProductCode().equals("null"))
					intent.putExtra("hotel_code", resultItem.getProductCode());
				else
					intent.putExtra("hotel_code", "NA");
				
				startActivity(intent);
			}
		});
		
		// Explore needs a nearest city to search around and can also be turned off by the caller.
		if (resultItem.getNearestCity() == null || resultItem.getNearestCity().length() == 0 || !showExploreButton){
			exploreButton.setVisibility(View.GONE);
		}else{
			exploreButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(HotelDescriptionActivity.this, ExploreActivity.class);
					intent.putExtra("City", resultItem.getNearestCity());
					intent.putExtra("title", "Results around "+resultItem.getName());
					startActivity(intent);
				}
			});
			
		}
		
		// Puts the chosen button into the custom action bar.
		setupActionBar(buttonView);
		loadDescription();
		setSocialBar();
		
	}

	// Adds the recommendation bar with the hotel's name, description, description URL and first
	// image. The image is passed as its raw link, without the prefixing done in getImageUrls.
	private void setSocialBar() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		fragmentRecommend = new RecommendFragment();
		String imageUrl = null;
		
		if (resultItem.getImages().size() > 0)
			imageUrl = resultItem.getImages().get(0).getLink();
		
		fragmentRecommend.setPostFields(resultItem.getName(), "Wayfarer Guide", resultItem.getDescription(), resultItem.getDescriptionURL(), imageUrl);
		fragmentTransaction.replace(R.id.layout_recomendationbar, fragmentRecommend);
		fragmentTransaction.commit();
	}

	// Click handler taking the clicked View; it adds the hotel to the itinerary.
	public void handleAdd(View v){
		processAddToItinerary();
	}
	
	// Puts the screen in the no-price state: price and board-basis list hidden, total cleared and
	// the contact link shown. Each call also shows a toast.
	private void showContactForPrice(){
		contactForPrices.setVisibility(View.VISIBLE);
		priceContainer.setVisibility(View.INVISIBLE);
		bbContainer.setVisibility(View.GONE);
		totalPriceText.setText("");
		ToastFactory.createToast(getApplicationContext(), "Sorry, Price not available");
	}
	
	
	// From the itinerary planner booking starts at once; otherwise OptionsMenuLauncher lets the
	// user choose, and its result comes back in onActivityResult with request code 0.
	public void handleBook(View v){
		if (isCameFromItineraryPlanner)
			processBooking();
		else
			showBookPopup();
	}
	
	private void showBookPopup(){
		Intent intent = new Intent(this, OptionsMenuLauncher.class);
		startActivityForResult(intent, 0);
	}
	
	// Falls back to the price request form when no price is shown, there is no product code, or
	// the price is still loading; only a shown price goes on to processBookingV2.
	private void processBooking(){
		
		if (contactForPrices.getVisibility() == View.VISIBLE||
				resultItem.getProductCode() == null || priceSpinner.getVisibility() == View.VISIBLE){
			Intent intent = new Intent(HotelDescriptionActivity.this, ContactForPricesActivity.class);
			intent.putExtra("hotel_name", resultItem.getName());
			if (resultItem.getProductCode() != null && !resultItem.getProductCode().equals("null"))
				intent.putExtra("hotel_code", resultItem.getProductCode());
			else
				intent.putExtra("hotel_code", "NA");
			
			startActivity(intent);
		}else{
			processBookingV2();
		}
		
	}
	
	// The headline price is items[0].rooms[0].boardBasis[0].price shown per night; for example
	// "2469.0" over 2 nights shows "1,234.50". A reply with an "Error" key, or one that fails to
	// parse, gives the contact-for-price state.
	private void showPrice(String priceJSONString){
		if (priceJSONString == null || priceJSONString.equals("NA")){
			priceContainer.setVisibility(View.INVISIBLE);
			showContactForPrice();
		}else{
			try {
				priceJson = new JSONObject(priceJSONString);
				if (priceJson.has("Error")){
					priceContainer.setVisibility(View.INVISIBLE);
					showContactForPrice();
				}
				else{
					JSONArray items = priceJson.getJSONArray("items");
					JSONArray rooms = items.getJSONObject(0).getJSONArray("rooms");
					JSONObject roomItem = rooms.getJSONObject(0);
					JSONArray bb = roomItem.getJSONArray("boardBasis");
					JSONObject bbItem = bb.getJSONObject(0);
					String priceStr = bbItem.getString("price");
					// A price that fails to parse hides only the price box; the board-basis list
					// is still attempted below.
					try{
						double priceDouble = Double.parseDouble(priceStr);
						priceText.setText(getDayPrice(priceDouble));
						resultItem.setPrice(Double.parseDouble(priceStr));
						priceContainer.setVisibility(View.VISIBLE);	
						contactForPrices.setVisibility(View.INVISIBLE);
					}catch (Exception e) {
						e.printStackTrace();
						priceContainer.setVisibility(View.INVISIBLE);
					}
					try{
						//get board basis
						setBoardBasis();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				priceContainer.setVisibility(View.INVISIBLE);
				showContactForPrice();
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK){
			if(requestCode == 0){
				int resultID = data.getIntExtra("selected", -1);
				if (resultID == 0){
					processBooking();
				}else if (resultID == 2){
					processAddToItinerary();
				}else if (resultID == 1){
					Intent intent = new Intent(HotelDescriptionActivity.this, ContactForPricesActivity.class);
					intent.putExtra("hotel_name", resultItem.getName());
					if (resultItem.getProductCode() != null && !resultItem.getProductCode().equals("null"))
						intent.putExtra("hotel_code", resultItem.getProductCode());
					else
						intent.putExtra("hotel_code", "NA");
					
					startActivity(intent);
				}
			}else if (requestCode == 1){
				//get price for new search details
				((MarqueeTextView)findViewById(R.id.pax_launcher_status)).setText(SearchDetailManager.INSTANCE.getSummeryString());
				// Stays on screen until processCheckedItems or showContactForPrice replaces it
				// once the new price arrives.
				totalPriceText.setText("Calculating price...");
				SearchDetailManager.INSTANCE.setDataUpdated(true);
				// Cleared so the reply that successHandler case 1 reads from the cache belongs to
				// the new passenger details.
				LazyPriceLoader.INSTANCE.clearCache();
				final String prodCode = resultItem.getProductCode();
				if (prodCode != null && prodCode.length() > 0 && !prodCode.equals("null")){
					priceSpinner.setVisibility(View.VISIBLE);
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							try{
								double price = LazyPriceLoader.INSTANCE.downloadPriceNoThread(prodCode);
								if (price > 0)
									successHandler.sendEmptyMessage(1);
								else
									errorHandler.sendEmptyMessage(1);
							}catch (Exception e) {
								e.printStackTrace();
								errorHandler.sendEmptyMessage(1);
							}
						}
					}).start();
				}else
					showContactForPrice();
			}
		}
			
		
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded, including request codes 0 and 1, whatever the result code.
		fragmentRecommend.onActivityResult(requestCode, resultCode, data);
	}
	
	// Stores the booking request on the item before it is added. From an itinerary search the time
	// dialog adds it to the selected date; otherwise ItineraryPlanner receives the item and this
	// screen closes.
	private void processAddToItinerary(){
		JSONObject object = getHotelJson();
		if (object != null)
			resultItem.setBookingRequestJson(object.toString());
		if (isCameFromItinerarySearch){
			showDialog(FROM_ITINERARY);
		}else{
			Intent intent = new Intent(this, ItineraryPlanner.class);
			intent.putExtra("item", resultItem);
			intent.putExtra("type", Constants.TYPE_STAYING);
			startActivity(intent);
			finish();
		}
	}
	
	// Android calls this the first time showDialog is given an id and then reuses the dialog, so
	// the TimePicker keeps the last chosen time on later shows.
	@Deprecated
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case FROM_ITINERARY:
			final TimePicker timePicker = new TimePicker(this);
			timePicker.setIs24HourView(false);
			timePicker.setCurrentHour(Constants.HOUR_HOTEL);
			timePicker.setCurrentMinute(Constants.MINUTE_HOTEL);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage("Enter time to visit there")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// getCurrentHour returns 0 to 23 even in 12-hour view, so the item's itinerary
					// Date is set in 24-hour form, with seconds cleared.
					resultItem.getItineraryTime().setHours(timePicker.getCurrentHour());
					resultItem.getItineraryTime().setMinutes(timePicker.getCurrentMinute());
					resultItem.getItineraryTime().setSeconds(0);
					ItineraryManager.INSTANCE.addHotelToSelectedDate(resultItem);
					ToastFactory.createToast(getApplicationContext(), "Successfully added to the itinerary!");
					finish();
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).setView(timePicker);
			dialog = builder.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	// Tells the maps framework that no route is drawn on this map.
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	// Links containing "http" are kept as they are; others get CONTENT_URL in front. Backslashes
	// are then removed, so "images\/a.jpg" becomes "images/a.jpg" after the prefix. A null image
	// list gives an empty list and imageSize 0.
	private ArrayList<String> getImageUrls(){
		final List<BodyImage> imageList = resultItem.getImages();
		final ArrayList<String> urlList = new ArrayList<String>();
		if (imageList != null){
			for(BodyImage image:imageList){
				String imageUrl = image.getLink();
				String link = null;
				if (imageUrl.contains("http"))
					link = imageUrl;
				else
					link = Constants.CONTENT_URL+image.getLink();
				link = link.replace("\\", "");
				urlList.add(link);
			}
		}
		imageSize = urlList.size();
		return urlList;
	}
	
	// Number of gallery URLs, set by getImageUrls and used by showSlideshow to wrap.
	private int imageSize = 0;
	// Runs showSlideshow and then posts itself again 3000 ms later.
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			showSlideshow();
			handler.postDelayed(this, 3000);
		}
	};
	
	// With 3 images and item 1 selected, picPosition becomes 2. From item 2 it becomes 3, which is
	// not below imageSize, so it wraps to 0 and the selection is reset before gotoNext. With no
	// images, picPosition is 0 and setImageText hides the caption.
	private void showSlideshow(){
		picPosition = imageGallery.getSelectedItemPosition() + 1;
		if (picPosition >= imageSize){
			
			picPosition = 0;
			imageGallery.setSelection(picPosition);
		}
		imageGallery.gotoNext();
		setImageText(picPosition);
	}
	
	// The caption comes from the image's own text, or the hotel name when that is empty. Without
	// images the caption row is hidden.
	private void setImageText(int position){
		if (resultItem.getImages().size() > 0){
			String imageText = resultItem.getImages().get(position).getText();
			if (imageText != null && imageText.length() > 0)
				imageName.setText(imageText);
			else
				imageName.setText(resultItem.getName());
		}else{
			((View)imageName.getParent()).setVisibility(View.GONE);
		}
	}
	
	// Fetched by hotel id on a worker thread. The raw reply goes to successHandler case 0, and any
	// exception goes to errorHandler case 0.
	private void loadDescription() {
		
		final String url = Constants.BASE_URL + Constants.HOTEL_DESCRIPTION_URL + resultItem.getId();
		final GetJason remoteLoader = new GetJason();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					String descriptionTextString = remoteLoader.GetJason(url);
					Message msg = new Message();
					msg.what = 0;
					msg.obj = descriptionTextString;
					successHandler.sendMessage(msg);
				}
				catch (Exception e) {
					e.printStackTrace();
					errorHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
	
	// The map takes a third of the container height, which is why this runs from the posted
	// runnable after layout.
	private void showLocation(){
		int mapHeight 					= layoutContainer.getHeight()/3;
		mapView.getLayoutParams().height=mapHeight;
		mapView.requestLayout();
		
		final Drawable mapMarker = this.getResources().getDrawable(R.drawable.pin_hotspots);
		final HotspotsOverlay hotspotOverlay = new HotspotsOverlay(mapMarker, mapView);
		
		// The maps API takes integer microdegrees; latitude 6.5 becomes 6500000.
		int latitude = (int)(resultItem.getLatitude() *1E6);
		int longitude = (int)(resultItem.getLongitude() *1E6);
		final GeoPoint point = new GeoPoint(latitude, longitude);
		final OverlayItem overlayItem = new OverlayItem(point, resultItem.getName(), "");
		hotspotOverlay.addOverlay(overlayItem);
		List<Overlay> overlays = mapView.getOverlays();
		// Cleared first so only this hotel's pin is shown.
		overlays.clear();
		overlays.add(hotspotOverlay);
		mapView.invalidate();
		mapView.getController().setZoom(15);
		mapView.getController().animateTo(point);
	}
	
	
	// Builds one group per room of items[0] and, under it, one child per board basis. Each child
	// has a per-night display price and the raw total string. A room's lowest price is the
	// per-night price of its first board basis. A room or option that fails to parse is skipped.
	private void setBoardBasis() throws Exception{
		bbContainer.setVisibility(View.VISIBLE);
		JSONArray roomaArray = priceJson.getJSONArray("items").getJSONObject(0).getJSONArray("rooms");
		
		groups = new ArrayList<RoomItem>();
		childs = new ArrayList<ArrayList<BBItem>>();
		for (int i = 0; i<roomaArray.length(); i++) {
			try{
				JSONObject roomJsonObject 		= roomaArray.getJSONObject(i);
				RoomItem groupItem 				= new RoomItem();
				groupItem.setRoomName(roomJsonObject.getString("roomName"));
				groupItem.setRoomCode(roomJsonObject.getString("roomcode"));
				groupItem.setSelected(roomJsonObject.getBoolean("selected"));
				String lowestPriceString 		= "NA";
				try{
					double lowestPrice	 		= Double.parseDouble(roomJsonObject.getJSONArray("boardBasis").getJSONObject(0).getString("price"));
					lowestPriceString		 	= getDayPrice(lowestPrice);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				groupItem.setLowestPrice(lowestPriceString);
				// Remembers the room the reply marks as selected; if several are marked, the last
				// wins.
				if (groupItem.isSelected()) selectedGroup = i;
				
				groups.add(groupItem);

				JSONArray bbJsonArray = roomJsonObject.getJSONArray("boardBasis");
				ArrayList<BBItem> childListItem = new ArrayList<BBItem>();
				for (int j = 0; j<bbJsonArray.length(); j++) {
					try{
						JSONObject priceItem 	= bbJsonArray.getJSONObject(j);
						BBItem childItem 		= new BBItem();
						childItem.setBbCode(priceItem.getString("boardBasisCode"));
						childItem.setBbName(priceItem.getString("boardBasisName"));
						childItem.setSelected(priceItem.getBoolean("selected"));
						try{
							double bbPrice		= Double.parseDouble(priceItem.getString("price"));
							childItem.setBbPrice(getDayPrice(bbPrice));
							childItem.setBbTotal(priceItem.getString("price"));
						}catch (Exception e) {
							childItem.setBbPrice("NA");
							e.printStackTrace();
						}
						if (childItem.isSelected()) selectedChild = j;
							
						childListItem.add(childItem);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				childs.add(childListItem);
		
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		bbListView = (FullExpandablelistView)findViewById(R.id.hotel_description_bblist);
		exAdapter = new ExpandableListAdapter(this, groups, childs, bbListView);
		bbListView.setAdapter(exAdapter);
		// Starts with the first room expanded.
		bbListView.expandGroup(0);
		
		
		//set selections
		exAdapter.setLiestner(new ExpandableListAdapter.ItemClickListener() {
			
			@Override
			public void onChildClick(int groupPosition, int childPosition) {
				processCheckedItems(groupPosition, childPosition);
			}
		});

		// Applies the reply's preselected option. If nothing was marked selected, the indexes keep
		// their earlier values, -1 at first, and the lookup in processCheckedItems throws;
		// showPrice catches it.
		processCheckedItems(selectedGroup, selectedChild);
	}
	
	// Keeps exactly one option selected across all rooms: the given pair is set and every other
	// option is cleared. It then updates the codes, the total text and the summary, such as
	// "Double Room, Bed and Breakfast", before redrawing the list.
	private void processCheckedItems(int groupPosition, int childPosition){
		for (int i = 0; i<childs.size();i++) {
			for(int j = 0; j<childs.get(i).size(); j++){
				if (i == groupPosition && j == childPosition)
					childs.get(i).get(j).setSelected(true);
				else
					childs.get(i).get(j).setSelected(false);
			}
		}
		// The total is the stay's price as the reply gave it, not the rounded per-night string.
		String selectedPrice = childs.get(groupPosition).get(childPosition).getBbTotal();
		selectedBBCode = childs.get(groupPosition).get(childPosition).getBbCode();
		selectedRoomCode = groups.get(groupPosition).getRoomCode();
		totalPriceText.setText(getTotalPriceText(selectedPrice));
		
		selectedRoomSummery = groups.get(groupPosition).getRoomName() 
								+", "
								+ childs.get(groupPosition).get(childPosition).getBbName();
		selectedGroup = groupPosition;
		selectedChild = childPosition;
		exAdapter.notifyDataSetChanged();
	}
	
	// Four cases: no facilities hides the section, one empty list hides only its own box, and
	// otherwise both lists are filled, one inflated row per entry. The panel collapses to a third
	// of the container height.
	private void setupFacilities(JSONArray hotelFacilities, JSONArray roomFacilities){
		LinearLayout facilityContainer = (LinearLayout) findViewById(R.id.hotel_description_facilities_container);
		LinearLayout hotelFacilityContainer = (LinearLayout) findViewById(R.id.hotel_description_hotel_facilities);
		LinearLayout roomFacilityContainer = (LinearLayout) findViewById(R.id.hotel_description_room_facilities);
		ExpandablePanel panel = (ExpandablePanel) findViewById(R.id.hotel_description_facilities_expander);
		int containerHeight = layoutContainer.getHeight()/3;
		boolean showHotelFacility = false, showRoomFacility = false;
		facilityContainer.setVisibility(View.VISIBLE);
		if ((hotelFacilities == null || hotelFacilities.length() == 0) && (roomFacilities == null || roomFacilities.length() == 0))
			// no facilities at all
			facilityContainer.setVisibility(View.GONE);
		else if (hotelFacilities == null || hotelFacilities.length() == 0){
			// no hotel facilities
			hotelFacilityContainer.setVisibility(View.GONE);
			showRoomFacility = true;
		}else if (roomFacilities == null || roomFacilities.length() == 0){
			roomFacilityContainer.setVisibility(View.GONE);
			showHotelFacility = true;
		}else{
			showHotelFacility = true;
			showRoomFacility = true;
		}
		
		//add hotel facilities
		if (showHotelFacility)
			for (int i = 0; i<hotelFacilities.length();i++) {
				try {
					View textContainer = getLayoutInflater().inflate(R.layout.hotel_facility_item, null);
					FontUtils.setCustomFont(textContainer, getAssets());
					TextView facilityItem = (TextView) textContainer.findViewById(R.id.hotel_facility_text);
					facilityItem.setText(hotelFacilities.getString(i));
					hotelFacilityContainer.addView(textContainer);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		//add room facilities
		if (showRoomFacility)
			for (int i = 0; i<roomFacilities.length();i++) {
				try {
					View textContainer = getLayoutInflater().inflate(R.layout.hotel_facility_item, null);
					FontUtils.setCustomFont(textContainer, getAssets());
					TextView facilityItem = (TextView) textContainer.findViewById(R.id.hotel_facility_text);
					facilityItem.setText(roomFacilities.getString(i));
					roomFacilityContainer.addView(textContainer);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		
		panel.setCollapsedHeight(containerHeight);
		panel.requestLayout();
		panel.setOnExpandListener(new ExpandablePanel.OnExpandListener() {
			
			@Override
			public void onExpand(View handle, View content) {
				((Button)handle).setText("Less ▲");
			}
			
			@Override
			public void onCollapse(View handle, View content) {
				((Button)handle).setText("More ▼");
			}
		});
	}
	
	// Divides the stay's total by the nights count from the search: 2469.0 over 2 nights gives
	// "1,234.50". A nights count of 0 does not throw, because double division yields infinity or
	// NaN, which DecimalFormat prints as symbols.
	private String getDayPrice(double totalPrice){
		int numberOfNights = SearchDetailManager.INSTANCE.getNights();
		double pricePerDay = totalPrice/numberOfNights;
		DecimalFormat twoDigit = new DecimalFormat("#,##0.00");
		
		return twoDigit.format(pricePerDay);
	}
	
	// -1 until setBoardBasis finds an option marked selected.
	private int selectedGroup = -1;
	private int selectedChild = -1;
	
	// Opens a maps directions URL with the hotel's latitude and longitude as the destination,
	// leaving the choice of app to the system.
	private void showDirections(){
		Intent intent = new Intent(
				android.content.Intent.ACTION_VIEW, 
				Uri.parse("http://maps.google.com/maps?f=w&daddr="+
						resultItem.getLatitude() +","+ resultItem.getLongitude())
				);
		startActivity(intent);
	}
	
	// Formats the stay's price: "2469.0" for 2 nights gives "Total for 2 nights : $2,469.00".
	// Unparseable input such as "NA", or none, yields "".
	private String getTotalPriceText(String priceText){
		String response = "";
		try{
			// Commas are removed first, so a grouped value like "2,469.00" still parses.
			double priceNum = Double.parseDouble(priceText.replace(",", ""));
			DecimalFormat twoDigit = new DecimalFormat("#,##0.00");
			// One night gets the shorter label without a nights count.
			if (SearchDetailManager.INSTANCE.getNights() == 1)
				response = "Total : $" + twoDigit.format(priceNum);
			else
				response = "Total for "+SearchDetailManager.INSTANCE.getNights()+" nights : $"+twoDigit.format(priceNum);
		}catch (Exception e) {
			e.printStackTrace();
		}
			
		return response;
	}
	
	// Sends the current selections as URL-encoded JSON with a 120000 ms (two-minute) timeout. A
	// success status posts the reply to successHandler case 4; any other status, or an exception
	// such as one from a null hotelDetails, sends errorHandler case 3.
	private void processBookingV2(){
		progressDialog = ProgressDialog.show(this, "", "Please wait...");
		final GetJason loader = new GetJason();
		
		final JSONObject hotelDetails = getHotelJson();
		
		new Thread(new Runnable() {
				
				@Override
				public void run() {
					try{
						String requestUrl = Constants.BASE_URL + Constants.TOTAL_PRICE_REQUEST_URL + URLEncoder.encode(hotelDetails.toString());
						String responseString = loader.getRemoteString(requestUrl, 120000);
						JSONObject responseJsonObject = new JSONObject(responseString);
						if (responseJsonObject.has(Constants.STATUS)){
							if (responseJsonObject.getString(Constants.STATUS).equals(Constants.STATUS_SUCCESS)){
								Message msg = new Message();
								msg.obj = responseJsonObject.toString();
								msg.what = 4;
								successHandler.sendMessage(msg);
								return;
							}
						}
						errorHandler.sendEmptyMessage(3);
					}catch (Exception e) {
						e.printStackTrace();
						errorHandler.sendEmptyMessage(3);
					}
				}
			}).start();
	}
	
	// Asks the server for a booking URL; on a success status the URL, extended by getRequestUrl,
	// goes to successHandler case 3 and opens in a browser.
	private void redirectToBooking(){
		progressDialog = ProgressDialog.show(this, "", "Connecting to server...");
		final GetJason loader = new GetJason();
		new Thread(new Runnable() {
				
				@Override
				public void run() {
					try{
						String requestUrl = Constants.BASE_URL + Constants.BOOKING_REQUEST_URL;
						String responseString = loader.getRemoteString(requestUrl);
						JSONObject responseJsonObject = new JSONObject(responseString);
						if (responseJsonObject.has(Constants.STATUS)){
							if (responseJsonObject.getString(Constants.STATUS).equals(Constants.STATUS_SUCCESS)){
								String urlString = responseJsonObject.getString("URL");
								Message msg = new Message();
								msg.obj = getRequestUrl(urlString);
								msg.what = 3;
								successHandler.sendMessage(msg);
								return;
							}
						}
						errorHandler.sendEmptyMessage(3);
					}catch (Exception e) {
						e.printStackTrace();
						errorHandler.sendEmptyMessage(3);
					}
				}})
		.start();
	}
	
	// Wraps the object returned by getHotelJson in a "hotels" array, or returns null when it can't
	// be built.
	private JSONObject createRequestJSON(){
		try{
			JSONObject object = new JSONObject();
			JSONArray hotelsArray = new JSONArray();
			JSONObject hotelItem = getHotelJson();
			if (hotelItem == null)
				return null;
			hotelsArray.put(hotelItem);
			object.put("hotels", hotelsArray);
			return object;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	// Builds {"hotel": {code, selectedBB, selectedRoom, fromDate (MM/dd/yyyy), nights, rooms}}.
	// Each room has adults, childs and infants, each with a count and a comma-separated age
	// string. Blank ages become "0" and null rooms are skipped. Any exception, such as a null
	// fromDate, returns null.
	private JSONObject getHotelJson(){
		try{
			JSONObject hotelItem = new JSONObject();
			hotelItem.put("code", resultItem.getProductCode());
			hotelItem.put("selectedBB", selectedBBCode);
			hotelItem.put("selectedRoom", selectedRoomCode);
			Date oFromDate = SearchDetailManager.INSTANCE.getFromDate();
			hotelItem.put("fromDate", new SimpleDateFormat("MM/dd/yyyy").format(oFromDate));
			hotelItem.put("nights", SearchDetailManager.INSTANCE.getNights());
			JSONArray roomsArray = new JSONArray();
			
			for (int i = 0; i<SearchDetailManager.INSTANCE.getRoomCount();i++) {
				RoomSearchItem room = SearchDetailManager.INSTANCE.getRoom(i);
				if (room != null){
					JSONObject roomObject = new JSONObject();
					JSONObject adults = new JSONObject();
					JSONObject childs = new JSONObject();
					JSONObject infants = new JSONObject();
					adults.put("count", room.getAdultCount());
					childs.put("count", room.getChildCount());
					infants.put("count", room.getInfantCount());
					
					adults.put("age", room.getAdultAges().trim().length() == 0 ? "0" : room.getAdultAges());
					childs.put("age", room.getChildAges().trim().length() == 0 ? "0" : room.getChildAges());
					infants.put("age", room.getInfantAges().trim().length() == 0 ? "0" : room.getInfantAges());
					
					roomObject.put("adults", adults);
					roomObject.put("childs", childs);
					roomObject.put("infants", infants);
					roomsArray.put(roomObject);
				}
			}
			
			hotelItem.put("rooms", roomsArray);
			JSONObject request = new JSONObject();
			request.put("hotel", hotelItem);
			
			return request;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	// Every parameter starts with "&", so the URL from the server must already have its query
	// started. Ages are split on commas into indexed keys: room 1 with child ages "5,8" adds
	// "&childAge_1_1=5&childAge_1_2=8", and blank ages add a single "0".
	private String getRequestUrl(String baseUrl){
		StringBuilder strBuilder = new StringBuilder(baseUrl);
		
		strBuilder.append("&listOfAccomCodes="+resultItem.getProductCode());
		
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		Date oFromDate = SearchDetailManager.INSTANCE.getFromDate();
		strBuilder.append("&fromDate="+sdf.format(oFromDate));

		strBuilder.append("&noOfNights="+SearchDetailManager.INSTANCE.getNights());
		strBuilder.append("&oOfRooms="+SearchDetailManager.INSTANCE.getRoomCount());
		strBuilder.append("&selectedBB="+selectedBBCode);
		strBuilder.append("&selectedRoom="+selectedRoomCode);
		for (int i = 0; i<SearchDetailManager.INSTANCE.getRoomCount();i++) {
			RoomSearchItem room = SearchDetailManager.INSTANCE.getRoom(i);
			if (room != null){
				strBuilder.append("&adultCount"+(i+1)+"="+room.getAdultCount()
						+"&childCount"+(i+1)+"="+room.getChildCount()
						+"&infantCount"+(i+1)+"="+room.getInfantCount());
				String childAges 	= room.getChildAges().trim().length() == 0 ? "0" : room.getChildAges();
				String infantAges 	= room.getInfantAges().trim().length() == 0 ? "0" : room.getInfantAges();
				String []childAgeArray = childAges.split(",");
				String []infantAgeArray = infantAges.split(",");
				for (int j = 0; j<childAgeArray.length; j++) {
					strBuilder.append("&childAge_"+(i+1)+"_"+(j+1)+"="+childAgeArray[j]);
				}
				for (int j = 0; j<infantAgeArray.length; j++) {
					strBuilder.append("&infantAge_"+(i+1)+"_"+(j+1)+"="+infantAgeArray[j]);
				}
			}
		}
		
		return strBuilder.toString();
	}
	
	@Override
	protected void onStop() {
		// Drops the gallery adapter reference when the screen stops.
		adapter = null;
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the self-rescheduling slideshow; without this the runnable keeps posting itself
		// and driving the gallery after destruction.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		// Empties the shared image loader's memory cache whenever this screen finishes, including
		// after an itinerary add.
		ImageLoader.getInstance().clearMemoryCache();
		super.finish();
	}
	
	// Builds the custom action bar: the title takes 65% of the display width, so 720 px gives
	// ceil(468.0) = 468, and the given button goes on the right. The hotel name set in onCreate is
	// copied into the custom title before the built-in title is hidden.
	private void setupActionBar(final LinearLayout button){
		Display display = getWindowManager().getDefaultDisplay();
        int displayWidth = 0;
        // Display.getSize exists from API 13; older devices use the deprecated getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
          Point size = new Point();
          display.getSize(size);  // API 13 
          displayWidth = size.x;
      } else {
          displayWidth = display.getWidth();  // Deprecated
      }
        int layoutWidth = (int) Math.ceil(displayWidth * 0.65);
	
        View acbView = getLayoutInflater().inflate(R.layout.actionbar_with_button, null);
        RelativeLayout titleContainer 	= (RelativeLayout) acbView.findViewById(R.id.acb_title_text_container);
        ViewGroup.LayoutParams params 	= titleContainer.getLayoutParams();
        params.width 					= layoutWidth;
        
        LinearLayout buttonContainer	= (LinearLayout)acbView.findViewById(R.id.acb_button_container);
        buttonContainer.addView(button);
        
        ImageButton sliderMenuButton	= (ImageButton)titleContainer.findViewById(R.id.acb_slide_button);
        
        sliderMenuButton.setOnClickListener(new View.OnClickListener() {
           	@Override
           	public void onClick(View v) {
           		// The slide button calls toggle().
           		toggle();
           	}
           });
        
        TextView title 					= (TextView) titleContainer.findViewById(R.id.acb_title_text);
        title.setText(getSupportActionBar().getTitle());
        FontUtils.setCustomFont(titleContainer, getAssets());
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        
        getSupportActionBar().setDisplayShowTitleEnabled(false);
	    getSupportActionBar().setDisplayShowHomeEnabled(false);
	    getSupportActionBar().setDisplayShowCustomEnabled(true);
	    getSupportActionBar().setCustomView(acbView);
	    
	    // The action bar height is only known after layout, so the button is sized to it in a
	    // posted runnable.
	    button.post(new Runnable() {
			
			@Override
			public void run() {
				ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
				layoutParams.height = getSupportActionBar().getHeight();
				button.setLayoutParams(layoutParams);
			}
		});
			
	}
}
