package it.codegen.mobile.dialogtraveller;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Sizes itself to fit all rows so it can sit inside a scrolling parent.
 */
public class ExpandedListView extends ListView {

	private int old_count = 0;
	private ViewGroup.LayoutParams params;
	public ExpandedListView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getCount() != old_count) {
			old_count = getCount();
		    params = getLayoutParams();
		    // Height is the count times the first child's height, so rows of differing height are
		    // not measured.
		    params.height = old_count * (old_count > 0 ? getChildAt(0).getHeight() : 0);
		    setLayoutParams(params);
        }
        super.onDraw(canvas);
	}

}
