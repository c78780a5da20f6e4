/*
 * Shows one contact passed in the intent extra "contact": its address, email and phone as text,
 * and a map with a single pin when the contact has coordinates. onCreate settles whether the map
 * is shown before setContentView, because that choice changes the window features. It then fills
 * the text views, replacing missing values with "NA" on the contact itself. The later call and
 * email actions read those stored values. The public methods that take a View open the dialer, a
 * call picker or an email chooser, and the pin's balloon opens directions for the same
 * coordinates.
 */
package it.codegen.mobile.dialogtraveller;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import it.codegen.mobile.dialogtraveller.objects.HotspotsOverlay;
import it.codegen.mobile.dialogtraveller.objects.NormalContact;
import it.codegen.mobile.dialogtraveller.util.FontUtils;

import java.util.List;

public class ContactDetailActivity extends SherlockMapActivity {

	private NormalContact contact;
	
	private TextView addressText;
	private TextView emailText;
	private TextView phoneText;
	
	private RelativeLayout container;
	private MapView mapView;
	private double lati, longi;
	private LinearLayout mapContainer;

	private boolean showMap = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    contact = (NormalContact) getIntent().getExtras().get("contact");

		lati = contact.getLatitude();
		longi = contact.getLongitude();

		// A latitude or longitude of -1 marks a contact without a location, so the map is shown
		// only when neither is -1. For example, (6.9, -1) gives no map, and the contact's name
		// becomes the title instead.
		if ((lati != -1d && longi != -1d)) {
			showMap = true;
			// Window features must be requested before setContentView below, or Android throws, so
			// this branch has to run first.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		} else {
			showMap = false;
			setTitle(contact.getName());
		}

		
		setContentView(R.layout.activity_contact_detail);
		
		container = (RelativeLayout) findViewById(R.id.contact_dt_container);
		
		addressText = (TextView) findViewById(R.id.contact_dt_address);
		emailText = (TextView) findViewById(R.id.contact_dt_email);
		phoneText = (TextView) findViewById(R.id.contact_dt_phone);

		mapView = (MapView) findViewById(R.id.contact_dt_mapview);

		mapContainer = (LinearLayout) findViewById(R.id.contact_dt_mapcontainer);

		if (showMap) {
			mapContainer.setVisibility(View.VISIBLE);
			showLocation(contact.getName());

		} else {
            mapContainer.setVisibility(View.GONE);
        }
		
		try {
			// Writes "NA" back into the contact so the trim and equals calls below never see null,
			// and so that launchCall and launchEmail later treat the field as absent.
			if(contact.getEmail() == null) contact.setEmail("NA");
			if(contact.getAddress() == null) contact.setAddress("NA");
			if(contact.getPhoneNumberAsSrting() == null) contact.setPhoneNumber("NA");
			
			String emailString = contact.getEmail();
			String addressString = contact.getAddress();
			String phoneString = contact.getPhoneNumberAsSrting();
			
			if(emailString.trim().length() == 0){
				emailString = "NA";
			}
			// Address is handled the other way round from email and phone: a null or "NA" address
			// is shown as empty text, while a blank email or phone is shown as "NA".
			if(addressString.equals("NA")){
				addressString = "";
			}
			if(phoneString.trim().length() == 0){
				phoneString = "NA";
			}
		
			addressText.setText(addressString);
			emailText.setText(emailString);
			phoneText.setText(phoneString);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while filling the fields closes the screen rather than showing it
			// half-filled.
			finish();
		}
		
		FontUtils.setCustomFont(container, getAssets());
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	private void showLocation(final String title) {
		Drawable mapMarker = getResources().getDrawable(R.drawable.pin_hotspots);
		final HotspotsOverlay hotspotOverlay = new HotspotsOverlay(
				mapMarker, mapView);

		// GeoPoint takes integer microdegrees, so 6.9271 becomes 6927100; the cast truncates any
		// finer fraction.
		int lat = (int) (lati * 1E6);
		int lng = (int) (longi * 1E6);
		GeoPoint point = new GeoPoint(lat, lng);

		OverlayItem overlayitem = new OverlayItem(point, title, "Get directions");
		
		hotspotOverlay.addOverlay(overlayitem);
		
		hotspotOverlay.setBaloonClickListener(new HotspotsOverlay.BaloonClickListener() {
			
			@Override
			public void onBaloonClicked(int i) {
				
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("http://maps.google.com/maps?f=w&daddr="+lati+","+longi));
				startActivity(intent);
				
			}
		});

		List<Overlay> mapOverlays = mapView.getOverlays();
		// Clearing first leaves this contact's pin as the only overlay on the map.
		mapOverlays.clear();

		
		// Index 0 is the one item just added.
		hotspotOverlay.onTap(0);
		mapOverlays.add(hotspotOverlay);
		mapView.invalidate();
		
		mapView.getController().setZoom(15);
		mapView.getController().animateTo(point);
	}
	
	public void closeWindow(View view){
		finish();
	}

	public void launchCall(View view) {		
		if(contact == null){
			finish();
			return;
		}
		
		// Nothing happens when the phone is "NA" or empty. A contact with exactly one entry in
		// getOtherNumbers is dialled directly. Any other count, including zero, hands the whole
		// contact to CallLauncher.
		if(!contact.getPhoneNumberAsSrting().equals("NA") && contact.getPhoneNumberAsSrting().length() != 0){
			if(contact.getOtherNumbers().length == 1){
				Intent dial = new Intent(Intent.ACTION_DIAL);
				dial.setData(Uri.parse("tel:" + contact.getPhoneNumberAsSrting()));
				startActivity(dial);			
				
			}else{
				Intent dial = new Intent(ContactDetailActivity.this, CallLauncher.class);
				dial.putExtra("contact", contact);
				startActivity(dial);
			}
		}
	}
	
	public void launchEmail(View view){
		// A contact whose email is "NA" or blank makes the tap do nothing.
		if(contact.getEmail().equals("NA") || contact.getEmail().trim().length() == 0) return;
		
		if(contact == null){
			finish();
			return;
		}
		
		/* Create the Intent */
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		/* Fill it with Data */
	    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{contact.getEmail()});

		// The recipient goes in EXTRA_EMAIL as an array. The chooser lets the user pick any app
		// that accepts text/plain sends.
		emailIntent.setType("text/plain");

		/* Send it off to the Activity-Chooser */
		startActivity(Intent.createChooser(emailIntent, "Send an email ..."));
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  // activityStart here and activityStop in onStop must stay paired, so analytics sees one
	  // visible session per start.
	  EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance().activityStop(this);
	}
}
