/*
 * Handles a broadcast by posting a reminder when an itinerary day falls on today's date. If the
 * shared ItineraryManager holds no days, it first restores them from the private file
 * MenuFragment.saveCurrentPlan writes. Each matching day calls trigger, which posts under one
 * fixed notification id, so several matches leave a single notification that opens
 * ItineraryPlanner.
 */
package it.codegen.mobile.dialogtraveller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.codegen.mobile.dialogtraveller.objects.ItineraryDay;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.ItineraryManager;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.List;

public class NotificationReceiver extends BroadcastReceiver{
	
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {

		ItineraryDay dayItem;
		Date today = new Date();
		Date currentDate;
		
		if (ItineraryManager.INSTANCE.getDayListSize() == 0){
			loadData(context);
		}
		
		
		for (int i=0; i< ItineraryManager.INSTANCE.getDayList().size(); i++){
			dayItem = ItineraryManager.INSTANCE.getDayList().get(i);
			
			if (dayItem.getDateObject() == null){
				// Scanning stops at the first day without a date, so days after it are not
				// checked.
				break;
			}
			
			currentDate = dayItem.getDateObject();
			
			// Compares day of month, month and year in the device's time zone, ignoring the time:
			// a day dated today at 18:00 matches a broadcast received at 08:00.
			if (today.getDate() ==  currentDate.getDate() && today.getMonth() == currentDate.getMonth() && today.getYear() == currentDate.getYear()){
				trigger(i, context);
			}
		}
		
	}

	private void trigger(int dayPosition, Context mContext) {
		NotificationManager notifManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = new Notification(R.drawable.ic_launcher, mContext.getResources().getString(R.string.notification_title), System.currentTimeMillis());
		Intent intent = new Intent(mContext, ItineraryPlanner.class);
		PendingIntent pintent = PendingIntent.getActivity(mContext, 0, intent, 0);
		note.setLatestEventInfo(mContext, mContext.getResources().getString(R.string.notification_title), mContext.getResources().getString(R.string.notification_content), pintent);
		notifManager.notify(Constants.NOTIFICATION_ID, note);
		
		
		
	}
	
	/**
	 * this method will load itinerary data from local storage
	 * 
	 */
	private boolean loadData(Context mContext){
		
		boolean isValid = false;
		
		// Any failure, such as a missing file or a stored object of another type, is logged and
		// leaves the list unchanged; the result is true only when a non-empty list was read.
		try {

			FileInputStream fis = mContext.openFileInput(Constants.SAVE_DATES_KEY);

			ObjectInputStream ois = new ObjectInputStream(fis);
			
			ItineraryManager.INSTANCE.setDayList((List<ItineraryDay>)ois.readObject());
			ois.close();

			isValid = ItineraryManager.INSTANCE.getDayListSize() != 0;

		} catch (Exception e) {
			e.printStackTrace();
			
		}
		
		return isValid;
		
	}

}
