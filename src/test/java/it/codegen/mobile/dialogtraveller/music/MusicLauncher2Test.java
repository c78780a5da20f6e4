/*
 * Tests MusicLauncher2: its five pager pages, tapped tracks that play through the list player
 * service, and the player's foreground notification opening the page that matches what plays. Each
 * test creates a Players helper, which registers stub media info for the stream URLs that test
 * will play, and @After destroys those players. Pages share view ids, so views are always looked
 * up through Players.page.
 */
package it.codegen.mobile.dialogtraveller.music;

import static it.codegen.mobile.dialogtraveller.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.TestSupport;
import it.codegen.mobile.dialogtraveller.music.util.Track;
import it.codegen.mobile.dialogtraveller.util.Constants;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MusicLauncher2Test {

	private Players players;

	@After
	public void stopPlayers() {
		players.destroy();
	}

	@Test
	public void theEntryOpensOnTheLivePageBesideThePlayList() throws Exception {
		TestSupport.server();
		// No stream URLs are registered here, because this test plays nothing.
		players = new Players();
		// An ACTION_MAIN intent opens the screen as a launcher would, and the screen starts on
		// page 0.
		MusicLauncher2 activity = Robolectric.buildActivity(MusicLauncher2.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.music_list_pager);
		assertEquals(0, pager.getCurrentItem());
		String titles = "";
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
			titles += pager.getAdapter().getPageTitle(i) + ";";
		assertEquals("Live;Play list;Tracks;Artists;Albums;", titles);
		final TextView onAir = (TextView) Players.page(activity, 0).findViewById(R.id.stream_title);
		final View groups = Players.page(activity, 1).findViewById(R.id.music_listview_container);
		// The live stream title and the play list groups load asynchronously, so the test waits
		// until both appear.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return onAir.getText().length() > 0 && groups.getVisibility() == View.VISIBLE;
			}
		});
	}

	@Test
	public void aTrackTappedOnTheTracksPagePlaysThroughTheListPlayer() throws Exception {
		TestSupport.server();
		// Media info is registered under LIST_STREAM_URL plus ids 102 and 104, the two tracks this
		// test plays.
		players = new Players(Constants.LIST_STREAM_URL + "102", Constants.LIST_STREAM_URL + "104");
		MusicLauncher2 activity = Robolectric.buildActivity(MusicLauncher2.class).setup().get();
		((ViewPager) activity.findViewById(R.id.music_list_pager)).setCurrentItem(2);
		final ListView tracks = (ListView) Players.page(activity, 2).findViewById(R.id.music_track_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The test waits until more than one row is drawn before reading rows from the
				// track list.
				return tracks.getChildCount() > 1;
			}
		});
		// The adapter holds all eight tracks, even though fewer rows may be drawn.
		assertEquals(8, tracks.getAdapter().getCount());
		assertEquals("Low Tide", ((TextView) tracks.getChildAt(1).findViewById(R.id.music_item_name)).getText().toString());

		// Row 1 is "Low Tide", which plays as id 102.
		tracks.getChildAt(1).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return players.list.isPlaying();
			}
		});
		assertEquals(102, activity.getCurrentID());
		assertEquals("Low Tide", players.list.getTrack().getName());
		// While the track plays, the list service's foreground notification is titled with it.
		Notification notification = shadowOf(players.list).getLastForegroundNotification();
		assertEquals("Low Tide", shadowOf(notification).getContentTitle().toString());

		// a Play list tap then plays its own track
		((ViewPager) activity.findViewById(R.id.music_list_pager)).setCurrentItem(1);
		// The play list has three artist groups. Expanding group 1 places its tracks at child 2
		// and child 3, and the looper is idled so the expansion is laid out before the tap.
		final ExpandableListView groups = (ExpandableListView) Players.page(activity, 1).findViewById(R.id.music_expandable_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return groups.getChildCount() == 3;
			}
		});
		groups.expandGroup(1);
		shadowOf(Looper.getMainLooper()).idle();
		groups.getChildAt(3).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return players.list.isPlaying() && players.list.getTrack().getId() == 104;
			}
		});
		assertEquals("Misty Estate", ((TextView) Players.page(activity, 1).findViewById(R.id.song_name)).getText().toString());
	}

	@Test
	public void theNotificationOpensThePageOfWhatPlays() throws Exception {
		TestSupport.server();
		// Media info is registered for track 103 and for the live stream URL.
		players = new Players(Constants.LIST_STREAM_URL + "103", Constants.LIVE_STREAM_URL);
		// The track is opened and played on the service directly, not through the screen.
		players.list.open(track(103, "Tea Pickers' Dawn", "Lanka Strings"));
		players.list.play();
		MusicLauncher2 player = open(players.list);
		// A playing list player makes the notification open the Play list page, position 1.
		assertEquals(1, ((ViewPager) player.findViewById(R.id.music_list_pager)).getCurrentItem());
		final TextView playing = (TextView) Players.page(player, 1).findViewById(R.id.song_name);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return playing.getText().toString().equals("Tea Pickers' Dawn");
			}
		});

		// The list player stops before the live one starts, so only the live player is playing
		// when its notification opens the screen.
		players.list.stop();
		players.live.open(track(0, "Low Tide", "The Coconut Collective"));
		players.live.play();
		player = open(players.live);
		// A playing live player makes the notification open the Live page, position 0.
		assertEquals(0, ((ViewPager) player.findViewById(R.id.music_list_pager)).getCurrentItem());
		final ImageButton playPause = (ImageButton) Players.page(player, 0).findViewById(R.id.playPauseButton);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The pause icon on the Live page shows that the screen sees the live player as
				// playing.
				return playPause.getDrawable() != null
						&& shadowOf(playPause.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_pause;
			}
		});
	}

	/** The player as the service's ongoing notification opens it. */
	private static MusicLauncher2 open(final Service service) throws Exception {
		// The service posts its notification asynchronously, so the test waits for it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service).getLastForegroundNotification() != null;
			}
		});
		// The notification's content intent is a PendingIntent; its saved intent is what a tap on
		// the notification would start.
		Intent intent = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(MusicLauncher2.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MusicLauncher2.class, intent).setup().get();
	}

	/**
	 * The same number is set as id and as server id. The tests register media info under
	 * LIST_STREAM_URL plus that number.
	 */
	private static Track track(long id, String name, String artist) {
		Track track = new Track();
		track.setId(id);
		track.setServerId(id);
		track.setName(name);
		track.setArtist(artist);
		return track;
	}
}
