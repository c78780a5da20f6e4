package it.codegen.mobile.dialogtraveller.util;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Test helper: a local HTTP server with one handler that the JVM's HTTP proxy settings point at
 * until stop(), so the app's absolute URLs reach it.
 */
class TestProxy {

	private HttpServer server;
	private String oldHost, oldPort;

	TestProxy(HttpHandler handler) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", handler);
		server.start();
		oldHost = System.setProperty("http.proxyHost", "localhost");
		oldPort = System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	void stop() {
		restore("http.proxyHost", oldHost);
		restore("http.proxyPort", oldPort);
		server.stop(0);
	}

	private static void restore(String key, String value) {
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}
}
