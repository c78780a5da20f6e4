/*
 * Shows partner offers grouped by category. onCreate creates two handlers on the main thread and
 * calls loadOffers, which downloads and parses JSON on a background thread into offerList, then
 * messages successHandler or errorHandler. The success handler builds a sticky-header list over
 * offerList; both handlers hide the container's first child, and the error one reveals the error
 * view with a fixed message. offerList is filled only by the worker and read only after the
 * success message, which is sent once parsing finishes.
 */
package it.codegen.mobile.dialogtraveller;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.emilsjolander.components.StickyListHeaders.StickyListHeadersListView;
import com.google.analytics.tracking.android.EasyTracker;

import it.codegen.mobile.dialogtraveller.adapters.DialogOffersAdapter;
import it.codegen.mobile.dialogtraveller.dialogobjects.DialogOffer;
import it.codegen.mobile.dialogtraveller.dialogobjects.DialogOfferLocation;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.GetJason;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OffersActivity extends MATABaseActivity {
	
	private LinearLayout offersContainer;
	
	private Handler successHandler;
	private Handler errorHandler;
	/**
	 * Written by the loader thread and read by successHandler; the message is sent after the last
	 * add, so the list is complete when the adapter is built.
	 */
	private List<DialogOffer> offerList;
	

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offers);
		
		offersContainer = (LinearLayout)findViewById(R.id.offer_container);
		offerList = new ArrayList<DialogOffer>();
		
		// Created in onCreate, so the no-argument Handler binds to the main thread's looper and
		// its handleMessage may touch views.
		successHandler = new Handler(){
			@SuppressWarnings("deprecation")
			@Override
			public void handleMessage(Message msg) {
				StickyListHeadersListView offerListView = new StickyListHeadersListView(getApplicationContext());
				offerListView.setAreHeadersSticky(true);
				 DialogOffersAdapter offerAdapter = new DialogOffersAdapter(getApplicationContext(), offerList);
				 offerListView.setAdapter(offerAdapter);
				 
				 // Index 0 of the container is the view shown while loading; both handlers hide it
				 // once a result arrives.
				 offersContainer.getChildAt(0).setVisibility(View.GONE);
				 offersContainer.addView(offerListView);
			}
		};
		
		errorHandler = new Handler(){
			LinearLayout errorContainer;
			TextView errorText;
			@Override
			public void handleMessage(Message msg) {
				// The error view is already in the layout and only made visible here; its first
				// child must be a TextView for the cast below.
				errorContainer = (LinearLayout) offersContainer.findViewById(R.id.result_container_error);
				errorContainer.setVisibility(View.VISIBLE);
				errorText = (TextView) errorContainer.getChildAt(0);
				errorText.setText("Could not load offers!");
				offersContainer.getChildAt(0).setVisibility(View.GONE);
			}
		};
		

		loadOffers();
	}
	
	private void loadOffers() {
		
		final String urlString = Constants.BASE_URL + Constants.DIALOG_OFFERS_URL;
		final GetJason remoteLoader = new GetJason();
		
		Thread thread = new Thread(new Runnable() {
			
			public void run() {
				try {
					// Expected shape: a status field, then an offers array of categories, each
					// with a name and an offer array; each offer has partner fields, a contacts
					// object, an offers string array and validConditions locations carrying geo,
					// name and phone.
					String jsonString = remoteLoader.GetJason(urlString);
					JSONObject offerJSON = new JSONObject(jsonString);
					
					// A missing status, or any status other than STATUS_SUCCESS, routes to the
					// error view, as does any exception during download or outer parsing.
					if (offerJSON.has(Constants.STATUS)){
						if (offerJSON.getString(Constants.STATUS).equals(Constants.STATUS_SUCCESS)){
							JSONArray offersArray = offerJSON.getJSONArray("offers");
							
							JSONObject categoryItem;
							String categoryName;
							JSONArray offerItems;
							JSONObject OfferObject;
							
							JSONObject contactObject;
							
							JSONArray offerNames;
							
							JSONArray offerLocations;
							JSONObject locationObject;
							
							for (int i=0; i < offersArray.length(); i++){
								categoryItem = offersArray.getJSONObject(i);
								categoryName = categoryItem.getString("name");
								offerItems = categoryItem.getJSONArray("offer");
								
								for (int j=0; j<offerItems.length(); j++){
									// Per-offer try: an offer missing any required field is logged
									// and skipped while the rest of its category still loads; a
									// malformed category object instead throws to the outer catch
									// and shows the error view.
									try {
										DialogOffer oDialogOffer =  new DialogOffer();
										oDialogOffer.setCategory(categoryName);
										// The category id is the category's position in the offers
										// array, so every offer in one category shares it.
										oDialogOffer.setCategoryID(i);
										OfferObject = offerItems.getJSONObject(j);
										
										oDialogOffer.setPartnerID(OfferObject.getString("partnerID"));
										oDialogOffer.setName(OfferObject.getString("partnerName"));
										oDialogOffer.setTagline(OfferObject.getString("tagLine"));
										oDialogOffer.setAddress(OfferObject.getString("address"));
										oDialogOffer.setDescriptionText(OfferObject.getString("text"));
										oDialogOffer.setThumbnailURL(OfferObject.getString("thumbnail"));
										oDialogOffer.setImageURL(OfferObject.getString("image"));
										
										contactObject = OfferObject.getJSONObject("contacts");
										
										oDialogOffer.setEmail(contactObject.getString("email"));
										oDialogOffer.setPhone(contactObject.getString("phone"));
										oDialogOffer.setFax(contactObject.getString("fax"));
										oDialogOffer.setWeb(contactObject.getString("web"));
										
										//offers
										offerNames = OfferObject.getJSONArray("offers");
										List<String> offerNamesList = new ArrayList<String>();
										for (int k=0; k < offerNames.length(); k++){
											offerNamesList.add(offerNames.getString(k));
										}
										oDialogOffer.setOfferList(offerNamesList);
										
										//Locations
										offerLocations = OfferObject.getJSONArray("validConditions");
										List<DialogOfferLocation> locationsList = new ArrayList<DialogOfferLocation>();
										DialogOfferLocation offerLoc;
										
										for (int l=0; l<offerLocations.length(); l++){
											locationObject = offerLocations.getJSONObject(l);
											
											offerLoc = new DialogOfferLocation();
											offerLoc.setLocation(locationObject.getString("geo"));
											offerLoc.setName(locationObject.getString("name"));
											offerLoc.setPhone(locationObject.getString("phone"));
											
											// Each location keeps its offer's partnerID, linking
											// it back to that offer.
											offerLoc.setParentIndex(oDialogOffer.getPartnerID());
											
											locationsList.add(offerLoc);
										}
										
										oDialogOffer.setOfferLocations(locationsList);
										
										offerList.add(oDialogOffer);
										
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								
								
							}
							
							// Sent even when every offer was skipped, in which case the list shown
							// is empty.
							successHandler.sendEmptyMessage(0);
						} else{
							errorHandler.sendEmptyMessage(0);
						}
					} else{
						errorHandler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					errorHandler.sendEmptyMessage(0);
				}
				
			}
		});
		
		thread.start();
		
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the tracker records when this screen is visible.
		EasyTracker.getInstance().activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
