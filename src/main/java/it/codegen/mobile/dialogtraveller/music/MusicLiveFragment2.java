/*
 * Plays a live radio stream and shows its title, artist, elapsed time and a volume control. When
 * the view is created, MetadataTask reads the stream's title and artist in the background, and
 * onStart binds to PlayerLiveService. A play press goes through startPlay, which starts the
 * service through the host activity and then either binds and plays in onServiceConnected (via
 * handlePlay) or plays at once through playTrack. While the fragment is visible, a Handler loop of
 * REFRESH messages calls refreshTime to update the timer text and progress bar. Local broadcasts
 * from the service refresh the button image and track info. Shared state includes mService,
 * mIsBound, playOnConnect, the metadata strings and the static isPlayStarted.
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

public class MusicLiveFragment2 extends SherlockFragment {
	
	private static final String TAG					= MusicLiveFragment2.class.getSimpleName();

	public static final String ACTION_PLAY_ALBUM    = "com.example.sockso.android.player.live.ACTION_PLAY_ALBUM";
	public static final String ACTION_PLAY_TRACK    = "com.example.sockso.android.player.live.ACTION_PLAY_TRACK";
	public static final String ACTION_VIEW_PLAYER   = "com.example.sockso.android.player.live.ACTION_VIEW_PLAYER";
	
	private ImageButton mPlayButton;
	private ImageButton mForwardButton;
	private ImageButton mBackwardButton;
	private ImageButton mNextButton;
	private ImageButton mPreviousButton;
	private ImageButton mPlaylistButton;
	private ImageButton mRepeatButton;
	private ImageButton mShuffleButton;
	private SeekBar		mTrackProgressBar;
	private ImageView	mAlbumCover;
	private TextView	mTrackCurrentDurationLabel;
	private TextView	mTrackTotalDurationLabel;
	private TextView	mTrackNameLabel;
	private TextView	mAlbumNameLabel;
	private TextView	mArtistNameLabel;
	
	private TextView streamTitle;
	private TextView streamArtist;
	private TextView playDurationText;
	private ProgressBar metaProgress;
	private ProgressBar timerProgress;
	private SeekBar volumeSeekBar;
	
	private Button playButtonV2;
	private Button pauseButtonV2;
	private Button stopButtonV2;
	
	/**
	 * Set from the binder in onServiceConnected and cleared in onServiceDisconnected. Binding is
	 * asynchronous, so every command method checks it for null and does nothing until the
	 * connection arrives.
	 */
	private PlayerLiveService	 mService;
	
	/**
	 * Pairs each bindService with one unbindService across onStart, startPlay, onStop and
	 * clearBeforePlay, because unbinding a connection that is not bound throws
	 * IllegalArgumentException.
	 */
	private boolean mIsBound			    = false;
    /**
     * Set true in onStop and false in onResume. While it is true, queueNextRefresh schedules
     * nothing, so the refresh loop ends once the fragment is hidden.
     */
    private boolean mIsActivityPaused 	    = false;
	private boolean mIsShuffling			= false;
	private boolean mIsRepeating			= false;
	/**
	 * True while the user drags the track bar, so refreshTime leaves the thumb where the finger
	 * put it instead of resetting it to the playback percentage.
	 */
	private boolean mProgressIsSeeking		= false;
		
	/**
	 * The first play press goes through startPlay, and later presses toggle pause and play. The
	 * stopPlay callback from the activity resets it, so the next press starts over.
	 */
	public static boolean isPlayStarted = false;
	public static boolean isMetadataLoaded = true;
	/**
	 * Set when startPlay binds, so only that connection plays; the rebind in onStart leaves a
	 * paused or never-started stream as it is.
	 */
	private boolean playOnConnect = false;
	
	private final long currentID = 0;
	
	private String currentName;
	private String currentArtist;
	
	/**
	 * The only message code mHandler acts on; queueNextRefresh keeps at most one pending.
	 */
	private static final int REFRESH = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_live3, container, false);
        
        // Setup the layout elements
        mPlayButton			        	= (ImageButton) rootView.findViewById(R.id.playPauseButton);
        mForwardButton		        	= (ImageButton) rootView.findViewById(R.id.forwardButton);
        mBackwardButton		        	= (ImageButton) rootView.findViewById(R.id.backwardButton);
        mNextButton			        	= (ImageButton) rootView.findViewById(R.id.nextButton);
        mPreviousButton		        	= (ImageButton) rootView.findViewById(R.id.previousButton);
        mPlaylistButton		        	= (ImageButton) rootView.findViewById(R.id.playlistButton);
        mRepeatButton		        	= (ImageButton) rootView.findViewById(R.id.repeatButton);
        mShuffleButton		        	= (ImageButton) rootView.findViewById(R.id.shuffleButton);
        mTrackProgressBar	        	= (SeekBar) rootView.findViewById(R.id.trackProgressBar);
        // A maximum of 100 makes the bar a percentage: refreshTime fills it from
        // getProgressPercentage, and seekTo turns it back into milliseconds with progressToTimer.
        mTrackProgressBar.setMax(100);
        
        mTrackCurrentDurationLabel		= (TextView) rootView.findViewById(R.id.trackCurrentDurationLabel);
        mTrackTotalDurationLabel		= (TextView) rootView.findViewById(R.id.trackTotalDurationLabel);
        mTrackNameLabel					= (TextView) rootView.findViewById(R.id.trackNameLabel);
        mAlbumCover						= (ImageView) rootView.findViewById(R.id.coverImage);
        
        streamTitle = (TextView)rootView.findViewById(R.id.stream_title);
        streamArtist = (TextView)rootView.findViewById(R.id.stream_artist);
        playDurationText = (TextView)rootView.findViewById(R.id.timer_text);
        metaProgress = (ProgressBar)rootView.findViewById(R.id.stream_load_spinner);
        timerProgress =(ProgressBar)rootView.findViewById(R.id.stream_timer_progress);
        playButtonV2 = (Button)rootView.findViewById(R.id.btn_play_v2);
        pauseButtonV2 = (Button)rootView.findViewById(R.id.btn_pause_v2);
        stopButtonV2 = (Button)rootView.findViewById(R.id.btn_stop_v2);
        volumeSeekBar = (SeekBar)rootView.findViewById(R.id.volume_seekbar); 
       
        
        playDurationText.setText("");
        metaProgress.setVisibility(View.GONE);
        timerProgress.setVisibility(View.GONE);
        
        // setup the click listeners
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Log.d(TAG, "PlayPause Button clicked");
            	togglePlayPause();
            }
        });

        mForwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Log.d(TAG, "ForwardSeek Button clicked");
            	seekForward();
            }
        });
        mBackwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Log.d(TAG, "BackwardSeek Button clicked");
            	seekBackward();
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Log.d(TAG, "NextTrack Button clicked");
            	nextTrack();
            }
        });

        mPreviousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Log.d(TAG, "PreviousTrack Button clicked");
            	prevTrack();
            }
        });

        mRepeatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	toggleRepeat();
            }
        });
        
        mShuffleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	toggleShuffle();
            }
        });
        
        mPlaylistButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Log.d(TAG, "PlaylistButton clicked");
            }
        });
        
        // Only a finished drag seeks. onStartTrackingTouch blocks refresh updates, and
        // onStopTrackingTouch seeks to the released percentage and then releases the block.
        mTrackProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d(TAG, "onStopTrackingTouch() ran: " + seekBar.getProgress());
				seekTo( seekBar.getProgress() );
				mProgressIsSeeking = false;
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.d(TAG, "onStartTrackingTouch() ran: " + seekBar.getProgress()) ;
				mProgressIsSeeking = true;
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
        
        // After the first start, a later press calls play only when the service is bound and not
        // playing. play also stops list playback in the activity before restarting the stream.
        playButtonV2.setOnClickListener(new Button.OnClickListener() {
    		public void onClick(View v) {
    				
    			// isMetadataLoaded starts true, so this branch can run before MetadataTask finishes,
    			// with currentName and currentArtist still null. isPlayStarted is static and
    			// shared by every instance of this fragment.
    			if(isMetadataLoaded && !isPlayStarted){
    				startPlay(currentName, currentArtist);
    				isPlayStarted = true;
    			}
    			else if (mService != null && mService.isPlaying() == false)
                    	play();
    		}
    	});
        // Pauses only when a bound service reports playing, so a press while stopped or unbound
        // does nothing.
        pauseButtonV2.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View arg0) {
				
				if ( (mService != null && mService.isPlaying() == true) ) {
					pause();
				}
			}
        });
        
        // Behaves like the pause button: a playing stream is paused, and isPlayStarted stays true,
        // so the next play press resumes through play.
        stopButtonV2.setOnClickListener(new Button.OnClickListener() {
        	public void onClick(View arg0) {
				 
				if ( (mService != null && mService.isPlaying() == true) ) {
					pause();
				}			
        	}
        });
        
        // Metadata is read once per view creation. If the URL is malformed, the task never runs
        // and the spinner stays visible.
        try {
        	metaProgress.setVisibility(View.VISIBLE);
			URL metaUrl = new URL(Constants.LIVE_STREAM_URL);
			new MetadataTask().execute(metaUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
	    ((MusicLauncher2)getActivity()).setLivePlayListener(new MusicLauncher2.stopLivePlay() {
			
			@Override
			public void stopPlay() {
				pause();
				MusicLiveFragment2.isPlayStarted = false;
				playDurationText.setText("");
				updateTrackInfo();
			}
		 });
	    
	    timerProgress.setVisibility(View.GONE);
	    
	    // The volume bar maps directly onto STREAM_MUSIC indexes 0 to max. Its range and initial
	    // value are set before the listener is attached, so setting them up does not call
	    // setStreamVolume.
	    final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
	    int currentVolume, maxVolume;
	    
	    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    
	    volumeSeekBar.setMax(maxVolume);
	    volumeSeekBar.setProgress(currentVolume);
	    
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// A flags value of 0 changes the volume without showing the system volume panel.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, arg1, 0);
				
			}
        	
        });
        
        // Applies the custom font to the whole inflated tree, so it runs after every view has been
        // found.
        FontUtils.setCustomFont(rootView, getActivity().getAssets());
        
        return rootView;
	}
		
	/**
	 * Converts the 0–100 bar position to a millisecond offset, using the service's current
	 * duration.
	 */
	protected void seekTo(int progress) {	
		if (mService != null) {
			int seekPos = MusicUtils.progressToTimer(progress, mService.getDuration() );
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
	 * The pending REFRESH is removed before the new one is sent, so repeated calls from onResume,
	 * playTrack, handlePlay and the handler never stack. The freshly obtained message is not
	 * queued yet, so the removal cannot drop it.
	 */
	private void queueNextRefresh(long delay) {
	    if (!mIsActivityPaused) {
	        Message message = mHandler.obtainMessage(REFRESH);
	        mHandler.removeMessages(REFRESH);
	        mHandler.sendMessageDelayed(message, delay);
		}
	}
	
	/**
	 * Called only from onServiceConnected. If playTrack found the service already playing, this
	 * still refreshes the button, the labels and the refresh loop.
	 */
	private void handlePlay() {
		playTrack();
		setPlayButtonImage();
		updateTrackInfo();
		
		long next = refreshTime();
        queueNextRefresh(next);
	}
	
	/**
	 * Starts playback only when the service is bound and idle. It builds an id-0 track from the
	 * current metadata, then stops, opens and plays it on the service. When the service is already
	 * playing, nothing happens.
	 */
	private void playTrack() {
		Log.d(TAG, "playTrack() called");
		
		if ( mService == null ) {
			Log.d(TAG , "mService is null");
		} else if ( !mService.isPlaying() ) {
			mService.getTrack();
		
			Log.d(TAG, "Playing track: 0");
			Track track = createTrack(0, currentName, currentArtist);
			mService.stop();
			mService.open(track);
		
			if (mService != null) {
				mService.play();
				setPlayButtonImage();
			}
			
			setPlayButtonImage();
			updateTrackInfo();
		
			long next = refreshTime();
			queueNextRefresh(next);
		}
	}
	/**
	 * Shows the service's current track name and total length. A duration of 0 is shown as "--:--"
	 * instead of being formatted.
	 */
	private void updateTrackInfo() {
		Log.d(TAG, "updateTrackInfo() called");
		
		if ( mService != null ) {
			Track track = mService.getTrack();
			
			if (track != null) {
				mTrackNameLabel.setText( track.getName() );
				
				int duration = mService.getDuration();
				Log.d(TAG, "duration: " + duration);
				String durationLabel = "--:--";
				if ( duration != 0 ) {
					durationLabel = MusicUtils.millisToTimer(duration);
				}
				mTrackTotalDurationLabel.setText( durationLabel );
			}
		}
	}
	
	/**
	 * Returns the delay before the next refresh: 500 ms while unbound, 1000 ms once mService
	 * exists. A position above 0 shows the elapsed time. At position 0, the text reads
	 * "Buffering.." if the service's static flag says live playback is on, and is empty otherwise.
	 * The percentage then stays 0.
	 */
	private long refreshTime() {
	    long remaining = 500;

	    if (mService != null) {
	    	int pos = mService.getPosition();
	    	int percentage = 0;
	    
	    	if (pos >0) {
    		    int duration = mService.getDuration();
			    percentage = MusicUtils.getProgressPercentage(pos, duration);
			    String playedDuration = MusicUtils.millisToTimer(pos);
			    
			    playDurationText.setText(playedDuration);
		    } else { 
		    	if(PlayerLiveService.isLivePlaying)
		    		playDurationText.setText("Buffering..");
		    	else
		    		playDurationText.setText("");
		    }
	    	
		    // if seeking then don't change the bar
			if (!mProgressIsSeeking)
				mTrackProgressBar.setProgress(percentage);
			
			remaining = 1000;
	    }
	    
	    return remaining;
	}
	
	/**
	 * We start listening for track status broadcasts when this Activity
	 * is visible to the user
	 */
	@Override
	public void onStart() {
		Log.d(TAG, "onStart() ran");
		super.onStart();

		if (!mIsBound) {
	        Intent bindIntent = MusicLauncher2.getLiveService();
	        getActivity().bindService(bindIntent,  mServiceConn, Context.BIND_AUTO_CREATE);
	        mIsBound = true;
		}
		
        // The four actions must match the strings mStatusListener compares against.
        IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("it.codegen.mobile.dialogtraveller.live.TRACK_STARTED");
		intentFilter.addAction("it.codegen.mobile.dialogtraveller.live.PLAYSTATE_CHANGE");
		intentFilter.addAction("it.codegen.mobile.dialogtraveller.live.TRACK_CHANGED");
		intentFilter.addAction("it.codegen.mobile.dialogtraveller.live.TRACK_ERROR");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStatusListener, new IntentFilter(intentFilter));
	}

	/**
	 * Stores the title and artist used by createTrack, and starts the service so it outlives the
	 * binding.
	 */
	public void startPlay(String track, String artist){
		currentName = track;
		currentArtist = artist;
		
		// Start the live player service
		((MusicLauncher2)getActivity()).startLiveService();
		
		// If not already bound to the PlayerService then bind to it
		// so we can send it commands and get information from it
		if (!mIsBound) {
	        Intent bindIntent = MusicLauncher2.getLiveService();
	        getActivity().bindService(bindIntent,  mServiceConn, Context.BIND_AUTO_CREATE);
	        mIsBound = true;
	        playOnConnect = true;
		} else {
			// When already bound, it plays at once. If onStart's bind has not connected yet,
			// mService is null and playTrack only logs.
			playTrack();
		}
	}
	
	/**
	 * We stop listening for track status broadcasts when this Activity
	 * is no longer visible to the user
	 */
	@Override
	public void onStop() {
		Log.d(TAG, "onStop() ran");
		mIsActivityPaused = true;
		mHandler.removeMessages(REFRESH);
	
		if (mIsBound) {
		    getActivity().unbindService( mServiceConn );
		    mIsBound = false;      
		}
		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStatusListener);
		super.onStop();
	}

	/**
	 * Unbinding here makes the next startPlay bind again with playOnConnect set, so playback
	 * starts through onServiceConnected. mService keeps its reference, because unbinding does not
	 * call onServiceDisconnected.
	 */
	public void clearBeforePlay(){
		if( mIsBound == true ) {
			getActivity().unbindService( mServiceConn );
			mIsBound = false;
		}
	}

	@Override
	public void onPause() {
		Log.d(TAG,"onPause() ran");
		super.onPause();
	}
	
	@Override
	public void onResume() {
		Log.d(TAG,"onResume() ran");
		super.onResume();
	
		mIsActivityPaused = false;
		
		setPlayButtonImage();
		updateTrackInfo();
		
		long next = refreshTime();
		queueNextRefresh(next);
	}
	
	@Override
	public void onDestroy() {		
		Log.d(TAG,"onDestroy() ran");
		super.onDestroy();
	}
	
	/**
	 * Before the first start, it plays through startPlay. Afterwards it pauses or plays based on
	 * the service state, and does nothing while unbound.
	 */
	protected void togglePlayPause(){
		
		if(!isPlayStarted){
			startPlay(currentName, currentArtist);
			isPlayStarted = true;
		}else{
			if (mService != null) {
			    if (mService.isPlaying() == true) {
				    pause();
			    } else {
				    play();
			    }
			}
		}
	}
		
	/**
	 * Asks the activity to stop list playback first, then restarts the live stream through
	 * startPlay.
	 */
	private void play() {
			((MusicLauncher2)getActivity()).stopListPlay();
			startPlay(currentName, currentArtist);
	}
	private void pause() {
	
		if ( mService != null ) {
			mService.pause();
			setPlayButtonImage();
		}
	}
	/**
	 * Shows the pause icon only while a bound service is playing; an unbound state shows play.
	 */
	protected void setPlayButtonImage() {
		
		if ( (mService != null) && ( mService.isPlaying() ) ) {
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
	 * Uses the same value for the local id and server id, with track number 0. Name and artist may
	 * be null if the metadata was not loaded.
	 */
	private Track createTrack(long trackID, String name, String artist){
		Track track = new Track();
		
		track.setId(trackID);
		track.setServerId(trackID);
		track.setName(name);
		track.setArtist(artist);
		track.setTrackNumber(0);
		
		return track;		
	}
	
    /**
     * Reacts to the service's status broadcasts on the main thread. Each branch refreshes the play
     * button, and track changes also refresh the labels.
     */
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
    	@Override
		public void onReceive(Context context, Intent intent) {
    		Log.d(TAG, "mStatusListener.onReceive() called");
			
			String action = intent.getAction();
			
			if( action.equals("it.codegen.mobile.dialogtraveller.live.PLAYSTATE_CHANGE") ) {
				Log.d(TAG,"Track stopped/resumed");
				// Just update the interface with the current status
				setPlayButtonImage();
			} else if ( action.equals("it.codegen.mobile.dialogtraveller.live.TRACK_STARTED") || action.equals("it.codegen.mobile.dialogtraveller.live.TRACK_CHANGED") ) {
				Log.d(TAG,"Track started/changed");
				setPlayButtonImage();
				updateTrackInfo();
			} else if ( action.equals("it.codegen.mobile.dialogtraveller.live.TRACK_ERROR") ) {
				Log.d(TAG,"Track error");
				setPlayButtonImage();
				Toast.makeText(getActivity(), "Error playing track", Toast.LENGTH_LONG ).show();
			}
		}
	};    

    /**
     * The same connection object is passed to every bind and unbind, which Android needs in order
     * to match them.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			Log.d(TAG, "onServiceConnected() ran");
	        		        
			mService = ((PlayerLiveService.PlayerServiceBinder) obj).getService();
	       
			// Only plays for startPlay's bind, when stream metadata has filled currentArtist and
			// the live player is not playing. Otherwise binding just refreshes the button.
			if(currentArtist != null && playOnConnect && !PlayerLiveService.isLivePlaying)
				handlePlay();
			// Cleared after every connection, so later rebinds from onStart never start playback
			// on their own.
			playOnConnect = false;
			setPlayButtonImage();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName classname) {
			// Called only when the service connection is lost. Afterwards, every command method
			// does nothing until a new connection sets mService.
			mService = null;
		} 
    };
     
	/**
	 * Created with the looper of the thread that builds the fragment. Each REFRESH runs
	 * refreshTime and schedules the next one, until mIsActivityPaused stops queueNextRefresh.
	 */
	private Handler mHandler = new Handler() {  
		@Override  
		public void handleMessage(Message msg) {   
		  switch (msg.what) {   
		    case REFRESH:
		    	long next = refreshTime();
		    	queueNextRefresh(next);
		    	break;
		  }  
		}  
	};

	/**
	 * doInBackground reads the stream headers off the main thread. onPostExecute runs on the UI
	 * thread and copies the title and artist into the fields that startPlay and createTrack use.
	 */
	protected class MetadataTask extends AsyncTask<URL, Integer, IcyStreamMeta> {
		protected IcyStreamMeta streamMeta;
		
		@Override
		protected IcyStreamMeta doInBackground(URL... urls) {
			streamMeta = new IcyStreamMeta(urls[0]);
			
			try{
				// A read failure is only logged, and the object is still returned so onPostExecute
				// runs. Any exception from the getters there is caught, leaving the spinner
				// visible.
				streamMeta.refreshMeta();
			}catch(IOException e){
				Log.e(MetadataTask.class.toString(), "Can't read the stream metadata", e);
			}
			
			return streamMeta;
		}
		
		@Override
		protected void onPostExecute(IcyStreamMeta result) {
				
				try {
					// streamMeta is the same object passed in as result. The artist is taken from
					// the description and the name from the title.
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
