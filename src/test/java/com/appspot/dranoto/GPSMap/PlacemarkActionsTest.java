/*
 * Drives MainMap through its placemark dialogs the way a user would and checks what each action
 * leaves behind: the stored coordinates, the map centre, the mock GPS location, the started
 * intents and the KML the local server returns. The helpers build each child screen from the
 * intent MainMap started, tap a row, then feed the child's result back through receiveResult,
 * passing it up one level at a time. Every helper opens and closes its own DataBase. The recording
 * shadow keeps static state between tests, and the KML servers are stopped after each test.
 */
package com.appspot.dranoto.GPSMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.appspot.dranoto.kmlserver.KMLServer;
import com.appspot.dranoto.kmlserver.KmlServerTest;
import com.appspot.dranoto.kmlserver.WebService;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.util.Arrays;

/**
 * The shadow replaces the LocationManager of every test here, so mock-location calls leave a
 * visible trace.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacemarkActionsTest.ShadowTestProvider.class)
public class PlacemarkActionsTest {

	/** Robolectric's LocationManager keeps nothing of the test-provider calls: this records what the app passes. */
	@Implements(LocationManager.class)
	public static class ShadowTestProvider extends ShadowLocationManager {
		/**
		 * Static, so the values outlive a test; a test that reads them resets them before acting.
		 */
		static Location testLocation;
		static boolean removed;

		@Implementation
		protected void setTestProviderLocation(String provider, Location location) {
			testLocation = location;
		}

		@Implementation
		protected void removeTestProvider(String provider) {
			removed = true;
		}
	}

	/**
	 * JUnit runs this after every test, even a failed one, so no test inherits a running server.
	 */
	@After
	public void stopServer() throws Exception {
		KmlServerTest.stopServers();
	}

	/**
	 * Title "Spot", description "Near the lake" and icon 2 are fixed; the coordinates go in as
	 * strings in longitude, latitude, altitude order, and the new row id comes back.
	 */
	private static long placemark(Context ctx, String lng, String lat, String alt) {
		DataBase dataBase = new DataBase(ctx).open();
		long row = dataBase.createPlacemark("Spot", "Near the lake", lng, lat, alt, 2, DataBase.isoDateString());
		dataBase.close();
		return row;
	}

	/**
	 * Gives longitude, latitude and altitude in that order, matching the expected "[lng, lat,
	 * alt]" strings, or null when the row is gone.
	 */
	private static String[] stored(Context ctx, long row) {
		DataBase dataBase = new DataBase(ctx).open();
		Cursor c = dataBase.fetchPlacemark(row);
		String[] point = c.getCount() == 0 ? null
				: new String[] {c.getString(Constants.COL_LONG), c.getString(Constants.COL_LAT), c.getString(Constants.COL_ALT)};
		c.close();
		dataBase.close();
		return point;
	}

	private static int count(Context ctx) {
		DataBase dataBase = new DataBase(ctx).open();
		int total = dataBase.totalPlacemarks();
		dataBase.close();
		return total;
	}

	/**
	 * The shadow's last known GPS location is the only fix these tests provide; without this call
	 * the app finds none.
	 */
	private static void giveFix(Context ctx, double lat, double lng, double alt) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAltitude(alt);
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Opens the child screen MainMap started, taps a row and hands its result back to MainMap. */
	private static ListActivity chooseRow(MainMap map, Class<? extends ListActivity> screen, int row) {
		// Checking the class before building the screen makes a failure name the screen MainMap
		// actually opened.
		IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		ListActivity child = Robolectric.buildActivity(screen, started.intent).setup().get();
		child.getListView().performItemClick(null, row, row);
		// The child has to finish on the tap, because its result intent is only complete at that
		// point.
		assertTrue(child.isFinishing());
		shadowOf(map).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(child).getResultIntent());
		return child;
	}

	/** From MainMap's placemark list: taps the only row, picks a DialogPlacemark item and hands the list's result to MainMap. */
	private static DialogPlacemark placemarkAction(MainMap map, int item) {
		// The path runs from the menu to PlacemarkList, then from its row 0, tapped with the
		// adapter's real id, to DialogPlacemark.
		shadowOf(map).clickMenuItem(MainMap.ACTIVITY_PLACEMARKS);
		Intent open = shadowOf(map).getNextStartedActivityForResult().intent;
		PlacemarkList list = Robolectric.buildActivity(PlacemarkList.class, open).setup().get();
		list.getListView().performItemClick(null, 0, list.getListView().getAdapter().getItemId(0));
		Intent menu = shadowOf(list).getNextStartedActivityForResult().intent;
		DialogPlacemark dialog = Robolectric.buildActivity(DialogPlacemark.class, menu).setup().get();
		// The looper runs the work the dialog posted, so its rows exist before one is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		dialog.getListView().performItemClick(null, item, item);
		// The dialog's choice goes to the list first, and the list then finishes and answers
		// MainMap.
		shadowOf(list).receiveResult(menu, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		assertTrue(list.isFinishing());
		shadowOf(map).receiveResult(open, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		return dialog;
	}

	@Test
	public void changeLocationMovesPlacemarkToFixThenToMapCentre() {
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		long row = placemark(map, "-73.5", "45.5", "10");
		// The fix 46.25, -72.75, 123.5 should be stored as "-72.75", "46.25", "123.5", and the map
		// centres on it: 46.25 × 1e6 = 46250000 microdegrees.
		giveFix(map, 46.25, -72.75, 123.5);
		placemarkAction(map, 1);
		ListActivity asked = chooseRow(map, DialogChangePlacemark.class, 0);
		assertEquals("Spot", asked.getTitle());
		assertEquals(2, asked.getIntent().getIntExtra("DialogPlacemarkIcon", 0));
		assertEquals("[-72.75, 46.25, 123.5]", Arrays.toString(stored(map, row)));
		assertEquals(46250000, ((MapView) map.findViewById(R.id.mapview)).getMapCenter().getLatitudeE6());

		// to the map centre: latitude and longitude only
		((MapView) map.findViewById(R.id.mapview)).getController().setCenter(new GeoPoint(10500000, 20250000));
		// The centre GeoPoint(10500000, 20250000) is latitude 10.5 and longitude 20.25. The centre
		// has no height, so the altitude stays 123.5 from the earlier fix.
		placemarkAction(map, 1);
		chooseRow(map, DialogChangePlacemark.class, 1);
		assertEquals("[20.25, 10.5, 123.5]", Arrays.toString(stored(map, row)));
	}

	@Test
	public void mockLocationOnPassesPlacemarkToTestProviderAndOffRemovesIt() {
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		placemark(map, "2.35", "48.85", "35.5");
		// Both values are cleared, since an earlier test may have set them.
		ShadowTestProvider.testLocation = null;
		ShadowTestProvider.removed = false;
		// Item 5 turns mocking on, and the placemark's latitude, longitude and altitude reach the
		// GPS test provider.
		placemarkAction(map, 5);
		Location given = ShadowTestProvider.testLocation;
		assertEquals(LocationManager.GPS_PROVIDER, given.getProvider());
		assertEquals(48.85, given.getLatitude(), 1e-9);
		assertEquals(2.35, given.getLongitude(), 1e-9);
		assertEquals(35.5, given.getAltitude(), 1e-9);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(map).getBoolean(map.getString(R.string.mock_location), false));
		assertFalse(ShadowTestProvider.removed);

		// while mocking, the dialog's row offers the real location
		assertEquals(map.getString(R.string.real_location), placemarkAction(map, 5).getListAdapter().getItem(5));
		// Choosing the same row again, now labelled as the real location, removes the test
		// provider and clears the preference.
		assertTrue(ShadowTestProvider.removed);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(map).getBoolean(map.getString(R.string.mock_location), true));
	}

	@Test
	public void earthWritesPlacemarkKmlThatServerServesAndOpensEarthOnIt() throws Exception {
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		long row = placemark(map, "-122.08", "37.42", "30");
		// without Earth: its store listing
		placemarkAction(map, 4);
		// Without Earth the map starts two intents in order: the store listing, then the KML
		// service start.
		assertEquals("http://market.android.com/details?id=com.google.earth", shadowOf(map).getNextStartedActivity().getDataString());
		assertEquals(map.getString(R.string.service_kml_start), shadowOf(map).getNextStartedActivity().getAction());

		PackageInfo earth = new PackageInfo();
		earth.packageName = "com.google.earth";
		shadowOf(map.getPackageManager()).installPackage(earth);
		placemarkAction(map, 4);
		Intent open = shadowOf(map).getNextStartedActivity();
		Intent server = shadowOf(map).getNextStartedActivity();
		// The name comes from the row id: row 1 gives "placemark1.kml", served at localhost port
		// 8000.
		String file = "placemark" + row + ".kml";
		assertEquals("com.google.earth.EarthActivity", open.getComponent().getClassName());
		assertEquals("http://localhost:8000/" + file, open.getDataString());
		assertEquals("application/vnd.google-earth.kml+xml", open.getType());

		// The server intent opens KMLServer, which starts WebService. Building that service and
		// running startCommand brings up the server the request reaches.
		Activity starter = Robolectric.buildActivity(KMLServer.class, server).create().get();
		Robolectric.buildService(WebService.class, shadowOf(starter).getNextStartedService()).create().startCommand(0, 1);
		HttpURLConnection c = KmlServerTest.request("GET", "/" + file);
		assertEquals(200, c.getResponseCode());
		String kml = new String(c.getInputStream().readAllBytes(), "UTF-8");
		// Title and description arrive in CDATA, and the coordinates keep the stored strings in
		// longitude, latitude, altitude order.
		assertTrue(kml, kml.contains("<name><![CDATA[Spot]]></name>\n<description><![CDATA[Near the lake]]></description>\n"
				+ "<Point><coordinates>-122.08,37.42,30</coordinates></Point>"));
	}

	@Test
	public void myLocationCentresAndSavesPlacemarkButStoresNothingWithoutFix() {
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		int before = count(map);
		// no fix: a toast, nothing stored
		shadowOf(map).clickMenuItem(MainMap.ACTIVITY_MY_LOCATION);
		ListActivity asked = chooseRow(map, DialogMyPlace.class, 1);
		assertEquals(map.getResources().getStringArray(R.array.my_location_menu)[1], asked.getListAdapter().getItem(1));
		assertEquals(map.getString(R.string.my_location_unknown), ShadowToast.getTextOfLatestToast());
		assertEquals(before, count(map));

		giveFix(map, -33.86, 151.21, 58);
		shadowOf(map).clickMenuItem(MainMap.ACTIVITY_MY_LOCATION);
		chooseRow(map, DialogMyPlace.class, 0);
		GeoPoint centre = ((MapView) map.findViewById(R.id.mapview)).getMapCenter();
		// -33.86 × 1e6 gives -33860000, and 151.21 gives 151210000; row 0 only centres the map and
		// stores nothing.
		assertEquals(-33860000, centre.getLatitudeE6());
		assertEquals(151210000, centre.getLongitudeE6());
		assertEquals(before, count(map));

		shadowOf(map).clickMenuItem(MainMap.ACTIVITY_MY_LOCATION);
		chooseRow(map, DialogMyPlace.class, 1);
		DataBase dataBase = new DataBase(map).open();
		// The row is found by its latitude and longitude strings. The altitude reads "58.0"
		// because the fix's double 58 was turned into a string.
		long row = dataBase.fetchLatLongId("-33.86", "151.21");
		Cursor c = dataBase.fetchPlacemark(row);
		assertTrue(c.getString(Constants.COL_TITLE).startsWith(map.getString(R.string.my_location) + " "));
		assertEquals("58.0", c.getString(Constants.COL_ALT));
		assertEquals(MainMap.defaultMarker, c.getInt(Constants.COL_FLAG));
		c.close();
		dataBase.close();
		// After saving, the map shows the new placemark's balloon.
		assertTrue(map.findViewById(R.id.balloon_item_title).isShown());
	}
}
