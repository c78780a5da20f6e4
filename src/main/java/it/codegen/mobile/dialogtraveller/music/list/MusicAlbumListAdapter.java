/*
 * Lists albums from a JSONArray, one row per element, showing the element's "name" and its
 * "artist" object's "name". Tapping a row starts MusicAlbumIn for result with request code 0. The
 * intent carries the album name, its id as a long and isalbum set to true. The inflater and assets
 * come from the MusicLauncher2 passed in, which also launches the intent. Rows reuse convertView
 * and cache child views in a ViewHolder held in the view's tag.
 */
package it.codegen.mobile.dialogtraveller.music.list;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.music.MusicLauncher2;
import it.codegen.mobile.dialogtraveller.util.FontUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicAlbumListAdapter extends BaseAdapter {

	private JSONArray items;
	private MusicLauncher2 activity;
	private LayoutInflater inflater;

	/**
	 * Static, so every instance shares it; getView reassigns it before reading it.
	 */
	private static ViewHolder holder;

	public MusicAlbumListAdapter(JSONArray items, MusicLauncher2 act) {

		this.items = items;
		activity = act;
		inflater = (LayoutInflater) activity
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
			// JSONArray.get throws JSONException for a bad position, which here becomes null.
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

			// The "id" string is parsed as an int and widened to long; for example "42" gives 42L,
			// sent as a long extra, so the receiver must read it as a long.
			final long trackId = Integer.parseInt(currentTrack.getString("id"));
			final String trackName = currentTrack.getString("name");
			String artistName = currentTrack.getJSONObject("artist").getString(
					"name");

			holder.name.setText(trackName);
			holder.artistName.setText(artistName);

			FontUtils.setCustomFont(convertView, activity.getAssets());

			// A new listener on every bind captures this row's values, so a recycled row opens its
			// current album, not the one it showed before.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, MusicAlbumIn.class);
					intent.putExtra("name", trackName);
					intent.putExtra("id", trackId);
					intent.putExtra("isalbum", true);
					activity.startActivityForResult(intent, 0);
				}
			});
		} catch (JSONException e) {
			// If a key is missing, the exception skips the text update and the listener, leaving a
			// recycled row with its previous listener.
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
