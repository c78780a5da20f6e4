/*
 * Fetches suggestions for typed text in the background and delivers them as parallel name and code
 * arrays to a city list or a country list on the UI thread. The type given at construction goes
 * into the lookup URL and also picks which update method gets the result.
 */
package it.codegen.mobile.dialogtraveller.util;

import android.os.AsyncTask;

import it.codegen.mobile.dialogtraveller.view.UserDataInterface;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartKeyLoaderTask extends AsyncTask<String, Integer, JSONArray>{
	private UserDataInterface bookingActivity;
	private GetJason loader;
	private String type;
	
	public SmartKeyLoaderTask(UserDataInterface activity, String type) {
		loader = new GetJason();
		bookingActivity = activity;
		this.type = type;
	}
	
	@Override
	protected JSONArray doInBackground(String... arg0) {
		// Stays an empty array when the reply is two characters or fewer or when anything fails,
		// so onPostExecute then sends empty lists.
		JSONArray result = new JSONArray();
		String url = Constants.SMART_KEY_BASE_URL + URLEncoder.encode(arg0[0]) + "&type=" + type;
		
		try {
			String response = loader.getRemoteString(url);
			if(response.length() > 2) {
				String jsonString = response.toString().trim().substring(1, response.toString().length()-1);
				JSONObject object = new JSONObject(jsonString);
				JSONArray list = object.getJSONArray("items");
				if(list != null) result = list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(JSONArray result) {
		try {
			String[] names = new String[result.length()];
			String[] codes = new String[result.length()];
			for(int i=0; i<result.length(); i++){
				JSONObject entry = result.getJSONObject(i);
				names[i] = entry.getString("name");
				codes[i] = entry.getString("code");
			}
		
			// type is compared by reference, so the constant itself must be passed in; any other
			// value sends no update at all.
			if(type == Constants.SMART_KEY_TYPE_CITY){
				bookingActivity.updateCityList(names, codes);
			}else if(type == Constants.SMART_KEY_TYPE_COUNTRY) {
				bookingActivity.updateCountryList(names, codes);
			}
		} catch (Exception e) {
			// One malformed entry discards every entry already parsed, and the view gets empty
			// arrays instead.
			e.printStackTrace();
			String[] names = new String[0];
			String[] codes = new String[0];
		
			if(type == Constants.SMART_KEY_TYPE_CITY){
				bookingActivity.updateCityList(names, codes);
			}else if(type == Constants.SMART_KEY_TYPE_COUNTRY) {
				bookingActivity.updateCountryList(names, codes);
			}
		}
		super.onPostExecute(result);
	}
}
