package com.appspot.dranoto.GPSMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.appspot.dranoto.providers.ContentProviderDatabase;
import com.appspot.dranoto.providers.Route;
import com.appspot.dranoto.providers.RoutePoint;
import com.appspot.dranoto.standins.DirectionsStandIn;
import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlacemarkRoutesTest {

	/**
	 * Started in setUp and stopped in tearDown, so each test gets its own running directions
	 * server.
	 */
	private final DirectionsStandIn mDirections = new DirectionsStandIn();
	private MainMap mMap;
	private ContentResolver mResolver;
	/**
	 * Set by routesMenu and read by newRoute and the tests, so routesMenu must run before either
	 * hands a result on.
	 */
	private PlacemarkList mList;
	private Intent mOpenList;
	/**
	 * Ids returned by createPlacemark. They are matched against adapter row ids and the route's
	 * point_id column.
	 */
	private long mPark, mLake;

	@Before
	public void setUp() throws Exception {
		mDirections.start();
		mMap = Robolectric.buildActivity(MainMap.class).setup().get();
		mResolver = mMap.getContentResolver();
		DataBase dataBase = new DataBase(mMap).open();
		// Coordinates go in longitude first, then latitude: this placemark's point reads back as
		// 45.52,-73.55.
		mPark = dataBase.createPlacemark("Park", "", "-73.55", "45.52", "0", 1, DataBase.isoDateString());
		mLake = dataBase.createPlacemark("Lake", "", "-73.1", "45.9", "0", 1, DataBase.isoDateString());
		dataBase.close();
		PreferenceManager.getDefaultSharedPreferences(mMap).edit()
				.putString(mMap.getString(R.string.directions_url), mDirections.getUrl()).commit();
	}

	@After
	public void tearDown() {
		mDirections.stop();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, so posted work, dialogs and results settle
		// before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void fix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// The new route starts at this last known GPS location, so a fix of 45.5,-73.6 becomes the
		// route's first point.
		shadowOf((LocationManager) mMap.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Chooses a menu item of a dialog screen and hands its result to the screen that asked. */
	private static void pick(Activity caller, Intent request, ListActivity dialog, int item) {
		// Position and id are both the item index. The dialog stores its result intent, and
		// receiveResult delivers that intent to the caller as if the dialog had closed.
		dialog.getListView().performItemClick(null, item, item);
		shadowOf(caller).receiveResult(request, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		idle();
	}

	/** From the map's placemark list, taps the placemark's row, picks Routes and returns the routes menu. */
	private DialogRoutes routesMenu(long placemark) {
		shadowOf(mMap).clickMenuItem(MainMap.ACTIVITY_PLACEMARKS);
		mOpenList = shadowOf(mMap).getNextStartedActivityForResult().intent;
		mList = Robolectric.buildActivity(PlacemarkList.class, mOpenList).setup().get();
		ListView rows = mList.getListView();
		int row = 0;
		while (rows.getAdapter().getItemId(row) != placemark) row++;
		rows.performItemClick(null, row, placemark);
		Intent menuIntent = shadowOf(mList).getNextStartedActivityForResult().intent;
		DialogPlacemark menu = Robolectric.buildActivity(DialogPlacemark.class, menuIntent).setup().get();
		idle();
		pick(mList, menuIntent, menu, 7); // Routes
		assertFalse(mList.isFinishing()); // it waits for the routes menu's answer
		// Builds the routes menu from the intent the list started for a result after the Routes
		// pick.
		DialogRoutes routes = Robolectric.buildActivity(DialogRoutes.class, shadowOf(mList).getNextStartedActivityForResult().intent).setup().get();
		idle();
		return routes;
	}

	/** Picks New route and gives the list's answer to the map, then waits for the map's message. */
	private void newRoute(long placemark) throws InterruptedException {
		DialogRoutes routes = routesMenu(placemark);
		// The toast count is taken beforehand so the wait loop below can tell when the map's
		// message has appeared.
		int toasts = ShadowToast.shownToastCount();
		pick(mList, routes.getIntent(), routes, 0);
		// Picking New route finishes the list with a result, which is then given to the map under
		// the intent that opened the list.
		assertTrue(mList.isFinishing());
		shadowOf(mMap).receiveResult(mOpenList, Activity.RESULT_OK, shadowOf(mList).getResultIntent());
		// Polls up to 500 times at 20 ms, about ten seconds, idling the looper each time, because
		// the map's message appears only after its directions request answers.
		for (int wait = 0; ShadowToast.shownToastCount() == toasts && wait < 500; wait++) {
			Thread.sleep(20);
			idle();
		}
	}

	private Cursor routes(long placemark) {
		// Columns 0, 1 and 2 are _id, display and text. The cursor is moved to its first row so
		// callers can read it at once.
		Cursor routes = mResolver.query(Route.Routes.CONTENT_URI, new String[] {"_id", "display", "text"}, "point_id=?",
				new String[] {String.valueOf(placemark)}, null);
		routes.moveToFirst();
		return routes;
	}

	private int latitudeE6() {
		return ((MapView) mMap.findViewById(R.id.mapview)).getMapCenter().getLatitudeE6();
	}

	@Test
	public void newRouteIsStoredShownAndThenRefreshed() throws Exception {
		fix(45.5, -73.6);
		// With no saved route the menu offers a single item; the second test sees two once a route
		// exists.
		assertEquals(1, routesMenu(mPark).getListView().getAdapter().getCount()); // no saved routes yet
		newRoute(mPark);
		Cursor route = routes(mPark);
		assertEquals(1, route.getCount());
		assertEquals(1, route.getInt(1));
		String text = route.getString(2);
		assertEquals("4.5 km, 5 mins", text);
		Cursor points = mResolver.query(RoutePoint.RoutePoints.CONTENT_URI, new String[] {"latitude", "longitude"}, "route_id=?",
				new String[] {route.getString(0)}, "_id");
		assertEquals(6, points.getCount()); // a point a kilometre
		points.moveToFirst();
		assertEquals("45.5,-73.6", points.getString(0) + "," + points.getString(1));
		points.moveToLast();
		assertEquals("45.52,-73.55", points.getString(0) + "," + points.getString(1));
		// The map centres on the route's start, 45.5 degrees, which is 45500000 in microdegrees.
		assertEquals(45500000, latitudeE6());

		// again from elsewhere: the same route gets the new distance
		ContentProviderDatabase.getInstance().updateRouteDisplay(mResolver, route.getLong(0), false);
		fix(45.3, -73.6);
		newRoute(mPark);
		route = routes(mPark);
		assertEquals(1, route.getCount());
		assertEquals(1, route.getInt(1));
		assertNotEquals(text, route.getString(2));
		// The query covers every route's points. Six in total means the old points were replaced,
		// not added to.
		assertEquals(6, mResolver.query(RoutePoint.RoutePoints.CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void savedRoutesListOnlyThePlacemarksAndShowOrHideOne() {
		ContentProviderDatabase db = ContentProviderDatabase.getInstance();
		// The returned route id is checked at the end to be the same row after showing and hiding.
		long route = db.addNewRoute(mResolver, "Park", "1 km", mPark, "45.51", "-73.56", "45.52", "-73.55");
		db.addNewRoute(mResolver, "Lake", "2 km", mLake, "45.8", "-73.2", "45.9", "-73.1");
		// Every route starts hidden, so display reads 0 before the first pick.
		db.updateRouteDisplayAll(mResolver, false);

		// The row menu's items 4 and 2 are picked on two passes through the whole flow.
		for (int item : new int[] {4, 2}) { // show, then hide
			DialogRoutes menu = routesMenu(mPark);
			assertEquals(2, menu.getListView().getAdapter().getCount());
			pick(mList, menu.getIntent(), menu, 1); // saved routes
			Intent listIntent = shadowOf(mList).getNextStartedActivityForResult().intent;
			RoutesList list = Robolectric.buildActivity(RoutesList.class, listIntent).setup().get();
			idle();
			ListView rows = list.getListView();
			// Lake's route is also stored, yet only Park's row is listed.
			assertEquals(1, rows.getAdapter().getCount());
			// The row menu is opened by clicking the title view of a freshly built row view.
			rows.getAdapter().getView(0, null, rows).findViewById(R.id.title).performClick();
			Intent rowIntent = shadowOf(list).getNextStartedActivityForResult().intent;
			DialogRoutes rowMenu = Robolectric.buildActivity(DialogRoutes.class, rowIntent).setup().get();
			idle();
			pick(list, rowIntent, rowMenu, item);
			// The answer travels row menu, routes list, placemark list, then map, each by its own
			// receiveResult.
			shadowOf(mList).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
			shadowOf(mMap).receiveResult(mOpenList, Activity.RESULT_OK, shadowOf(mList).getResultIntent());
			// The display column reads 1 after the show pass and 0 after the hide pass.
			assertEquals(item == 4 ? 1 : 0, routes(mPark).getInt(1));
		}
		// 45.51 is the start latitude passed to addNewRoute, where showing the route centred the
		// map.
		assertEquals(45510000, latitudeE6());
		assertEquals(0, routes(mLake).getInt(1));
		assertEquals(route, routes(mPark).getLong(0));
	}

	@Test
	public void failingDirectionsStoreNothing() throws Exception {
		newRoute(mPark); // no fix: the service answers its error status
		assertEquals(mMap.getString(R.string.no_route_found), ShadowToast.getTextOfLatestToast());
		// The failed request leaves the routes table empty.
		assertEquals(0, mResolver.query(Route.Routes.CONTENT_URI, null, null, null, null).getCount());
	}
}
