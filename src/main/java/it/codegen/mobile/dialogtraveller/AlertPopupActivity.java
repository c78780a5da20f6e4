/*
 * Shows a full-width pop-up for one ResultObject passed in the launching Intent, with buttons to
 * open its itinerary route, open directions to its coordinates, or start a location search.
 * onCreate reads the result and position extras and closes at once when no result arrives. It
 * wires the buttons in setupUI and only then creates the TextToSpeech engine, so the spoken text
 * is ready before the engine's onInit callback reads it. When initialisation succeeds, the
 * description and the result name are read aloud in US English. onResume resizes two of the bottom
 * buttons once the layout has been measured, and onDestroy releases the speech engine.
 */
package it.codegen.mobile.dialogtraveller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

import it.codegen.mobile.dialogtraveller.objects.ResultObject;
import it.codegen.mobile.dialogtraveller.util.ConnectionUtil;
import it.codegen.mobile.dialogtraveller.util.FontUtils;

import java.util.Locale;

public class AlertPopupActivity extends SherlockActivity implements OnInitListener{
	
	/**
	 * Extra keys used both to read this activity's input and to pass the same values on to
	 * ItineraryRouteActivity.
	 */
	public static final String INTENT_KEY_RESULT = "result" ;
	public static final String INTENT_KEY_POSITION = "position" ;
	
	private Button detailsButton ;
	private Button directionButton ;
	private Button moreButton ;
	
	private int TTS_DATA_CHECK_CODE = 200;
    private TextToSpeech textToSpeech = null;
    private boolean hasTTS = false;

    /**
     * Description text plus the details button label, built at the end of setupUI and spoken from
     * onInit.
     */
    private String speechText ;
	
	private ResultObject resultObject ;
	private int position ;
	private Context context ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE) ;
				
		setContentView(R.layout.activity_alert_popup) ;
		context = this ;
		
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) ;
		
		detailsButton = (Button) findViewById(R.id.alert_button_details) ;
		directionButton = (Button) findViewById(R.id.alert_button_direction) ;
		moreButton = (Button) findViewById(R.id.alert_button_more) ;
								
		try{
			if(getIntent().getExtras() != null && getIntent().hasExtra(INTENT_KEY_RESULT)){
				resultObject = (ResultObject) getIntent().getSerializableExtra(INTENT_KEY_RESULT) ;		
			}
			if(getIntent().getExtras() != null && getIntent().hasExtra(INTENT_KEY_POSITION)){
				position = getIntent().getIntExtra(INTENT_KEY_POSITION, 0) ;		
			}
		}catch(Exception e){
			e.printStackTrace() ;
			finish() ;
		}
		// setupUI and the button handlers dereference resultObject, so a missing or unreadable
		// extra ends the activity here; finish alone does not stop onCreate, hence the return.
		if(resultObject == null){
			finish();
			return;
		}
		setupUI() ;
		// Created last because onInit may call speakWords(speechText), which needs setupUI to have
		// filled speechText.
		textToSpeech = new TextToSpeech(this, this) ;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		final View view = findViewById(R.id.layout_bottom_buttons) ;
		// Posted so the sizing runs after layout, when getMeasuredWidth reports the real row width
		// rather than 0.
		view.post(new Runnable() {
			
			@Override
			public void run() {
				int viewWidth = view.getMeasuredWidth() ;
				int viewHalf = viewWidth/2 ;
				// Each button gets half the row plus 20 percent of an 18/222 share of that half:
				// for a 444 px row, half is 222, viewDiff 18, viewDiff_80 14 and viewDiff_20 4, so
				// both buttons become 226 px wide.
				int viewDiff = viewHalf * 18 / 222 ;
				int viewDiff_80 =viewDiff * 80/100 ;
				int viewDiff_20 = viewDiff - viewDiff_80 ;
				RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) directionButton.getLayoutParams() ;
				params.width = viewHalf+viewDiff_20;
				directionButton.setLayoutParams(params) ;
				
				params = (android.widget.RelativeLayout.LayoutParams) moreButton.getLayoutParams() ;
				params.width = viewHalf+viewDiff_20;
				moreButton.setLayoutParams(params) ;
			}
		});	
	}
	
	private void setupUI(){
		detailsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The route screen opens only when the connectivity check passes, and it receives
				// the same position and result extras this activity was given.
				if(context != null && ConnectionUtil.checkInternetConnection(context, null)){
					Intent intent = new Intent(getApplicationContext(), ItineraryRouteActivity.class);
					intent.putExtra(INTENT_KEY_POSITION, position);
					intent.putExtra(INTENT_KEY_RESULT, resultObject);
					startActivity(intent);
					closeActivity();
				}
			}
		}) ;
		// The label set here also becomes part of speechText.
		if(resultObject.getName() != null){
			detailsButton.setText(resultObject.getName()) ;
		}
		
		directionButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDirections(resultObject.getLatitude(), resultObject.getLongitude());
				closeActivity();
			}
		}) ;
		
		moreButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(context != null && ConnectionUtil.checkInternetConnection(context, null)){
					Intent intent = new Intent(getApplicationContext(), LocationSearchActivity.class);
					startActivity(intent);
					closeActivity();
				}
			}
		}) ;
		
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_alert_top) ;
			if(linearLayout != null)
				FontUtils.setCustomFont(linearLayout, getAssets()) ;
			
			linearLayout = (LinearLayout) findViewById(R.id.layout_alert_parent) ;
			if(linearLayout != null)
				FontUtils.setCustomFont(linearLayout, getAssets()) ;
			
		TextView textViewDescription = (TextView) findViewById(R.id.alert_textView_description) ;
		speechText = textViewDescription.getText().toString() + " " + detailsButton.getText().toString() ;
	}
	
	public void close(View view){
		finish();
	}
	
	public void launchMain(View view){
		
		startActivity(new Intent(this, HomeActivity3.class)) ;
		finish();
	}
	
	private void showDirections(double latitude, double longitude){
		// Hands the destination latitude and longitude to whichever app handles an ACTION_VIEW of
		// this maps web address.
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
		Uri.parse("http://maps.google.com/maps?f=w&daddr="+latitude+","+longitude));
	    startActivity(intent);
		
	}
	
	private void closeActivity(){
	}
	
	private void speakWords(String speech) {
		 
        // Speaks only after a successful onInit; QUEUE_FLUSH drops any utterance still queued.
        if (textToSpeech != null && hasTTS && speech != null) {
            textToSpeech.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
        }
    }
	
	@Override
    protected void onDestroy() {
 
        // Releases the engine created in onCreate; it stays null when onCreate returned early.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }
	
	@Override
    public void onInit(int initStatus) {
 
        if (initStatus == TextToSpeech.SUCCESS) {
 
            textToSpeech.setLanguage(Locale.US);
            hasTTS = true;
            speakWords(speechText);
 
        } else if (initStatus == TextToSpeech.ERROR) {
            hasTTS = false;
        }
    }
	
	

    @Override
    public void onStart() {
    	super.onStart();
    	// The start and stop calls let analytics track the span while this activity is visible.
    	EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
    	super.onStop();
    	EasyTracker.getInstance().activityStop(this);
    }
	

	
}
