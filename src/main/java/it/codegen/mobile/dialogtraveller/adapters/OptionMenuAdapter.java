/*
 * Shows the given string array as a list of plain text options, one inflated option_item row per
 * entry, with the custom font applied to its text.
 */
package it.codegen.mobile.dialogtraveller.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.util.FontUtils;

public class OptionMenuAdapter extends BaseAdapter {
	
	private String[] options;
	private Context mContext;
	
	private LayoutInflater inflater;
        
    @Override
    public int getCount() { return options.length; }
    
    public OptionMenuAdapter(Context c, String[] options) {
    	this.options = options;
    	mContext = c;
    	inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

    }    
    
    @Override
    public Object getItem(int position) { return options[position]; }

    @Override
    public long getItemId(int position) { return 0; }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Inflating with a null parent means the layout parameters on option_item's root element
    	// are not applied.
    	View v = inflater.inflate(R.layout.option_item, null);
        TextView mText = (TextView) v.findViewById(R.id.option_item_text); 
        mText.setText(options[position]);
        FontUtils.setCustomFont(mText, mContext.getAssets());
        return v;
    }

}
