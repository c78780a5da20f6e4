package it.codegen.mobile.dialogtraveller.animations;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * A 3D card flip between the children of a ViewAnimator: the shown view turns away about its
 * vertical axis, then the next one turns in. The listener hears when a flip has ended.
 */
public class AnimationFactory {

	private static final long HALF_FLIP_DURATION = 300;

	public enum FlipDirection {
		LEFT_RIGHT
	}

	public interface OutAnimationLisnener {
		void onAnimationFinished();
	}

	private static OutAnimationLisnener outAnimationLisnener;

	public static void setOutAnimationLisnener(OutAnimationLisnener lisnener) {
		outAnimationLisnener = lisnener;
	}

	/**
	 * Shows the ViewAnimator's next child (after the last comes the first) with a flip; the
	 * listener is called once both halves have run.
	 */
	public static void flipTransition(ViewAnimator viewAnimator, FlipDirection direction) {
		View current = viewAnimator.getCurrentView();
		float centerX = current.getWidth() / 2f;
		float centerY = current.getHeight() / 2f;
		float turn = 90;

		Animation out = new FlipAnimation(0, turn, centerX, centerY);
		out.setDuration(HALF_FLIP_DURATION);
		out.setInterpolator(new AccelerateInterpolator());
		Animation in = new FlipAnimation(-turn, 0, centerX, centerY);
		in.setDuration(HALF_FLIP_DURATION);
		in.setStartOffset(HALF_FLIP_DURATION);
		in.setInterpolator(new DecelerateInterpolator());
		viewAnimator.setOutAnimation(out);
		viewAnimator.setInAnimation(in);
		viewAnimator.showNext();
		viewAnimator.postDelayed(new Runnable() {
			public void run() {
				if (outAnimationLisnener != null)
					outAnimationLisnener.onAnimationFinished();
			}
		}, 2 * HALF_FLIP_DURATION);
	}

	/**
	 * Turns a view about its vertical centre line from one angle to another, in perspective.
	 * Past 90 degrees the view faces away and is hidden.
	 */
	private static class FlipAnimation extends Animation {
		private float fromDegrees, toDegrees, centerX, centerY;
		private Camera camera = new Camera();

		FlipAnimation(float fromDegrees, float toDegrees, float centerX, float centerY) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
			this.centerX = centerX;
			this.centerY = centerY;
			setFillAfter(false);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
			t.setAlpha(Math.abs(degrees) >= 90 ? 0 : 1);
			Matrix matrix = t.getMatrix();
			camera.save();
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}
}
