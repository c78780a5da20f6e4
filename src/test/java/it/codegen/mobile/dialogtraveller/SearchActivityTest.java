/*
 * Drives the search from its two entry boxes, the home screen's and the side menu's, through to
 * SearchActivity's pager. The started intent of each host is captured and used to build
 * SearchActivity, so the tests check what the host sends as well as what the results screen shows.
 * Blank queries are rejected, both at the entry box and when a search intent is delivered to a
 * running SearchActivity. The first test also checks that a query is stored once as a recent
 * suggestion.
 */
package it.codegen.mobile.dialogtraveller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@Test
	public void searchesFromTheHomeScreen() throws Exception {
		TestSupport.server();
		TestSupport.setNetworks(true);
		HomeActivity3 home = Robolectric.buildActivity(HomeActivity3.class).setup().get();
		EditText box = (EditText) home.findViewById(R.id.home_search_edit);
		// A query of spaces only is rejected with a toast, and no activity is started.
		box.setText("  ");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Please enter a text to search", TestSupport.toast());
		assertNull(shadowOf(home).getNextStartedActivity());

		box.setText("temple");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The intent the home screen started is the one SearchActivity is built from, so its query
		// extra is what gets searched.
		final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		final ViewPager pager = (ViewPager) search.findViewById(R.id.search_pager);
		Screens.waitForText(pager, "Lakeside Hill Hotel");
		// The pager holds several result lists, so the test checks that one of them shows exactly
		// these names in this order.
		assertTrue(Screens.lists(pager).contains("Lakeside Hill Hotel, Temple View Lodge"));
		// header_item4 switches the pager to the page whose list then shows places.
		search.findViewById(R.id.header_item4).performClick();
		Screens.waitForText(pager, "Gangaramaya Temple");
		assertTrue(Screens.lists(pager).contains("Gangaramaya Temple, Temple of the Tooth"));

		// the query joins the recent suggestions
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Cursor recent = search.getContentResolver().query(Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/suggestions"),
						null, "query = ?", new String[] { "temple" }, null);
				int count = recent.getCount();
				// The cursor is closed on each poll, since waitFor may call this many times.
				recent.close();
				return count == 1;
			}
		});
	}

	@Test
	public void sideMenuSearchesAndQueriesThatFindNothing() throws Exception {
		TestSupport.server();
		TestSupport.setNetworks(true);
		WeatherActivity host = Robolectric.buildActivity(WeatherActivity.class).setup().get();
		// toggle() opens the side menu that holds the search box.
		host.toggle();
		EditText box = (EditText) host.findViewById(R.id.slide_menu_search);
		box.setText("zzqx");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, intent.getAction());
		// The search intent carries FLAG_ACTIVITY_REORDER_TO_FRONT, and the host finishes itself.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(host.isFinishing());

		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
		ViewPager pager = (ViewPager) controller.get().findViewById(R.id.search_pager);
		Screens.waitForText(pager, "Sorry, No hotels found!");
		// A query with no results leaves an empty-list message in the pager and a toast quoting
		// the query.
		assertEquals("Sorry, nothing found for \"zzqx\"", TestSupport.toast());

		// brought to the front again with an empty query
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " "));
		assertTrue(Screens.shows(pager, "Please enter a text to search"));
	}
}
