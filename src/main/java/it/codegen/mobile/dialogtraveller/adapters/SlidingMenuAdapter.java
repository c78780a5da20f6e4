/*
 * Feeds the sliding navigation menu a fixed list of eight entries. Each row pairs a title with an
 * icon, taken from two parallel arrays at the same index.
 */
package it.codegen.mobile.dialogtraveller.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.R;

public class SlidingMenuAdapter extends BaseAdapter {
	
	/**
	 * The number of rows shown; it must not exceed the length of titles or icons, because getView
	 * indexes both by position.
	 */
	private int LIST_COUNT = 8;
	private Context mContext;
	private LayoutInflater inflater;
	
	private String[] titles = 
		{
			"Attractions",
			"Itinerary Planner",
			"Hotels",
			"Your Location",
			"Nimbus Services",
			"Deals",
			"Weather",
			"Useful Contacts"
		};
        
	 /**
	  * Kept in the same order as titles, so index 2 pairs "Hotels" with the hotels icon.
	  */
	 private int[] icons = 
		{
			R.drawable.sliding_ic_attractions,
			R.drawable.sliding_ic_itp,
			R.drawable.sliding_ic_hotels,
			R.drawable.sliding_ic_map,
			R.drawable.sliding_ic_dialog,
			R.drawable.sliding_ic_offers,
			R.drawable.sliding_ic_weather,
			R.drawable.sliding_ic_contacts
		};
        
    @Override
    public int getCount() { return LIST_COUNT; }
    
    public SlidingMenuAdapter(Context c) {
    	mContext = c;
    	inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

    }    
    
    @Override
    public Object getItem(int position) { return titles[position]; }

    @Override
    public long getItemId(int position) { return position; }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Each call inflates a fresh row; convertView is not reused.
    	View v = inflater.inflate(R.layout.sliding_menu_list_item, parent, false);        
    	ImageView mImage = (ImageView) v.findViewById(R.id.sliding_menu_list_icon);
        TextView mText = (TextView) v.findViewById(R.id.sliding_menu_list_text); 
        mImage.setImageResource(icons[position]);
        mText.setText(titles[position]);
        return v;
    }

}
