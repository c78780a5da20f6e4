/*
 * Shows the user's saved hotel bookings by fetching each stored reference number from the server
 * in a background task and listing the results. Users can add a reference through a dialog, or
 * toggle a delete mode in which list rows can be removed. When started with a "fromBooking" extra,
 * it lists only bookings for the given hotel code and shows a Continue button that leads to the
 * next booking screen. The bookingItems list, filled by BookingLoadingTask, is shared by the
 * adapter, the menu logic and deleteItem. isEditing decides both the adapter mode and the menu
 * icons, and setViews shows exactly one of the loading, error or list panels.
 */
package it.codegen.mobile.dialogtraveller;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import it.codegen.mobile.dialogtraveller.adapters.BookingsListAdapter;
import it.codegen.mobile.dialogtraveller.adapters.ItineraryDaysAdapter;
import it.codegen.mobile.dialogtraveller.objects.BookedRoom;
import it.codegen.mobile.dialogtraveller.objects.BookingItem;
import it.codegen.mobile.dialogtraveller.util.BookingsManager;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.GetJason;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingsActivity extends MATABaseActivity 
{
	/**
	 * Menu item ids, checked in onOptionsItemSelected to tell the Add action from the Remove/Done
	 * toggle.
	 */
	private static final int 	ADD_MENU = 10;
	private static final int 	REMOVE_MENU = 11;
	
	private static final String ERROR_CONNECTION = "Could not retrieve bookings at this time";
	private static final String ERROR_NO_RECORDS = "No bookings found";
	
	private		TextView 		errorText;
	private 	ListView 		bookingListView;
	private		ProgressBar		progressBarLoading;
	
	private 	MenuItem 		addMenu;
	private 	MenuItem 		removeMenu;
	
	/**
	 * True while the list adapter shows delete controls; the adapter is rebuilt with this flag,
	 * and switchMenu resets it when there is no data.
	 */
	private		boolean			isEditing			= false;
	/**
	 * Set from the intent extras; it filters the loaded bookings to hotelCode, hides the
	 * Add/Remove menu and enables handleBook.
	 */
	private		boolean			isFromBooking		= false;
	private		String			hotelCode			= null;
	private		String			hotelName			= null;
	
	private 	List<BookingItem>				bookingItems;
	private 	BookingsListAdapter				adapter;
	private		LinearLayout					layoutListViewParent;

	/**
	 * Passed to every adapter instance, so that a row's delete control calls deleteItem with that
	 * row's position.
	 */
	private ItineraryDaysAdapter.onDeleteClickListener deleteListener = new ItineraryDaysAdapter.onDeleteClickListener() 
	{
		@Override
		public void onDeleteClick(int position) 
		{
			deleteItem(position);
		}
	};

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookings);
		
		errorText				= (TextView) 		findViewById(R.id.bookings_error_text);
		progressBarLoading 		= (ProgressBar) 	findViewById(R.id.bookings_progress);
		layoutListViewParent	= (LinearLayout) 	findViewById(R.id.bookings_list_container);
		bookingListView			= (ListView) 		findViewById(R.id.bookings_listview);
		
		// Booking-flow mode: takes the hotel details from the extras and swaps the action bar for
		// a title plus a "Continue" button.
		if(getIntent().hasExtra("fromBooking"))
		{
			isFromBooking 	= getIntent().getExtras().getBoolean("fromBooking");
			hotelCode 		= getIntent().getExtras().getString("productCode");
			hotelName 		= getIntent().getExtras().getString("hotelName");
			getSupportActionBar().setTitle(hotelName);
			LinearLayout buttonView = (LinearLayout) getLayoutInflater().inflate(R.layout.book_button_include, null);
			((Button) buttonView.findViewById(R.id.hotel_description_book_button)).setText("Continue");
			setupActionBar(buttonView);
		}
		
		setupUI(false);
	}

	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The Add/Remove items exist only outside booking-flow mode, which is also why switchMenu
		// is called only here, after both items are created.
		if(!isFromBooking)
		{
			addMenu = menu.add(Menu.NONE, ADD_MENU, Menu.NONE, "Add");
			addMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			addMenu.setIcon(R.drawable.ic_action_ic_add_day);
			
			removeMenu = menu.add(Menu.NONE, REMOVE_MENU, 1, "Remove");
			removeMenu.setIcon(R.drawable.ic_action_ic_delete);
			switchMenu();
		}

    	return super.onCreateOptionsMenu(menu);
	}

	private void switchMenu() 
	{
		boolean hasData = false;
		if(bookingItems != null && bookingItems.size() > 0)
		{
			hasData = true;
		}
		else
		{
			// With nothing to delete, edit mode cannot continue, so it is dropped even if it was
			// on.
			isEditing = false;
		}
		
		if(isEditing)
		{
			addMenu.setVisible(false);
			removeMenu.setIcon(R.drawable.ic_action_ic_done);
		}
		else
		{
			addMenu.setVisible(true);
			removeMenu.setIcon(R.drawable.ic_action_ic_delete);
			removeMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		// The Remove/Done item stays on the bar only while there are bookings; otherwise it moves
		// to the overflow menu.
		if(hasData)
		{
			removeMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		else
		{
			removeMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) 
	{
    	if(item.getItemId() == ADD_MENU)
    	{
    		addBooking();
    	}
    	else if(item.getItemId() == REMOVE_MENU) 
    	{
    		removeBooking();
    		// Rebuilds the menu so that switchMenu can show the icons for the new isEditing state.
    		supportInvalidateOptionsMenu();
    	} 
    	
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// A finished booking flow sets this static flag; clearing it means the flag is used once,
		// and this screen closes instead of staying under the result.
		if(TermsActivity.isBookingStarted())
		{
			TermsActivity.isBookingStarted = false;
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the stored reference ids. With none, it shows the no-records error without a network
	 * call. If items are already loaded and forced is false, it only rebuilds the list. forced is
	 * true after an id is added, so that the new id gets fetched.
	 */
	private void setupUI(boolean forced)
	{
		List<String> bookingIds = BookingsManager.getBookingIds(getBaseContext());
		if(bookingIds.size() > 0)
		{
			if(forced || bookingItems == null || bookingItems.size() <= 0)
			{
				new BookingLoadingTask().execute(bookingIds);
			}
			else
			{
				setupList();
				setViews(2);
			}
			
		}
		else
		{
			setErrorText(ERROR_NO_RECORDS);
			setViews(1);
		}
	}
	
	public void handleBook(View v)
	{
		if(isFromBooking)
		{
			try 
			{
				// Check-in dates in the request JSON are in month/day/year form, e.g.
				// "03/15/2014"; a parse failure or missing key falls to the catch and shows the
				// toast.
				SimpleDateFormat 	sdf 			= new SimpleDateFormat("MM/dd/yyyy");
				JSONObject 			json 			= new JSONObject(getIntent().getExtras().getString("requestJSONString"));
				JSONObject			hotel 			= json.getJSONObject("hotel");
				Date				checkinDate 	= sdf.parse(hotel.getString("fromDate"));
				Date				todayDate 		= new Date();
				
				long diff = checkinDate.getTime() - todayDate.getTime();
				
				// Bookings whose check-in is less than 36 hours away go to LateBookingsActivity
				// instead of SingleBookingActivity. A check-in date already in the past gives a
				// negative diff and also takes the late path.
				if(diff < Constants.BOOKING_RESTRICTION_DURATION)
				{
					// The late path forwards no extras, while the normal path passes all of this
					// activity's extras on to SingleBookingActivity.
					Intent intent = new Intent(this, LateBookingsActivity.class);
					startActivityForResult(intent, 0);
				}
				else
				{
					Intent intent = new Intent(this, SingleBookingActivity.class);
					intent.putExtras(getIntent());
					startActivityForResult(intent, 0);
				}
			} 
			catch (Exception e) 
			{
				ToastFactory.createToast(this, "Unable to continue for booking", ToastFactory.TOAST_TYPE_ERROR);
			}
		}
	}
	
	private void setErrorText(String error)
	{
		// In booking-flow mode the empty message names the hotel, e.g. "No existing bookings found
		// for " followed by hotelName; any other message is shown as given.
		if(error.equals(ERROR_NO_RECORDS))
		{
			if(hotelName != null && hotelName.length() > 0)
			{
				errorText.setText("No existing bookings found for " + hotelName);
			}
			else
			{
				errorText.setText(error);
			}
		}
		else
		{
			errorText.setText(error);
		}
	}
	
	/**
	 * Always starts in normal, non-deleting mode when a fresh list is shown.
	 */
	private void setupList()
	{
		isEditing 	= false;
		adapter 	= new BookingsListAdapter(this, R.layout.booking_list_item, bookingItems, isEditing);
		bookingListView.setAdapter(adapter);
		adapter.setDeleteListener(deleteListener);
	}
	
	@SuppressLint("NewApi")
	private void setupActionBar(final LinearLayout button)
	{
		Display display = getWindowManager().getDefaultDisplay();
		int width = 0;
		// Display.getSize needs API 13 or later; older devices use the deprecated getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) 
		{
	        Point size = new Point();
	        display.getSize(size);
	        width = size.x;
	    } 
		else 
		{
	        width = display.getWidth();
	    }
		
		// The title area takes 65% of the screen width, rounded up, leaving the rest for the
		// button; e.g. 720 px gives ceil(468.0) = 468.
		int layoutWidth = (int) Math.ceil(width * 0.65);
		
		View 	 	actionBarView 			= null;
		RelativeLayout 	titleContainer 			= null;
		TextView 	title 					= null;
		ImageButton sliderMenuButton 		= null;
		LinearLayout buttonContainer 		= null;
		
		actionBarView 			= getLayoutInflater().inflate(R.layout.actionbar_with_button, null);
		titleContainer 			= (RelativeLayout) 	actionBarView.findViewById(R.id.acb_title_text_container);
		
		ViewGroup.LayoutParams parameters 	= titleContainer.getLayoutParams();
		parameters.width 			= layoutWidth;
		buttonContainer 			= (LinearLayout) 	actionBarView.findViewById(R.id.acb_button_container);
		
		buttonContainer.addView(button);
		
		sliderMenuButton = (ImageButton) titleContainer.findViewById(R.id.acb_slide_button);
		sliderMenuButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				toggle();
			}
		});
		
		title = (TextView) titleContainer.findViewById(R.id.acb_title_text);
		title.setText(getSupportActionBar().getTitle());
		FontUtils.setCustomFont(titleContainer, getAssets());
		
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(actionBarView);
		
		// Posted so that it runs after layout, when the action bar height is known; the Continue
		// button is then stretched to that height.
		button.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				ViewGroup.LayoutParams buttonLayoutParameters = button.getLayoutParams();
				buttonLayoutParameters.height = getSupportActionBar().getHeight();
				button.setLayoutParams(buttonLayoutParameters);
			}
		});
	}
	
	private void addBooking()
	{
		final EditText input = new EditText(this);
		// The phone keypad limits input to digits and phone symbols; the value must still parse as
		// a long.
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
		.setTitle("Add Booking")
		.setMessage("Enter your reference number")
		.setView(input)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
				String 	inputValue 	= input.getText().toString();
				boolean isError 	= false;
				
				try
				{
					// Non-numeric or overflowing text throws NumberFormatException and lands in
					// the catch, which reports the error.
					long bookingReferenceNumber = Long.parseLong(inputValue);
					
					if( bookingReferenceNumber < 0 || bookingReferenceNumber > Long.MAX_VALUE)
					{
						isError = true;
					}
					else
					{
						// The id is stored first, then setupUI(true) reloads every stored id,
						// including the new one.
						BookingsManager.addBookingId(getBaseContext(), bookingReferenceNumber);
						setupUI(true);
						dialog.dismiss();
					}
				}
				catch (Exception ex) 
				{
					ex.printStackTrace();
					isError = true;
				}
				
				if(isError)
				{
					showAlertDialog("Error", "Please enter valid reference number");
				}
			}
		  })
		.setNegativeButton("Cancel",
		  new DialogInterface.OnClickListener() 
		  {
		    @Override
			public void onClick(DialogInterface dialog, int id) 
		    {
				dialog.cancel();
			}
		  });
		
		AlertDialog addDialog = builder.create();
		addDialog.show();
	}
	
	/**
	 * Toggles edit mode and rebuilds the adapter with the new flag, so that rows show or hide
	 * their delete controls.
	 */
	private void removeBooking()
	{
		if(isEditing)
		{
			isEditing 	= false;
			adapter 	= new BookingsListAdapter(this, R.layout.booking_list_item, bookingItems, isEditing);
			bookingListView.setAdapter(adapter);
			adapter.setDeleteListener(deleteListener);
		}
		else
		{
			isEditing 	= true;
			adapter 	= new BookingsListAdapter(this, R.layout.booking_list_item, bookingItems, isEditing);
			bookingListView.setAdapter(adapter);
			adapter.setDeleteListener(deleteListener);
		}
	}
	
	private void showAlertDialog(String title, String msg)
    {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		// set title
		alertDialogBuilder.setTitle(title);
	
		// set dialog message
		alertDialogBuilder
			.setMessage(msg)
			.setPositiveButton("OK",new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog,int which) 
				{
					dialog.dismiss();
				}
			});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
 
		alertDialog.show();
	}
	
	/**
	 * Status codes: 0 shows the progress bar, 1 the error text, 2 the list; any other value acts
	 * like 1.
	 */
	private void setViews(int status)
	{
		if(status == 0)	// request sent
		{
			progressBarLoading.setVisibility(View.VISIBLE);
			errorText.setVisibility(View.GONE);
			layoutListViewParent.setVisibility(View.GONE);
		}
		else if(status == 1)	// error
		{
			progressBarLoading.setVisibility(View.GONE);
			errorText.setVisibility(View.VISIBLE);
			layoutListViewParent.setVisibility(View.GONE);
		}
		else if(status == 2)
		{
			progressBarLoading.setVisibility(View.GONE);
			errorText.setVisibility(View.GONE);
			layoutListViewParent.setVisibility(View.VISIBLE);
		}
		else	// default
		{
			progressBarLoading.setVisibility(View.GONE);
			errorText.setVisibility(View.VISIBLE);
			layoutListViewParent.setVisibility(View.GONE);
		}
	}
	
	private void deleteItem(int index)
	{
		// One reference number can return several booking items, so every item with this booking
		// id is removed, not just the tapped row.
		long bookingId = bookingItems.get(index).getBookingId();
		
		Iterator<BookingItem> iterator = bookingItems.iterator();
		while(iterator.hasNext())
		{
			if(iterator.next().getBookingId() == bookingId)
			{
				iterator.remove();
			}
		}
		
		// Also drops the id from storage, so it is not fetched again by later loads.
		BookingsManager.removeBookingId(getBaseContext(), bookingId);
		
		// The adapter is rebuilt with the current isEditing, so the list stays in delete mode
		// after a removal.
		adapter = new BookingsListAdapter(this, R.layout.booking_list_item, bookingItems, isEditing);
		bookingListView.setAdapter(adapter);
		adapter.setDeleteListener(deleteListener);
		
		// Once the last item is gone, the empty-state message replaces the list.
		if(bookingItems.size() <= 0)
		{
			setErrorText(ERROR_NO_RECORDS);
			setViews(1);
		}
	}
	
	/**
	 * Takes the list of stored reference ids; the result is false for a null list or for any
	 * exception raised during the fetch or parse.
	 */
	private class BookingLoadingTask extends AsyncTask<List<String>, Void, Boolean>
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			setViews(0);
		}
		
		@Override
		protected Boolean doInBackground(List<String>... bookingIds) 
		{
			GetJason jsonProcessor = new GetJason();
			
			// Replaces the shared list before fetching, so earlier results are dropped even if the
			// load fails partway.
			bookingItems = new ArrayList<BookingItem>();
			
			try
			{
				if(bookingIds[0] != null)
				{
					for(String id : bookingIds[0])
					{
						String 			loadUrl 		= Constants.BASE_URL + Constants.BOOKING_LOAD_REQUEST_URL + id;
						String 			jsonString 		= jsonProcessor.getRemoteString(loadUrl);
						JSONObject 		data 			= null;
						try
						{
							data = new JSONObject(jsonString);
						}
						catch (Exception ex) 
						{
							// A response that is not valid JSON skips only this id; the rest are
							// still loaded.
							continue;
						}
						
						if( data != null && data.has("status") && data.getInt("status") == 200)
						{
							if(data.has("bookingItems"))
							{
								JSONArray jsonArray = data.getJSONArray("bookingItems");
								for(int i = 0; i < jsonArray.length(); i++)
								{
									JSONObject 		jsonItem 		= jsonArray.getJSONObject(i);
									BookingItem 	bookingItem 	= new BookingItem();
									
									// getLong, getString and getJSONObject throw on missing keys,
									// which ends the whole load as a connection error.
									bookingItem.setBookingId(jsonItem.getLong("bookingId"));
									bookingItem.setHotelCode(jsonItem.getString("hotelCode"));
									bookingItem.setHotelName(jsonItem.getString("hotelName"));
									
									JSONObject 	fromDate 		= jsonItem.getJSONObject("fromDate");
									// The server's month value goes straight into
									// GregorianCalendar, which counts months from zero (0 =
									// January).
									bookingItem.setFromDate(new GregorianCalendar(fromDate.getInt("year"), fromDate.getInt("month"), fromDate.getInt("date")).getTime());
									
									JSONObject 	toDate 			= jsonItem.getJSONObject("toDate");
									bookingItem.setToDate(new GregorianCalendar(toDate.getInt("year"), toDate.getInt("month"), toDate.getInt("date")).getTime());
									
									JSONObject 	bookingDate 	= jsonItem.getJSONObject("bookingDate");
									bookingItem.setBookingDate(new GregorianCalendar(bookingDate.getInt("year"), bookingDate.getInt("month"), bookingDate.getInt("date")).getTime());
									
									bookingItem.setAdult(jsonItem.getInt("adult"));
									bookingItem.setChild(jsonItem.getInt("child"));
									bookingItem.setInfant(jsonItem.getInt("infant"));
									
									JSONArray 	rooms 			= jsonItem.getJSONArray("rooms");
									if(rooms != null)
									{
										bookingItem.setBookedRooms(new ArrayList<BookedRoom>());
										
										for(int j = 0; j < rooms.length(); j++)
										{
											JSONObject 	jsonRoom 	= rooms.getJSONObject(j);
											BookedRoom 	room 		= new BookedRoom();
											room.setRoomTypeName(jsonRoom.getString("type"));
											room.setAdult(jsonRoom.getInt("adult"));
											room.setChild(jsonRoom.getInt("child"));
											room.setInfant(jsonRoom.getInt("infant"));
											
											bookingItem.getBookedRooms().add(room);
										}
									}
									
									// In booking-flow mode, only items whose hotel code matches
									// the requested hotel are kept; otherwise every item is kept.
									if(isFromBooking && hotelCode != null && bookingItem.getHotelCode() != null)
									{
										if(hotelCode.equals(bookingItem.getHotelCode()))
										{
											bookingItems.add(bookingItem);
										}
									}
									else
									{
										bookingItems.add(bookingItem);
									}
								}
							}
							else
							{
								// A status-200 reply with no bookingItems makes the stored id be
								// forgotten; a non-200 status leaves it stored for the next load.
								BookingsManager.removeBookingId(getBaseContext(), Long.parseLong(id));
							}
						}
					}
				}
				else
				{
					return false;
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			
			// Success with no matching items shows the no-records message; a false result shows
			// the connection error.
			if(result)
			{
				if(bookingItems.size() > 0)
				{
					setupList();
					setViews(2);
				}
				else
				{
					setErrorText(ERROR_NO_RECORDS);
					setViews(1);
				}
			}
			else
			{
				setErrorText(ERROR_CONNECTION);
				setViews(1);
			}
		}
	}

	@Override
	public void onStart() 
	{
		super.onStart();
    	// Pairs with activityStop in onStop to mark this screen's analytics session.
    	EasyTracker.getInstance().activityStart(this); 
	}

	@Override
	public void onStop() 
	{
		super.onStop();
    	EasyTracker.getInstance().activityStop(this);
	}
}
