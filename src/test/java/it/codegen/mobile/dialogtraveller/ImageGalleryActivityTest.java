/*
 * Checks that the image gallery pages through the addresses it receives in the "images" extra, and
 * that it finishes itself when that list is empty.
 */
package it.codegen.mobile.dialogtraveller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageGalleryActivityTest {

	@Test
	public void showsTheImagesToSwipeAndClosesWithoutImages() throws Exception {
		TestSupport.server();
		// Three addresses should give three pages.
		ArrayList<String> images = new ArrayList<String>(Arrays.asList("http://content.example/images/places/201-1.jpg",
				"http://content.example/images/places/201-2.jpg", "http://content.example/images/places/211-1.jpg"));
		ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, new Intent().putStringArrayListExtra("images", images)).setup().get();
		Screens.later(100);
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.image_gallery_pager);
		assertEquals(3, pager.getAdapter().getCount());
		UnderlinePageIndicator indicator = (UnderlinePageIndicator) gallery.findViewById(R.id.image_gallery_indicator);
		// Moving the indicator to index 2 must move the pager to its third page, which shows the
		// two views stay linked.
		indicator.setCurrentItem(2);
		assertEquals(2, pager.getCurrentItem());
		assertFalse(gallery.isFinishing());

		// An empty list, not a missing extra, is the case that must close the screen at once.
		gallery = Robolectric.buildActivity(ImageGalleryActivity.class, new Intent().putStringArrayListExtra("images", new ArrayList<String>())).setup().get();
		assertTrue(gallery.isFinishing());
	}
}
