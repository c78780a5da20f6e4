/*
 * Shows music tracks fetched from a server. onCreateView inflates the layout and starts a
 * LoadTracks task on Constants.TRACKS_URL. The task's onPostExecute parses the response into a
 * JSONArray, hides the spinner, and then shows either the list through a MusicListAdapter or an
 * error text. Row taps come back through handleClick, which refreshes the rows and asks the
 * MusicLauncher2 activity to play the track.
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

public class TracksListFragment extends SherlockFragment{
	
	private ListView trackList;
	private JSONArray tracksArray;
	private ProgressBar progress;
	private TextView errorText;
	/**
	 * Holds a self-reference so the inner LoadTracks task can pass this fragment to the adapter.
	 */
	private TracksListFragment fragment;
	/**
	 * Stays null until the tracks have loaded, so handleClick checks for null before using it.
	 */
	private MusicListAdapter listAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_tracks, container, false);
		
		trackList = (ListView) rootView.findViewById(R.id.music_track_listview);
		progress = (ProgressBar) rootView.findViewById(R.id.music_track_list_spinner);
		errorText = (TextView) rootView.findViewById(R.id.music_track_list_errortext);
		fragment = this;
		
		/*
		 * Call for the tracks from Server.
		 */
		new LoadTracks().execute(Constants.TRACKS_URL);
		
		FontUtils.setCustomFont(rootView, getActivity().getAssets());
		
		return rootView; 
	}

	/**
	 * Handle if user clicks on a track item.
	 * @param trackId
	 * @param trackName
	 * @param artistName
	 */
	public void handleClick(long trackId, String trackName, String artistName) {

		// Rebinds the visible rows so that the highlight and the play/pause icons are recomputed
		// against the activity's current ID.
		if(listAdapter != null)
			listAdapter.notifyDataSetChanged();
		
		MusicLauncher2 parent = (MusicLauncher2)getActivity();
		
		// On every tap, clearBeforePlay runs on the activity before startPlay receives the chosen
		// track.
		parent.clearBeforePlay();
		
		parent.startPlay(trackId, trackName, artistName);
	}

	/** 
	 * Background AsyncTask to load tracks from server.
	 */
	private class LoadTracks extends AsyncTask<String, Integer, String[]> {
		
        @Override
        protected String[] doInBackground(String... params) {
        	
        	// Only the first URL passed to execute is used.
        	String tracksUrlString = params[0];
        	GetJason loader = new GetJason();
            // Stays null if the fetch throws, so onPostExecute then receives null.
            String data[] = null;
            
            try {

            	String tracksResult = loader.getRemoteString(tracksUrlString);
                data = new String[] {tracksResult};

            } catch(Exception e) {               
            	e.printStackTrace();
            }

            return data;
        }

        /**
         * Parsing tracks info and set up the list.
         */
        protected void onPostExecute(String[] result){

            super.onPostExecute(result);
                        
            try {
				// A null result or text that is not a JSON array throws here. The catch below then
				// hides the list and the spinner and shows the error view without setting its
				// text.
				tracksArray = new JSONArray(result[0]);
				progress.setVisibility(View.GONE);
				// An empty array shows the "no results" message instead of the list.
				if(tracksArray.length() != 0){
					trackList.setVisibility(View.VISIBLE);
					errorText.setVisibility(View.GONE);
					// The adapter is created in onPostExecute, so it is built on the UI thread.
					listAdapter = new MusicListAdapter(tracksArray, fragment);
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
