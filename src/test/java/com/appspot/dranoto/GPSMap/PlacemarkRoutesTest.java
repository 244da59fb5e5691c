package com.appspot.dranoto.GPSMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.appspot.dranoto.providers.Route;
import com.appspot.dranoto.providers.RoutePoint;
import com.appspot.dranoto.standins.DirectionsStandIn;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlacemarkRoutesTest {

	private static void newRoute(MainMap map) throws InterruptedException {
		ShadowToast.reset();
		map.onActivityResult(MainMap.ACTIVITY_PLACEMARKS, Activity.RESULT_OK, new Intent().putExtra("PlacemarkAction", 2));
		for (int wait = 0; ShadowToast.shownToastCount() == 0 && wait < 500; wait++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void newRouteIsStoredShownAndRefreshed() throws Exception {
		DirectionsStandIn directions = new DirectionsStandIn();
		directions.start();
		try {
			MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
			DataBase dataBase = new DataBase(map).open();
			long row = dataBase.createPlacemark("Park", "", "-73.55", "45.52", "0", 1, DataBase.isoDateString());
			dataBase.close();
			PreferenceManager.getDefaultSharedPreferences(map).edit().putLong(map.getString(R.string.placemark_id), row)
					.putString(map.getString(R.string.directions_url), directions.getUrl()).commit();
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(45.5);
			fix.setLongitude(-73.6);
			shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
			newRoute(map);
			newRoute(map);
			Cursor route = map.getContentResolver().query(Route.Routes.CONTENT_URI, new String[] {"_id", "display", "text"}, "point_id=?",
					new String[] {String.valueOf(row)}, null);
			assertEquals(1, route.getCount());
			route.moveToFirst();
			assertEquals(1, route.getInt(1));
			System.out.println(route.getString(2) + " / " + ShadowToast.getTextOfLatestToast());
			Cursor points = map.getContentResolver().query(RoutePoint.RoutePoints.CONTENT_URI, new String[] {"latitude", "longitude"}, "route_id=?",
					new String[] {route.getString(0)}, null);
			assertEquals(6, points.getCount());
			points.moveToLast();
			assertEquals("45.52", points.getString(0));
			assertEquals("-73.55", points.getString(1));
			assertEquals(45500000, ((MapView) map.findViewById(R.id.mapview)).getMapCenter().getLatitudeE6());
		} finally {
			directions.stop();
		}
	}

	@Test
	public void failingDirectionsStoreNothing() throws Exception {
		DirectionsStandIn directions = new DirectionsStandIn();
		directions.start();
		try {
			MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
			DataBase dataBase = new DataBase(map).open();
			long row = dataBase.createPlacemark("Park", "", "-73.55", "45.52", "0", 1, DataBase.isoDateString());
			dataBase.close();
			PreferenceManager.getDefaultSharedPreferences(map).edit().putLong(map.getString(R.string.placemark_id), row)
					.putString(map.getString(R.string.directions_url), directions.getUrl()).commit();
			newRoute(map);
			assertEquals(map.getString(R.string.no_route_found), ShadowToast.getTextOfLatestToast());
			Cursor route = map.getContentResolver().query(Route.Routes.CONTENT_URI, null, null, null, null);
			assertEquals(0, route.getCount());
		} finally {
			directions.stop();
		}
	}
}
