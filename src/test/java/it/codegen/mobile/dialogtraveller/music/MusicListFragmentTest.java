/*
 * Tests the Play list page: tracks grouped by artist and by album, the highlight on the playing
 * row, the seek bar and transport buttons, and the error shown when the music server cannot be
 * reached. tapMistyEstate is the shared setup and leaves track 104 playing. texts() reads the
 * names of the drawn rows. The players are destroyed after each test.
 */
package it.codegen.mobile.dialogtraveller.music;

import static it.codegen.mobile.dialogtraveller.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.TestSupport;
import it.codegen.mobile.dialogtraveller.util.Constants;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MusicListFragmentTest {

	private Players players;

	@After
	public void stopPlayers() {
		players.destroy();
	}

	@Test
	public void theTracksGroupedByArtistAndByAlbumPlayWhenTapped() throws Exception {
		View page = tapMistyEstate();
		ExpandableListView groups = (ExpandableListView) page.findViewById(R.id.music_expandable_listview);
		assertEquals(104, players.list.getTrack().getId());
		assertEquals("Misty Estate", ((TextView) page.findViewById(R.id.song_name)).getText().toString());
		// The looper is idled so the rows are redrawn with the playing track's highlight.
		shadowOf(Looper.getMainLooper()).idle();
		// The playing row, child 3, gets the highlight colour, while the other track row stays
		// white. The icon shows on the expanded group row 1 and is hidden on the collapsed row 0.
		assertEquals(0xFFB9D8F5, ((ColorDrawable) groups.getChildAt(3).getBackground()).getColor());
		assertEquals(Color.WHITE, ((ColorDrawable) groups.getChildAt(2).getBackground()).getColor());
		assertEquals(View.VISIBLE, groups.getChildAt(1).findViewById(R.id.music_list_icon).getVisibility());
		assertEquals(View.GONE, groups.getChildAt(0).findViewById(R.id.music_list_icon).getVisibility());
		// a second tap plays its own track
		groups.getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Tea Pickers' Dawn", ((TextView) page.findViewById(R.id.song_name)).getText().toString());
		assertEquals(103, players.list.getTrack().getId());
		// Track 103 can play because tapMistyEstate registered media info for it.
		assertEquals(true, players.list.isPlaying());

		// The second tab switches the grouping to albums, and four album groups fill the four
		// drawn rows.
		page.findViewById(R.id.music_tab_text2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Sea Breeze;Highland Mornings;Rain Songs;Harbour Nights;", texts(groups));
		groups.expandGroup(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Expanding album 0 pushes the other groups down, so only "Highland Mornings" is still
		// drawn after the album's two tracks.
		assertEquals("Sea Breeze;Palm Shade;Low Tide;Highland Mornings;", texts(groups));
	}

	@Test
	public void theSeekBarAndButtonsDriveThePlayingTrack() throws Exception {
		View page = tapMistyEstate();
		ImageButton playPause = (ImageButton) page.findViewById(R.id.playPauseButton);
		// While a track plays, the button shows the pause icon.
		assertEquals(R.drawable.ic_action_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
		SeekBar bar = (SeekBar) page.findViewById(R.id.trackProgressBar);
		bar.setProgress(50);
		// Setting the progress alone is not a touch, so the stop-tracking callback is called by
		// hand. 50 of 211000 ms is 105500 ms, which is kept in whole seconds as 105000.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idle();
		// half of 211 s, in whole seconds
		assertEquals(105000, players.list.getPosition());
		page.findViewById(R.id.forwardButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Forward moves the position 10 s ahead, from 105000 to 115000, and backward moves it 10 s
		// back.
		assertEquals(115000, players.list.getPosition());
		page.findViewById(R.id.backwardButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(105000, players.list.getPosition());
		// the tapped track is the player's only one: next keeps it, previous starts it again
		page.findViewById(R.id.nextButton).performClick();
		page.findViewById(R.id.previousButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The position is back at 0 and the track is still 104.
		assertEquals(0, players.list.getPosition());
		assertEquals(104, players.list.getTrack().getId());

		playPause.performClick();
		// The first tap pauses the track and switches the icon to play; the second tap resumes it.
		assertEquals(false, players.list.isPlaying());
		assertEquals(R.drawable.ic_action_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
		playPause.performClick();
		assertEquals(true, players.list.isPlaying());
	}

	@Test
	public void anUnreachableMusicServerShowsTheErrorText() throws Exception {
		TestSupport.server();
		players = new Players();
		// The current proxy port is saved so the finally block can restore it.
		String proxyPort = System.getProperty("http.proxyPort");
		// A free port is bound and then closed, so nothing listens on it. HTTP connections that
		// follow the proxy port setting then fail to connect.
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
		try {
			MusicLauncher2 activity = Robolectric.buildActivity(MusicLauncher2.class).setup().get();
			final TextView error = (TextView) Players.page(activity, 1).findViewById(R.id.music_list_errortext);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return error.getVisibility() == View.VISIBLE;
				}
			});
			assertEquals("Sorry! couldn't load the music list", error.getText().toString());
			assertEquals(View.GONE, Players.page(activity, 1).findViewById(R.id.music_listview_container).getVisibility());
			// The live stream title stays empty as well.
			assertEquals("", ((TextView) Players.page(activity, 0).findViewById(R.id.stream_title)).getText().toString());
		} finally {
			System.setProperty("http.proxyPort", proxyPort);
		}
	}

	/** Opens the Play list, checks the artists' groups and taps Lanka Strings' second track. */
	private View tapMistyEstate() throws Exception {
		TestSupport.server();
		// Media info is registered for 104 and 103, the two Lanka Strings tracks the tests play.
		players = new Players(Constants.LIST_STREAM_URL + "104", Constants.LIST_STREAM_URL + "103");
		MusicLauncher2 activity = Robolectric.buildActivity(MusicLauncher2.class).setup().get();
		((ViewPager) activity.findViewById(R.id.music_list_pager)).setCurrentItem(1);
		View page = Players.page(activity, 1);
		final ExpandableListView groups = (ExpandableListView) page.findViewById(R.id.music_expandable_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Three drawn rows means the three artist groups have loaded.
				return groups.getChildCount() == 3;
			}
		});
		assertEquals("The Coconut Collective;Lanka Strings;Monsoon Drift;", texts(groups));
		groups.expandGroup(1);
		// The looper is idled so the expanded group's tracks are laid out before they are read or
		// tapped.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The Coconut Collective;Lanka Strings;Tea Pickers' Dawn;Misty Estate;", texts(groups));
		// Child 3 is "Misty Estate", the second track of the expanded group.
		groups.getChildAt(3).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return players.list.isPlaying();
			}
		});
		return page;
	}

	/** The rows the list shows (the screen holds four): group names and track names. */
	private static String texts(ExpandableListView list) {
		String texts = "";
		for (int i = 0; i < list.getChildCount(); i++) {
			// A group row has a group-name view and a track row does not, so when the group name
			// is missing the track name is read instead.
			View name = list.getChildAt(i).findViewById(R.id.music_group_item_name);
			if (name == null)
				name = list.getChildAt(i).findViewById(R.id.music_item_name);
			texts += ((TextView) name).getText() + ";";
		}
		return texts;
	}
}
