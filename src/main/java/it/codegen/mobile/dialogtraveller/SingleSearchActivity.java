/*
 * Fetches one kind of result for one city and shows it on a single result page built in onCreate.
 * doSearch picks the URL by type and, on a background thread, parses the reply into hotelList or
 * resultList, then signals the handler. The handler runs on the main thread, hides the placeholder
 * and shows either a message or a list. For hotels the passenger bar is prepared up front, and a
 * passenger change returned by PassengerDetailsActivity or flagged in SearchDetailManager clears
 * cached prices and redraws the rows.
 */
package it.codegen.mobile.dialogtraveller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import it.codegen.mobile.dialogtraveller.adapters.HotelResultListAdapter;
import it.codegen.mobile.dialogtraveller.adapters.ResultListAdapter;
import it.codegen.mobile.dialogtraveller.objects.HotelResultObject;
import it.codegen.mobile.dialogtraveller.objects.ResultObject;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.GetJason;
import it.codegen.mobile.dialogtraveller.util.JsonDesearializer;
import it.codegen.mobile.dialogtraveller.util.LazyPriceLoader;
import it.codegen.mobile.dialogtraveller.util.SearchDetailManager;
import it.codegen.mobile.dialogtraveller.util.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * One city searched for one kind of result: extras "cityID" (id, code or name the CitySearch URLs
 * take), "type" (Constants.TYPE_VISITING places, TYPE_DOING activities, TYPE_STAYING hotels),
 * "cityName" and "fromcitylist". Hotels show with their lazy prices and the passenger bar, the
 * others as plain results. Opened from the itinerary (no "fromcitylist") the rows open their
 * detail screens in itinerary-search mode, which offers "Add" to the selected day.
 */
public class SingleSearchActivity extends MATABaseActivity {

	/**
	 * Defaults to TYPE_STAYING when the extra is missing; it picks the URL, parser, layout and
	 * adapter.
	 */
	private int type;
	/**
	 * False when opened from the itinerary, which puts both adapters into itinerary-search mode.
	 */
	private boolean isFromCityList;
	private LinearLayout resultParent;
	private ListView listView;
	private HotelResultListAdapter hotelAdapter;
	/**
	 * Filled by the search thread and read by the handler only after that thread's message
	 * arrives.
	 */
	private List<HotelResultObject> hotelList = new ArrayList<HotelResultObject>();
	private List<ResultObject> resultList = new ArrayList<ResultObject>();

