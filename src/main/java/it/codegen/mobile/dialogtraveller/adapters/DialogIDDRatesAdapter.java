/*
 * Lists IDDCountry entries as rows. Each row holds a country name, four rate figures suffixed with
 * LKR, and a details container that is shown only for countries marked expanded. getView follows
 * the view-holder pattern. A new row has its views looked up once and stored as the row's tag, and
 * a recycled row takes them back from the tag before being refilled.
 */
package it.codegen.mobile.dialogtraveller.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.dialogobjects.IDDCountry;
import it.codegen.mobile.dialogtraveller.util.FontUtils;

import java.util.List;

public class DialogIDDRatesAdapter extends ArrayAdapter<IDDCountry> {

	private List<IDDCountry> items;
	private Context mContext;
	private LayoutInflater inflater;
	private int resourceId;
	/**
	 * Static, so every instance shares it, but it is reassigned at the start of each getView call
	 * before being read.
	 */
	private static ViewHolder holder;

	public DialogIDDRatesAdapter(Context context, int resource,	List<IDDCountry> objects) {
		super(context, 0, objects);
		this.items = objects;
		this.mContext = context;
		this.resourceId = resource;
		inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final IDDCountry idd = items.get(position);
		if(convertView == null){
			convertView = inflater.inflate(resourceId, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.d_idd_country);
			holder.my10tofixedps = (TextView) convertView.findViewById(R.id.d_idd_fixedps);
			holder.my10tofixedpm = (TextView) convertView.findViewById(R.id.d_idd_fixedpm);
			holder.my10tomobileps = (TextView) convertView.findViewById(R.id.d_idd_mobileps);
			holder.my10tomobilepm = (TextView) convertView.findViewById(R.id.d_idd_mobilepm);
			holder.container = (LinearLayout) convertView.findViewById(R.id.d_idd_content);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.my10tofixedps.setText(idd.getMy10toFixedPS()+" LKR");
		holder.my10tofixedpm.setText(idd.getMy10toFixedPM()+" LKR");
		holder.my10tomobileps.setText(idd.getMy10toMobilePS()+" LKR");
		holder.my10tomobilepm.setText(idd.getMy10toMobilePM()+" LKR");
		holder.name.setText(idd.getName());
		// Both branches set visibility, so a recycled row that showed an expanded country is
		// collapsed again when it shows a collapsed one.
		if(idd.isExpanded())
			holder.container.setVisibility(View.VISIBLE);
		else
			holder.container.setVisibility(View.GONE);
		
		// Applied on every bind, recycled rows included.
		FontUtils.setCustomFont(convertView, mContext.getAssets());
		
		return convertView;
	}
	
	static class ViewHolder {
		TextView name;
		TextView my10tofixedpm;
		TextView my10tofixedps;
		TextView my10tomobileps;
		TextView my10tomobilepm;
		LinearLayout container;
	}

}
