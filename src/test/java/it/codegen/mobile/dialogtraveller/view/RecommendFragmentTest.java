/*
 * Checks the Facebook share on a place's description screen in three states. With no session, a
 * click opens the SDK's login. With a session holding publish_actions, a click asks for
 * confirmation and, once agreed, ends in the failure toast, because HTTPS is sent through the
 * local proxy. Offline, the button is hidden. Each state builds a fresh screen through place(),
 * and the finally block puts back the proxy properties and the active session so that later tests
 * see neither.
 */
package it.codegen.mobile.dialogtraveller.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.TestSupport;
import it.codegen.mobile.dialogtraveller.ThingsToSeeDescription;
import it.codegen.mobile.dialogtraveller.UserLoginActivityTest;
import it.codegen.mobile.dialogtraveller.objects.ResultObject;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecommendFragmentTest {

	/**
	 * Builds a description screen for one place, passed as the "result" extra; setup() takes the
	 * activity through its lifecycle until it is visible, so its views can be checked and clicked
	 * at once.
	 */
	private static ThingsToSeeDescription place() {
		ResultObject temple = new ResultObject();
		temple.setId("211");
		temple.setName("Temple of the Tooth");
		temple.setType(2);
		temple.setDescriptionURL("content.example/places/211");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThingsToSeeDescription.class).putExtra("result", temple);
		return Robolectric.buildActivity(ThingsToSeeDescription.class, intent).setup().get();
	}

	@Test
	public void sharesAPlaceThroughTheFacebookSessionWhenOnline() throws Exception {
		TestSupport.server();
		TestSupport.setNetworks(true);
		// Drops any session left by another test, so that the first click below finds none and
		// goes to the login.
		Session.setActiveSession(null);
		// earlier tests' screens stay registered with the support library's static broadcast
		// manager; a Facebook sign-in fragment among them would close the session below
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ThingsToSeeDescription screen = place();
		assertTrue(screen.findViewById(R.id.button_fb_share).isShown());
		assertTrue(shadowOf((WebView) screen.findViewById(R.id.webView_recommend)).getLastLoadedUrl()
				.endsWith("&href=http%3A%2F%2Fcontent.example%2Fplaces%2F211"));
		// no session: the share opens the SDK's login for publishing
		screen.findViewById(R.id.button_fb_share).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// a session open for publishing: asked first, then posted on me/feed through it; the
		// stand-in refuses every Facebook host, so the post fails
		String oldHost = System.setProperty("https.proxyHost", "localhost");
		// System.setProperty rejects a null value, so http.proxyPort must already be set by this
		// point; HTTPS then goes to the same local port, and the old values are kept for the
		// finally block.
		String oldPort = System.setProperty("https.proxyPort", System.getProperty("http.proxyPort"));
		try {
			Session session = new Session.Builder(RuntimeEnvironment.getApplication()).build();
			// The token lists publish_actions, so the click below takes the posting path with its
			// confirmation dialog instead of opening the login.
			session.open(AccessToken.createFromExistingAccessToken("token", null, null, AccessTokenSource.TEST_USER, Arrays.asList("publish_actions")), null);
			Session.setActiveSession(session);
			place().findViewById(R.id.button_fb_share).performClick();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Do you want Dialog Traveller to post on your wall about the item?", shadowOf(ask).getMessage());
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TestSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// The null check comes first, so toast() is read only once some toast exists.
					return ShadowToast.getLatestToast() != null && TestSupport.toast().equals("Unable to post at this time");
				}
			});
		} finally {
			restore("https.proxyHost", oldHost);
			restore("https.proxyPort", oldPort);
			Session.setActiveSession(null);
		}

		TestSupport.setNetworks(false);
		assertFalse(place().findViewById(R.id.button_fb_share).isShown());
	}

	/**
	 * setProperty rejects null, so a property that was unset before the test is cleared instead.
	 */
	private static void restore(String key, String value) {
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}
}
