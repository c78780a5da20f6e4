/*
 * Stand-in for StickyListHeaders' 2012 API
 * (com.emilsjolander.components.StickyListHeaders.StickyListHeadersListView), which no registry
 * serves in that package. A ListView that, with sticky headers on, pins the header of the first
 * visible row's group at its top, pushed up by the next group's header row as that scrolls in.
 */
package com.emilsjolander.components.StickyListHeaders;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class StickyListHeadersListView extends ListView {

	private boolean areHeadersSticky = true;
	private View pinnedHeader;
	private long pinnedHeaderId = -1;

	public StickyListHeadersListView(Context context) {
		super(context);
	}

	public void setAreHeadersSticky(boolean areHeadersSticky) {
		this.areHeadersSticky = areHeadersSticky;
		invalidate();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		pinnedHeader = null;
		pinnedHeaderId = -1;
		super.setAdapter(adapter);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!areHeadersSticky || getChildCount() == 0 || !(getAdapter() instanceof StickyListHeadersBaseAdapter)) {
			return;
		}
		StickyListHeadersBaseAdapter adapter = (StickyListHeadersBaseAdapter) getAdapter();
		int first = getFirstVisiblePosition();
		if (first >= adapter.getCount()) {
			return;
		}
		long headerId = adapter.getHeaderId(first);
		if (pinnedHeader == null || headerId != pinnedHeaderId) {
			pinnedHeader = adapter.getHeaderView(first, pinnedHeader);
			pinnedHeaderId = headerId;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		pinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		pinnedHeader.layout(0, 0, width, pinnedHeader.getMeasuredHeight());
		// The next group's header row pushes the pinned header up as it reaches it.
		int top = getPaddingTop();
		for (int i = 1; i < getChildCount(); i++) {
			int position = first + i;
			if (position < adapter.getCount() && adapter.isHeaderRow(position)) {
				top = Math.min(top, getChildAt(i).getTop() - pinnedHeader.getMeasuredHeight());
				break;
			}
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), top);
		pinnedHeader.draw(canvas);
		canvas.restore();
	}
}
