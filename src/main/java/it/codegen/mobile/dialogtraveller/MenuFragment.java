/*
 * Builds the sliding side menu used by the app's screens: nine rows that each open one screen,
 * plus a search box that opens SearchActivity. Row clicks go through clickListener, which picks
 * the target, returns early when the host activity already is that screen, and sets two flags.
 * launchActivity then applies the internet and carrier checks those flags ask for, finishes the
 * host activity and starts the target. Opening the itinerary planner first writes the current day
 * list to private storage, which NotificationReceiver reads back later.
 */
package it.codegen.mobile.dialogtraveller;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import it.codegen.mobile.dialogtraveller.util.ConnectionUtil;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.ItineraryManager;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class MenuFragment extends Fragment {

	private EditText searchField;
	/**
	 * Row containers found in onCreateView; all of them share clickListener, which tells them
	 * apart by view id.
	 */
	private LinearLayout attractions, itPlanner, hotels, map, dialogServices, offers, weather, emergencyContacts, home;

	public MenuFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_menu, container, false);
		attractions = (LinearLayout)rootView.findViewById(R.id.slide_menu_attractions);
		itPlanner = (LinearLayout)rootView.findViewById(R.id.slide_menu_itineraryp);
		hotels = (LinearLayout)rootView.findViewById(R.id.slide_menu_hotels);
		map = (LinearLayout)rootView.findViewById(R.id.slide_menu_map);
		dialogServices = (LinearLayout)rootView.findViewById(R.id.slide_menu_ds);
		offers = (LinearLayout)rootView.findViewById(R.id.slide_menu_offers);
		weather = (LinearLayout)rootView.findViewById(R.id.slide_menu_weather);
		emergencyContacts = (LinearLayout)rootView.findViewById(R.id.slide_menu_contacts);
		home = (LinearLayout)rootView.findViewById(R.id.slide_menu_home);

		searchField = (EditText)rootView.findViewById(R.id.slide_menu_search);
		
		attractions.setOnClickListener(clickListener);
		itPlanner.setOnClickListener(clickListener);
		hotels.setOnClickListener(clickListener);
		map.setOnClickListener(clickListener);
		dialogServices.setOnClickListener(clickListener);
		offers.setOnClickListener(clickListener);
		weather.setOnClickListener(clickListener);
		emergencyContacts.setOnClickListener(clickListener);
		home.setOnClickListener(clickListener);

		// Search, Done and Go all submit the query, so the keyboard's action key works whichever
		// of these it sends; the host activity is finished after SearchActivity is started,
		// leaving the search screen in its place.
		searchField.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO) {
					Intent intent = new Intent(getActivity(), SearchActivity.class);
					intent.setAction(Intent.ACTION_SEARCH);
					// REORDER_TO_FRONT brings an existing SearchActivity forward instead of
					// stacking a new one; the typed text travels under SearchManager.QUERY.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra(SearchManager.QUERY, searchField.getText().toString());
					startActivity(intent);
					
					getActivity().finish();
				}
				// Returning false leaves the action unconsumed, so the keyboard's default handling
				// also runs.
				return false;
			}
		});
		
		FontUtils.setCustomFont(rootView, getActivity().getAssets());
		return rootView;
	}
	
	/**
	 * Sliding menu item click listener
	 */
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Defaults: a connection is required and the carrier is not checked; the cases below
			// loosen or tighten these per row.
			boolean checkForinternet = true;
			boolean checkForDialogSim = false;

			Intent intent = null; 

			// An id not listed here leaves intent null, and launchActivity then does nothing.
			switch(v.getId()){
			case R.id.slide_menu_attractions:
				if (!(getActivity() instanceof Hotspots_activity)){
					intent = new Intent(getActivity(), Hotspots_activity.class);
				} else{
					return;
				}
				break;
			case R.id.slide_menu_itineraryp:
				if (!(getActivity() instanceof ItineraryPlanner)){
					intent = new Intent(getActivity(), ItineraryPlanner.class);
					intent.putExtra("closeChilds", true);
					// Saved before leaving, so the file NotificationReceiver reads holds the
					// current day list.
					saveCurrentPlan();
					checkForinternet = false;
				} else{
					return;
				}
				break;
			case R.id.slide_menu_hotels:
				if (!(getActivity() instanceof HotelsActivity)){
					intent = new Intent(getActivity(), HotelsActivity.class);
				} else{
					return;
				}
				break;
			case R.id.slide_menu_map:
				if (!(getActivity() instanceof LocationSearchActivity)){
					intent = new Intent(getActivity(), LocationSearchActivity.class);
				} else{
					return;
				}
				break;
			case R.id.slide_menu_ds:
				if (!(getActivity() instanceof DialogServices)){
					intent = new Intent(getActivity(), DialogServices.class);
					// This row and the offers row need the carrier check as well as a connection.
					checkForDialogSim = true;
				} else{
					return;
				}
				break;
			case R.id.slide_menu_offers:
				if (!(getActivity() instanceof OffersActivity)){
					intent = new Intent(getActivity(), OffersActivity.class);
					checkForDialogSim = true;
				} else{
					return;
				}
				break;
			case R.id.slide_menu_weather:
				if (!(getActivity() instanceof WeatherActivity)){
					intent = new Intent(getActivity(), WeatherActivity.class);
				} else{
					return;
				}
				break;
			case R.id.slide_menu_contacts:
				if (!(getActivity() instanceof ActivityEmergencyContacts)){
					intent = new Intent(getActivity(), ActivityEmergencyContacts.class);
					checkForinternet = false;
				} else{
					return;
				}
				break;
			case R.id.slide_menu_home:
				// Home has no instanceof guard, so it is launched even from the home screen
				// itself; CLEAR_TOP removes activities stacked above an existing home instance.
				intent = new Intent(getActivity(), HomeActivity3.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				checkForinternet = false;
				break;
			}


			launchActivity(intent, checkForDialogSim, checkForinternet);

		}
	};
	
	/**
	 * With checkForInternet false, the host is finished and intent started at once. Otherwise
	 * REORDER_TO_FRONT is added and nothing happens unless ConnectionUtil reports a connection;
	 * then, if checkForDialogSim is set, the operator check must also pass, or a toast is shown
	 * and the host stays open. Example: tapping the offers row from HotelsActivity with a
	 * connection but another carrier shows the toast and does not navigate.
	 */
	private void launchActivity(Intent intent, boolean checkForDialogSim, boolean checkForInternet){
		
		if (intent != null){
			if (checkForInternet){
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				if (ConnectionUtil.checkInternetConnection(getActivity(), null)){
					if (checkForDialogSim){
						if (checkOperatorIsDialog()){
							getActivity().finish();
							startActivity(intent);
						} else{
							ToastFactory.createToast(getActivity(), "Sorry!, This feature is not available for your carrier!");
						}
					} else{
						getActivity().finish();
						startActivity(intent);
					}
				}
			} else{
				getActivity().finish();
				startActivity(intent);
			}
		} 
		
	}

	/**
	 * True only when the network operator name, lowercased, contains the substring tested below; a
	 * null or empty name gives false.
	 */
	private boolean checkOperatorIsDialog(){
		TelephonyManager manager = (TelephonyManager)getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

		String operatorName = manager.getNetworkOperatorName();

		if (operatorName!=null && operatorName.toLowerCase().contains("dialog")){
			return true;
		} else{
			return false;
		}
	}
	
	/**
	 * Closes the soft keyboard attached to the search field's window; any failure, such as the
	 * fragment no longer having an activity, is only logged.
	 */
	public void hideKeyboard(){
		if (searchField != null){
			try{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private boolean checkItinararyPharent(){
		return (getActivity().getCallingActivity() != null && getActivity().getCallingActivity().getClassName().equals("it.codegen.mobile.dialogtraveller.ItineraryPlanner"));
	}
	
	/**
	 * Overwrites the file named by SAVE_DATES_KEY with the serialized day list, unless none is loaded;
	 * NotificationReceiver reads the same file. Write errors are only logged, so the planner still
	 * opens.
	 */
	private synchronized void saveCurrentPlan(){
		if (ItineraryManager.INSTANCE.getDayListSize() == 0) return;

		try {

			FileOutputStream fos = getActivity().openFileOutput(Constants.SAVE_DATES_KEY, Context.MODE_PRIVATE);

			ObjectOutputStream oos = new ObjectOutputStream(fos);

			// The whole list is written as one object; NotificationReceiver.loadData reads it back
			// with a single readObject cast to List<ItineraryDay>, so both sides must agree on
			// that type.
			oos.writeObject(ItineraryManager.INSTANCE.getDayList());

			// Closing the object stream also closes the underlying fos.
			oos.close();
			fos.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
