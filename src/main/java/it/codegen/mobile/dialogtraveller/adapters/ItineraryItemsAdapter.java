/*
 * Lists itinerary entries that are either search results or custom itinerary items, with a title
 * and a checkbox on each row. Tapping the title opens CustomItineraryActivity with the row
 * position and the constructor's type, or opens ThingsToSeeDescription for a search result. Both
 * intents carry "itineraryplanner" set to true. The checkbox writes its state into the items list.
 */
package it.codegen.mobile.dialogtraveller.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.CustomItineraryActivity;
import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.ThingsToSeeDescription;
import it.codegen.mobile.dialogtraveller.objects.CustomItinerary;
import it.codegen.mobile.dialogtraveller.objects.ResultObject;
import it.codegen.mobile.dialogtraveller.util.FontUtils;

import java.util.List;

public class ItineraryItemsAdapter extends ArrayAdapter<ResultObject> {
	
	private List<ResultObject> items;
	private Context mcContext;
	private LayoutInflater inflater;
	private int resourceId;
	/**
	 * Sent unchanged as the "type" extra when a custom item's title is tapped; search results do
	 * not use it.
	 */
	private int type;

	public ItineraryItemsAdapter(Context cxt, int resourceId, List<ResultObject> items, int type) {
		super(cxt, 0, items);
		this.items = items;
		this.mcContext = cxt;
		this.inflater = (LayoutInflater) mcContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resourceId = resourceId;
		this.type = type;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {		
		// Each call inflates a fresh row; convertView is ignored.
		View view = inflater.inflate(resourceId, parent, false);

		final ResultObject item = items.get(position);
		TextView title = (TextView) view.findViewById(R.id.itinerary_result_item_text);			
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.itinerary_result_item_checkbox);
		if (!item.isSearchResult()) {
			// Items that are not search results must be CustomItinerary instances, or this cast
			// fails.
			CustomItinerary ci = (CustomItinerary) item;
			title.setText(ci.getTitle());
		} else {
			title.setText(item.getName());
		}
		
		FontUtils.setCustomFont(view, mcContext.getAssets());
		
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if (!item.isSearchResult()) {
					intent = new Intent(mcContext, CustomItineraryActivity.class);
					intent.putExtra("result", item);
					intent.putExtra("position", position);
					intent.putExtra("type", type);
				} else {
					intent = new Intent(mcContext, ThingsToSeeDescription.class);
					intent.putExtra("result", item);				
				}
				intent.putExtra("itineraryplanner", true);
				mcContext.startActivity(intent);
			}
		});
		
		// Set before the listener is attached, so showing the saved state does not write it back.
		checkBox.setChecked(item.isChecked());
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				items.get(position).setChecked(isChecked);			
			}
		});
		
		return view;
	}
	@Override
	public int getCount() {
		return items.size();
	}

}
