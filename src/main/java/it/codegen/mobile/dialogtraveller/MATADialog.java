/*
 * A dialog with no title that shows the given text with OK and Cancel buttons, both routed to
 * onClick. Clicking either button dismisses the dialog, and the OK listener runs first if one has
 * been set.
 */
package it.codegen.mobile.dialogtraveller;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class MATADialog extends Dialog implements android.view.View.OnClickListener {

	private onOkListener okListener;
	private onCancelListener cancelListener;
	
	public interface onOkListener{
		void onOK();
	}
	
	public interface onCancelListener{
		void onCancel();
	}

	public MATADialog(Context context,String content) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mata_dialog);
		TextView text = (TextView)findViewById(R.id.mata_dialog_text);
		text.setText(content);
		
		Button dialogOkButton = (Button) findViewById(R.id.mata_dialog_ok);
		Button dialogCancelButton = (Button) findViewById(R.id.mata_dialog_cancel);
		dialogOkButton.setOnClickListener(this);
		dialogCancelButton.setOnClickListener(this);
	}

	public void setOnOkListener(onOkListener lis){
		okListener = lis;
	}
	
	public void setOnCancelListener(onCancelListener lis){
		cancelListener = lis;
	}
	
	/**
	 * The OK listener runs before dismiss, so it sees the dialog still showing.
	 */
	public void onClick(View v) {
		if(v.getId() == R.id.mata_dialog_ok){
			if(okListener != null)
				okListener.onOK();
		}
		dismiss();	
	}
	
}
