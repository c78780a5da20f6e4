/*
 * Shows a booking's terms, read from a bundled HTML asset, with its price summary, and once the
 * user ticks the terms box sends the booking to a remote server on a background thread. onCreate
 * parses the intent's JSON extras, fills the price box, puts a Continue button in the action bar
 * and builds two Handlers. handleBook checks the box, then proceedBooking picks a mode from the
 * price JSON's "availability" and "onrequest" flags. sendRequest swaps the price and terms panels
 * for a progress panel and starts the fetch. The worker thread posts the response to
 * successHandler or errorHandler, with the mode id (0, 1 or 2) as the message's what, and those
 * handlers fill the progress panel or open a payment URL.
 */
package it.codegen.mobile.dialogtraveller;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;

import it.codegen.mobile.dialogtraveller.util.BookingsManager;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.GetJason;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsActivity extends SherlockActivity{
	private TextView termsText;
	private CheckBox termsCheck;
	private LinearLayout container;
	/**
	 * Booking data from the "request" extra; it is sent as the URL-encoded data parameter in every
	 * mode.
	 */
	private JSONObject request;
	/**
	 * Parsed from the "resultJSONString" extra: its "price", "tax" and "totalPrice" strings are
	 * shown and later parsed for analytics, and its "availability" and "onrequest" flags choose
	 * the booking mode.
	 */
	private JSONObject priceRequest;
	/**
	 * Both handlers receive the mode id as what: 1 means payment, 0 means a booking without
	 * payment after the user declined, 2 means not available and not on-request.
	 */
	private Handler successHandler;
	private Handler errorHandler;
	private String hotelName;
	/**
	 * Static, so it outlives this activity; this class sets it to true and never resets it.
	 */
	public static boolean isBookingStarted=false;
	private LinearLayout progressContainer;
	private LinearLayout priceContainer;
	private LinearLayout termsContainer;
	public void onCreate( Bundle savedInstanceState ){
		
	     super.onCreate(savedInstanceState);
	     setContentView(R.layout.terms_preview);
	     termsText=(TextView)findViewById(R.id.terms_text);
	     
	     termsCheck=(CheckBox)findViewById(R.id.terms_check);
	     container=(LinearLayout)findViewById(R.id.tax_container);
	     priceContainer=(LinearLayout)findViewById(R.id.booking_price_container);
	     termsContainer=(LinearLayout)findViewById(R.id.booking_terms_container);
	     progressContainer=(LinearLayout)findViewById(R.id.booking_progress_container);
	     	     
	     // Any missing extra, bad JSON or asset failure lands in the catch, which only shows a
	     // toast; onCreate then goes on to build the button and handlers, and any field after the
	     // failing step stays null.
	     try{
		     hotelName=getIntent().getExtras().getString("name");
		     getSupportActionBar().setTitle(hotelName);
		     request=new JSONObject(getIntent().getExtras().getString("request"));
		     
		     priceRequest=new JSONObject(getIntent().getExtras().getString("resultJSONString"));
		     
		     InputStream is = getAssets().open("terms.html");
		     // The "\\A" delimiter matches only at the start of input, so next() returns the whole
		     // asset as one token; an empty asset has no token and gives "".
		     Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
		     String s1=s.hasNext() ? s.next() : "";
		     
		     termsText.setText(Html.fromHtml(s1));
		     setupPriceBox(priceRequest);
	     }
	     catch(Exception e){
	    	 e.printStackTrace();
	    	 ToastFactory.createToast(getApplicationContext(),"Sorry! an error occurred!",ToastFactory.TOAST_TYPE_ERROR);
	     }
			
		 // Inflated with no parent because setupActionBar adds it to the custom action bar view.
		 LinearLayout buttonView = (LinearLayout) getLayoutInflater().inflate( R.layout.book_button_include  , null );
		 Button mButton= (Button)buttonView.findViewById(R.id.hotel_description_book_button);
		 mButton.setText("Continue");
		 setupActionBar(buttonView);

	     // Created here on the UI thread, so messages sent from the worker thread are handled on
	     // the UI thread, where the views may be changed.
	     successHandler=new Handler(){
	    	 public void handleMessage(Message mess){
	    		 
	    		 // Runs first for every success message, whichever mode it carries.
	    		 addTransactionToAnalytics();
	    		 // Mode 0: the BookingID is shown in bold through Html.fromHtml; if the response
	    		 // has no BookingID, the message without a reference number is used instead.
	    		 if(mess.what==0){
	    			 String displayMessage="";
	    			 try{
	    				 JSONObject resultJSON=new JSONObject((String)mess.obj);
	    				 
	    				 displayMessage="Your booking request has been noted. " +
	    	    					"We will contact you shortly. The reference number for " +
	    	    							"your booking is : <b>"+resultJSON.getString("BookingID")+"</b>. " +
	    	    									"please check your email for more information.";
	    				 
	    				 
	    			 }
	    			 catch ( Exception e){
	    				 e.printStackTrace();
	    				 displayMessage="Your booking request has been noted. " +
	    	    					"We will contact you shortly. please check your email for more information.";
	    			 }
	    			 TextView progressHeader=(TextView) findViewById(R.id.booking_progress_header);
	    			 progressHeader.setText("Success");
	    			 ProgressBar progressBar=(ProgressBar) findViewById(R.id.booking_progress);
	    			 progressBar.setVisibility(View.GONE);
	    			 TextView progressText=(TextView)findViewById(R.id.booking_progress_text);
	    			 progressText.setText(Html.fromHtml(displayMessage));
	    			 LinearLayout helpBox=(LinearLayout)findViewById(R.id.booking_contact_container);
	    			 helpBox.setVisibility(LinearLayout.VISIBLE);
	    			 
	    			 FontUtils.setCustomFont(progressContainer,getAssets());
	    			 
	    			 
	    			 
	    		 }
	    		 else if(mess.what==1){
	    			 // Mode 1: the response's PaymentURL is opened with ACTION_VIEW, and this
	    			 // activity returns RESULT_OK and closes; a missing or bad URL shows the error
	    			 // panel instead.
	    			 try{
	    				 JSONObject resultJSON=new JSONObject((String)mess.obj);
	    				 String redirectURL=resultJSON.getString("PaymentURL");
	    				 Intent i = new Intent(Intent.ACTION_VIEW);
	    				 i.setData(Uri.parse(redirectURL));
	    				 startActivity(i);
	    				 setResult(RESULT_OK,new Intent());
	    				 finish();
	    				 
	    			 }
	    			 catch(Exception e){
	    				 String displayMessage="Sorry!, an error occurred!";
	    				 e.printStackTrace();
	    				 TextView progressHeader=(TextView) findViewById(R.id.booking_progress_header);
		    			 progressHeader.setText("Error!");
		    			 ProgressBar progressBar=(ProgressBar) findViewById(R.id.booking_progress);
		    			 progressBar.setVisibility(View.GONE);
		    			 TextView progressText=(TextView)findViewById(R.id.booking_progress_text);
		    			 progressText.setText(Html.fromHtml(displayMessage));
		    			 LinearLayout helpBox=(LinearLayout)findViewById(R.id.booking_contact_container);
		    			 helpBox.setVisibility(LinearLayout.VISIBLE);
		    			 FontUtils.setCustomFont(progressContainer,getAssets());
	    			 }
	    		 
	    		 }else if(mess.what==2){
	    			 // Mode 2 shows the same panel as mode 0, with an added notice that the
	    			 // booking is on-request.
	    			 String displayMessage="";
	    			 try{
	    				 JSONObject resultJSON=new JSONObject((String)mess.obj);
	    				 
	    				 displayMessage="Please consider that this is an on-request booking. " +
	    	    					"Your booking request has been noted. " +
	    	    					"We will contact you shortly. The reference number for " +
	    	    							"your booking is : <b>"+resultJSON.getString("BookingID")+"</b>. " +
	    	    									"please check your email for more information or contact us";
	    				 
	    				 
	    			 }
	    			 catch ( Exception e){
	    				 e.printStackTrace();
	    				 displayMessage="Your booking request has been noted. " +
	    	    					"We will contact you shortly. please check your email for more information.";
	    			 }
	    			 TextView progressHeader=(TextView) findViewById(R.id.booking_progress_header);
	    			 progressHeader.setText("Success");
	    			 ProgressBar progressBar=(ProgressBar) findViewById(R.id.booking_progress);
	    			 progressBar.setVisibility(View.GONE);
	    			 TextView progressText=(TextView)findViewById(R.id.booking_progress_text);
	    			 progressText.setText(Html.fromHtml(displayMessage));
	    			 LinearLayout helpBox=(LinearLayout)findViewById(R.id.booking_contact_container);
	    			 helpBox.setVisibility(LinearLayout.VISIBLE);
	    			 
	    			 FontUtils.setCustomFont(progressContainer,getAssets());
	    		 }
	    	 }
	     };
	     
	     // mess.obj is null when the worker sent an empty message, which happens when the response
	     // had no status key or the fetch or parse threw.
	     errorHandler=new Handler(){
	    	 public void handleMessage(Message mess){
	    		 // Only mode 0 tries to show a reference number; modes 1 and 2 always show the
	    		 // plain error text.
	    		 if(mess.what==0){
	    			 String refNumber="";
	    			 
	    			 if(mess.obj!=null){
	    				 try{
	    					 JSONObject errorJSON=new JSONObject((String)mess.obj);
	    					 
	    					 // The id is compared after trimming: " -1 " gives no reference, while
	    					 // "4711" appends " Your reference number is : <b>4711</b>".
	    					 if(!errorJSON.getString("BookingID").trim().equals("-1")){
	    						 refNumber=" Your reference number is : <b>"+errorJSON.getString("BookingID")+"</b>";
	    					 }
	    					  
	    				 }
	    				 catch(Exception e){
	    					 e.printStackTrace();
	    					 refNumber="";
	    				 }
	    			 	
	    			 }
	    			 
	    			 String errorString="Sorry an error occurred!"+refNumber;
	    			 
	    			 TextView progressHeader=(TextView) findViewById(R.id.booking_progress_header);
	    			 progressHeader.setText("Error!");
	    			 ProgressBar progressBar=(ProgressBar) findViewById(R.id.booking_progress);
	    			 progressBar.setVisibility(View.GONE);
	    			 TextView progressText=(TextView)findViewById(R.id.booking_progress_text);
	    			 progressText.setText(Html.fromHtml(errorString));
	    			 LinearLayout helpBox=(LinearLayout)findViewById(R.id.booking_contact_container);
	    			 helpBox.setVisibility(LinearLayout.VISIBLE);
	    			 FontUtils.setCustomFont(progressContainer,getAssets());
	    		 }else if(mess.what==1||mess.what==2){
	    			 String errorString = "Sorry an error occurred!";
	    			 
	    			 TextView progressHeader=(TextView) findViewById(R.id.booking_progress_header);
	    			 progressHeader.setText("Error!");
	    			 ProgressBar progressBar=(ProgressBar) findViewById(R.id.booking_progress);
	    			 progressBar.setVisibility(View.GONE);
	    			 TextView progressText=(TextView) findViewById(R.id.booking_progress_text);
	    			 progressText.setText(Html.fromHtml(errorString));
	    			 LinearLayout helpBox=(LinearLayout)findViewById(R.id.booking_contact_container);
	    			 helpBox.setVisibility(LinearLayout.VISIBLE);
	    			 FontUtils.setCustomFont(progressContainer,getAssets());
	    		 }
	    			 }
	     };
	     
	     FontUtils.setCustomFont(container,getAssets());
	 }
	
	/**
	 * Called with the clicked view; nothing is sent until the terms box is ticked.
	 */
	public void handleBook(View v){
		if(termsCheck.isChecked()){
			proceedBooking();
			
		}else{
			ToastFactory.createToast(getApplicationContext(),"Before you proceed, please confirm that you have read and understood the terms and conditions.");
		}
	}
	/**
	 * getString throws JSONException if "price", "tax" or "totalPrice" is missing, and onCreate's
	 * catch takes it; the date and room summaries come straight from intent extras.
	 */
	private void setupPriceBox(JSONObject priceResult) throws JSONException{
		TextView priceText=(TextView)findViewById(R.id.booking_box_price);
		priceText.setText(priceResult.getString("price"));
		TextView taxText=(TextView)findViewById(R.id.booking_box_tax);
		taxText.setText(priceResult.getString("tax"));
		TextView totalText=(TextView)findViewById(R.id.booking_box_total);
		totalText.setText(priceResult.getString("totalPrice"));
		
		TextView dateSummery=(TextView)findViewById(R.id.booking_box_daterange);
		dateSummery.setText(this.getIntent().getExtras().getString("dateSummery"));
		
		TextView roomSummery=(TextView)findViewById(R.id.booking_box_summery);
		roomSummery.setText(this.getIntent().getExtras().getString("roomSummery"));
		
	}
	private void proceedBooking(){
		// Set before any request, so it stays true even if the user later cancels the dialog or
		// the request fails.
		isBookingStarted=true;
		boolean isOnRequestPayment=false;
		try{
			// "onrequest" is optional and counts as false when absent.
			if(priceRequest.has("onrequest"))
				isOnRequestPayment=priceRequest.getBoolean("onrequest");
			// "availability" is checked first, so an available booking takes the payment path
			// whatever "onrequest" says; a missing "availability" throws, and the catch below
			// closes the activity.
			if(priceRequest.getBoolean("availability")){
				//Online payment.
				String urlSuffix="payment=true&data="+URLEncoder.encode(request.toString());
				
				// Mode 1: the success handler then expects a PaymentURL.
				sendRequest(urlSuffix,1);
				
				
			}
			else if(isOnRequestPayment){
				//Not available, ask the user whether to pay for the on-request items.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Some of the items in your booking are on-request. " +
						"Would you still like to make the payment?")
						.setTitle("Proceed to payment");
				// "Yes" sends exactly what the available case sends, with payment=true and mode 1.
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						String urlSuffix="payment=true&data="+URLEncoder.encode(request.toString());
						sendRequest(urlSuffix,1);
					}
					
				});
				// "No" books without payment, as mode 0, so success shows the booking reference.
				builder.setNeutralButton("No", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//On-Request Booking
						String urlSuffix="payment=false&data="+URLEncoder.encode(request.toString());
						sendRequest(urlSuffix,0);
						
					}
				});
				// "Cancel" sends nothing; the terms screen stays as it is.
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			
			}else{
				// Mode 2: neither available nor on-request, so the booking is sent without
				// payment.
				String urlSuffix="payment=false&data="+URLEncoder.encode(request.toString());
				sendRequest(urlSuffix,2);
				
				//On-Request Booking
				
			}
			
		}catch(Exception e){
			e.printStackTrace();
			ToastFactory.createToast(getApplicationContext(),"Sorry! an error occurred!",ToastFactory.TOAST_TYPE_ERROR);
			finish();
		}
		
		
	}
	/**
	 * The UI is switched to the progress panel on the calling thread before the worker starts; id
	 * is passed back unchanged as the message's what.
	 */
	private void sendRequest(String urlSuffix,final int id){
		final String urlString=Constants.BASE_URL+Constants.BOOKING_URL+urlSuffix;
		priceContainer.setVisibility(LinearLayout.GONE);
		termsContainer.setVisibility(LinearLayout.GONE);
		progressContainer.setVisibility(LinearLayout.VISIBLE);
		container.setBackgroundResource(R.drawable.gradient);
		FontUtils.setCustomFont(progressContainer,getAssets());
		// Hides the custom action bar view, and with it the Continue button that setupActionBar
		// placed there.
		getSupportActionBar().setDisplayShowCustomEnabled(false);
		final GetJason loader=new GetJason();
		Thread remoteJasonThread=new Thread(new Runnable(){

			@Override
			public void run() {
				try{
					String responseString=loader.getRemoteString(urlString, 120000);	
					
					JSONObject responseJsonObject=new JSONObject(responseString);
					// A response is routed by its status value only when the key exists; otherwise
					// the else branch below applies.
					if(responseJsonObject.has(Constants.STATUS)){
						Message msg=new Message();
						msg.obj=responseJsonObject.toString();
						msg.what=id;
						// Only on success with a BookingID is the id stored through
						// BookingsManager; if getLong fails, the inner catch swallows it and the
						// success message is still sent.
						if(responseJsonObject.getString(Constants.STATUS).equals(Constants.STATUS_SUCCESS)){
							//update booking id as modified.
							//add booking id to list.
							try{
								if(responseJsonObject.has("BookingID")){
									BookingsManager.addBookingId(getBaseContext(), responseJsonObject.getLong("BookingID"));
									BookingsManager.setModified(getBaseContext(), true);
									BookingsManager.setUpdated(getBaseContext(), false);
								}
							}catch(Exception e){
								e.printStackTrace();
							}
							
							// msg.obj holds the response re-serialized as a string, which the
							// handlers parse again.
							successHandler.sendMessage(msg);
						}else{
							errorHandler.sendMessage(msg);
						}
					}else{
						// A response without a status key, or an exception from fetching or
						// parsing, goes to errorHandler as an empty message with what=id.
						errorHandler.sendEmptyMessage(id);
					}
					
					
				}catch(Exception e){
					e.printStackTrace();
					errorHandler.sendEmptyMessage(id);
				}
				
			}
		});
	remoteJasonThread.start();
	}
	
	
	/**
	 * Opens a chooser for any app that handles ACTION_SEND, with only the support address and
	 * plain-text type set.
	 */
	public void handleEmail(View v){
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		  emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {Constants.SUPPORT_EMAIL});

		  emailIntent.setType("text/plain");

		  startActivity(Intent.createChooser(emailIntent, "Send an email ..."));
		
	}
	/**
	 * ACTION_DIAL only opens the dialer with the number filled in; the user still has to place the
	 * call.
	 */
	public void handleCall(View v){
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:"+Constants.SUPPORT_PHONE));
		startActivity(intent);
		
	}
	/**
	 * Static accessor, so other classes can read the flag without an instance.
	 */
	public static boolean isBookingStarted(){
		return isBookingStarted;
	}
	
	/**
	 * Display.getSize is available only from API 13; the SDK check below guards it, and older
	 * devices use getWidth.
	 */
	@SuppressLint("NewApi")
	private void setupActionBar(final LinearLayout button){
		Display display=getWindowManager().getDefaultDisplay();
		int displayWidth=0;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2){  
            Point size=new Point();  
            display.getSize(size);
            displayWidth=size.x;
        }else{
            displayWidth=display.getWidth(); // deprecated  
        }
		// The title area takes 65% of the screen width, rounded up: a width of 481 gives
		// ceil(312.65) = 313.
		int layoutWidth=(int)Math.ceil(displayWidth*0.65);
		/**
		 * add button
		 */
		
		View acbView=getLayoutInflater().inflate(R.layout.actionbar_with_button, null);
		RelativeLayout titlecontainer=(RelativeLayout)acbView.findViewById(R.id.acb_title_text_container);
		
		// The layout params are changed in place; the new width applies when the view is next laid
		// out.
		ViewGroup.LayoutParams parameters=titlecontainer.getLayoutParams();
		parameters.width=layoutWidth;
		
		View slidebtn=titlecontainer.findViewById(R.id.acb_slide_button);
		slidebtn.setVisibility(View.GONE);
		
		View splitter=titlecontainer.findViewById(R.id.acb_splitter);
		splitter.setVisibility(View.GONE);
		
		LinearLayout buttonContainer=(LinearLayout)acbView.findViewById(R.id.acb_button_container);
		
		// The Continue button is placed to the right of the narrowed title area.
		buttonContainer.addView(button);
		
		TextView title=(TextView)titlecontainer.findViewById(R.id.acb_title_text);
		title.setText(getSupportActionBar().getTitle());
		
		FontUtils.setCustomFont(titlecontainer, getAssets());
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		//always hide the title text.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(acbView);	
		/**
		 * to set the button size.
		 */
		button.post(new Runnable(){
			@Override
			public void run() {
				// Posted to run after layout, since the action bar height is known only then; the
				// button is then made as tall as the bar.
				ViewGroup.LayoutParams buttonLayoutParameters=button.getLayoutParams();
				buttonLayoutParameters.height=getSupportActionBar().getHeight();
				button.setLayoutParams(buttonLayoutParameters);
				
			}
			
		});
	}
	/**
	 * Sends a Google Analytics transaction for the booking; any failure, such as a price that
	 * doesn't parse, is caught here and the transaction is dropped.
	 */
	private void addTransactionToAnalytics(){
		try{
			// The price fields arrive as text with a "$" sign, which is stripped before parsing. A
			// non-numeric value throws NumberFormatException, which the catch below takes, so the
			// transaction is then not sent.
			String costStr=priceRequest.getString("price").replaceAll("\\$", "");
			String taxStr=priceRequest.getString("tax").replaceAll("\\$", "");
			String priceStr=priceRequest.getString("totalPrice").replaceAll("\\$", "");
			
			// The transaction id is a random id with the current time in milliseconds appended.
			// This keeps bookings from different devices, and repeated ones, distinct.
			String id=UUID.randomUUID().toString()+new Date().getTime();
			
			// Example: "$12.50" becomes "12.50", which parses to 12.5.
			double cost=Double.valueOf(costStr);
			double tax=Double.valueOf(taxStr);
			double price=Double.valueOf(priceStr);
			String hotelSysCode=hotelName;//can be same as hotelName.
			
			// Amounts are in micros and cast to long, which truncates: a cost of 12.5 gives
			// 12500000. The transaction's revenue uses "price", while the single item uses
			// "totalPrice".
			Transaction myTrans = new Transaction.Builder(id,(long) (1e6 * (cost)))
			  .setAffiliation("Dialog Traveller")
			  .setTotalTaxInMicros((long)( tax * 1e6 ))
			  .setShippingCostInMicros(0)
			  .setCurrencyCode("USD")
			  .build();
			
			// The hotel name serves as both SKU and item name, with a quantity of 1.
			myTrans.addItem(new Transaction.Item.Builder(hotelSysCode,hotelName,(long) (1e6 * (price)),1).setProductCategory("Accomodation").build());
			
			Tracker myTracker = EasyTracker.getTracker(); 
			myTracker.sendTransaction(myTrans);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
}
