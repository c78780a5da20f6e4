/*
 * Keeps the user's booking ids as one comma-separated string in default preferences and syncs it
 * with the server. loadBoookingsOnline fetches the server's list and replaces the local string.
 * saveBookingsOnline sends the local string and stores what the server returns. The add, remove
 * and clear methods edit the local copy by splitting and rejoining that string, and two preference
 * flags record update and modification state.
 */
package it.codegen.mobile.dialogtraveller.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.codegen.mobile.dialogtraveller.objects.User;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingsManager {

	public static final String REQUEST_USER_ID = "id";
	private static final String BOOKING_ID = "bookingids";

	private static String TYPE = "type";

	public static boolean isUpdated(Context context) {
		return UserPreferenceManager.getPref(context,
				UserPreferenceManager.BOOKING_IS_UPDATED, false);
	}

	public static void setUpdated(Context context, boolean isUpdated) {
		UserPreferenceManager.setPref(context,
				UserPreferenceManager.BOOKING_IS_UPDATED, isUpdated);
	}

	public static boolean isModified(Context context) {
		return UserPreferenceManager.getPref(context,
				UserPreferenceManager.BOOKING_IS_MODIFIED, false);
	}

	public static void setModified(Context context, boolean isModified) {
		UserPreferenceManager.setPref(context,
				UserPreferenceManager.BOOKING_IS_MODIFIED, isModified);
	}

	/**
	 * Returns true only when the response has status "success"; network, URI or JSON errors and an
	 * "error" status all return false and leave the stored ids as they were. On success the "data"
	 * string replaces the local ids.
	 */
	public static boolean loadBoookingsOnline(User user, Context context) {
		boolean isSuccess = false;
		long id = user.getUserId();
		GetJason getJason = new GetJason();
		Map<String, String> params = new HashMap<String, String>();
		params.put(TYPE, "get_booking_all");
		params.put(BookingsManager.REQUEST_USER_ID, String.valueOf(id));
		try {
			String jsonString = getJason.getUserData(params);
			JSONObject jsonObject = new JSONObject(jsonString);
			if (jsonObject.has("status")) {
				if (jsonObject.getString("status")
						.equalsIgnoreCase("success")) {
					String responseString = jsonObject
							.getString("data");
					if (responseString != null) {
						setBoookingIdsToPref(responseString, context);
					}
					isSuccess = true;
				} else if (jsonObject.getString("status")
						.equalsIgnoreCase("error")) {

				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Sends the current comma-separated ids as the data parameter with type update_booking_all; a
	 * successful reply's data then overwrites the local ids, so the server's version is what
	 * remains.
	 */
	public static boolean saveBookingsOnline(User user, Context context) {
		boolean isSuccess = false;
		long id = user.getUserId();
		String dataString = getBoookingIdsFromPref(context);
		GetJason getJason = new GetJason();
		Map<String, String> params = new HashMap<String, String>();
		params.put(TYPE, "update_booking_all");
		params.put(BookingsManager.REQUEST_USER_ID, String.valueOf(id));
		params.put(Constants.DATA, dataString);
		try {
			String jsonString = getJason.getUserData(params);
			JSONObject jsonObject = new JSONObject(jsonString);
			if (jsonObject.has("status")) {
				if (jsonObject.getString("status")
						.equalsIgnoreCase("success")) {
					String responseString = jsonObject
							.getString("data");
					if (responseString != null) {
						setBoookingIdsToPref(responseString, context);
					}
					isSuccess = true;
				} else if (jsonObject.getString("status")
						.equalsIgnoreCase("error")) {

				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Duplicates are skipped, e.g. adding 42 to "7,42" keeps "7,42"; the string is written back in
	 * either case.
	 */
	public static void addBookingId(Context context, long bookingId) {
		String id = String.valueOf(bookingId);
		List<String> bookingIds = getBookingIds(context);
		if (!bookingIds.contains(id)) {
			bookingIds.add(id);
		}
		setBookingIds(context, bookingIds);
	}

	/**
	 * Writes back only when the id was present; remove(Object) drops the first equal string.
	 */
	public static void removeBookingId(Context context, long bookingId) {
		String id = String.valueOf(bookingId);
		List<String> bookingIds = getBookingIds(context);
		if (bookingIds.contains(id)) {
			bookingIds.remove(id);
			setBookingIds(context, bookingIds);
		}

	}

	public static void clearBookingIds(Context context) {
		setBoookingIdsToPref("", context);
	}

	/**
	 * Empty segments are dropped, so "" gives an empty list and "7,,9" gives [7, 9]; the result is
	 * a new mutable list.
	 */
	public static List<String> getBookingIds(Context context) {
		List<String> ids = new ArrayList<String>();
		String strIds = getBoookingIdsFromPref(context);
		String splits[] = strIds.split(",");
		for (int i = 0; i < splits.length; i++) {
			if (splits[i].length() > 0) {
				ids.add(splits[i]);
			}
		}
		return ids;
	}

	/**
	 * Joins with no trailing comma, e.g. [7, 9] becomes "7,9"; an empty list stores "".
	 */
	private static void setBookingIds(Context context, List<String> bookingIds) {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < bookingIds.size(); i++) {
			String id = bookingIds.get(i);
			stringBuilder.append(id);
			if (i != bookingIds.size() - 1) {
				stringBuilder.append(",");
			}
		}
		setBoookingIdsToPref(stringBuilder.toString(), context);
	}

	private static String getBoookingIdsFromPref(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Empty string when nothing is stored, which getBookingIds turns into an empty list.
		return prefs.getString(BOOKING_ID, "");
	}

	private static void setBoookingIdsToPref(String data, Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(BOOKING_ID, data);
		editor.commit();
	}
}
