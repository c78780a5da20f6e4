/*
 * Stand-in for the app's servers, which can't be had here: api.example (the travel service),
 * content.example (images), booking.example (smart keys), the music server at the address in
 * Constants, and Google's directions, geocoding and chart services. One process answers them all,
 * reached through the JVM's http.proxyHost/http.proxyPort: it serves each request by the host and
 * path of its absolute URL, answers any other host with 502 and never connects out. Every answer is
 * computed from the JSON files in stubs/server/data and from the request; what the app stores
 * (users, bookings, itineraries, redeems, numbers, price requests, cancellations) is kept in memory,
 * and tests read it through the public methods below.
 *
 * The app sends some URLs as they are, with characters that a URI can't hold ({ } " | and spaces).
 * The JDK's HttpServer refuses those with 400, so a small front on the public port percent-encodes
 * them in the request line and hands the connection on to the HttpServer on a second loopback port.
 * The front also serves the live radio stream itself, since its ICY headers must keep their case.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BackendServer implements HttpHandler {

	private static BackendServer proxyServer;

	private final ServerSocket front;
	private HttpServer http;
	private final ExecutorService threads;
	private final TravelService travel = new TravelService(this);
	private final OtherHosts others = new OtherHosts(this);
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	// Seeded data, read from stubs/server/data
	JsonArray cities, hotels, places, hotspots;
	JsonObject carrier, music, smartKey;
	// What the app stores (seeded from users.json where it has seeds)
	JsonArray users;
	List<JsonObject> bookings, redeems, numbers, priceRequests, cancellations, logouts;
	Map<String, String> bookingIds;
	Map<String, JsonArray> itineraries;

	/**
	 * Starts the server once per JVM on a free loopback port and points http.proxyHost and
	 * http.proxyPort at it; later calls return the same server.
	 */
	public static synchronized BackendServer startAsProxy() {
		if (proxyServer == null) {
			try {
				proxyServer = new BackendServer(0);
			} catch (IOException e) {
				throw new IllegalStateException("backend stand-in could not start", e);
			}
			System.setProperty("http.proxyHost", "localhost");
			System.setProperty("http.proxyPort", String.valueOf(proxyServer.getPort()));
		}
		return proxyServer;
	}

	/** Runs the server alone: {@code java stubserver.BackendServer [port]} (default 8099). */
	public static void main(String[] args) throws Exception {
		BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		System.out.println("Backend stand-in listening on localhost:" + server.getPort()
				+ " (use it as the HTTP proxy)");
		Thread.currentThread().join();
	}

	public BackendServer(int port) throws IOException {
		reset();
		threads = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stub-backend");
				t.setDaemon(true);
				return t;
			}
		});
		front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		// Started from a daemon thread, so that HttpServer's dispatcher thread is a daemon too and
		// doesn't keep a test or start-command JVM alive.
		final IOException[] failure = new IOException[1];
		Thread starter = new Thread(new Runnable() {
			public void run() {
				try {
					http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
					http.createContext("/", BackendServer.this);
					http.setExecutor(threads);
					http.start();
				} catch (IOException e) {
					failure[0] = e;
				}
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		if (failure[0] != null)
			throw failure[0];
		threads.execute(new Runnable() {
			public void run() {
				acceptLoop();
			}
		});
	}

	public int getPort() {
		return front.getLocalPort();
	}

	public void stop() {
		try {
			front.close();
		} catch (IOException e) {
		}
		http.stop(0);
		threads.shutdownNow();
	}

	/** Reloads the seeded data and forgets everything stored since. */
	public synchronized void reset() {
		cities = read("cities.json").getAsJsonArray();
		hotels = read("hotels.json").getAsJsonArray();
		places = read("places.json").getAsJsonArray();
		hotspots = read("hotspots.json").getAsJsonArray();
		carrier = read("carrier.json").getAsJsonObject();
		music = read("music.json").getAsJsonObject();
		smartKey = read("smartkey.json").getAsJsonObject();
		JsonObject seeds = read("users.json").getAsJsonObject();
		users = seeds.getAsJsonArray("users");
		bookings = new ArrayList<JsonObject>();
		for (JsonElement b : seeds.getAsJsonArray("bookings"))
			bookings.add(b.getAsJsonObject());
		bookingIds = new HashMap<String, String>();
		for (Map.Entry<String, JsonElement> e : seeds.getAsJsonObject("bookingIds").entrySet())
			bookingIds.put(e.getKey(), e.getValue().getAsString());
		itineraries = new HashMap<String, JsonArray>();
		for (Map.Entry<String, JsonElement> e : seeds.getAsJsonObject("itineraries").entrySet())
			itineraries.put(e.getKey(), e.getValue().getAsJsonArray());
		redeems = new ArrayList<JsonObject>();
		numbers = new ArrayList<JsonObject>();
		priceRequests = new ArrayList<JsonObject>();
		cancellations = new ArrayList<JsonObject>();
		logouts = new ArrayList<JsonObject>();
		requests.clear();
	}

	// ---- what tests read (copies) ----

	/** Every request served so far, as "METHOD absolute-url". */
	public List<String> getRequests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	public synchronized JsonObject getUser(String username) {
		JsonObject user = TravelService.find(users, "username", username);
		return user == null ? null : user.deepCopy();
	}

	public synchronized List<JsonObject> getBookings() {
		return copy(bookings);
	}

	public synchronized JsonObject getBooking(long bookingId) {
		JsonObject booking = travel.booking(String.valueOf(bookingId));
		return booking == null ? null : booking.deepCopy();
	}

	/** The user's booking ids as the user service keeps them ("100001,100002"), or null. */
	public synchronized String getBookingIds(long userId) {
		return bookingIds.get(String.valueOf(userId));
	}

	/** The user's itineraries as last uploaded (not filled in), or null. */
	public synchronized JsonArray getItineraries(long userId) {
		JsonArray list = itineraries.get(String.valueOf(userId));
		return list == null ? null : list.deepCopy();
	}

	public synchronized List<JsonObject> getCancellations() {
		return copy(cancellations);
	}

	public synchronized List<JsonObject> getRedeems() {
		return copy(redeems);
	}

	public synchronized List<JsonObject> getNumbers() {
		return copy(numbers);
	}

	public synchronized List<JsonObject> getPriceRequests() {
		return copy(priceRequests);
	}

	public synchronized List<JsonObject> getLogouts() {
		return copy(logouts);
	}

	/** "Artist - Title" of the track on air on the live stream now. */
	public String getNowPlaying() {
		return OtherHosts.title(others.nowPlaying());
	}

	TravelService travel() {
		return travel;
	}

	private static List<JsonObject> copy(List<JsonObject> list) {
		List<JsonObject> result = new ArrayList<JsonObject>();
		for (JsonObject o : list)
			result.add(o.deepCopy());
		return result;
	}

	// ---- serving ----

	public void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			int port = uri.getPort();
			if (host == null) {
				String hostHeader = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
				host = hostHeader.replaceAll(":\\d+$", "");
			}
			requests.add(ex.getRequestMethod() + " " + uri);
			Map<String, String> params = new LinkedHashMap<String, String>();
			parseForm(uri.getRawQuery(), params);
			if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
				parseForm(new String(readAll(ex.getRequestBody()), "UTF-8"), params);
			String path = uri.getPath() == null ? "/" : uri.getPath();
			if (host.equalsIgnoreCase("api.example")) {
				Object reply;
				synchronized (this) {
					reply = travel.serve(ex.getRequestMethod(), path.substring(1), params);
				}
				if (reply == null)
					send(ex, 404, "text/plain", "Not found: " + path);
				else if (reply instanceof String)
					send(ex, 200, "text/html; charset=utf-8", (String) reply);
				else
					sendJson(ex, (JsonElement) reply);
			} else if (!others.serve(ex, host.toLowerCase(Locale.US), port, path, params)) {
				send(ex, 502, "text/plain", "The backend stand-in serves no host " + host);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e));
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private void acceptLoop() {
		while (!front.isClosed()) {
			try {
				final Socket client = front.accept();
				threads.execute(new Runnable() {
					public void run() {
						relay(client);
					}
				});
			} catch (IOException e) {
				// closed by stop(), or one failed accept
			}
		}
	}

	/** Mends the request line of one request, then passes it to the HttpServer (or the live stream). */
	private void relay(Socket client) {
		Socket inner = null;
		try {
			final InputStream in = new BufferedInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			String head = readHead(in);
			if (head == null)
				return;
			String[] lines = head.split("\r\n");
			int a = lines[0].indexOf(' '), b = lines[0].lastIndexOf(' ');
			if (a < 0 || b <= a) {
				out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
				return;
			}
			String method = lines[0].substring(0, a);
			String target = mend(lines[0].substring(a + 1, b));
			if (method.equals("CONNECT")) {
				out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
				return;
			}
			StringBuilder request = new StringBuilder(method + " " + target + " " + lines[0].substring(b + 1) + "\r\n");
			boolean icyMeta = false;
			for (int i = 1; i < lines.length; i++) {
				String name = lines[i].replaceAll(":.*", "").trim().toLowerCase(Locale.US);
				if (name.equals("icy-metadata") && lines[i].substring(lines[i].indexOf(':') + 1).trim().equals("1"))
					icyMeta = true;
				if (lines[i].length() > 0 && !name.equals("connection") && !name.equals("proxy-connection"))
					request.append(lines[i]).append("\r\n");
			}
			if (others.isLiveStream(target)) {
				requests.add(method + " " + target);
				others.liveStream(out, icyMeta);
				return;
			}
			request.append("Connection: close\r\n\r\n");
			inner = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort());
			final OutputStream innerOut = inner.getOutputStream();
			innerOut.write(request.toString().getBytes("ISO-8859-1"));
			innerOut.flush();
			threads.execute(new Runnable() {
				public void run() {
					pipe(in, innerOut);
				}
			});
			pipe(inner.getInputStream(), out);
		} catch (IOException e) {
			// the client went away
		} finally {
			close(inner);
			close(client);
		}
	}

	private static String readHead(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && head.length() < 65536) {
			head.append((char) c);
			if (c == '\n' && head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n"))
				return head.toString();
		}
		return null;
	}

	/** Percent-encodes what a URI can't hold, keeping valid escapes. */
	static String mend(String target) {
		String safe = "-._~:/?#@!$&'()*+,;=";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < target.length(); i++) {
			char c = target.charAt(i);
			boolean escape = c == '%' && i + 2 < target.length() && isHex(target.charAt(i + 1)) && isHex(target.charAt(i + 2));
			if (escape || (c < 128 && (Character.isLetterOrDigit(c) || safe.indexOf(c) >= 0)))
				sb.append(c);
			else
				sb.append(String.format("%%%02X", c & 0xFF));
		}
		return sb.toString();
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	private static void pipe(InputStream in, OutputStream out) {
		byte[] buffer = new byte[8192];
		try {
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// either side closed
		}
	}

	private static void close(Socket socket) {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}

	// ---- helpers shared by the hosts ----

	private static JsonElement read(String name) {
		File file = new File(System.getProperty("stubserver.data", "stubs/server/data"), name);
		try {
			Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			try {
				return JsonParser.parseReader(reader);
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("can't read " + file.getAbsolutePath(), e);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}

	/** Adds the fields of a query string or form body; a value that isn't valid encoding stays raw. */
	static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.length() == 0)
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(key), decode(value));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes("UTF-8"));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// one request a connection (see relay), so clients don't keep it for another
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
	}

	static void sendJson(HttpExchange ex, JsonElement json) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", json.toString());
	}

	/** Parses JSON leniently; null when it isn't JSON. */
	static JsonElement parse(String text) {
		try {
			return text == null ? null : JsonParser.parseString(text);
		} catch (Exception e) {
			return null;
		}
	}

	/** Great-circle distance in metres (haversine). */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}
}
