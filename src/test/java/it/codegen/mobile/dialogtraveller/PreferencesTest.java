/*
 * Checks the preference screen against what it stores and against the parts of the app that read
 * it. The first test reads the defaults written when the screen opens, then moves the reminder
 * time and switches the reminder off, checking the alarm it schedules and cancels. The second test
 * turns settings off and checks what the weather screen, the alert service and the itinerary
 * planner then do. Both tests find a preference's row through position and tap it in the screen's
 * own ListView, as a user would.
 */
package it.codegen.mobile.dialogtraveller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.util.AlertManager;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@SuppressWarnings("deprecation")
	@Test
	public void keepsSettingsAndMovesTheReminder() {
		// setup() runs the activity through create, start and resume. The asserts that follow read
		// stored values with fallbacks opposite to the expected ones, so they pass only if opening
		// the screen wrote the defaults.
		Preferences activity = Robolectric.buildActivity(Preferences.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertTrue(prefs.getBoolean("tempuint", false));
		assertTrue(prefs.getBoolean("locationnotifications", false));
		assertEquals("500", prefs.getString("locationradius", null));
		assertTrue(prefs.getBoolean("remaildernotifications", false));
		assertEquals("07:00", prefs.getString("remaindertime", null));

		// pick 09:00 in the reminder time list
		ListView list = activity.getListView();
		ListPreference time = (ListPreference) activity.findPreference("remaindertime");
		// Tapping the row opens the preference's choice dialog; the looper is idled before and
		// after the pick so the dialog and the change it posts have run before the stored value is
		// read.
		list.performItemClick(null, position(list, time), 0);
		ListView choices = ((AlertDialog) time.getDialog()).getListView();
		shadowOf(Looper.getMainLooper()).idle();
		// Index 4 is the fifth entry of the dialog's list, which the next assert ties to 09:00, so
		// reordering the entries breaks this step.
		shadowOf(choices).performItemClick(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("09:00", prefs.getString("remaindertime", null));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		// Only the hour is checked, so the test holds whatever day the alarm falls on.
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
		// 24 * 3600 * 1000 = 86,400,000 ms: the alarm repeats once a day.
		assertEquals(24 * 3600 * 1000, alarm.interval);
		// The alarm's PendingIntent must target NotificationReceiver.
		assertEquals(NotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// turning the reminder off cancels it
		list.performItemClick(null, position(list, activity.findPreference("remaildernotifications")), 0);
		// A tap toggles the stored flag; it was true by default, so it now reads false.
		assertEquals(false, prefs.getBoolean("remaildernotifications", true));
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void changedSettingsReachTheirReaders() throws Exception {
		// The backend server answers as the app's proxy, the networks report connected, and the
		// location fix's geocoder names LK, so the weather screen can load.
		TestSupport.server();
		TestSupport.setNetworks(true);
		Screens.fix(7.2936, 80.6413, "LK");
		Preferences activity = Robolectric.buildActivity(Preferences.class).setup().get();
		ListView list = activity.getListView();

		// Fahrenheit for the weather
		list.performItemClick(null, position(list, activity.findPreference("tempuint")), 0);
		final WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class).setup().get();
		// waitForText runs the main looper until the loaded values are visible.
		Screens.waitForText(weather.findViewById(R.id.weather_container), "Min 68°F");
		assertEquals("82", ((TextView) weather.findViewById(R.id.weather_current_temp)).getText().toString());

		// no location notifications: the alert service is not started
		list.performItemClick(null, position(list, activity.findPreference("locationnotifications")), 0);
		// With location notifications off, the call must start no service.
		AlertManager.startAlertService(activity);
		assertNull(shadowOf(activity.getApplication()).getNextStartedService());

		// no reminder: the planner sets none when it opens
		list.performItemClick(null, position(list, activity.findPreference("remaildernotifications")), 0);
		// The planner opens with every permission the manifest asks for; the assert then checks it
		// scheduled no alarm.
		TestSupport.grantPermissions();
		Robolectric.buildActivity(ItineraryPlanner.class).setup();
		assertEquals(0, shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	/**
	 * Matches by reference, so the preference must be the instance the activity's adapter holds;
	 * returns -1 when no row holds it.
	 */
	private int position(ListView list, Preference preference) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference)
				return i;
		return -1;
	}
}
