/*
 * Tests the SearchDetailManager singleton, which builds hotel price requests and summary text from
 * the stay dates and the rooms. INSTANCE is shared between tests, so restore resets it and the
 * default time zone after each one. The first test checks the URL-encoded JSON request, the pax
 * JSON for a request by mail, the summary text and the default room. The second checks that
 * getNights counts calendar days, not hours.
 */
package it.codegen.mobile.dialogtraveller.util;

import static org.junit.Assert.assertEquals;

import it.codegen.mobile.dialogtraveller.objects.RoomSearchItem;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class SearchDetailManagerTest {

	/**
	 * Saved before any test changes the default zone, and put back in restore.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restore() {
		TimeZone.setDefault(zone);
		SearchDetailManager.INSTANCE.resetData();
	}

	@Test
	public void thePriceRequestCarriesTheDatesAndEachRoomsGuests() throws Exception {
		SearchDetailManager search = SearchDetailManager.INSTANCE;
		// Months are 0-based, so 2 is March; the times of day do not count, and 5 to 8 March is 3
		// nights.
		search.setFromDate(new GregorianCalendar(2030, 2, 5, 15, 30).getTime());
		search.setToDate(new GregorianCalendar(2030, 2, 8, 9, 0).getTime());
		RoomSearchItem family = new RoomSearchItem("1");
		family.addAdult("25");
		family.addAdult("25");
		family.addChild("5");
		family.addChild("8");
		RoomSearchItem single = new RoomSearchItem("2");
		single.addAdult("25");
		single.addInfant("1");
		List<RoomSearchItem> rooms = new ArrayList<RoomSearchItem>();
		rooms.add(family);
		rooms.add(single);
		search.setRoomList(rooms);

		// The request is the price URL, then "=", then the encoded JSON, so the first "=" is taken
		// as the split point.
		String url = search.getPriceRequest("HKDY111");
		assertEquals(Constants.BASE_URL + Constants.LOAD_PRICE_URL, url.substring(0, url.indexOf("=") + 1));
		assertEquals("{\"code\":\"HKDY111\",\"from_date\":\"05032030\",\"nights\":3,\"rooms\":["
				+ "{\"id\":\"1\",\"adult\":{\"count\":\"2\",\"age\":\"25,25\"},\"child\":{\"count\":\"2\",\"age\":\"5,8\"},\"infant\":{\"count\":\"0\",\"age\":\"\"}},"
				+ "{\"id\":\"2\",\"adult\":{\"count\":\"1\",\"age\":\"25\"},\"child\":{\"count\":\"0\",\"age\":\"\"},\"infant\":{\"count\":\"1\",\"age\":\"1\"}}]}",
				URLDecoder.decode(url.substring(url.indexOf("=") + 1), "UTF-8"));
		// A price request by mail (contact for prices) carries the first room only.
		assertEquals("{\"id\":\"1\",\"adult\":{\"count\":\"2\",\"age\":\"25,25\"},\"child\":{\"count\":\"2\",\"age\":\"5,8\"},\"infant\":{\"count\":\"0\",\"age\":\"\"}}",
				search.getPaxJSON().getJSONObject("pax").toString());
		// The summary writes dates as dd/MM/yyyy, the same day order as from_date "05032030".
		assertEquals("Prices for 2 rooms, 3 nights from 05/03/2030 to 08/03/2030.", search.getSummeryString());
		// No rooms left: the default room of one adult.
		search.setRoomList(new ArrayList<RoomSearchItem>());
		// When the list is empty, getRoom(0) still gives a default room with one adult.
		assertEquals("1", search.getRoom(0).getAdultCount());
	}

	@Test
	public void nightsAreWholeDaysAcrossAClockChangeAndAtLeastOne() {
		// London's zone has clock changes on the dates below, and GregorianCalendar builds these
		// dates in the default zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
		SearchDetailManager search = SearchDetailManager.INSTANCE;
		// The clocks go forward on 28 March 2027: 47 hours from midnight to midnight.
		search.setFromDate(new GregorianCalendar(2027, 2, 27, 14, 0).getTime());
		search.setToDate(new GregorianCalendar(2027, 2, 29, 10, 0).getTime());
		// From 14:00 on the 27th to 10:00 on the 29th is 2 nights, though it is not 48 hours.
		assertEquals(2, search.getNights());
		// They go back on 31 October 2027: 49 hours.
		search.setFromDate(new GregorianCalendar(2027, 9, 30, 14, 0).getTime());
		search.setToDate(new GregorianCalendar(2027, 10, 1, 10, 0).getTime());
		assertEquals(2, search.getNights());
		// Dates whose milliseconds differ.
		search.setFromDate(new GregorianCalendar(2027, 3, 1, 14, 0).getTime());
		search.setToDate(new Date(new GregorianCalendar(2027, 3, 3).getTimeInMillis() + 500));
		// An end date 500 ms past midnight still counts as 2 nights.
		assertEquals(2, search.getNights());
		search.setToDate(new GregorianCalendar(2027, 2, 25).getTime());
		// An end date before the start date still gives at least 1 night.
		assertEquals(1, search.getNights());
	}
}
