/*
 * Tests the hotel detail screen: its description, facilities and price for the stay, the choice of
 * room and board, the gallery, map pin, directions and explore links, the price-request fallbacks
 * and the slideshow timer. Each test starts from HotelRun.start, which resets the server, the
 * search and the price cache. The stay and the search's rooms are set on the shared
 * SearchDetailManager before HotelRun.detail opens the screen, because the screen prices from that
 * state. book is shared with the booking tests: it presses Book, answers the options popup and
 * hands its result back to the detail screen.
 */
package it.codegen.mobile.dialogtraveller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;

import it.codegen.mobile.dialogtraveller.objects.HotspotsOverlay;
import it.codegen.mobile.dialogtraveller.objects.RoomSearchItem;
import it.codegen.mobile.dialogtraveller.util.SearchDetailManager;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MATAApplication.class)
public class HotelDescriptionActivityTest {

	@Test
	public void theDetailShowsTheHotelAndPricesTheChosenRoomForTheStay() throws Exception {
		HotelRun.start();
		// A week from a Monday: five week nights and the weekend's two (Friday and Saturday).
		int inDays = 3;
		// From three days ahead, the loop steps forward at most six days to reach the first
		// Monday.
		while (dayOfWeek(inDays) != Calendar.MONDAY)
			inDays++;
		HotelRun.stay(inDays, 7);
		HotelDescriptionActivity detail = HotelRun.detail(HotelRun.hotel("1", 0));

		assertTrue(text(detail, R.id.hotel_detail_descriptiontext).contains("Galle Face Green"));
		assertEquals("Hotel facilities|Swimming pool|Spa|Free Wi-Fi|Airport transfer|", HotelRun.texts(detail.findViewById(R.id.hotel_description_hotel_facilities)));
		// Standard room, room only: 5 x 95 + 2 x 110 less 10%, 89.36 a night.
		assertEquals("89.36", text(detail, R.id.hotel_description_price));
		// 5 x 95 + 2 x 110 = 695; less 69.50 this gives 625.50 for the stay, and 625.50 / 7 =
		// 89.357 is shown as 89.36.
		assertEquals("Total for 7 nights : $625.50", text(detail, R.id.hotel_description_total_price));
		// Deluxe room, half board: 5 x (140 + 28) + 2 x (160 + 28) less 10%.
		ExpandableListView rooms = (ExpandableListView) detail.findViewById(R.id.hotel_description_bblist);
		rooms.expandGroup(1);
		// performItemClick takes a flat list position, so the packed position of group 1, child 2
		// is converted after the group is expanded.
		rooms.performItemClick(null, rooms.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 2)), 0);
		// 5 x 168 = 840 and 2 x 188 = 376 make 1216; less 121.60 this leaves 1094.40, shown with a
		// thousands separator.
		assertEquals("Total for 7 nights : $1,094.40", text(detail, R.id.hotel_description_total_price));

		// The screen is laid out first so the gallery has child views to click.
		HotelRun.layout(detail);
		MATAGallery gallery = (MATAGallery) detail.findViewById(R.id.hotel_details_gallery);
		// An image click opens ImageGalleryActivity with every image URL of the hotel.
		gallery.performItemClick(gallery.getChildAt(0), 0, 0);
		Intent images = shadowOf(detail).getNextStartedActivity();
		assertEquals(ImageGalleryActivity.class.getName(), images.getComponent().getClassName());
		assertEquals("[http://content.example/images/hotels/101-1.jpg, http://content.example/images/hotels/101-2.jpg]",
				images.getStringArrayListExtra("images").toString());
		HotspotsOverlay pin = (HotspotsOverlay) ((MapView) detail.findViewById(R.id.hotel_description_mapview)).getOverlays().get(0);
		// The pin holds microdegrees and the directions URL holds degrees: 6926200 and 79845600
		// are 6.9262 and 79.8456.
		assertEquals("Harbour Lights Hotel 6926200,79845600", pin.getItem(0).getTitle() + " " + pin.getItem(0).getPoint().getLatitudeE6() + "," + pin.getItem(0).getPoint().getLongitudeE6());
		detail.findViewById(R.id.hotel_description_directions).performClick();
		assertEquals("http://maps.google.com/maps?f=w&daddr=6.9262,79.8456", shadowOf(detail).getNextStartedActivity().getDataString());
		detail.findViewById(R.id.hotel_detail_explore).performClick();
		Intent explore = shadowOf(detail).getNextStartedActivity();
		assertEquals(ExploreActivity.class.getName(), explore.getComponent().getClassName());
		// Explore passes the hotel's city code.
		assertEquals("CMB", explore.getStringExtra("City"));
	}

	@Test
	public void withoutAPriceOrAPriceCheckTheHotelTakesAPriceRequest() throws Exception {
		HotelRun.start();
		// No product code: no price, and Book leads to the price request.
		HotelDescriptionActivity noCode = HotelRun.detail(HotelRun.hotel("1", 2));
		assertEquals(View.VISIBLE, noCode.findViewById(R.id.hotel_description_contact_for_price).getVisibility());
		assertEquals(View.INVISIBLE, noCode.findViewById(R.id.hotel_description_price_container).getVisibility());
		book(noCode);
		// Book then leads to the price request, which carries the hotel name.
		assertEquals("Fort Heritage Guest House", HotelRun.next(noCode).getStringExtra("hotel_name"));

		// No room holds five adults: the price reply is an error.
		SearchDetailManager.INSTANCE.getRoom(0).clearAdults();
		for (int i = 0; i < 5; i++)
			SearchDetailManager.INSTANCE.getRoom(0).addAdult("25");
		HotelDescriptionActivity full = HotelRun.detail(HotelRun.hotel("1", 1));
		assertEquals(View.VISIBLE, full.findViewById(R.id.hotel_description_contact_for_price).getVisibility());

		// The guests changed on another screen after the price came: the price check refuses them.
		SearchDetailManager.INSTANCE.resetData();
		HotelDescriptionActivity priced = HotelRun.detail(HotelRun.hotel("1", 1));
		RoomSearchItem second = new RoomSearchItem("2");
		for (int i = 0; i < 5; i++)
			second.addAdult("25");
		// The second room is added after the price came, as another screen could add it, so Book's
		// price check fails.
		SearchDetailManager.INSTANCE.addRoom(second);
		book(priced);
		Intent request = HotelRun.next(priced);
		assertEquals(ContactForPricesActivity.class.getName(), request.getComponent().getClassName());
		// The request screen names the hotel by its code, and a toast explains the error.
		assertEquals("HCMB102", request.getStringExtra("hotel_code"));
		assertEquals("Sorry!, an error occurred. please send us a price request|", HotelRun.toast());
	}

	@Test
	public void theSlideshowStopsWhenTheScreenCloses() throws Exception {
		HotelRun.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HotelDescriptionActivity.class);
		intent.putExtra("result", HotelRun.hotel("1", 0));
		// Built without the "price" extra and without waiting, so the first caption is read right
		// after setup.
		ActivityController<HotelDescriptionActivity> controller = Robolectric.buildActivity(HotelDescriptionActivity.class, intent).setup();
		TextView caption = (TextView) controller.get().findViewById(R.id.hotel_detail_imagename);
		assertEquals("Sea view terrace", caption.getText().toString());
		// After Screens.later(3000) the caption has moved on to the next image.
		Screens.later(3000);
		assertEquals("Lobby", caption.getText().toString());
		// Once the screen is paused, stopped and destroyed, the same wait leaves the caption
		// unchanged.
		controller.pause().stop().destroy();
		Screens.later(3000);
		assertEquals("Lobby", caption.getText().toString());
	}

	/** Book, then "Book now" on the options popup. */
	static void book(HotelDescriptionActivity detail) {
		detail.handleBook(null);
		// Robolectric records an activity started for a result in two queues. The second call
		// drops the popup from the plain started queue, so a later HotelRun.next returns the
		// screen that "Book now" opens rather than the popup.
		Intent options = shadowOf(detail).getNextStartedActivityForResult().intent;
		shadowOf(detail).getNextStartedActivity();
		OptionsMenuLauncher popup = Robolectric.buildActivity(OptionsMenuLauncher.class, options).setup().get();
		// Laying out the popup gives its list rows to click; row 0 is "Book now".
		HotelRun.layout(popup);
		ListView list = (ListView) popup.findViewById(R.id.options_menu_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Robolectric does not return the popup's result by itself, so it is handed to the detail
		// screen here.
		shadowOf(detail).receiveResult(options, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
	}

	private static int dayOfWeek(int inDays) {
		// The day of the week of the date inDays after today, in the default time zone.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, inDays);
		return day.get(Calendar.DAY_OF_WEEK);
	}

	private static String text(HotelDescriptionActivity detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}
}
