/*
 * Drives the emergency contacts screen under Robolectric against the stub backend, counting
 * "/LoadContacts" requests to tell a service load from a read of the copy kept on the phone. The
 * first test reaches the list from the home screen, reopens it to show the kept copy is used, then
 * follows contacts into the detail screen's map balloon, call and email actions. The second test
 * shows that a failed load keeps nothing, and that the kept copy is reused at four days old and
 * reloaded at five, aging it with age. open and shown wait until the list scroller becomes
 * visible.
 */
package it.codegen.mobile.dialogtraveller;

import static it.codegen.mobile.dialogtraveller.DialogServicesTest.text;
import static it.codegen.mobile.dialogtraveller.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.MapView;

import it.codegen.mobile.dialogtraveller.objects.ContactsCache;
import it.codegen.mobile.dialogtraveller.util.Constants;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityEmergencyContactsTest {

	@Test
	public void theGroupsComeFromTheServiceThenFromTheCacheAndAContactOpensWithItsMapCallAndEmail() throws Exception {
		BackendServer server = TestSupport.server();
		TestSupport.grantPermissions();
		TestSupport.setNetworks(true);
		HomeActivity3 home = Robolectric.buildActivity(HomeActivity3.class).setup().get();
		home.findViewById(R.id.hm_emergency_contacts).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		// The count is taken just before the screen opens, so the next check asserts exactly one
		// load by this screen.
		int loads = loads(server);
		ActivityController<ActivityEmergencyContacts> first = Robolectric.buildActivity(ActivityEmergencyContacts.class, intent).setup();
		ActivityEmergencyContacts contacts = shown(first.get());
		assertEquals(loads + 1, loads(server));
		ViewGroup groups = (ViewGroup) contacts.findViewById(R.id.ec_groups_container);
		// Four children: the first is hidden, and the other three are the titled groups checked
		// next.
		assertEquals(4, groups.getChildCount());
		assertEquals(View.GONE, groups.getChildAt(0).getVisibility());
		assertEquals("Police Hospitals Ambulance and fire", text(groups.getChildAt(1), R.id.ec_gr_title) + " " + text(groups.getChildAt(2), R.id.ec_gr_title)
				+ " " + text(groups.getChildAt(3), R.id.ec_gr_title));
		// Child 1 of the Police group is Tourist Police. Child 0, the police emergency entry, is
		// used at the end to check the case with no email.
		View touristPolice = ((ViewGroup) groups.getChildAt(1).findViewById(R.id.ec_gr_container)).getChildAt(1);
		assertEquals("Tourist Police Colombo 0112421052,0112421111 Galle Road, Colombo 3", text(touristPolice, R.id.ec_nr_title) + " "
				+ text(touristPolice, R.id.ec_nr_phone) + " " + text(touristPolice, R.id.ec_nr_address));
		// The first activity is fully destroyed, so the second visit can only find the groups in
		// the copy kept on the phone.
		first.pause().stop().destroy();

		// the next visit reads the groups kept on the phone
		contacts = Robolectric.buildActivity(ActivityEmergencyContacts.class, intent).setup().get();
		// Still loads + 1, so no request was made. The scroller is already visible right after
		// setup, without waiting.
		assertEquals(loads + 1, loads(server));
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.ec_list_scroller).getVisibility());
		groups = (ViewGroup) contacts.findViewById(R.id.ec_groups_container);
		((ViewGroup) groups.getChildAt(1).findViewById(R.id.ec_gr_container)).getChildAt(1).performClick();

		ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, shadowOf(contacts).getNextStartedActivity()).setup().get();
		View screen = detail.getWindow().getDecorView();
		assertEquals("Galle Road, Colombo 3 tourist.police@mail.example 0112421052,0112421111", text(screen, R.id.contact_dt_address) + " "
				+ text(screen, R.id.contact_dt_email) + " " + text(screen, R.id.contact_dt_phone));
		MapView map = (MapView) detail.findViewById(R.id.contact_dt_mapview);
		// The map opens at zoom 15. The balloon is a child view of the MapView, so findViewById on
		// the map reaches its title.
		assertEquals(15, map.getZoomLevel());
		assertEquals("Tourist Police Colombo", text(map, R.id.balloon_item_title));
		map.findViewById(R.id.balloon_inner_layout).performClick();
		// Tapping the balloon body opens a maps URL with the contact's coordinates as the
		// destination.
		assertEquals("http://maps.google.com/maps?f=w&daddr=6.918,79.849", shadowOf(detail).getNextStartedActivity().getDataString());
		detail.launchCall(null);
		// Calling goes through CallLauncher, which lists the contact's numbers to pick from.
		assertEquals(CallLauncher.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		detail.launchEmail(null);
		// The started intent carries the mail intent in its EXTRA_INTENT, as a chooser does; the
		// address is read from that inner intent.
		Intent email = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("tourist.police@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// Police emergency has no email: none is offered
		((ViewGroup) groups.getChildAt(1).findViewById(R.id.ec_gr_container)).getChildAt(0).performClick();
		detail = Robolectric.buildActivity(ContactDetailActivity.class, shadowOf(contacts).getNextStartedActivity()).setup().get();
		detail.launchEmail(null);
		// null here means no activity was started for a contact without an email.
		assertEquals(null, shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void theCacheLastsFiveDaysAndAFailedLoadKeepsNothing() throws Exception {
		BackendServer server = TestSupport.server();
		TestSupport.grantPermissions();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityEmergencyContacts.class);
		// offline() returns the previous proxy port, and the finally block restores it so later
		// loads reach the stub server even if an assertion fails.
		String port = DialogServicesTest.offline();
		try {
			ActivityController<ActivityEmergencyContacts> offline = Robolectric.buildActivity(ActivityEmergencyContacts.class, intent).setup();
			final ViewGroup splash = (ViewGroup) offline.get().findViewById(R.id.ec_splash_container);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// The splash's second child is hidden once the load gives up; after that the
					// splash shows the failure text.
					return splash.getChildAt(1).getVisibility() == View.GONE;
				}
			});
			assertEquals("Sorry! couldn't load contacts", text(splash, R.id.ec_splash_container));
			offline.pause();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// Counted after the failed load. open must then make exactly one request, which shows the
		// failure kept nothing.
		int loads = loads(server);
		open(intent);
		assertEquals(loads + 1, loads(server));

		// 4 days and a minute old is within the limit: the screen shows the list at once and makes
		// no request.
		age(4);
		ActivityEmergencyContacts kept = Robolectric.buildActivity(ActivityEmergencyContacts.class, intent).setup().get();
		assertEquals(View.VISIBLE, kept.findViewById(R.id.ec_list_scroller).getVisibility());
		assertEquals(loads + 1, loads(server));
		// 5 days and a minute is past the limit, so open reloads and the count reaches loads + 2.
		age(5);
		open(intent);
		assertEquals(loads + 2, loads(server));
	}

	private static ActivityEmergencyContacts open(Intent intent) throws Exception {
		return shown(Robolectric.buildActivity(ActivityEmergencyContacts.class, intent).setup().get());
	}

	private static ActivityEmergencyContacts shown(final ActivityEmergencyContacts contacts) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return contacts.findViewById(R.id.ec_list_scroller).getVisibility() == View.VISIBLE;
			}
		});
		return contacts;
	}

	/**
	 * Counts every recorded request containing "/LoadContacts" across the server's whole history,
	 * so callers compare differences, not totals.
	 */
	private static int loads(BackendServer server) {
		int n = 0;
		for (String request : server.getRequests())
			if (request.contains("/LoadContacts"))
				n++;
		return n;
	}

	/** Makes the kept contacts as old as the days given, and a minute older. */
	private static void age(int days) throws Exception {
		ObjectInputStream in = new ObjectInputStream(RuntimeEnvironment.getApplication().openFileInput(Constants.SAVE_CONTACTS_KEY));
		ContactsCache cache = (ContactsCache) in.readObject();
		in.close();
		// For age(4) the timestamp becomes now − 345,600,000 − 60,000 ms. The object is then
		// written back to the same file, where the next activity reads it.
		ReflectionHelpers.setField(cache, "lastUpdatedTimeInMils", System.currentTimeMillis() - days * 24L * 3600 * 1000 - 60000);
		ObjectOutputStream out = new ObjectOutputStream(RuntimeEnvironment.getApplication().openFileOutput(Constants.SAVE_CONTACTS_KEY, 0));
		out.writeObject(cache);
		out.close();
	}
}
