package it.codegen.mobile.dialogtraveller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The itinerary planner's list of days, a plain ListView that declares the listeners a drag-sort
 * list reports to.
 */
public class DragSortListView extends ListView {

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface DropListener {

		void drop(int from, int to);
	}

	public interface RemoveListener {

		void remove(int which);
	}
}
