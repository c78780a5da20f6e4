/*
 * Downloads JSON lists of tracks, artists and albums on a background task, groups the tracks under
 * each artist and album, and shows them as two expandable lists switched by two tab labels, with
 * player controls below. The controls and list selections drive a bound PlayerService: startPlay
 * records the chosen track and binds the service, and onServiceConnected then hands off to
 * handlePlay, which opens or resumes the track. Once started, a Handler loop re-reads the service
 * position about once a second to move the seek bar and time labels until the fragment stops.
 * Local broadcasts about play state, track changes and errors refresh the button and labels in
 * between. The shared state is mService, mIsBound and the currentID, currentName and currentArtist
 * selection.
 */
package it.codegen.mobile.dialogtraveller.music;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.music.list.MusicExpandableListAdapter;
import it.codegen.mobile.dialogtraveller.music.list.PlayerService;
import it.codegen.mobile.dialogtraveller.music.util.MusicUtils;
import it.codegen.mobile.dialogtraveller.music.util.Track;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.GetJason;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MusicListFragment extends SherlockFragment {
	private static final String TAG = MusicListFragment.class.getSimpleName();

	// Broadcast events
	public static final String ACTION_VIEW_PLAYER = "com.example.sockso.android.player.ACTION_VIEW_PLAYER";
	public static final String ACTION_PLAY_TRACK = "com.example.sockso.android.player.ACTION_PLAY_TRACK";
	public static final String ACTION_PLAY_ALBUM = "com.example.sockso.android.player.ACTION_PLAY_ALBUM";
	
	/**
	 * Message code for the progress refresh loop; it is the only message mHandler acts on.
	 */
	private static final int REFRESH = 1;
	/**
	 * True once bindService has been called; it guards the unbind in onStop and clearBeforePlay,
	 * and tells startPlay whether to bind or play directly.
	 */
	private boolean mIsBound = false;
	/**
	 * Set in onStop and cleared in onResume; queueNextRefresh checks it so the refresh loop cannot
	 * reschedule itself while the fragment is stopped.
	 */
	private boolean mIsActivityPaused = false;

	private ListView tracksListView;

	private RelativeLayout viewContainer;
	private ImageButton mPlayButton;
	private ImageButton mForwardButton;
	private ImageButton mBackwardButton;
	private ImageButton mNextButton;
	private ImageButton mPreviousButton;
	private ImageButton mPlaylistButton;
	private ImageButton mRepeatButton;
	private ImageButton mShuffleButton;
	private PlayerService mService;
	private boolean mIsShuffling = false;
	private boolean mIsRepeating = false;

	private SeekBar mTrackProgressBar;
	private TextView mTrackCurrentDurationLabel;
	private TextView mTrackTotalDurationLabel;

	private TextView mTrackNameLabel;

	private ImageView mAlbumCover;

	/**
	 * True while the user drags the seek bar, so refreshTime leaves the bar alone and does not
	 * undo the drag.
	 */
	private boolean mProgressIsSeeking = false;
	
	private ProgressBar progress, loadProgress;
	private TextView errorText, songName;
	/**
	 * Parsed in LoadTracks.onPostExecute; the artist and album arrays give the group rows and the
	 * tracks array is split into children by createChildArrays.
	 */
	private JSONArray tracksArray, artistArray, albumsArray;
	private MusicExpandableListAdapter artistAdapter, albumAdapter;
	
	/**
	 * Kept in step with artistArray and albumsArray: element i holds the tracks whose artist or
	 * album id matches entry i.
	 */
	private ArrayList<JSONArray> artistChildsList,albumChildsList;
	private	 ExpandableListView expandableListView;
	
	private TextView musicTab1,musicTab2;
	/**
	 * Reference to this fragment, handed to both adapters from inside LoadTracks.
	 */
	private MusicListFragment fragment;
	
	/**
	 * Stays -1 until a track is picked through startPlay or taken from the service on connect;
	 * playTrack compares it with the service track id to decide whether to reopen.
	 */
	private long currentID = -1;
	private String currentName, currentArtist;

	public long getCurrentID() {
		return currentID;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_list2, container, false);
		tracksListView =  (ListView) rootView
				.findViewById(R.id.music_listview);
		expandableListView =  (ExpandableListView) rootView
				.findViewById(R.id.music_expandable_listview);
		
		progress = (ProgressBar) rootView.findViewById(R.id.music_list_spinner);
		errorText = (TextView) rootView.findViewById(R.id.music_list_errortext);
		
		viewContainer = (RelativeLayout) rootView.findViewById(R.id.music_listview_container);
		
		mPlayButton = (ImageButton) rootView.findViewById(R.id.playPauseButton);
		mForwardButton = (ImageButton) rootView.findViewById(R.id.forwardButton);
		mBackwardButton = (ImageButton) rootView.findViewById(R.id.backwardButton);
		mNextButton = (ImageButton) rootView.findViewById(R.id.nextButton);
		mPreviousButton = (ImageButton) rootView.findViewById(R.id.previousButton);
		mPlaylistButton = (ImageButton) rootView.findViewById(R.id.playlistButton);
		mRepeatButton = (ImageButton) rootView.findViewById(R.id.repeatButton);
		mShuffleButton = (ImageButton) rootView.findViewById(R.id.shuffleButton);
		mTrackProgressBar = (SeekBar) rootView.findViewById(R.id.trackProgressBar);
		// A maximum of 100 makes the bar a percentage, the unit refreshTime writes and seekTo
		// reads.
		mTrackProgressBar.setMax(100);
		mTrackCurrentDurationLabel = (TextView) rootView.findViewById(R.id.trackCurrentDurationLabel);
		mTrackTotalDurationLabel = (TextView) rootView.findViewById(R.id.trackTotalDurationLabel);
		mTrackNameLabel = (TextView) rootView.findViewById(R.id.trackNameLabel);
		mAlbumCover = (ImageView) rootView.findViewById(R.id.coverImage);
		songName=(TextView) rootView.findViewById(R.id.song_name);
		loadProgress = (ProgressBar) rootView.findViewById(R.id.load_progress);
		musicTab1=(TextView) rootView.findViewById(R.id.music_tab_text1);
		musicTab2=(TextView) rootView.findViewById(R.id.music_tab_text2);
		fragment = this;
		
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(TAG, "PlayPause Button clicked");
				togglePlayPause();
			}
		});

		mForwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(TAG, "ForwardSeek Button clicked");
				seekForward();
			}
		});

		mBackwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(TAG, "BackwardSeek Button clicked");
				seekBackward();
			}
		});

		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(TAG, "NextTrack Button clicked");
				nextTrack();
			}
		});

		mPreviousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(TAG, "PreviousTrack Button clicked");
				prevTrack();
			}
		});

		mRepeatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleRepeat();
			}
		});

		mShuffleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleShuffle();
			}
		});

		mPlaylistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(TAG, "PlaylistButton clicked");
			}
		});

		mTrackProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// left empty
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Logs the bar position when the user starts a drag.
				Log.d(TAG, "onStartTrackingTouch() ran: " + seekBar.getProgress());
				// The user will likely set their own progress, so don't let
				// refreshTime() use the seekbar until the user is done.
				mProgressIsSeeking = true;

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// On release, the percentage is turned into a time and sent to the service before
				// the seeking flag is cleared.
				Log.d(TAG, "onStopTrackingTouch() ran: " + seekBar.getProgress());
				seekTo(seekBar.getProgress());

				mProgressIsSeeking = false;
			}
		});

		musicTab1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setTab1();
			}
		});
		musicTab2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setTab2();				
			}
		});
		
		((MusicLauncher)getActivity()).setListPlayListener(new MusicLauncher.stopListPlay() {
			
			// Called through the activity's stopListPlay callback: pauses the service and
			// refreshes the duration label.
			@Override
			public void stopPlay() {
				pause();
				updateTrackInfo();
			}
		});
		
		// The adapters are instance fields, so when the view is recreated after an earlier load
		// the list is shown at once; the load below still runs again.
		if(artistAdapter!=null && albumAdapter!=null){
			viewContainer.setVisibility(View.VISIBLE);
			errorText.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
		}
		
		// The URLs are passed in the order tracks, artists, albums, which is the order
		// doInBackground reads them by position.
		new LoadTracks().execute(Constants.TRACKS_URL,Constants.ARTIST_URL,Constants.ALBUM_URL);
		
		FontUtils.setCustomFont(rootView, getActivity().getAssets());
		return rootView;
	}

	/**
	 * Converts a 0 to 100 bar position into a playback time using the service's current duration;
	 * does nothing without a bound service.
	 */
	protected void seekTo(int progress) {
		if (mService != null) {
			int seekPos = MusicUtils.progressToTimer(progress, mService.getDuration());
			mService.seekTo(seekPos);
		}
	}

	protected void seekForward() {
		if (mService != null) {
			mService.seekForward();
		}
	}

	protected void seekBackward() {
		if (mService != null) {
			mService.seekBackward();
		}
	}

	protected void nextTrack() {
		if (mService != null) {
			mService.skipTrack();
		}
	}

	protected void prevTrack() {
		if (mService != null) {
			mService.prevTrack();
		}
	}

	/**
	 * Removing pending REFRESH messages before sending keeps at most one refresh queued, so
	 * repeated calls do not stack extra loops.
	 */
	private void queueNextRefresh(long delay) {
		if (!mIsActivityPaused) {
			Message msg = mHandler.obtainMessage(REFRESH);
			mHandler.removeMessages(REFRESH); // keep the handler clean
			mHandler.sendMessageDelayed(msg, delay);
		}
	}

	/**
	 * Each REFRESH runs refreshTime and queues the next one with the delay it returns, so the UI
	 * updates about once a second until onStop removes the message or the paused flag stops the
	 * requeue.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			long next;

			switch (msg.what) {
			case REFRESH:
				next = refreshTime();
				queueNextRefresh(next);
				break;
			}
		}
	};

	/**
	 * Run from onServiceConnected: starts or resumes the selection, then updates the button,
	 * labels and refresh loop.
	 */
	private void handlePlay() {
		playTrack();
		setPlayButtonImage();
		updateTrackInfo();
		long next = refreshTime();
		queueNextRefresh(next);
	}

	/**
	 * Returns early without a service; the refresh loop is then started by the connection callback
	 * instead.
	 */
	private void playTrack() {
		Log.d(TAG, "playTrack() called");
		if (mService == null) {
			Log.d(TAG, "mService is null");
			return;
		}

		Track serviceTrack = mService.getTrack();

		// If the track hasn't changed, just update info and
		// set the correct track time
		if (serviceTrack != null && currentID == serviceTrack.getId()) {

			setPlayButtonImage();
			updateTrackInfo();

		} else {

			// Otherwise start the requested track
			Log.d(TAG, "Playing track: " + currentID);
			// The id is used as both local and server id; the service is stopped before open so
			// the new track replaces the old one.
			Track track = createTrack(currentID, currentName, currentArtist);
			mService.stop();
			mService.open(track);
			play();
		}

		long next = refreshTime();
		queueNextRefresh(next);
	}

	private void playAlbum(long albumId, int trackPos) {
		Log.d(TAG, "playAlbum() called");
		if (mService == null) {
			Log.d(TAG, "mService is null");
			return;
		}
		
		List<Track> tracks = new ArrayList<Track>();
		tracks.add(createTrack(0, "", ""));
		mService.stop();
		mService.open(tracks);
		mService.setPlaylistPosition(trackPos);
		play();

		long next = refreshTime();
		queueNextRefresh(next);
	}

	/**
	 * Updates only the name and total duration; the elapsed time label is set by refreshTime.
	 */
	private void updateTrackInfo() {
		Log.d(TAG, "updateTrackInfo() called");

		if (mService != null) {

			Track track = mService.getTrack();
			if (track != null) {
				// Name
				mTrackNameLabel.setText(track.getName());

				// Duration
				int duration = mService.getDuration();
				Log.d(TAG, "duration: "+duration);
				String position = "--:--";
				
				// A duration of 0 is treated as not known yet: the label shows "--:--" and the
				// loading spinner stays visible until a later call sees a real duration.
				if (duration != 0) {
					position = MusicUtils.millisToTimer(duration);
					loadProgress.setVisibility(View.GONE);
				} else {
					loadProgress.setVisibility(View.VISIBLE);
				}

				mTrackTotalDurationLabel.setText(position);

			}
		}
	}

	/**
	 * Returns the delay before the next refresh: 500 ms with no service, 1000 ms otherwise. With
	 * pos 0 the progress stays 0, so the bar resets to 0 and the elapsed label keeps its old text.
	 */
	private long refreshTime() {
		long next = 500;
		int progress = 0;
		String position = null;

		if (mService != null) {
			int pos = mService.getPosition();

			if (pos > 0) {
				int duration = mService.getDuration();
				progress = MusicUtils.getProgressPercentage(pos, duration);
				position = MusicUtils.millisToTimer(pos);
				mTrackCurrentDurationLabel.setText(position);
			}

			// Only update the progress bar if the user isn't in the middle of changing it
			if (!mProgressIsSeeking)
				mTrackProgressBar.setProgress(progress);
			next = 1000;
		}
		return next;
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart() ran");
		super.onStart();

		// Binds on start only when the activity reports the list service should be bound and no
		// binding is active yet.
		if (MusicLauncher.isBindListService() && !mIsBound) {
			Intent bindIntent = MusicLauncher.getListService();
			getActivity().bindService(bindIntent, mServiceConn, Context.BIND_AUTO_CREATE);
			mIsBound = true;
		}
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("it.codegen.mobile.dialogtraveller.TRACK_STARTED");
		intentFilter.addAction("it.codegen.mobile.dialogtraveller.PLAYSTATE_CHANGE");
		intentFilter.addAction("it.codegen.mobile.dialogtraveller.TRACK_CHANGED");
		intentFilter.addAction("it.codegen.mobile.dialogtraveller.TRACK_ERROR");
		// Registered with LocalBroadcastManager, so only broadcasts sent inside this app arrive;
		// onStop unregisters it.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStatusListener, new IntentFilter(intentFilter));
	}

	/**
	 * Stores the selection and refreshes both adapters so their rows redraw. If not bound,
	 * playback starts later in onServiceConnected; if already bound, playTrack runs at once.
	 */
	public void startPlay(long id, String track, String artist){
		currentID = id;
		currentName = track;
		currentArtist = artist;
		
		if(artistAdapter!=null)
			artistAdapter.notifyDataSetChanged();
		if(albumAdapter!=null)
			albumAdapter.notifyDataSetChanged();
		((MusicLauncher)getActivity()).startListService();
		
		if(!mIsBound){
			Intent bindIntent = MusicLauncher.getListService();
			getActivity().bindService(bindIntent, mServiceConn, Context.BIND_AUTO_CREATE);
			mIsBound = true;
		} else {
			playTrack();
		}
	}
	
	@Override
	public void onStop() {
		Log.d(TAG, "onStop() ran");
		// The paused flag is set before removing messages so a refresh already running cannot
		// queue another.
		mIsActivityPaused = true;
		mHandler.removeMessages(REFRESH);

		if (mIsBound) {
			getActivity().unbindService(mServiceConn);
			mIsBound = false;
		}

		// unregister our receiver
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStatusListener);

		super.onStop();
	}

		/**
		 * Stops playback and unbinds; with mIsBound cleared, the next startPlay binds again and
		 * playback restarts through onServiceConnected.
		 */
		public void clearBeforePlay(){
		if (mIsBound) {
			if (mService != null)
				mService.stop();
			getActivity().unbindService(mServiceConn);
			mIsBound = false;
		}
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause() ran");
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume() ran");
		super.onResume();
		// Cleared before queueNextRefresh, which would otherwise refuse to restart the loop.
		mIsActivityPaused = false;
		setPlayButtonImage();
		updateTrackInfo();
		long next = refreshTime();
		queueNextRefresh(next);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy() ran");
		super.onDestroy();
	}

	/**
	 * Does nothing without a service or without a loaded track.
	 */
	protected void togglePlayPause() {
		if (mService != null) {
			if (mService.getTrack() != null) {
				if (mService.isPlaying()) {
					pause();
				} else {
					play();
				}
			}
		}
	}

	/**
	 * Asks the activity to stop its live playback before starting the service's track.
	 */
	private void play() {
		((MusicLauncher)getActivity()).stopLivePlay();
		if (mService != null) {
			mService.play();
			setPlayButtonImage();
		}
	}

	private void pause() {
		if (mService != null) {
			mService.pause();
			setPlayButtonImage();
		}
	}

	/**
	 * Also sets the song name label from the current selection, or empty text when none is set.
	 */
	protected void setPlayButtonImage() {
		if(currentName!=null)
			songName.setText(currentName); 
		else
			songName.setText("");
		if (mService != null && mService.isPlaying()) {
			mPlayButton.setImageResource(R.drawable.ic_action_pause);
		} else {
			mPlayButton.setImageResource(R.drawable.ic_action_play);
		}
	}

	protected void toggleShuffle() {
	}

	protected void setShuffleButtonImage() {
	}

	protected void toggleRepeat() {
	}

	protected void setRepeatButtonImage() {
	}

	/**
	 * Play state changes only update the button; start and change also refresh track info; errors
	 * update the button and show a toast.
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "mStatusListener.onReceive() called");

			String action = intent.getAction();

            if (action.equals("it.codegen.mobile.dialogtraveller.PLAYSTATE_CHANGE")) {
				Log.d(TAG, "Track stopped/resumed");
				setPlayButtonImage();
			} else if (action.equals("it.codegen.mobile.dialogtraveller.TRACK_STARTED") ||
            		   action.equals("it.codegen.mobile.dialogtraveller.TRACK_CHANGED")) {
				Log.d(TAG, "Track started/changed");
				setPlayButtonImage();
				updateTrackInfo();
            } else if (action.equals("it.codegen.mobile.dialogtraveller.TRACK_ERROR")) {
				Log.d(TAG, "Track error");
				setPlayButtonImage();
				Toast.makeText(getActivity(), "Error playing track", Toast.LENGTH_LONG).show();
			}
		}
	};
	
// Tab Section	
	private void setTab1(){
		// The selected tab gets a transparent background and the other a tab drawable; before
		// loading finishes the adapter here is still null.
		musicTab1.setBackgroundColor(Color.TRANSPARENT);
		musicTab2.setBackgroundResource(R.drawable.music_tab_bg);
		expandableListView.setAdapter(artistAdapter);
	}
	private void setTab2(){
		musicTab1.setBackgroundResource(R.drawable.music_tab_bg2);
		musicTab2.setBackgroundColor(Color.TRANSPARENT);
		expandableListView.setAdapter(albumAdapter);
	}
	
	// Groups the tracks under each artist and under each album
	private void createChildArrays() throws JSONException{
	// For each artist, every track is scanned and kept when its nested artist id matches. Example:
	// artists A and B with tracks whose artist ids are A, B, A give [[t0, t2], [t1]]. A track
	// whose id matches no artist lands in no group, and a missing "artist" object throws
	// JSONException up to onPostExecute.
	artistChildsList=new ArrayList<JSONArray>();
	albumChildsList=new ArrayList<JSONArray>();
		
		for(int i=0; i< artistArray.length();i++){
			String currentArtistID=artistArray.getJSONObject(i).getString("id");
			JSONArray currentArray= new JSONArray();
			for(int j=0;j<tracksArray.length();j++){
				if(tracksArray.getJSONObject(j).getJSONObject("artist").getString("id").equals(currentArtistID))
					currentArray.put(tracksArray.getJSONObject(j));
			}
			artistChildsList.add(currentArray);
		}
		
		// Same grouping by the nested album id, giving one child array per entry of albumsArray.
		for(int i=0; i< albumsArray.length();i++){
			String currentAlbumID=albumsArray.getJSONObject(i).getString("id");
			JSONArray currentArray= new JSONArray();
			for(int j=0;j<tracksArray.length();j++){
				if(tracksArray.getJSONObject(j).getJSONObject("album").getString("id").equals(currentAlbumID))
					currentArray.put(tracksArray.getJSONObject(j));
			}
			albumChildsList.add(currentArray);
		}
	}
	
// Load Thread	
	private class LoadTracks extends AsyncTask<String, Integer, String[]> {
		/**
		 * The three downloads run one after another; if any throws, stringsResult stays null, so
		 * the result is either all three strings or null.
		 */
		@Override
		protected String[] doInBackground(String... params) {
			String tracksUrlString = params[0];
			String artistUrlString = params[1];
			String albumUrlString = params[2];
			String tracksResult = null;
			String artistResult = null;
			String albumResult = null;
			String[] stringsResult = null;
			GetJason loader = new GetJason();
			
			try {
				tracksResult =  loader.getRemoteString(tracksUrlString);
				artistResult = loader.getRemoteString(artistUrlString);
				albumResult = loader.getRemoteString(albumUrlString);
				stringsResult = new String[] {tracksResult,artistResult,albumResult};
			} catch (Exception e) {
				e.printStackTrace();
			}
			return stringsResult;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			try {
				// A null result from a failed download throws here and is handled by the catch
				// below, which shows the error view.
				tracksArray = new JSONArray(result[0]);
				artistArray = new JSONArray(result[1]);
				albumsArray =new JSONArray(result[2]);
				progress.setVisibility(View.GONE);
				
				// Only the tracks and artists lengths are checked; an empty album list still
				// builds an album tab with no groups.
				if(tracksArray.length()!=0 && artistArray.length()!=0){
					viewContainer.setVisibility(View.VISIBLE);
					errorText.setVisibility(View.GONE);
					// Must run before the adapters are built, since they take the child lists it
					// fills.
					createChildArrays();
					artistAdapter= new MusicExpandableListAdapter(artistArray,artistChildsList, expandableListView, fragment.getActivity(), fragment);
					albumAdapter= new MusicExpandableListAdapter(albumsArray,albumChildsList, expandableListView, fragment.getActivity(), fragment);
					// Each finished load selects the artist tab.
					setTab1();
				}
				else {
					viewContainer.setVisibility(View.GONE);
					errorText.setVisibility(View.VISIBLE);
					errorText.setText("Sorry! no results found!");
				}
			} catch (Exception e) {
				e.printStackTrace();
				viewContainer.setVisibility(View.GONE);
				errorText.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Builds a Track with the same value as local and server id and a track number of 0.
	 */
	private Track createTrack(long trackID, String name, String artist) {

		Track track = new Track();
		track.setId(trackID);
		track.setServerId(trackID);
		track.setName(name);
		track.setArtist(artist);
		track.setTrackNumber(0);
		return track;
	}

	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			Log.d(TAG, "onServiceConnected() ran");
			// The binder is cast to PlayerServiceBinder to get the service object directly.
			mService = ((PlayerService.PlayerServiceBinder) obj).getService();
			// If the service already has a track, the selection is taken from it so the UI matches
			// what the service holds.
			if(mService.getTrack()!=null){
				currentID = mService.getTrack().getId();
				currentName = mService.getTrack().getName();
				currentArtist = mService.getTrack().getArtist();
			}
			// A non-null artist means a track was chosen or taken from the service; handlePlay
			// then reaches playTrack, which with matching ids only refreshes the UI.
			if(currentArtist!=null)
				handlePlay();
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			// Clearing the reference makes every control method fall back to doing nothing.
			mService = null;
		}
	};
}
