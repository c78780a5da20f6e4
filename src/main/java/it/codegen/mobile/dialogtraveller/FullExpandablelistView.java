/*
 * Sizes this expandable list's height to its item count, so it can sit fully expanded inside a
 * scrolling parent.
 */
package it.codegen.mobile.dialogtraveller;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

public class FullExpandablelistView extends ExpandableListView {
	
	private int old_count = 0;
	private ViewGroup.LayoutParams params;
	
	public FullExpandablelistView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	public FullExpandablelistView(Context context) {
		super(context);
	}
	
	public FullExpandablelistView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	/**
	 * Grows the view to the height of all its rows whenever the item count changes.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (getCount() != old_count) {
			old_count = getCount();
		    params = getLayoutParams();
		    // Every row is taken to be as tall as the first visible child, plus 10 px. For
		    // example, 4 rows of 60 px give 250 px, and 0 rows give 10 px.
		    params.height = 10+old_count * (old_count > 0 ? getChildAt(0).getHeight() : 0);
		    setLayoutParams(params);
		}
    super.onDraw(canvas);
	}
}
