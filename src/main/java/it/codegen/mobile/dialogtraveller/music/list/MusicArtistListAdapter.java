/*
 * Lists artists from a JSONArray, one row per element, showing only the element's "name"; the
 * row's sub-text view is hidden on each bind. Tapping a row starts MusicAlbumIn for result with
 * request code 0. The intent carries the artist name, its id as a long and isalbum set to false.
 * The Context supplies the inflater and fonts, and the separate MusicLauncher2 launches the
 * intent. Child views are cached in a ViewHolder stored as the row's tag.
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

public class MusicArtistListAdapter extends BaseAdapter {

	private JSONArray items;
	private Context mContext;
	private LayoutInflater inflater;
	private MusicLauncher2 activity;

	/**
	 * Shared by all instances because it is static; getView sets it before every read.
	 */
	private static ViewHolder holder;

	public MusicArtistListAdapter(JSONArray items, Context cxt,
			MusicLauncher2 act) {
		this.items = items;
		mContext = cxt;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		activity = act;
	}

	@Override
	public int getCount() {
		return items.length();
	}

	@Override
	public Object getItem(int position) {
		Object obj;
		try {
			// A bad position makes JSONArray.get throw JSONException, so this returns null.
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

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The "id" string is parsed as an int and widened; "7" becomes 7L and is passed as a
			// long extra.
			final long trackId = Integer.parseInt(currentTrack.getString("id"));
			final String trackName = currentTrack.getString("name");

			holder.name.setText(trackName);

			// Looked up on each bind rather than cached, because the holder has no field for this
			// view.
			convertView.findViewById(R.id.music_item_sub).setVisibility(
					View.GONE);

			FontUtils.setCustomFont(convertView, mContext.getAssets());

			// Replaced on each bind so a recycled row opens the artist it currently shows.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, MusicAlbumIn.class);
					intent.putExtra("name", trackName);
					intent.putExtra("id", trackId);
					intent.putExtra("isalbum", false);
					activity.startActivityForResult(intent, 0);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	static class ViewHolder {
		ImageView icon;
		TextView name;
	}

}
