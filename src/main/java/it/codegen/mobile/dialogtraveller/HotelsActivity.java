package it.codegen.mobile.dialogtraveller;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import it.codegen.mobile.dialogtraveller.adapters.HotelCityListiAdapter;
import it.codegen.mobile.dialogtraveller.objects.HotelCity;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.GetJason;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The menu's Hotels screen: the cities that have hotels ([id, name] rows of HOTEL_CITY_LIST_URL).
 * A tap opens SingleSearchActivity for that city's hotels (HotelCityListiAdapter).
 */
public class HotelsActivity extends MATABaseActivity {

	private ListView cityListView;
	private View progress;
	private TextView errorText;
	private List<HotelCity> cities = new ArrayList<HotelCity>();

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progress.setVisibility(View.GONE);
			// what 0: the list arrived, 1: the download or its parsing failed.
			if (msg.what == 0 && cities.size() > 0) {
				cityListView.setAdapter(new HotelCityListiAdapter(HotelsActivity.this, R.layout.hotel_city_list_item, cities));
			} else {
				errorText.setText(msg.what == 0 ? "Sorry, No hotel cities found!" : "Could not load the hotel cities at this time!");
				errorText.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotels);

		TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.acb_title_text);
		title.setText("Hotels");

		cityListView = (ListView) findViewById(R.id.hotels_city_list);
		progress = findViewById(R.id.hotels_progress);
		errorText = (TextView) findViewById(R.id.hotels_error_text);
		FontUtils.setCustomFont(findViewById(R.id.hotels_container), getAssets());

		loadCities();
	}

	private void loadCities() {
		final String url = Constants.BASE_URL + Constants.HOTEL_CITY_LIST_URL;
		final GetJason loader = new GetJason();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray list = new JSONArray(loader.getRemoteString(url));
					List<HotelCity> loaded = new ArrayList<HotelCity>();
					for (int i = 0; i < list.length(); i++) {
						JSONArray row = list.getJSONArray(i);
						loaded.add(new HotelCity(row.getString(0), row.getString(1)));
					}
					cities.addAll(loaded);
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
