/*
 * Stand-in for the travel service at api.example (Constants.BASE_URL), part of the backend stand-in
 * (see BackendServer). Each endpoint answers in the JSON the app's code reads, computed from the
 * seeded data and the request; what the app stores is kept in the server's lists.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class TravelService {

	/** 36 hours, the app's own default: a check-in sooner than this is a late booking. */
	static final long LATE_DURATION = 129600000L;
	static final int MAXIMUM_REDEEMS = 3;
	static final String[] TYPES = { "where_to_stay", "things_to_see", "things_to_do", "restaurants" };

	private final BackendServer s;

	TravelService(BackendServer server) {
		s = server;
	}

	/** The reply (a JsonElement, or a String of HTML), or null for an unknown path. */
	Object serve(String method, String path, Map<String, String> p) {
		if (path.equals("HotspotsLoader"))
			return hotspots(p);
		if (path.equals("CitySearch"))
			return citySearch(p.get("type"), p.get("id"));
		if (path.equals("SimpleSearch"))
			return simpleSearch(p.containsKey("q") ? p.get("q") : "");
		if (path.equals("Places"))
			return places(p.get("type"), p.get("id"));
		if (path.equals("LocationSearch"))
			return locationSearch(p);
		if (path.equals("GetPrice"))
			return price(obj(p.get("json")));
		if (path.equals("GetTax"))
			return tax(obj(p.get("data")));
		if (path.equals("ContactForPrice"))
			return contactForPrice(obj(p.get("data")));
		if (path.equals("ProcessBooking"))
			return processBooking("true".equalsIgnoreCase(p.get("payment")), obj(p.get("data")));
		if (path.equals("BookingLoader"))
			return "POST".equalsIgnoreCase(method) ? cancel(obj(p.get("cancel")), obj(p.get("user"))) : loadBooking(p.get("bookingId"));
		if (path.equals("CheckWeather"))
			return weather(p);
		if (path.equals("DialogServices"))
			return dialogServices(obj(p.get("json")));
		if (path.equals("DialogOffer"))
			return redeem(p);
		if (path.equals("DialogNumber"))
			return number(p);
		if (path.equals("LoadContacts"))
			return contacts();
		if (path.equals("DBService"))
			return userService(p);
		return null;
	}

	// ---- places, hotels, cities ----

	private Object hotspots(Map<String, String> p) {
		if ("details".equals(p.get("type"))) {
			JsonObject spot = find(s.hotspots, "nid", p.get("id"));
			JsonObject place = spot == null ? null : find(s.places, "id", str(spot, "place"));
			return place == null ? "{\"Error\":300}" : "<h3>" + str(place, "name") + "</h3>" + str(place, "content");
		}
		JsonObject list = new JsonObject();
		for (JsonElement e : s.hotspots) {
			JsonObject place = find(s.places, "id", str(e.getAsJsonObject(), "place"));
			JsonObject marker = new JsonObject();
			marker.addProperty("@name", str(place, "name"));
			marker.addProperty("@nid", str(e.getAsJsonObject(), "nid"));
			marker.addProperty("@tid", str(place, "city"));
			marker.addProperty("@lat", str(place, "lat"));
			marker.addProperty("@lng", str(place, "lng"));
			marker.addProperty("@tcontent", str(place, "teaser"));
			marker.addProperty("@image", image(place));
			StringBuilder gallery = new StringBuilder();
			for (String g : gallery(place))
				gallery.append(gallery.length() > 0 ? "," : "").append(g);
			marker.addProperty("@body_images", gallery.toString());
			JsonObject entry = new JsonObject();
			entry.add("marker", marker);
			list.add(str(e.getAsJsonObject(), "nid"), entry);
		}
		return list;
	}

	private JsonElement citySearch(String type, String id) {
		if ("city_list".equals(type) || "hotel_city_list".equals(type)) {
			JsonArray list = new JsonArray();
			for (JsonElement e : s.cities) {
				JsonObject city = e.getAsJsonObject();
				boolean hotels = type.startsWith("hotel");
				if (hotels && items("where_to_stay", city).isEmpty())
					continue;
				JsonArray row = new JsonArray();
				row.add(str(city, hotels ? "id" : "code"));
				row.add(str(city, "name"));
				list.add(row);
			}
			return list;
		}
		JsonObject city = city(id);
		JsonObject result = new JsonObject();
		if (city == null || !isType(type)) {
			result.addProperty("Error", 300);
			return result;
		}
		for (JsonObject item : items(type, city))
			result.add(str(item, "id"), entry(item));
		return result;
	}

	/**
	 * Words that name a kind (hotels, attractions, activities, restaurants) choose the lists; every
	 * other word must be found in an item's name, teaser, address or city name.
	 */
	private JsonObject simpleSearch(String q) {
		Set<String> types = new LinkedHashSet<String>();
		List<String> terms = new ArrayList<String>();
		for (String word : q.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+")) {
			if (word.startsWith("hotel") || word.equals("stay"))
				types.add("where_to_stay");
			else if (word.startsWith("attraction") || word.startsWith("place") || word.startsWith("sight"))
				types.add("things_to_see");
			else if (word.startsWith("activit"))
				types.add("things_to_do");
			else if (word.startsWith("restaurant") || word.equals("food") || word.equals("dining"))
				types.add("restaurants");
			else if (word.length() > 2 && !word.equals("the") && !word.equals("and") && !word.equals("near"))
				terms.add(word);
		}
		boolean any = types.isEmpty();
		JsonObject result = status("Success");
		for (String type : TYPES) {
			JsonObject found = new JsonObject();
			if ((any || types.contains(type)) && (!terms.isEmpty() || !types.isEmpty()))
				for (JsonObject item : items(type, null)) {
					if (matches(terms, text(item, "name", "teaser", "address") + text(city(str(item, "city")), "name")))
						found.add(str(item, "id"), entry(item));
				}
			result.add(type, found);
		}
		JsonObject wifi = new JsonObject(), offers = new JsonObject();
		if (any && !terms.isEmpty()) {
			JsonArray spots = s.carrier.getAsJsonArray("wifi");
			for (int i = 0; i < spots.size(); i++)
				if (matches(terms, text(spots.get(i).getAsJsonObject(), "name")))
					wifi.add(String.valueOf(i + 1), wifi(spots.get(i).getAsJsonObject()));
			for (JsonObject offer : offers())
				if (matches(terms, text(offer, "partnerName", "tagLine", "address")))
					offers.add(str(offer, "partnerID"), offer(offer, null));
		}
		result.add("wifi_hotspots", wifi);
		result.add("offer_locations", offers);
		return result;
	}

	private static boolean matches(List<String> terms, String text) {
		for (String term : terms)
			if (text.indexOf(term) < 0)
				return false;
		return true;
	}

	private static String text(JsonObject o, String... keys) {
		StringBuilder text = new StringBuilder();
		for (String key : keys)
			text.append(str(o, key).toLowerCase(Locale.US)).append(' ');
		return text.toString();
	}

	private Object places(String type, String id) {
		JsonObject hotel = find(s.hotels, "id", id);
		if ("hoteldetails".equals(type)) {
			if (hotel == null)
				return error("Error", 300);
			JsonObject details = new JsonObject();
			details.addProperty("content", str(hotel, "content"));
			details.add("hotel_facilities", hotel.getAsJsonArray("hotelFacilities").deepCopy());
			details.add("room_facilities", hotel.getAsJsonArray("roomFacilities").deepCopy());
			return details;
		}
		JsonObject item = hotel != null ? hotel : find(s.places, "id", id);
		return item == null ? "{\"Error\":300}" : str(item, "content");
	}

	private JsonObject locationSearch(Map<String, String> p) {
		double[] point = latLng(p.get("location"));
		String radiusText = p.get("radious");
		double radius;
		try {
			radius = radiusText == null ? 300 : Double.parseDouble(radiusText);
		} catch (NumberFormatException e) {
			radius = -1;
		}
		if (point == null || radius < 0)
			return status("Error", "message", "Give location=lat,lng and radious=metres");
		JsonObject result = status("Success");
		for (String type : TYPES) {
			JsonObject found = new JsonObject();
			for (JsonObject item : near(items(type, null), point, radius, "lat", "lng"))
				found.add(str(item, "id"), entry(item));
			result.add(type, found);
		}
		JsonObject wifi = new JsonObject();
		List<JsonObject> spots = list(s.carrier.getAsJsonArray("wifi"));
		for (JsonObject spot : near(spots, point, radius, "lat", "lon"))
			wifi.add(String.valueOf(spots.indexOf(spot) + 1), wifi(spot));
		result.add("wifi_hotspots", wifi);
		JsonObject offers = new JsonObject();
		for (JsonObject offer : offers()) {
			JsonObject found = offer(offer, new double[] { point[0], point[1], radius });
			if (found != null)
				offers.add(str(offer, "partnerID"), found);
		}
		result.add("offer_locations", offers);
		return result;
	}

	/** The items within radius metres of point, nearest first. */
	private static List<JsonObject> near(List<JsonObject> items, final double[] point, double radius, final String lat, final String lng) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject item : items)
			if (distance(item, point, lat, lng) <= radius)
				found.add(item);
		Collections.sort(found, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				return Double.compare(distance(a, point, lat, lng), distance(b, point, lat, lng));
			}
		});
		return found;
	}

	private static double distance(JsonObject item, double[] point, String lat, String lng) {
		try {
			return BackendServer.distance(point[0], point[1], Double.parseDouble(str(item, lat)), Double.parseDouble(str(item, lng)));
		} catch (NumberFormatException e) {
			return Double.MAX_VALUE;
		}
	}

	/** The reply entry of a hotel or place, in the fields JsonDesearializer reads. */
	private JsonObject entry(JsonObject item) {
		boolean hotel = item.has("rooms");
		String id = str(item, "id");
		JsonObject o = new JsonObject();
		o.addProperty("lat", str(item, "lat"));
		o.addProperty("lng", str(item, "lng"));
		o.addProperty("page_url", "http://api.example/Places?type=" + (hotel ? "hoteldetails" : "details") + "&id=" + id);
		o.addProperty("name", str(item, "name"));
		o.addProperty("teaser_content", str(item, "teaser"));
		o.addProperty("image", "content.example/" + image(item));
		JsonObject body = new JsonObject();
		for (String g : gallery(item))
			body.addProperty(String.valueOf(body.size()), "content.example/" + g);
		if (body.size() > 0)
			o.add("body_images", body);
		// the city's code: the planner finds the city's name by code in the city list
		o.addProperty("nearest_city", str(city(str(item, "city")), "code"));
		if (hotel) {
			o.addProperty("phone", str(item, "phone"));
			o.addProperty("prod_sys_code", str(item, "code"));
			o.addProperty("star_rating", str(item, "stars"));
			o.addProperty("prod_city_code", str(city(str(item, "city")), "code"));
		} else {
			for (String key : new String[] { "address", "phone", "fax", "email", "website" })
				if (item.has(key))
					o.addProperty(key, str(item, key));
		}
		return o;
	}

	static String image(JsonObject item) {
		return (item.has("rooms") ? "images/hotels/" : "images/places/") + str(item, "id") + ".jpg";
	}

	/** "path|caption" of each gallery image. */
	static List<String> gallery(JsonObject item) {
		List<String> images = new ArrayList<String>();
		JsonArray captions = item.getAsJsonArray("gallery");
		String base = image(item).replace(".jpg", "-");
		for (int i = 0; captions != null && i < captions.size(); i++)
			images.add(base + (i + 1) + ".jpg|" + captions.get(i).getAsString());
		return images;
	}

	private List<JsonObject> items(String type, JsonObject city) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		boolean hotels = type.equals("where_to_stay");
		for (JsonElement e : hotels ? s.hotels : s.places) {
			JsonObject item = e.getAsJsonObject();
			if ((hotels || str(item, "type").equals(type)) && (city == null || str(item, "city").equals(str(city, "id"))))
				found.add(item);
		}
		return found;
	}

	private static boolean isType(String type) {
		for (String t : TYPES)
			if (t.equals(type))
				return true;
		return false;
	}

	/** A city by id, code or name. */
	JsonObject city(String key) {
		if (key == null)
			return null;
		for (JsonElement e : s.cities) {
			JsonObject city = e.getAsJsonObject();
			if (key.trim().equalsIgnoreCase(str(city, "id")) || key.trim().equalsIgnoreCase(str(city, "code"))
					|| key.trim().equalsIgnoreCase(str(city, "name")))
				return city;
		}
		return null;
	}

	JsonObject nearestCity(double[] point) {
		List<JsonObject> all = near(list(s.cities), point, Double.MAX_VALUE / 2, "lat", "lng");
		return all.isEmpty() ? null : all.get(0);
	}

	// ---- prices and bookings ----

	/** GetPrice: every room that holds the guests, with each board basis priced for the stay. */
	private JsonObject price(JsonObject req) {
		if (req == null)
			return error("Error", "The request is not JSON");
		JsonObject hotel = hotelByCode(str(req, "code"));
		Calendar from = date(str(req, "from_date"), "ddMMyyyy");
		int nights = Math.max(1, (int) num(req, "nights"));
		if (hotel == null)
			return error("Error", "No prices for hotel code '" + str(req, "code") + "'");
		if (from == null || from.before(today()))
			return error("Error", "from_date must be a day from today on, as ddMMyyyy");
		List<int[]> guests = guests(req.get("rooms"), "adult", "child", "infant");
		List<JsonObject> rooms = new ArrayList<JsonObject>();
		for (JsonElement r : hotel.getAsJsonArray("rooms")) {
			List<JsonObject> bbs = new ArrayList<JsonObject>();
			for (JsonElement b : hotel.getAsJsonArray("boardBases")) {
				double full = stay(r.getAsJsonObject(), b.getAsJsonObject(), from, nights, guests);
				if (full < 0)
					break;
				double discount = round(full * num(hotel, "discount") / 100);
				JsonObject bb = new JsonObject();
				bb.addProperty("boardBasisCode", str(b.getAsJsonObject(), "code"));
				bb.addProperty("boardBasisName", str(b.getAsJsonObject(), "name"));
				bb.addProperty("selected", false);
				bb.addProperty("price", money(full - discount));
				bb.addProperty("discount", money(discount));
				bbs.add(bb);
			}
			if (bbs.isEmpty())
				continue;
			Collections.sort(bbs, BY_PRICE);
			JsonObject room = new JsonObject();
			room.addProperty("roomName", str(r.getAsJsonObject(), "name"));
			room.addProperty("roomcode", str(r.getAsJsonObject(), "code"));
			room.addProperty("selected", false);
			JsonArray array = new JsonArray();
			for (JsonObject bb : bbs)
				array.add(bb);
			room.add("boardBasis", array);
			rooms.add(room);
		}
		if (rooms.isEmpty())
			return error("Error", "No room of " + str(hotel, "name") + " holds the guests asked for");
		Collections.sort(rooms, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				return BY_PRICE.compare(a.getAsJsonArray("boardBasis").get(0).getAsJsonObject(),
						b.getAsJsonArray("boardBasis").get(0).getAsJsonObject());
			}
		});
		rooms.get(0).addProperty("selected", true);
		rooms.get(0).getAsJsonArray("boardBasis").get(0).getAsJsonObject().addProperty("selected", true);
		JsonObject item = new JsonObject();
		item.addProperty("code", str(hotel, "code"));
		item.addProperty("name", str(hotel, "name"));
		item.addProperty("from_date", str(req, "from_date"));
		item.addProperty("nights", nights);
		item.addProperty("currency", "USD");
		JsonArray array = new JsonArray();
		for (JsonObject room : rooms)
			array.add(room);
		item.add("rooms", array);
		JsonArray items = new JsonArray();
		items.add(item);
		JsonObject reply = new JsonObject();
		reply.add("items", items);
		return reply;
	}

	private static final Comparator<JsonObject> BY_PRICE = new Comparator<JsonObject>() {
		public int compare(JsonObject a, JsonObject b) {
			return Double.compare(num(a, "price"), num(b, "price"));
		}
	};

	/**
	 * The price of a stay before discount: each night the room rate (weekendRate for Friday and
	 * Saturday nights) per room, plus the board basis per adult and half of it per child; infants
	 * are free. -1 when a room doesn't hold its guests.
	 */
	static double stay(JsonObject room, JsonObject bb, Calendar from, int nights, List<int[]> guests) {
		double people = 0;
		for (int[] g : guests) {
			if (g[0] < 1 || g[0] + g[1] > num(room, "maxGuests"))
				return -1;
			people += g[0] + 0.5 * g[1];
		}
		double total = 0;
		Calendar day = (Calendar) from.clone();
		for (int n = 0; n < nights; n++) {
			int weekday = day.get(Calendar.DAY_OF_WEEK);
			boolean weekend = (weekday == Calendar.FRIDAY || weekday == Calendar.SATURDAY) && room.has("weekendRate");
			total += num(room, weekend ? "weekendRate" : "rate") * guests.size() + num(bb, "perPerson") * people;
			day.add(Calendar.DATE, 1);
		}
		return round(total);
	}

	/** {adults, children, infants} of each room of a request; one adult when none is given. */
	static List<int[]> guests(JsonElement rooms, String adult, String child, String infant) {
		List<int[]> list = new ArrayList<int[]>();
		if (rooms != null && rooms.isJsonArray())
			for (JsonElement r : rooms.getAsJsonArray())
				if (r.isJsonObject())
					list.add(new int[] { count(r.getAsJsonObject(), adult), count(r.getAsJsonObject(), child), count(r.getAsJsonObject(), infant) });
		if (list.isEmpty())
			list.add(new int[] { 1, 0, 0 });
		return list;
	}

	private static int count(JsonObject room, String key) {
		JsonElement e = room.get(key);
		return e != null && e.isJsonObject() ? (int) num(e.getAsJsonObject(), "count") : 0;
	}

	/** GetTax: price, tax and total of the chosen room and board basis, and whether it can be booked now. */
	private JsonObject tax(JsonObject req) {
		JsonObject h = req != null && req.has("hotel") && req.get("hotel").isJsonObject() ? req.getAsJsonObject("hotel") : null;
		JsonObject hotel = h == null ? null : hotelByCode(str(h, "code"));
		if (hotel == null)
			return status("Error", "message", "No hotel with that code");
		JsonObject room = find(hotel.getAsJsonArray("rooms"), "code", str(h, "selectedRoom"));
		JsonObject bb = find(hotel.getAsJsonArray("boardBases"), "code", str(h, "selectedBB"));
		Calendar from = date(str(h, "fromDate"), "MM/dd/yyyy");
		int nights = Math.max(1, (int) num(h, "nights"));
		if (room == null || bb == null || from == null)
			return status("Error", "message", "Name a room, a board basis and a fromDate (MM/dd/yyyy) of this hotel");
		double full = stay(room, bb, from, nights, guests(h.get("rooms"), "adults", "childs", "infants"));
		if (full < 0)
			return status("Error", "message", str(room, "name") + " doesn't hold the guests asked for");
		double price = round(full - round(full * num(hotel, "discount") / 100));
		double tax = round(price * num(hotel, "tax") / 100);
		long days = Math.round((from.getTimeInMillis() - today().getTimeInMillis()) / 86400000.0);
		boolean late = days * 86400000L < LATE_DURATION;
		boolean onRequest = hotel.has("onRequest") && hotel.get("onRequest").getAsBoolean();
		JsonObject o = status("Success");
		o.addProperty("hotelCode", str(hotel, "code"));
		o.addProperty("roomName", str(room, "name"));
		o.addProperty("boardBasisName", str(bb, "name"));
		o.addProperty("nights", nights);
		o.addProperty("price", "$" + money(price));
		o.addProperty("tax", "$" + money(tax));
		o.addProperty("totalPrice", "$" + money(price + tax));
		o.addProperty("availability", !late && !onRequest);
		o.addProperty("onrequest", !late && onRequest);
		o.addProperty("late_duration", LATE_DURATION);
		return o;
	}

	private JsonObject contactForPrice(JsonObject req) {
		if (req == null || str(req, "name").trim().length() == 0 || (str(req, "email").trim().length() == 0 && str(req, "phone").trim().length() == 0))
			return status("Error", "message", "A name and an e-mail address or phone number are needed");
		JsonObject stored = req.deepCopy();
		stored.addProperty("requestId", s.priceRequests.size() + 1);
		stored.addProperty("received", System.currentTimeMillis());
		s.priceRequests.add(stored);
		JsonObject o = status("Success");
		o.addProperty("requestId", s.priceRequests.size());
		return o;
	}

	/**
	 * ProcessBooking: stores the booking made of the request ({"hotel":{code, selectedRoom,
	 * selectedBB, fromDate, nights, rooms}} plus whatever guest details it carries). With payment it
	 * answers a PaymentURL; without, the booking is noted on request.
	 */
	private JsonObject processBooking(boolean payment, JsonObject req) {
		JsonObject h = req != null && req.has("hotel") && req.get("hotel").isJsonObject() ? req.getAsJsonObject("hotel") : req;
		JsonObject hotel = h == null ? null : hotelByCode(str(h, "code"));
		Calendar from = h == null ? null : date(str(h, "fromDate"), "MM/dd/yyyy");
		if (hotel == null || from == null) {
			JsonObject o = status("Error", "message", "The booking names no known hotel code and fromDate (MM/dd/yyyy)");
			o.addProperty("BookingID", "-1");
			return o;
		}
		JsonObject room = find(hotel.getAsJsonArray("rooms"), "code", str(h, "selectedRoom"));
		JsonObject bb = find(hotel.getAsJsonArray("boardBases"), "code", str(h, "selectedBB"));
		int nights = Math.max(1, (int) num(h, "nights"));
		List<int[]> guests = guests(h.get("rooms"), "adults", "childs", "infants");
		long id = 100101;
		for (JsonObject b : s.bookings)
			id = Math.max(id, (long) num(b, "bookingId") + 1);
		JsonObject booking = new JsonObject();
		booking.addProperty("bookingId", id);
		JsonObject user = req.has("user") && req.get("user").isJsonObject() ? req.getAsJsonObject("user") : req;
		if (user.has("userId"))
			booking.addProperty("userId", (long) num(user, "userId"));
		booking.addProperty("hotelCode", str(hotel, "code"));
		booking.addProperty("hotelName", str(hotel, "name"));
		booking.addProperty("fromDate", iso(from));
		booking.addProperty("nights", nights);
		booking.addProperty("bookingDate", iso(today()));
		JsonArray rooms = new JsonArray();
		for (int[] g : guests) {
			JsonObject r = new JsonObject();
			r.addProperty("type", room == null ? str(h, "selectedRoom") : str(room, "name"));
			r.addProperty("adult", g[0]);
			r.addProperty("child", g[1]);
			r.addProperty("infant", g[2]);
			rooms.add(r);
		}
		booking.add("rooms", rooms);
		booking.addProperty("boardBasis", bb == null ? str(h, "selectedBB") : str(bb, "name"));
		if (room != null && bb != null && stay(room, bb, from, nights, guests) >= 0) {
			double full = stay(room, bb, from, nights, guests);
			double price = round(full - round(full * num(hotel, "discount") / 100));
			booking.addProperty("totalPrice", "$" + money(price + round(price * num(hotel, "tax") / 100)));
		}
		booking.addProperty("payment", payment);
		booking.addProperty("status", payment ? "awaiting payment" : "on request");
		booking.add("request", req);
		s.bookings.add(booking);
		JsonObject o = status("Success");
		o.addProperty("BookingID", id);
		if (payment)
			o.addProperty("PaymentURL", "http://booking.example/Payment?bookingId=" + id);
		return o;
	}

	private JsonObject loadBooking(String id) {
		JsonObject booking = booking(id);
		JsonObject o = new JsonObject();
		o.addProperty("status", 200);
		if (booking != null) {
			Calendar from = date(str(booking, "fromDate"), "yyyy-MM-dd");
			Calendar to = (Calendar) from.clone();
			to.add(Calendar.DATE, (int) num(booking, "nights"));
			JsonObject item = new JsonObject();
			item.addProperty("bookingId", (long) num(booking, "bookingId"));
			item.addProperty("hotelCode", str(booking, "hotelCode"));
			item.addProperty("hotelName", str(booking, "hotelName"));
			item.add("fromDate", day(from));
			item.add("toDate", day(to));
			item.add("bookingDate", day(date(str(booking, "bookingDate"), "yyyy-MM-dd")));
			int[] total = new int[3];
			String[] keys = { "adult", "child", "infant" };
			for (JsonElement r : booking.getAsJsonArray("rooms"))
				for (int i = 0; i < 3; i++)
					total[i] += (int) num(r.getAsJsonObject(), keys[i]);
			for (int i = 0; i < 3; i++)
				item.addProperty(keys[i], total[i]);
			item.add("rooms", booking.getAsJsonArray("rooms").deepCopy());
			JsonArray items = new JsonArray();
			items.add(item);
			o.add("bookingItems", items);
		}
		return o;
	}

	private static JsonObject day(Calendar c) {
		JsonObject o = new JsonObject();
		o.addProperty("year", c.get(Calendar.YEAR));
		o.addProperty("month", c.get(Calendar.MONTH));
		o.addProperty("date", c.get(Calendar.DAY_OF_MONTH));
		return o;
	}

	/** BookingLoader POST: records a cancellation request of a stored booking by its user. */
	private JsonObject cancel(JsonObject item, JsonObject user) {
		JsonObject booking = item == null ? null : booking(str(item, "bookingId"));
		if (booking == null || user == null)
			return status("Error", "message", "No such booking");
		if (booking.has("userId") && user.has("userId") && num(booking, "userId") != num(user, "userId"))
			return status("Error", "message", "The booking belongs to another user");
		JsonObject record = new JsonObject();
		record.addProperty("bookingId", (long) num(booking, "bookingId"));
		record.addProperty("username", str(user, "username"));
		record.addProperty("received", System.currentTimeMillis());
		record.add("item", item);
		s.cancellations.add(record);
		booking.addProperty("status", "cancellation requested");
		return status("Success");
	}

	JsonObject booking(String id) {
		return find(s.bookings, "bookingId", id);
	}

	private JsonObject hotelByCode(String code) {
		return code.length() == 0 ? null : find(s.hotels, "code", code);
	}

	// ---- weather ----

	private JsonArray weather(Map<String, String> p) {
		JsonArray reply = new JsonArray();
		if ("location".equals(p.get("type"))) {
			double[] point = latLng(p.get("location"));
			if (point != null)
				return days(nearestCity(point));
			reply.add(error("Error", "location must be lat,lng"));
			return reply;
		}
		String codes = p.containsKey("cities") ? p.get("cities") : "";
		for (String code : codes.split(",")) {
			JsonObject city = city(code);
			if (city == null)
				continue;
			JsonObject o = new JsonObject();
			o.addProperty("ciry", str(city, "name"));
			o.addProperty("code", str(city, "code"));
			o.add("data", days(city));
			reply.add(o);
		}
		if (reply.size() == 0)
			reply.add(error("Error", "No weather for the cities '" + codes + "'"));
		return reply;
	}

	/** The city's days of weather, dated from today. */
	private static JsonArray days(JsonObject city) {
		JsonArray days = new JsonArray();
		Calendar day = today();
		for (JsonElement e : city.getAsJsonArray("weather")) {
			JsonObject w = e.getAsJsonObject();
			JsonObject o = new JsonObject();
			o.addProperty("date", iso(day));
			o.addProperty("maxC", str(w, "maxC"));
			o.addProperty("maxF", String.valueOf(Math.round(num(w, "maxC") * 9 / 5 + 32)));
			o.addProperty("minC", str(w, "minC"));
			o.addProperty("minF", String.valueOf(Math.round(num(w, "minC") * 9 / 5 + 32)));
			o.addProperty("description", str(w, "description"));
			o.addProperty("city", str(city, "name"));
			days.add(o);
			day.add(Calendar.DATE, 1);
		}
		return days;
	}

	// ---- the carrier's services ----

	private JsonObject dialogServices(JsonObject req) {
		String type = str(req, "type");
		JsonObject o = status("Success");
		if (type.equals("offerlist")) {
			JsonArray categories = new JsonArray();
			for (JsonElement e : s.carrier.getAsJsonArray("offers")) {
				JsonObject category = new JsonObject();
				category.addProperty("name", str(e.getAsJsonObject(), "name"));
				JsonArray offers = new JsonArray();
				for (JsonElement offer : e.getAsJsonObject().getAsJsonArray("offer"))
					offers.add(offer(offer.getAsJsonObject(), null));
				category.add("offer", offers);
				categories.add(category);
			}
			o.add("offers", categories);
		} else if (type.equals("hotspotslist")) {
			JsonArray spots = s.carrier.getAsJsonArray("wifi");
			for (int i = 0; i < spots.size(); i++)
				o.add(String.valueOf(i + 1), wifi(spots.get(i).getAsJsonObject()));
		} else if (type.equals("iddrateslist")) {
			for (JsonElement e : s.carrier.getAsJsonArray("idd")) {
				JsonObject rates = e.getAsJsonObject().deepCopy();
				rates.remove("country");
				o.add(str(e.getAsJsonObject(), "country"), rates);
			}
		} else if (type.equals("contactlist")) {
			o.add("contacts", s.carrier.getAsJsonArray("contacts").deepCopy());
		} else if (type.equals("balance")) {
			JsonObject account = account(str(req, "phoneNumber"));
			if (account == null)
				return status("Error", "message", "Not a subscriber's number");
			o.addProperty("phoneNumber", str(account, "phoneNumber"));
			o.addProperty("balance", str(account, "balance"));
		} else {
			return status("Error", "message", "Unknown type '" + type + "'");
		}
		return o;
	}

	/**
	 * The account of a number; number 0 (what the app sends) means the phone's own connection: the
	 * number last uploaded through DialogNumber that has an account, else the first account.
	 */
	private JsonObject account(String number) {
		JsonArray accounts = s.carrier.getAsJsonArray("balances");
		String digits = localNumber(number);
		if (digits.replace("0", "").length() > 0)
			return find(accounts, "phoneNumber", digits);
		for (int i = s.numbers.size() - 1; i >= 0; i--) {
			JsonObject account = find(accounts, "phoneNumber", localNumber(str(s.numbers.get(i), "misidn")));
			if (account != null)
				return account;
		}
		return accounts.get(0).getAsJsonObject();
	}

	private static String localNumber(String number) {
		String digits = number.replaceAll("[^0-9]", "");
		return digits.startsWith("94") && digits.length() == 11 ? "0" + digits.substring(2) : digits;
	}

	private static JsonObject wifi(JsonObject spot) {
		JsonObject o = new JsonObject();
		o.addProperty("name", str(spot, "name"));
		o.addProperty("lat", str(spot, "lat"));
		o.addProperty("lon", str(spot, "lon"));
		return o;
	}

	private List<JsonObject> offers() {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonElement e : s.carrier.getAsJsonArray("offers"))
			all.addAll(list(e.getAsJsonObject().getAsJsonArray("offer")));
		return all;
	}

	/**
	 * An offer as the app reads it, with its image URLs. Given {lat, lng, radius}: null unless one
	 * of its locations lies within the radius, and those locations come first, nearest first.
	 */
	private static JsonObject offer(JsonObject offer, double[] near) {
		JsonObject o = offer.deepCopy();
		o.addProperty("thumbnail", "http://content.example/" + offerImage(offer, true));
		o.addProperty("image", "http://content.example/" + offerImage(offer, false));
		if (near != null) {
			List<JsonObject> places = list(o.getAsJsonArray("validConditions"));
			List<JsonObject> within = new ArrayList<JsonObject>();
			for (JsonObject place : places) {
				double[] geo = latLng(str(place, "geo"));
				if (geo != null)
					place.addProperty("distance", BackendServer.distance(near[0], near[1], geo[0], geo[1]));
			}
			for (JsonObject place : places)
				if (place.has("distance") && num(place, "distance") <= near[2])
					within.add(place);
			if (within.isEmpty())
				return null;
			Collections.sort(within, new Comparator<JsonObject>() {
				public int compare(JsonObject a, JsonObject b) {
					return Double.compare(num(a, "distance"), num(b, "distance"));
				}
			});
			JsonArray ordered = new JsonArray();
			for (JsonObject place : within)
				ordered.add(place);
			for (JsonObject place : places)
				if (!within.contains(place))
					ordered.add(place);
			for (JsonElement place : ordered)
				place.getAsJsonObject().remove("distance");
			o.add("validConditions", ordered);
		}
		return o;
	}

	static String offerImage(JsonObject offer, boolean thumbnail) {
		return "dialog_offer_images/" + str(offer, "partnerID") + (thumbnail ? "-thumb" : "") + ".jpg";
	}

	/** DialogOffer: stores a redeem; the same SIM can redeem one offer MAXIMUM_REDEEMS times. */
	private JsonObject redeem(Map<String, String> p) {
		String code = value(p, "code"), offer = value(p, "offer"), sim = value(p, "simno");
		if (code.length() == 0 || offer.length() == 0)
			return status("error", "message", "A code and an offer are needed");
		int used = 0;
		for (JsonObject r : s.redeems)
			if (str(r, "simno").equals(sim) && str(r, "offer").equals(offer))
				used++;
		if (used >= MAXIMUM_REDEEMS)
			return status("error", "message", "This offer has been redeemed " + used + " times on this SIM");
		JsonObject r = new JsonObject();
		r.addProperty("redeemId", s.redeems.size() + 1);
		for (String key : new String[] { "simno", "imsi", "code", "offer", "time" })
			r.addProperty(key, value(p, key));
		s.redeems.add(r);
		JsonObject o = status("Success");
		o.addProperty("code", code);
		o.addProperty("redeemId", s.redeems.size());
		o.addProperty("remaining", MAXIMUM_REDEEMS - used - 1);
		return o;
	}

	/** DialogNumber: stores the phone's number, visit count and app version. */
	private JsonObject number(Map<String, String> p) {
		if (value(p, "misidn").length() == 0)
			return status("Error", "message", "No number (misidn)");
		JsonObject n = new JsonObject();
		n.addProperty("misidn", value(p, "misidn"));
		n.addProperty("visits", value(p, "visits"));
		n.addProperty("appVersion", value(p, "appVersion"));
		n.addProperty("received", System.currentTimeMillis());
		s.numbers.add(n);
		JsonObject o = status("Success");
		o.addProperty("misidn", value(p, "misidn"));
		o.addProperty("visits", value(p, "visits"));
		return o;
	}

	private JsonObject contacts() {
		JsonObject dialog = status("Success");
		dialog.add("contacts", s.carrier.getAsJsonArray("contacts").deepCopy());
		JsonObject normal = status("Success");
		normal.add("contacts", s.carrier.getAsJsonArray("emergency").deepCopy());
		JsonObject o = status("Success");
		o.add("dialog", dialog);
		o.add("normal", normal);
		return o;
	}

	// ---- the user service (DBService) ----

	private JsonObject userService(Map<String, String> p) {
		String type = value(p, "type").replace("_", "").toLowerCase(Locale.US);
		JsonObject data = obj(p.get("data"));
		if (type.equals("login")) {
			JsonObject user = userNamed(str(data, "username"));
			if (user == null || str(data, "password").length() == 0 || !str(user, "password").equals(str(data, "password")))
				return status("error", "message", "Wrong username or password");
			return success(user.deepCopy());
		}
		if (type.equals("loaduser")) {
			JsonObject user = userNamed(str(data, "username"));
			if (user == null || (data.has("accountType") && num(user, "accountType") != num(data, "accountType")))
				return status("error", "data", -1);
			return success(user.deepCopy());
		}
		if (type.equals("createuser"))
			return createUser(data);
		if (type.equals("updateuser"))
			return updateUser(data);
		if (type.equals("logout")) {
			JsonObject record = new JsonObject();
			record.addProperty("username", value(p, "username"));
			record.addProperty("received", System.currentTimeMillis());
			s.logouts.add(record);
			return status("success");
		}
		if (type.equals("getbookingall") || type.equals("updatebookingall")) {
			String id = value(p, "id");
			if (find(s.users, "userId", id) == null)
				return status("error", "data", -1);
			if (type.equals("updatebookingall")) {
				Set<String> ids = new LinkedHashSet<String>();
				// The app sends its whole list (downloaded first after a login), so it replaces the account's.
				for (String each : value(p, "data").split(","))
					if (booking(each.trim()) != null)
						ids.add(each.trim());
				StringBuilder joined = new StringBuilder();
				for (String each : ids)
					joined.append(joined.length() > 0 ? "," : "").append(each);
				s.bookingIds.put(id, joined.toString());
			}
			JsonObject o = status("success");
			o.addProperty("data", s.bookingIds.containsKey(id) ? s.bookingIds.get(id) : "");
			return o;
		}
		if (type.equals("getitineraryall")) {
			String id = str(data, "userId");
			if (find(s.users, "userId", id) == null)
				return status("error", "data", -1);
			JsonArray list = s.itineraries.containsKey(id) ? s.itineraries.get(id).deepCopy() : new JsonArray();
			fillIn(list);
			return success(list);
		}
		if (type.equals("updateitinerary")) {
			JsonElement list = BackendServer.parse(p.get("data"));
			if (list == null || !list.isJsonArray())
				return status("error", "data", false);
			Map<String, JsonArray> byUser = new HashMap<String, JsonArray>();
			for (JsonElement e : list.getAsJsonArray()) {
				String id = str(e.getAsJsonObject(), "userId");
				if (find(s.users, "userId", id) == null)
					return status("error", "data", false);
				if (!byUser.containsKey(id))
					byUser.put(id, new JsonArray());
				byUser.get(id).add(e);
			}
			s.itineraries.putAll(byUser);
			return status("success");
		}
		return status("error", "data", -1);
	}

	/** Error data: -2 the username is taken, -3 a username or password shorter than 6. */
	private JsonObject createUser(JsonObject data) {
		if (data == null)
			return status("error", "data", -1);
		if (userNamed(str(data, "username")) != null)
			return status("error", "data", -2);
		if (str(data, "username").length() < 6 || (num(data, "accountType") == 0 && str(data, "password").length() < 6))
			return status("error", "data", -3);
		long id = 1;
		for (JsonElement u : s.users)
			id = Math.max(id, (long) num(u.getAsJsonObject(), "userId") + 1);
		JsonObject user = data.deepCopy();
		user.remove("itineraries");
		user.addProperty("userId", id);
		s.users.add(user);
		JsonObject o = status("success");
		o.addProperty("data", id);
		return o;
	}

	private JsonObject updateUser(JsonObject data) {
		JsonObject user = data == null ? null : find(s.users, "userId", str(data, "userId"));
		if (user == null && data != null)
			user = userNamed(str(data, "username"));
		if (user == null)
			return status("error", "data", -1);
		JsonObject other = userNamed(str(data, "username"));
		if (other != null && other != user)
			return status("error", "data", -2);
		for (Map.Entry<String, JsonElement> e : data.entrySet())
			if (!e.getKey().equals("userId") && !e.getKey().equals("itineraries") && !(e.getKey().equals("password") && str(data, "password").length() == 0))
				user.add(e.getKey(), e.getValue());
		// the app sends the whole user without its empty fields: a field left out was cleared
		for (String key : new ArrayList<String>(user.keySet()))
			if (!data.has(key) && !key.equals("userId") && !key.equals("password"))
				user.remove(key);
		JsonObject o = status("success");
		o.addProperty("data", true);
		return o;
	}

	private JsonObject userNamed(String username) {
		return username.length() == 0 ? null : find(s.users, "username", username);
	}

	/** Fills the itinerary entries that the app uploads emptied (clearData) back in from the data, by id. */
	private void fillIn(JsonArray itineraries) {
		for (JsonElement itinerary : itineraries) {
			JsonArray days = itinerary.getAsJsonObject().getAsJsonArray("dayList");
			for (int d = 0; days != null && d < days.size(); d++)
				for (String list : new String[] { "visitingList", "doingList", "stayingList" }) {
					JsonArray entries = days.get(d).getAsJsonObject().getAsJsonArray(list);
					for (int i = 0; entries != null && i < entries.size(); i++)
						fillIn(entries.get(i).getAsJsonObject());
				}
		}
	}

	private void fillIn(JsonObject entry) {
		JsonObject item = find(s.hotels, "id", str(entry, "id"));
		if (item == null)
			item = find(s.places, "id", str(entry, "id"));
		if (item == null)
			return;
		JsonObject e = entry(item);
		JsonObject full = new JsonObject();
		full.addProperty("name", str(e, "name"));
		full.addProperty("description", str(e, "teaser_content"));
		full.addProperty("thumbPath", "http://" + str(e, "image"));
		full.addProperty("descriptionURL", str(e, "page_url"));
		full.addProperty("nearestCity", str(e, "nearest_city"));
		full.addProperty("latitude", num(item, "lat"));
		full.addProperty("longitude", num(item, "lng"));
		for (String key : new String[] { "address", "email", "website" })
			if (item.has(key) && !item.has("rooms"))
				full.addProperty(key, str(item, key));
		if (item.has("phone"))
			full.addProperty("phoneNumber", str(item, "phone"));
		JsonArray images = new JsonArray();
		for (String g : gallery(item)) {
			JsonObject image = new JsonObject();
			image.addProperty("link", "http://content.example/" + g.substring(0, g.indexOf('|')));
			image.addProperty("text", g.substring(g.indexOf('|') + 1));
			images.add(image);
		}
		full.add("images", images);
		if (item.has("rooms")) {
			full.addProperty("productCode", str(item, "code"));
			full.addProperty("starRating", num(item, "stars"));
		}
		// clearData leaves latitude and longitude at 0
		for (Map.Entry<String, JsonElement> f : full.entrySet())
			if (!entry.has(f.getKey()) || entry.get(f.getKey()).isJsonNull() || (f.getKey().endsWith("itude") && num(entry, f.getKey()) == 0))
				entry.add(f.getKey(), f.getValue());
	}

	// ---- small helpers ----

	static JsonObject find(Iterable<? extends JsonElement> list, String key, String value) {
		if (value == null)
			return null;
		for (JsonElement e : list)
			if (e.isJsonObject() && str(e.getAsJsonObject(), key).equalsIgnoreCase(value.trim()))
				return e.getAsJsonObject();
		return null;
	}

	static List<JsonObject> list(JsonArray array) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : array)
			list.add(e.getAsJsonObject());
		return list;
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static double num(JsonObject o, String key) {
		try {
			return Double.parseDouble(str(o, key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String value(Map<String, String> p, String key) {
		return p.containsKey(key) && p.get(key) != null ? p.get(key) : "";
	}

	static JsonObject obj(String text) {
		JsonElement e = BackendServer.parse(text);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
	}

	static double[] latLng(String text) {
		try {
			String[] parts = text.split(",");
			return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		} catch (Exception e) {
			return null;
		}
	}

	private static JsonObject status(String status, Object... more) {
		JsonObject o = new JsonObject();
		o.addProperty("status", status);
		for (int i = 0; i + 1 < more.length; i += 2) {
			if (more[i + 1] instanceof Number)
				o.addProperty((String) more[i], (Number) more[i + 1]);
			else if (more[i + 1] instanceof Boolean)
				o.addProperty((String) more[i], (Boolean) more[i + 1]);
			else
				o.addProperty((String) more[i], String.valueOf(more[i + 1]));
		}
		return o;
	}

	private static JsonObject success(JsonElement data) {
		JsonObject o = status("success");
		o.add("data", data);
		return o;
	}

	private static JsonObject error(String key, Object value) {
		JsonObject o = new JsonObject();
		if (value instanceof Number)
			o.addProperty(key, (Number) value);
		else
			o.addProperty(key, String.valueOf(value));
		return o;
	}

	static Calendar date(String text, String pattern) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			Calendar c = Calendar.getInstance();
			c.setTime(format.parse(text));
			return c;
		} catch (Exception e) {
			return null;
		}
	}

	static Calendar today() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	static String iso(Calendar c) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
	}

	static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	static String money(double v) {
		return String.format(Locale.US, "%.2f", v);
	}
}
