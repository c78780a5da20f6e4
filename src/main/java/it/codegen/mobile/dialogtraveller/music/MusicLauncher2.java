package it.codegen.mobile.dialogtraveller.music;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.viewpagerindicator.TitlePageIndicator;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.music.list.AlbumListFragment;
import it.codegen.mobile.dialogtraveller.music.list.ArtistListFragment;
import it.codegen.mobile.dialogtraveller.music.list.PlayerService;
import it.codegen.mobile.dialogtraveller.music.list.TracksListFragment;
import it.codegen.mobile.dialogtraveller.music.live.PlayerLiveService;
import it.codegen.mobile.dialogtraveller.music.util.Track;

/**
 * The music player: the Live page (MusicLiveFragment, the radio through PlayerLiveService) and
 * the music server's Tracks, Artists and Albums pages. A track picked on the Tracks page, or
 * picked in MusicAlbumIn (opened from an artist or album and returning its pick as the result),
 * plays through PlayerService, which this activity binds and drives. Started with the int extra
 * "source" (0 live, else list; the players' notifications put it), or while a player plays, it
 * binds to that player so its page shows what plays.
 */
public class MusicLauncher2 extends SherlockFragmentActivity {
	private static final int NUM_PAGES = 4;
	private ViewPager mPager;
	private TitlePageIndicator indicator;
	private stopLivePlay livePlayListener;

	private static Intent listService;
	private static Intent liveService;
	private static boolean bindListService = false;
	private static boolean bindLiveService = false;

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
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music);
		mPager = (ViewPager) findViewById(R.id.music_list_pager);
		indicator = (TitlePageIndicator) findViewById(R.id.music_pager_indicator);
		mPager.setAdapter(new ScreenSlidePagerAdapter(getSupportFragmentManager()));
		indicator.setViewPager(mPager);
		indicator.setFooterColor(Color.parseColor("#ee3c7c"));
		indicator.setBackgroundColor(Color.parseColor("#722671"));
		indicator.setTextColor(Color.parseColor("#FFFFFF"));

		listService = new Intent(this, PlayerService.class);
		liveService = new Intent(this, PlayerLiveService.class);

		bindListService = false;
		bindLiveService = false;
		if (getIntent().hasExtra("source")) {
			if (getIntent().getExtras().getInt("source") == 0) {
				bindLiveService = true;
			} else {
				bindListService = true;
			}
		}
		if (PlayerService.isListPlaying) {
			bindListService = true;
		}
		if (PlayerLiveService.isListPlaying) {
			bindLiveService = true;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (bindListService && !mIsBound) {
			bindService(listService, mServiceConn, BIND_AUTO_CREATE);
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

	public static boolean isBindLiveService() {
		return bindLiveService;
	}

	public static Intent getLiveService() {
		return liveService;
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
			bindService(listService, mServiceConn, BIND_AUTO_CREATE);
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
		mService.stop();
		mService.open(track);
		mService.play();
	}

	public void startListService() {
		// The live player is told to stop before both services are stopped and the list one is
		// started again, so two streams never play at once.
		stopLivePlay();
		stopService(liveService);
		stopService(listService);
		startService(listService);
	}

	public void startLiveService() {
		stopListPlay();
		stopService(liveService);
		stopService(listService);
		startService(liveService);
	}

	public void stopLivePlay() {
		if (livePlayListener != null) {
			livePlayListener.stopPlay();
		}
	}

	public void stopListPlay() {
		if (mService != null) {
			mService.pause();
		}
	}

	public void setLivePlayListener(stopLivePlay livePlayListener) {
		this.livePlayListener = livePlayListener;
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
				return new TracksListFragment();
			else if (position == 2)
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
				return "Tracks";
			else if (position == 2)
				return "Artists";
			else
				return "Albums";
		}
	}

	/**
	 * The live page registers this so the activity can stop the live stream before a list track
	 * plays.
	 */
	public interface stopLivePlay {
		public void stopPlay();
	}
}
