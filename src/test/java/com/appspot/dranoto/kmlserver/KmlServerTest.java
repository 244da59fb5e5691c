/*
 * Runs the KML web server path: an exporting screen fires the service_kml_start action, and
 * KMLServer resolves it and starts WebService. WebService runs a WebServer thread that serves the
 * app's private files on port 8000. request() retries until that thread accepts connections.
 * stopServers() interrupts and joins every WebServer thread after each test, because all tests
 * share the one port.
 */
package com.appspot.dranoto.kmlserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.appspot.dranoto.GPSMap.MainMap;
import com.appspot.dranoto.GPSMap.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class KmlServerTest {

	// WebServer listens on InetAddress.getLocalHost() (localhost on a device), port 8000, once it has started
	public static HttpURLConnection request(String method, String path) throws Exception {
		URL url = new URL("http", InetAddress.getLocalHost().getHostAddress(), 8000, path);
		// Attempts 0 to 100 are made, sleeping 50 ms after each refused connection, about five
		// seconds in all, since the server thread starts asynchronously.
		for (int i = 0; ; i++) {
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod(method);
			try {
				// Reading the response code opens the connection; only a refusal is retried, and
				// any other error propagates.
				c.getResponseCode();
				return c;
			} catch (ConnectException e) {
				if (i == 100) throw e;
				Thread.sleep(50);
			}
		}
	}

	@After
	public void endServerThreads() throws Exception {
		stopServers();
	}

	/**
	 * Every live WebServer thread is interrupted, then waited for up to five seconds.
	 */
	public static void stopServers() throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof WebServer) {
				t.interrupt();
				t.join(5000);
			}
	}

	@Test
	public void exportIntentStartsServerThatServesPrivateFile() throws Exception {
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		byte[] kml = "<kml><Document><name>Places</name></Document></kml>".getBytes("UTF-8");
		OutputStream out = map.openFileOutput("places.kml", Context.MODE_PRIVATE);
		out.write(kml);
		out.close();
		// as the exports start the server
		map.startActivity(new Intent(map.getString(R.string.service_kml_start)));
		Intent fired = shadowOf(map).getNextStartedActivity();
		// The action must resolve through the manifest to KMLServer.
		assertEquals(KMLServer.class.getName(), map.getPackageManager()
				.resolveActivity(fired, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
		KMLServer starter = Robolectric.buildActivity(KMLServer.class, fired).create().get();
		// KMLServer finishes as soon as it has started WebService.
		assertTrue(starter.isFinishing());
		Intent service = shadowOf(starter).getNextStartedService();
		assertEquals(WebService.class.getName(), service.getComponent().getClassName());
		// startCommand runs the service's start, which launches the server thread that request()
		// waits for.
		Robolectric.buildService(WebService.class, service).create().startCommand(0, 1);

		HttpURLConnection c = request("GET", "/places.kml");
		assertEquals(200, c.getResponseCode());
		assertEquals("application/vnd.google-earth.kml+xml", c.getContentType());
		assertArrayEquals(kml, c.getInputStream().readAllBytes());
	}

	@Test
	public void stoppedServiceFreesPortForNextStart() throws Exception {
		ServiceController<WebService> first = Robolectric.buildService(WebService.class).create().startCommand(0, 1);
		OutputStream out = first.get().openFileOutput("a.kml", Context.MODE_PRIVATE);
		out.write("<kml/>".getBytes("UTF-8"));
		out.close();
		assertEquals(200, request("GET", "/a.kml").getResponseCode());
		// Destroying the first service must free port 8000, so the next service can bind it and
		// serve the same private file.
		first.destroy();
		Robolectric.buildService(WebService.class).create().startCommand(0, 1);
		assertEquals(200, request("GET", "/a.kml").getResponseCode());
		assertEquals(200, request("GET", "/a.kml").getResponseCode());
	}

	@Test
	public void serviceStartedTwiceEndsItsServerWhenStopped() throws Exception {
		ServiceController<WebService> service = Robolectric.buildService(WebService.class).create().startCommand(0, 1);
		assertEquals(404, request("GET", "/missing.kml").getResponseCode());
		// A second start command must not leave an extra server running once the service is
		// destroyed.
		service.startCommand(0, 2).destroy();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof WebServer) {
				t.join(5000);
				// Each WebServer thread must have ended within five seconds of destroy.
				assertFalse(t.isAlive());
			}
	}

	@Test
	public void missingFileGets404AndOtherMethods501() throws Exception {
		Robolectric.buildService(WebService.class).create().startCommand(0, 1);
		assertEquals(404, request("GET", "/missing.kml").getResponseCode());
		// Methods other than GET get 501.
		assertEquals(501, request("POST", "/missing.kml").getResponseCode());
	}

	@Test
	public void notificationOpensStatusScreenWhoseButtonStopsService() {
		ServiceController<WebService> controller = Robolectric.buildService(WebService.class).create();
		NotificationManager nm = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification with id 1 is checked; its pending intent opens HttpserverActivity.
		Intent tap = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(HttpserverActivity.class.getName(), tap.getComponent().getClassName());
		HttpserverActivity screen = Robolectric.buildActivity(HttpserverActivity.class, tap).setup().get();
		screen.findViewById(R.id.httpserver_stop).performClick();
		assertEquals(WebService.class.getName(), shadowOf(screen).getNextStoppedService().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		// Destroying the service must cancel its notification, leaving none.
		controller.destroy(); // the host ends the stopped service
		assertEquals(0, shadowOf(nm).size());
	}
}
