package it.codegen.mobile.dialogtraveller.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts this visit (kept in the "MATA" preferences) and sends the phone's number, the visit
 * count and the app version to the carrier's number service. Failures are only logged.
 */
public class NumberUploadTask extends AsyncTask<Void, Void, Void> {

	private Context context;

	public NumberUploadTask(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	protected Void doInBackground(Void... params) {
		SharedPreferences prefs = context.getSharedPreferences("MATA", 0);
		int visits = prefs.getInt(Constants.NUMBER_STORE_COUNT, 0) + 1;
		prefs.edit().putInt(Constants.NUMBER_STORE_COUNT, visits).commit();
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			Map<String, String> fields = new HashMap<String, String>();
			fields.put(Constants.NUMBER_STORE_MOBILE, telephonyManager.getLine1Number());
			fields.put(Constants.NUMBER_STORE_COUNT, String.valueOf(visits));
			fields.put(Constants.NUMBER_STORE_APPVERSION,
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			new GetJason().doPostData(Constants.BASE_URL + Constants.DIALOG_NUMBER_SERVICE, fields);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
