/*
 * Robolectric test of the slide menu shared by the app's screens, run on the useful-contacts
 * screen. toggle() opens the menu and shifts the content right by the menu's width, and the action
 * bar's slide button closes it again. Tapping the current screen's own row starts nothing, while
 * another row starts that screen and finishes this one.
 */
package it.codegen.mobile.dialogtraveller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MATABaseActivityTest {

	@Test
	public void sideMenuOpensAndClosesThroughToggleAndARowOpensItsScreen() throws Exception {
		TestSupport.server();
		TestSupport.setNetworks(true);
		ActivityEmergencyContacts screen = Robolectric.buildActivity(ActivityEmergencyContacts.class).setup().get();
		View bar = screen.getSupportActionBar().getCustomView();
		assertEquals("Useful Contacts", ((TextView) bar.findViewById(R.id.acb_title_text)).getText().toString());
		View menu = screen.findViewById(R.id.mata_base_menu);
		View content = screen.findViewById(R.id.mata_base_content);
		assertFalse(menu.isShown());

		screen.toggle();
		assertTrue(screen.findViewById(R.id.slide_menu_hotels).isShown());
		// While the menu is open, the content is translated by exactly the menu's layout width.
		assertEquals(menu.getLayoutParams().width, content.getTranslationX(), 0);
		// the menu button closes it again
		bar.findViewById(R.id.acb_slide_button).performClick();
		assertFalse(menu.isShown());
		assertEquals(0, content.getTranslationX(), 0);

		screen.toggle();
		// the row of the screen shown does nothing
		screen.findViewById(R.id.slide_menu_contacts).performClick();
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.slide_menu_hotels).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(HotelsActivity.class.getName(), next.getComponent().getClassName());
		// Moving to another screen through the menu also finishes the current one.
		assertTrue(screen.isFinishing());
	}
}
