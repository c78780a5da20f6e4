/*
 * Tests how UserManager and UserExistTask read the user service's replies. serve() starts a
 * TestProxy whose handler answers every request with the current status and reply fields, so a
 * test changes the answer by setting them between calls, and tearDown stops the proxy. Calling
 * setUser(null) before getUser shows that the signed-in user was saved beyond memory. The account
 * check runs against the backend from TestSupport.server and switches to the proxy only for
 * unreadable answers.
 */
package it.codegen.mobile.dialogtraveller.util;

import static it.codegen.mobile.dialogtraveller.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import it.codegen.mobile.dialogtraveller.TestSupport;
import it.codegen.mobile.dialogtraveller.objects.User;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the user service's replies are read: sign-in, sign-up, update and the account check. */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

	private TestProxy proxy;
	/**
	 * The HTTP status sent with each reply; JUnit makes a new instance per test, so each test
	 * starts at 200.
	 */
	private int status = 200;
	private String reply;

	/** A user service that answers each request with the current status and reply. */
	private void serve() throws IOException {
		proxy = new TestProxy(new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// reply is read when the request arrives, so it must be set before each call.
				byte[] bytes = reply.getBytes("UTF-8");
				// The exact body length is given, so the reply goes out with a fixed
				// Content-Length.
				exchange.sendResponseHeaders(status, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
	}

	@After
	public void tearDown() {
		if (proxy != null)
			proxy.stop();
	}

	private static User user(String username, String password, int accountType) {
		User user = new User();
		user.setUsername(username);
		user.setPassword(password);
		user.setAccountType(accountType);
		return user;
	}

	@Test
	public void signInKeepsTheUserOnlyOnSuccess() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		serve();
		// Both flags are set first, to show that a successful sign-in clears them.
		BookingsManager.setUpdated(app, true);
		MultipleItineraryManager.setModified(app, true);
		reply = "{\"status\":\"Success\",\"data\":{\"userId\":5,\"username\":\"sam.kumar\",\"firstName\":\"Sam\"}}";
		// 0 means signed in; the status "Success" with a capital S is accepted.
		assertEquals(0, UserManager.loadUserOnline(app, user("sam.kumar", "secret99", 0)));
		UserManager.setUser(null);
		assertEquals(5, UserManager.getUser(app).getUserId());
		assertFalse(BookingsManager.isUpdated(app));
		assertFalse(MultipleItineraryManager.isModified(app));

		// refused, or no answer: the kept user stays
		reply = "{\"status\":\"error\",\"message\":\"Wrong username or password\"}";
		// A refused sign-in gives 1; a non-JSON body, or HTTP 500 even with a success body, gives
		// -1.
		assertEquals(1, UserManager.loadUserOnline(app, user("sam.kumar", "wrong99", 0)));
		reply = "<html>busy</html>";
		assertEquals(-1, UserManager.loadUserOnline(app, user("sam.kumar", "secret99", 0)));
		status = 500;
		reply = "{\"status\":\"success\",\"data\":{\"userId\":6}}";
		assertEquals(-1, UserManager.loadUserOnline(app, user("sam.kumar", "secret99", 0)));
		// None of the failures replaced the saved user, so it is still id 5.
		UserManager.setUser(null);
		assertEquals(5, UserManager.getUser(app).getUserId());
	}

	@Test
	public void signUpAndUpdateReadTheServicesCodes() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		UserManager.setUser(null);
		serve();
		User sam = user("sam.kumar", "secret99", 0);
		reply = "{\"status\":\"success\",\"data\":7}";
		// On success, data is taken as the new user's id, 7, and that user is kept.
		assertEquals(0, UserManager.doUserOnline(app, sam, "create_user"));
		UserManager.setUser(null);
		assertEquals(7, UserManager.getUser(app).getUserId());
		// a negative id, an error code (taken -2) and an unknown status
		String[][] codes = { { "success", "-3", "-3" }, { "error", "-2", "-2" }, { "pending", "1", "-1" } };
		for (String[] each : codes) {
			reply = "{\"status\":\"" + each[0] + "\",\"data\":" + each[1] + "}";
			assertEquals(Integer.parseInt(each[2]), UserManager.doUserOnline(app, user("nila.r", "secret99", 0), "create_user"));
		}
		// None of these replaced user 7.
		assertEquals(7, UserManager.getUser(app).getUserId());

		reply = "{\"status\":\"success\",\"data\":true}";
		// An update is true only when the status is success and data is true.
		assertTrue(UserManager.doUserUpdateOnline(app, sam, "update_user"));
		reply = "{\"status\":\"success\",\"data\":false}";
		assertFalse(UserManager.doUserUpdateOnline(app, sam, "update_user"));
		reply = "{\"status\":\"error\",\"data\":-1}";
		assertFalse(UserManager.doUserUpdateOnline(app, sam, "update_user"));
	}

	/** The step behind the Google and Facebook sign-ins: is the account known to the service? */
	@Test
	public void theAccountCheckTellsKnownFromNewAccounts() throws Exception {
		// The backend is reset; a known Facebook account (type 1) gives 0 and is kept as the user.
		TestSupport.server().reset();
		UserManager.setUser(null);
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals(0, check(screen, user("fb.traveller@mail.example", null, 1)));
		UserManager.setUser(null);
		assertEquals("Ben", UserManager.getUser(screen).getFirstName());
		// unknown, or known with another kind of account
		assertEquals(-1, check(screen, user("new.person@mail.example", null, 1)));
		// A known email with another account type counts as unknown.
		assertEquals(-1, check(screen, user("fb.traveller@mail.example", null, 2)));
		// no readable answer
		serve();
		reply = "{\"status\":\"busy\"}";
		// A status that is neither success nor error gives -2, and so does a non-JSON body.
		assertEquals(-2, check(screen, user("fb.traveller@mail.example", null, 1)));
		reply = "<html>busy</html>";
		assertEquals(-2, check(screen, user("fb.traveller@mail.example", null, 1)));
	}

	private static int check(Activity screen, User user) throws Exception {
		final List<Integer> results = new ArrayList<Integer>();
		// The handler belongs to the test's main looper; the result arrives as the message's what
		// field.
		new UserExistTask(screen, new Handler() {
			public void handleMessage(Message msg) {
				results.add(msg.what);
			}
		}).execute(user);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !results.isEmpty();
			}
		});
		// Only the first result is returned.
		return results.get(0);
	}
}
