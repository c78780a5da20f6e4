/*
 * Robolectric tests of AlertService, which posts a notification for a place in today's itinerary
 * when the device comes near it. Each test plans a day through ItineraryManager and lets
 * ItineraryPlanner save it. It then closes HomeActivity3 to capture the service intent, builds the
 * service, and feeds it fixes through move(). An alert is read as the notification posted under
 * AlertService.NOTIFICATION_ID. The first test covers distance, one alert per place, alerts kept
 * across a service restart, and the popup's buttons. The second covers the "locationradius"
 * preference and checks that a plan with no dated day gives no alert.
 */
package it.codegen.mobile.dialogtraveller.service;

import static it.codegen.mobile.dialogtraveller.ItineraryTestSteps.*;
import static it.codegen.mobile.dialogtraveller.TestSupport.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import it.codegen.mobile.dialogtraveller.AlertPopupActivity;
import it.codegen.mobile.dialogtraveller.HomeActivity3;
import it.codegen.mobile.dialogtraveller.ItineraryPlanner;
import it.codegen.mobile.dialogtraveller.ItineraryRouteActivity;
import it.codegen.mobile.dialogtraveller.LocationSearchActivity;
import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.objects.ItineraryDay;
import it.codegen.mobile.dialogtraveller.objects.ResultObject;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.ItineraryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AlertServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Alerts are read from this manager's shadow; cancelAll between steps means an empty slot
	 * shows that no new alert was posted.
	 */
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void alertsNearTodaysPlacesAndOpensThePopup() throws Exception {
		// start and plan come from the statically imported ItineraryTestSteps.
		start();
		fix(6.9344, 79.8428);
		planToday();
		Intent started = leaveHome();

		// startCommand is given flags 0 and start id 1.
		ServiceController<AlertService> service = Robolectric.buildService(AlertService.class, started).create().startCommand(0, 1);
		move(7.2900, 80.6300); // Kandy: nothing planned near
		assertNull(shadowOf(notifications).getNotification(AlertService.NOTIFICATION_ID));
		// This fix is about 155 m from the tour, near enough for an alert with the radius left at
		// its default.
		move(6.9330, 79.8440);
		Notification note = shadowOf(notifications).getNotification(AlertService.NOTIFICATION_ID);
		assertEquals("Fort Walking Tour", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The slot is cleared so that a second alert for the same id would show up again.
		notifications.cancelAll();
		// A few metres further on the tour is already alerted, so nothing is posted.
		move(6.9331, 79.8441); // alerted once only
		assertNull(shadowOf(notifications).getNotification(AlertService.NOTIFICATION_ID));

		// a restarted service keeps what was alerted and alerts the next place
		service.destroy();
		// A new service instance is built with start id 2 from the same intent; it must keep the
		// tour as already alerted.
		Robolectric.buildService(AlertService.class, started).create().startCommand(0, 2);
		move(6.9331, 79.8441);
		assertNull(shadowOf(notifications).getNotification(AlertService.NOTIFICATION_ID));
		// This fix is about 50 m from the temple at 6.9167, 79.8563, which has not been alerted
		// yet.
		move(6.9170, 79.8560);
		note = shadowOf(notifications).getNotification(AlertService.NOTIFICATION_ID);
		assertEquals("Gangaramaya Temple", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// The popup is opened with the intent that tapping the notification would fire.
		AlertPopupActivity popup = Robolectric.buildActivity(AlertPopupActivity.class, shadowOf(note.contentIntent).getSavedIntent()).setup().get();
		popup.findViewById(R.id.alert_button_details).performClick();
		Intent details = shadowOf(popup).getNextStartedActivity();
		assertEquals(ItineraryRouteActivity.class.getName(), details.getComponent().getClassName());
		// Position 0 on the route screen is the planned day that holds the temple.
		assertEquals(0, details.getIntExtra("position", -1));
		popup.findViewById(R.id.alert_button_direction).performClick();
		assertEquals("http://maps.google.com/maps?f=w&daddr=6.9167,79.8563", shadowOf(popup).getNextStartedActivity().getDataString());
		popup.findViewById(R.id.alert_button_more).performClick();
		assertEquals(LocationSearchActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void keepsToTheRadiusAndToDatedPlans() throws Exception {
		start();
		planToday();
		// The radius is stored as a string in metres; 100 leaves the 165 m fix outside and the 77
		// m fix inside.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("locationradius", "100").commit();
		ServiceController<AlertService> service = Robolectric.buildService(AlertService.class, leaveHome()).create().startCommand(0, 1);
		move(6.9340, 79.8445); // 165 m from the tour
		assertNull(shadowOf(notifications).getNotification(AlertService.NOTIFICATION_ID));
		move(6.9340, 79.8437); // 77 m
		assertEquals("Fort Walking Tour", shadowOf(notifications).getNotification(AlertService.NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		service.destroy();

		// a plan of "Day n" has no today
		notifications.cancelAll();
		// "Day 1" takes the place of a date, and the planner saves it again, so a new service
		// reads an undated plan.
		ItineraryDay day = ItineraryManager.INSTANCE.getDayList().get(0);
		day.setDayText(new String[] { "Day 1", null, null });
		Robolectric.buildActivity(ItineraryPlanner.class).setup().pause().stop().destroy();
		Robolectric.buildService(AlertService.class, leaveHome()).create().startCommand(0, 1);
		// Even standing on the temple gives no alert.
		move(6.9167, 79.8563);
		assertNull(shadowOf(notifications).getNotification(AlertService.NOTIFICATION_ID));
	}

	/** Today, with a temple and a walking tour in Colombo; the planner saves it. */
	private void planToday() {
		plan(2, 0);
		ItineraryDay today = ItineraryManager.INSTANCE.getDayList().get(0);
		today.getVisitingList().add(entry(new ResultObject(), "Gangaramaya Temple", Constants.TYPE_THINGS_TO_SEE, 6.9167, 79.8563, 10));
		today.getDoingList().add(entry(new ResultObject(), "Fort Walking Tour", Constants.TYPE_THINGS_TO_DO, 6.9340, 79.8430, 9));
		// Building and closing the planner makes it save the day list that the service reads.
		Robolectric.buildActivity(ItineraryPlanner.class).setup().pause().stop().destroy();
	}

	/** The home screen starts the alert service when it goes away. */
	private Intent leaveHome() {
		Robolectric.buildActivity(HomeActivity3.class).setup().pause().stop().destroy();
		// HomeActivity3 starts the service when it is destroyed; the first test reuses this intent
		// for both of its services.
		return shadowOf(app).getNextStartedService();
	}

	private void move(double latitude, double longitude) {
		Location location = fix(latitude, longitude);
		// The shadow location manager hands the fix to its listeners; idling the looper lets the
		// service handle it before the checks.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
