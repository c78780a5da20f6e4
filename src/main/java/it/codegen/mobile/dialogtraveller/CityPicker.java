package it.codegen.mobile.dialogtraveller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import it.codegen.mobile.dialogtraveller.util.ItineraryManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Lists the names of ItineraryManager's city list ([code, name] rows) and returns the one tapped
 * as the String extra "cityName". With the extra "addCurrentCity" the list starts with "Current
 * City". When the city list has not been loaded yet, it waits for the manager's download.
 */
public class CityPicker extends Activity {

	public static final String CURRENT_CITY = "Current City";

	private ListView cityListView;
	private View progress, errorText;
	private List<String> cityNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_picker);
		setTitle("Select a city");

		cityListView = (ListView) findViewById(R.id.city_picker_list);
		progress = findViewById(R.id.city_picker_progress);
		errorText = findViewById(R.id.city_picker_error);

		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				result.putExtra("cityName", cityNames.get(position));
				setResult(RESULT_OK, result);
				finish();
			}
		});

		if (ItineraryManager.INSTANCE.isCityListLoaded()) {
			showCities();
		} else {
			// Answered on the main thread once the manager's download ends, or restarts a download
			// that failed before.
			ItineraryManager.INSTANCE.setCityListLoadedListener(new ItineraryManager.onCityListLoaded() {
				@Override
				public void onCityListLoad(boolean status) {
					// On a failure "Current City" is still offered when asked for.
					showCities();
					if (!status)
						errorText.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	private void showCities() {
		cityNames.clear();
		if (getIntent().getBooleanExtra("addCurrentCity", false))
			cityNames.add(CURRENT_CITY);
		JSONArray cityList = ItineraryManager.INSTANCE.getCityList();
		for (int i = 0; i < cityList.length(); i++) {
			try {
				cityNames.add(cityList.getJSONArray(i).getString(1));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cityListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cityNames));
		progress.setVisibility(View.GONE);
	}
}
