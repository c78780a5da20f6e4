/*
 * Stand-in for StickyListHeaders' 2012 API
 * (com.emilsjolander.components.StickyListHeaders.StickyListHeadersBaseAdapter), which no registry
 * serves in that package. Each row is the subclass's item view, with its group's header view above
 * it when the row starts a group (its header id differs from the previous row's).
 */
package com.emilsjolander.components.StickyListHeaders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public abstract class StickyListHeadersBaseAdapter extends BaseAdapter {

	private final Context context;

	public StickyListHeadersBaseAdapter(Context context) {
		this.context = context;
	}

	public abstract View getHeaderView(int position, View convertView);

	/**
	 * Rows with the same id share a header; a group must be one run of rows.
	 */
	public abstract long getHeaderId(int position);

	protected abstract View getView(int position, View convertView);

	/**
	 * True when the row at the position starts a group and so shows its header.
	 */
	boolean isHeaderRow(int position) {
		return position == 0 || getHeaderId(position) != getHeaderId(position - 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		if (isHeaderRow(position)) {
			row.addView(getHeaderView(position, null), new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		row.addView(getView(position, null), new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return row;
	}
}
