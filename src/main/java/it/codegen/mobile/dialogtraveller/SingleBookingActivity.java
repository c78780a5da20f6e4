/*
 * Collects the lead guest's details and passes on a booking request to the terms screen. onCreate
 * reads the hotel request and price reply from the extras, shows a summary derived from them and
 * prefills fields from the stored user. Typing in country or city starts a SmartKeyLoaderTask
 * whose suggestions come back through the UserDataInterface callbacks. handleBook checks the
 * required fields and starts a SmartKeyFinalizeTask whose codes arrive in updateCodesFinal; only
 * with both codes is the request built and TermsActivity started. On return, TermsActivity's
 * static flag decides whether this screen closes.
 */
package it.codegen.mobile.dialogtraveller;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

import it.codegen.mobile.dialogtraveller.objects.User;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.SmartKeyFinalizeTask;
import it.codegen.mobile.dialogtraveller.util.SmartKeyLoaderTask;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;
import it.codegen.mobile.dialogtraveller.util.UserManager;
import it.codegen.mobile.dialogtraveller.view.UserDataInterface;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The lead guest's details for the hotel chosen on HotelDescriptionActivity (or a bookings list):
 * it reads the extras "name", "requestJSONString" ({"hotel":{...}} as sent to GetTax),
 * "resultJSONString" (the GetTax reply) and "summery" (room and board basis). Country and city are
 * looked up as typed; Continue settles their codes and opens TermsActivity with the booking
 * request, which is the hotel request plus the guest as "user". It finishes once the booking has
 * started.
 */
public class SingleBookingActivity extends SherlockActivity implements UserDataInterface {

	private Spinner titleSpinner;
	private EditText firstName, lastName, email, phone, address, postalCode;
	private AutoCompleteTextView country, city;
	private View progress, continueButton;