	/**
	 * what 0: the results are in the lists, 1: the search failed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Child 0 of the result page is its loading placeholder.
			resultParent.getChildAt(0).setVisibility(View.GONE);
			// Emptiness is judged from the list that type fills; the other stays empty.
			boolean isEmpty = type == Constants.TYPE_STAYING ? hotelList.isEmpty() : resultList.isEmpty();
			// Failure and no results share the error area but not the wording, e.g. an empty place
			// search shows "Sorry, No places found!".
			if (msg.what == 1 || isEmpty) {
				LinearLayout errorContainer = (LinearLayout) resultParent.findViewById(R.id.result_container_error);
				errorContainer.setVisibility(View.VISIBLE);
				((TextView) errorContainer.getChildAt(0)).setText(msg.what == 1
						? "Could not find " + getKindName() + " at this time!"
						: "Sorry, No " + getKindName() + " found!");
				return;
			}
			listView = new ListView(SingleSearchActivity.this);
			if (type == Constants.TYPE_STAYING) {
				hotelAdapter = new HotelResultListAdapter(SingleSearchActivity.this, R.layout.hotel_result_list_item, hotelList);
				// Only opened from the itinerary do rows switch to itinerary-search mode.
				if (!isFromCityList)
					hotelAdapter.setAsItinerarySearchResult();
				listView.setAdapter(hotelAdapter);
				// The passenger bar set up in onCreate becomes visible only now that there are
				// hotel rows.
				resultParent.findViewById(R.id.pax_launcher_container).setVisibility(View.VISIBLE);
				((LinearLayout) resultParent.findViewById(R.id.pax_launcher_list_container)).addView(listView);
			} else {
				ResultListAdapter adapter = new ResultListAdapter(SingleSearchActivity.this, R.layout.result_list_item, resultList);
				if (!isFromCityList)
					adapter.setAsItinerarySearchResult();
				listView.setAdapter(adapter);
				resultParent.addView(listView);
			}
			FontUtils.setCustomFont(resultParent, getAssets());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_search);
		// Cleared so a change made before this screen opened does not trigger a refresh in
		// onResume.
		SearchDetailManager.INSTANCE.setDataUpdated(false);

		Bundle extras = getIntent().getExtras();
		String cityID = extras.getString("cityID");
		String cityName = extras.getString("cityName");
		type = extras.getInt("type", Constants.TYPE_STAYING);
		isFromCityList = extras.getBoolean("fromcitylist", false);

		// The title is written into the action bar's custom view, which must contain
		// acb_title_text.
		TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.acb_title_text);
		title.setText(cityName);
		((TextView) findViewById(R.id.single_search_heading)).setText(getKindTitle() + " in " + cityName);

		// Inflated with no parent and then added with full-size params, since inflating without a
		// root drops the layout's own size.
		resultParent = (LinearLayout) getLayoutInflater().inflate(
				type == Constants.TYPE_STAYING ? R.layout.result_container_hotels : R.layout.result_container, null);
		((LinearLayout) findViewById(R.id.single_search_container)).addView(resultParent,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// Only the hotel layout has the passenger bar; request code 0 is the one onActivityResult
		// checks.
		if (type == Constants.TYPE_STAYING) {
			((MarqueeTextView) resultParent.findViewById(R.id.pax_launcher_status)).setText(SearchDetailManager.INSTANCE.getSummeryString());
			resultParent.findViewById(R.id.pax_launcher_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SingleSearchActivity.this, PassengerDetailsActivity.class);
					startActivityForResult(intent, 0);
				}
			});
		}
		FontUtils.setCustomFont(findViewById(R.id.single_search_heading), getAssets());
		FontUtils.setCustomFont(resultParent, getAssets());

		doSearch(cityID);
	}

	private String getKindTitle() {
		if (type == Constants.TYPE_VISITING)
			return "Places";
		else if (type == Constants.TYPE_DOING)
			return "Activities";
		return "Hotels";
	}

	private String getKindName() {
		return getKindTitle().toLowerCase();
	}

	private void doSearch(String cityID) {
		// E.g. TYPE_DOING with cityID "12" gives BASE_URL + HOTSPOT_THINGS_TO_DO_URL + "12"; the
		// id is appended as given.
		String path = Constants.HOTSPOT_WHERE_TO_STAY_URL;
		if (type == Constants.TYPE_VISITING)
			path = Constants.HOTSPOT_THINGS_TO_SEE_URL;
		else if (type == Constants.TYPE_DOING)
			path = Constants.HOTSPOT_THINGS_TO_DO_URL;
		final String urlString = Constants.BASE_URL + path + cityID;
		final GetJason remoteLoader = new GetJason();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject listJSON = new JSONObject(remoteLoader.GetJason(urlString));
					JsonDesearializer deserializer = new JsonDesearializer();
					if (type == Constants.TYPE_STAYING) {
						hotelList.addAll(deserializer.createHotelList(listJSON));
					} else {
						if (type == Constants.TYPE_VISITING)
							resultList.addAll(deserializer.createPlaceslist(listJSON));
						else
							resultList.addAll(deserializer.createActivitylist(listJSON));
						// Only the non-hotel results are sorted by name; hotels keep the reply's
						// order.
						Collections.sort(resultList, Sort.getByName());
					}
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					// The handler then shows the failure text whatever the lists hold.
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	/**
	 * New passengers or dates make the cached prices stale: the rows load them again.
	 */
	private void refreshPrices() {
		// Cached prices belong to the old passengers or dates; the summary text is updated to
		// match.
		LazyPriceLoader.INSTANCE.clearCache();
		if (hotelAdapter != null)
			hotelAdapter.notifyDataSetChanged();
		((MarqueeTextView) resultParent.findViewById(R.id.pax_launcher_status)).setText(SearchDetailManager.INSTANCE.getSummeryString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == RESULT_OK)
			refreshPrices();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		// Passengers changed on another screen (a hotel's detail) since this one opened.
		if (type == Constants.TYPE_STAYING && SearchDetailManager.INSTANCE.isDataUpdated()) {
			refreshPrices();
			// Cleared so the refresh runs once per change.
			SearchDetailManager.INSTANCE.setDataUpdated(false);
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop are paired with the activity's own start and stop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
