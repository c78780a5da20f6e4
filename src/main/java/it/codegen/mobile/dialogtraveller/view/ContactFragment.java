/*
 * Shows one contact's email, address, phone and, when the contact has coordinates, a map pin, all
 * built in onCreateView from the contact passed to setContact beforehand. Each row is hidden when
 * its value is missing. Tapping the email row goes through launchEmail to a mail chooser. Tapping
 * the phone row goes through launchCall, which dials directly or hands the contact to
 * CallLauncher. showLocation draws the single pin, and tapping its balloon opens driving
 * directions to the same coordinates.
 */
package it.codegen.mobile.dialogtraveller.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import it.codegen.mobile.dialogtraveller.CallLauncher;
import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.objects.HotspotsOverlay;
import it.codegen.mobile.dialogtraveller.objects.NormalContact;
import it.codegen.mobile.dialogtraveller.util.FontUtils;

import java.util.List;

public class ContactFragment extends Fragment {

	/**
	 * Must be set through setContact before the view is created; with no contact, onCreateView
	 * inflates nothing and returns null.
	 */
	private NormalContact contact;
	private double lati;
	private double longi;
	/**
	 * Decided once per onCreateView from lati and longi; it controls both the map container's
	 * visibility and whether showLocation runs.
	 */
	private boolean showMap = false;
	private MapView mapView;
	private Context context;
	private RelativeLayout container;
	private TextView emailText;
	private TextView addressText;
	private TextView phoneText;
	private LinearLayout mapContainer;

	public NormalContact getContact() {
		return contact;
	}

