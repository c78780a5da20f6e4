package it.codegen.mobile.dialogtraveller.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's HTTP client. Each method returns the body of the reply; a reply with a status other
 * than 200, or no reply, throws an IOException. URLs may come with characters a URL can't hold
 * (spaces, quotes, braces, "|"), which are percent-encoded here.
 */
public class GetJason {

	public String GetJason(String url) throws IOException, URISyntaxException {
		return getRemoteString(url);
	}

	public String getRemoteString(String url) throws IOException, URISyntaxException {
		return getRemoteString(url, Constants.SOCKET_TIMEOUT);
	}

	public String getRemoteString(String url, int timeout) throws IOException, URISyntaxException {
		return read(open(url, timeout));
	}

	/**
	 * Sends a user-service operation (the form field "type") to BASE_URL + USER_SERVICE_NEW.
	 * USER_SERVICE_NEW ("DBService") is the one used, not the older USER_SERVICE ("UserLogin"):
	 * every operation sent here (login, user lookup, create and update, logout, itinerary and
	 * booking sync) is a DB operation on users, itineraries and bookings.
	 */
	public String getUserData(Map<String, String> params) throws IOException, URISyntaxException {
		return doPostData(Constants.BASE_URL + Constants.USER_SERVICE_NEW, params);
	}

	/**
	 * POSTs the map as form fields (UTF-8) to the URL.
	 */
	public String doPostData(String url, Map<String, String> params) throws IOException, URISyntaxException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> field : params.entrySet()) {
			if (form.length() > 0)
				form.append('&');
			form.append(encode(field.getKey())).append('=').append(encode(field.getValue()));
		}
		HttpURLConnection con = open(url, Constants.SOCKET_TIMEOUT);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = con.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		return read(con);
	}

	/**
	 * Reports a redeemed offer (with the SIM, subscriber, generated code and offer name and the
	 * phone's current time) to the offer service.
	 */
	public String doOfferData(String simNo, String imsi, String code, String offer) throws IOException, URISyntaxException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put(Constants.WORKSHEET_SIMNO, simNo);
		params.put(Constants.WORKSHEET_IMSI, imsi);
		params.put(Constants.WORKSHEET_CODE, code);
		params.put(Constants.WORKSHEET_OFFER, offer);
		params.put(Constants.WORKSHEET_TIME, String.valueOf(System.currentTimeMillis()));
		return doPostData(Constants.BASE_URL + Constants.DIALOG_OFFER_SERVICE, params);
	}

	private HttpURLConnection open(String url, int timeout) throws IOException, URISyntaxException {
		StringBuilder quoted = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == ' ')
				quoted.append("%20");
			else if (c > 127 || "\"<>\\^`{|}".indexOf(c) >= 0)
				quoted.append(encode(String.valueOf(c)));
			else
				quoted.append(c);
		}
		HttpURLConnection con = (HttpURLConnection) new URI(quoted.toString()).toURL().openConnection();
		con.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
		con.setReadTimeout(timeout);
		return con;
	}

	private String read(HttpURLConnection con) throws IOException {
		try {
			int status = con.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + status + " from " + con.getURL());
			Reader in = new InputStreamReader(con.getInputStream(), "UTF-8");
			StringBuilder body = new StringBuilder();
			char[] buffer = new char[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				body.append(buffer, 0, n);
			in.close();
			return body.toString();
		} finally {
			con.disconnect();
		}
	}

	/**
	 * A null value is sent as an empty field.
	 */
	private static String encode(String value) throws UnsupportedEncodingException {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}
}
