package it.codegen.mobile.dialogtraveller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import it.codegen.mobile.dialogtraveller.util.Constants;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The settings screen, over the default SharedPreferences: temperature unit ("tempuint"), location
 * alerts ("locationnotifications", "locationradius") and the daily itinerary reminder
 * ("remaildernotifications", "remaindertime"). Defaults are those the readers assume.
 */
public class Preferences extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	/**
	 * ItineraryPlanner sets the daily reminder alarm when it opens; a change here moves or cancels
	 * that alarm at once. The other settings are read each time their readers start.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (!key.equals("remaildernotifications") && !key.equals("remaindertime"))
			return;
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, NotificationReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
		if (prefs.getBoolean("remaildernotifications", true)) {
			// At the chosen "HH:mm", today or tomorrow when it has passed today, then every 24
			// hours, as ItineraryPlanner schedules it.
			String[] time = prefs.getString("remaindertime", "07:00").split(":");
			Calendar calendar = new GregorianCalendar();
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
			calendar.set(Calendar.MINUTE, Integer.parseInt(time[1]));
			calendar.set(Calendar.SECOND, 0);
			if (calendar.getTimeInMillis() < System.currentTimeMillis())
				calendar.add(Calendar.DATE, 1);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
					Constants.ITINERARY_CHECK_WAKEUP_TIME, pendingIntent);
		}
	}
}
