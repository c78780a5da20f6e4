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
		// A new count is taken once a row is laid out to measure; with no rows the list wraps, so
		// rows it gains later are laid out.
		if (getCount() != old_count && (getCount() == 0 || getChildAt(0) != null)) {
			old_count = getCount();
		    params = getLayoutParams();
		    // Height is the count times the first child's height, so rows of differing height are
		    // not measured.
		    params.height = old_count > 0 ? old_count * getChildAt(0).getHeight() : ViewGroup.LayoutParams.WRAP_CONTENT;
		    setLayoutParams(params);
        }
        super.onDraw(canvas);
	}

}
