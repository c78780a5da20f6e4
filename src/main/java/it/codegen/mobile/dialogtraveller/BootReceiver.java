/*
 * Schedules a repeating wakeup alarm that broadcasts to NotificationReceiver, first at
 * Constants.NOTIFICATION_HOUR today and then every Constants.ITINERARY_CHECK_WAKEUP_TIME
 * milliseconds.
 */
package it.codegen.mobile.dialogtraveller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.codegen.mobile.dialogtraveller.util.Constants;

import java.util.Date;
import java.util.GregorianCalendar;

public class BootReceiver extends BroadcastReceiver 
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	 		
		//	set alarm to 7 am today, repeating at the itinerary check interval
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(new Date());
		
		Date now = cal.getTime();
		// Date.getYear counts from 1900, hence the +1900; getMonth is already zero-based, like
		// Calendar.
		cal.set(now.getYear() + 1900, now.getMonth(), now.getDate(), Constants.NOTIFICATION_HOUR, 0);
		Intent alarmIntent = new Intent(context, NotificationReceiver.class);
		// FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent, so only this alarm
		// delivers.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), Constants.ITINERARY_CHECK_WAKEUP_TIME, pendingIntent);
	}

}
