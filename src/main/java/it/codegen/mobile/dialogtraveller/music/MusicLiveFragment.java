/*
 * Drives a live radio screen: when the view is built it fetches the stream's metadata in the
 * background, fills the title and artist labels, and then lets the first play press start
 * playback. Playback runs in a bound PlayerLiveService. The first play starts and binds the
 * service, and the connection callback opens a track built from the metadata and plays it. While
 * the fragment is resumed, a Handler message loop polls the service for position to update the
 * elapsed time and progress bar, and a local broadcast receiver, registered from onStart to
 * onStop, redraws the button and labels on service events. The flags isMetadataLoaded,
 * isPlayStarted, playOnConnect, mIsBound and mIsActivityPaused set the order of these steps.
 */
package it.codegen.mobile.dialogtraveller.music;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.music.live.PlayerLiveService;
import it.codegen.mobile.dialogtraveller.music.util.IcyStreamMeta;
import it.codegen.mobile.dialogtraveller.music.util.MusicUtils;
import it.codegen.mobile.dialogtraveller.music.util.Track;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class MusicLiveFragment extends SherlockFragment {

	private static final String TAG = MusicLiveFragment.class.getSimpleName();
	
	public static final String ACTION_PLAY_ALBUM = "com.pugh.sockso.android.player.live.ACTION_PLAY_ALBUM";
	public static final String ACTION_PLAY_TRACK = "com.pugh.sockso.android.player.live.ACTION_PLAY_TRACK";
	public static final String ACTION_VIEW_PLAYER = "com.pugh.sockso.android.player.live.ACTION_VIEW_PLAYER";
	
	private final long currentID = 0;
	/**
	 * Filled by MetadataTask from the stream description and title and overwritten by startPlay;
	 * playTrack builds its track from these, and onServiceConnected plays only once currentArtist
	 * is non-null.
	 */
	private String currentArtist;
	private String currentName;
	
	/**
	 * Set in onServiceConnected and cleared only in onServiceDisconnected; every control checks it
	 * for null, so presses before a connection do nothing.
	 */
	private PlayerLiveService mService;
	/**
	 * Prevents a double bind or unbind: set true right after bindService in onStart and startPlay,
	 * and false after unbindService in onStop and clearBeforePlay.
	 */
	private boolean mIsBound = false;
	/**
	 * True from onStop until onResume; queueNextRefresh checks it, so the refresh loop stops
	 * re-posting itself while the fragment is not visible.
	 */
	private boolean mIsActivityPaused = false;
	private boolean mIsShuffling = false;
	private boolean mIsRepeating = false;
	/**
	 * True while the user drags the track bar, so refreshTime does not move the thumb out from
	 * under the finger.
	 */
	private boolean mProgressIsSeeking = false;

	// player
	private ImageButton mPlayButton;
	private ImageButton mForwardButton;
	private ImageButton mBackwardButton;
	private ImageButton mNextButton;
	private ImageButton mPreviousButton;
	private ImageButton mRepeatButton;
	private ImageButton mShuffleButton;
	private ImageButton mPlaylistButton;
	private SeekBar mTrackProgressBar;
	private TextView mTrackCurrentDurationLabel;
	private TextView mTrackTotalDurationLabel;
	
	private TextView playDurationText;
	
	private TextView mTrackNameLabel;
	private TextView mArtistNameLabel;
	private TextView mAlbumNameLabel;
	private ImageView mAlbumCover;

	// live radio
	private TextView streamTitle;
	private TextView streamArtist;
	private ProgressBar metaProgress;
	private ProgressBar timerProgress;
	private Button playButtonV2;
	private Button pauseButtonV2;
	private Button stopButtonV2;
	private SeekBar volumeSeekBar;
	
	/**
	 * The what-code of the only message mHandler acts on.
	 */
	private static final int REFRESH = 1;
	/**
	 * Per fragment, so a new player starts afresh: Play starts the stream once the metadata is
	 * loaded; once isPlayStarted is true, play presses go through the service instead of startPlay.
	 */
	public boolean isMetadataLoaded = false;
	public boolean isPlayStarted = false;
	/**
	 * Set when startPlay binds, so only that connection plays; a rebind in onStart leaves a paused
	 * or never-started stream as it is.
	 */
	private boolean playOnConnect = false;

	/**
	 * Each REFRESH message redraws the position and posts the next one after the delay refreshTime
	 * returns, so the loop keeps itself going: every 1000 ms while a service is connected, every
	 * 500 ms otherwise.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
				case REFRESH: {
					long next = refreshTime();
					queueNextRefresh(next);
					break;
				}

				default:
					break;
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_live2, container, false);

		// get player references
		mPlayButton = (ImageButton) rootView.findViewById(R.id.playPauseButton);
		mForwardButton = (ImageButton) rootView.findViewById(R.id.forwardButton);
		mBackwardButton = (ImageButton) rootView.findViewById(R.id.backwardButton);
		mNextButton = (ImageButton) rootView.findViewById(R.id.nextButton);
		mPreviousButton = (ImageButton) rootView.findViewById(R.id.previousButton);
		mPlaylistButton = (ImageButton) rootView.findViewById(R.id.playlistButton);
		mRepeatButton = (ImageButton) rootView.findViewById(R.id.repeatButton);
		mShuffleButton = (ImageButton) rootView.findViewById(R.id.shuffleButton);
		mTrackProgressBar = (SeekBar) rootView.findViewById(R.id.trackProgressBar);
		// The track bar works in percent, 0 to 100, which matches getProgressPercentage in
		// refreshTime and the value seekTo hands back to the service.
		mTrackProgressBar.setMax(100);
		mTrackCurrentDurationLabel = (TextView) rootView.findViewById(R.id.trackCurrentDurationLabel);
		mTrackTotalDurationLabel = (TextView) rootView.findViewById(R.id.trackTotalDurationLabel);
		mTrackNameLabel = (TextView) rootView.findViewById(R.id.trackNameLabel);
		mAlbumCover = (ImageView) rootView.findViewById(R.id.coverImage);

		// get live radio references
		streamTitle = (TextView) rootView.findViewById(R.id.stream_title);
		streamArtist = (TextView) rootView.findViewById(R.id.stream_artist);
		playDurationText = (TextView) rootView.findViewById(R.id.timer_text);
		
		metaProgress = (ProgressBar) rootView.findViewById(R.id.stream_load_spinner);
		timerProgress = (ProgressBar) rootView.findViewById(R.id.stream_timer_progress);
		playButtonV2 = (Button) rootView.findViewById(R.id.btn_play_v2);
		pauseButtonV2 = (Button) rootView.findViewById(R.id.btn_pause_v2);
		stopButtonV2 = (Button) rootView.findViewById(R.id.btn_stop_v2);
		volumeSeekBar = (SeekBar) rootView.findViewById(R.id.volume_seekbar);
		
		// Both spinners start hidden; the metadata spinner is shown again just before the metadata
		// task starts and hidden once its result is shown.
		metaProgress.setVisibility(View.GONE);
		timerProgress.setVisibility(View.GONE);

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
			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.d(TAG, "onStartTrackingTouch() ran: " + seekBar.getProgress());
				mProgressIsSeeking = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				// this is called even when we set the progress bar
				// in the refreshTime() method
				// for now this isn't handled
			}

			// Seeks only when the finger is lifted, then clears the flag so the next refresh draws
			// the position the service reports.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d(TAG, "onStopTrackingTouch() ran: " + seekBar.getProgress());
				seekTo(seekBar.getProgress());
				mProgressIsSeeking = false;
			}

		});
		
		// The first press after the metadata arrives starts and binds the service through
		// startPlay. Later presses go through play when a service is connected but idle. Before
		// the metadata loads, with no service connected, a press does nothing.
		playButtonV2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isMetadataLoaded && !isPlayStarted) {
					startPlay(currentName, currentArtist);
					isPlayStarted = true;
				}
				else if (mService != null && !mService.isPlaying()) {
					play();
				}
			}
		});

		pauseButtonV2.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (mService != null && mService.isPlaying()) {
					pause();
				}
			}
		});

		// Stop does the same as pause: the service is paused, not stopped.
		stopButtonV2.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (mService != null && mService.isPlaying()) {
					pause();
				}
			}
		});
		
		// A malformed stream URL is only logged. In that case isMetadataLoaded stays false, so the
		// first-start branch of the play buttons is never taken and the spinner stays visible.
		try {
			// Start the MetadataTask
			metaProgress.setVisibility(View.VISIBLE);
			URL metaUrl = new URL(Constants.LIVE_STREAM_URL);
			new MetadataTask().execute(new URL[] { metaUrl });
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}		

		((MusicLauncher2) getActivity()).setLivePlayListener(new MusicLauncher2.stopLivePlay() {
			
			// Callback the activity invokes to halt live playback; it pauses the service and
			// refreshes the track labels.
			@Override
			public void stopPlay() {
				pause();
				updateTrackInfo();
			}
		});
		
		timerProgress.setVisibility(View.GONE);
		// Get the audio manager
		final AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		// Setup the seek bar
	    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    // The bar spans the device's STREAM_MUSIC range and starts at the current level;
	    // setProgress runs before the listener is attached, so it does not write the volume back.
	    volumeSeekBar.setMax(maxVolume);
	    volumeSeekBar.setProgress(curVolume);
	    volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {	
	        @Override
	        public void onStopTrackingTouch(SeekBar arg0) {
	        }

	        @Override
	        public void onStartTrackingTouch(SeekBar arg0) {
	        }

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// Fires on every change, drags included, and writes the level straight to the
				// music stream; flag 0 requests no system volume panel.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC , arg1, 0);
			}
	    });
	    
	    FontUtils.setCustomFont(rootView, getActivity().getAssets());

		return rootView;
	}

	/**
	 * Hands the 0–100 bar value and the service's duration to MusicUtils.progressToTimer and seeks
	 * to the position it returns; with no service connected the drag has no effect.
	 */
	protected void seekTo(int progress) {
		if (mService != null) {
			int seekPos = MusicUtils.progressToTimer(progress, mService.getDuration());
			mService.seekTo(seekPos);
		}
	}

	/**
	 * Each of these transport methods forwards to the service and is a no-op until the service is
	 * connected.
	 */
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
	 * The message is obtained before queued REFRESH messages are removed, and it is not in the
	 * queue yet, so it survives. Removing first keeps at most one refresh pending, so onResume or
	 * handlePlay calling this while a loop runs does not start a second loop. When paused, nothing
	 * is posted and the loop ends.
	 */
	private void queueNextRefresh(long delay) {
		if (!mIsActivityPaused) {
			Message message = mHandler.obtainMessage(REFRESH);
			mHandler.removeMessages(REFRESH);
			mHandler.sendMessageDelayed(message, delay);
		}
	}

	/**
	 * 
	 * Handles a new play by updating the UI and controlling the service
	 * 
	 */
	private void handlePlay() {

		// playTrack already redraws and queues a refresh; the calls below redraw the same state
		// and replace the pending message.
		playTrack();

		setPlayButtonImage();
		updateTrackInfo();

		long next = refreshTime();
		queueNextRefresh(next);
	}

	/**
	 * 
	 * Plays a new track built from the current stream name and artist
	 * 
	 */
	private void playTrack() {
		
		Log.d(TAG, "playTrack() called");
		if (mService == null) {
			Log.d(TAG, "mService is null");
			return;
		}

		Track track = mService.getTrack();
		// Always start playing a new track
		long trackId = 0;
		
		Log.d(TAG, "Playing track: " + trackId);
		// Every play builds a fresh track from the latest metadata with id 0, and the service is
		// stopped and reopened, so play after pause reopens the live stream rather than continuing
		// from the paused position.
		track = createTrack(trackId, currentName, currentArtist);
		
		// make sure the service is stopped and idle so we don't
		// get any errors when opening a new track
		mService.stop();

		// open the new track
		mService.open(track);
		
		if (mService != null) {
			// begin playing the new track
			mService.play();
			setPlayButtonImage();
		}

		setPlayButtonImage();
		updateTrackInfo();

		long next = refreshTime();
		queueNextRefresh(next);

	}

	/**
	 * 
	 * Updates info about currently playing track
	 * 
	 */
	private void updateTrackInfo() {
		
		Log.d(TAG, "updateTrackInfo() called");

		if (mService != null) {

			Track track = mService.getTrack();
			if (track != null) {

				// Runs only when the service holds a track; otherwise the labels keep their
				// previous text.
				mTrackNameLabel.setText(track.getName());

				int duration = mService.getDuration();
				Log.d(TAG, "duration: " + duration);

				// display duration of unknown if track hasn't started yet
				String durationLabel = "--:--";

				if (duration != 0) {
					durationLabel = MusicUtils.millisToTimer(duration);
				}

				mTrackTotalDurationLabel.setText(durationLabel);
				
			}

		}

	}

	/**
	 * 
	 * Does some calculations and stuff to refresh track positions and stuff
	 * 
	 */
	private long refreshTime() {

		// Returns the delay until the next refresh. A position of 0 or less shows Buffering.. and
		// sets progress 0. Otherwise progress is the position as a percentage of the duration, and
		// the label shows the elapsed time from millisToTimer.
		long next = 500;
		long nextSlow = 1000;

		if (mService != null) {

			int position = mService.getPosition();

			// set progress based on if seek bar is being updated
			int progress = 0;
			
			if (position > 0) {
				int duration = mService.getDuration();
				progress = MusicUtils.getProgressPercentage(position, duration);
				String currentDuration = MusicUtils.millisToTimer(position);
				playDurationText.setText(currentDuration);
			}
			else {
				playDurationText.setText("Buffering..");
			}
			
			if (!mProgressIsSeeking) {
				mTrackProgressBar.setProgress(progress);
			}
			
			return nextSlow;

		}

		return next;

	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart() ran");

		super.onStart();

		// Rebinds after a stop only when the activity reports that the live service is in use and
		// no binding is held.
		if (MusicLauncher2.isBindLiveService() && !mIsBound) {
			Intent bindIntent = MusicLauncher2.getLiveService();
			getActivity().bindService(bindIntent, mServiceConn, Context.BIND_AUTO_CREATE);
			mIsBound = true;
		}
		
        // These are the four actions mStatusListener handles; the registration lasts until onStop
        // unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("it.codegen.mobile.dialogtraveller.live.TRACK_STARTED");
        intentFilter.addAction("it.codegen.mobile.dialogtraveller.live.PLAYSTATE_CHANGE");
        intentFilter.addAction("it.codegen.mobile.dialogtraveller.live.TRACK_CHANGED");
        intentFilter.addAction("it.codegen.mobile.dialogtraveller.live.TRACK_ERROR");
        
		// register for broadcast events
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStatusListener, new IntentFilter(intentFilter));
	}
	
	/**
	 * Stores the stream names and asks the activity to start the service. It then either binds and
	 * leaves playback to onServiceConnected, or, if already bound, plays at once through
	 * playTrack. If bound but not yet connected, mService is null and playTrack returns without
	 * playing.
	 */
	public void startPlay(String name, String artist) {
		
		currentName = name;
		currentArtist = artist;
		
		((MusicLauncher2)getActivity()).startLiveService();
		
		if (!mIsBound) {
			Intent bindIntent = MusicLauncher2.getLiveService();
			getActivity().bindService(bindIntent, mServiceConn, Context.BIND_AUTO_CREATE);
			mIsBound = true;
			playOnConnect = true;
		}
		else {
			playTrack();
		}
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop() ran");

		// Set before the pending message is removed, so nothing is posted again until onResume
		// clears it.
		mIsActivityPaused = true;

		// Cancel a pending update to the UI
		mHandler.removeMessages(REFRESH);

		// unbindService does not trigger onServiceDisconnected, so mService keeps its reference
		// after this.
		if (mIsBound) {
			// Detach our existing connection
			getActivity().unbindService(mServiceConn);
			mIsBound = false;
		}

		// unregister for broadcast events
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStatusListener);

		super.onStop();
	}
	
	/**
	 * Drops the binding so the next startPlay binds again with playOnConnect set and plays from
	 * the connection callback; the broadcast receiver and mService are not touched.
	 */
	public void clearBeforePlay() {
		if (mIsBound) {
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

		// Clearing the flag before queueNextRefresh restarts the refresh loop that onStop ended.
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
	 * Makes the same first-start decision as the second play button; after that it pauses a
	 * playing service or restarts an idle one.
	 */
	protected void togglePlayPause() {
		if (isMetadataLoaded && !isPlayStarted) {
			startPlay(currentName, currentArtist);
			isPlayStarted = true;
		}
		else if (mService != null) {
			if (mService.isPlaying()) {
				pause();
			}
			else {
				play();
			}
		}
	}
	
	/**
	 * Stops the activity's list playback before restarting the live stream through startPlay,
	 * which rebuilds and reopens the track.
	 */
	private void play() {
		
		((MusicLauncher2)getActivity()).stopListPlay();
		startPlay(currentName, currentArtist);
	}
	
	private void pause() {
		if (mService != null) {
			mService.pause();
			setPlayButtonImage();
		}
	}
	
	protected void setPlayButtonImage() {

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
	 * 
	 * Broadcast receiver for playback status events sent by the live player service
	 * 
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {

		// A play-state change only redraws the button; a start or change also refreshes the
		// labels; an error redraws the button and shows a long toast.
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d(TAG, "mStatusListener.onReceive() called");
			String action = intent.getAction();

			if (action.equals("it.codegen.mobile.dialogtraveller.live.PLAYSTATE_CHANGE")) {
				Log.d(TAG, "Track stopped/resumed");
				setPlayButtonImage();
			} else if (action.equals("it.codegen.mobile.dialogtraveller.live.TRACK_STARTED")
					|| action.equals("it.codegen.mobile.dialogtraveller.live.TRACK_CHANGED")) {
				Log.d(TAG, "Track started/changed");
				setPlayButtonImage();
				updateTrackInfo();
			} else if (action.equals("it.codegen.mobile.dialogtraveller.live.TRACK_ERROR")) {
				Log.d(TAG, "Track error");
				setPlayButtonImage();
				Toast.makeText(getActivity(), "Error playing track", Toast.LENGTH_LONG).show();
			}

		}

	};

	private ServiceConnection mServiceConn = new ServiceConnection() {

		public void onServiceConnected(ComponentName classname, IBinder obj) {
			Log.d(TAG, "onServiceConnected() ran");
			mService = ((PlayerLiveService.PlayerServiceBinder) obj).getService();
			// Plays only for startPlay's bind, once currentArtist is set by the metadata task or
			// startPlay; otherwise the connection only refreshes the play button.
			if (currentArtist != null && playOnConnect) {
				handlePlay();
			}
			// Reset even when playback was skipped because currentArtist was null, so that press
			// does not play on some later connection.
			playOnConnect = false;
			setPlayButtonImage();
		}

		public void onServiceDisconnected(ComponentName classname) {
			// With mService null, every control becomes a no-op until a connection is made again.
			mService = null;
		}
	};

	/**
	 * Uses the same id for the local and server id and sets track number 0; playTrack always
	 * passes id 0.
	 */
	private Track createTrack(long id, String name, String artist) {
		Track track = new Track();
		track.setId(id);
		track.setServerId(id); 
		track.setName(name);
		track.setArtist(artist);
		track.setTrackNumber(0);

		return track;
	}

	/**
	 * Reads the stream metadata off the main thread, then publishes the artist and title and
	 * enables the first play on the main thread.
	 */
	protected class MetadataTask extends AsyncTask<URL, Integer, IcyStreamMeta> {
		protected IcyStreamMeta streamMeta;

		@Override
		protected IcyStreamMeta doInBackground(URL... url) {
			streamMeta = new IcyStreamMeta(url[0]);
			try {
				streamMeta.refreshMeta();
			} catch (IOException e) {
				Log.e(MetadataTask.class.toString(), "Can't read the stream metadata", e);
			}
			// Returns the metadata object even after an IOException, so onPostExecute still runs
			// and tries to read it.
			return streamMeta;
		}

		protected void onPostExecute(IcyStreamMeta result) {
			try {
				// Reads the field, which holds the same object as result. isMetadataLoaded is set
				// only after both labels are filled, so any exception here leaves the first play
				// disabled and the spinner showing.
				currentArtist = streamMeta.getDescriptionV2();
				currentName = streamMeta.getTitleV2();
				streamArtist.setText(currentArtist);
				streamTitle.setText(currentName);
				isMetadataLoaded = true;
				metaProgress.setVisibility(View.GONE);
			} catch (Exception e) {
				Log.e(MetadataTask.class.toString(), "Can't show the stream metadata", e);
			}
		}
	}
	
}
