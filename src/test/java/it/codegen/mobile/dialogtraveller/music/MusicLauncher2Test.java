package it.codegen.mobile.dialogtraveller.music;

import static it.codegen.mobile.dialogtraveller.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.TestSupport;
import it.codegen.mobile.dialogtraveller.music.list.PlayerService;
import it.codegen.mobile.dialogtraveller.util.Constants;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MusicLauncher2Test {

	private ServiceController<PlayerService> player;

	@After
	public void stopPlayer() {
		player.destroy();
	}

	@Test
	public void aTappedTrackPlaysThroughTheListPlayer() throws Exception {
		TestSupport.server();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Constants.LIST_STREAM_URL + "102"),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		Application app = RuntimeEnvironment.getApplication();
		player = Robolectric.buildService(PlayerService.class).create();
		final PlayerService service = player.get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlayerService.class),
				new ComponentName(app, PlayerService.class), service.onBind(null));

		MusicLauncher2 activity = Robolectric.buildActivity(MusicLauncher2.class).setup().get();
		final ListView tracks = (ListView) activity.findViewById(R.id.music_track_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tracks.getChildCount() > 1;
			}
		});
		assertEquals(8, tracks.getAdapter().getCount());
		assertEquals("Low Tide", ((TextView) tracks.getChildAt(1).findViewById(R.id.music_item_name)).getText().toString());

		tracks.getChildAt(1).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.isPlaying();
			}
		});
		assertEquals(102, activity.getCurrentID());
		assertEquals("Low Tide", service.getTrack().getName());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Low Tide", shadowOf(notification).getContentTitle().toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MusicLauncher2.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("source", -1));
	}
}
