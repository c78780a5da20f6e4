/*
 * Runs a free-text search over four kinds of result and shows each kind on its own ViewPager page.
 * handleIntent reads the query from the current intent, rebuilds the pages through createPages,
 * saves the query and fetches the reply on a background thread. That thread posts one Message to
 * the handler, which runs on the main thread and fills each page or sets its message. Tab headers
 * and pager stay in step through setTab. Hotel prices reload when PassengerDetailsActivity returns
 * OK, or on resume when SearchDetailManager reports changed data.
 */
package it.codegen.mobile.dialogtraveller;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

import it.codegen.mobile.dialogtraveller.adapters.HotelResultListAdapter;
import it.codegen.mobile.dialogtraveller.adapters.ResultListAdapter;
import it.codegen.mobile.dialogtraveller.adapters.SearchOuterPagerAdapter;
import it.codegen.mobile.dialogtraveller.objects.HotelResultObject;
import it.codegen.mobile.dialogtraveller.objects.ResultObject;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.GetJason;
import it.codegen.mobile.dialogtraveller.util.JsonDesearializer;
import it.codegen.mobile.dialogtraveller.util.LazyPriceLoader;
import it.codegen.mobile.dialogtraveller.util.SearchDetailManager;
import it.codegen.mobile.dialogtraveller.util.Sort;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * The searchable activity: takes ACTION_SEARCH with SearchManager.QUERY (also as a new intent when
 * brought to the front), keeps the query among the recent suggestions and lists what SimpleSearch
 * finds on four pages: hotels, activities, restaurants and places. Rows open their detail screens.
 */
public class SearchActivity extends SherlockActivity {

	/**
	 * Index i of titles matches index i of kinds, tabs, pages and the result array the handler
	 * receives.
	 */
	private String[] titles = new String[] { "Hotels", "Activities", "Restaurants", "Places" };
	/**
	 * Lowercase nouns for the per-page empty message, e.g. index 2 gives "Sorry, No restaurants
	 * found!".
	 */
	private String[] kinds = new String[] { "hotels", "activities", "restaurants", "places" };

	private ViewPager pager;
	/**
	 * Tapping a header moves the pager, and the pager's page change restyles the headers, so
	 * either route ends in setTab.
	 */
	private TextView[] tabs;
	/**
	 * The result page of each tab, in the order of titles.
	 */
	private LinearLayout[] pages;
	/**
	 * Set only once hotel results are shown and cleared for each new query; refreshPrices skips
	 * the hotel page while it is null.
	 */
	private HotelResultListAdapter hotelAdapter;

	/**
	 * what 0: obj holds the four lists, 1: the search failed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A failure puts the same message on every page and skips the toast and page switch
			// below.
			if (msg.what == 1) {
				for (int i = 0; i < pages.length; i++)
					showPageMessage(i, "Could not search at this time!");
				return;
			}
			// Order is hotels, activities, restaurants, places, as built by the search thread.
			List<?>[] results = (List<?>[]) msg.obj;
			// First page with results, so the pager opens on it; e.g. no hotels but some
			// activities moves to page 1.
			int firstFound = -1;
			for (int i = 0; i < results.length; i++) {
				if (results[i].isEmpty()) {
					showPageMessage(i, "Sorry, No " + kinds[i] + " found!");
					continue;
				}
				if (firstFound < 0)
					firstFound = i;
				showList(i, results[i]);
			}
			// Still -1 means all four lists were empty.
			if (firstFound < 0) {
				// The query is read again from the intent current when the reply arrives.
				ToastFactory.createToast(getApplicationContext(), "Sorry, nothing found for \"" + getQuery() + "\"");
			} else {
				pager.setCurrentItem(firstFound);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		// Cleared so a change made before this screen opened does not trigger a price refresh in
		// onResume.
		SearchDetailManager.INSTANCE.setDataUpdated(false);

		pager = (ViewPager) findViewById(R.id.search_pager);
		tabs = new TextView[] { (TextView) findViewById(R.id.header_item1), (TextView) findViewById(R.id.header_item2),
				(TextView) findViewById(R.id.header_item3), (TextView) findViewById(R.id.header_item4) };
		for (int i = 0; i < tabs.length; i++) {
			// Copied into a final local so each listener keeps its own page index.
			final int page = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(page);
				}
			});
		}
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setTab(position);
			}
		});
		FontUtils.setCustomFont(findViewById(R.id.search_container), getAssets());

		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// getQuery reads getIntent(), so without this a second search would keep using the first
		// query.
		setIntent(intent);
		handleIntent(intent);
	}

	private String getQuery() {
		String query = getIntent().getStringExtra(SearchManager.QUERY);
		// A missing query becomes an empty string so handleIntent can test its length; surrounding
		// spaces are dropped.
		return query == null ? "" : query.trim();
	}

	private void handleIntent(Intent intent) {
		// Intents with any other action leave the current pages untouched.
		if (!Intent.ACTION_SEARCH.equals(intent.getAction()))
			return;
		final String query = getQuery();
		// Pages are rebuilt before the empty-query return so that message has pages to appear on.
		createPages();
		getSupportActionBar().setTitle("Results for \"" + query + "\"");
		if (query.length() == 0) {
			for (int i = 0; i < pages.length; i++)
				showPageMessage(i, "Please enter a text to search");
			return;
		}

		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE);
		suggestions.saveRecentQuery(query, null);

		// The query is URL-encoded before being appended, e.g. "beach hotel" becomes
		// "beach+hotel".
		final String urlString = Constants.BASE_URL + Constants.SIMPLE_SEARCH_URL + URLEncoder.encode(query);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each run sends exactly one message: what 0 with the four lists, or what 1 on any
				// exception.
				Message msg = new Message();
				try {
					JSONObject result = new JSONObject(new GetJason().getRemoteString(urlString));
					// A reply whose status is not success takes the same failure path as a network
					// or parse error.
					if (!Constants.STATUS_SUCCESS.equals(result.optString(Constants.STATUS)))
						throw new Exception("Search status: " + result.optString(Constants.STATUS));
					// The reply has LocationSearch's shape: one object of results per kind, keyed by id.
					JsonDesearializer deserializer = new JsonDesearializer();
					List<HotelResultObject> hotels = deserializer.createHotelList(result.getJSONObject("where_to_stay"));
					List<ResultObject> activities = deserializer.createActivitylist(result.getJSONObject("things_to_do"));
					List<ResultObject> restaurants = deserializer.createRestaurantslist(result.getJSONObject("restaurants"));
					List<ResultObject> places = deserializer.createPlaceslist(result.getJSONObject("things_to_see"));
					// Hotels keep the reply's order; the other three are sorted by name.
					Collections.sort(activities, Sort.getByName());
					Collections.sort(restaurants, Sort.getByName());
					Collections.sort(places, Sort.getByName());
					msg.what = 0;
					msg.obj = new List<?>[] { hotels, activities, restaurants, places };
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Fresh pages, each showing its loading placeholder, for a new query.
	 */
	private void createPages() {
		// Cleared so refreshPrices cannot redraw an adapter left from the previous query.
		hotelAdapter = null;
		pages = new LinearLayout[titles.length];
		for (int i = 0; i < pages.length; i++)
			pages[i] = (LinearLayout) getLayoutInflater().inflate(i == 0 ? R.layout.result_container_hotels : R.layout.result_container, null);
		pager.setAdapter(new SearchOuterPagerAdapter(this, pages[0], pages[1], pages[2], pages[3], titles));
		pager.setCurrentItem(0);
		setTab(0);
	}

