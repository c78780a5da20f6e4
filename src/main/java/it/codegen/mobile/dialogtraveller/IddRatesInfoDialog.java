/*
 * A plain screen that shows the IDD info layout; closeWindow just finishes it.
 */
package it.codegen.mobile.dialogtraveller;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;

public class IddRatesInfoDialog extends SherlockActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.idd_info_dialog);				
	}
	
	public void closeWindow(View v){
		finish();
	}
	
}
