/*
 * Lists DialogWiFiHotspot entries with their name and, when known, a distance in kilometres,
 * reusing rows through a view holder stored in each row's tag. Tapping a row opens WiFiDetail and
 * passes the hotspot's name, latitude and longitude as separate extras rather than the object
 * itself.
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
import it.codegen.mobile.dialogtraveller.WiFiDetail;
import it.codegen.mobile.dialogtraveller.dialogobjects.DialogWiFiHotspot;
import it.codegen.mobile.dialogtraveller.util.FontUtils;

import java.util.List;

public class DialogWiFiAdapter extends ArrayAdapter<DialogWiFiHotspot> {

	private List<DialogWiFiHotspot> items;
	private Context mContext;
	private LayoutInflater inflater;
	private int resourceId;
	/**
	 * Static and shared across instances, but reassigned in every getView call before it is used.
	 */
	private static ViewHolder holder;

	public DialogWiFiAdapter(Context context, int resource,	List<DialogWiFiHotspot> objects) {
		super(context, 0, objects);
		this.items = objects;
		this.mContext = context;
		this.resourceId = resource;
		inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final DialogWiFiHotspot hotspot = items.get(position);
		if(convertView == null){
			convertView = inflater.inflate(resourceId, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.d_wifi_name);
			holder.distance = (TextView) convertView.findViewById(R.id.d_wifi_distance);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(hotspot.getHotspotName());
		
		// a distance of -1 means it is unknown
		if(hotspot.getDistance() == -1)
			holder.distance.setVisibility(View.GONE);
		else{
			// Made visible explicitly because a recycled row may have hidden it for a hotspot with
			// an unknown distance.
			holder.distance.setVisibility(View.VISIBLE);
			// The distance is joined directly to "Km" with no space in between.
			holder.distance.setText(hotspot.getDistance()+"Km");
		}	
		
		FontUtils.setCustomFont(convertView, mContext.getAssets());
		// The listener is replaced on every bind, so a recycled row opens the hotspot it currently
		// shows. FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context.
		convertView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, WiFiDetail.class);
				i.putExtra("name", hotspot.getHotspotName());
				i.putExtra("latitude", hotspot.getLatitude());
				i.putExtra("longitude", hotspot.getLongitude());
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(i);
			}
		});
		
		return convertView;
	}
	
	static class ViewHolder {
		TextView name;
		TextView distance;
	}

}
