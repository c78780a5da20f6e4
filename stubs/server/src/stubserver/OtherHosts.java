/*
 * Stand-in for the app's other servers, part of the backend stand-in (see BackendServer):
 * content.example (placeholder images), booking.example (smart-key look-ups), the music server
 * (Sockso-style API, track audio, covers and the live ICY stream), maps.google.com (directions),
 * maps.googleapis.com (geocoding) and chart.apis.google.com (QR codes).
 */
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.sun.net.httpserver.HttpExchange;

class OtherHosts {

	static final String MUSIC_HOST = "203.0.113.10";
	private static final int RATE = 8000; // audio: 8 kHz, 8-bit mono PCM

	private final BackendServer s;

	OtherHosts(BackendServer server) {
		s = server;
	}

	/** Answers a request to one of these hosts; false when the host is none of them. */
	boolean serve(HttpExchange ex, String host, int port, String path, Map<String, String> p) throws IOException {
		if (host.equals("content.example")) {
			if (imagePaths().contains(path.substring(1)))
				BackendServer.send(ex, 200, "image/png", png(path, 160, 120));
			else
				BackendServer.send(ex, 404, "text/plain", "No image " + path);
		} else if (host.equals("booking.example")) {
			booking(ex, path, p);
		} else if (host.equals("maps.google.com") && path.equals("/maps/api/directions/json")) {
			// Unlike Google's Directions service, which resolves any address and returns legs with
			// steps, distances and durations, this stub accepts only lat,lng pairs or names found
			// in the data, and each route holds just bounds and an overview polyline drawn as
			// straight segments between the stops.
			BackendServer.sendJson(ex, directions(p));
		} else if (host.equals("maps.googleapis.com") && path.equals("/maps/api/geocode/json")) {
			// Google's geocoding resolves any address and gives address components with each
			// result; this stub matches only the data's city names and returns just the formatted
			// address and location.
			BackendServer.sendJson(ex, geocode(p.get("address")));
		} else if (host.equals("chart.apis.google.com") && path.equals("/chart")) {
			// Google's chart service drew many chart types; this stub answers 400 for any cht
			// other than qr.
			chart(ex, p);
		} else if (host.equals(MUSIC_HOST) && port == 8080) {
			music(ex, path, p);
		} else if (host.equals("maps.google.com") || host.equals("maps.googleapis.com") || host.equals("chart.apis.google.com")
				|| host.equals(MUSIC_HOST)) {
			BackendServer.send(ex, 404, "text/plain", "Not found: " + path);
		} else {
			return false;
		}
		return true;
	}

	/** Every image path that the data names (hotels, places and their galleries, offers). */
	private Set<String> imagePaths() {
		Set<String> paths = new HashSet<String>();
		List<JsonElement> items = new ArrayList<JsonElement>();
		for (JsonElement e : s.hotels)
			items.add(e);
		for (JsonElement e : s.places)
			items.add(e);
		for (JsonElement e : items) {
			paths.add(TravelService.image(e.getAsJsonObject()));
			for (String g : TravelService.gallery(e.getAsJsonObject()))
				paths.add(g.substring(0, g.indexOf('|')));
		}
		for (JsonElement category : s.carrier.getAsJsonArray("offers"))
			for (JsonElement offer : category.getAsJsonObject().getAsJsonArray("offer")) {
				paths.add(TravelService.offerImage(offer.getAsJsonObject(), true));
				paths.add(TravelService.offerImage(offer.getAsJsonObject(), false));
			}
		return paths;
	}

	// ---- booking.example ----

