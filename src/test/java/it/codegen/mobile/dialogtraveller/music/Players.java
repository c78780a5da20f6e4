package it.codegen.mobile.dialogtraveller.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.music.list.PlayerService;
import it.codegen.mobile.dialogtraveller.music.live.PlayerLiveService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test helper: the list and live players, bound as the app binds them, and media info (211 s) for
 * the stream URLs given; any other URL fails to play. Destroy them after the test.
 */
public class Players {
	public final PlayerService list;
	public final PlayerLiveService live;
	private final ServiceController<PlayerService> listController;
	private final ServiceController<PlayerLiveService> liveController;

	public Players(String... streamUrls) {
		for (String url : streamUrls)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(211000, 0));
		Application app = RuntimeEnvironment.getApplication();
		listController = Robolectric.buildService(PlayerService.class).create();
		liveController = Robolectric.buildService(PlayerLiveService.class).create();
		list = listController.get();
		live = liveController.get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlayerService.class),
				new ComponentName(app, PlayerService.class), list.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlayerLiveService.class),
				new ComponentName(app, PlayerLiveService.class), live.onBind(null));
	}

	public void destroy() {
		listController.destroy();
		liveController.destroy();
	}

	/** The view of the player's page at the position (pages share view ids). */
	public static View page(MusicLauncher2 player, int position) {
		ViewPager pager = (ViewPager) player.findViewById(R.id.music_list_pager);
		return player.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position).getView();
	}
}
