/*
 * Shows one offer passed in the starting intent under "offer". The screen loads the offer image,
 * cycles its offer lines in a TextSwitcher every two seconds, and fills the description, location
 * rows and merchant contact rows, hiding any whose value is "-". Contact rows open the dialler, an
 * email chooser or the browser, and location rows open the dialler or a maps directions URL.
 * onResume reads how many times this offer has been redeemed from RedeemManager and, while that is
 * below Constants.MAXIMUM_OFFERS, shows a redeem button whose confirmation runs OfferUploadTask.
 * On success the task records the offer and opens RedeemCodeActivity with the code. The offer-line
 * runnable reposts itself on the handler until onDestroy removes it.
 */
package it.codegen.mobile.dialogtraveller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.codegen.mobile.dialogtraveller.dialogobjects.DialogOffer;
import it.codegen.mobile.dialogtraveller.dialogobjects.DialogOfferLocation;
import it.codegen.mobile.dialogtraveller.objects.ContactItem;
import it.codegen.mobile.dialogtraveller.util.ConnectionUtil;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.GetJason;
import it.codegen.mobile.dialogtraveller.util.RedeemManager;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogOfferDescription extends MATABaseActivity {

	private LinearLayout container;
	private ImageView mainImage;
	private TextSwitcher offerText;
	private TextView offerDescription;
	private LinearLayout offerLocationContainer;
	private LinearLayout merchantPhoneContainer;
	private LinearLayout merchantEmailContainer;
	private LinearLayout merchantWebContainer;
	private DialogOffer offerItem;
	private TextView merchantAddress;
	private TextView merchantPhone;
	private TextView merchantEmail;
	private TextView merchantWeb;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the main thread and may touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * Index of the next offer line to show; switchOfferText wraps it back to 0 once it reaches the
	 * list size.
	 */
	private int currentOffer = 0;
	/**
	 * The activity itself, kept for the dialogs, the upload task and RedeemManager calls.
	 */
	private Context context;
	private LinearLayout redeem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.d_offer_description);
		context = this;

		// Must follow setContentView, because findViewById searches the layout that call inflates.
		initializeViews();
		// Every later step reads offerItem, so the starting intent must carry the offer under this
		// key.
		offerItem = (DialogOffer) getIntent().getExtras().get("offer");
		
		// Image loader for the top imageview in the screen.
		ImageLoader imageLoader = ImageLoader.getInstance();
        // The loader is given its configuration before displayImage uses it.
        imageLoader.init(ConnectionUtil.getImageLoaderConfig(getApplicationContext()));
		imageLoader.displayImage(offerItem.getImageURL(), mainImage);
		
		
		// Set the actionbar title.
		((TextView) getSupportActionBar().getCustomView().findViewById(R.id.acb_title_text)).setText(offerItem.getName());
		
		// Setup the fade in/out animation for Animating offer text.
		Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		offerText.setInAnimation(in);
		offerText.setOutAnimation(out);
		
		// A TextSwitcher holds exactly two views to swap between; if the layout did not supply
		// two, they are cleared and setFactory builds the pair through makeView.
		if(offerText.getChildCount() != 2){
			offerText.removeAllViews();
			offerText.setFactory(new ViewSwitcher.ViewFactory() {

				@Override
				public View makeView() {
					TextView tv = new TextView(DialogOfferDescription.this);
	                tv.setTag("bold");
	                tv.setTextColor(Color.WHITE);
					tv.setGravity(Gravity.CENTER_VERTICAL);
					return tv;
				}
			});
		}
		// With at least one line, the first post starts the two-second cycle; with none, the
		// switcher is hidden and switchOfferText never reads from an empty list.
		if(offerItem.getOfferList().size() > 0){
			handler.post(runnable);
		}else{
			offerText.setVisibility(View.GONE);
		}
		
		if(offerItem.getDescriptionText().equals("-")){
			offerDescription.setVisibility(View.GONE);
		}else{
			offerDescription.setText(offerItem.getDescriptionText());
		}
		
		// Check for the childviews for the offer locations. If nothing to load just hide the container.
		if(offerItem.getOfferLocations().size() == 0){
			offerLocationContainer.setVisibility(View.GONE);
		}else{
			setupOfferLocations();
		}
		
		// Set or hide merchant details.
		
		if(offerItem.getAddress().equals("-")){
			merchantAddress.setVisibility(View.GONE);
		}else{
			merchantAddress.setText(offerItem.getAddress());
		}
		
		// Phone, email and web are also hidden when empty, while description and address are
		// hidden only for "-".
		if(offerItem.getPhone().equals("-") || offerItem.getPhone().length() ==0){
			merchantPhoneContainer.setVisibility(View.GONE);
		}else{
			merchantPhone.setText(offerItem.getPhone());
			// One shared listener serves all three merchant rows and picks the action by view id.
			merchantPhoneContainer.setOnClickListener(clickLister);
		}
		
		if(offerItem.getEmail().equals("-") || offerItem.getEmail().length() ==0){
			merchantEmailContainer.setVisibility(View.GONE);
		}else{
			merchantEmail.setText(offerItem.getEmail());
			merchantEmailContainer.setOnClickListener(clickLister);
		}
		
		if(offerItem.getWeb().equals("-") || offerItem.getWeb().length() ==0){
			merchantWebContainer.setVisibility(View.GONE);
		}else{
			merchantWeb.setText(offerItem.getWeb());
			merchantWebContainer.setOnClickListener(clickLister);
		}
		// Posting defers sizing until after the first layout pass, when container.getWidth() has a
		// real value; called directly here it would read 0.
		mainImage.post(new Runnable() {
			@Override
			public void run() {
				setImageSize();
			}
		});
		
		/* Set Custom Font */
		FontUtils.setCustomFont(container, getAssets());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Done in onResume rather than onCreate, so the remaining count is re-read when the user
		// returns after a redeem.
		TextView chancesText = (TextView) redeem.findViewById(R.id.d_offer_chances);
		TextView titleText = (TextView) redeem.findViewById(R.id.d_offer_redeem_title);
		int chanceCount = RedeemManager.getOfferChances(context, offerItem);
		// For example, a maximum of 3 with 1 redeem already recorded leaves 2.
		final int remain = Constants.MAXIMUM_OFFERS - chanceCount;
		if(remain <= 0){
			chancesText.setText("You have reached maximum chances of offer redeems");
			// The listener is cleared so one set on an earlier resume cannot start another redeem
			// once the limit is reached.
			titleText.setOnClickListener(null);
			titleText.setVisibility(View.GONE);
		}else{
			String chance = getResources().getString(R.string.dialog_redeem_chances);
			// Each "#" in the string resource is replaced with the remaining count.
			chance = chance.replace("#", String.valueOf(remain));
			chancesText.setText(chance);
			titleText.setVisibility(View.VISIBLE);
			titleText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
	                builder.setTitle("Redeem");
	                builder.setMessage("You have "+remain+" more chances to redeem. Are you sure you want to redeem this offer?");
	                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	// A new task is built on each confirmation because one AsyncTask
	                    	// instance can execute only once.
	                    	new OfferUploadTask().execute();
	                    }
	                });
	                builder.setNegativeButton("No",new DialogInterface.OnClickListener() {
	                                    
	                	@Override
	                	public void onClick(DialogInterface dialog, int which) {
	                		//user cancled call
	                	}
	                });
	                AlertDialog alert = builder.create();
	                alert.show();
				}
			});
		}
	}
	
	/**
	 * Sends the redeem request off the main thread. A progress dialog is shown while it runs, and
	 * the result either opens the code screen or shows an error toast.
	 */
	private class OfferUploadTask extends AsyncTask<Void, Void, Boolean> {

		ProgressDialog progress;
		/**
		 * Holds the redeem code from doInBackground to onPostExecute, because the task result
		 * carries only success or failure.
		 */
		String code = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = new ProgressDialog(context);
			progress.setMessage("Requesting offer...");
			progress.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			GetJason loader = new GetJason();
			String simNo = null;
			String imsi = null;
			/* Get Sim Card Serial Nomber */
	        TelephonyManager telemamanger = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	        simNo = telemamanger.getSimSerialNumber();
	        imsi = telemamanger.getSubscriberId();
	        // A code already stored for this offer is reused; a new one is generated only when the
	        // stored one is empty, so repeat redeems of one offer send the same code.
	        code =  RedeemManager.getOfferGeneratedCode(context, offerItem);
	        if (code.length() <= 0) {
	        	code =   RedeemManager.generateRedeemCode(context);
			}
	        
	        try {
				// The label is the offer name and partner id joined by " - ", for example "Spa -
				// 12". Only a reply whose "status" is "error" (any case) counts as failure, so a
				// reply with no status field counts as success.
				String jsonString = loader.doOfferData(simNo, imsi, code, new StringBuilder(String.valueOf(offerItem.getName())).append(" - ").append(offerItem.getPartnerID()).toString());
				JSONObject json = new JSONObject(jsonString);
				if(json.has("status")){
					String status = json.getString("status");
					if(status.equalsIgnoreCase("error")){
						return false;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (URISyntaxException e) {
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
	        
	        // The offer is recorded only after the server accepts it, so the chance count read in
	        // onResume grows only on success.
	        RedeemManager.addOffer(context, offerItem, code);
	        return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The progress dialog is dismissed on both success and failure.
			progress.dismiss();
			if(result && context != null){
				Intent intent = new Intent(getApplicationContext(), RedeemCodeActivity.class);
				// The code reaches the next screen through the "code" extra.
				intent.putExtra("code", code);
				startActivity(intent);
			}else{
				ToastFactory.createToast(context, "Error redeeming offer", ToastFactory.TOAST_TYPE_ERROR);
			}
		}
	}

	private void initializeViews() {
		container = (LinearLayout) findViewById(R.id.layout_container);
		mainImage = (ImageView) findViewById(R.id.d_offer_des_image);
		offerText = (TextSwitcher) findViewById(R.id.d_offer_des_offer_text);
		offerDescription = (TextView) findViewById(R.id.d_offer_des_destext);
		offerLocationContainer = (LinearLayout) findViewById(R.id.d_offer_des_locations_container);
		merchantPhoneContainer =(LinearLayout) findViewById(R.id.d_offer_des_merchant_phone_container);
		merchantEmailContainer =(LinearLayout) findViewById(R.id.d_offer_des_merchant_email_container);
		merchantWebContainer =(LinearLayout) findViewById(R.id.d_offer_des_merchant_web_container);
		
		merchantAddress = (TextView) findViewById(R.id.d_offer_des_merchant_address);
		merchantPhone = (TextView) findViewById(R.id.d_offer_des_merchant_phone);
		merchantEmail = (TextView) findViewById(R.id.d_offer_des_merchant_email);
		merchantWeb = (TextView) findViewById(R.id.d_offer_des_merchant_web);
		
		redeem = (LinearLayout) findViewById(R.id.d_offer_redeem_parent);
	}
	
	/**
	 * Launch the Phone Dialler, or the call launcher when the number holds several numbers.
	 */
	private void launchPhone(String number){
		ContactItem contact = new ContactItem();
		contact.setName("Call");
		contact.setPhoneNumber(number);

		// With a single number the dialler opens directly; otherwise CallLauncher receives the
		// contact so the user can choose a number.
		if (contact.getOtherNumbers().length == 1) {

			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + number));
			startActivity(intent); 
		}else{
			Intent intent = new Intent(this, CallLauncher.class);		
			intent.putExtra("contact", contact);
			startActivity(intent);		 
		}
	}
	
	/**
	 * Open the URL in an external Browser.
	 */
	private void launchURL(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url.trim()));
		startActivity(browserIntent);
	}

	/**
	 * Open the default Email Client to send an email.
	 */
	private void launchEmail(String address) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { address });
		emailIntent.setType("text/plain");
		// The chooser lets the user pick which app sends the email, with the address prefilled.
		startActivity(Intent.createChooser(emailIntent, "Send an email ..."));
	}

	/**
	 * Opens the dialler, email client or browser for the clicked merchant detail.
	 */
	private android.view.View.OnClickListener clickLister = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only the three merchant containers register this listener, so no other ids arrive
			// here.
			switch(v.getId()){
			case R.id.d_offer_des_merchant_phone_container :
				launchPhone(offerItem.getPhone());
				break;
			case R.id.d_offer_des_merchant_email_container :
				launchEmail(offerItem.getEmail());
				break;
			case R.id.d_offer_des_merchant_web_container :
				launchURL(offerItem.getWeb());
				break;
			}
		}
	};
	
	/**
	 * Runs on the handler's thread, the main thread: posted first in onCreate, then again via
	 * postDelayed.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			switchOfferText();
			// Reposting itself keeps the cycle going every 2000 ms until onDestroy removes the
			// callback.
			handler.postDelayed(this, 2000);
		}
	};
	
	/**
	 * Show the next offer text, wrapping around at the end of the list.
	 */
	private void switchOfferText(){
		// For example, with 3 lines the indexes shown are 0, 1 and 2; then currentOffer reaches 3
		// and resets to 0.
		if(currentOffer == offerItem.getOfferList().size()){
			currentOffer = 0;
		}
		String offerString = offerItem.getOfferList().get(currentOffer);
		offerText.setText(offerString);
		currentOffer++;
	}
	
	/**
	 * Set the image height to 70% of the container width.
	 */
	private void setImageSize(){
		int wantedWidth = container.getWidth();
		// For example, a container width of 1000 px gives a height of 700 px.
		int  wantedHeight = (int) (wantedWidth*0.7);
	    ViewGroup.LayoutParams layoutParams = mainImage.getLayoutParams();
	    layoutParams.height =wantedHeight;
	    mainImage.setLayoutParams(layoutParams);
	    mainImage.requestLayout();
	}
	
	/**
	 * According to the locations root view, setup all the child views.
	 */
	private void setupOfferLocations(){
		for (int i = 0; i < offerItem.getOfferLocations().size(); i++) {
			DialogOfferLocation offerLocation = offerItem.getOfferLocations().get(i);
			// Inflated with no parent, then appended to the locations container at the end of the
			// iteration.
			View locationParent = getLayoutInflater().inflate(R.layout.d_offer_location_include,null);
			TextView locationName = (TextView) locationParent.findViewById(R.id.d_offer_location_name);
			locationName.setText(offerLocation.getName());
			
			LinearLayout divider = (LinearLayout) locationParent.findViewById(R.id.d_offer_location_divider);
			LinearLayout bottom = (LinearLayout) locationParent.findViewById(R.id.d_offer_location_bottom);
			LinearLayout phoneContainer = (LinearLayout) locationParent.findViewById(R.id.d_offer_location_phone_container);
			LinearLayout directionContainer = (LinearLayout) locationParent.findViewById(R.id.d_offer_location_directions_container);
			TextView phone = (TextView) locationParent.findViewById(R.id.d_offer_location_phone);
			

			// When a location has neither coordinates nor a phone, the divider and the whole
			// bottom action row are hidden.
			if(offerLocation.getLocation() == null && offerLocation.getPhone().equals("-") ){
				divider.setVisibility(View.GONE);
				bottom.setVisibility(View.GONE);
			}else{
				if(offerLocation.getPhone().equals("-")){
					phoneContainer.setVisibility(View.GONE);
				}else{
					phone.setText(offerLocation.getPhone());
					// The tag stores the list index, so the shared listeners can look up this
					// location when tapped.
					phoneContainer.setTag(i);
					phoneContainer.setOnClickListener(phoneClick);
				}
				
				if(offerLocation.getLocation() == null){
					directionContainer.setVisibility(View.GONE);
				}else{
					// The tag and listener are set only when a location exists, so directionClick
					// never reads a null location.
					directionContainer.setTag(i);
					directionContainer.setOnClickListener(directionClick);
				}
			}
			offerLocationContainer.addView(locationParent);
		}
	}
	
	private View.OnClickListener directionClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = (Integer) v.getTag();
			double lati = offerItem.getOfferLocations().get(id).getLocation().getLatitude();
			double longi = offerItem.getOfferLocations().get(id).getLocation().getLongitude();
			// Builds a directions request with the location as the destination, written as
			// latitude and longitude.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?f=w&daddr="+lati+","+longi ));
			startActivity(intent);
		}
	};

	private View.OnClickListener phoneClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = (Integer) v.getTag();
			launchPhone(offerItem.getOfferLocations().get(id).getPhone());
		}
	};
	
	@Override
	public void onStart() { 
		super.onStart();
		// Analytics start and stop are paired with onStart and onStop.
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
		// The offer lines repost themselves; they end with the screen.
		handler.removeCallbacks(runnable);
	}
	
}
