package it.codegen.mobile.dialogtraveller.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import it.codegen.mobile.dialogtraveller.objects.Route;

import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

public class GoogleParserTest {

	@Test
	public void readsTheBoundsAndDecodesTheOverviewPolyline() throws Exception {
		// Google's documented example: (38.5,-120.2), (40.7,-120.95), (43.252,-126.453)
		final String reply = "{\"status\":\"OK\",\"routes\":[{\"bounds\":{\"northeast\":{\"lat\":43.252,\"lng\":-120.2},"
				+ "\"southwest\":{\"lat\":38.5,\"lng\":-126.453}},"
				+ "\"overview_polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"},\"legs\":[{},{}]}]}";
		TestProxy proxy = new TestProxy(new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] bytes = reply.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		Route route;
		try {
			route = new GoogleParserWaypoint("http://maps.google.com/maps/api/directions/json?origin=38.5,-120.2"
					+ "&destination=43.252,-126.453&waypoints=40.7,-120.95&sensor=true&mode=driving").parse();
		} finally {
			proxy.stop();
		}

		assertEquals(3, route.getPoints().size());
		assertArrayEquals(new double[] { 38.5, -120.2 }, route.getPoints().get(0), 1e-9);
		assertArrayEquals(new double[] { 40.7, -120.95 }, route.getPoints().get(1), 1e-9);
		assertArrayEquals(new double[] { 43.252, -126.453 }, route.getPoints().get(2), 1e-9);
		assertEquals(38.5, route.getMinLatitude(), 0);
		assertEquals(43.252, route.getMaxLatitude(), 0);
		assertEquals(-126.453, route.getMinLongtitude(), 0);
		assertEquals(-120.2, route.getMaxLongtitude(), 0);
	}
}
