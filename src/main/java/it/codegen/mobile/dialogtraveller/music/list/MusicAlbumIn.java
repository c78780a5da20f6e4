/*
 * Fetches an album's or artist's JSON on a background task, then on the UI thread hides the
 * spinner and shows either the track list or an error text. tracksArray is shared: the task fills
 * it, and the click listener reads the tapped row from it by position. A tap puts that row's id,
 * name and artist name into the result and closes the screen.
 */
package it.codegen.mobile.dialogtraveller.music.list;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.GetJason;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tracks of one album or artist (extras "name", "id" (long) and "isalbum"), loaded from
 * Constants.ALBUM_BASE_URL or ARTIST_BASE_URL + id. A tapped track is returned to the player
 * (extras "id", "name", "artist"), which plays it.
 */
public class MusicAlbumIn extends SherlockActivity {

	private ListView trackList;
	private ProgressBar progress;
	private TextView errorText;
	private JSONArray tracksArray;
	/**
	 * Chooses both the base URL and which adapter renders the rows.
	 */
	private boolean isAlbum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View rootView = getLayoutInflater().inflate(R.layout.fragment_tracks, null);
		setContentView(rootView);

		trackList = (ListView) findViewById(R.id.music_track_listview);
		progress = (ProgressBar) findViewById(R.id.music_track_list_spinner);
		errorText = (TextView) findViewById(R.id.music_track_list_errortext);

		Bundle extras = getIntent().getExtras();
		// The intent must carry extras, because getExtras is dereferenced directly.
		setTitle(extras.getString("name"));
		isAlbum = extras.getBoolean("isalbum");
		String baseUrl = isAlbum ? Constants.ALBUM_BASE_URL : Constants.ARTIST_BASE_URL;
		// The long id is appended in decimal, so id 42 fetches base URL + "42".
		new LoadTracks().execute(baseUrl + extras.getLong("id"));

		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					JSONObject track = tracksArray.getJSONObject(position);
					Intent data = new Intent();
					// The JSON id is a string, parsed as an int and widened to the long extra the
					// player reads: "17" becomes 17L.
					data.putExtra("id", (long) Integer.parseInt(track.getString("id")));
					data.putExtra("name", track.getString("name"));
					data.putExtra("artist", track.getJSONObject("artist").getString("name"));
					setResult(RESULT_OK, data);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// Runs after setContentView, so the custom font reaches every view in the inflated tree.
		FontUtils.setCustomFont(rootView, getAssets());
	}

	/**
	 * Loads the album or artist; its "tracks" fill the list.
	 */
	private class LoadTracks extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				// Any fetch failure yields null, which onPostExecute then fails to parse.
				return new GetJason().getRemoteString(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// A null or malformed response, or one without "tracks", throws and lands in the
				// catch below.
				tracksArray = new JSONObject(result).getJSONArray("tracks");
				progress.setVisibility(View.GONE);
				// An empty "tracks" array counts as no results rather than as an error.
				if (tracksArray.length() != 0) {
					trackList.setVisibility(View.VISIBLE);
					errorText.setVisibility(View.GONE);
					BaseAdapter adapter;
					if (isAlbum)
						adapter = new AlbumTracksAdapter(tracksArray, MusicAlbumIn.this);
					else
						adapter = new ArtistsTracksAdapter(tracksArray, MusicAlbumIn.this);
					trackList.setAdapter(adapter);
				} else {
					trackList.setVisibility(View.GONE);
					errorText.setVisibility(View.VISIBLE);
					errorText.setText("Sorry! no results found!");
				}
			} catch (Exception e) {
				// Only visibility changes here, so the error view keeps whatever text it already
				// had.
				e.printStackTrace();
				trackList.setVisibility(View.GONE);
				errorText.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
			}
		}
	}
}
