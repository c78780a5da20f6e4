package it.codegen.mobile.dialogtraveller.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;

public class GetJasonTest {

	private TestProxy proxy;
	private String method, uri, body;

	private void serve(final int status, final String reply) throws IOException {
		proxy = new TestProxy(new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				method = exchange.getRequestMethod();
				uri = exchange.getRequestURI().toString();
				body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
				byte[] bytes = reply.getBytes("UTF-8");
				exchange.sendResponseHeaders(status, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
	}

	@After
	public void tearDown() {
		proxy.stop();
	}

	@Test(expected = IOException.class)
	public void aReplyOtherThan200Throws() throws Exception {
		serve(502, "{\"status\":\"Success\"}");
		new GetJason().getRemoteString(Constants.BASE_URL + "GetTax?data={\"hotel\":1}");
	}

	@Test
	public void getUserDataPostsTheFormToTheUserService() throws Exception {
		serve(200, "{\"status\":\"success\"}");
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("type", "login");
		fields.put("data", "{\"username\":\"ann lee\",\"password\":\"a&b=c\"}");

		assertEquals("{\"status\":\"success\"}", new GetJason().getUserData(fields));
		assertEquals("POST", method);
		assertEquals("http://api.example/DBService", uri);
		Map<String, String> sent = new HashMap<String, String>();
		for (String pair : body.split("&"))
			sent.put(URLDecoder.decode(pair.split("=")[0], "UTF-8"), URLDecoder.decode(pair.split("=")[1], "UTF-8"));
		assertEquals(fields, sent);
	}
}
