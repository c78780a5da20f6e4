/*
 * Binds a JSON array of tracks to list rows for a TracksListFragment. Each row shows the track and
 * artist names and sends taps back to the fragment's handleClick. The row whose id matches the
 * hosting MusicLauncher2's current ID gets a selected background and a pause icon. The fragment
 * must be attached to a MusicLauncher2 both when the adapter is built and whenever rows are bound.
 */
package it.codegen.mobile.dialogtraveller.music.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.music.MusicLauncher2;
import it.codegen.mobile.dialogtraveller.util.FontUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicListAdapter extends BaseAdapter{

	private JSONArray items;
	private Context mContext;
	private static ViewHolder holder;
	private LayoutInflater inflater;
	private TracksListFragment fragment;

	public MusicListAdapter(JSONArray items, TracksListFragment fragment)
	{
		this.items = items;
		// The context comes from the fragment's activity, so the fragment must already be attached
		// when the adapter is built.
		mContext = fragment.getActivity();
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.fragment = fragment;
	}

	public int getCount() {
		return items.length();
	}

	public Object getItem(int position) {
		Object item = null;
		try {
			// A JSONException, such as an index outside the array, is caught here, so the method
			// then returns null.
			item = items.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		try {
			final JSONObject currentTrack = items.getJSONObject(position);

			// A fresh row is inflated and its three child views are cached in a ViewHolder through
			// setTag. Recycled rows take the holder back from getTag instead of searching again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.music_list_item,
						parent, false);
				holder = new MusicListAdapter.ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.music_item_name);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.music_list_icon);
				holder.artistName = (TextView) convertView
						.findViewById(R.id.music_item_sub);
				convertView.setTag(holder);
			} else {
				holder = (MusicListAdapter.ViewHolder) convertView.getTag();
			}

			// The "id" string must parse as an int, so "42" becomes 42L, which is then compared
			// against getCurrentID.
			final long trackId = Integer.parseInt(currentTrack.getString("id"));
			final String trackName = currentTrack.getString("name");
			final String artistName = currentTrack.getJSONObject("artist").getString("name");
			
			holder.name.setText(trackName);
			holder.artistName.setText(artistName);
			LinearLayout container = (LinearLayout) convertView
					.findViewById(R.id.item_container);
			// The highlight is recomputed on every bind, so notifyDataSetChanged is enough to move
			// the selection after the current ID changes.
			if(trackId == ((MusicLauncher2)fragment.getActivity()).getCurrentID()){
				container.setBackgroundResource(R.drawable.selected_track);
				
				holder.icon.setImageResource(R.drawable.ic_action_pause);
			}else{
				container.setBackgroundResource(R.drawable.bg_list_row);
				holder.icon.setImageResource(R.drawable.ic_action_play);
			}

			FontUtils.setCustomFont(convertView, mContext.getAssets());

			// The listener is replaced on every bind, because a recycled row would otherwise keep
			// the values captured for its previous track.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.handleClick(trackId, trackName, artistName);
				}
			});

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView artistName;
		ImageView icon;
	}

}
