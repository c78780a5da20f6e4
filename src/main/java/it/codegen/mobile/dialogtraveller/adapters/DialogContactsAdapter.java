/*
 * Shows each DialogContact as a row with its name and phone number, and turns a tap on the row
 * into a call action. getView inflates a new row every time, hides its divider and gives contacts
 * whose priority isn't 1 a smaller orange-red name. On tap, a contact with exactly one entry in
 * getOtherNumbers opens the system dialer with its number filled in. Any other count hands the
 * whole contact to CallLauncher.
 */
package it.codegen.mobile.dialogtraveller.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.CallLauncher;
import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.objects.DialogContact;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;

import java.util.List;

public class DialogContactsAdapter extends ArrayAdapter<DialogContact> {

	private List<DialogContact> items;
	private Context mContext;
	private LayoutInflater inflater;
	private int resourceId;

	public DialogContactsAdapter(Context context, int resource,	List<DialogContact> objects) {
		super(context, 0, objects);
		this.items = objects;
		this.mContext = context;
		this.resourceId = resource;
		inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each row starts from the layout defaults and the priority
		// styling below never has to be undone.
		View vw = inflater.inflate(resourceId, null);
		final DialogContact dc = items.get(position);
		TextView nameCond = (TextView) vw.findViewById(R.id.ec_dl_name);
		TextView numberCond = (TextView) vw.findViewById(R.id.ec_dl_number);
		LinearLayout divider = (LinearLayout)vw.findViewById(R.id.ec_dl_divider);
		divider.setVisibility(View.GONE);

		nameCond.setText(dc.getName());
		numberCond.setText(dc.getPhoneNumberAsSrting());
		
		if(dc.getPriority()!=1){
			nameCond.setTag("condensed");
			nameCond.setTextSize(16);
			nameCond.setTextColor(Color.parseColor("#f16940"));
		}

		vw.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					// a single number is dialled directly, several numbers open a chooser
					if(dc.getOtherNumbers().length == 1){
						Intent o = new Intent(Intent.ACTION_DIAL);
						o.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// ACTION_DIAL only fills in the dialer, and the user still has to press
						// call; FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity
						// context.
						o.setData(Uri.parse("tel:"+dc.getPhoneNumberAsSrting()));
						mContext.startActivity(o);
					}else{
						Intent i = new Intent(mContext, CallLauncher.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("contact", dc);
						mContext.startActivity(i);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastFactory.createToast(mContext,
							"Sorry, could not dial this number!");
				}		
			}
		});

		return vw;
	}


}
