package it.codegen.mobile.dialogtraveller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import it.codegen.mobile.dialogtraveller.adapters.OptionMenuAdapter;

/**
 * Popup of the hotel's Book button. It returns RESULT_OK with the int extra "selected": 0 books
 * the hotel, 1 sends a price request, 2 adds the hotel to the itinerary. Back returns
 * RESULT_CANCELED.
 */
public class OptionsMenuLauncher extends Activity {

	/**
	 * In the order of the "selected" values HotelDescriptionActivity reads.
	 */
	private String[] options = { "Book now", "Contact for prices", "Add to itinerary" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options_menu);
		setTitle("Options");

		ListView list = (ListView) findViewById(R.id.options_menu_list);
		list.setAdapter(new OptionMenuAdapter(this, options));
		// The adapter gives every row id 0, so the position is the choice.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				result.putExtra("selected", position);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
}
