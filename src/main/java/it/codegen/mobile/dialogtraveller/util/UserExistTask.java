/*
 * Loads a user's account from the server while a progress dialog shows, and reports the outcome as
 * a Handler message. doInBackground serialises the given User with Gson and sends it with type
 * "loadUser". On a "success" status it stores the returned user in UserManager, clears the
 * modified and updated flags for itineraries and bookings, and saves the user locally.
 * onPostExecute dismisses the dialog and sends the result code as the message's what value.
 */
package it.codegen.mobile.dialogtraveller.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.codegen.mobile.dialogtraveller.objects.User;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class UserExistTask extends AsyncTask<User, Void, Integer> {
	ProgressDialog progressDialog;
	Handler handler;
	Context context;
	
	public UserExistTask(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	 protected void onPreExecute() {
		 super.onPreExecute();
		 progressDialog = ProgressDialog.show(context, "", "Loading...");
		 progressDialog.show();
	}
	
	@Override
	protected Integer doInBackground(User... params) {
		// The result is 0 for "success" and -1 for "error". It stays -2 when no User is given,
		// when the request or JSON parsing fails, or when the status is missing or has any other
		// value.
		int result = -2;
		JSONObject jsonObject = null;
		if(params.length >= 1){
			User user = params[0];
			GetJason jsonLoader = new GetJason();
			String response = null;
			Map<String, String> map = new HashMap<String, String>();
			map.put(Constants.TYPE, "loadUser");
			map.put(Constants.DATA, UserExistTask.toJson(user));
			
			try {
				response = jsonLoader.getUserData(map);
				jsonObject = new JSONObject(response);
				
				if(jsonObject.has("status")){
					String status = jsonObject.getString("status");
					if(status.equalsIgnoreCase("success")){
						String data = jsonObject.getString("data");
						User responseUser = fromJson(data);
						UserManager.setUser(responseUser);
						// The flags are reset and the user saved only when a context exists; the
						// loaded user is stored in UserManager either way.
						if(context != null){
							MultipleItineraryManager.setModified(context, false);
							MultipleItineraryManager.setUpdated(context, false);
							BookingsManager.setModified(context, false);
							BookingsManager.setUpdated(context, false);
							UserManager.saveUserLocal(context, false);
						}
						result = 0;
					}else if(status.equalsIgnoreCase("error")){
						result = -1;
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
		}
		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
		if(result >= 0){
			if(result == 0){
				
			}else{
				
			}
		}
		handler.sendEmptyMessage(result);
	}
	
	/**
	 * Returns null if serialisation throws.
	 */
	public static String toJson(User user){
		Gson gson = new GsonBuilder().create();
		String result = null; 
		try {
			result = gson.toJson(user);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result; 
	}
	/**
	 * Any parse failure is swallowed and yields null.
	 */
	public static User fromJson(String json){
		Gson gson = new GsonBuilder().create();
		User result = null;
		try {
			result = gson.fromJson(json, User.class);
		} catch (Exception e) {}
		return result;
	}

}
