/*
 * Binds BookingItem objects to list rows built from a caller-supplied layout. Each row shows the
 * booking date split into day number, weekday and month/year, plus the hotel name and a formatted
 * check-in date. getView reuses a recycled row when it gets one. It shows the delete icon
 * according to the isDelete flag and shows a today marker when the from date falls on the current
 * day. Delete taps go to the listener set through setDeleteListener, and taps elsewhere on the row
 * open BookingDetailsActivity for that item.
 */
package it.codegen.mobile.dialogtraveller.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.BookingDetailsActivity;
import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.objects.BookingItem;
import it.codegen.mobile.dialogtraveller.util.FontUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BookingsListAdapter extends ArrayAdapter<BookingItem> {

	private List<BookingItem> items;
	private Context mcContext;
	private LayoutInflater inflater;
	private int resourceId;
	/**
	 * Stays null until setDeleteListener is called. It is read when the icon is tapped, not when
	 * the row is built, so a listener set later still applies to rows already on screen.
	 */
	private ItineraryDaysAdapter.onDeleteClickListener deleteListener;
	private boolean isDelete;

	public BookingsListAdapter(Context context, int textViewResourceId,	List<BookingItem> objects, boolean isDelete) {
		// Passes 0 as the resource to the superclass, which does no harm because getView inflates
		// resourceId itself.
		super(context, 0, objects);
		items = objects;
		this.mcContext = context;
		this.inflater = (LayoutInflater) mcContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		this.resourceId = textViewResourceId;
		this.isDelete = isDelete;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final BookingItem item = items.get(position);
		View v = convertView;

		if (v == null) {
			v = inflater.inflate(resourceId, parent, false);
		}
		
		TextView dateNumber = (TextView) v.findViewById(R.id.date_comp_date_number);
		TextView dateRest = (TextView) v.findViewById(R.id.date_comp_date_ym);
		TextView dateDay = (TextView) v.findViewById(R.id.date_comp_date_day);
		ImageView delete = (ImageView)v.findViewById(R.id.day_list_delete);
		ImageView today = (ImageView)v.findViewById(R.id.day_list_today);
		TextView hotel = (TextView)v.findViewById(R.id.day_list_stay_hotel);
		TextView fromDate = (TextView)v.findViewById(R.id.day_list_stay_from_date);
		
		Date date = item.getBookingDate();
		if(date!=null){
			// The pattern yields three space-separated tokens, dd, EEEE and MM/yyyy, so parts[0]
			// is the two-digit day, parts[1] the weekday name and parts[2] the month/year.
			SimpleDateFormat sdf = new SimpleDateFormat("dd EEEE MM/yyyy");			
			String parts[] = sdf.format(date).split(" ");
			dateNumber.setText(parts[0]);
			dateDay.setText(parts[1]);
			dateRest.setText(parts[2]);
		}else{
			dateNumber.setText("N/A");
		}
		
		if(isDelete){
			delete.setVisibility(View.VISIBLE);
			// position is captured on each bind, so a recycled row reports the index it currently
			// shows.
			delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(deleteListener!=null)
						deleteListener.onDeleteClick(position);				
				}
			});
		}else{
			delete.setVisibility(View.GONE);
		}
		
		// highlight bookings whose check-in date is today
		Date curdate = new Date();
		// The Date getters compare day, month and year in the default time zone and ignore the
		// time of day.
		Date baseDate = item.getFromDate();
		if(baseDate == null){
			today.setVisibility(View.GONE);
		}else if(curdate.getDate()==baseDate.getDate()
			  && curdate.getMonth()==baseDate.getMonth()
			  && curdate.getYear()==baseDate.getYear())
			today.setVisibility(View.VISIBLE);
		else
			today.setVisibility(View.GONE);
		
		if(item.getHotelName()!=null){
			hotel.setText(item.getHotelName());
		}
		if(item.getFromDate()!=null){
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			String dt = sdf.format(item.getFromDate());
			fromDate.setText("Checking : "+dt);
		}
		
		FontUtils.setCustomFont(v, mcContext.getAssets());
		v.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// No FLAG_ACTIVITY_NEW_TASK is set, so mContext needs to be an Activity context
				// for this launch.
				Intent i = new Intent(mcContext, BookingDetailsActivity.class);
				i.putExtra("item", item);
				mcContext.startActivity(i);
			}
		});

		return v;
	}

	public void setDeleteListener(ItineraryDaysAdapter.onDeleteClickListener listener) {
		deleteListener = listener;
	}

}
