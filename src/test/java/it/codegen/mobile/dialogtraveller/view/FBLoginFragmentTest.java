package it.codegen.mobile.dialogtraveller.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.TestSupport;
import it.codegen.mobile.dialogtraveller.UserLoginActivity;
import it.codegen.mobile.dialogtraveller.util.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Under Robolectric the SDK's login screen opens and waits: the sign-in with the Facebook user that
 * follows (UserExistTask with account type 1) is checked in UserManagerTest.
 */
@RunWith(RobolectricTestRunner.class)
public class FBLoginFragmentTest {

	@Test
	public void theFacebookRowOpensTheSdksLogin() throws Exception {
		TestSupport.server();
		TestSupport.setNetworks(true);
		UserManager.setUser(null);
		Session.setActiveSession(null);
		final UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		login.findViewById(R.id.layout_fb_login).performClick();
		IntentForResult sdkLogin = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), sdkLogin.intent.getComponent().getClassName());
		assertEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, sdkLogin.requestCode);
		assertEquals(SessionState.OPENING, Session.getActiveSession().getState());
		assertTrue(Session.getActiveSession().getPermissions().isEmpty());

		// backing out of it reaches the session through the login screen; the sign-in stays
		shadowOf(login).receiveResult(sdkLogin.intent, Activity.RESULT_CANCELED, null);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Session.getActiveSession().isClosed();
			}
		});
		assertNotNull(login.findViewById(R.id.login_button_sign_in));
	}

	@Test
	public void theProfileRequestsDialogGoesWithTheScreen() throws Exception {
		TestSupport.server();
		TestSupport.setNetworks(true);
		UserManager.setUser(null);
		// a login: the session's callback asks for the profile, and so does the screen coming back;
		// both requests are still pending when the screen goes
		Session session = new Session(RuntimeEnvironment.getApplication());
		Session.setActiveSession(session);
		Executor executor = Settings.getExecutor();
		Settings.setExecutor(new Executor() {
			public void execute(Runnable request) {
			}
		});
		try {
			ActivityController<UserLoginActivity> login = Robolectric.buildActivity(UserLoginActivity.class).setup();
			session.open(AccessToken.createFromExistingAccessToken("token", null, null, AccessTokenSource.WEB_VIEW, null), null);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, dialogs(login.get()).size());
			login.pause().resume();
			List<Dialog> progress = dialogs(login.get());
			assertEquals(2, progress.size());
			assertTrue(progress.get(1) instanceof ProgressDialog && progress.get(1).isShowing());
			login.pause().stop().destroy();
			for (Dialog dialog : progress)
				assertFalse(dialog.isShowing());
		} finally {
			Settings.setExecutor(executor);
			Session.setActiveSession(null);
		}
	}

	/** The dialogs this screen has shown; screens left open by earlier tests may show their own. */
	private static List<Dialog> dialogs(Activity screen) {
		List<Dialog> dialogs = new ArrayList<Dialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (((ContextWrapper) dialog.getContext()).getBaseContext() == screen)
				dialogs.add(dialog);
		return dialogs;
	}
}
