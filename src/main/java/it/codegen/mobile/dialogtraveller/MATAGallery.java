package it.codegen.mobile.dialogtraveller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.Gallery;

/**
 * The image slideshow: a Gallery that the screens advance one image at a time.
 */
@SuppressWarnings("deprecation")
public class MATAGallery extends Gallery {

	public MATAGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Moves happen at once rather than as a timed slide, so a slideshow step is done by the
		// time its message has run.
		setAnimationDuration(0);
	}

	/**
	 * Scrolls to the next image as the right arrow key does; at the last image, or while a
	 * setSelection is still waiting for layout, it stays.
	 */
	public void gotoNext() {
		onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
	}
}
