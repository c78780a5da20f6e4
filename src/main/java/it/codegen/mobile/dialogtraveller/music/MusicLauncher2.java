package it.codegen.mobile.dialogtraveller.music;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.music.list.AlbumListFragment;
import it.codegen.mobile.dialogtraveller.music.list.ArtistListFragment;
import it.codegen.mobile.dialogtraveller.music.list.PlayerService;
import it.codegen.mobile.dialogtraveller.music.list.TracksListFragment;
import it.codegen.mobile.dialogtraveller.music.util.Track;

/**
 * The music player: MusicLauncher's Live page (MusicLiveFragment, the radio through
 * PlayerLiveService) and Play list page (MusicListFragment, the tracks grouped by artist and by
 * album), followed by the music server's Tracks, Artists and Albums pages. A track picked on the
 * Tracks page, or picked in MusicAlbumIn (opened from an artist or album and returning its pick as
 * the result), plays through PlayerService, which this activity binds and drives. MusicLauncher
 * reads the int extra "source" (0 live, else list; the players' notifications put it) and binds
 * the player that plays; the list player's notification opens the Play list page.
 */
public class MusicLauncher2 extends MusicLauncher {
	private static final int NUM_PAGES = 5;
	private ViewPager mPager;

	private PlayerService mService;
	private boolean mIsBound = false;
	private boolean playPending = false;

	/**
	 * -1 means no track has been chosen yet.
	 */
	private long currentID = -1;
	private String currentName, currentArtist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// MusicLauncher sets up the layout, the indicator, the service intents and bind flags; its
		// pager gets this adapter, which adds the server's pages after its Live and Play list.
		super.onCreate(savedInstanceState);
		mPager = (ViewPager) findViewById(R.id.music_list_pager);
		mPager.setAdapter(new ScreenSlidePagerAdapter(getSupportFragmentManager()));
		if (getIntent().getIntExtra("source", 0) != 0)
			mPager.setCurrentItem(1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isBindListService() && !mIsBound) {
			bindService(getListService(), mServiceConn, BIND_AUTO_CREATE);
			mIsBound = true;
		}
	}

	@Override
	protected void onStop() {
		if (mIsBound) {
			unbindService(mServiceConn);
			mIsBound = false;
			mService = null;
		}
		super.onStop();
	}

	/**
	 * MusicAlbumIn (request 0) returns the track picked there: it is played.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == RESULT_OK) {
			clearBeforePlay();
			startPlay(data.getLongExtra("id", -1), data.getStringExtra("name"), data.getStringExtra("artist"));
		}
	}

	public long getCurrentID() {
		return currentID;
	}

	/**
	 * Plays a track of the music server: the live player is stopped, the list player (re)started
	 * and bound, and the track opened and played once it is connected.
	 */
	public void startPlay(long id, String name, String artist) {
		currentID = id;
		currentName = name;
		currentArtist = artist;
		playPending = true;
		startListService();
		if (!mIsBound) {
			bindService(getListService(), mServiceConn, BIND_AUTO_CREATE);
			mIsBound = true;
		} else {
			playTrack();
		}
	}

	/**
	 * Stops the list player and drops the binding, so the next startPlay binds again.
	 */
	public void clearBeforePlay() {
		if (mIsBound) {
			if (mService != null)
				mService.stop();
			unbindService(mServiceConn);
			mIsBound = false;
			mService = null;
		}
	}

	private void playTrack() {
		if (mService == null)
			return;
		playPending = false;
		Track track = new Track();
		track.setId(currentID);
		track.setServerId(currentID);
		track.setName(currentName);
		track.setArtist(currentArtist);
		track.setTrackNumber(0);
		mService.open(track);
		mService.play();
	}

	/**
	 * Also stops the list player this activity is bound to: stopService can't end a bound service,
	 * and the Play list would otherwise take over its track.
	 */
	@Override
	public void startListService() {
		if (mService != null)
			mService.stop();
		super.startListService();
	}

	/**
	 * Also pauses the list player this activity drives (the Tracks page's and MusicAlbumIn's).
	 */
	@Override
	public void stopListPlay() {
		super.stopListPlay();
		if (mService != null) {
			mService.pause();
		}
	}

	private ServiceConnection mServiceConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			mService = ((PlayerService.PlayerServiceBinder) obj).getService();
			if (playPending) {
				playTrack();
			} else if (mService.getTrack() != null) {
				// Bound to a player that already holds a track: its row is the current one.
				currentID = mService.getTrack().getId();
			}
		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0)
				return new MusicLiveFragment();
			else if (position == 1)
				return new MusicListFragment();
			else if (position == 2)
				return new TracksListFragment();
			else if (position == 3)
				return new ArtistListFragment();
			else
				return new AlbumListFragment();
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0)
				return "Live";
			else if (position == 1)
				return "Play list";
			else if (position == 2)
				return "Tracks";
			else if (position == 3)
				return "Artists";
			else
				return "Albums";
		}
	}
}
