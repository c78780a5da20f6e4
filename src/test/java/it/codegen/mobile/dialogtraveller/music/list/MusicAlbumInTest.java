/*
 * Robolectric tests of the MusicAlbumIn track screen, run against the backend that
 * TestSupport.server starts. The first test starts on the launcher's albums page and captures the
 * intent that MusicAlbumIn is started with for a result. It then picks a track and hands the
 * result back to the launcher, which makes the list player play that track. The second test builds
 * MusicAlbumIn straight from its "name", "id" and "isalbum" extras, once for an artist and once
 * for an album the server does not know. Lists fill asynchronously, so names() waits for rows
 * before it reads them.
 */
package it.codegen.mobile.dialogtraveller.music.list;

import static it.codegen.mobile.dialogtraveller.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.TestSupport;
import it.codegen.mobile.dialogtraveller.music.MusicLauncher2;
import it.codegen.mobile.dialogtraveller.music.Players;
import it.codegen.mobile.dialogtraveller.util.Constants;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MusicAlbumInTest {

	/**
	 * Each test assigns this with the stream URLs it expects, and stopPlayers releases it after
	 * the test.
	 */
	private Players players;

	@After
	public void stopPlayers() {
		players.destroy();
	}

	@Test
	public void anAlbumOpenedFromTheAlbumsPageListsItsTracksAndATapPlaysOne() throws Exception {
		TestSupport.server();
		// The list player gets the stream URL for server id 104, the id the launcher must report
		// at the end through getCurrentID.
		players = new Players(Constants.LIST_STREAM_URL + "104");
		MusicLauncher2 player = Robolectric.buildActivity(MusicLauncher2.class).setup().get();
		((ViewPager) player.findViewById(R.id.music_list_pager)).setCurrentItem(4);
		ListView albums = (ListView) Players.page(player, 4).findViewById(R.id.music_track_listview);
		assertEquals("Sea Breeze;Highland Mornings;Rain Songs;Harbour Nights;", names(albums));
		// Row 1 is "Highland Mornings"; clicking it starts MusicAlbumIn for a result instead of
		// playing anything.
		albums.getChildAt(1).performClick();
		Intent open = shadowOf(player).getNextStartedActivityForResult().intent;
		assertEquals(MusicAlbumIn.class.getName(), open.getComponent().getClassName());

		// Building the activity from the captured intent gives it the extras that the albums page
		// put in.
		Activity album = Robolectric.buildActivity(MusicAlbumIn.class, open).setup().get();
		assertEquals("Highland Mornings", album.getTitle().toString());
		ListView tracks = (ListView) album.findViewById(R.id.music_track_listview);
		assertEquals("Tea Pickers' Dawn;Misty Estate;", names(tracks));
		// Position 1 of this album is "Misty Estate"; the album screen does not play it itself but
		// finishes with a result.
		tracks.performItemClick(tracks.getChildAt(1), 1, 1);
		assertTrue(album.isFinishing());
		// Robolectric does not pass results between activities by itself, so the album's result
		// code and intent are delivered to the launcher here, and that delivery starts playback.
		shadowOf(player).receiveResult(open, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		// Playback starts asynchronously, so the test waits until the list player reports that it
		// is playing.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return players.list.isPlaying();
			}
		});
		assertEquals("Misty Estate", players.list.getTrack().getName());
		assertEquals(104, player.getCurrentID());
	}

	@Test
	public void anArtistListsTheTracksOfAllItsAlbumsAndAnUnknownAlbumShowsTheErrorText() throws Exception {
		TestSupport.server();
		players = new Players();
		// With "isalbum" false, id 1 is read as an artist, whose list joins the tracks of all its
		// albums.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicAlbumIn.class)
				.putExtra("name", "The Coconut Collective").putExtra("id", 1L).putExtra("isalbum", false);
		Activity artist = Robolectric.buildActivity(MusicAlbumIn.class, intent).setup().get();
		assertEquals("Palm Shade;Low Tide;Lighthouse Waltz;Fort Lanterns;", names((ListView) artist.findViewById(R.id.music_track_listview)));

		// The same intent is reused; putExtra replaces all three keys, which gives an album id the
		// server does not know.
		intent.putExtra("name", "Lost Album").putExtra("id", 99L).putExtra("isalbum", true);
		Activity unknown = Robolectric.buildActivity(MusicAlbumIn.class, intent).setup().get();
		final TextView error = (TextView) unknown.findViewById(R.id.music_track_list_errortext);
		// The error text shows only after the load fails, so the test waits for it; the list must
		// then be GONE.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return error.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.GONE, unknown.findViewById(R.id.music_track_listview).getVisibility());
	}

	/** Waits for the list's rows, then gives their names. */
	private static String names(final ListView list) throws Exception {
		// The wait ends once at least two rows are shown, and every list checked here has more
		// than one row.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() > 1;
			}
		});
		String names = "";
		// Only rendered child views are read, each name followed by ";", e.g. two rows give "Tea
		// Pickers' Dawn;Misty Estate;".
		for (int i = 0; i < list.getChildCount(); i++)
			names += ((TextView) list.getChildAt(i).findViewById(R.id.music_item_name)).getText() + ";";
		return names;
	}
}
