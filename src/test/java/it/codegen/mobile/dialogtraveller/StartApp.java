package it.codegen.mobile.dialogtraveller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as its users start it, with Robolectric as the host. It starts the backend
 * stand-in, gives the device a location fix and its address, opens the launcher screen (HomeActivity3)
 * on MATAApplication, and reports what the screen shows: its texts, and a picture in target/home.png.
 * Run it with the README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = TestSupport.HostGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.server();
		TestSupport.grantPermissions();
		TestSupport.setOperator("Dialog");
		TestSupport.setNetworks(true);
		Application app = RuntimeEnvironment.getApplication();

		// The host's part: where the device is, and what its geocoder says of that place
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(6.9344);
		fix.setLongitude(79.8428);
		fix.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "Chatham Street");
		address.setAddressLine(1, "Colombo 01");
		address.setAddressLine(2, "Sri Lanka");
		TestSupport.HostGeocoder.addresses.add(address);

		final HomeActivity3 home = Robolectric.buildActivity(HomeActivity3.class).setup().get();
		shadowOf(locations).simulateLocation(fix);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) home.findViewById(R.id.home_map_address_text)).getText().length() > 0;
			}
		});
		// After the first fix the map zooms in one level every 200 ms; let the screen's clock run past it
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

		View root = home.getWindow().getDecorView();
		System.out.println("HomeActivity3 shows:");
		printTexts(root);
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File file = new File("target/home.png");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture of the screen: " + file.getAbsolutePath());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
