/*
 * Looks up codes for a country text and a city text in the background and hands both to the given
 * activity. doInBackground runs the country lookup for arg0[0], then the city lookup for arg0[1],
 * and keeps the "code" of the first item in each reply. onPostExecute passes the two-slot array to
 * updateCodesFinal on the UI thread.
 */
package it.codegen.mobile.dialogtraveller.util;

import android.os.AsyncTask;

import it.codegen.mobile.dialogtraveller.SingleBookingActivity;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartKeyFinalizeTask extends AsyncTask<String, Integer, String[]>{
	private SingleBookingActivity bookingActivity;
	private GetJason loader;
		
	public SmartKeyFinalizeTask(SingleBookingActivity activity) {
		loader = new GetJason();
		bookingActivity = activity;
	}
	
	@Override
	protected String[] doInBackground(String... arg0) {
		String url1 = Constants.SMART_KEY_BASE_URL + URLEncoder.encode(arg0[0]) + "&type=" + Constants.SMART_KEY_TYPE_COUNTRY;
		String url2 = Constants.SMART_KEY_BASE_URL + URLEncoder.encode(arg0[1]) + "&type=" + Constants.SMART_KEY_TYPE_CITY;
		
		String[] result = new String[2];
		// One try block covers both lookups, so a failure in the country step skips the city step
		// and every unfilled slot stays null. An empty "items" array also throws, at
		// getJSONObject(0).
		JSONArray list;
		try {
			String response = loader.getRemoteString(url1);
			// The reply is taken to be wrapped in one outer character on each side; this trims
			// surrounding whitespace, then strips them before parsing. A reply of two characters
			// or fewer leaves that slot null.
			if(response.length() > 2) {
				String jsonString = response.toString().trim().substring(1, response.toString().trim().length()-1);
				JSONObject object = new JSONObject(jsonString);
				list = object.getJSONArray("items");
				if(list != null) result[0] = list.getJSONObject(0).getString("code");
			}
			
			response = loader.getRemoteString(url2);
			if(response.length() > 2) {
				String jsonString = response.toString().trim().substring(1, response.toString().trim().length()-1);
				JSONObject object = new JSONObject(jsonString);
				list = object.getJSONArray("items");
				if(list != null) result[1] = list.getJSONObject(0).getString("code");
			}
						
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(String[] result) {
		bookingActivity.updateCodesFinal(result);
		super.onPostExecute(result);
	}
}
