/*
 * Hosts a two-page pager, with Live at position 0 and Play list at 1, and a title indicator above
 * it. It also decides which of two player services should be bound. onCreate builds the pager,
 * creates both service intents, and sets the static bind flags from the "source" extra and from
 * each service's static playing flag. Fragments register stop callbacks through the setters. Each
 * start method stops the other side's playback and both services, then starts the chosen service.
 */
package it.codegen.mobile.dialogtraveller.music;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.viewpagerindicator.TitlePageIndicator;

import it.codegen.mobile.dialogtraveller.HomeActivity3;
import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.music.list.PlayerService;
import it.codegen.mobile.dialogtraveller.music.live.PlayerLiveService;

import java.util.List;

public class MusicLauncher extends SherlockFragmentActivity {
    private static final int NUM_PAGES = 2;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private stopListPlay listPlayListener;
    private stopLivePlay livePlayListener;
    /**
     * These are static, so the intents made by the latest onCreate are shared across instances and
     * returned by the static getters. They stay null until an instance has been created.
     */
    private static Intent listService;
    private static Intent liveService;
    private TitlePageIndicator indicator;


    /**
     * These are reset in each onCreate. Both can end up true, for example when source is 0 while
     * the list service is already playing.
     */
    private static boolean bindListService = false;
    private static boolean bindLiveService = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        //instanziamo le componenti che ci occorrono
        mPager = (ViewPager) findViewById(R.id.music_list_pager);
        indicator = (TitlePageIndicator) findViewById(R.id.music_pager_indicator);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        indicator.setViewPager(mPager);
        indicator.setFooterColor(Color.parseColor("#ee3c7c"));
        indicator.setBackgroundColor(Color.parseColor("#722671"));
        indicator.setTextColor(Color.parseColor("#FFFFFF"));

        listService = new Intent(this, PlayerService.class);
        liveService = new Intent(this, PlayerLiveService.class);

        bindListService = false;
        bindLiveService = false;
        // controllo l'intent per vedere se vuole suonare o il servizio list o live
        if (getIntent().hasExtra("source")) {
            // getInt returns 0 when the value is not an int, so an odd value selects the live
            // service. Any non-zero number selects the list service.
            int sourceID = getIntent().getExtras().getInt("source");
            if (sourceID == 0) {
                bindLiveService = true;
            } else {
                bindListService = true;
            }
        }

        // A service that is already playing stays bound, even when the extra asked for the other
        // one.
        if (PlayerService.isListPlaying) {
            bindListService = true;
        }

        if (PlayerLiveService.isLivePlaying) {
            bindLiveService = true;
        }
    }

    public static boolean isBindListService() {
        return bindListService;
    }

    public static boolean isBindLiveService() {
        return bindLiveService;
    }

    /**
     * Stops the live fragment's playback first, then both services, so only the list service runs
     * once it is started. The null check creates the intent if it does not exist yet.
     */
    public void startListService() {
        if (listService==null) {
            listService = new Intent(this, PlayerService.class);
        }
        stopLivePlay();
        stopService(liveService);
        stopService(listService);
        startService(listService);
    }

    public void startLiveService() {
        if (liveService==null) {
            liveService = new Intent(this, PlayerLiveService.class);
        }
        stopListPlay();
        stopService(liveService);
        stopService(listService);
        startService(liveService);
    }

    /**
     * Does nothing when no live fragment has registered its callback.
     */
    public void stopLivePlay() {
        if (livePlayListener != null) {
            livePlayListener.stopPlay();
        }
    }

    public void stopListPlay() {
        if (listPlayListener != null) {
            listPlayListener.stopPlay();
        }
    }

    public static Intent getListService() {
        return listService;
    }

    public static Intent getLiveService() {
        return liveService;
    }

    /**
     * Only one listener of each kind is held, so a later call replaces the earlier one.
     */
    public void setListPlayListener(stopListPlay listPlayListener) {
        this.listPlayListener = listPlayListener;
    }

    public void setLivePlayListener(stopLivePlay livePlayListener) {
        this.livePlayListener = livePlayListener;
    }

    /**
     * When this activity is the task root, back opens HomeActivity3 and finishes this activity
     * instead of leaving the app. Every other case uses the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK && isTaskRoot()) {
            Intent intent = new Intent(this,HomeActivity3.class);
            startActivity(intent);
            finish();
            handled = true;
        } else if(keyCode == KeyEvent.KEYCODE_BACK && !PlayerService.isListPlaying && PlayerLiveService.isLivePlaying) {
            handled = super.onKeyDown(keyCode, event);
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * FragmentPagerAdapter calls getItem only for pages it has not created yet, and each call
     * returns a new fragment. Position 0 gives the live page and any other position gives the list
     * page.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        private FragmentManager mFragmentManager;
        private List<Fragment> mFragments;
        private List<Fragment> mBackFragments;
        private ViewPager mContainer;


        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem (int position) {
            if(position==0)
                return new MusicLiveFragment();
            else
                return new MusicListFragment();
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position==0)
                return "Live";
            else if(position==1)
                return "Play list";
            else if(position==2)
                return "Album";
            else
                return super.getPageTitle(position);
        }

    }

    /**
     * A list fragment implements this callback so the activity can stop its playback before
     * switching to live.
     */
    public interface stopListPlay {
        public void stopPlay();
    }

    public interface stopLivePlay {
        public void stopPlay();
    }
}
