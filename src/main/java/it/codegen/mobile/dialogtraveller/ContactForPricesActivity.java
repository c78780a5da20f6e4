/*
 * Collects a guest's name, email and phone plus check-in date, nights, room options and room-1
 * occupancy, and sends them as a price request for one hotel. The date, nights and occupancy live
 * in the SearchDetailManager singleton. The dialogs and the PaxDialogActivity result write into
 * that singleton, and each then calls setFields to redraw from it, so the screen never holds its
 * own copy. request checks the contact fields and merges them into the singleton's pax JSON. It
 * sends the JSON URL-encoded in a GET URL from a worker thread. The outcome returns to the UI
 * thread through successHandler or errorHandler, which also clear the one-request-at-a-time flag.
 */
package it.codegen.mobile.dialogtraveller;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.format.Time;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.GetJason;
import it.codegen.mobile.dialogtraveller.util.SearchDetailManager;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ContactForPricesActivity extends SherlockActivity {

	private EditText userName;
	private EditText userEmail;
	private EditText userPhone;
	
	private TextView fromDateNumber;
	private TextView fromDateRest;
	private TextView fromDateDay;
	
	private TextView noOfNights;
	
	private Spinner roomType;
	private Spinner roomCat;
	private Spinner boardBasis;
	
	private LinearLayout container;
	
	private static final int FROM_DATE_PICKER	        				= 1;
	
	/**
	 * Set before the worker thread starts and cleared by either handler, so at most one request is
	 * in flight.
	 */
	private boolean isThreadRunning = false;
	private ProgressDialog progressDialog;
	private Handler successHandler, errorHandler;
	private String hotelName;
	private String hotelCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_price);
		
		userName 		= (EditText) findViewById(R.id.get_price_username);
		userEmail 		= (EditText) findViewById(R.id.get_price_email);
		userPhone 		= (EditText) findViewById(R.id.get_price_phonenumber);
		
		fromDateNumber = (TextView) findViewById(R.id.get_price_from_date_number);
		fromDateRest = (TextView) findViewById(R.id.get_price_from_date_ym);
		fromDateDay = (TextView) findViewById(R.id.get_price_from_date_day);
		
		noOfNights = (TextView) findViewById(R.id.get_price_night_text);
		
		roomType = (Spinner) findViewById(R.id.get_price_roomtype);
		roomCat = (Spinner) findViewById(R.id.get_price_roomcat);
		boardBasis = (Spinner) findViewById(R.id.get_price_bb);
		
		container = (LinearLayout) findViewById(R.id.container);
		
		hotelName = getIntent().getExtras().getString("hotel_name");
		hotelCode = getIntent().getExtras().getString("hotel_code");
		
		// Both handlers are created in onCreate on the main thread, so handleMessage runs there
		// and may touch dialogs and views that the worker thread must not.
		successHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				isThreadRunning = false;
				if (progressDialog != null)
					progressDialog.dismiss();
				
				final AlertDialog alertDialog = new AlertDialog.Builder(ContactForPricesActivity.this).create();
				alertDialog.setTitle("Request Sent!");
				alertDialog.setMessage(Constants.PRICE_REQUEST_SUCCESS_MESSAGE);
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The screen closes only after the user acknowledges success. An error
						// leaves the form open for a retry.
						finish();
					}
				});
				alertDialog.show();
			}
		};
		
		errorHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				isThreadRunning = false;
				if (progressDialog != null)
					progressDialog.dismiss();
				ToastFactory.createToast(getApplicationContext(), "Could not send the request!", ToastFactory.TOAST_TYPE_ERROR);
			}
		};
		
		noOfNights.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editNights();
			}
		});
		
		FontUtils.setCustomFont(container, getAssets());
		// The contact fields are pre-filled from the device, but the user can still change them
		// before sending.
		userEmail.setText(getEmailAddress());
		userPhone.setText(getPhoneNumber());
		setFields();
		
	}
	
	private String getEmailAddress(){
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(this).getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				String possibleEmail = account.name;
				return possibleEmail;
			}
		}
		return "";
	}
	
	private String getPhoneNumber() {
		
		TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		String mPhoneNumber = tMgr.getLine1Number();
		// getPreferences(0) is this activity's private preference file. Its "phonenumber" entry is
		// used only when the SIM reports no line number, and it defaults to "".
		SharedPreferences pref = getPreferences(0);
		if(mPhoneNumber != null && mPhoneNumber.length()>0) {
			return mPhoneNumber;
		} else {
			return pref.getString("phonenumber", "");
		}
	}
	
	private void setFields(){
		// The array is read by position: [0] goes to the day-number view, [1] to the view beside
		// it, and [2] to the day view.
		String [] fromdates = SearchDetailManager.INSTANCE.getFromDateString();
		fromDateNumber.setText(fromdates[0]);
		fromDateRest.setText(fromdates[1]);
		fromDateDay.setText(fromdates[2]);
		
		int nights = SearchDetailManager.INSTANCE.getNights();
		String nightsText;
		// Singular only for exactly 1. For example, 3 gives "3 Nights,".
		if(nights == 1){
			nightsText = "1 Night,";
		} else{
			nightsText = nights+" Nights,";
		}
		noOfNights.setText(nightsText);
		((TextView)findViewById(R.id.get_price_room1a)).setText(" "+SearchDetailManager.INSTANCE.getRoom(0).getAdultCount());
		((TextView)findViewById(R.id.get_price_room1c)).setText(" "+SearchDetailManager.INSTANCE.getRoom(0).getChildCount());
		((TextView)findViewById(R.id.get_price_room1i)).setText(" "+SearchDetailManager.INSTANCE.getRoom(0).getInfantCount());
	}
	
	private void editNights(){
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle("Edit nights:");
 
		final EditText input = new EditText(this);
		// The phone keypad offers mostly digits, but the text can still be anything, so
		// verifyNights parses and checks it.
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		alert.setView(input,10,0,10,0);
 
		alert.setButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String value = input.getText().toString();
				verifyNights(value);
			}
		});
 
		alert.setButton2("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			  }
			});
 
			alert.show();
	}
	
	private void verifyNights(final String nightString){
		try {
			// The from-date stays fixed and the to-date becomes from-date plus the nights. For
			// example, from the 10th with 3 nights gives the 13th. Zero, negative or unparsable
			// input shows the same toast and changes nothing.
			int nights = Integer.parseInt(nightString.trim());
			if(nights <= 0) ToastFactory.createToast(getApplicationContext(), "You have entered incorrect value!");
			else {
				GregorianCalendar toDate = new GregorianCalendar();
				toDate.setTime(SearchDetailManager.INSTANCE.getFromDate());
				toDate.add(GregorianCalendar.DATE, nights);
				
				SearchDetailManager.INSTANCE.setToDate(toDate.getTime());
				
				setFields();
			}
		} catch (Exception e) {
			ToastFactory.createToast(getApplicationContext(), "You have entered incorrect value!");
		}
	}
	
	public void editFromDate(View view){
		// With the legacy managed dialogs, onCreateDialog builds the picker once and
		// onPrepareDialog runs before every showing.
		showDialog(FROM_DATE_PICKER);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		DatePickerDialog dateDlg = null;
		GregorianCalendar cal = null;
		int iDay, iMonth, iYear;

		switch (id) {
		case FROM_DATE_PICKER:
			dateDlg = (DatePickerDialog)dialog;
			cal = new GregorianCalendar();
			// The picker is reset to the current from-date each time it opens. Calendar.MONTH is
			// zero-based, which is what updateDate expects.
			cal.setTime(SearchDetailManager.INSTANCE.getFromDate());
			iDay = cal.get(Calendar.DAY_OF_MONTH);
			iMonth = cal.get(Calendar.MONTH);
			iYear = cal.get(Calendar.YEAR);
			dateDlg.updateDate(iYear, iMonth, iDay);

			break;

		default:
			break;
		}
		super.onPrepareDialog(id, dialog, args);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case FROM_DATE_PICKER:
			final OnDateSetListener fromDateSetListener;

			fromDateSetListener = new OnDateSetListener() {
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					final Time chosenDate = new Time();
					// Time.set(day, month, year) gives midnight of that day. That matches the
					// midnight "today" used in verifyFromDate, so picking today passes.
					chosenDate.set(dayOfMonth, monthOfYear, year);

					long dtDob = chosenDate.toMillis(true);
					Date selDate = new Date();
					selDate.setTime(dtDob);
					verifyFromDate(selDate);
				}
			};

			// The starting date given here never reaches the user, because onPrepareDialog
			// overwrites it before every showing.
			DatePickerDialog discreteDp = new DatePickerDialog(this,
					fromDateSetListener, 2011, 0, 1);
			discreteDp.setMessage("Enter check in date:");

			dialog = discreteDp;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	private void verifyFromDate(Date selectedDate){
		GregorianCalendar now = new GregorianCalendar();
		Date today = new GregorianCalendar(now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.MONTH), now.get(GregorianCalendar.DATE)).getTime();
		// Compares against today's midnight, as the date picked is built at midnight: today is
		// a check-in.
		if(selectedDate.before(today)){
			ToastFactory.createToast(getApplicationContext(), "Sorry, cannot use this date!");
			return;
		}
		// cal is the day after the picked date, the earliest allowed to-date.
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(selectedDate);
		cal.add(GregorianCalendar.DATE, 1);
		// Keeps the to-date after the from-date by moving it to one day later when it falls on or
		// before the from-date's day. This changes the night count.
		if(SearchDetailManager.INSTANCE.getToDate().before(cal.getTime())){
			SearchDetailManager.INSTANCE.setToDate(cal.getTime());
		}
		// The from-date is stored only after the to-date has been pushed forward, so the pair is
		// never left with to before from.
		SearchDetailManager.INSTANCE.setFromDate(selectedDate);
		
		setFields();
	}
	
	public void launchPaxDialog(View view){
		Intent intent = new Intent(ContactForPricesActivity.this,PaxDialogActivity.class);
		// Request code 1 is the room number. onActivityResult passes it to setRoomData, which
		// subtracts 1 to address room index 0.
		intent.putExtra("id", 1);
		startActivityForResult(intent,1);	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks leave the room as it was.
		if(resultCode == RESULT_OK){
			setRoomData(requestCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void setRoomData(int roomNo, Intent data){
		Bundle bun = data.getExtras();
		// getInt yields 0 for any missing key, so an absent count adds no travellers.
		int adults = bun.getInt("adults");
		int childs = bun.getInt("childs");
		int infants = bun.getInt("infants");
		
		// The sizes fix the limits: at most 4 children and 2 infants can be read back. A larger
		// count from the dialog would index past these arrays.
		int [] childAges = new int [] {
				bun.getInt("childAge1"),
				bun.getInt("childAge2"),
				bun.getInt("childAge3"),
				bun.getInt("childAge4")
		};
		int [] infantAges = new int [] {
				bun.getInt("infantAge1"),
				bun.getInt("infantAge2")
		};
		
		// The room is emptied before refilling, so it ends with exactly the returned counts rather
		// than adding to the old ones.
		SearchDetailManager.INSTANCE.getRoom(roomNo-1).clearAdults();
		SearchDetailManager.INSTANCE.getRoom(roomNo-1).clearChilds();
		SearchDetailManager.INSTANCE.getRoom(roomNo-1).clearInfants();
		
		for (int i=0; i<adults; i++){
			// Adults carry no chosen age, so each one is stored with the same fixed age string.
			SearchDetailManager.INSTANCE.getRoom(roomNo-1).addAdult("25");
		}
		for (int i=0; i<childs; i++){
			SearchDetailManager.INSTANCE.getRoom(roomNo-1).addChild(""+childAges[i]);
		}
		
		for (int i=0; i<infants; i++){
			SearchDetailManager.INSTANCE.getRoom(roomNo-1).addInfant(""+infantAges[i]);
		}
		
		((TextView)findViewById(R.id.get_price_room1a)).setText(" "+SearchDetailManager.INSTANCE.getRoom(0).getAdultCount());
		((TextView)findViewById(R.id.get_price_room1c)).setText(" "+SearchDetailManager.INSTANCE.getRoom(0).getChildCount());
		((TextView)findViewById(R.id.get_price_room1i)).setText(" "+SearchDetailManager.INSTANCE.getRoom(0).getInfantCount());
		
	}
	
	public void close(View view){
		finish();
	}
	
	public void request(View view){
		if(verifyUserData()){
			try {
				// The contact fields and spinner choices are added to the occupancy JSON built by
				// the singleton. The whole object then becomes one query parameter.
				JSONObject paxJson = SearchDetailManager.INSTANCE.getPaxJSON();
				paxJson.put("name", userName.getText());
				paxJson.put("email", userEmail.getText());
				paxJson.put("phone", userPhone.getText());
				paxJson.put("room_type", roomType.getSelectedItem());
				paxJson.put("room_category", roomCat.getSelectedItem());
				paxJson.put("board_basis", boardBasis.getSelectedItem());
				paxJson.put("hotel_name", hotelName);
				paxJson.put("code", hotelCode);
				
				// Any earlier progress dialog is dismissed first so that repeated taps do not
				// stack dialogs.
				if (progressDialog != null)
					progressDialog.dismiss();
				progressDialog = ProgressDialog.show(ContactForPricesActivity.this, "", "Sending Request...");
				progressDialog.setCancelable(true);

				final String requestUrl = Constants.BASE_URL
						+ Constants.PRICE_REQUEST_URL 
						+ URLEncoder.encode(paxJson.toString());
				
				// Only one request runs at a time. A second tap while one is pending still shows a
				// new progress dialog, in place of the first, but starts no thread.
				if (!isThreadRunning) {
					isThreadRunning = true;
					new Thread(new Runnable() {
						@Override
						public void run() {
							GetJason loader = new GetJason();
							try {
								// Runs the network call off the UI thread. Only a response with
								// the status field equal to STATUS_SUCCESS counts as success. A
								// missing status, any other value, a non-JSON body or any
								// exception all go to errorHandler.
								String responseString = loader.getRemoteString(requestUrl);
								JSONObject responseJsonObject = new JSONObject(responseString);
								if(responseJsonObject.has(Constants.STATUS)){
									if(responseJsonObject.getString(Constants.STATUS).equals(Constants.STATUS_SUCCESS)){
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
					}).start();
				}					
			} catch (Exception e) {
				// Reached when building the JSON or URL fails before any thread starts, so the
				// flag is reset here.
				isThreadRunning = false;
				e.printStackTrace();
			}
		}
	}
	
	private boolean verifyUserData(){
		// Every field is checked without stopping at the first failure, so each empty field shows
		// its own error at once. Only blankness is checked, not format.
		boolean pass = true;
		
		if(userEmail.getText().toString().trim().length() == 0){
			userEmail.setError("Please enter your email");
			pass = false;
		}
		if(userName.getText().toString().trim().length() == 0){
			userName.setError("Please enter your name");
			pass = false;
		}
		if(userPhone.getText().toString().trim().length() == 0){
			userPhone.setError("Please enter your phone number");
			pass = false;
		}
		
		return pass;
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
}
