/*
 * Tests the itinerary day screen by placing days directly in the ItineraryManager singleton and
 * opening ActivityItineraryDetail at a "position" extra. The first test builds two days by hand,
 * checks the title and the visiting list, then adds an own entry and a city by passing results
 * back through receiveResult, as the picker screens would, and deletes a marked place. The second
 * test plans two days with ItineraryTestSteps and edits an entry in a real
 * CustomItineraryActivity, checking both the stored item and the row shown.
 */
package it.codegen.mobile.dialogtraveller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.objects.CustomItinerary;
import it.codegen.mobile.dialogtraveller.objects.ItineraryDay;
import it.codegen.mobile.dialogtraveller.objects.ResultObject;
import it.codegen.mobile.dialogtraveller.util.ItineraryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityItineraryDetailTest {

	@Test
	public void showsAndEditsTheDay() throws Exception {
		TestSupport.server();
		List<ItineraryDay> days = new ArrayList<ItineraryDay>();
		for (int i = 1; i <= 2; i++) {
			ItineraryDay day = new ItineraryDay();
			day.setDayText(new String[] { "Day " + i, null, null });
			days.add(day);
		}
		ResultObject temple = new ResultObject();
		temple.setName("Temple of the Tooth");
		// Position 1 is the second day, which is why the action bar title is "Day 2".
		final ItineraryDay day = days.get(1);
		// Added straight to the day in the manager; the screen reads its lists from there.
		day.getVisitingList().add(temple);
		ItineraryManager.INSTANCE.setDayList(days);
		ItineraryManager.INSTANCE.setDate(true);

		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("position", 1);
		ActivityItineraryDetail activity = Robolectric.buildActivity(ActivityItineraryDetail.class, intent).setup().get();
		assertEquals("Day 2", ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.acb_title_text)).getText().toString());
		LinearLayout visiting = (LinearLayout) activity.findViewById(R.id.it_detail_visiting_container);
		// Child 0 of the container stays even when the list is empty (the count is 1 after the
		// deletion), so the first entry is child 1.
		assertEquals("Temple of the Tooth", ((TextView) visiting.getChildAt(1).findViewById(R.id.itinerary_result_item_text)).getText().toString());

		// an own entry, written in CustomItineraryActivity
		activity.addDoing(null);
		Intent add = shadowOf(activity).getNextStartedActivity();
		CustomItinerary lunch = new CustomItinerary();
		lunch.setTitle("Lunch");
		shadowOf(activity).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("item", lunch));
		LinearLayout doing = (LinearLayout) activity.findViewById(R.id.it_detail_doing_container);
		assertEquals("Lunch", ((TextView) doing.getChildAt(1).findViewById(R.id.itinerary_result_item_text)).getText().toString());

		// a city picked by name gets its code from the city list
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ItineraryManager.INSTANCE.isCityListLoaded();
			}
		});
		activity.addGoingTo(null);
		Intent pick = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("cityName", "Galle"));
		// The name "Galle" came back as the code "GLL" on the day itself.
		assertEquals("GLL", day.getCityCodesAsString());

		// the marked place is deleted
		((CheckBox) visiting.getChildAt(1).findViewById(R.id.itinerary_result_item_checkbox)).setChecked(true);
		// Menu item 0 deletes the checked entries from both the day and the container.
		shadowOf(activity).clickMenuItem(0);
		assertEquals(0, day.getVisitingList().size());
		assertEquals(1, visiting.getChildCount());
	}

	@Test
	public void editsAnOwnEntry() throws Exception {
		ItineraryTestSteps.start();
		ItineraryTestSteps.plan(2, null);
		CustomItinerary lunch = new CustomItinerary();
		lunch.setTitle("Lunch");
		// Added after planning, directly into the manager's second day, so the screen lists it
		// first.
		ItineraryManager.INSTANCE.getDayList().get(1).getVisitingList().add(lunch);
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("position", 1);
		ActivityItineraryDetail activity = Robolectric.buildActivity(ActivityItineraryDetail.class, intent).setup().get();
		LinearLayout visiting = (LinearLayout) activity.findViewById(R.id.it_detail_visiting_container);
		visiting.getChildAt(1).findViewById(R.id.itinerary_result_item_text).performClick();

		CustomItineraryActivity edit = Robolectric.buildActivity(CustomItineraryActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		EditText title = (EditText) edit.findViewById(R.id.custom_itinerary_title);
		assertEquals("Lunch", title.getText().toString());
		title.setText("Late lunch");
		// Saving writes into the manager's list, and the still-open detail screen's row shows the
		// new title without being rebuilt.
		edit.findViewById(R.id.custom_itinerary_button).performClick();
		assertEquals("Late lunch", ((CustomItinerary) ItineraryManager.INSTANCE.getDayList().get(1).getVisitingList().get(0)).getTitle());
		assertEquals("Late lunch", ((TextView) visiting.getChildAt(1).findViewById(R.id.itinerary_result_item_text)).getText().toString());
	}
}