	public void setContact(NormalContact contact) {
		this.contact = contact;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup arg1,
			Bundle arg2) {

		// Kept so that FontUtils can reach the activity's assets at the end of view creation.
		context = getActivity();
		View root = null;
		if (contact != null) {
			root = inflater
					.inflate(R.layout.fragment_contact_item_normal, null);

		    lati = contact.getLatitude();
			longi = contact.getLongitude();
			// -1 and 0 both mean the contact has no location
			if (lati != -1 && longi != -1){
				// Either coordinate being zero hides the map: for latitude 45.4 and longitude 0,
				// the outer test passes but this one fails.
				if(lati != 0 && longi != 0)
			     showMap = true;
				else
					showMap=false;
			}
			else
				showMap = false;

			container = (RelativeLayout) root.findViewById(R.id.contact_dt_container);
			addressText = (TextView) root.findViewById(R.id.contact_dt_address);
			emailText = (TextView) root.findViewById(R.id.contact_dt_email);
			phoneText = (TextView) root.findViewById(R.id.contact_dt_phone);
			mapView = (MapView) root.findViewById(R.id.contact_dt_mapview);
			mapContainer = (LinearLayout) root.findViewById(R.id.contact_dt_mapcontainer);
			LinearLayout border1 = (LinearLayout) root.findViewById(R.id.contact_border1);
			LinearLayout border2 = (LinearLayout) root.findViewById(R.id.contact_border2);
			
			// showLocation relies on mapView, lati and longi, which are all assigned above, so
			// this must stay after the findViewById calls.
			if (showMap) {
				mapContainer.setVisibility(View.VISIBLE);
				showLocation(contact.getName());
			} else {
				mapContainer.setVisibility(View.GONE);
			}
			// If any row throws, the stack trace is printed and the rest of the rows keep their
			// inflated state, but the custom font is still applied below.
			try {
				
				LinearLayout emailLayout = (LinearLayout) root.findViewById(R.id.contact_email_parent);
				// The literal "NA" counts as no email, the same as null or blank, so the row and
				// its border are hidden.
				if (contact.getEmail() == null || contact.getEmail().equals("NA") || contact.getEmail().trim().length() == 0) {
					emailLayout.setVisibility(View.GONE);
					border1.setVisibility(View.GONE);
				}else{
					emailLayout.setVisibility(View.VISIBLE);
					border1.setVisibility(View.VISIBLE);
					String emailString = contact.getEmail().trim();
					if(emailString.trim().length()==0){
						emailString = "NA";
					}
					emailText.setText(emailString);
					
					emailLayout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							launchEmail();
							
						}
					});
				}
				if (contact.getAddress() == null|| contact.getAddress().equals("NA") || contact.getAddress().trim().length() == 0) {
					addressText.setVisibility(View.GONE);
				}else{
					String addressString = contact.getAddress().trim();
					addressText.setText(addressString);
					addressText.setVisibility(View.VISIBLE);
				}
				LinearLayout phoneLayout = (LinearLayout) root.findViewById(R.id.contact_call_parent);
				// Unlike email, "NA" is not filtered here; such a row still shows, but launchCall
				// ignores the tap.
				if (contact.getPhoneNumberAsSrting() == null || contact.getPhoneNumberAsSrting().trim().length() == 0) {
					phoneLayout.setVisibility(View.GONE);
					border2.setVisibility(View.GONE);
				}else{
					String phoneString = contact.getPhoneNumberAsSrting().trim();
					if(phoneString.trim().length()==0){
						phoneString = "NA";
					}
					phoneText.setText(phoneString);
					phoneLayout.setVisibility(View.VISIBLE);
					border2.setVisibility(View.GONE);
					
					phoneLayout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							launchCall();	
						}
					});
				}
				

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Runs after all texts are set, over the whole container, so every label gets the
			// custom font.
			FontUtils.setCustomFont(container, context.getAssets());
			
		}
		return root;
	}

	private void showLocation(String name){
			Drawable marker = getResources().getDrawable(R.drawable.pin_hotspots);
			HotspotsOverlay hotspotOverlay = new HotspotsOverlay(marker, mapView);
		

		//---add an OverlayItem---
		int latitude = (int) (lati * 1000000);
		int longitude = (int) (longi* 1000000);

		
		// GeoPoint takes integer microdegrees, so each coordinate was multiplied by a million and
		// truncated: 6.5 becomes 6500000.
		GeoPoint point = new GeoPoint(latitude, longitude);
		OverlayItem overlayItem = new OverlayItem(point, 
			name, 
			"Get directions");
		hotspotOverlay.addOverlay(overlayItem);
		
		// tapping the balloon opens directions in Google Maps
		hotspotOverlay.setBaloonClickListener(new HotspotsOverlay.BaloonClickListener() {
			
			@Override
			public void onBaloonClicked(int index) {
				  // The directions URL uses the raw double coordinates, not the truncated
				  // microdegree values.
				  Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
 				         Uri.parse("http://maps.google.com/maps?f=w&daddr=" + lati + "," + longi));
 					     
		        startActivity(intent);
		        
			}
		});
		List<Overlay> mapOverlays = mapView.getOverlays();
		// Clearing first leaves this contact's pin as the only overlay on the map.
		mapOverlays.clear();
		hotspotOverlay.onTap(0);
		mapOverlays.add(hotspotOverlay);
		// Forces a redraw so the newly added overlay appears without waiting for user interaction.
		mapView.invalidate();
		//---zoom level---
		mapView.getController().setZoom(15);
		//---center map on the contact---
		mapView.getController().animateTo(point);
		
	}
	public void closeWindow(View v) {
	}

	/**
	 * A single entry in getOtherNumbers opens the dialer prefilled with the number; any other
	 * count passes the whole contact to CallLauncher.
	 */
	public void launchCall() {
		if (contact != null && !contact.getPhoneNumberAsSrting().equals("NA") && contact.getPhoneNumberAsSrting().length()!=0) {
			if (contact.getOtherNumbers().length == 1) {
				// ACTION_DIAL only fills in the dialer, and the user still has to press call.
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:"
						+ contact.getPhoneNumberAsSrting()));
				startActivity(callIntent);
			} else {
				Intent intent = new Intent(getActivity(),
						CallLauncher.class);
				intent.putExtra("contact", contact);
				startActivity(intent);
			}
		}
	}

	/**
	 * Ignores taps when there is no contact, or when the email is "NA" or blank, matching the
	 * check that hides the row.
	 */
	public void launchEmail() {
		if (contact == null || contact.getEmail().equals("NA") || contact.getEmail().trim().length() == 0)
			return;

		if (contact != null) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			// EXTRA_EMAIL expects an array of recipients, hence the one-element array.
			emailIntent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { contact.getEmail() });
			emailIntent.setType("text/plain");
			startActivity(Intent.createChooser(emailIntent, "Send an email ..."));
		}
	}

}
