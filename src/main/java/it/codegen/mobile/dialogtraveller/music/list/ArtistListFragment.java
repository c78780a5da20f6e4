/*
 * Shows the artist list in a fragment. It works the same way as the album list but loads from the
 * artist URL and binds a MusicArtistListAdapter. onCreateView keeps the list, spinner and error
 * text and starts LoadTracks. The task downloads the JSON text off the UI thread through GetJason,
 * then parses it on the UI thread. It shows the list when the array is non-empty and a no-results
 * message when it is empty. Any exception in download, parsing or adapter setup hides the list and
 * spinner and shows the error text.
 */
package it.codegen.mobile.dialogtraveller.music.list;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.music.MusicLauncher2;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.GetJason;

import org.json.JSONArray;

public class ArtistListFragment extends SherlockFragment {

	private ListView trackList;
	private ProgressBar progress;
	private TextView errorText;
	private MusicArtistListAdapter listAdapter;
	/**
	 * Self-reference set in onCreateView and used in onPostExecute to reach the host activity.
	 */
	private ArtistListFragment fragment;
	/**
	 * Artist array from the most recent completed load.
	 */
	private JSONArray tracksArray;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_tracks, container, false);

		trackList = (ListView) rootView.findViewById(R.id.music_track_listview);
		progress = (ProgressBar) rootView
				.findViewById(R.id.music_track_list_spinner);
		errorText = (TextView) rootView
				.findViewById(R.id.music_track_list_errortext);
		fragment = this;

		// Fields above must be assigned before this call, since onPostExecute uses them; a new
		// load runs on every view creation.
		new LoadTracks().execute(new String[] { Constants.ARTIST_URL });

		FontUtils.setCustomFont(rootView, getActivity().getAssets());
		return rootView;
	}

	/**
	 * doInBackground yields a one-element array with the response body, or null if the download
	 * throws.
	 */
	private class LoadTracks extends AsyncTask<String, Integer, String[]> {

		@Override
		protected String[] doInBackground(String... params) {

			String tracksUrlString = params[0];
			String tracksResult;
			String[] result;
			GetJason loader = new GetJason();

			try {
				tracksResult = loader.getRemoteString(tracksUrlString);
				result = new String[] { tracksResult };
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);

			try {
				// A null result makes result[0] throw, so a failed download reaches the catch
				// block too.
				tracksArray = new JSONArray(result[0]);
				progress.setVisibility(View.GONE);

				if (tracksArray.length() != 0) {
					trackList.setVisibility(View.VISIBLE);
					errorText.setVisibility(View.GONE);

					// The activity is passed once as a Context and once as a MusicLauncher2; a
					// host that is not a MusicLauncher2 throws ClassCastException, handled by the
					// catch.
					listAdapter = new MusicArtistListAdapter(tracksArray,
							fragment.getActivity(),
							(MusicLauncher2) fragment.getActivity());

					trackList.setAdapter(listAdapter);
				} else {
					trackList.setVisibility(View.GONE);
					errorText.setVisibility(View.VISIBLE);
					errorText.setText("Sorry! no results found!");
				}

			} catch (Exception e) {
				e.printStackTrace();
				trackList.setVisibility(View.GONE);
				errorText.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
			}
		}

	}
}
