package it.codegen.mobile.dialogtraveller.music.live;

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

/**
 * Plays the live radio stream (Constants.LIVE_STREAM_URL) in the background. The Track it is
 * given only names what is on air (the stream's ICY title and artist). The live page binds to it
 * and drives it through the binder; it tells it what happens with local broadcasts
 * (live.TRACK_CHANGED when a track is opened, live.TRACK_STARTED when the stream starts
 * sounding, live.PLAYSTATE_CHANGE on play, pause, stop and end, live.TRACK_ERROR when the stream
 * can't be played). While it plays it is in the foreground with an ongoing notification that
 * opens the player on the live page ("source" 0).
 */
public class PlayerLiveService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String TAG = PlayerLiveService.class.getSimpleName();

	public static final String TRACK_STARTED = "it.codegen.mobile.dialogtraveller.live.TRACK_STARTED";
	public static final String PLAYSTATE_CHANGE = "it.codegen.mobile.dialogtraveller.live.PLAYSTATE_CHANGE";
	public static final String TRACK_CHANGED = "it.codegen.mobile.dialogtraveller.live.TRACK_CHANGED";
	public static final String TRACK_ERROR = "it.codegen.mobile.dialogtraveller.live.TRACK_ERROR";

	private static final int NOTIFICATION_ID = 2;

	/**
	 * True from a play request until the stream is paused, stopped, ends or fails.
	 */
	public static boolean isLivePlaying = false;

	private final IBinder binder = new PlayerServiceBinder();
	private MediaPlayer player;
	private Track track;
	private boolean prepared, preparing;

	public class PlayerServiceBinder extends Binder {
		public PlayerLiveService getService() {
			return PlayerLiveService.this;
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
		return track;
	}

	public void open(Track track) {
		this.track = track;
		reset();
		send(TRACK_CHANGED);
	}

	/**
	 * Starts the stream, or resumes it when paused; the first play connects and prepares it and
	 * starts it once prepared.
	 */
	public void play() {
		if (track == null)
			return;
		isLivePlaying = true;
		if (prepared) {
			player.start();
			showNotification();
			send(PLAYSTATE_CHANGE);
		} else if (!preparing) {
			try {
				player.setDataSource(Constants.LIVE_STREAM_URL);
				player.prepareAsync();
				preparing = true;
			} catch (Exception e) {
				Log.e(TAG, "Can't open the stream", e);
				onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
	}

	public void pause() {
		if (isLivePlaying) {
			if (isPlaying())
				player.pause();
			stopped();
			send(PLAYSTATE_CHANGE);
		}
	}

	public void stop() {
		reset();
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

	// A live stream can't be sought or skipped: these do nothing.

	public void seekTo(int ms) {
	}

	public void seekForward() {
	}

	public void seekBackward() {
	}

	public void skipTrack() {
	}

	public void prevTrack() {
	}

	public void onPrepared(MediaPlayer mp) {
		preparing = false;
		prepared = true;
		// A pause or stop while preparing leaves the stream prepared but silent.
		if (isLivePlaying) {
			mp.start();
			showNotification();
			send(TRACK_STARTED);
		}
	}

	public void onCompletion(MediaPlayer mp) {
		stopped();
		send(PLAYSTATE_CHANGE);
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
		isLivePlaying = false;
		stopForeground(true);
	}

	private void send(String action) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	private void showNotification() {
		Intent intent = new Intent(this, MusicLauncher2.class);
		intent.putExtra("source", 0);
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
