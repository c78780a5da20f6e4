package it.codegen.mobile.dialogtraveller.music.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.Test;

public class IcyStreamMetaTest {

	@Test
	public void readsArtistAndTitleFromTheFirstMetadataBlock() throws Exception {
		// An ICY stream: metadata every 8 audio bytes, and only for a client that asks for it.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/stream", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				boolean meta = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
				if (meta)
					exchange.getResponseHeaders().add("icy-metaint", "8");
				exchange.sendResponseHeaders(200, 0);
				OutputStream out = exchange.getResponseBody();
				out.write(new byte[8]);
				if (meta) {
					byte[] block = new byte[48];
					byte[] text = "StreamTitle='Bathiya - Sandawathi';StreamUrl='';".getBytes("UTF-8");
					System.arraycopy(text, 0, block, 0, text.length);
					out.write(block.length / 16);
					out.write(block);
				}
				out.write(new byte[64]);
				out.close();
			}
		});
		server.start();
		IcyStreamMeta streamMeta = new IcyStreamMeta(new URL("http://localhost:" + server.getAddress().getPort() + "/stream"));
		try {
			streamMeta.refreshMeta();
		} finally {
			server.stop(0);
		}

		assertEquals("Sandawathi", streamMeta.getTitleV2());
		assertEquals("Bathiya", streamMeta.getDescriptionV2());
	}
}
