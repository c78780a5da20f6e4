/*
 * Edits or creates one custom itinerary entry with a title and message. With no "result" extra the
 * screen creates an entry and returns it with isEdited false. With an existing entry it pre-fills
 * the fields, and on save it replaces the entry at the given position in the matching list of the
 * current day in ItineraryManager. It then triggers an update there. The new entry is always
 * returned under "item", but isEdited is only set in create mode.
 */
package it.codegen.mobile.dialogtraveller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

import it.codegen.mobile.dialogtraveller.objects.CustomItinerary;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.ItineraryManager;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;

public class CustomItineraryActivity extends SherlockActivity {
	
	private EditText title, content;
	private Button createButton;
	private CustomItinerary item = null;
	/**
	 * -1 means no position. In edit mode it is read from the extras, and getInt yields 0 when the
	 * key is absent.
	 */
	private int position = -1;
	private int type;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_itinerary);
		
		title = (EditText) findViewById(R.id.custom_itinerary_title);
		content = (EditText) findViewById(R.id.custom_itinerary_content);
		createButton = (Button) findViewById(R.id.custom_itinerary_button);
		
		if(getIntent().getExtras() != null){
			item = (CustomItinerary) getIntent().getExtras().get("result");
			if(item != null){
				title.setText(item.getTitle());
				content.setText(item.getMessage());
				
				setTitle("Edit Itinerary");
				
				position = getIntent().getExtras().getInt("position");
				type = getIntent().getExtras().getInt("type");
				createButton.setText("Save");
			}
		}
	}
	
	public void clickCreate(View view){
		String tit = title.getText().toString();
		String cont = content.getText().toString();
		
		// Only the title is required; an empty message is accepted.
		if(tit.length() == 0){
			ToastFactory.createToast(getApplicationContext(), "Please enter a title!");
		} else {
			CustomItinerary item = new CustomItinerary();
			item.setTitle(tit);
			item.setMessage(cont);
			
			Intent resultIntent = new Intent();
			resultIntent.putExtra("item", item);
			
			// this.item is the entry passed in and marks edit mode; the local item is the
			// replacement built above.
			if(this.item == null){
				resultIntent.putExtra("isEdited", false);
			} else {
				try {
					// The day comes from ActivityItineraryDetail.getDayPosition(). An unmatched
					// type changes no list but still triggers the update.
					if(type == Constants.TYPE_DOING){
						if(position > -1){
							ItineraryManager.INSTANCE.getDayList().get(ActivityItineraryDetail.getDayPosition()).getDoingList().set(position, item);
						}
					} else if (type == Constants.TYPE_VISITING){
						if(position > -1) ItineraryManager.INSTANCE.getDayList().get(ActivityItineraryDetail.getDayPosition()).getVisitingList().set(position, item);
					} else if(type == Constants.TYPE_STAYING) {
						if(position > -1) ItineraryManager.INSTANCE.getDayList().get(ActivityItineraryDetail.getDayPosition()).getStayingList().set(position, item);
					}
					
					ItineraryManager.INSTANCE.triggerManualUpdare();
				} catch (Exception e) {
					// A failed replacement is only logged; the activity still returns RESULT_OK
					// with the new item.
					e.printStackTrace();
				}
			}
			
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
	}
	
	public void clickCancel(View view){
		Intent resultIntent = new Intent();
		setResult(Activity.RESULT_CANCELED, resultIntent);
		finish();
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
