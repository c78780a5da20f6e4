/*
 * Lists HotelCity entries by name, using a view holder kept in each row's tag, and turns a tap
 * into a stay search for that city. The tap opens SingleSearchActivity with the city id and name,
 * the TYPE_STAYING search type and the fromcitylist extra set to true.
 */
package it.codegen.mobile.dialogtraveller.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.SingleSearchActivity;
import it.codegen.mobile.dialogtraveller.objects.HotelCity;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;

import java.util.List;

public class HotelCityListiAdapter extends ArrayAdapter<HotelCity> {

	private List<HotelCity> items;
	private Context mContext;
	private LayoutInflater inflater;
	private int resourceId;
	/**
	 * Static and shared across instances, but reassigned in every getView call before it is read.
	 */
	private static ViewHolder holder;

	public HotelCityListiAdapter(Context context, int resource,	List<HotelCity> objects) {
		super(context, 0, objects);
		this.items = objects;
		this.mContext = context;
		this.resourceId = resource;
		inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HotelCity city = items.get(position);
		if(convertView == null){
			convertView = inflater.inflate(resourceId, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.hotel_city_name);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(city.getName());
		FontUtils.setCustomFont(convertView, mContext.getAssets());
		
		// Replaced on each bind so a recycled row searches for the city it currently shows.
		// Without FLAG_ACTIVITY_NEW_TASK, mContext needs to be an Activity context.
		convertView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, SingleSearchActivity.class);
                i.putExtra("cityID", city.getId());
                i.putExtra("type", Constants.TYPE_STAYING);
                i.putExtra("cityName", city.getName());
                i.putExtra("fromcitylist", true);
                mContext.startActivity(i);
			}
		});

		return convertView;
	}

	static class ViewHolder {
		TextView name;
	}

}
