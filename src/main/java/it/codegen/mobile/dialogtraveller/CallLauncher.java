package it.codegen.mobile.dialogtraveller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import it.codegen.mobile.dialogtraveller.objects.ContactItem;

/**
 * Lets the user pick one of a contact's numbers (extra "contact", a ContactItem with several
 * numbers) and hands it to the dialer.
 */
public class CallLauncher extends SherlockActivity {

	private String[] numbers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_launcher);

		ContactItem contact = (ContactItem) getIntent().getSerializableExtra("contact");
		// The numbers come from a comma separated string, so each one is trimmed.
		numbers = contact.getOtherNumbers();
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = numbers[i].trim();
		}

		((TextView) findViewById(R.id.call_launcher_name)).setText(contact.getName());
		ListView list = (ListView) findViewById(R.id.call_launcher_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, numbers));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent dial = new Intent(Intent.ACTION_DIAL);
				dial.setData(Uri.parse("tel:" + numbers[position]));
				startActivity(dial);
				finish();
			}
		});
	}

	/**
	 * Bound from the layout as a click handler.
	 */
	public void closeWindow(View v) {
		finish();
	}
}
