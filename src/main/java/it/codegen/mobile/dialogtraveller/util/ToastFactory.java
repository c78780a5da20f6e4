/*
 * Shows a long-duration toast built from a custom layout, with the message in its text view. Only
 * TOAST_TYPE_ERROR changes the icon, to the error drawable. Any other type, including the
 * information type used by the two-argument overload, keeps the layout's own image.
 */
package it.codegen.mobile.dialogtraveller.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.codegen.mobile.dialogtraveller.R;

public class ToastFactory {
	public static int TOAST_TYPE_INFORMATION = 0;
	public static int TOAST_TYPE_ERROR = 1;
	
	public static void createToast(Context cxt, String msg, int type){
		// Inflated with no parent, so layout parameters on the layout's root are not applied.
		LayoutInflater inflater = (LayoutInflater)cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast_layout, null);
		
        Toast myToast = new Toast(cxt);
        myToast.setDuration(Toast.LENGTH_LONG);
		
        TextView text = (TextView) layout.findViewById(R.id.toast_text);
        ImageView icon = (ImageView) layout.findViewById(R.id.toast_image);
        
        if(type == TOAST_TYPE_ERROR){
        	icon.setImageResource(R.drawable.ic_action_error);
        }
        text.setText(msg);
        
        myToast.setView(layout);
        myToast.show();
	}
	
	public static void createToast(Context cxt, String msg){
		createToast(cxt, msg, TOAST_TYPE_INFORMATION);
	}
}