	private void showPageMessage(int page, String message) {
		// The page's error area becomes visible with the message in its first child, and the
		// placeholder is hidden.
		LinearLayout errorContainer = (LinearLayout) pages[page].findViewById(R.id.result_container_error);
		errorContainer.setVisibility(View.VISIBLE);
		((TextView) errorContainer.getChildAt(0)).setText(message);
		// Child 0 is the loading placeholder.
		pages[page].getChildAt(0).setVisibility(View.GONE);
	}

	@SuppressWarnings("unchecked")
	private void showList(int page, List<?> list) {
		ListView listView = new ListView(this);
		pages[page].getChildAt(0).setVisibility(View.GONE);
		// Hotel rows go inside the passenger bar container, which shows the current passenger
		// summary and opens PassengerDetailsActivity with request code 0, the code
		// onActivityResult checks.
		if (page == 0) {
			hotelAdapter = new HotelResultListAdapter(this, R.layout.hotel_result_list_item, (List<HotelResultObject>) list);
			listView.setAdapter(hotelAdapter);
			pages[0].findViewById(R.id.pax_launcher_container).setVisibility(View.VISIBLE);
			((MarqueeTextView) pages[0].findViewById(R.id.pax_launcher_status)).setText(SearchDetailManager.INSTANCE.getSummeryString());
			pages[0].findViewById(R.id.pax_launcher_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(SearchActivity.this, PassengerDetailsActivity.class), 0);
				}
			});
			((LinearLayout) pages[0].findViewById(R.id.pax_launcher_list_container)).addView(listView);
		} else {
			listView.setAdapter(new ResultListAdapter(this, R.layout.result_list_item, (List<ResultObject>) list));
			pages[page].addView(listView);
		}
		FontUtils.setCustomFont(pages[page], getAssets());
	}

	private void setTab(int selected) {
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setTypeface(null, i == selected ? Typeface.BOLD : Typeface.NORMAL);
			// The selected tab turns bold and transparent; all others get the solid colour and
			// normal weight.
			tabs[i].setBackgroundColor(i == selected ? Color.TRANSPARENT : Color.parseColor("#722671"));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The passengers changed: the hotel prices are loaded again for them.
		if (requestCode == 0 && resultCode == RESULT_OK)
			refreshPrices();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		// Passengers changed on another screen while this one was hidden; clearing the flag makes
		// the refresh run once.
		if (SearchDetailManager.INSTANCE.isDataUpdated()) {
			refreshPrices();
			SearchDetailManager.INSTANCE.setDataUpdated(false);
		}
		super.onResume();
	}

	private void refreshPrices() {
		// Clearing the cache and redrawing the hotel rows drops prices computed for the old
		// passengers; the bar's summary text is updated to match.
		LazyPriceLoader.INSTANCE.clearCache();
		if (hotelAdapter != null) {
			hotelAdapter.notifyDataSetChanged();
			((MarqueeTextView) pages[0].findViewById(R.id.pax_launcher_status)).setText(SearchDetailManager.INSTANCE.getSummeryString());
		}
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
