/*
 * Drives Google sign-in from the login screen through GoogleAccountActivity, with Robolectric's
 * shadow AccountManager controlling which "com.google" accounts the device holds. setUp resets the
 * backend server, turns networks on and clears the signed-in user, so each test starts signed out.
 * Accounts are added before a picker is built, and a fresh picker is built after each change. One
 * test walks through no accounts, an account the server does not know (sign-up) and one it knows
 * (sign-in shown back on the login screen). The other test covers a single account, which is
 * checked without showing a list.
 */
package it.codegen.mobile.dialogtraveller;

import static it.codegen.mobile.dialogtraveller.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.util.UserManager;
import it.codegen.mobile.dialogtraveller.view.UserEditFragment;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleAccountActivityTest {

	@Before
	public void setUp() {
		TestSupport.server().reset();
		TestSupport.setNetworks(true);
		UserManager.setUser(null);
	}

	private static void addAccount(String name) {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
	}

	@Test
	public void signsInOrUpWithTheDevicesGoogleAccounts() throws Exception {
		final UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		// The intent the Google button starts is reused to build every picker below, so each
		// picker gets the same extras the login screen gives it.
		login.findViewById(R.id.buttonGoogleLogin).performClick();
		Intent google = shadowOf(login).getNextStartedActivity();

		GoogleAccountActivity picker = Robolectric.buildActivity(GoogleAccountActivity.class, google).setup().get();
		// With no accounts the picker toasts and finishes at once instead of showing an empty
		// list.
		assertEquals("No Google accounts found to continue", TestSupport.toast());
		assertTrue(picker.isFinishing());

		addAccount("new.person@mail.example");
		addAccount("g.traveller@mail.example");
		final GoogleAccountActivity newPicker = Robolectric.buildActivity(GoogleAccountActivity.class, google).setup().get();
		assertEquals(2, newPicker.getListView().getAdapter().getCount());
		// Row 0 is the first account added. Its server lookup ends asynchronously, so the test
		// waits for a started activity before reading it.
		shadowOf(newPicker.getListView()).performItemClick(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(newPicker).peekNextStartedActivity() != null;
			}
		});
		Intent signUp = shadowOf(newPicker).getNextStartedActivity();
		assertEquals(CreateUserActivity.class.getName(), signUp.getComponent().getClassName());
		// An account the server does not know goes to sign-up, with the user type and the
		// account's e-mail filled in.
		assertEquals(2, signUp.getIntExtra(UserEditFragment.INTENT_EXTRA_USER_TYPE, 0));
		assertEquals("new.person@mail.example", signUp.getStringExtra(UserEditFragment.INTENT_EXTRA_EMAIL));

		final GoogleAccountActivity knownPicker = Robolectric.buildActivity(GoogleAccountActivity.class, google).setup().get();
		shadowOf(knownPicker.getListView()).performItemClick(1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return knownPicker.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(knownPicker).getResultCode());
		// Robolectric does not deliver the picker's result to login by itself, so it is handed
		// back here; login then shows the signed-in user's summary.
		shadowOf(login).receiveResult(google, Activity.RESULT_OK, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.findViewById(R.id.user_sum_name) != null;
			}
		});
		assertEquals("Gita Google", ((TextView) login.findViewById(R.id.user_sum_name)).getText().toString());
	}

	@Test
	public void theOnlyAccountIsCheckedBeforeSignUp() throws Exception {
		addAccount("g.traveller@mail.example");
		// Built without an intent. With one account it skips the list, checks that account and
		// finishes.
		final GoogleAccountActivity picker = Robolectric.buildActivity(GoogleAccountActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return picker.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// No sign-up screen starts because this account is already known, and it becomes the
		// signed-in user.
		assertNull(shadowOf(picker).getNextStartedActivity());
		assertEquals("Gita", UserManager.getUser(picker).getFirstName());
	}
}
