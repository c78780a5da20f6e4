package it.codegen.mobile.dialogtraveller.music.list;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.music.MusicLauncher2;
import it.codegen.mobile.dialogtraveller.music.util.Track;
import it.codegen.mobile.dialogtraveller.util.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the music server's tracks in the background, each streamed from
 * Constants.LIST_STREAM_URL + its server id. The player screens bind to it and drive it through
 * the binder; it tells them what happens with local broadcasts (TRACK_CHANGED when a track is
 * opened, TRACK_STARTED when it starts sounding, PLAYSTATE_CHANGE on play, pause, stop and end,
 * TRACK_ERROR when it can't be played). While it plays it is in the foreground with an ongoing
 * notification that opens the player on the list ("source" 1).
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String TAG = PlayerService.class.getSimpleName();

	public static final String TRACK_STARTED = "it.codegen.mobile.dialogtraveller.TRACK_STARTED";
	public static final String PLAYSTATE_CHANGE = "it.codegen.mobile.dialogtraveller.PLAYSTATE_CHANGE";
	public static final String TRACK_CHANGED = "it.codegen.mobile.dialogtraveller.TRACK_CHANGED";
	public static final String TRACK_ERROR = "it.codegen.mobile.dialogtraveller.TRACK_ERROR";

	private static final int NOTIFICATION_ID = 1;
	private static final int SEEK_STEP = 10000;

	/**
	 * True from a play request until the track is paused, stopped, ends or fails.
	 */
	public static boolean isListPlaying = false;

	private final IBinder binder = new PlayerServiceBinder();
	private MediaPlayer player;
	private List<Track> playlist = new ArrayList<Track>();
	private int position;
	private boolean prepared, preparing;

	public class PlayerServiceBinder extends Binder {
		public PlayerService getService() {
			return PlayerService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		stopped();
		player.release();
		super.onDestroy();
	}

	public Track getTrack() {
		return position < playlist.size() ? playlist.get(position) : null;
	}

	public void open(Track track) {
		List<Track> tracks = new ArrayList<Track>();
		tracks.add(track);
		open(tracks);
	}

	public void open(List<Track> tracks) {
		playlist = new ArrayList<Track>(tracks);
		setPlaylistPosition(0);
	}

	public void setPlaylistPosition(int position) {
		this.position = position;
		reset();
		send(TRACK_CHANGED);
	}

	/**
	 * Starts or resumes the open track; the first play of a track prepares its stream first and
	 * starts it once prepared.
	 */
	public void play() {
		Track track = getTrack();
		if (track == null)
			return;
		isListPlaying = true;
		if (prepared) {
			player.start();
			showNotification(track);
			send(PLAYSTATE_CHANGE);
		} else if (!preparing) {
			try {
				player.setDataSource(Constants.LIST_STREAM_URL + track.getServerId());
				player.prepareAsync();
				preparing = true;
			} catch (Exception e) {
				Log.e(TAG, "Can't open track " + track.getServerId(), e);
				onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
	}

	public void pause() {
		if (isListPlaying) {
			if (isPlaying())
				player.pause();
			stopped();
			send(PLAYSTATE_CHANGE);
		}
	}

	public void stop() {
		reset();
		playlist.clear();
		send(PLAYSTATE_CHANGE);
	}

	public boolean isPlaying() {
		return prepared && player.isPlaying();
	}

	public int getPosition() {
		return prepared ? player.getCurrentPosition() : 0;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : 0;
	}

	public void seekTo(int ms) {
		if (prepared)
			player.seekTo(ms);
	}

	public void seekForward() {
		seekTo(Math.min(getPosition() + SEEK_STEP, getDuration()));
	}

	public void seekBackward() {
		seekTo(Math.max(getPosition() - SEEK_STEP, 0));
	}

	public void skipTrack() {
		if (position + 1 < playlist.size()) {
			setPlaylistPosition(position + 1);
			play();
		}
	}

	public void prevTrack() {
		if (position > 0) {
			setPlaylistPosition(position - 1);
			play();
		} else {
			seekTo(0);
		}
	}

	public void onPrepared(MediaPlayer mp) {
		preparing = false;
		prepared = true;
		// A pause or stop while preparing leaves the track prepared but silent.
		if (isListPlaying) {
			mp.start();
			showNotification(getTrack());
			send(TRACK_STARTED);
		}
	}

	public void onCompletion(MediaPlayer mp) {
		if (position + 1 < playlist.size()) {
			skipTrack();
		} else {
			stopped();
			send(PLAYSTATE_CHANGE);
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "Player error " + what + "/" + extra);
		reset();
		send(TRACK_ERROR);
		return true;
	}

	private void reset() {
		player.reset();
		prepared = false;
		preparing = false;
		stopped();
	}

	private void stopped() {
		isListPlaying = false;
		stopForeground(true);
	}

	private void send(String action) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	private void showNotification(Track track) {
		Intent intent = new Intent(this, MusicLauncher2.class);
		intent.putExtra("source", 1);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION_ID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_action_play)
				.setContentTitle(track.getName())
				.setContentText(track.getArtist())
				.setContentIntent(open)
				.setOngoing(true)
				.getNotification();
		startForeground(NOTIFICATION_ID, notification);
	}
}
