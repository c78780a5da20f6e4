/*
 * Checks that CallLauncher shows the contact's name, lists each of its comma-separated numbers,
 * dials the one picked, and closes.
 */
package it.codegen.mobile.dialogtraveller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.objects.NormalContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallLauncherTest {

	@Test
	public void dialsTheNumberPicked() {
		NormalContact contact = new NormalContact();
		contact.setName("Tourist Police");
		// Two numbers with a space after the comma: the list holds two entries, and the second
		// dials without the space, as "tel:0112421451".
		contact.setPhoneNumber("0112421052, 0112421451");
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("contact", contact);
		CallLauncher activity = Robolectric.buildActivity(CallLauncher.class, intent).setup().get();

		assertEquals("Tourist Police", ((TextView) activity.findViewById(R.id.call_launcher_name)).getText().toString());
		assertEquals(Color.BLACK, ((TextView) activity.findViewById(android.R.id.title)).getCurrentTextColor());
		ListView list = (ListView) activity.findViewById(R.id.call_launcher_list);
		assertEquals(2, list.getAdapter().getCount());
		// Runs pending main-thread work so the list has its rows before the click.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		shadowOf(list).performItemClick(1);

		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0112421451", dial.getDataString());
		// The screen finishes as soon as it starts the dialer.
		assertTrue(activity.isFinishing());
	}
}
