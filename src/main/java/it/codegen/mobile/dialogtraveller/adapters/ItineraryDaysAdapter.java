/*
 * Shows the days of an itinerary, each with a day label or a date block, a marker for today, a
 * list of city buttons and an optional overnight stay. Each getView call inflates a new row, so
 * the city buttons added for one day never pile up on a recycled row. Taps are routed to the
 * ItineraryPlanner activity according to its static editing and add-mode flags; delete taps go to
 * an optional listener.
 */
package it.codegen.mobile.dialogtraveller.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.ItineraryPlanner;
import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.objects.City;
import it.codegen.mobile.dialogtraveller.objects.ItineraryDay;
import it.codegen.mobile.dialogtraveller.util.FontUtils;

import java.util.Date;
import java.util.List;

public class ItineraryDaysAdapter extends ArrayAdapter<ItineraryDay> {

	private Context mcContext;
	private List<ItineraryDay> items;
	private LayoutInflater inflater;
	private int resourceId;

	private onDeleteClickListener deleteListener;
	private boolean isDayShowing = false;
	private boolean isDelete = false;
	/**
	 * Receives row taps directly through addItemToDate or launchDay, so it must be the live
	 * planner instance.
	 */
	private ItineraryPlanner activity;

	private onNewDateAddListener listener;

	public ItineraryDaysAdapter(Context _mcContext, int _resourceId,
			List<ItineraryDay> _items, boolean _isDayShowing, boolean _isDelete, ItineraryPlanner _activity) {
		super(_mcContext, 0, _items);
		items = _items;
		this.mcContext = _mcContext;

		inflater = (LayoutInflater) mcContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		resourceId = _resourceId;
		
		isDayShowing = _isDayShowing;
		isDelete = _isDelete;
		activity = _activity;
	}
	
	public void setonNewDateAddListener(onNewDateAddListener list){
		this.listener = list;
	}
	
	
	public void setDeleteListener(onDeleteClickListener listener){
		this.deleteListener = listener;
	}
	
	
	@Override
	public View getView(final int position, View _convertView, ViewGroup _parent) {
		
		final ItineraryDay item = items.get(position);
		// Inflating every time ignores convertView; this keeps cityContainer free of buttons added
		// for another day.
		_convertView = inflater.inflate(resourceId, _parent, false);
		TextView dayText = (TextView) _convertView.findViewById(R.id.day_list_day_text);
		TextView dateNumber = (TextView) _convertView.findViewById(R.id.date_comp_date_number);
		TextView dateRest = (TextView) _convertView.findViewById(R.id.date_comp_date_ym);
		TextView dateDay = (TextView) _convertView.findViewById(R.id.date_comp_date_day);
		ImageView deleteButton = (ImageView) _convertView.findViewById(R.id.day_list_delete);
		LinearLayout datesContainer = (LinearLayout) _convertView.findViewById(R.id.date_component);
		ImageView todayImage = (ImageView) _convertView.findViewById(R.id.day_list_today);
		LinearLayout cityContainer = (LinearLayout) _convertView.findViewById(R.id.day_list_city_container);
		LinearLayout stayContainer = (LinearLayout) _convertView.findViewById(R.id.day_list_stay_container);
		TextView overnightHotel = (TextView) _convertView.findViewById(R.id.day_list_stay_name);
		TextView emptyText = (TextView) _convertView.findViewById(R.id.day_list_empty_text);
		
		if(isDayShowing){
			dayText.setVisibility(View.VISIBLE);
			datesContainer.setVisibility(View.GONE);
			// getDayText must return at least one entry in day mode and at least three in date
			// mode: the date number, then month and year, then day name.
			String dayTextString[] = item.getDayText();
			dayText.setText(dayTextString[0]);
		}else{
			dayText.setVisibility(View.GONE);
			datesContainer.setVisibility(View.VISIBLE);
			String dayTextString[] = item.getDayText();
			dateNumber.setText(dayTextString[0]);
			dateRest.setText(dayTextString[1]);
			dateDay.setText(dayTextString[2]);
		}
		
		if(isDelete){
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(deleteListener!=null){
						deleteListener.onDeleteClick(position);
					}
					
				}
			});
		}else{
			deleteButton.setVisibility(View.GONE);
		}
		
		// Mark the row that falls on today's date
		Date today=new Date();
		Date currentDate=item.getDateObject();
		if(currentDate==null){
			todayImage.setVisibility(View.GONE);
		}else{
			if(today.getDate()==currentDate.getDate()&&today.getMonth()==currentDate.getMonth()&&today.getYear()==currentDate.getYear())
				todayImage.setVisibility(View.VISIBLE);
			else
				todayImage.setVisibility(View.GONE);
		}

		// getCityList must not return null; an empty list shows the placeholder text and adds no
		// buttons.
		if(item.getCityList().size() == 0){
			emptyText.setVisibility(View.VISIBLE);
		}else{
			emptyText.setVisibility(View.GONE);
		}
		
		
		for(City city : item.getCityList()){
			// Each city gets its own inflated button with no parent, and is then appended in list
			// order.
			View city_button_closed = inflater.inflate(R.layout.city_button_closed, null);
			TextView city_button = (TextView)city_button_closed.findViewById(R.id.city_button);
			city_button.setText(city.getCityName());
			cityContainer.addView(city_button_closed);
		}
		// Only null hides the stay section; an empty name still shows the section with blank text.
		if(item.getOvernightStayName()==null){
			stayContainer.setVisibility(View.GONE);
		}
		else{
			stayContainer.setVisibility(View.VISIBLE);
			overnightHotel.setText(item.getOvernightStayName());
		}
		

		FontUtils.setCustomFont(_convertView, mcContext.getAssets());

		_convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps are ignored while the planner is editing. In add mode, until an item has
				// been added, a tap adds it to this date; otherwise the tap opens the day.
				if(!ItineraryPlanner.isEditing){
					if(ItineraryPlanner.itemAddMode && !ItineraryPlanner.isItemAdded){
						activity.addItemToDate(position);
					}else{
						activity.launchDay(position);
					}
				}
				
			}
		});

		return _convertView;
	}
	
	public interface onDeleteClickListener{
		void onDeleteClick(int position);
	}
	
	public interface onNewDateAddListener{
		void onNewDateAdd();
	}
	
}
