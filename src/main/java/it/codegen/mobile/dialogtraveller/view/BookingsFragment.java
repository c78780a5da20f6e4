/*
 * Shows the stored booking reference numbers as a list, fetching each booking's details from a
 * remote service on a background task and switching the screen between a spinner, a message and
 * the list. One shared instance keeps the loaded list between visits: onCreateView decides whether
 * that list may be reused, and switchView either redraws it or starts BookingLoadingTask. The
 * action bar lets the user add a reference through a dialog, toggle a delete mode on the list
 * adapter, and synchronize. Synchronizing uploads the id list when BookingsManager reports local
 * changes and downloads it otherwise. Adding or deleting marks the stored state as modified and
 * not updated, and a successful sync clears those marks.
 */
package it.codegen.mobile.dialogtraveller.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import it.codegen.mobile.dialogtraveller.MATABaseActivity;
import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.SingleBookingActivity;
import it.codegen.mobile.dialogtraveller.TermsActivity;
import it.codegen.mobile.dialogtraveller.adapters.BookingsListAdapter;
import it.codegen.mobile.dialogtraveller.adapters.ItineraryDaysAdapter;
import it.codegen.mobile.dialogtraveller.objects.BookedRoom;
import it.codegen.mobile.dialogtraveller.objects.BookingItem;
import it.codegen.mobile.dialogtraveller.objects.User;
import it.codegen.mobile.dialogtraveller.util.BookingsManager;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.GetJason;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;
import it.codegen.mobile.dialogtraveller.util.UserManager;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingsFragment extends SherlockFragment
{
    /**
     * Instance handed out by getInstance. Because the same object is reused, fields such as
     * bookingItems, hotelCode and isFromBooking keep their values from one view creation to the
     * next.
     */
    private static BookingsFragment fragment;
    
    /**
     * Item ids passed to menu.add and matched in onOptionsItemSelected, so the three values must
     * stay distinct.
     */
    private static final int ADD_MENU = 10;
    private static final int REMOVE_MENU = 11;
    private static final int SYNC_MENU = 12;

    /**
     * setErrorText compares its argument to ERROR_NO_RECORDS with equals to decide whether to name
     * the hotel, so callers pass these constants as they are.
     */
    private static final String ERROR_CONNECTION = "Could not retrieve bookings at this time";
    private static final String ERROR_NO_RECORDS = "No bookings found";

    private TextView errorText;
    private ProgressBar progressBarLoading;
    private LinearLayout layoutListViewParent;
    private ListView bookingListView;
    private Context context;

    private MenuItem addMenu;
    private MenuItem removeMenu;
    private MenuItem syncMenu;

    /**
     * Only read and written through isUpdated and setUpdated. It is separate from the updated flag
     * that BookingsManager stores.
     */
    private boolean isUpdated = false;
    /**
     * True while the adapter shows delete controls. removeBooking toggles it, while setupList and
     * switchMenu (on an empty list) reset it to false.
     */
    private boolean isEditing = false;
    private boolean isFromBooking = false;

    /**
     * Replaced on the background thread by BookingLoadingTask. A null or empty list makes
     * switchView fetch again instead of redrawing.
     */
    private List<BookingItem> bookingItems;
    private BookingsListAdapter adapter;

    private String hotelCode = null;
    private String hotelName = null;

    /**
     * Attached to every adapter built here. The adapter reports a row position, which deleteItem
     * turns into a booking id.
     */
    private ItineraryDaysAdapter.onDeleteClickListener deleteListener = new ItineraryDaysAdapter.onDeleteClickListener() {

            @Override
            public void onDeleteClick(int position) {
        		deleteItem(position);
            }
        };

    /**
     * Creates the instance on the first call and turns on its options menu once, so
     * onCreateOptionsMenu runs for it. Later calls return the same object.
     */
    public static BookingsFragment getInstance()
    {
        if (BookingsFragment.fragment == null)
        {
            BookingsFragment.fragment = new BookingsFragment();
            BookingsFragment.fragment.setHasOptionsMenu(true);
        }

        return BookingsFragment.fragment;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View mainView = inflater.inflate( R.layout.fragment_bookings, container, false );

        // The hosting activity, kept for the dialogs, toasts and tasks, which all build on it.
        this.context = this.getActivity();

        this.errorText = (TextView) mainView.findViewById( R.id.bookings_error_text );
	    this.progressBarLoading = (ProgressBar) mainView.findViewById( R.id.bookings_progress );
	    this.layoutListViewParent = (LinearLayout) mainView.findViewById( R.id.bookings_list_container );
	    this.bookingListView = (ListView) mainView.findViewById( R.id.bookings_listview );

        // When the starting intent carries "fromBooking", the list is limited to one hotel and the
        // add, sync and remove menu entries are not created. The shared instance keeps its list,
        // so such a visit loads its hotel's list anew, and the next visit without the extra drops
        // that mode and its list.
        if (this.getActivity().getIntent().hasExtra("fromBooking"))
        {
        	this.isFromBooking = this.getActivity().getIntent().getExtras().getBoolean("fromBooking");
        	this.hotelCode = this.getActivity().getIntent().getExtras().getString("productCode");
        	this.hotelName = this.getActivity().getIntent().getExtras().getString("hotelName");
        	this.bookingItems = null;
        }
        else if (this.isFromBooking)
        {
        	this.isFromBooking = false;
        	this.hotelCode = null;
        	this.hotelName = null;
        	this.bookingItems = null;
        }

        // Passing false lets a kept, non-empty list be shown again without a network request.
        this.setupUI(false);
        
        /* SET FONTS */
        if (this.getActivity() != null)
        {
        	FontUtils.setCustomFont(mainView, this.getActivity().getAssets());        
        }

        return mainView;
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
    {
        super.onCreateOptionsMenu( menu, inflater );

        // In hotel mode no items are added and switchMenu is not called, because switchMenu
        // dereferences the item fields.
        if (!this.isFromBooking)
        {
	        // Order values 0, 1 and 2 (Menu.NONE is 0) place add, sync and remove in that
	        // sequence.
	        this.addMenu = menu.add( Menu.NONE, BookingsFragment.ADD_MENU, Menu.NONE, "Add" );
	        this.addMenu.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
	        this.addMenu.setIcon( R.drawable.ic_action_ic_add_day );
	
	        this.syncMenu = menu.add( Menu.NONE, BookingsFragment.SYNC_MENU, 1, "Synchronize" );
	        this.syncMenu.setIcon( R.drawable.ic_menu_sync );
	        this.syncMenu.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
	
	        // No show-as-action is set here. switchMenu decides whether remove sits on the bar or
	        // in the overflow.
	        this.removeMenu = menu.add( Menu.NONE, BookingsFragment.REMOVE_MENU, 2, "Remove" );
	        this.removeMenu.setIcon( R.drawable.ic_action_ic_delete );
	
	        this.switchMenu();
        }
    }

    /**
     * Example: with three items and isEditing true, add is hidden and remove shows the done icon.
     * With an empty list, editing is forced off, add shows, and remove moves to the overflow,
     * because the later NEVER call overrides the ALWAYS set in the else branch.
     */
    private void switchMenu()
    {
    	boolean hasData = false;
    	
    	// Clearing editing here means that once the last item is deleted, the rebuilt menu shows
    	// the delete icon rather than done.
    	if (this.bookingItems != null && this.bookingItems.size() > 0)
    		hasData = true;
    	else
    		this.isEditing = false;
    	
        if (this.isEditing)
        {
        	this.addMenu.setVisible(false);
            this.removeMenu.setIcon(R.drawable.ic_action_ic_done);
        }
        else
        {
        	this.addMenu.setVisible(true);
            this.removeMenu.setIcon(R.drawable.ic_action_ic_delete);
            this.removeMenu.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        }
        
        if (hasData)
        	this.removeMenu.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        else
        	this.removeMenu.setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER );
    }

    /**
     * Any exception from the actions, including the MATABaseActivity cast, is swallowed. The
     * superclass result is returned whichever item was chosen.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        try
        {
            if ( item.getItemId() == BookingsFragment.ADD_MENU )
                this.addBooking();
            else if ( item.getItemId() == BookingsFragment.REMOVE_MENU )
            {
                // removeBooking only flips the mode. Invalidating makes onCreateOptionsMenu run
                // again so switchMenu can swap the icon.
                this.removeBooking();

                //Invalidate the menu so it reflects the editing state
                ( (MATABaseActivity) this.getActivity() ).supportInvalidateOptionsMenu();
            }
            else if ( item.getItemId() == BookingsFragment.SYNC_MENU )
                this.sync();
        }
        catch ( Exception e )
        {
            //NOP
        }

        return super.onOptionsItemSelected( item );
    }

    /**
     * Handles the return from SingleBookingActivity, started by handleBook. If TermsActivity's
     * static flag says a booking went through, the flag is cleared and the hosting activity
     * closes. Request and result codes are not checked.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	if (TermsActivity.isBookingStarted())
    	{
    		TermsActivity.isBookingStarted = false;
    		this.getActivity().finish();
    	}
    	
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Chooses one of three outcomes from the stored flags: already updated gives a toast only,
     * modified uploads, and anything else downloads. On success, both tasks set updated to true
     * and modified to false, drop the list and reload.
     */
    private void sync()
    {
    	if (!BookingsManager.isUpdated(this.context))
    	{
        	if (BookingsManager.isModified(this.context))
        		new BookingUploadTask().execute();
        	else
    	        new BookingDownloadTask().execute();
    	}
    	else
    	{
    		ToastFactory.createToast(this.context, "Bookings already synchronized");
    	}
    }

    /* Setup the UI depending on the number of booking ids stored */
    private void setupUI(boolean force)
    {
        this.switchView(force);
    }

    /**
     * Example: with two stored ids, a loaded non-empty list and force false, the list is redrawn
     * from memory. With force true (after an add) or no list, BookingLoadingTask refetches every
     * id. With no ids, the no-records message appears without a network request.
     */
    private void switchView(boolean force)
    {
        List<String> ids = BookingsManager.getBookingIds(this.context);

        if (ids.size() > 0)
        {
            if (!force && this.bookingItems != null && this.bookingItems.size() > 0)
            {
                this.setupList();

                this.setViews(2);
            }
            else
            {
                new BookingLoadingTask().execute(ids);
            }
        }
        else
        {
            this.setErrorText(ERROR_NO_RECORDS);
            this.setViews(1);
        }
    }

    /**
     * Acts only in hotel mode. It copies every extra of the starting intent, hotel code and name
     * among them, into the new intent, and onActivityResult handles the return.
     */
    public void handleBook(View v)
    {
    	if (this.isFromBooking)
    	{
    		Intent intent = new Intent(this.getActivity(), SingleBookingActivity.class);
    		intent.putExtras(this.getActivity().getIntent());
    		
    		this.startActivityForResult(intent, 0);
    	}
    }
    
    /**
     * With a non-empty hotelName, the no-records text names that hotel. Any other message is shown
     * unchanged.
     */
    private void setErrorText(String error)
    {
        if (error.equals(ERROR_NO_RECORDS))
        {
	        if (this.hotelName != null && this.hotelName.length() > 0)
	        {
	        	this.errorText.setText("No existing bookings found for "+ this.hotelName);
	        }
	        else
	        {
	        	this.errorText.setText( error ); 
	        }
        }
        else
        {
        	this.errorText.setText( error );
        }
    }

    /**
     * Always leaves editing mode, so a freshly shown list has no delete controls. Nothing is built
     * while context or the list is null.
     */
    private void setupList()
    {
    	this.isEditing = false;
    	
        if ( this.context != null && this.bookingItems != null )
        {
			this.adapter = new BookingsListAdapter( this.context, R.layout.booking_list_item, this.bookingItems, this.isEditing );
			this.bookingListView.setAdapter( this.adapter );
        	this.adapter.setDeleteListener(this.deleteListener);
        }
    }

    /**
     * The phone input type brings up a numeric keyboard. Input that Long.parseLong rejects, such
     * as empty text, "12a" or more than nineteen digits, throws and ends in the error dialog, and
     * a negative number fails the range check.
     */
    private void addBooking()
    {
    	final EditText input = new EditText(this.context);
    	input.setInputType(InputType.TYPE_CLASS_PHONE);

    	AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
    	builder.setTitle("Add Booking").setMessage("Enter your reference number").setView(input)
    			.setPositiveButton("OK", new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog, int id)
    				{
						boolean isError = false;

						try
						{
							String inputValue = input.getText().toString();

						    long bookingId = Long.parseLong(inputValue);

						    if (bookingId >= 0 && bookingId <= Long.MAX_VALUE)
						    {
						        // Setting modified and clearing updated makes the next sync upload
						        // instead of reporting that bookings are already synchronized.
						        BookingsManager.addBookingId(BookingsFragment.this.getActivity().getBaseContext(), bookingId);

						        //Mark that there is a change to booking id list. Thus booking ids will have to be resynced
						        BookingsManager.setModified(BookingsFragment.this.getActivity().getBaseContext(), true);
						        BookingsManager.setUpdated(BookingsFragment.this.getActivity().getBaseContext(), false);

						        // force is true so the new id is fetched even though a list is
						        // already in memory.
						        BookingsFragment.this.setupUI(true);
						        dialog.dismiss();
						    }
						    else
						    {
						        isError = true;
						    }
						}
						catch(Exception e)
						{
							e.printStackTrace();
							isError = true;
						}

						if (isError)
							BookingsFragment.this.showAlertDialog("Error", "Please enter valid reference number");
    				}
    			})
    			.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog, int id)
    				{
    					dialog.cancel();
    				}
    			});

    	builder.create().show();
    }

	/**
	 * Flips isEditing and builds a new adapter with the new flag, because the adapter receives the
	 * mode only through its constructor. The delete listener is attached again each time.
	 */
	private void removeBooking()
    {

    	if (this.isEditing)
    	{
    		this.isEditing = false;
    		
    		this.adapter = new BookingsListAdapter(this.context, R.layout.booking_list_item, this.bookingItems, this.isEditing);
    		
    		this.bookingListView.setAdapter(this.adapter);
        	this.adapter.setDeleteListener(this.deleteListener);
    	}   
    	else
    	{
    		this.isEditing = true;
    		
    		this.adapter = new BookingsListAdapter(this.context, R.layout.booking_list_item, this.bookingItems, this.isEditing);
    		
            this.bookingListView.setAdapter(this.adapter);
        	this.adapter.setDeleteListener(this.deleteListener);
    	}
    }

    /**
     * Shows a message with a single OK button that dismisses it.
     */
    private void showAlertDialog( String title, String msg )
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this.context );

        alertDialogBuilder.setTitle( title );
        alertDialogBuilder.setMessage( msg );
        alertDialogBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int which )
            {
                dialog.dismiss();
            }
        });

        alertDialogBuilder.create().show();
    }

    /**
     * Changes the views of the fragment between 3-states depending on the specified mode.
     * @param type 0=Loading view, 1=Error Message view, 2=List view
     */
    private void setViews( int type )
    {
        if ( type == 0 )
        {
            this.progressBarLoading.setVisibility( ProgressBar.VISIBLE );
            this.errorText.setVisibility( TextView.GONE );
            this.layoutListViewParent.setVisibility( LinearLayout.GONE );
        }
        else if ( type == 1 )
        {
            this.progressBarLoading.setVisibility( ProgressBar.GONE );
            this.errorText.setVisibility( TextView.VISIBLE );
            this.layoutListViewParent.setVisibility( LinearLayout.GONE );
        }
        else if ( type == 2 )
        {
            this.progressBarLoading.setVisibility( ProgressBar.GONE );
            this.errorText.setVisibility( TextView.GONE );
            this.layoutListViewParent.setVisibility( LinearLayout.VISIBLE );
        }
        else
        {
            this.progressBarLoading.setVisibility( ProgressBar.GONE );
            this.errorText.setVisibility( TextView.VISIBLE );
            this.layoutListViewParent.setVisibility( LinearLayout.GONE );
        }
    }

    /**
     * Accessor pair for the in-memory flag; nothing in this class reads it.
     */
    public boolean isUpdated() {
		return isUpdated;
	}

	public void setUpdated(boolean isUpdated) {
		this.isUpdated = isUpdated;
	}

	/**
	 * Maps the adapter position to a booking id, then removes the first in-memory item with that
	 * id. That is the item at position unless an earlier item shares the id.
	 */
	private void deleteItem(int position) 
	{
		long bookingId = this.bookingItems.get(position).getBookingId();
		
		BookingItem delete = null;
		
		for (BookingItem bookingItem: this.bookingItems)
		{
			if (bookingItem.getBookingId() == bookingId)
			{
				delete = bookingItem;
				break;
			}
		}
		
		this.bookingItems.remove(delete);
		
		// Same bookkeeping as an add: the stored id list changes, so the next sync uploads.
		BookingsManager.removeBookingId(this.getActivity().getBaseContext(), bookingId);
        BookingsManager.setModified(this.getActivity().getBaseContext(), true);
        BookingsManager.setUpdated(this.getActivity().getBaseContext(), false);
		
		// Rebuilding the adapter keeps the current editing mode, so the delete controls stay
		// visible after a deletion.
		this.adapter = new BookingsListAdapter(this.context, R.layout.booking_list_item, this.bookingItems, this.isEditing);
		
		this.bookingListView.setAdapter(this.adapter);
		this.adapter.setDeleteListener(this.deleteListener);
		
		// When the last item is removed the message view replaces the list. The menu rebuild that
		// follows ends editing through switchMenu.
		if (this.bookingItems.size() <= 0)
    	{
            this.setErrorText(ERROR_NO_RECORDS);
            this.setViews(1);
    	}
    	
    	((MATABaseActivity)this.getActivity()).supportInvalidateOptionsMenu();
	}

	/**
	 * Takes the stored id list. onPreExecute shows the spinner, doInBackground fetches and parses
	 * each id, and onPostExecute reports unknown ids and picks the list or a message.
	 */
	private class BookingLoadingTask extends AsyncTask<List<String>, Void, Boolean>
    {

	    /**
	     * Ids whose response had status 200 but no bookingItems key. Filled in the background and
	     * read in onPostExecute.
	     */
	    List<String> invalidIds;

	    @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

		    BookingsFragment.this.setViews( 0 );
		    
		    this.invalidIds = new ArrayList<String>();
        }

        @Override
        protected Boolean doInBackground(List<String>... params)
        {
            GetJason remoteLoader = new GetJason();
		    // The list is replaced before any request, so earlier items are gone even if this load
		    // fails.
		    BookingsFragment.this.bookingItems = new ArrayList<BookingItem>();

            try
            {
                // A null id list skips the loop and returns false, which shows the connection
                // message.
                if(params[0] != null)
                {
                	for (String id : params[0])
                	{
                        // The URL is the base, the request path and the raw id joined together.
                        String loadUrl = Constants.BASE_URL + Constants.BOOKING_LOAD_REQUEST_URL + id;
                        String jsonString = remoteLoader.getRemoteString(loadUrl);
                        JSONObject data;
                        
                        try
                        {
                        	// A response that does not parse as a JSON object only skips that id.
                        	// It is neither listed nor marked invalid.
                        	data = new JSONObject(jsonString);
                        }
                        catch(Exception e)
                        {
                        	continue;
                        }
                        
                        // Any status other than 200 also skips the id without marking it.
                        if (data != null && data.has("status") && data.getInt("status") == 200)
                        {
	                        // Status 200 without bookingItems treats the id as unknown to the
	                        // service: it is dropped from storage and reported in onPostExecute.
	                        if (data.has("bookingItems"))
	                        {
		                        JSONArray all = data.getJSONArray("bookingItems");
		                        
		                        // One response can hold several bookings. A missing key in any of
		                        // them makes getX throw, and the outer catch ends the whole load
		                        // with false.
		                        for(int i = 0; i < all.length(); i++)
		                        {
		                        	JSONObject jsonItem = all.getJSONObject(i);
		                        	
		                        	BookingItem bookingItem = new BookingItem();
		                        	
		                        	bookingItem.setBookingId(jsonItem.getLong("bookingId"));
		                        	bookingItem.setHotelCode(jsonItem.getString("hotelCode"));
		                        	bookingItem.setHotelName(jsonItem.getString("hotelName"));
		                        	
		                        	JSONObject fromDate = jsonItem.getJSONObject("fromDate");
		                        	// The month value is used as GregorianCalendar's zero-based
		                        	// month, so 0 gives January. The other two dates follow the
		                        	// same rule.
		                        	GregorianCalendar gc = new GregorianCalendar(fromDate.getInt("year"), fromDate.getInt("month"), fromDate.getInt("date"));
		                        	bookingItem.setFromDate(gc.getTime());
		                        	
		                        	JSONObject toDate = jsonItem.getJSONObject("toDate");
		                        	gc = new GregorianCalendar(toDate.getInt("year"), toDate.getInt("month"), toDate.getInt("date"));
		                        	bookingItem.setToDate(gc.getTime());
		                        	
		                        	JSONObject bookingDate = jsonItem.getJSONObject("bookingDate");
		                        	gc = new GregorianCalendar(bookingDate.getInt("year"), bookingDate.getInt("month"), bookingDate.getInt("date"));
		                        	bookingItem.setBookingDate(gc.getTime());
		                        	
		                        	bookingItem.setAdult(jsonItem.getInt("adult"));
		                        	bookingItem.setChild(jsonItem.getInt("child"));
		                        	bookingItem.setInfant(jsonItem.getInt("infant"));
		                        	
		                        	// Each room becomes a BookedRoom added to a new list on the
		                        	// booking.
		                        	JSONArray rooms = jsonItem.getJSONArray("rooms");
		                        	
		                        	if (rooms != null)
		                        	{
		                        		bookingItem.setBookedRooms(new ArrayList<BookedRoom>());
		                        		
		                        		for(int j = 0; j < rooms.length(); j ++)
		                        		{
		                        			JSONObject jsonRoom = rooms.getJSONObject(j);
		                        			BookedRoom room = new BookedRoom();
		                        			
		                        			room.setRoomTypeName(jsonRoom.getString("type"));
		                        			room.setAdult(jsonRoom.getInt("adult"));
		                        			room.setChild(jsonRoom.getInt("child"));
		                        			room.setInfant(jsonRoom.getInt("infant"));
		                        			
		                        			bookingItem.getBookedRooms().add(room);
		                        		}
		                        	}
		                        	
				                    // In hotel mode, only bookings whose hotelCode equals the
				                    // requested one are kept. If either code is null, the booking
				                    // is kept without filtering.
				                    if (BookingsFragment.this.isFromBooking && BookingsFragment.this.hotelCode != null && bookingItem.getHotelCode() != null)
				                    {
				                    	if (BookingsFragment.this.hotelCode.equals(bookingItem.getHotelCode()))
				                    		BookingsFragment.this.bookingItems.add(bookingItem);
				                    }
				                    else
				                    {
				                		BookingsFragment.this.bookingItems.add(bookingItem);
				                    }
		                        }
	                        }
	                        else
	                        {
	                        	BookingsManager.removeBookingId(BookingsFragment.this.context, Long.parseLong(id));
	                        	
	                        	//Add to invalid id array
	                        	this.invalidIds.add(id);
	                        }
                        }
                    }

	                // Returns true even when nothing was added, and onPostExecute then shows the
	                // no-records message.
	                return true;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return false;
            }
            
            return false;
        }

        /**
         * Example: one unknown id 123 gives "Reference number 123 is invalid". Ids 1 and 2 give
         * "Reference numbers [1, 2] are invalid", taken from the list's toString.
         */
        @Override
        protected void onPostExecute( Boolean result )
        {
            super.onPostExecute( result );

            /* Show invalid ids */
            if (this.invalidIds != null && this.invalidIds.size() > 0)
            {
            	if (this.invalidIds.size() != 1)
            	{
            		StringBuilder sb = new StringBuilder();
            		
            		for(int i = 0; i < this.invalidIds.size(); i ++)
            		{
            			if (i != 0)
            				sb.append(",");
            			
            			sb.append(this.invalidIds.get(i));
            		}

            		ToastFactory.createToast(BookingsFragment.this.context.getApplicationContext(), "Reference numbers " + this.invalidIds.toString() + " are invalid", ToastFactory.TOAST_TYPE_INFORMATION);
            	}
            	else
            		ToastFactory.createToast(BookingsFragment.this.context.getApplicationContext(), "Reference number " + this.invalidIds.get(0) + " is invalid", ToastFactory.TOAST_TYPE_INFORMATION);
            }

            // false means an exception or a null id list and gives the connection message. true
            // with no items gives the no-records message.
            if ( result )
            {
                if ( BookingsFragment.this.bookingItems.size() > 0 )
                {
                    BookingsFragment.this.setupList();
                    BookingsFragment.this.setViews( 2 );
                }
                else
                {
                    BookingsFragment.this.setErrorText( ERROR_NO_RECORDS );
                    BookingsFragment.this.setViews( 1 );
                }
            }
            else
            {
                BookingsFragment.this.setErrorText( ERROR_CONNECTION );
                BookingsFragment.this.setViews( 1 );
            }

            // Invalidating lets switchMenu see the new list. A missing or differently typed
            // activity is ignored.
            try
            {
                ( (MATABaseActivity) BookingsFragment.this.getActivity() ).supportInvalidateOptionsMenu();
            }
            catch ( Exception e )
            {
                //NOP
            }
        }
    }

    /**
     * Shows a modal progress dialog and reads the user on the main thread before the background
     * call. The result comes from BookingsManager.loadBoookingsOnline.
     */
    private class BookingDownloadTask extends AsyncTask<String, Void, Boolean>
    {
        private ProgressDialog progressDialog;
        User user;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            this.progressDialog = ProgressDialog.show(BookingsFragment.this.context, "", "Loading...");

            this.progressDialog.show();
            
            this.user = UserManager.getUser(BookingsFragment.this.context);
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            return BookingsManager.loadBoookingsOnline(this.user, BookingsFragment.this.context);
        }

        @Override
        protected void onPostExecute( Boolean result )
        {
            super.onPostExecute( result );

            this.progressDialog.dismiss();

            if (result)
            {
            	// Dropping the list makes switchView(false) fetch again from the ids stored after
            	// the download.
            	BookingsManager.setUpdated(BookingsFragment.this.context, true);
            	BookingsManager.setModified(BookingsFragment.this.context, false);
            	
            	BookingsFragment.this.bookingItems = null;

		        BookingsFragment.this.switchView(false);

		        ToastFactory.createToast(BookingsFragment.this.context, "User bookings synchronized successfully", ToastFactory.TOAST_TYPE_INFORMATION);
            }
            else
            {
            	BookingsFragment.this.showAlertDialog("Error loading bookings", "Unable to load bookings at this time");
            }
        }
    }

    /**
     * Mirrors the download task but sends the stored list through saveBookingsOnline. It runs only
     * when sync found local changes.
     */
    private class BookingUploadTask extends AsyncTask<String, Void, Boolean>
    {
        private ProgressDialog progressDialog;
        User user;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            this.progressDialog = ProgressDialog.show(BookingsFragment.this.context, "", "Saving...");

            this.progressDialog.show();
            
            this.user = UserManager.getUser(BookingsFragment.this.context);
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            return BookingsManager.saveBookingsOnline(this.user, BookingsFragment.this.context);
        }

        @Override
        protected void onPostExecute( Boolean result )
        {
            super.onPostExecute( result );

            this.progressDialog.dismiss();

            if (result)
            {
            	// After a successful upload, stored and remote ids match, so the flags are reset
            	// and the list is reloaded.
            	BookingsManager.setUpdated(BookingsFragment.this.context, true);
            	BookingsManager.setModified(BookingsFragment.this.context, false);
            	
            	BookingsFragment.this.bookingItems = null;

		        BookingsFragment.this.switchView(false);

		        ToastFactory.createToast(BookingsFragment.this.context, "User bookings synchronized successfully", ToastFactory.TOAST_TYPE_INFORMATION);
            }
            else
            {
            	BookingsFragment.this.showAlertDialog("Error", "Unable to save bookings at this time");
            }
        }
    }

    /**
     * Starts analytics tracking for the hosting activity. onStop stops it, keeping the calls
     * paired.
     */
    @Override
    public void onStart()
    {
      super.onStart();
      EasyTracker.getInstance().activityStart(getActivity());
    }

    @Override
    public void onStop()
    {
      super.onStop();
      EasyTracker.getInstance().activityStop(getActivity());
    }

}
