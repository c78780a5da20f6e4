/*
 * Feeds an ExpandableListView from two parallel lists: groups holds the rooms and children holds,
 * at the same index, each room's board bases. The constructor registers a child-click listener on
 * the list itself, which forwards group and child positions to whatever ItemClickListener is set
 * at the time of the tap. Rows are recycled through convertView, with the font applied once when a
 * row is first inflated.
 */
package it.codegen.mobile.dialogtraveller.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.objects.BBItem;
import it.codegen.mobile.dialogtraveller.objects.RoomItem;
import it.codegen.mobile.dialogtraveller.util.FontUtils;

import java.util.ArrayList;

/**
 * The rooms of a price reply, each with its lowest per-night price, and under each its board
 * bases with their per-night prices; the selected board basis is checked. A tap on a board basis
 * goes to the listener.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

	public interface ItemClickListener {
		/**
		 * Positions index groups and children directly, so the receiver can look the item up in
		 * its own copies of those lists.
		 */
		void onChildClick(int groupPosition, int childPosition);
	}

	private Context context;
	private ArrayList<RoomItem> groups;
	/**
	 * children.get(i) must exist for every group index i, since getChildrenCount and the view
	 * methods read it without a check.
	 */
	private ArrayList<ArrayList<BBItem>> children;
	private ItemClickListener listener;

	public ExpandableListAdapter(Context context, ArrayList<RoomItem> groups, ArrayList<ArrayList<BBItem>> children,
			ExpandableListView listView) {
		this.context = context;
		this.groups = groups;
		this.children = children;
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				if (listener != null)
					listener.onChildClick(groupPosition, childPosition);
				// The click is reported as handled even when no listener is set yet.
				return true;
			}
		});
	}

	/**
	 * Taps before a listener is set are consumed and dropped.
	 */
	public void setLiestner(ItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are just positions, which is why hasStableIds returns false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.bb_list_group_item, parent, false);
			// The font is applied only on fresh inflation; a recycled row already has it.
			FontUtils.setCustomFont(convertView, context.getAssets());
		}
		RoomItem room = groups.get(groupPosition);
		((TextView) convertView.findViewById(R.id.bb_group_name)).setText(room.getRoomName());
		((TextView) convertView.findViewById(R.id.bb_group_price)).setText(room.getLowestPrice());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.bb_list_child_item, parent, false);
			FontUtils.setCustomFont(convertView, context.getAssets());
		}
		// The checked state is set from the item on every bind, so a recycled row never keeps an
		// old check; the adapter itself never changes selection.
		BBItem boardBasis = children.get(groupPosition).get(childPosition);
		((RadioButton) convertView.findViewById(R.id.bb_child_check)).setChecked(boardBasis.isSelected());
		((TextView) convertView.findViewById(R.id.bb_child_name)).setText(boardBasis.getBbName());
		((TextView) convertView.findViewById(R.id.bb_child_price)).setText(boardBasis.getBbPrice());
		return convertView;
	}
}
