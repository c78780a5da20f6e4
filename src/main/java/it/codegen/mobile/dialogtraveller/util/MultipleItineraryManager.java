/*
 * Keeps the user's itineraries in one static list. The list is filled lazily from a private app
 * file written with Java object serialization, and kept in step with a server through GetJason
 * posts whose data field is Gson JSON. Two boolean preferences, updated and modified, are stored
 * apart from the list. getItineraries always returns a non-null list, addItinerary and
 * removeItinerary change that same list in place, and saveItinerariesLocal writes it back to the
 * file. loadItinerariesOnline refills the list from the server and saves it, and
 * saveItinerariesOnline stamps each itinerary with the user id before posting.
 */
package it.codegen.mobile.dialogtraveller.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import it.codegen.mobile.dialogtraveller.objects.Itinerary;
import it.codegen.mobile.dialogtraveller.objects.User;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleItineraryManager {
	
		/**
		 * Shared by all callers and filled on first use by getItineraries; it is not synchronized.
		 */
		private static List<Itinerary> itineraries;
		/**
		 * File name inside the app's private storage, used by both saveItinerariesLocal and
		 * loadItinerariesLocal.
		 */
		private static String ITINERARY_FILE = "itineraries";
		private static final String RESPONSE_DATA = "data";
		private static final String RESPONSE_STATUS = "status";
		private static final String RESPONSE_STATE_SUCESS = "success";
		private static final String RESPONSE_STATE_ERROR = "error";
		private static String TYPE = "type";
		
	

		
		
		/**
		 * The flag defaults to false when it was never stored.
		 */
		public static boolean isUpdated(Context context) {
			boolean updated = UserPreferenceManager.getPref(context,
					UserPreferenceManager.ITINERARY_IS_UPDATED, false);
			return updated;
		}

		public static void setUpdated(Context context, boolean updated) {
			UserPreferenceManager.setPref(context,
					UserPreferenceManager.ITINERARY_IS_UPDATED, updated);
		}
		
		public static boolean isModified(Context context) {
			boolean updated = UserPreferenceManager.getPref(context,
					UserPreferenceManager.ITINERARY_IS_MODIFIED, false);
			return updated;
		}

		public static void setModified(Context context, boolean updated) {
			UserPreferenceManager.setPref(context,
					UserPreferenceManager.ITINERARY_IS_MODIFIED, updated);
		}


		/**
		 * If the file is missing or unreadable, or holds null, a new empty list is used. That
		 * empty list is not written to the file until saveItinerariesLocal is called.
		 */
		public static List<Itinerary> getItineraries(Context context) {
			if (itineraries == null ) {
				loadItinerariesLocal(context);
			}
			if(itineraries == null)
			itineraries = new ArrayList<Itinerary>();
			return itineraries;
		}

		/**
		 * Takes the list directly from the stored User's itineraries, and returns false when there
		 * is no user.
		 */
		private static boolean loadItineraries(Context context) {
			User user = UserManager.getUser(context);
			if (user != null) {
				

				itineraries = user.getItineraries();

				return true;
			}
			return false;
		}
		
		

		/**
		 * Forcing the save writes null to the file, so the next getItineraries reads null and
		 * starts a fresh empty list.
		 */
		public static void clearItineraries(Context context) {
			itineraries = null;
			saveItinerariesLocal(context, true);
		}

		/**
		 * Without force, a null or empty list is not written, so the previous file contents stay.
		 * It returns true only when the write completes.
		 */
		public static boolean saveItinerariesLocal(Context context, boolean force) {
			if (force || (itineraries != null && itineraries.size() > 0)) {
				FileOutputStream fos;
				try {
					// MODE_PRIVATE replaces the whole file on each save.
					fos = context.openFileOutput(ITINERARY_FILE, Context.MODE_PRIVATE);
					ObjectOutputStream os = new ObjectOutputStream(fos);
					os.writeObject(itineraries);

					os.close();
					fos.close();

					return true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return false;

		}

		private static boolean loadItinerariesLocal(Context context) {
			try {

				FileInputStream fis = context.openFileInput(ITINERARY_FILE);
				ObjectInputStream is = new ObjectInputStream(fis);
				// Any failure, such as a missing file or a class that no longer matches, is caught
				// below and leaves the static field unchanged.
				itineraries = (List<Itinerary>) is.readObject();

				return true;

			} catch (Exception e) {
				
				e.printStackTrace();
				return false;
			}

		}
		
		
		/**
		 * Posts the user as JSON with type get_itinerary_all. It returns true only on a "success"
		 * status whose data array parses. The static list is cleared and refilled in place, so
		 * lists already handed out by getItineraries see the new contents.
		 */
		public static boolean loadItinerariesOnline(Context context, User user)
		{
			GetJason getjson = new GetJason();
			
			Map<String, String> postparams = new HashMap<String,String>();
			postparams.put(TYPE, "get_itinerary_all");
			
			
			String data = toJson(user);
			
			
			postparams.put(Constants.DATA, data);
			String getResponse;
			try {
				getResponse = getjson.getUserData(postparams);
				JSONObject response = new JSONObject(getResponse);
				if(response.has(RESPONSE_STATUS))
				{
					if(response.getString(RESPONSE_STATUS).equalsIgnoreCase(RESPONSE_STATE_SUCESS))
					{
						JSONArray jArray = response.getJSONArray(RESPONSE_DATA);
						List<Itinerary> list = fromJsonList( jArray.toString() );
						if(list != null){
							itineraries.clear();
							itineraries.addAll(list);
							for(Itinerary i: itineraries)
							{
								// Each itinerary built by Gson gets initFields called on it before
								// the list is saved locally.
								i.initFields();
							}
							saveItinerariesLocal(context, true);
							return true;
						}
					} else if (response.getString(RESPONSE_STATUS).equalsIgnoreCase(RESPONSE_STATE_ERROR))
					{
						return false;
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
			return false;
			
		}
		
		/**
		 * Sets the user id on every itinerary, using -1 when user is null. An empty list returns
		 * true without any network call.
		 */
		public static boolean saveItinerariesOnline(List<Itinerary> list, User user )
		{
			long userId = -1;
			if(user != null)
			userId = user.getUserId();
			
			for(Itinerary intinerari : list)
			{
				intinerari.setUserId(userId);
			}
			
			if(list.size() > 0)
			{
				GetJason getjson = new GetJason();
				
				Map<String, String> postparams = new HashMap<String,String>();
				postparams.put(TYPE, "update_itinerary");
				
				
				String data = toJson(list);
				
				
				postparams.put(Constants.DATA, data);
				String getResponse;
				try {
					getResponse = getjson.getUserData(postparams);
					JSONObject response = new JSONObject(getResponse);
					if(response.has(RESPONSE_STATUS))
					{
						if(response.getString(RESPONSE_STATUS).equalsIgnoreCase(RESPONSE_STATE_SUCESS))
						{
								return true;
							
						} else if (response.getString(RESPONSE_STATUS).equalsIgnoreCase(RESPONSE_STATE_ERROR))
						{
							// On an "error" status, the server's boolean data field becomes the
							// result.
							return response.getBoolean(RESPONSE_DATA);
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
				return false;
			}
			
			
			
			return true;
		}

		public static boolean addItinerary(Context context, Itinerary itinerary) {
			return getItineraries(context).add(itinerary);
		}

		/**
		 * Removes entries that Itinerary.equals matches to the given itinerary, changing the
		 * shared list in place.
		 */
		public static void removeItinerary(Context context, Itinerary itinerary) {
			List<Itinerary> list = getItineraries(context);
			for (int i = 0; i < list.size(); i++) {
				Itinerary item = list.get(i);
				if (item.equals(itinerary)) {
					getItineraries(context).remove(i);
				}
			}

		}
		
		/**
		 * Returns null for JSON that Gson cannot map, and loadItinerariesOnline treats that as a
		 * failed load.
		 */
		public static List<Itinerary> fromJsonList(String data)
		{
			
			Gson gson = new GsonBuilder().create();
			try {
				Type listType = new TypeToken<List<Itinerary>>() { }.getType();
				List<Itinerary> itineraryList =gson.fromJson(data,  listType);
				return itineraryList;
			} catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
			
		}
		
		/**
		 * Returns null if Gson throws while serializing.
		 */
		public static String toJson(List<Itinerary> data)
		{
			Gson gson = new GsonBuilder().create();
			try {
				String json = gson.toJson(data);

				return json;
			} catch (Exception e) {
				return null;
			}
		}
		
		public static String toJson(User data)
		{
			Gson gson = new GsonBuilder().create();
			try {
				String json = gson.toJson(data);

				return json;
			} catch (Exception e) {
				return null;
			}
		}
}
