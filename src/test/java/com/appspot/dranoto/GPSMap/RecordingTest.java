/*
 * Drives the GPS track recorder end to end under Robolectric: a map activity receives the track
 * list's record result, starts the location service, and simulated fixes are then read back from
 * the content provider database. The helpers run in order: record comes before fix, so that a
 * listener exists to receive the simulated locations. running is called before any screen that
 * asks the activity manager whether the recorder is alive. mTrackId is set by record and is read
 * by the later assertions in the same test. The last test builds the service directly, to check
 * which provider and interval it requests for two update_time settings.
 */
package com.appspot.dranoto.GPSMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.appspot.dranoto.providers.ContentProviderDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	private final Context mApp = RuntimeEnvironment.getApplication();
	private final ContentProviderDatabase mDb = ContentProviderDatabase.getInstance();
	/**
	 * The shadows of these two managers record location requests, listeners and posted
	 * notifications, which the tests read back.
	 */
	private final LocationManager mLm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
	private final NotificationManager mNm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Row id that the map passed to the service in the "_id" extra; it is zero if the extra was
	 * absent.
	 */
	private long mTrackId;

	private static void idle() {
		// Runs queued main-looper tasks, so work posted after a location change or click finishes
		// before the assertions look at the database.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps TracksList's record button and hands its result to the map; returns the started recorder. */
	private ServiceController<LocationService> record(MainMap map) {
		TracksList list = Robolectric.buildActivity(TracksList.class).setup().get();
		list.findViewById(R.id.track_button).performClick();
		// The list's result is handed to the map as if it came back from the ACTIVITY_MORE
		// request, and that is what makes the map start the service.
		map.onActivityResult(MainMap.ACTIVITY_MORE, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		Intent service = shadowOf(map).getNextStartedService();
		assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
		mTrackId = service.getLongExtra("_id", 0);
		// Create and then startCommand follow the host's lifecycle, so the service has registered
		// its location listener before any fix is simulated.
		return Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
	}

	/** Fix i: 0.001 degrees north per fix, 10 m higher, 2 m/s faster, a minute later. */
	private void fix(int i) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// Worked example: fix(2) gives latitude 45.002, altitude 120 and speed 5.
		l.setLatitude(45 + i / 1000.0);
		l.setLongitude(7);
		l.setAltitude(100 + 10 * i);
		l.setSpeed(2 * i + 1);
		l.setAccuracy(5);
		// Timestamps advance by 60000 ms per index, so consecutive fixes are one minute apart.
		l.setTime(1767261600000L + 60000L * i);
		shadowOf(mLm).simulateLocation(l);
		idle();
	}

	/** The host lists the recorder as running. */
	private void running() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(mApp, LocationService.class);
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
	}

	@Test
	public void recordFromTracksListWritesEachFix() {
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		record(map);
		for (int i = 0; i < 3; i++) fix(i);
		assertEquals(1, mDb.totalTracks(mApp.getContentResolver()));
		Cursor track = mDb.fetchTrack(mApp.getContentResolver(), mTrackId);
		assertTrue(track.moveToFirst());
		assertEquals(1, track.getInt(track.getColumnIndexOrThrow("display")));
		assertEquals(android.graphics.Color.RED, track.getInt(track.getColumnIndexOrThrow("color"))); // TracksList's colour
		assertTrue(track.getString(track.getColumnIndexOrThrow("start_time")).endsWith("Z"));
		Cursor points = mDb.fetchTrackPointsOfTrack(mApp.getContentResolver(), mTrackId);
		assertEquals(3, points.getCount());
		for (int i = 0; points.moveToNext(); i++) {
			// Values come back as strings and are parsed with a 1e-9 tolerance; i follows cursor
			// order, so this also checks that points are stored in fix order.
			assertEquals(45 + i / 1000.0, Double.parseDouble(points.getString(points.getColumnIndexOrThrow("latitude"))), 1e-9);
			assertEquals(2 * i + 1, Double.parseDouble(points.getString(points.getColumnIndexOrThrow("speed"))), 1e-9);
			assertEquals(100 + 10 * i, Double.parseDouble(points.getString(points.getColumnIndexOrThrow("altitude"))), 1e-9);
		}
		// the ongoing notification is up
		Notification notification = shadowOf(mNm).getAllNotifications().get(0);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
	}

	@Test
	public void stopInTheNotificationsScreenEndsTheTrack() {
		ServiceController<LocationService> recorder = record(Robolectric.buildActivity(MainMap.class).setup().get());
		fix(0);
		fix(1);
		running();
		// The PendingIntent's shadow yields the intent it would fire, and launching that intent
		// stands in for a tap on the notification.
		Intent tap = shadowOf(shadowOf(mNm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		TrackingNotificationActivity screen = Robolectric.buildActivity(TrackingNotificationActivity.class, tap).setup().get();
		screen.findViewById(R.id.stop_button).performClick();
		// The default is true, so this passes only if the stop click wrote false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("track", true));
		// Stop returns to a map, which resumes with track false and stops the recorder
		MainMap map = Robolectric.buildActivity(MainMap.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		// The map must ask to stop the recorder on resume, not merely leave it alone.
		assertEquals(LocationService.class.getName(), shadowOf(map).getNextStoppedService().getComponent().getClassName());
		recorder.destroy(); // the host ends the stopped service
		assertEquals(0, shadowOf(mNm).size());
		// After destroy no location listener is left, so no fix can reach the track after it has
		// ended.
		assertTrue(shadowOf(mLm).getLocationUpdateListeners().isEmpty());
		Cursor track = mDb.fetchTrack(mApp.getContentResolver(), mTrackId);
		Cursor points = mDb.fetchTrackPointsOfTrack(mApp.getContentResolver(), mTrackId);
		assertTrue(track.moveToFirst() && points.moveToLast());
		// The track's stop_time must equal the date_time of its last stored point, which here is
		// fix(1).
		assertEquals(points.getString(points.getColumnIndexOrThrow("date_time")), track.getString(track.getColumnIndexOrThrow("stop_time")));
	}

	@Test
	public void tracksListOpenedWhileRecordingOffersStop() {
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		record(map);
		running();
		// opened from the menu: no launch extras
		ActivityController<TracksList> list = Robolectric.buildActivity(TracksList.class).setup();
		Button button = (Button) list.get().findViewById(R.id.track_button);
		// With running() set, the list shows a stop label even though no extras tell it that
		// recording is on.
		assertEquals(mApp.getString(R.string.stop_recording), button.getText().toString());
		// showing a track, whose result also carries track false, leaves the recorder running
		map.onActivityResult(MainMap.ACTIVITY_MORE, Activity.RESULT_OK, new Intent().putExtra("MenuAction", 2)
				.putExtra("_id", mTrackId).putExtra(mApp.getString(R.string.track), false).putExtra(mApp.getString(R.string.track_color), -2));
		// getNextStoppedService returns null when nothing was stopped, so MenuAction 2 with track
		// false must not be taken as a stop request.
		assertNull(shadowOf(map).getNextStoppedService());
		button.performClick();
		map.onActivityResult(MainMap.ACTIVITY_MORE, Activity.RESULT_OK, shadowOf(list.get()).getResultIntent());
		assertEquals(LocationService.class.getName(), shadowOf(map).getNextStoppedService().getComponent().getClassName());
		// The default is true, so this shows that the stop click wrote false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("track", true));
	}

	@Test
	public void updateTimeChoosesIntervalOrPassiveProvider() {
		String[] times = {"60", "1190"};
		for (String time : times) {
			// commit writes synchronously, so the service built next reads the new value.
			PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("update_time", time).commit();
			ServiceController<LocationService> recorder = Robolectric.buildService(LocationService.class,
					new Intent(mApp, LocationService.class).putExtra("_id", 1L)).create().startCommand(0, 1);
			boolean passive = time.equals("1190");
			// The counts are exact, so the destroy at the end of each pass must drop that pass's
			// request before the next pass counts again.
			assertEquals(passive ? 0 : 1, shadowOf(mLm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
			assertEquals(passive ? 1 : 0, shadowOf(mLm).getLocationRequests(LocationManager.PASSIVE_PROVIDER).size());
			if (!passive) assertEquals(5000, shadowOf(mLm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
			recorder.destroy();
		}
	}
}
