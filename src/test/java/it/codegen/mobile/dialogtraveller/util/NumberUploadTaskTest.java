/*
 * Robolectric test of the number upload that HomeActivity3 makes each time it starts. On mobile
 * data it sends the line number, a visit count and the app version to BackendServer, which records
 * each upload. start() opens the home screen and waits until the server holds exactly the expected
 * count, and line() reduces an upload to its three fields. Once the mobile network is marked
 * disconnected, a start must add nothing.
 */
package it.codegen.mobile.dialogtraveller.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;

import it.codegen.mobile.dialogtraveller.HomeActivity3;
import it.codegen.mobile.dialogtraveller.TestSupport;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NumberUploadTaskTest {

	@Test
	public void eachStartOnMobileDataSendsTheNumberAndItsVisitCountAndNoneOnWiFiAlone() throws Exception {
		BackendServer server = TestSupport.server();
		TestSupport.grantPermissions();
		TestSupport.setNetworks(true);
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("0771234567");
		// The server may already hold uploads from earlier tests, so every count is taken relative
		// to before.
		int before = server.getNumbers().size();
		start(server, before + 1);
		start(server, before + 2);
		List<JsonObject> numbers = server.getNumbers();
		// The visit count grows with each start, 1 and then 2; the key "misidn" is read just as
		// the server stores it.
		assertEquals("0771234567 1 1.0", line(numbers.get(before)));
		assertEquals("0771234567 2 1.0", line(numbers.get(before + 1)));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A mobile NetworkInfo in the DISCONNECTED state; mTypeName is set by reflection so it
		// names itself MOBILE like a real mobile network.
		NetworkInfo mobileOff = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(mobileOff, "mTypeName", "MOBILE");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileOff);
		Robolectric.buildActivity(HomeActivity3.class).setup();
		// No upload is expected, so there is nothing to wait for; a fixed sleep followed by an
		// idle gives any wrongly sent upload time to arrive.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before + 2, server.getNumbers().size());
	}

	private static void start(final BackendServer server, final int numbers) throws Exception {
		Robolectric.buildActivity(HomeActivity3.class).setup();
		TestSupport.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// The count must be exactly equal, so an extra upload would not end the wait.
				return server.getNumbers().size() == numbers;
			}
		});
	}

	private static String line(JsonObject number) {
		return number.get("misidn").getAsString() + " " + number.get("visits").getAsString() + " " + number.get("appVersion").getAsString();
	}
}
