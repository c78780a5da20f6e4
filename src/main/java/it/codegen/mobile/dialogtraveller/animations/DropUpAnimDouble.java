/*
 * Animates a view's height toward a target height while keeping an expander, placed in a
 * RelativeLayout, centred on the view's bottom edge. The constructor reads both current heights,
 * so it needs a view that has already been laid out. Each frame updates the height and the
 * expander's top margin, then requests layout.
 */
package it.codegen.mobile.dialogtraveller.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

// animation per animare la view in alto e l'expander
public class DropUpAnimDouble extends Animation {

        int targetHeight;
        private LinearLayout expanderView;
        private RelativeLayout.LayoutParams expanderParams;
        private int startingHeight;
        private int endingHeight;
        View view;
        boolean down;
        private int middleHeight;

        public DropUpAnimDouble(View view, LinearLayout expander, int targetHeight, boolean down) {
                this.view = view;
                this.targetHeight = targetHeight;
                this.down = down;
                startingHeight = view.getHeight();
                endingHeight = targetHeight;

                expanderView = expander;
                expanderParams = (RelativeLayout.LayoutParams) expanderView.getLayoutParams();
                // This is half the expander's height, so subtracting it from the view height
                // centres the expander on the edge.
                middleHeight = expanderView.getHeight() / 2;

        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Calculate new height and set it.
                int newHeight;
                if (down) {
                        newHeight = (int) (startingHeight + (endingHeight - startingHeight) * interpolatedTime);
                } else {
                        newHeight = (int) (endingHeight + (startingHeight - endingHeight) * (1 - interpolatedTime));
                }
                // For example, height 300 with a 60-pixel expander gives margin 270, so the
                // expander spans 270 to 330 around the edge. The margin goes negative while the
                // height is below half the expander's height.
                int expanderMargin = newHeight - middleHeight;

                view.getLayoutParams().height = newHeight;
                expanderParams.topMargin = expanderMargin;
                expanderView.setLayoutParams(expanderParams);
                expanderView.requestLayout();
                view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
                super.initialize(width, height, parentWidth, parentHeight);
        }

        /**
         * Returning true tells the animation framework that this animation changes the view's
         * bounds.
         */
        @Override
        public boolean willChangeBounds() {
                return true;
        }
}
