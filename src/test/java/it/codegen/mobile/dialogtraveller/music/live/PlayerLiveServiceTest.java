package it.codegen.mobile.dialogtraveller.music.live;

import static it.codegen.mobile.dialogtraveller.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.TestSupport;
import it.codegen.mobile.dialogtraveller.music.MusicLauncher2;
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

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerLiveServiceTest {

	private ServiceController<PlayerLiveService> player;

	@After
	public void stopPlayer() {
		player.destroy();
	}

	@Test
	public void theLivePagePlaysTheStreamOnAir() throws Exception {
		BackendServer server = TestSupport.server();
		String onAirBefore = server.getNowPlaying();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Constants.LIVE_STREAM_URL),
				new ShadowMediaPlayer.MediaInfo(3600000, 0));
		Application app = RuntimeEnvironment.getApplication();
		player = Robolectric.buildService(PlayerLiveService.class).create();
		final PlayerLiveService service = player.get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlayerLiveService.class),
				new ComponentName(app, PlayerLiveService.class), service.onBind(null));

		MusicLauncher2 activity = Robolectric.buildActivity(MusicLauncher2.class).setup().get();
		final TextView title = (TextView) activity.findViewById(R.id.stream_title);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return title.getText().length() > 0;
			}
		});
		String onAir = ((TextView) activity.findViewById(R.id.stream_artist)).getText() + " - " + title.getText();
		assertTrue(onAir, onAir.equals(onAirBefore) || onAir.equals(server.getNowPlaying()));

		activity.findViewById(R.id.btn_play_v2).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.isPlaying();
			}
		});
		assertTrue(PlayerLiveService.isListPlaying);
		assertEquals(title.getText().toString(), service.getTrack().getName());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(title.getText().toString(), shadowOf(notification).getContentTitle().toString());
		assertEquals(0, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("source", -1));

		activity.findViewById(R.id.btn_pause_v2).performClick();
		assertTrue(!service.isPlaying() && !PlayerLiveService.isListPlaying);
	}
}
