/*
 * Shows the late-booking message with its "#" placeholder replaced by a whole number of hours.
 * Tapping the call layout opens the phone dialer on the call-centre number.
 */
package it.codegen.mobile.dialogtraveller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class LateBookingsActivity extends Activity {
	
	private LinearLayout layoutCall;
	public static final String INTENT_EXTRA_DURATION = "duration";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_late_bookings);
		
		layoutCall = (LinearLayout) findViewById(R.id.layout_call_center);
		
		TextView textMsg = (TextView)findViewById(R.id.late_booking_msg);
		
		if(textMsg != null){
			String msg = getResources().getString(R.string.late_booking_msg);
			// The duration is in milliseconds and defaults to 36 hours (129600000 ms, within int
			// range). Integer division truncates: 90 minutes shows as 1, and 172800000 ms shows as
			// 48.
			long duration= 1000*60*60*36;
			if(getIntent().getExtras()!= null){
				duration = getIntent().getLongExtra(INTENT_EXTRA_DURATION, 1000*60*60*36);
			}
			msg= msg.replace("#", String.valueOf(duration/(1000*60*60)));
			textMsg.setText(msg);
		}
		
		layoutCall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String number = getResources()
						.getString(R.string.call_center);
				// ACTION_DIAL only fills in the dialer; the user still places the call.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + number));
				startActivity(intent);
			}
		});
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
}
