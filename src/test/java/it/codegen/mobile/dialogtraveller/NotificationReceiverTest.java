/*
 * Drives the daily trip reminder end to end under Robolectric. It sets the reminder-time
 * preference to the current hour and plans two days with the shared test steps, then checks the
 * alarm that AlarmManager holds. It replays that alarm's saved intent through NotificationReceiver
 * with the in-memory day list cleared, and expects a notification whose tap opens
 * ItineraryPlanner. With a plan that leaves out today, the same intent must post nothing. After
 * the alarm is cancelled and a boot broadcast arrives, a daily 7:00 alarm must again point at
 * NotificationReceiver.
 */
package it.codegen.mobile.dialogtraveller;

import static it.codegen.mobile.dialogtraveller.ItineraryTestSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import it.codegen.mobile.dialogtraveller.util.ItineraryManager;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

	@Test
	public void remindsOnAPlannedDayAndOpensThePlanner() throws Exception {
		// start comes from the statically imported ItineraryTestSteps and runs before any
		// preference or plan is set.
		start();
		Application app = RuntimeEnvironment.getApplication();
		// the reminder time is this hour, already begun: the first reminder is tomorrow's
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// "%02d:00" pads the hour, so hour 9 is stored as "09:00".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("remaindertime", String.format("%02d:00", hour)).commit();
		// Planning is what schedules the alarm read just below.
		plan(2, 0); // today and tomorrow
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The hour has already begun, so the expected trigger is tomorrow at that hour on the dot:
		// at 14:35 it is tomorrow 14:00:00.000.
		assertEquals(at(hour, 1), alarm.triggerAtTime);
		// 24 * 3600 * 1000 = 86,400,000 ms, so the alarm repeats daily.
		assertEquals(24 * 3600 * 1000, alarm.interval);

		// the alarm goes off in a process with no plan in memory
		ItineraryManager.INSTANCE.clearDayList();
		// The pending intent's saved intent is exactly what the alarm would deliver, so replaying
		// it tests the real wiring.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		new NotificationReceiver().onReceive(app, fired);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = shadowOf(notifications).getNotification(1593);
		assertEquals(app.getString(R.string.notification_title), note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.notification_content), note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(ItineraryPlanner.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());

		// no day of the plan is today: no reminder
		notifications.cancelAll();
		// The same fired intent is reused, so only the plan differs from the first delivery.
		plan(2, 3);
		new NotificationReceiver().onReceive(app, fired);
		// cancelAll above removed the first notification, so a null here shows that nothing new
		// was posted.
		assertNull(shadowOf(notifications).getNotification(1593));

		// after a boot: today at 7:00, every day
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		alarm = alarms.getNextScheduledAlarm();
		// Dividing by 60000 compares whole minutes only, so seconds or milliseconds in the trigger
		// time do not fail the check.
		assertEquals(at(7, 0) / 60000, alarm.triggerAtTime / 60000);
		assertEquals(24 * 3600 * 1000, alarm.interval);
		assertEquals(NotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	/**
	 * Returns epoch milliseconds for the given hour, inDays from today in the default time zone,
	 * with minutes, seconds and milliseconds zeroed.
	 */
	private static long at(int hour, int inDays) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, inDays);
		day.set(Calendar.HOUR_OF_DAY, hour);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTimeInMillis();
	}
}
