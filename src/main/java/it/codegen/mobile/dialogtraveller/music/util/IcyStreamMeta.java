package it.codegen.mobile.dialogtraveller.music.util;

import it.codegen.mobile.dialogtraveller.util.Constants;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads what a Shoutcast/Icecast (ICY) stream is playing. The stream is asked for in-band metadata
 * ("Icy-MetaData: 1"); the server then sends icy-metaint audio bytes, a length byte (times 16) and
 * a metadata block holding StreamTitle='Artist - Title';. Only that first block is read.
 */
public class IcyStreamMeta {

	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

	private URL streamUrl;
	private String streamTitle;

	public IcyStreamMeta(URL streamUrl) {
		this.streamUrl = streamUrl;
	}

	public void refreshMeta() throws IOException {
		HttpURLConnection con = (HttpURLConnection) streamUrl.openConnection();
		con.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
		con.setReadTimeout(Constants.SOCKET_TIMEOUT);
		con.setRequestProperty("Icy-MetaData", "1");
		try {
			DataInputStream in = new DataInputStream(con.getInputStream());
			int metaInt = con.getHeaderFieldInt("icy-metaint", -1);
			if (metaInt < 0)
				throw new IOException("The stream sends no metadata: " + streamUrl);
			in.readFully(new byte[metaInt]);
			byte[] block = new byte[in.readUnsignedByte() * 16];
			in.readFully(block);
			Matcher matcher = STREAM_TITLE.matcher(new String(block, "UTF-8"));
			streamTitle = matcher.find() ? matcher.group(1) : "";
		} finally {
			con.disconnect();
		}
	}

	/**
	 * The title part of StreamTitle (all of it when it has no " - "); null before a read.
	 */
	public String getTitleV2() {
		if (streamTitle == null)
			return null;
		int dash = streamTitle.indexOf(" - ");
		return (dash < 0 ? streamTitle : streamTitle.substring(dash + 3)).trim();
	}

	/**
	 * The artist part of StreamTitle ("" when it has no " - "); null before a read.
	 */
	public String getDescriptionV2() {
		if (streamTitle == null)
			return null;
		int dash = streamTitle.indexOf(" - ");
		return dash < 0 ? "" : streamTitle.substring(0, dash).trim();
	}
}
