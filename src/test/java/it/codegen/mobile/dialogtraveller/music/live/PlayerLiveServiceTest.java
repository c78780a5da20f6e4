/*
 * Robolectric tests of PlayerLiveService as driven by the Live page of MusicLauncher2 and by
 * MusicLiveFragment2. Players wraps the live and list players for one test, and stopPlayers
 * destroys it afterwards. The tests cover the on-air text, the play, pause and stop buttons, the
 * static isLivePlaying flag, the foreground notification and the volume bar. They also cover a
 * Play press made before the metadata arrives, and a restarted activity that must leave a paused
 * stream paused. Every Play press here first waits through onAir until the page's stream_title has
 * text.
 */
package it.codegen.mobile.dialogtraveller.music.live;

import static it.codegen.mobile.dialogtraveller.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.TestSupport;
import it.codegen.mobile.dialogtraveller.music.MusicLauncher2;
import it.codegen.mobile.dialogtraveller.music.MusicLiveFragment2;
import it.codegen.mobile.dialogtraveller.music.Players;
import it.codegen.mobile.dialogtraveller.music.util.Track;
import it.codegen.mobile.dialogtraveller.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerLiveServiceTest {

	/**
	 * Each test sets this to the stream URLs it will open.
	 */
	private Players players;

	@After
	public void stopPlayers() {
		players.destroy();
	}

	@Test
	public void theLivePagePlaysTheStreamOnAir() throws Exception {
		BackendServer server = TestSupport.server();
		// The server can move to the next song while the page loads, so the text shown may match
		// the value read before or the one read after.
		String onAirBefore = server.getNowPlaying();
		players = new Players(Constants.LIVE_STREAM_URL);
		final PlayerLiveService service = players.live;
		MusicLauncher2 activity = Robolectric.buildActivity(MusicLauncher2.class).setup().get();
		final TextView title = onAir(activity);
		String onAir = ((TextView) activity.findViewById(R.id.stream_artist)).getText() + " - " + title.getText();
		assertTrue(onAir, onAir.equals(onAirBefore) || onAir.equals(server.getNowPlaying()));

		activity.findViewById(R.id.btn_play_v2).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.isPlaying();
			}
		});
		// isLivePlaying is a static flag kept apart from the service's own state, so both are
		// checked.
		assertTrue(PlayerLiveService.isLivePlaying);
		assertEquals(title.getText().toString(), service.getTrack().getName());
		ImageButton playPause = (ImageButton) activity.findViewById(R.id.playPauseButton);
		assertEquals(R.drawable.ic_action_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(title.getText().toString(), shadowOf(notification).getContentTitle().toString());
		// The notification's tap intent carries "source" 0; the -1 default would show that the
		// extra is missing.
		assertEquals(0, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("source", -1));

		SeekBar volume = (SeekBar) activity.findViewById(R.id.volume_seekbar);
		// The bar's progress is carried to the music stream volume one to one; with a max of 15,
		// for example, both would be 5.
		volume.setProgress(volume.getMax() / 3);
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(volume.getMax() / 3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		activity.findViewById(R.id.btn_pause_v2).performClick();
		// Pause acts at once, with no wait, and clears both the service state and the static flag.
		assertTrue(!service.isPlaying() && !PlayerLiveService.isLivePlaying);
		assertEquals(R.drawable.ic_action_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
		activity.findViewById(R.id.btn_play_v2).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.isPlaying();
			}
		});
		activity.findViewById(R.id.btn_stop_v2).performClick();
		// Stop also takes effect without waiting.
		assertFalse(service.isPlaying());
	}

	@Test
	public void playWaitsForTheMetadataAndWorksInEachNewPlayer() throws Exception {
		TestSupport.server();
		// There are two players here: the list stream for server id 101 and the live stream.
		players = new Players(Constants.LIST_STREAM_URL + "101", Constants.LIVE_STREAM_URL);
		Track track = new Track();
		track.setId(101);
		track.setServerId(101);
		// The list player is playing first, so the later live Play has to be the thing that stops
		// it.
		players.list.open(track);
		players.list.play();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return players.list.isPlaying();
			}
		});
		// The player opens while a list track plays; Play is pressed before the metadata arrives.
		final List<Runnable> held = new ArrayList<Runnable>();
		// From here every AsyncTask is held and not run, so the metadata load started by the new
		// activity cannot finish before Play is pressed.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) {
				held.add(task);
			}
		});
		ActivityController<MusicLauncher2> first = Robolectric.buildActivity(MusicLauncher2.class).setup();
		first.get().findViewById(R.id.btn_play_v2).performClick();
		// After the main looper has run, the list player is still playing, which shows the early
		// Play press started nothing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(players.list.isPlaying());
		// The normal executor comes back, and the held tasks run on their own threads so that the
		// metadata now arrives.
		ShadowPausedAsyncTask.reset();
		for (Runnable task : held)
			new Thread(task).start();
		// playOnce waits for the on-air text and presses Play again; starting the live player must
		// stop the list player.
		playOnce(first.get());
		assertFalse(players.list.isPlaying());

		first.get().findViewById(R.id.btn_pause_v2).performClick();
		// The first activity is fully destroyed before a new one is built, to show that Play also
		// works in a fresh player.
		first.pause().stop().destroy();
		playOnce(Robolectric.buildActivity(MusicLauncher2.class).setup().get());
	}

	@Test
	public void aPlayerComingBackLeavesThePausedStreamPaused() throws Exception {
		TestSupport.server();
		players = new Players(Constants.LIVE_STREAM_URL);
		// A default Track is enough to open the live stream.
		players.live.open(new Track());
		players.live.play();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return players.live.isPlaying();
			}
		});
		// The player opens while the stream plays, so its Live page binds the live player at start;
		// MusicLiveFragment2 always does.
		ActivityController<MusicLauncher2> player = Robolectric.buildActivity(MusicLauncher2.class).setup();
		// A second live fragment is laid over the activity's content and binds to the same live
		// player.
		MusicLiveFragment2 second = new MusicLiveFragment2();
		player.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, second).commit();
		player.get().getSupportFragmentManager().executePendingTransactions();
		// Both views must show on-air data before the pause, which shows that each is bound.
		onAir(Players.page(player.get(), 0));
		onAir(second.getView());
		// The pause is pressed on page 0; the second fragment has to reflect it too.
		Players.page(player.get(), 0).findViewById(R.id.btn_pause_v2).performClick();
		assertFalse(PlayerLiveService.isLivePlaying);

		// Coming back to the foreground must not resume the stream; idling the looper first lets
		// any posted work run before the checks.
		player.pause().stop().restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PlayerLiveService.isLivePlaying);
		ImageButton playPause = (ImageButton) second.getView().findViewById(R.id.playPauseButton);
		// The second fragment's button must show Play, matching the paused stream.
		assertEquals(R.drawable.ic_action_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
	}

	/** Once the page shows what is on air, one Play press plays it. */
	private void playOnce(MusicLauncher2 activity) throws Exception {
		onAir(activity);
		activity.findViewById(R.id.btn_play_v2).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return players.live.isPlaying();
			}
		});
	}

	/**
	 * The whole content view is searched, and it holds the current pager page.
	 */
	private static TextView onAir(MusicLauncher2 activity) throws Exception {
		return onAir(activity.findViewById(android.R.id.content));
	}

	private static TextView onAir(View page) throws Exception {
		// stream_title is filled from metadata that arrives asynchronously, so an empty title
		// means it has not loaded yet.
		final TextView title = (TextView) page.findViewById(R.id.stream_title);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return title.getText().length() > 0;
			}
		});
		return title;
	}
}
