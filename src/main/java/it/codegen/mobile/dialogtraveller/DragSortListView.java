package it.codegen.mobile.dialogtraveller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged: a long press picks a row up, it follows the finger, and
 * letting go over another row reports drop(from, to) to the DropListener, while letting go more
 * than half the width to the side reports remove(which) to the RemoveListener. The listener
 * reorders or removes in its adapter. Without a DropListener the list behaves as a plain ListView.
 */
public class DragSortListView extends ListView {

	private DropListener dropListener;
	private RemoveListener removeListener;
	private final GestureDetector gestures;
	private int dragFrom = INVALID_POSITION;
	private View dragView;
	private float downX;
	private float downY;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				int position = pointToPosition((int) e.getX(), (int) e.getY());
				if (dropListener == null || position == INVALID_POSITION) {
					return;
				}
				dragFrom = position;
				dragView = getChildAt(position - getFirstVisiblePosition());
				dragView.setAlpha(0.6f);
				downX = e.getX();
				downY = e.getY();
				// The list itself stops scrolling and pressing while the row is dragged.
				MotionEvent cancel = MotionEvent.obtain(e);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				DragSortListView.super.onTouchEvent(cancel);
				cancel.recycle();
			}
		});
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	public void setRemoveListener(RemoveListener removeListener) {
		this.removeListener = removeListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dragFrom == INVALID_POSITION) {
			gestures.onTouchEvent(event);
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			dragView.setTranslationX(event.getX() - downX);
			dragView.setTranslationY(event.getY() - downY);
			break;
		case MotionEvent.ACTION_UP:
			int from = dragFrom;
			endDrag();
			if (Math.abs(event.getX() - downX) > getWidth() / 2) {
				if (removeListener != null) {
					removeListener.remove(from);
				}
			} else {
				int to = pointToPosition((int) getWidth() / 2, (int) event.getY());
				if (to == INVALID_POSITION) {
					to = event.getY() < 0 ? 0 : getCount() - 1;
				}
				if (to != from) {
					dropListener.drop(from, to);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		return true;
	}

	private void endDrag() {
		dragView.setAlpha(1f);
		dragView.setTranslationX(0);
		dragView.setTranslationY(0);
		dragView = null;
		dragFrom = INVALID_POSITION;
	}

	public interface DropListener {

		void drop(int from, int to);
	}

	public interface RemoveListener {

		void remove(int which);
	}
}
