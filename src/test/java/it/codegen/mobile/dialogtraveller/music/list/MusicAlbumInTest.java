package it.codegen.mobile.dialogtraveller.music.list;

import static it.codegen.mobile.dialogtraveller.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.TestSupport;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MusicAlbumInTest {

	@Test
	public void listsTheAlbumsTracksAndReturnsTheTappedOne() throws Exception {
		TestSupport.server();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicAlbumIn.class)
				.putExtra("name", "Highland Mornings").putExtra("id", 12L).putExtra("isalbum", true);
		Activity activity = Robolectric.buildActivity(MusicAlbumIn.class, intent).setup().get();
		final ListView tracks = (ListView) activity.findViewById(R.id.music_track_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tracks.getChildCount() > 0;
			}
		});
		assertEquals(2, tracks.getAdapter().getCount());
		assertEquals("Misty Estate", ((TextView) tracks.getChildAt(1).findViewById(R.id.music_item_name)).getText().toString());

		tracks.performItemClick(tracks.getChildAt(1), 1, 1);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(104, result.getLongExtra("id", -1));
		assertEquals("Misty Estate", result.getStringExtra("name"));
		assertEquals("Lanka Strings", result.getStringExtra("artist"));
	}
}
