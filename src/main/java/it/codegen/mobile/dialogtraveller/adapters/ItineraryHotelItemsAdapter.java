/*
 * Renders hotel rows for the itinerary planner, where each row is either a hotel search result or
 * a custom itinerary entry. getView picks the title and price display by isSearchResult and wires
 * two listeners: tapping the title opens the matching detail screen, and toggling the checkbox
 * writes the checked flag back into the items list. getView and getCount both read the list passed
 * to the constructor, so whoever holds that list sees the selections.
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
import it.codegen.mobile.dialogtraveller.HotelDescriptionActivity;
import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.objects.CustomItinerary;
import it.codegen.mobile.dialogtraveller.objects.HotelResultObject;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.LazyPriceLoader;

import java.util.List;

import org.json.JSONObject;

public class ItineraryHotelItemsAdapter extends ArrayAdapter<HotelResultObject> {
	
	private List<HotelResultObject> items;
	private Context mcContext;
	private LayoutInflater inflater;
	private int resourceId;

	public ItineraryHotelItemsAdapter(Context cxt, int resourceId, List<HotelResultObject> items) {
		// The superclass gets resource 0 because getView inflates resourceId itself and never uses
		// the inherited row builder.
		super(cxt, 0, items);
		this.items = items;
		this.mcContext = cxt;
		this.inflater = (LayoutInflater) mcContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resourceId = resourceId;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {		
		// Each call inflates a fresh row and ignores convertView, so a row's listeners belong only
		// to this position.
		View view = inflater.inflate(resourceId, parent, false);

		final HotelResultObject item = items.get(position);
		TextView title = (TextView) view.findViewById(R.id.itinerary_result_hotelitem_text);			
		
		TextView currency = (TextView) view.findViewById(R.id.itinerary_result_hotelitem_currency);
		TextView price = (TextView) view.findViewById(R.id.itinerary_result_hotelitem_price);
		
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.itinerary_result_hotelitem_checkbox);
		if (!item.isSearchResult()) {
			// Any item whose isSearchResult is false must be a CustomItinerary, or this cast
			// throws ClassCastException.
			CustomItinerary ci = (CustomItinerary) item;
			title.setText(ci.getTitle());
			currency.setVisibility(View.GONE);
			price.setVisibility(View.GONE);
		} else {
			title.setText(item.getName());
			// A price of zero or below hides both currency and price; for example, a price of 0
			// shows nothing, while a positive price is shown in its string form.
			if (item.getPrice() <= 0) {
				currency.setVisibility(View.GONE);
				price.setVisibility(View.GONE);
			} else {
				currency.setVisibility(View.VISIBLE);
				price.setVisibility(View.VISIBLE);
				price.setText(item.getPrice()+"");
			}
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
					intent.putExtra("type", Constants.TYPE_STAYING);
				} else {
					intent = new Intent(mcContext, HotelDescriptionActivity.class);
					intent.putExtra("result", item);
					String prodCode = item.getProductCode();
					// A null product code becomes an empty string so the trim below cannot throw.
					if (prodCode == null)
						prodCode = "";
					JSONObject priceCode = LazyPriceLoader.INSTANCE.getPriceFromCache(prodCode.trim());
					// If the cache holds no price for the code, the detail screen receives "NA"
					// instead of JSON.
					String priceJson = "NA";
					if (priceCode != null) {
						priceJson = priceCode.toString();
					}
					intent.putExtra("price", priceJson);
				}
				intent.putExtra("itineraryplanner", true);
				mcContext.startActivity(intent);
			}
		});
		
		// The saved state is set before the listener is attached, so showing it does not write it
		// back to the list.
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
