/*
 * Feeds a ListView from a JSONArray of track objects, one row per element, showing the element's
 * "name" and the "name" of its nested "artist" object. getCount and getItem read the array
 * directly, and the id of a row is its position. Rows reuse convertView and keep their child views
 * in a ViewHolder stored as the view's tag, so findViewById runs only when a row is first
 * inflated. Rows get no click handling.
 */
package it.codegen.mobile.dialogtraveller.music.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.util.FontUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumTracksAdapter extends BaseAdapter {

	private JSONArray items;
	private Context mContext;
	private LayoutInflater inflater;

	/**
	 * Static, so all instances share one holder; getView reassigns it before every read.
	 */
	private static ViewHolder holder;

	public AlbumTracksAdapter(JSONArray items, Context cxt) {
		this.items = items;
		mContext = cxt;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.length();
	}

	@Override
	public Object getItem(int position) {
		Object obj;
		try {
			// JSONArray.get throws JSONException for an out-of-range position, which here becomes
			// a null item.
			obj = items.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
			obj = null;
		}

		return obj;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			JSONObject currentTrack = items.getJSONObject(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.music_list_item,
						parent, false);

				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.music_item_name);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.music_list_icon);
				holder.artistName = (TextView) convertView
						.findViewById(R.id.music_item_sub);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Each element needs an "id", a "name" and an "artist" object with a "name". A missing
			// key throws JSONException, which is logged, and the row is returned without these
			// texts updated.
			final long trackId = Integer.parseInt(currentTrack.getString("id"));
			final String trackName = currentTrack.getString("name");
			String artistName = currentTrack.getJSONObject("artist").getString(
					"name");

			holder.name.setText(trackName);
			holder.artistName.setText(artistName);

			// Applied on every bind, including recycled rows.
			FontUtils.setCustomFont(convertView, mContext.getAssets());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView artistName;
	}

}
