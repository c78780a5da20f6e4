package it.codegen.mobile.dialogtraveller.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows (down) or shrinks (up) a view's height linearly from its current height to the target
 * height, as DropDownAnimDouble does without the expander.
 */
public class DropDownAnim extends Animation {

	private View view;
	private int startingHeight;
	private int endingHeight;
	private boolean down;

	/**
	 * The start height is read here, so the view must already be laid out.
	 */
	public DropDownAnim(View view, int targetHeight, boolean down) {
		this.view = view;
		this.down = down;
		startingHeight = view.getHeight();
		endingHeight = targetHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		int newHeight;
		if (down)
			newHeight = (int) (startingHeight + (endingHeight - startingHeight) * interpolatedTime);
		else
			newHeight = (int) (endingHeight + (startingHeight - endingHeight) * (1 - interpolatedTime));
		view.getLayoutParams().height = newHeight;
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
