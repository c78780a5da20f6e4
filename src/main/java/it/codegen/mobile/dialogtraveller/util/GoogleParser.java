package it.codegen.mobile.dialogtraveller.util;

import it.codegen.mobile.dialogtraveller.objects.Route;

import org.json.JSONObject;

/**
 * Fetches a Google Directions (JSON) reply and reads its first route: the bounds and the path of
 * the overview polyline, decoded from Google's encoded polyline format.
 */
public class GoogleParser {

	protected String feedUrl;

	public GoogleParser(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	/**
	 * Null when the request fails or the reply has no route (status other than "OK").
	 */
	public Route parse() {
		try {
			JSONObject reply = new JSONObject(new GetJason().GetJason(feedUrl));
			if (!"OK".equals(reply.getString("status")))
				return null;
			JSONObject jsonRoute = reply.getJSONArray("routes").getJSONObject(0);
			JSONObject northeast = jsonRoute.getJSONObject("bounds").getJSONObject("northeast");
			JSONObject southwest = jsonRoute.getJSONObject("bounds").getJSONObject("southwest");
			Route route = new Route();
			route.setBounds(southwest.getDouble("lat"), southwest.getDouble("lng"),
					northeast.getDouble("lat"), northeast.getDouble("lng"));
			decodePolyline(jsonRoute.getJSONObject("overview_polyline").getString("points"), route);
			return route;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Each point is the previous one plus a signed offset in 1e-5 degrees (latitude, then
	 * longitude), written as 5-bit chunks + 63, low chunk first, 0x20 marking that more follow.
	 */
	private void decodePolyline(String encoded, Route route) {
		int index = 0, lat = 0, lng = 0;
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int k = 0; k < 2; k++) {
				int b, shift = 0, result = 0;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			route.addPoint(lat / 1E5, lng / 1E5);
		}
	}
}
