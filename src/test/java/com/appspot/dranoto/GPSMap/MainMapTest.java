/*
 * Robolectric tests that start MainMap and check what it seeds and shows: the built-in markers and
 * their images, the placemark rules in DataBase, which placemarks reach the map overlay, tracks
 * stored through ContentProviderDatabase, and how a balloon's text is broken after commas. Data
 * written in a test stays in the database, so a second MainMap built in the same test reads it
 * back.
 */
package com.appspot.dranoto.GPSMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.TextView;

import com.appspot.dranoto.providers.ContentProviderDatabase;
import com.appspot.dranoto.providers.TrackPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainMapTest {

	@Test
	public void startSeedsBuiltInMarkersWithTheirImages() {
		// setup() runs the activity through its start, after which flags 1 to 8 are expected in
		// hmMarkers and from findMarkerImage.
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		Set<Integer> sizes = new HashSet<Integer>();
		for (int flag = 1; flag <= 8; flag++) {
			assertTrue(MainMap.hmMarkers.containsKey(flag));
			assertNotNull(MainMap.findMarkerImage(flag));
			// Compares by identity with flag 1's image; for flag 1 itself flag 2 is used, so no
			// pass compares an image with itself.
			assertNotSame(MainMap.findMarkerImage(1), MainMap.findMarkerImage(flag == 1 ? 2 : flag));
		}
		DataBase dataBase = new DataBase(map).open();
		// Image row 3 must hold a non-empty blob in column 1, so the seeded images are in the
		// database too.
		Cursor images = dataBase.fetchImagesImage(3);
		assertTrue(images.getBlob(1).length > 0);
		images.close();
		dataBase.close();
		// an unknown flag falls back to the default marker's image
		assertEquals(MainMap.findMarkerImage(MainMap.defaultMarker), MainMap.findMarkerImage(99));
	}

	@Test
	public void placemarkRulesAndOverlayOfDisplayedFlags() {
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		DataBase dataBase = new DataBase(map).open();
		// The third argument is longitude and the fourth latitude (45.5 comes back as latitude
		// below); latitude 91 and longitude 181 lie outside ±90 and ±180 and both return -2.
		assertEquals(-2, dataBase.createPlacemark("bad", "", "10", "91", "0", 1, DataBase.isoDateString()));
		assertEquals(-2, dataBase.createPlacemark("bad", "", "181", "10", "0", 1, DataBase.isoDateString()));
		long shown = dataBase.createPlacemark("Shown", "12 Main St,", "-73.5", "45.5", "x", 1, DataBase.isoDateString());
		assertTrue(shown > 0);
		// Same coordinates as Shown with another title and flag still gives DUPLICATE.
		assertEquals(DataBase.DUPLICATE, dataBase.createPlacemark("Again", "", "-73.5", "45.5", "0", 2, DataBase.isoDateString()));
		assertTrue(dataBase.createPlacemark("Hidden", "", "2.35", "48.85", "0", 2, DataBase.isoDateString()) > 0);
		dataBase.updateFlagDisplay(2L, false);
		dataBase.close();

		// A fresh activity rebuilds the overlay from the stored rows: only Shown is left after
		// flag 2 was hidden, titled with its row id.
		map = Robolectric.buildActivity(MainMap.class).setup().get();
		assertEquals(1, map.mPlacemarksOverlay.size());
		assertEquals(String.valueOf(shown), map.mPlacemarksOverlay.getItem(0).getTitle());

		// a body ending in a comma opens its balloon
		map.showPlacemark(shown, 12);
		assertEquals(12, MainMap.mZoomLevel);
		// 45.5 degrees × 1,000,000 = 45500000.
		assertEquals(45500000, map.mPlacemarksOverlay.getItem(0).getPoint().getLatitudeE6());
		TextView title = (TextView) map.findViewById(R.id.balloon_item_title);
		assertEquals("12 Main St,\n", title.getText().toString());
	}

	@Test
	public void providerStoresTrackWithItsPoints() {
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		ContentProviderDatabase rDb = ContentProviderDatabase.getInstance();
		long trackId = rDb.addNewTrack(map.getContentResolver(), "Walk", "2026-01-01T10:00:00.000+0000Z", "", 0xFF00FF00, 1);
		// The fourth value argument is read back below as speed and the sixth as latitude, both as
		// text.
		rDb.addNewTrackPoint(map.getContentResolver(), (int) trackId, "gps", "5", "90", "1.5", "-73.5", "45.5", "20", "t1");
		rDb.addNewTrackPoint(map.getContentResolver(), (int) trackId, "gps", "5", "91", "2.5", "-73.6", "45.6", "21", "t2");

		Cursor track = rDb.fetchTrack(map.getContentResolver(), trackId);
		assertTrue(track.moveToFirst());
		assertEquals("Walk", track.getString(0));
		track.close();
		Cursor points = map.getContentResolver().query(TrackPoint.TrackPoints.CONTENT_URI,
				new String[] {"provider", "speed", "latitude"}, "track_id=?", new String[] {String.valueOf(trackId)}, "_id");
		assertEquals(2, points.getCount());
		points.moveToLast();
		assertEquals("gps", points.getString(0));
		assertEquals("2.5", points.getString(1));
		assertEquals("45.6", points.getString(2));
		points.close();
	}

	@Test
	public void balloonKeepsTheDigitAfterAComma() {
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		DataBase dataBase = new DataBase(map).open();
		long point = dataBase.createPlacemark("48.8566,2.3522", "48.8566,2.3522", "2.3522", "48.8566", "0", 1, DataBase.isoDateString());
		dataBase.close();
		map.showPlacemark(point, 0);
		// The break goes after the comma and the following 2 is kept.
		assertEquals("48.8566,\n2.3522", ((TextView) map.findViewById(R.id.balloon_item_title)).getText().toString());
	}
}
