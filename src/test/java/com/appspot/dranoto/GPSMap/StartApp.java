/*
 * Runs the app's main screen against local servers and records what it shows, for use as a start
 * command rather than as a check, since it asserts nothing. ElevationStandIn, SignInStandIn,
 * FusionTablesStandIn and DirectionsStandIn are started first. Their URLs go into the default
 * shared preferences that MainMap reads. MainMap is then built, its title and options menu are
 * printed, and its decor view is drawn into a PNG. The servers are stopped in the reverse of their
 * start order.
 */
package com.appspot.dranoto.GPSMap;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.View;

import com.appspot.dranoto.standins.DirectionsStandIn;
import com.appspot.dranoto.standins.ElevationStandIn;
import com.appspot.dranoto.standins.FusionTablesStandIn;
import com.appspot.dranoto.standins.SignInStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.io.FileOutputStream;

/**
 * The start: runs the stand-in servers, points the app's service settings at them, runs MainMap
 * under Robolectric, prints what the main screen offers and saves a screenshot to
 * target/mainmap.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		ElevationStandIn elevation = new ElevationStandIn(new double[] {45.5, -73.5, 36.0});
		SignInStandIn signIn = new SignInStandIn();
		// FusionTablesStandIn takes the sign-in server, so signIn is built first.
		FusionTablesStandIn fusion = new FusionTablesStandIn(signIn);
		DirectionsStandIn directions = new DirectionsStandIn();
		elevation.start();
		signIn.start();
		fusion.start();
		directions.start();
		// commit() writes synchronously, so the URLs are in place before MainMap is created. The
		// Fusion Tables entries share one server and differ only in the path suffix appended here.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("elevation_url", elevation.getUrl())
				.putString("fusion_tables_url", fusion.getUrl() + "/tables")
				.putString("fusion_query_url", fusion.getUrl() + "/query?sql=")
				.putString("fusion_token_url", signIn.getUrl())
				.putString("directions_url", directions.getUrl()).commit();
		// visible() attaches the window, so the decor view gets laid out at the 360x640 dp size
		// from @Config and has a width and height to draw.
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().visible().get();
		System.out.println("Screen: " + map.getTitle());
		// The menu is filled by calling onCreateOptionsMenu on a RoboMenu directly, and each
		// item's title is then read back.
		RoboMenu menu = new RoboMenu(map);
		map.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			System.out.println("  menu: " + item.getTitle());
		}
		View root = map.getWindow().getDecorView();
		// The bitmap is sized from the laid-out decor view; Bitmap.createBitmap rejects a zero
		// width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Writing fails if the working directory has no target folder.
		FileOutputStream out = new FileOutputStream("target/mainmap.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/mainmap.png");
		// The servers stop only when the test gets this far; an exception before this leaves them
		// running.
		directions.stop();
		fusion.stop();
		signIn.stop();
		elevation.stop();
	}
}
