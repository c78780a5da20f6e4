/*
 * Displays one BookingItem passed as the "item" extra, filling the hotel title, booking reference,
 * check-in and check-out dates and one row per booked room, and lets the logged-in user request
 * its cancellation. onCreate finishes the activity when the extra is absent, unreadable or null,
 * and it loads the current User from UserManager. cancelBooking asks for confirmation, then
 * BookingCancelTask posts the booking and the user as JSON in the background and reports the
 * server's answer in a dialog. A successful request closes the activity once the user acknowledges
 * the message; a failed one leaves it open.
 */
package it.codegen.mobile.dialogtraveller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.codegen.mobile.dialogtraveller.objects.BookedRoom;
import it.codegen.mobile.dialogtraveller.objects.BookingItem;
import it.codegen.mobile.dialogtraveller.objects.User;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.GetJason;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;
import it.codegen.mobile.dialogtraveller.util.UserManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BookingDetailsActivity extends SherlockActivity {

	private TextView referenceText ;
	
	private LinearLayout parentLayout ;
	
	private TextView checkinDateText ;
	private TextView checkinYMText ;
	private TextView checkinDayText ;
	
	private TextView checkoutDateText ;
	private TextView checkoutYMText ;
	private TextView checkoutDayText ;
	
	private LinearLayout paxLayout ;
	
	/**
	 * Booking shown and sent for cancellation; set only from the intent extra.
	 */
	private BookingItem item ;
	private Context context ;
	
	/**
	 * Null when no user is logged in, in which case cancellation is refused with an error toast.
	 */
	private User user ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_booking_details) ;
		context = this ;
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) ;
		parentLayout = (LinearLayout) findViewById(R.id.booking_details_parent) ;
		checkinDateText = (TextView) findViewById(R.id.booking_details_from_date_number) ;
		checkinYMText = (TextView) findViewById(R.id.booking_details_from_date_ym) ;
		checkinDayText = (TextView) findViewById(R.id.booking_details_from_date_day) ;
		
		checkoutDateText = (TextView) findViewById(R.id.booking_details_to_date_number) ;
		checkoutYMText = (TextView) findViewById(R.id.booking_details_to_date_ym) ;
		checkoutDayText = (TextView) findViewById(R.id.booking_details_to_date_day) ;
		
		paxLayout  = (LinearLayout) findViewById(R.id.booking_details_pax) ;
		referenceText = (TextView) findViewById(R.id.booking_details_id_text) ;
		
		// A missing extra, a failed read or cast, and a null item all close the screen, because
		// setupUI needs a non-null item.
		if(getIntent().getExtras() != null){
			try{
				item = (BookingItem) getIntent().getExtras().get("item") ;
				if(item != null){
					setupUI() ;
				}else {
					finish() ;
				}
			}catch(Exception e){
				finish() ;
			}
		}else{
			finish() ;
		}
		user = UserManager.getUser(context) ;
		FontUtils.setCustomFont(parentLayout, getAssets()) ;
	}
	public void close(View view){
		finish() ;
	}
	/**
	 * Public with a View parameter so a layout can bind it as an onClick handler; the request
	 * itself only starts after the user confirms with Yes.
	 */
	public void cancelBooking(View view){
		if(context != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(context) ;
			builder.setTitle("Cancel Booking") ;
			builder.setMessage("This will request booking cancellation in selected booking. Are you sure you want to request it?") ;
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(user != null){
						new BookingCancelTask().execute() ;
					}else{
						ToastFactory.createToast(context, "You need to log to your account for doing this", ToastFactory.TOAST_TYPE_ERROR) ;
					}					
					dialog.dismiss() ;
					
				}
			}) ;
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss() ;
					
				}
			}) ;
			builder.show() ;
		}
	}
	
	private void setupUI(){
		
		if(item.getHotelName() != null){
			setTitle(item.getHotelName()) ;
		}else{
			setTitle("Hotel Booking");
		}
		
		// A booking id of 0 is treated as absent and leaves the reference text as it is.
		if(item.getBookingId() !=0 && referenceText != null){
			referenceText.setText( String.valueOf(item.getBookingId())) ;
		}
		Date date = item.getFromDate() ;
		if(date != null){
			// The pattern yields three space-separated parts: a two-digit day of month, the full
			// weekday name and MM/yyyy; split feeds them to the number, day and year-month views
			// in that order.
			SimpleDateFormat sformatter = new SimpleDateFormat("dd EEEE MM/yyyy") ;
			String formattedDate = sformatter.format(date) ;
			String[] dateParts = formattedDate.split(" ") ;
			checkinDateText.setText(dateParts[0]);
			checkinDayText.setText(dateParts[1]) ;
			checkinYMText.setText(dateParts[2]) ;
		}else{
			// Without a check-in date the whole check-in block is hidden rather than left with
			// placeholder text.
			LinearLayout layout = (LinearLayout) findViewById(R.id.booking_details_checkin_layout) ;
			layout.setVisibility(View.GONE) ;
		}
		
		date = item.getToDate() ;
		if(date != null){
			SimpleDateFormat sformatter = new SimpleDateFormat("dd EEEE MM/yyyy") ;
			String formattedDate = sformatter.format(date) ;
			String[] dateParts = formattedDate.split(" ") ;
			checkoutDateText.setText(dateParts[0]);
			checkoutDayText.setText(dateParts[1]) ;
			checkoutYMText.setText(dateParts[2]) ;
		}else{
			LinearLayout layout = (LinearLayout) findViewById(R.id.booking_details_checkout_layout) ;
			layout.setVisibility(View.GONE) ;
		}
		
		List<BookedRoom> rooms = item.getBookedRooms() ;
		if(rooms != null && rooms.size() > 0){
			LayoutInflater inflater = this.getLayoutInflater() ;
			// Each room gets its own inflated row; inserting at index i keeps the rows in list
			// order ahead of any views already in paxLayout.
			for(int i = 0; i < rooms.size(); i++){
				BookedRoom room = rooms.get(i) ;
				View view = inflater.inflate(R.layout.pax_with_room, null) ;
				view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)) ;
				TextView roomName = (TextView) view.findViewById(R.id.pax_with_room_roomname) ;
				TextView roomAdults = (TextView) view.findViewById(R.id.pax_with_room_adult) ;
				TextView roomChilds = (TextView) view.findViewById(R.id.pax_with_room_child) ;
				TextView roomInfants = (TextView) view.findViewById(R.id.pax_with_room_infant) ;
				if(room.getRoomTypeName() != null){
					roomName.setText(room.getRoomTypeName()) ;
				}else{
					// Unnamed rooms fall back to their 1-based position, so the second unnamed
					// room reads Room 2.
					roomName.setText("Room "+(i+1)) ;
				}
				String adults = String.valueOf(room.getAdult()) ;
				String childs = String.valueOf(room.getChild()) ;
				String infants = String.valueOf(room.getInfant()) ;
				// Counts are prefixed with a colon, so a room with 2 adults shows :2.
				roomAdults.setText(":" + adults) ;
				roomChilds.setText(":" + childs) ;
				roomInfants.setText(":" + infants) ;
				paxLayout.addView(view, i) ;
			}
		}else{
			paxLayout.setVisibility(View.GONE) ;
		}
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
	
	private class BookingCancelTask extends AsyncTask<String, Void, Boolean>{
		
		ProgressDialog progressDialog ;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Runs on the UI thread before doInBackground and shows a progress dialog until
			// onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(context, "", "Requesting...") ;
			progressDialog.show() ;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			
			// Runs off the UI thread and reads the activity's item and user fields directly.
			String url = Constants.BASE_URL + Constants.BOOKING_CANCEL ;
			String bookingItem = toJson(item) ;
			GetJason getJason = new GetJason() ;
			boolean isRequestSent = false ;
			try{
				Map<String, String> map = new HashMap<String, String>() ;
				// Both objects travel as Gson JSON strings under the form keys cancel and user.
				map.put("cancel", bookingItem) ;
				map.put("user", toJson(user)) ;
				String data = getJason.doPostData(url, map) ;
				JSONObject jsonObject = new JSONObject(data) ;
				// The result is true only when the response has a status field equal to
				// STATUS_SUCCESS; a missing field, any other value, a network error or unparseable
				// JSON all leave it false.
				if(jsonObject.has(Constants.STATUS)){
					String status = jsonObject.getString(Constants.STATUS) ;
					if(status.equals(Constants.STATUS_SUCCESS)){
						isRequestSent = true ;
					}else{
						isRequestSent = false ;
					}
				}
			}catch(Exception e){
				e.printStackTrace() ;
			}
			
			return isRequestSent ;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			progressDialog.dismiss() ;
			
			// On success the activity closes from the dialog's OK button; on failure it stays open
			// so the user can try again.
			if(result){
				showMessageDialogWithFinish("Cancellation","You booking cancellation request sent. We will contanct you shortly") ;
				return ;
			}
			showMessageDialog("Unable request cancellation at this time")  ;
		}
	
	}
	
	private void showMessageDialog(String msg){
		if(context != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(context) ;
			builder.setMessage(msg) ;
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss() ;
				}
			}) ;
			builder.show() ;
		}
	}
	/**
	 * Same as showMessageDialog, but it adds a title and finishes the activity when OK is pressed.
	 */
	private void showMessageDialogWithFinish(String title, String msg){
		if(context != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(context) ;
			builder.setTitle(title);
			builder.setMessage(msg) ;
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss() ;
					finish() ;
				}
			}) ;
			builder.show() ;
		}
	}
	
	/**
	 * Serialises with a default Gson instance; any exception is swallowed, and the method returns
	 * null instead of throwing.
	 */
	private String toJson(Object object){
		Gson gson = new GsonBuilder().create() ;
		String data = null ;
		try{
			data = gson.toJson(object) ;
		}catch(Exception e){
			
		}
		return data ;
	}
	
}
