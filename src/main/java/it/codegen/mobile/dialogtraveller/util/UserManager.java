/*
 * Keeps one logged-in User in a static cache, loading it lazily from a private app file through
 * Java serialization and writing it back there. Server calls build a field map holding an
 * operation type and the Gson-encoded user, pass it to GetJason.getUserData, and read the JSON
 * reply's "status" and "data" keys. A successful login replaces the cache, resets the itinerary
 * and booking managers' modified and updated flags to false, and saves the user locally. Logout
 * clears the cache and overwrites the file with a serialized null.
 */
package it.codegen.mobile.dialogtraveller.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.codegen.mobile.dialogtraveller.objects.User;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
	public static final String RESPONSE_STATUS = "status";
	public static final String RESPONSE_DATA = "data";
	public static final String RESPONSE_STATE_SUCESS = "success";
	public static final String RESPONSE_STATE_ERROR = "error";

	/**
	 * Shared by every caller; null means not yet loaded or logged out, and getUser reads the file
	 * only while it is null.
	 */
	private static User user;

	private static String USER_FILE = "user";
	private static String USERNAME = "username";
	private static String PASSWORD = "password";

	/**
	 * If the file is missing or unreadable, user stays null and this returns null; after logout
	 * the file holds a serialized null, which also reads back as null.
	 */
	public static User getUser(Context context) {
		if (user == null)
			loadUserLocal(context);
		return user;
	}

	public static void setUser(User value) {
		user = value;
	}

	/**
	 * Any failure, including the file not existing yet, is only printed; getUser ignores the
	 * result.
	 */
	private static boolean loadUserLocal(Context context) {
		boolean ret = false;
		try {
			FileInputStream fis = context.openFileInput(USER_FILE);
			ObjectInputStream ois = new ObjectInputStream(fis);
			user = (User) ois.readObject();
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static boolean localLogout(Context context) {
		user = null;
		// Forcing the write while user is null overwrites the stored account, so a later getUser
		// cannot reload it.
		return (saveUserLocal(context, true));
	}

	/**
	 * Without force, only a user with a non-empty username is written; a username of "" or a null
	 * user returns false and leaves the file as it was.
	 */
	public static boolean saveUserLocal(Context context, boolean force) {
		boolean result = false;
		if (force
				|| (user != null && user.getUsername() != null && user
						.getUsername().length() > 0)) {

			try {
				// MODE_PRIVATE replaces any earlier content of the file.
				FileOutputStream fos = context.openFileOutput(USER_FILE,
						Context.MODE_PRIVATE);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(user);
				oos.close();
				fos.close();
				result = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static boolean saveUserOnline() {
		return false;
	}

	// Returns 0 on success, 1 if the server rejects the login, -1 on any other error
	public static int loadUserOnline(Context context, User user) {
		int ret = -1;
		GetJason j = new GetJason();
		JSONObject jj;
		Map<String, String> fields = new HashMap();
		fields.put(Constants.TYPE, "login");
		fields.put(Constants.DATA, toJson(user));
		try {
			String toDecode = j.getUserData(fields);
			// Any non-JSON reply throws JSONException, which is caught below and leaves ret at -1.
			JSONObject jsub = new JSONObject(toDecode);
			if (jsub.has(RESPONSE_STATUS)
					&& (jsub.getString(RESPONSE_STATUS)
							.equalsIgnoreCase(RESPONSE_STATE_SUCESS))) {
				// "data" holds the full user object; it is turned back into a string so Gson can
				// decode it as a User.
				jj = jsub.getJSONObject(RESPONSE_DATA);

				// file json ok
				user = UserManager.fromJson(jj.toString());
				UserManager.setUser(user);
				MultipleItineraryManager.setModified(context, false);
				MultipleItineraryManager.setUpdated(context, false);
				BookingsManager.setModified(context, false);
				BookingsManager.setUpdated(context, false);
				// Saved without force, so a returned user with no username is kept only in memory.
				UserManager.saveUserLocal(context, false);

				// fromJson returns null on a parse failure, so a success status can still give -1.
				if (user != null)
					ret = 0;
				else
					ret = -1;
			} else {
				// A reply with no status, or any status other than success, gives 1.
				ret = 1;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * The passed user gets the server's id and becomes the cached user; the result is 0 on success
	 * with a non-negative id, the numeric "data" value otherwise (for example error with data 2
	 * returns 2), and -1 for a missing or unknown status or any caught exception.
	 */
	public static int doUserOnline(Context context, User user, String operation) {
		int ret = -1;
		GetJason j = new GetJason();
		Map<String, String> fields = new HashMap();
		fields.put(Constants.TYPE, operation);
		fields.put(Constants.DATA, UserManager.toJson(user));

		try {
			String toDecode = j.getUserData(fields);
			JSONObject jsub = new JSONObject(toDecode);
			if (jsub.has(RESPONSE_STATUS)) {
				if (jsub.getString(RESPONSE_STATUS).equalsIgnoreCase(
						RESPONSE_STATE_SUCESS)) {
					long userId = jsub.getLong(RESPONSE_DATA);
					if (userId >= 0) {
						user.setUserId(userId);
						UserManager.setUser(user);
						UserManager.saveUserLocal(context, false);
						ret = 0;
					} else
						ret = (int) userId;
				} else if (jsub.getString(RESPONSE_STATUS).equalsIgnoreCase(
						RESPONSE_STATE_ERROR)) {
					long userId = jsub.getLong(RESPONSE_DATA);
					ret = (int) userId;
				}

			} else {
				ret = -1;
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

		return ret;
	}

	/**
	 * Returns the boolean "data" value on success; every other reply or exception gives false.
	 */
	public static boolean doUserUpdateOnline(Context context, User user,
			String operation) {
		boolean ret = false;
		GetJason j = new GetJason();
		Map<String, String> fields = new HashMap();
		fields.put(Constants.TYPE, operation);
		fields.put(Constants.DATA, toJson(user));

		try {
			String toDecode = j.getUserData(fields);
			JSONObject jsub = new JSONObject(toDecode);
			if (jsub.has(RESPONSE_STATUS)) {
				if (jsub.getString(RESPONSE_STATUS).equalsIgnoreCase(
						RESPONSE_STATE_SUCESS)) {
					ret = jsub.getBoolean(RESPONSE_DATA);

				} else if (jsub.getString(RESPONSE_STATUS).equalsIgnoreCase(
						RESPONSE_STATE_ERROR)) {
					// Reading it only requires a number; a non-numeric value throws JSONException,
					// which is caught, and ret stays false.
					jsub.getLong(RESPONSE_DATA);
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

		return ret;
	}

	/**
	 * Sends the cached user's username and password; the reply is parsed but not inspected, and 0
	 * is returned whatever happens.
	 */
	public static int logoutUserOnline(Context context) {
		int ret = 0;
		GetJason j = new GetJason();
		Map<String, String> fields = new HashMap();
		fields.put(Constants.TYPE, "logout");
		fields.put(USERNAME, user.getUsername());
		fields.put(PASSWORD, user.getPassword());
		try {
			String toDecode = j.getUserData(fields);
			new JSONObject(toDecode);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after the try, so the local account is cleared even when the request fails.
		logoutUserLocal(context);

		return ret;
	}

	private static void logoutUserLocal(Context context) {
		user = null;
		saveUserLocal(context, true);
	}

	/**
	 * Any serialization error is swallowed and null is returned.
	 */
	public static String toJson(User user) {
		Gson gson = new GsonBuilder().create();
		String ret = null;
		try {
			ret = gson.toJson(user);
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Malformed input is swallowed and yields null.
	 */
	public static User fromJson(String j) {
		Gson gson = new GsonBuilder().create();
		User user = null;
		try {
			user = gson.fromJson(j, User.class);
		} catch (Exception e) {
		}
		return user;
	}

}