	/**
	 * dateSummery is built in showSummery and roomSummery may be extended there; both are passed
	 * on unchanged to TermsActivity.
	 */
	private String hotelName, requestJSONString, resultJSONString, roomSummery, dateSummery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_booking);

		titleSpinner = (Spinner) findViewById(R.id.single_booking_title);
		firstName = (EditText) findViewById(R.id.single_booking_first_name);
		lastName = (EditText) findViewById(R.id.single_booking_last_name);
		email = (EditText) findViewById(R.id.single_booking_email);
		phone = (EditText) findViewById(R.id.single_booking_phone);
		address = (EditText) findViewById(R.id.single_booking_address);
		country = (AutoCompleteTextView) findViewById(R.id.single_booking_country);
		city = (AutoCompleteTextView) findViewById(R.id.single_booking_city);
		postalCode = (EditText) findViewById(R.id.single_booking_postal_code);
		progress = findViewById(R.id.single_booking_progress);
		continueButton = findViewById(R.id.single_booking_continue);

		Bundle extras = getIntent().getExtras();
		// The extras bundle is read without a null check; name is also the action bar title.
		hotelName = extras.getString("name");
		requestJSONString = extras.getString("requestJSONString");
		resultJSONString = extras.getString("resultJSONString");
		roomSummery = extras.getString("summery");
		getSupportActionBar().setTitle(hotelName);

		// The summary is built before the form so dateSummery and roomSummery are ready for
		// updateCodesFinal.
		showSummery();
		// Called before the watchers are added, so prefilled country and city text does not start
		// a suggestion lookup.
		fillFromUser();
		country.addTextChangedListener(new SmartKeyWatcher(country, Constants.SMART_KEY_TYPE_COUNTRY));
		city.addTextChangedListener(new SmartKeyWatcher(city, Constants.SMART_KEY_TYPE_CITY));
		FontUtils.setCustomFont(findViewById(R.id.single_booking_container), getAssets());
	}

	/**
	 * The hotel, room, dates and total of the booking, from the extras.
	 */
	private void showSummery() {
		// Both start empty so a parse failure leaves blank summary text instead of null.
		dateSummery = "";
		String guests = "";
		try {
			JSONObject hotel = new JSONObject(requestJSONString).getJSONObject("hotel");
			// fromDate is parsed as month/day/year and shown as day, short month name, year.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
			SimpleDateFormat display = new SimpleDateFormat("dd MMM yyyy");
			Calendar date = Calendar.getInstance();
			date.setTime(sdf.parse(hotel.getString("fromDate")));
			int nights = hotel.getInt("nights");
			String from = display.format(date.getTime());
			// Check-out is check-in plus nights, and Calendar rolls over month and year ends; e.g.
			// 3 nights from the 30th of a 31-day month ends on the 2nd.
			date.add(Calendar.DATE, nights);
			dateSummery = from + " - " + display.format(date.getTime()) + ", " + plural(nights, "night");

			JSONArray rooms = hotel.getJSONArray("rooms");
			int adults = 0, children = 0;
			// Counts are summed across all rooms; e.g. rooms of 2 adults + 1 child and 1 adult + 0
			// children give "2 rooms, 3 adults, 1 child".
			for (int i = 0; i < rooms.length(); i++) {
				adults += rooms.getJSONObject(i).getJSONObject("adults").getInt("count");
				children += rooms.getJSONObject(i).getJSONObject("childs").getInt("count");
			}
			// The children part is left out when the total is 0.
			guests = plural(rooms.length(), "room") + ", " + plural(adults, "adult") + (children > 0 ? ", " + plural(children, "child") : "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without a summary extra the guest count is the whole text; otherwise it is appended in
		// brackets unless parsing failed and left it empty.
		if (roomSummery == null)
			roomSummery = guests;
		else if (guests.length() > 0)
			roomSummery = roomSummery + " (" + guests + ")";

		((TextView) findViewById(R.id.single_booking_hotel)).setText(hotelName);
		((TextView) findViewById(R.id.single_booking_rooms)).setText(roomSummery);
		((TextView) findViewById(R.id.single_booking_dates)).setText(dateSummery);
		// Parsed separately so a bad price reply does not blank the rest of the summary.
		try {
			((TextView) findViewById(R.id.single_booking_price)).setText("Total: " + new JSONObject(resultJSONString).getString("totalPrice"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String plural(int count, String word) {
		// Only "child" has an irregular plural; e.g. (1, "room") gives "1 room", (0, "adult")
		// gives "0 adults", (2, "child") gives "2 children".
		return count + " " + (count == 1 ? word : word.equals("child") ? "children" : word + "s");
	}

	/**
	 * Starts the form with what the signed-in user's profile holds.
	 */
	private void fillFromUser() {
		// No signed-in user leaves the form as the layout has it.
		User user = UserManager.getUser(this);
		if (user == null)
			return;
		if (user.getTitle() != null) {
			for (int i = 0; i < titleSpinner.getCount(); i++) {
				// Titles compare without dots, spaces at the ends or case, so "Mr." matches "MR";
				// every match is applied, so the last one wins.
				if (titleSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(user.getTitle().replace(".", "").trim()))
					titleSpinner.setSelection(i);
			}
		}
		// Null profile values leave the field's current text in place.
		setIfKnown(firstName, user.getFirstName());
		setIfKnown(lastName, user.getLastName());
		setIfKnown(email, user.getEmail());
		setIfKnown(phone, user.getPhone());
		setIfKnown(address, user.getStreetAddress());
		setIfKnown(country, user.getCountry());
		setIfKnown(city, user.getCity());
		setIfKnown(postalCode, user.getPostalCode());
	}

	private static void setIfKnown(EditText field, String value) {
		if (value != null)
			field.setText(value);
	}

	/**
	 * Asks SmartKeyProcessor for the names that fit the text typed into a country or city field.
	 */
	private class SmartKeyWatcher implements TextWatcher {
		/**
		 * The field this watcher listens to, for the completion check and for nothing else.
		 */
		private AutoCompleteTextView field;
		/**
		 * Passed to SmartKeyLoaderTask to choose a country or a city lookup.
		 */
		private String type;

		SmartKeyWatcher(AutoCompleteTextView field, String type) {
			this.field = field;
			this.type = type;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Not for the text of a suggestion just picked.
			if (!field.isPerformingCompletion() && s.toString().trim().length() > 0)
				new SmartKeyLoaderTask(SingleBookingActivity.this, type).execute(s.toString().trim());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	/**
	 * SmartKeyLoaderTask passes the names first, then the codes.
	 */
	@Override
	public void updateCountryList(String[] names, String[] codes) {
		// Codes are not kept here; the codes used in the request come from SmartKeyFinalizeTask on
		// Continue.
		showSuggestions(country, names);
	}

	@Override
	public void updateCityList(String[] names, String[] codes) {
		showSuggestions(city, names);
	}

	private void showSuggestions(AutoCompleteTextView field, String[] names) {
		field.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, names));
		// Results arrive after the user may have moved on, so the dropdown opens only with names
		// to show, focus still in the field and the activity not closing.
		if (names.length > 0 && field.hasFocus() && !isFinishing())
			field.showDropDown();
	}

	/**
	 * Continue: once the required details are given, the country and city codes are looked up.
	 */
	public void handleBook(View v) {
		// Address and postal code are optional; the first empty required field is named by its
		// hint in lower case and gets the focus.
		EditText[] required = { firstName, lastName, email, phone, country, city };
		for (EditText field : required) {
			if (field.getText().toString().trim().length() == 0) {
				ToastFactory.createToast(getApplicationContext(), "Please enter the " + field.getHint().toString().toLowerCase() + " of the lead guest");
				field.requestFocus();
				return;
			}
		}
		// The button stays disabled until updateCodesFinal, so only one code lookup runs at a
		// time.
		progress.setVisibility(View.VISIBLE);
		continueButton.setEnabled(false);
		// Country first, then city, matching indexes 0 and 1 that updateCodesFinal reads.
		new SmartKeyFinalizeTask(this).execute(country.getText().toString().trim(), city.getText().toString().trim());
	}

	/**
	 * The country code and the city code of the names given, either null when not found.
	 */
	public void updateCodesFinal(String[] codes) {
		progress.setVisibility(View.GONE);
		continueButton.setEnabled(true);
		// When both codes are missing, the country field is reported first.
		if (codes[0] == null || codes[1] == null) {
			AutoCompleteTextView field = codes[0] == null ? country : city;
			ToastFactory.createToast(getApplicationContext(), "Please choose a " + field.getHint().toString().toLowerCase() + " from the list", ToastFactory.TOAST_TYPE_ERROR);
			field.requestFocus();
			return;
		}
		try {
			Intent intent = new Intent(this, TermsActivity.class);
			intent.putExtra("name", hotelName);
			intent.putExtra("request", getBookingRequest(codes[0], codes[1]).toString());
			intent.putExtra("resultJSONString", resultJSONString);
			intent.putExtra("dateSummery", dateSummery);
			intent.putExtra("roomSummery", roomSummery);
			// Request code 0; onActivityResult decides by the booking flag, not by this code.
			startActivityForResult(intent, 0);
		} catch (Exception e) {
			e.printStackTrace();
			ToastFactory.createToast(getApplicationContext(), "Sorry! an error occurred!", ToastFactory.TOAST_TYPE_ERROR);
		}
	}

	/**
	 * {"hotel":{...}, "user":{the lead guest, with the signed-in user's id}}, sent to ProcessBooking.
	 */
	private JSONObject getBookingRequest(String countryCode, String cityCode) throws Exception {
		// The stored hotel request is parsed afresh on each attempt, so a retry does not carry a
		// guest from an earlier one.
		JSONObject request = new JSONObject(requestJSONString);
		JSONObject guest = new JSONObject();
		User user = UserManager.getUser(this);
		if (user != null)
			guest.put("userId", user.getUserId());
		guest.put("title", titleSpinner.getSelectedItem().toString());
		// Constants.titleLogic2 is indexed by the spinner position, so it needs an entry for each
		// title in the spinner.
		guest.put("gender", String.valueOf(Constants.titleLogic2[titleSpinner.getSelectedItemPosition()]));
		guest.put("firstName", firstName.getText().toString().trim());
		guest.put("lastName", lastName.getText().toString().trim());
		guest.put("email", email.getText().toString().trim());
		guest.put("phone", phone.getText().toString().trim());
		guest.put("streetAddress", address.getText().toString().trim());
		guest.put("city", city.getText().toString().trim());
		guest.put("cityCode", cityCode);
		guest.put("country", country.getText().toString().trim());
		guest.put("countryCode", countryCode);
		guest.put("postalCode", postalCode.getText().toString().trim());
		// The guest goes under "user" next to the original "hotel" object.
		request.put("user", guest);
		return request;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// isBookingStarted is a static flag shared with TermsActivity, so it survives across these
		// screens.
		if (TermsActivity.isBookingStarted()) {
			// A bookings list that started this screen for a result clears the flag and closes too.
			if (getCallingActivity() == null)
				TermsActivity.isBookingStarted = false;
			// RESULT_OK lets a screen that started this one for a result close as well.
			setResult(RESULT_OK);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop are paired with the activity's own start and stop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
