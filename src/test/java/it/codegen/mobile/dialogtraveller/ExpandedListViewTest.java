/*
 * Checks that ExpandedListView, inside a ScrollView where it sizes itself to its rows, grows again
 * after its adapter is emptied and refilled. The list sets its height while drawing, so drawn()
 * lays out, draws and lays out again before any height is read. All heights are compared as
 * multiples of one row's height.
 */
package it.codegen.mobile.dialogtraveller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpandedListViewTest {

	/**
	 * Only the draw call matters, not the pixels it produces, so a tiny bitmap is enough.
	 */
	private final Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));

	@Test
	public void aListEmptiedAndFilledAgainGrowsToItsNewRows() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new ArrayList<String>(Arrays.asList("Kandy", "Galle")));
		ExpandedListView list = new ExpandedListView(activity, null);
		list.setAdapter(adapter);
		// in a scrolling page, where a list that sizes itself to fit its rows sits
		LinearLayout page = new LinearLayout(activity);
		page.addView(list);
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(page);
		activity.setContentView(scroll);
		drawn(activity, list);
		int row = list.getChildAt(0).getHeight();
		assertTrue(row > 0);
		// Two rows give exactly twice one row's height, with no extra space.
		assertEquals(2 * row, list.getHeight());

		// The list first shrinks to zero rows and is then refilled with three. It is expected to
		// measure three rows and not keep the height it had while empty.
		adapter.clear();
		drawn(activity, list);
		adapter.addAll("Colombo", "Kandy", "Galle");
		drawn(activity, list);
		assertEquals(3 * row, list.getHeight());
	}

	/** Laid out, drawn (where the list sets its height) and laid out again. */
	private void drawn(Activity activity, ExpandedListView list) {
		HotelRun.layout(activity);
		list.draw(canvas);
		HotelRun.layout(activity);
	}
}
