/*
 * Animates one view's height from its current height to a target height while moving a
 * LinearLayout expander so it stays against that view's edge. The constructor reads the current
 * heights of the view and the expander, so it must run after layout. Each frame,
 * applyTransformation sets the view's height and the expander's top margin, then requests layout
 * for both. When isDown is false, the margin is measured back from the bottom of a container whose
 * height is totheight.
 */
package it.codegen.mobile.dialogtraveller.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

// ad essere animata è la view che potrebbe essere in cima o sotto
// e di conseguenza anche l'expander
public class DropDownAnimDouble extends Animation {

        int targetHeight;
        private int totalHeight;
        private LinearLayout expanderView;
        private RelativeLayout.LayoutParams expanderParams;
        private int startingHeight;
        private int endingHeight;
        View view;
        boolean down;
        private boolean isDown;
        private int middleHeight;

        /**
         * Throws ClassCastException unless the expander's layout params are
         * RelativeLayout.LayoutParams. That params object is kept and changed on every frame.
         */
        public DropDownAnimDouble(View view, LinearLayout expander, int targetHeight, boolean down,boolean isDown,int totheight) {
                this.view = view;
                this.targetHeight = targetHeight;
                this.down = down;
                startingHeight = view.getHeight();
                endingHeight = targetHeight;

                expanderView = expander;
                expanderParams = (RelativeLayout.LayoutParams) expanderView.getLayoutParams();
                middleHeight = expanderView.getHeight();
                this.isDown=isDown;
                this.totalHeight=totheight;

        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Calculate new height and set it.
                int newHeight;
                // Both branches give the same linear value. For example, start 100, target 300 and
                // time 0.5 give 200 either way.
                if (down) {
                        newHeight = (int) (startingHeight + (endingHeight - startingHeight) * interpolatedTime);
                } else {
                        newHeight = (int) (endingHeight + (startingHeight - endingHeight) * (1 - interpolatedTime));
                }

                view.getLayoutParams().height = newHeight;
                // When isDown is false, the expander sits just above a view anchored at the
                // bottom. For example, total 1000, height 200 and expander 50 give margin 750, so
                // the expander ends at 800, where the view begins.
                if (isDown) {
                        expanderParams.topMargin = newHeight;
                } else {
                        expanderParams.topMargin= totalHeight-newHeight-middleHeight;
                }

                expanderView.setLayoutParams(expanderParams);
                expanderView.requestLayout();
                view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
                super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
                return true;
        }
}