	/**
	 * SmartKeyProcessor: countries or cities whose name starts with the typed keys (then those
	 * that contain them), at most ten, as JSONP with the request's callback (empty: "(...)").
	 */
	private void booking(HttpExchange ex, String path, Map<String, String> p) throws IOException {
		if (path.equals("/Payment")) {
			JsonObject booking;
			synchronized (s) {
				booking = s.getBooking(parseLong(p.get("bookingId")));
			}
			if (booking == null)
				BackendServer.send(ex, 404, "text/plain", "No such booking");
			else
				BackendServer.send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Payment</h1><p>Booking "
						+ TravelService.str(booking, "bookingId") + " at " + TravelService.str(booking, "hotelName") + ": "
						+ TravelService.str(booking, "totalPrice") + "</p></body></html>");
			return;
		}
		if (!path.equals("/SmartKeyProcessor")) {
			BackendServer.send(ex, 404, "text/plain", "Not found: " + path);
			return;
		}
		String keys = p.containsKey("keys") ? p.get("keys").trim().toLowerCase(Locale.US) : "";
		JsonArray list = s.smartKey.getAsJsonArray("city".equals(p.get("type")) ? "cities" : "countries");
		JsonArray items = new JsonArray();
		for (int pass = 0; pass < 2; pass++)
			for (JsonElement e : list) {
				String name = TravelService.str(e.getAsJsonObject(), "name").toLowerCase(Locale.US);
				boolean hit = pass == 0 ? name.startsWith(keys) || TravelService.str(e.getAsJsonObject(), "code").equalsIgnoreCase(keys)
						: !name.startsWith(keys) && name.contains(keys);
				if (hit && items.size() < 10 && !items.contains(e))
					items.add(e.deepCopy());
			}
		JsonObject reply = new JsonObject();
		reply.add("items", items);
		String callback = p.containsKey("callback") ? p.get("callback") : "";
		BackendServer.send(ex, 200, "application/javascript; charset=utf-8", callback + "(" + reply + ")");
	}

	// ---- maps ----

	private static class Point {
		double lat, lng;
	}

	/** A route through origin, waypoints and destination (names or lat,lng): bounds and overview polyline. */
	private JsonObject directions(Map<String, String> p) {
		List<String> stops = new ArrayList<String>();
		stops.add(p.get("origin"));
		// An optimize: entry is dropped and the waypoints keep the order given, whereas Google's
		// service reorders them when asked to optimize.
		if (p.containsKey("waypoints"))
			for (String w : p.get("waypoints").split("\\|"))
				if (!w.startsWith("optimize:"))
					stops.add(w);
		stops.add(p.get("destination"));
		JsonObject reply = new JsonObject();
		List<Point> points = new ArrayList<Point>();
		for (String stop : stops) {
			Point point = point(stop);
			if (point == null) {
				reply.addProperty("status", stop == null ? "INVALID_REQUEST" : "NOT_FOUND");
				return reply;
			}
			points.add(point);
		}
		List<double[]> path = new ArrayList<double[]>();
		for (int i = 0; i + 1 < points.size(); i++) {
			Point a = points.get(i), b = points.get(i + 1);
			int parts = (int) Math.max(1, Math.min(20, BackendServer.distance(a.lat, a.lng, b.lat, b.lng) / 2000));
			for (int k = i == 0 ? 0 : 1; k <= parts; k++)
				path.add(new double[] { a.lat + (b.lat - a.lat) * k / parts, a.lng + (b.lng - a.lng) * k / parts });
		}
		double[] box = { 90, 180, -90, -180 };
		for (double[] q : path) {
			box[0] = Math.min(box[0], q[0]);
			box[1] = Math.min(box[1], q[1]);
			box[2] = Math.max(box[2], q[0]);
			box[3] = Math.max(box[3], q[1]);
		}
		JsonObject bounds = new JsonObject();
		bounds.add("northeast", latLng(box[2], box[3]));
		bounds.add("southwest", latLng(box[0], box[1]));
		JsonObject overview = new JsonObject();
		overview.addProperty("points", encode(path));
		JsonObject route = new JsonObject();
		route.add("bounds", bounds);
		route.add("overview_polyline", overview);
		JsonArray routes = new JsonArray();
		routes.add(route);
		reply.add("routes", routes);
		reply.addProperty("status", "OK");
		return reply;
	}

	/** "lat,lng", or the name of a city, place or hotel of the data. */
	private Point point(String text) {
		if (text == null)
			return null;
		Point point = new Point();
		double[] ll = TravelService.latLng(text);
		if (ll != null) {
			point.lat = ll[0];
			point.lng = ll[1];
			return point;
		}
		String name = text.trim().replaceAll("(?i),?\\s*sri lanka$", "");
		JsonObject found;
		synchronized (s) {
			found = s.travel().city(name);
			if (found == null)
				found = TravelService.find(s.places, "name", name);
			if (found == null)
				found = TravelService.find(s.hotels, "name", name);
		}
		if (found == null)
			return null;
		point.lat = TravelService.num(found, "lat");
		point.lng = TravelService.num(found, "lng");
		return point;
	}

	private static JsonObject latLng(double lat, double lng) {
		JsonObject o = new JsonObject();
		o.addProperty("lat", lat);
		o.addProperty("lng", lng);
		return o;
	}

	/** Google's encoded polyline format. */
	static String encode(List<double[]> points) {
		StringBuilder sb = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] q : points) {
			long lat = Math.round(q[0] * 1e5), lng = Math.round(q[1] * 1e5);
			encodeValue(lat - lastLat, sb);
			encodeValue(lng - lastLng, sb);
			lastLat = lat;
			lastLng = lng;
		}
		return sb.toString();
	}

	private static void encodeValue(long v, StringBuilder sb) {
		v = v < 0 ? ~(v << 1) : v << 1;
		while (v >= 0x20) {
			sb.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		sb.append((char) (v + 63));
	}

	/** Geocoding of the data's cities: the formatted address (ending in ", Sri Lanka") and location. */
	private JsonObject geocode(String address) {
		JsonObject city;
		synchronized (s) {
			city = address == null ? null : s.travel().city(address.trim().replaceAll("(?i),?\\s*sri lanka$", ""));
		}
		JsonArray results = new JsonArray();
		if (city != null) {
			JsonObject geometry = new JsonObject();
			geometry.add("location", latLng(TravelService.num(city, "lat"), TravelService.num(city, "lng")));
			JsonObject result = new JsonObject();
			result.addProperty("formatted_address", TravelService.str(city, "name") + ", Sri Lanka");
			result.add("geometry", geometry);
			results.add(result);
		}
		JsonObject reply = new JsonObject();
		reply.add("results", results);
		reply.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
		return reply;
	}

	// ---- chart.apis.google.com ----

	/** cht=qr: a PNG QR code of chl, chs=WxH pixels, chld=level|margin. */
	private void chart(HttpExchange ex, Map<String, String> p) throws IOException {
		if (!"qr".equals(p.get("cht")) || p.get("chl") == null) {
			BackendServer.send(ex, 400, "text/plain", "Only cht=qr with chl=TEXT is served");
			return;
		}
		int width = 150, height = 150;
		String[] size = String.valueOf(p.get("chs")).split("x");
		if (size.length == 2 && size[0].matches("\\d{1,4}") && size[1].matches("\\d{1,4}")) {
			width = Math.min(1000, Integer.parseInt(size[0]));
			height = Math.min(1000, Integer.parseInt(size[1]));
		}
		String[] chld = String.valueOf(p.get("chld")).split("\\|");
		Map<EncodeHintType, Object> hints = new java.util.HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.ERROR_CORRECTION, "LMQH".contains(chld[0]) && chld[0].length() == 1 ? ErrorCorrectionLevel.valueOf(chld[0]) : ErrorCorrectionLevel.L);
		hints.put(EncodeHintType.MARGIN, chld.length > 1 && chld[1].matches("\\d{1,2}") ? Integer.parseInt(chld[1]) : 4);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(p.get("chl"), BarcodeFormat.QR_CODE, width, height, hints);
			BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < matrix.getHeight(); y++)
				for (int x = 0; x < matrix.getWidth(); x++)
					image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
			BackendServer.send(ex, 200, "image/png", png(image));
		} catch (Exception e) {
			BackendServer.send(ex, 400, "text/plain", "Can't encode: " + e.getMessage());
		}
	}

	/** A plain placeholder of one colour, taken from the key. */
	static byte[] png(String key, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((key.hashCode() & 0xFFFF) / 65536f, 0.45f, 0.85f);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, rgb);
		return png(image);
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	// ---- the music server ----

	private void music(HttpExchange ex, String path, Map<String, String> p) throws IOException {
		String[] parts = path.substring(1).split("/");
		JsonElement reply = null;
		synchronized (s) {
			if (path.equals("/api/tracks"))
				reply = limit(tracks(null, null), p.get("limit"));
			else if (path.equals("/api/artists") || path.equals("/api/albums"))
				reply = limit(music(parts[1]), p.get("limit"));
			else if (parts.length == 3 && parts[0].equals("api") && (parts[1].equals("albums") || parts[1].equals("artists"))) {
				JsonObject item = TravelService.find(s.music.getAsJsonArray(parts[1]), "id", parts[2]);
				if (item != null) {
					boolean album = parts[1].equals("albums");
					JsonObject o = album ? album(item) : artist(item);
					if (!album) {
						JsonArray albums = new JsonArray();
						for (JsonElement e : s.music.getAsJsonArray("albums"))
							if (TravelService.str(e.getAsJsonObject(), "artist").equals(parts[2]))
								albums.add(album(e.getAsJsonObject()));
						o.add("albums", albums);
					}
					o.add("tracks", album ? tracks(parts[2], null) : tracks(null, parts[2]));
					reply = o;
				}
			}
		}
		if (reply != null) {
			BackendServer.sendJson(ex, reply);
		} else if (parts.length == 2 && parts[0].equals("stream") && track(parts[1]) != null) {
			BackendServer.send(ex, 200, "audio/x-wav", tone(TravelService.num(track(parts[1]), "id"), 2));
		} else if (parts.length == 3 && parts[0].equals("file") && parts[1].equals("cover") && cover(parts[2])) {
			BackendServer.send(ex, 200, "image/png", png("cover/" + parts[2], 100, 100));
		} else {
			BackendServer.send(ex, 404, "text/plain", "Not found: " + path);
		}
	}

	private JsonArray music(String kind) {
		JsonArray list = new JsonArray();
		for (JsonElement e : s.music.getAsJsonArray(kind))
			list.add(kind.equals("albums") ? album(e.getAsJsonObject()) : artist(e.getAsJsonObject()));
		return list;
	}

	private static JsonArray limit(JsonArray list, String limit) {
		String digits = limit == null ? "" : limit.replaceAll("[^0-9-]", "");
		if (!digits.matches("\\d+"))
			return list;
		JsonArray limited = new JsonArray();
		for (int i = 0; i < list.size() && i < Integer.parseInt(digits); i++)
			limited.add(list.get(i));
		return limited;
	}

	private JsonArray tracks(String albumId, String artistId) {
		JsonArray list = new JsonArray();
		for (JsonElement e : s.music.getAsJsonArray("tracks")) {
			JsonObject t = e.getAsJsonObject();
			JsonObject album = TravelService.find(s.music.getAsJsonArray("albums"), "id", TravelService.str(t, "album"));
			if ((albumId == null || TravelService.str(album, "id").equals(albumId))
					&& (artistId == null || TravelService.str(album, "artist").equals(artistId))) {
				JsonObject o = new JsonObject();
				o.add("id", t.get("id"));
				o.add("name", t.get("name"));
				o.add("number", t.get("number"));
				o.add("duration", t.get("duration"));
				o.add("artist", artist(TravelService.find(s.music.getAsJsonArray("artists"), "id", TravelService.str(album, "artist"))));
				JsonObject a = new JsonObject();
				a.add("id", album.get("id"));
				a.add("name", album.get("name"));
				o.add("album", a);
				list.add(o);
			}
		}
		return list;
	}

	private JsonObject album(JsonObject album) {
		JsonObject o = new JsonObject();
		o.add("id", album.get("id"));
		o.add("name", album.get("name"));
		o.add("year", album.get("year"));
		o.add("artist", artist(TravelService.find(s.music.getAsJsonArray("artists"), "id", TravelService.str(album, "artist"))));
		return o;
	}

	private static JsonObject artist(JsonObject artist) {
		JsonObject o = new JsonObject();
		o.add("id", artist.get("id"));
		o.add("name", artist.get("name"));
		return o;
	}

	private JsonObject track(String id) {
		synchronized (s) {
			return TravelService.find(s.music.getAsJsonArray("tracks"), "id", id);
		}
	}

	/** Covers of albums and tracks, by id (digits, e.g. "11" or "al11"). */
	private boolean cover(String id) {
		String digits = id.replaceAll("[^0-9]", "");
		synchronized (s) {
			return TravelService.find(s.music.getAsJsonArray("albums"), "id", digits) != null || track(digits) != null;
		}
	}

	/** The track on air now: the tracks play in turn, each for its duration, by wall-clock time. */
	JsonObject nowPlaying() {
		synchronized (s) {
			JsonArray tracks = tracks(null, null);
			long cycle = 0;
			for (JsonElement t : tracks)
				cycle += (long) TravelService.num(t.getAsJsonObject(), "duration");
			long at = System.currentTimeMillis() / 1000 % cycle;
			for (JsonElement t : tracks) {
				at -= (long) TravelService.num(t.getAsJsonObject(), "duration");
				if (at < 0)
					return t.getAsJsonObject();
			}
			return tracks.get(0).getAsJsonObject();
		}
	}

	static String title(JsonObject track) {
		return TravelService.str(track.getAsJsonObject("artist"), "name") + " - " + TravelService.str(track, "name");
	}

	boolean isLiveStream(String target) {
		try {
			URI uri = new URI(target);
			return MUSIC_HOST.equals(uri.getHost()) && (uri.getPort() == 80 || uri.getPort() == -1) && "/stream".equals(uri.getPath());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The live radio: a WAV tone (its pitch by the track on air) sent at its play rate after a
	 * two-second burst, for at most an hour. With Icy-MetaData: 1 every second of audio (icy-metaint
	 * bytes) is followed by a StreamTitle='Artist - Title'; block naming the track now on air.
	 */
	void liveStream(OutputStream out, boolean metadata) throws IOException {
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/x-wav\r\n"
				+ (metadata ? "icy-metaint: " + RATE + "\r\n" : "") + "\r\n").getBytes("ISO-8859-1"));
		long start = System.currentTimeMillis();
		long sample = 0;
		for (int second = 0; second < 3600; second++) {
			JsonObject track = nowPlaying();
			byte[] chunk = new byte[RATE];
			int from = 0;
			if (second == 0) {
				byte[] header = wavHeader(Integer.MAX_VALUE - 36);
				System.arraycopy(header, 0, chunk, 0, header.length);
				from = header.length;
			}
			for (int i = from; i < chunk.length; i++)
				chunk[i] = sample(TravelService.num(track, "id"), sample++);
			out.write(chunk);
			if (metadata) {
				byte[] text = ("StreamTitle='" + title(track) + "';").getBytes("UTF-8");
				byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
				block[0] = (byte) ((text.length + 15) / 16);
				System.arraycopy(text, 0, block, 1, text.length);
				out.write(block);
			}
			out.flush();
			long wait = start + (second - 1) * 1000L - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** A WAV file of the given seconds of the track's tone. */
	static byte[] tone(double trackId, int seconds) {
		byte[] header = wavHeader(RATE * seconds);
		byte[] wav = new byte[header.length + RATE * seconds];
		System.arraycopy(header, 0, wav, 0, header.length);
		for (int i = header.length; i < wav.length; i++)
			wav[i] = sample(trackId, i - header.length);
		return wav;
	}

	private static byte sample(double trackId, long n) {
		double pitch = 220 + 55 * (trackId % 8);
		return (byte) (128 + 60 * Math.sin(2 * Math.PI * pitch * n / RATE));
	}

	private static byte[] wavHeader(int dataLength) {
		byte[] h = new byte[44];
		put(h, 0, "RIFF");
		putInt(h, 4, dataLength + 36, 4);
		put(h, 8, "WAVEfmt ");
		putInt(h, 16, 16, 4);
		putInt(h, 20, 1, 2); // PCM
		putInt(h, 22, 1, 2); // mono
		putInt(h, 24, RATE, 4);
		putInt(h, 28, RATE, 4); // bytes a second
		putInt(h, 32, 1, 2); // block align
		putInt(h, 34, 8, 2); // bits a sample
		put(h, 36, "data");
		putInt(h, 40, dataLength, 4);
		return h;
	}

	private static void put(byte[] b, int at, String ascii) {
		for (int i = 0; i < ascii.length(); i++)
			b[at + i] = (byte) ascii.charAt(i);
	}

	private static void putInt(byte[] b, int at, int value, int size) {
		for (int i = 0; i < size; i++)
			b[at + i] = (byte) (value >> (8 * i));
	}

	private static long parseLong(String text) {
		try {
			return Long.parseLong(text);
		} catch (Exception e) {
			return -1;
		}
	}
}
