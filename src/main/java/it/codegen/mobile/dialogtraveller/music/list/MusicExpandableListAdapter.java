/*
 * Backs an accordion ExpandableListView. Groups come from a JSONArray of named objects, and the
 * children of group i are the JSONArray at index i of childs, so the two must stay index-aligned.
 * Child rows show a track name, are tinted when their id equals the fragment's current id, and
 * start playback through the fragment when tapped. Group rows show a name, plus a play icon when
 * any child is the current track. onGroupExpanded keeps one group open by collapsing the previous
 * one. Highlight and icon are computed at bind time, so they follow a change of current id only
 * when rows are redrawn.
 */
package it.codegen.mobile.dialogtraveller.music.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.music.MusicListFragment;
import it.codegen.mobile.dialogtraveller.util.FontUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicExpandableListAdapter extends BaseExpandableListAdapter {
	private JSONArray groups;
	private Context mContext;
	private ArrayList<JSONArray> childs;
	/**
	 * The list this adapter drives; onGroupExpanded collapses groups on it directly.
	 */
	private ExpandableListView accordion;
	/**
	 * Starts at 0, so the first expansion of any other group collapses group 0 whether or not it
	 * was open. For example, expanding 2 then 5 collapses 0, then 2, leaving 5.
	 */
	private int lastExpandedGroupPosition = 0;
	private MusicListFragment fragment;

	public MusicExpandableListAdapter(JSONArray groups,
			ArrayList<JSONArray> childs, ExpandableListView accordion,
			Context mContext, MusicListFragment fragment) {
		this.groups = groups;
		this.childs = childs;
		this.accordion = accordion;
		this.mContext = mContext;
		this.fragment = fragment;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object obj;
		try {
			// A bad group index throws IndexOutOfBoundsException from the ArrayList; only a bad
			// child index yields JSONException and null.
			obj = childs.get(groupPosition).get(childPosition);
		} catch (JSONException e) {
			e.printStackTrace();
			obj = null;
		}

		return obj;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean pIsLastChild, View pConvertView, ViewGroup pParent) {

		try {
			// A null or non-object child leads to an exception caught below, and the view is
			// returned unbound.
			final JSONObject child = (JSONObject) getChild(groupPosition,
					childPosition);

			if (pConvertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				pConvertView = infalInflater.inflate(
						R.layout.music_list_child_item, null);
			}

			// "17" parses to 17L; that value is compared with getCurrentID for the tint and passed
			// to startPlay.
			final long trackId = Integer.parseInt(child.getString("id"));
			final String trackName = child.getString("name");

			final String artistName = child.getJSONObject("artist")
					.getString("name");

			final TextView name = (TextView) pConvertView
					.findViewById(R.id.music_item_name);
			name.setText(trackName);

			// The tint goes on the name's parent, so the child layout must place the name directly
			// inside a LinearLayout.
			LinearLayout container = (LinearLayout) name.getParent();

			// highlight the row of the track that is currently playing
			if (trackId == fragment.getCurrentID())
				container.setBackgroundColor(Color.parseColor("#B9D8F5"));
			else
				container.setBackgroundColor(Color.WHITE);

			FontUtils.setCustomFont(pConvertView, mContext.getAssets());

			// A fresh listener per bind captures this row's values, so a recycled row plays its
			// current track. clearBeforePlay always runs before startPlay.
			pConvertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					fragment.clearBeforePlay();

					fragment.startPlay(trackId, trackName,
							artistName);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

		return pConvertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Throws for a group index with no matching children array.
		return childs.get(groupPosition).length();
	}

	@Override
	public Object getGroup(int groupPosition) {
		Object obj;
		try {
			obj = groups.get(groupPosition);
		} catch (JSONException e) {
			e.printStackTrace();
			obj = null;
		}

		return obj;
	}

	@Override
	public int getGroupCount() {
		return groups.length();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean pIsExpanded,
			View pConvertView, ViewGroup pParent) {
		try {
			// A JSONException from an out-of-range group becomes a null group here, which then
			// fails in the catch and leaves the view unbound.
			final JSONObject group = (JSONObject) getGroup(groupPosition);

			if (pConvertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				pConvertView = infalInflater.inflate(
						R.layout.music_list_group_item, null);
			}

			TextView groupNameTextView = (TextView) pConvertView
					.findViewById(R.id.music_group_item_name);
			ImageView playicon = (ImageView) pConvertView
					.findViewById(R.id.music_list_icon);

			// Scans every child of the group on each bind, so cost grows with group size.
			if (isPlayingGroup(groupPosition))
				playicon.setVisibility(View.VISIBLE);
			else
				playicon.setVisibility(View.GONE);

			groupNameTextView.setText(group.getString("name"));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return pConvertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, so they stay the same only while the data does not change order.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	// only one group stays expanded at a time
	@Override
	public void onGroupExpanded(int groupPosition) {
		// Skipped when the same group is expanded again, so it is not collapsed right after
		// opening.
		if (groupPosition != lastExpandedGroupPosition)
			accordion.collapseGroup(lastExpandedGroupPosition);

		// Updated after the collapse so the collapse still targets the previously expanded group.
		super.onGroupExpanded(groupPosition);
		lastExpandedGroupPosition = groupPosition;
	}

	/**
	 * Returns true at the first child whose parsed id equals the current id. An error during the
	 * scan ends it and returns false, since any earlier match would already have stopped the loop.
	 */
	private boolean isPlayingGroup(int groupPosition) {
		boolean playing = false;
		try {
			for (int i = 0; i < childs.get(groupPosition).length(); i++) {

				if (fragment.getCurrentID() == Integer.parseInt(childs
						.get(groupPosition).getJSONObject(i).getString("id"))) {

					playing = true;
					break;
				}
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		return playing;
	}
}
