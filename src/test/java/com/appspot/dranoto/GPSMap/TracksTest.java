/*
 * Drives the track screens end to end over the shared ContentProviderDatabase singleton. track()
 * inserts tracks and their points, and choose() taps a track in TracksList, picks a DialogTracks
 * row and returns the intent TracksList starts next. Each test then builds that screen and checks
 * its views, the rows that row() reads back, or the files it writes under a temporary directory.
 * AsyncTask work runs inline, and its results are delivered only when idle() drains the main
 * looper, so most actions are followed by idle(). Columns read from row() are title 0, colour 1,
 * end time 3 and display flag 4, as the assertions use them.
 */
package com.appspot.dranoto.GPSMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.appspot.dranoto.kmlserver.KMLServer;
import com.appspot.dranoto.kmlserver.KmlServerTest;
import com.appspot.dranoto.kmlserver.WebService;
import com.appspot.dranoto.providers.ContentProviderDatabase;
import com.dranoto.explorer.Explorer;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

@RunWith(RobolectricTestRunner.class)
public class TracksTest {
	/**
	 * Per-point speeds in m/s for a five-point track; the largest, 20, gives the 72 km/h maximum
	 * checked in the details and graph tests.
	 */
	private static final String[] SPEEDS = {"5", "12.5", "20", "7", "3"};
	/**
	 * The database is a process-wide singleton, so every test reaches it through the same instance
	 * as the activities.
	 */
	private final ContentProviderDatabase mDb = ContentProviderDatabase.getInstance();
	private File mDir;

	@Before
	public void setUp() throws Exception {
		// background work runs in line; its results arrive when the main looper idles
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Metric units make every distance, speed and pace assertion below use km and km/h.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("metric", true).commit();
		// A fresh directory per test keeps export files of different tests apart.
		mDir = Files.createTempDirectory("tracks").toFile();
	}

	/**
	 * Only minutes 0 to 9 fit this format, because the minute is appended after a literal 0. For
	 * example, 3 gives 10:03.
	 */
	private static String time(int minute) {
		return "2026-01-01T10:0" + minute + ":00.000+0000Z";
	}

	/** A track with one point a minute along the equator from 10 E, 0.01 degrees (1113.195 m) apart. */
	private long track(String title, int display, String... speeds) {
		android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// Every track starts at time(0) and ends at time(5) with colour 0xFF00FF00, whatever its
		// point count. An empty speeds list gives a track with no points.
		long id = mDb.addNewTrack(cr, title, time(0), time(5), 0xFF00FF00, display);
		// Point i gets longitude string "10.0" + i, so it is 10.00 to 10.04, along with latitude
		// 0, altitude 10*i and time(i). Fewer than ten speeds keep the longitudes this form.
		for (int i = 0; i < speeds.length; i++) {
			mDb.addNewTrackPoint(cr, (int) id, "gps", "5", "90", speeds[i], "10.0" + i, "0",
					String.valueOf(10 * i), time(i));
		}
		return id;
	}

	/**
	 * The cursor is moved to its first row before it is returned, so callers can read columns
	 * directly.
	 */
	private Cursor row(long id) {
		Cursor cursor = mDb.fetchTrack(RuntimeEnvironment.getApplication().getContentResolver(), id);
		cursor.moveToFirst();
		return cursor;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the track's row in TracksList, picks a row of DialogTracks and returns what TracksList starts. */
	private static Intent choose(ActivityController<TracksList> controller, long id, int item) {
		TracksList list = controller.get();
		ListView rows = list.getListView();
		// The id must be in the list, since the scan stops only at a matching row.
		int position = 0;
		while (rows.getItemIdAtPosition(position) != id) position++;
		rows.performItemClick(null, position, id);
		Intent dialogIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		// The dialog is built from the exact intent that TracksList started for a result, so it
		// sees the same extras.
		DialogTracks dialog = Robolectric.buildActivity(DialogTracks.class, dialogIntent).setup().get();
		// DialogTracks must offer nine rows. The tests use rows 0, 2, 3, 4, 6, 7 and 8.
		assertEquals(9, dialog.getListView().getCount());
		dialog.getListView().performItemClick(null, item, item);
		// The result is delivered between pause() and resume(), the order a real return from
		// another activity follows.
		controller.pause();
		shadowOf(list).receiveResult(dialogIntent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		controller.resume();
		// This returns null when the chosen row finishes TracksList instead of starting a screen,
		// as rows 6 to 8 do.
		return shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void listShowsAndHidesTracksOnTheMap() {
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		long other = track("Other", 1, "1");
		// Walk is added after Other, and the assertion below expects it at list position 0.
		long walk = track("Walk", 0, SPEEDS);
		int[] rows = {6, 7, 8};
		// The expected display flags for Walk and Other after each row. Row 6 shows Walk and keeps
		// Other; row 7 leaves only Walk; row 8 hides both.
		int[][] display = {{1, 1}, {1, 0}, {0, 0}};
		for (int i = 0; i < rows.length; i++) {
			// A new TracksList is built each pass, so every choice starts from the flags the
			// previous pass stored.
			ActivityController<TracksList> list = Robolectric.buildActivity(TracksList.class).setup();
			assertEquals(walk, list.get().getListView().getItemIdAtPosition(0));
			choose(list, walk, rows[i]);
			assertTrue(list.get().isFinishing());
			// The finished list's result is handed to MainMap as ACTIVITY_MORE, which is where the
			// flags are applied.
			map.onActivityResult(MainMap.ACTIVITY_MORE, Activity.RESULT_OK, shadowOf(list.get()).getResultIntent());
			// Display is column 4.
			assertEquals(display[i][0], row(walk).getInt(4));
			assertEquals(display[i][1], row(other).getInt(4));
		}
		// a shown track is centred on its first point
		assertEquals(10000000, ((MapView) map.findViewById(R.id.mapview)).getMapCenter().getLongitudeE6());
	}

	@Test
	public void colourGoesToTheTappedTrack() {
		long recording = track("Recording", 1, "1");
		long walk = track("Walk", 1, SPEEDS);
		// the caller names the recording track; the user taps another
		ActivityController<TracksList> list = Robolectric.buildActivity(TracksList.class,
				new Intent(RuntimeEnvironment.getApplication(), TracksList.class).putExtra("_id", recording)).setup();
		// The list was opened for Recording, but row 0 must act on the tapped Walk.
		choose(list, walk, 0);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		List<SeekBar> bars = new java.util.ArrayList<SeekBar>();
		collect(picker.getWindow().getDecorView(), bars);
		// The first four SeekBars in view order must be alpha, red, green and blue. Setting them
		// to 255, 255, 0, 0 gives 0xFFFF0000.
		int[] argb = {255, 255, 0, 0};
		for (int i = 0; i < 4; i++) bars.get(i).setProgress(argb[i]);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The colour is stored through background work, so the looper is drained before reading
		// the row.
		idle();
		assertEquals(0xFFFF0000, row(walk).getInt(1));
		// Recording keeps the 0xFF00FF00 that track() gave it.
		assertEquals(0xFF00FF00, row(recording).getInt(1));
	}

	/**
	 * Walks the view tree depth first, adding each SeekBar in child order, so the order of the
	 * bars follows the layout.
	 */
	private static void collect(View view, List<SeekBar> bars) {
		if (view instanceof SeekBar) bars.add((SeekBar) view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), bars);
		}
	}

	@Test
	public void detailsShowDistanceSpeedsAndKeepStoredStop() {
		long walk = track("Walk", 1, SPEEDS);
		// Row 2 yields the intent handed to TrackDetails.
		Intent intent = choose(Robolectric.buildActivity(TracksList.class).setup(), walk, 2);
		TrackDetails details = Robolectric.buildActivity(TrackDetails.class, intent).setup().get();
		// 4 x 1113.195 m = 4452.8 m; 20 m/s = 72 km/h; 4452.8 m in the stored 300 s = 14.84 m/s
		assertEquals("4.5 km.", text(details, R.id.total_distance));
		assertEquals("72.0 km/hr", text(details, R.id.max_speed));
		assertEquals("53.4 km/hr", text(details, R.id.average_speed));
		// Pace is 1000 m / 14.84 m/s = 67.4 s per km, which prints as 1 min 7 s.
		assertEquals("1 mins 7 secs", text(details, R.id.minutes_per));
		assertEquals("00:05:00", text(details, R.id.total_time));
		// The stored end time stays time(5), although the last point is at minute 4.
		assertEquals(time(5), row(walk).getString(3));
	}

	@Test
	public void graphOfSpeedOverDistanceAndOfAnEmptyTrack() {
		long walk = track("Walk", 1, SPEEDS);
		long empty = track("Empty", 1);
		for (long id : new long[] {walk, empty}) {
			// Row 3 yields the intent handed to TracksGraphBuilder, whose viewGraph button starts
			// TracksGraph.
			Intent intent = choose(Robolectric.buildActivity(TracksList.class).setup(), id, 3);
			TracksGraphBuilder builder = Robolectric.buildActivity(TracksGraphBuilder.class, intent).setup().get();
			builder.findViewById(R.id.viewGraph).performClick();
			TracksGraph graph = Robolectric.buildActivity(TracksGraph.class,
					shadowOf(builder).getNextStartedActivity()).setup().get();
			idle();
			ViewGroup content = (ViewGroup) graph.findViewById(android.R.id.content);
			// The graph view is the first child of the first child of the content frame.
			TracksGraphView view = (TracksGraphView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
			if (id == walk) {
				// y values are the speeds times 3.6 in km/h, for example 12.5 m/s gives 45 km/h.
				assertEquals(Arrays.asList(18f, 45f, 72f, 25.2f, 10.8f), graph.yList);
				// x values are cumulative distance in km, so the fifth point is at 4 x 1.113195 =
				// 4.4528.
				assertEquals(4.4528f, graph.xList.get(4), 0.0005f);
			} else {
				assertTrue(graph.xList.isEmpty());
				// With no points, drawing on surface creation must still complete without an
				// exception.
				view.surfaceCreated(view.getHolder());
			}
		}
	}

	@Test
	public void graphPausedInItsFirstLoadDropsTheDialogAndAClosedOneStopsFollowing() throws Exception {
		long walk = track("Walk", 1, SPEEDS);
		Intent intent = choose(Robolectric.buildActivity(TracksList.class).setup(), walk, 3);
		TracksGraphBuilder builder = Robolectric.buildActivity(TracksGraphBuilder.class, intent).setup().get();
		builder.findViewById(R.id.viewGraph).performClick();
		Intent show = shadowOf(builder).getNextStartedActivity();
		List<Runnable> walks = new java.util.ArrayList<Runnable>();
		// Background tasks are now queued instead of run, so each load can be released by hand.
		ShadowPausedAsyncTask.overrideExecutor(walks::add);
		ActivityController<TracksGraph> graph = Robolectric.buildActivity(TracksGraph.class, show).setup();
		android.app.Dialog progress = ShadowDialog.getLatestDialog();
		// Pausing during the first load must dismiss the progress dialog that setup() showed.
		graph.pause();
		idle();
		assertFalse(progress.isShowing());
		// resumed, it graphs the track
		graph.resume();
		// The last queued task is the load started on resume; running it and idling fills yList
		// with the five points.
		walks.get(walks.size() - 1).run();
		idle();
		assertEquals(5, graph.get().yList.size());
		// one closed during its first load follows no new point; the open one does
		ActivityController<TracksGraph> closed = Robolectric.buildActivity(TracksGraph.class, show).setup();
		// This graph is destroyed before its queued load ever runs.
		closed.pause().stop().destroy();
		// Tasks run inline again, so the point added next is picked up as soon as the looper
		// idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A sixth point with speed 9 at minute 5. The open graph must grow to six y values, and
		// the destroyed one must stay empty.
		mDb.addNewTrackPoint(RuntimeEnvironment.getApplication().getContentResolver(), (int) walk, "gps", "5", "90", "9",
				"10.05", "0", "50", time(5));
		idle();
		assertEquals(6, graph.get().yList.size());
		assertEquals(0, closed.get().yList.size());
	}

	@Test
	public void exportDisplayedTracksAsKmlTxtCsv() throws Exception {
		// All three tracks start hidden; Alpha and Beta are later ticked for export in
		// TracksListExport.
		long a = track("Alpha", 0, SPEEDS);
		long b = track("Beta", 0, "1", "2", "3");
		track("Hidden", 0, SPEEDS);
		ActivityController<TracksList> list = Robolectric.buildActivity(TracksList.class).setup();
		// The menu item with id 17 on TracksList starts TracksExport.
		shadowOf(list.get()).clickMenuItem(17);
		TracksExport export = Robolectric.buildActivity(TracksExport.class,
				shadowOf(list.get()).getNextStartedActivity()).setup().get();
		// Browse: Explorer's folder gets a dated file name
		export.findViewById(R.id.browse).performClick();
		// Browse starts Explorer for a result, filtered to .kml files.
		Intent browse = shadowOf(export).getNextStartedActivityForResult().intent;
		assertEquals(".kml", browse.getStringExtra(Explorer.FILE_FILTER));
		// Returning a folder makes the screen propose a dated tracks-*.kml name inside it.
		shadowOf(export).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra(Explorer.FILE_PATH, mDir.getPath()));
		EditText name = (EditText) export.findViewById(R.id.filename);
		assertTrue(name.getText().toString().matches(mDir + "/tracks-[-0-9]+\\.kml"));
		name.setText(mDir + "/tracks.kml");
		// nothing displayed: the export is cancelled, and does not block the next one
		export.findViewById(R.id.export).performClick();
		// With no track displayed, the export must stop with a no_tracks_to_export toast.
		idle();
		assertEquals(export.getString(R.string.no_tracks_to_export), ShadowToast.getTextOfLatestToast());

		export.findViewById(R.id.track_button).performClick();
		ActivityController<TracksListExport> chooser = Robolectric.buildActivity(TracksListExport.class,
				shadowOf(export).getNextStartedActivity()).setup().visible();
		TracksListExport choose = chooser.get();
		idle();
		ListView rows = choose.getListView();
		// Only Alpha's and Beta's display checkboxes are clicked, so two of three tracks are
		// marked.
		for (int i = 0; i < rows.getChildCount(); i++) {
			long id = rows.getItemIdAtPosition(i);
			if (id == a || id == b) rows.getChildAt(i).findViewById(R.id.display).performClick();
		}
		assertEquals("2/3", text(choose, R.id.total_tracks));
		// a resume lists the tracks anew and closes the cursor it replaces
		Cursor listed = ((android.widget.CursorAdapter) choose.getListAdapter()).getCursor();
		// A pause and resume must close the old adapter cursor.
		chooser.pause().resume();
		assertTrue(listed.isClosed());

		// The Earth button needs the com.google.earth package present in the package manager.
		earthInstalled();
		// KML through Earth, TXT by email, CSV to the file only
		String[] ext = {".kml", ".txt", ".csv"};
		int[] button = {R.id.earth, R.id.email, R.id.export};
		// Format index 0, 1 and 2 picks KML, TXT or CSV. Each pass also presses a different
		// button: Earth, Email or Export.
		for (int format = 0; format < 3; format++) {
			((Spinner) export.findViewById(R.id.export_format)).setSelection(format);
			idle();
			export.findViewById(button[format]).performClick();
			// Delayed posts are run by idling the looper for a second. The file name's extension
			// must have followed the chosen format.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(mDir + "/tracks" + ext[format], name.getText().toString());
			if (format == 0) {
				// Earth opens the file at the local server on port 8000, then fires the
				// service_kml_start action.
				assertEquals("http://localhost:8000/tracks.kml", shadowOf(export).getNextStartedActivity().getDataString());
				assertEquals(export.getString(R.string.service_kml_start), shadowOf(export).getNextStartedActivity().getAction());
			} else if (format == 1) {
				// Email starts a chooser, and its wrapped EXTRA_INTENT carries the written file as
				// a file URI stream.
				Intent send = shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals("file://" + mDir + "/tracks.txt", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
			}
		}
		Document kml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(mDir, "tracks.kml"));
		// One LineString per exported track.
		assertEquals(2, kml.getElementsByTagName("LineString").getLength());
		// Every altitudeMode element, six in all, must be clampToGround.
		assertEquals(6, kml.getElementsByTagName("altitudeMode").getLength());
		for (int i = 0; i < 6; i++) {
			assertEquals("clampToGround", kml.getElementsByTagName("altitudeMode").item(i).getTextContent());
		}
		String all = new String(Files.readAllBytes(new File(mDir, "tracks.kml").toPath()));
		// Placemark names carry START- and END- prefixes, and the hidden track must not appear.
		assertTrue(all.contains("START-Alpha") && all.contains("END-Beta") && !all.contains("Hidden"));
		for (int format = 1; format < 3; format++) {
			List<String> lines = Files.readAllLines(new File(mDir, "tracks" + ext[format]).toPath());
			// a header of the nine point columns per track, then its points
			assertEquals(2 + 5 + 3, lines.size());
			assertEquals(9, lines.get(1).split(format == 1 ? "\t" : ",").length);
		}
	}

	/**
	 * Registers a minimal PackageInfo under com.google.earth with the shadow package manager, so
	 * the app's Earth check finds it.
	 */
	private static void earthInstalled() {
		PackageInfo earth = new PackageInfo();
		earth.packageName = "com.google.earth";
		earth.applicationInfo = new ApplicationInfo();
		earth.applicationInfo.packageName = earth.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(earth);
	}

	@Test
	public void earthTourFliesToEachPointAndIsServed() throws Exception {
		// Speeds below 1 m/s; the tour text reports the maximum in m/sec.
		long slow = track("Slow walk", 0, "0.1", "0.2", "0.4", "0.3", "0.2");
		// Row 4 yields the intent handed to TracksToEarth.
		Intent intent = choose(Robolectric.buildActivity(TracksList.class).setup(), slow, 4);
		TracksToEarth tour = Robolectric.buildActivity(TracksToEarth.class, intent).setup().get();
		earthInstalled();
		tour.findViewById(R.id.earth).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// saved under the title with its spaces replaced, and copied to the private files
		File file = new File(text(tour, R.id.filename));
		// The title "Slow walk" becomes Slow_walk.kml.
		assertEquals("Slow_walk.kml", file.getName());
		byte[] bytes = Files.readAllBytes(file.toPath());
		// The same bytes must be in the app's private files, which is where the KML server reads
		// from.
		assertArrayEquals(bytes, Files.readAllBytes(tour.getFileStreamPath("Slow_walk.kml").toPath()));
		String kml = new String(bytes);
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		// There are five FlyTo elements, one per fix; splitting yields one more piece than
		// matches.
		assertEquals(5, kml.split("<gx:FlyTo>").length - 1);
		assertTrue(kml.contains("<range>2000</range>") && kml.contains("<tilt>0</tilt>"));
		assertTrue(kml.contains("Total time: 00:05:00\n") && kml.contains("Max speed: 0.4 m/sec"));
		// The tour starts two activities in turn: the localhost view URL, then the KMLServer
		// starter checked next.
		assertEquals("http://localhost:8000/Slow_walk.kml", shadowOf(tour).getNextStartedActivity().getDataString());
		// the KML server that the tour starts serves it
		KMLServer starter = Robolectric.buildActivity(KMLServer.class, shadowOf(tour).getNextStartedActivity()).create().get();
		// The WebService is built from the service intent that KMLServer started, as the host
		// would run it.
		ServiceController<WebService> web = Robolectric.buildService(WebService.class,
				shadowOf(starter).getNextStartedService()).create().startCommand(0, 1);
		try {
			assertArrayEquals(bytes, KmlServerTest.request("GET", "/Slow_walk.kml").getInputStream().readAllBytes());
		} finally {
			// The service and its server thread are ended even on failure, so port 8000 is free
			// for later tests.
			web.destroy();
			KmlServerTest.stopServers();
		}
	}

	@Test
	public void placemarksFilterReturnsFieldAndWordsOrClears() {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), PlacemarksFilter.class)
				.putExtra(PlacemarksFilter.FILTER_WORDS, "lake").putExtra(PlacemarksFilter.FILTER_FIELD, "body");
		PlacemarksFilter filter = Robolectric.buildActivity(PlacemarksFilter.class, start).setup().get();
		// The field extra "body" selects spinner position 1.
		assertEquals(1, ((Spinner) filter.findViewById(R.id.filter_field)).getSelectedItemPosition());
		((EditText) filter.findViewById(R.id.filter_words)).setText("lake shore");
		filter.findViewById(R.id.filter_button).performClick();
		Intent result = shadowOf(filter).getResultIntent();
		assertEquals("lake shore", result.getStringExtra(PlacemarksFilter.FILTER_WORDS));
		assertEquals("body", result.getStringExtra(PlacemarksFilter.FILTER_FIELD));
		// Back asks; Clear drops the filter
		filter = Robolectric.buildActivity(PlacemarksFilter.class, start).setup().get();
		// Back does not finish the screen; it asks through a dialog first.
		filter.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertFalse(filter.isFinishing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(filter.isFinishing());
		// The negative button (Clear) finishes with RESULT_CANCELED, which drops the filter.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(filter).getResultCode());
	}

	@Test
	public void exportEndsAOneFixTrackOnItsOwnPoint() throws Exception {
		// Both tracks are displayed, so a plain Export includes them without the chooser.
		track("Two", 1, "1", "2");
		track("One", 1, "3");
		TracksExport export = Robolectric.buildActivity(TracksExport.class).setup().get();
		((EditText) export.findViewById(R.id.filename)).setText(mDir + "/one.kml");
		export.findViewById(R.id.export).performClick();
		idle();
		String kml = new String(Files.readAllBytes(new File(mDir, "one.kml").toPath()));
		// The END placemark of the single-fix track sits on its only point, at 10.00,0,0.
		assertTrue(kml, kml.contains("END-One]]></name>\n<Point><altitudeMode>clampToGround</altitudeMode><coordinates>10.00,0,0<"));
	}

	@Test
	public void exportAndEarthTourThatCannotWriteSaySoAndSendNothing() throws Exception {
		long walk = track("Walk", 1, SPEEDS);
		// blocked is a plain file, so any path beneath it cannot be created.
		File blocked = new File(mDir, "file.txt");
		blocked.createNewFile();
		TracksExport export = Robolectric.buildActivity(TracksExport.class).setup().get();
		((EditText) export.findViewById(R.id.filename)).setText(blocked + "/tracks.kml");
		export.findViewById(R.id.email).performClick();
		idle();
		// A failed write shows export_failed followed by the path, and no email chooser is
		// started.
		assertEquals(export.getString(R.string.export_failed) + " " + blocked + "/tracks.kml", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(export).getNextStartedActivity());
		Intent intent = choose(Robolectric.buildActivity(TracksList.class).setup(), walk, 4);
		TracksToEarth tour = Robolectric.buildActivity(TracksToEarth.class, intent).setup().get();
		((EditText) tour.findViewById(R.id.filename)).setText(blocked + "/tour.kml");
		// Activities queued earlier on the tour are dropped, so the null check below sees only
		// what Email starts.
		shadowOf(tour).clearNextStartedActivities();
		tour.findViewById(R.id.email).performClick();
		idle();
		assertEquals(tour.getString(R.string.export_failed) + " " + blocked + "/tour.kml", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tour).getNextStartedActivity());
	}

	@Test
	public void showThisWhiteTrackKeepsTheOthers() {
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		long other = track("Other", 1, "1");
		long white = track("White", 0, SPEEDS);
		// Only the colour changes; the track stays hidden until row 6 is chosen.
		mDb.updateTrackColor(RuntimeEnvironment.getApplication().getContentResolver(), 0xFFFFFFFF, white);
		ActivityController<TracksList> list = Robolectric.buildActivity(TracksList.class).setup();
		choose(list, white, 6);
		map.onActivityResult(MainMap.ACTIVITY_MORE, Activity.RESULT_OK, shadowOf(list.get()).getResultIntent());
		assertEquals(1, row(white).getInt(4));
		// Row 6 on a white track must still leave Other displayed.
		assertEquals(1, row(other).getInt(4));
	}

	@Test
	public void detailsPaceLabelIsPerKmInMetric() {
		long walk = track("Walk", 1, SPEEDS);
		Intent intent = choose(Robolectric.buildActivity(TracksList.class).setup(), walk, 2);
		TrackDetails details = Robolectric.buildActivity(TrackDetails.class, intent).setup().get();
		// With metric set in setUp, the pace label is the per-km string.
		assertEquals(details.getString(R.string.minutes_per_km), text(details, R.id.minutes_per_text));
	}

	@Test
	public void timeDialogTakesTwoButtonsPressedAndReleasedTogether() {
		// No listener is passed.
		TimeDialog dialog = new TimeDialog(Robolectric.buildActivity(Activity.class).setup().get(), null, 1, 2, 3);
		dialog.show();
		View plus = dialog.findViewById(R.id.plus_hr);
		View minus = dialog.findViewById(R.id.minus_min);
		// The sequence is down on plus, down on minus, then up on plus and up on minus, so both
		// are held at once before release.
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_UP};
		for (int i = 0; i < 4; i++) {
			(i % 2 == 0 ? plus : minus).dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], 1, 1, 0));
		}
		// After the two-button press, a single plus_hr click must still count, giving "02".
		plus.performClick();
		assertEquals("02", ((TextView) dialog.findViewById(R.id.hours)).getText().toString());
	}

	@Test
	public void earthTourFliesFromTheFirstFixAtTheChosenSpeedAfterAnEmail() throws Exception {
		long walk = track("Walk", 0, SPEEDS);
		Intent intent = choose(Robolectric.buildActivity(TracksList.class).setup(), walk, 4);
		TracksToEarth tour = Robolectric.buildActivity(TracksToEarth.class, intent).setup().get();
		earthInstalled();
		((Spinner) tour.findViewById(R.id.speed)).setSelection(0); // 100 times faster
		idle();
		// Email writes the tour first; its started activities are then cleared.
		tour.findViewById(R.id.email).performClick();
		idle();
		shadowOf(tour).clearNextStartedActivities();
		// Earth after Email asks through a dialog, and its positive button goes ahead.
		tour.findViewById(R.id.earth).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// one FlyTo per fix, each with the gap that leads to it: 60 s / 100 = 0.6 s
		String kml = new String(Files.readAllBytes(new File(text(tour, R.id.filename)).toPath()));
		// Captures the duration that sits two lines after each FlyTo opening tag.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<gx:FlyTo>\n.*\n<gx:duration>(.*)<").matcher(kml);
		List<String> durations = new java.util.ArrayList<String>();
		while (m.find()) durations.add(m.group(1));
		assertEquals(Arrays.asList("0.1", "0.6", "0.6", "0.6", "0.6"), durations);
		// Earth after Email opens Earth, not the email chooser
		assertEquals("http://localhost:8000/Walk.kml", shadowOf(tour).getNextStartedActivity().getDataString());
		assertEquals(tour.getString(R.string.service_kml_start), shadowOf(tour).getNextStartedActivity().getAction());
		// Exactly two activities are started: the view URL and the server start, with no email
		// chooser.
		assertNull(shadowOf(tour).getNextStartedActivity());
	}

	@Test
	public void earthTourWritesTheChosenFileAndLeavesExportTracksPath() throws Exception {
		long walk = track("Walk", 0, SPEEDS);
		Intent intent = choose(Robolectric.buildActivity(TracksList.class).setup(), walk, 4);
		ActivityController<TracksToEarth> tour = Robolectric.buildActivity(TracksToEarth.class, intent).setup();
		((EditText) tour.get().findViewById(R.id.filename)).setText(mDir + "/tour.kml");
		tour.get().findViewById(R.id.export).performClick();
		idle();
		assertTrue(new File(mDir, "tour.kml").exists());
		// The tour is paused before TracksExport opens, which is when a tour could store its path.
		tour.pause();
		TracksExport export = Robolectric.buildActivity(TracksExport.class).setup().get();
		// TracksExport still proposes its own dated tracks-*.kml name rather than the tour's file.
		assertTrue(text(export, R.id.filename).matches(".*/tracks-[-0-9]+\\.kml"));
	}

	@Test
	public void earthTourOfATitleWithAnAmpersandIsWellFormed() throws Exception {
		long fish = track("Fish & Chips", 0, SPEEDS);
		Intent intent = choose(Robolectric.buildActivity(TracksList.class).setup(), fish, 4);
		TracksToEarth tour = Robolectric.buildActivity(TracksToEarth.class, intent).setup().get();
		((EditText) tour.findViewById(R.id.filename)).setText(mDir + "/fish.kml");
		tour.findViewById(R.id.export).performClick();
		idle();
		Document kml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(mDir, "fish.kml"));
		// The parse succeeds only if the ampersand is escaped or quoted. The name text is the
		// title with a space on each side.
		assertEquals(" Fish & Chips ", kml.getElementsByTagName("name").item(0).getTextContent());
	}

	@Test
	public void detailsAndEarthTourKeepTheirTrackAfterRotation() throws Exception {
		long walk = track("Walk", 0, SPEEDS);
		Intent intent = choose(Robolectric.buildActivity(TracksList.class).setup(), walk, 2);
		// recreate() rebuilds the screen as on rotation, and it must still hold the track from the
		// intent.
		TrackDetails details = Robolectric.buildActivity(TrackDetails.class, intent).setup().recreate().get();
		((EditText) details.findViewById(R.id.track_title)).setText("Renamed");
		details.findViewById(R.id.confirm).performClick();
		// Confirm writes the edited title to column 0 of the same track.
		assertEquals("Renamed", row(walk).getString(0));
		intent = choose(Robolectric.buildActivity(TracksList.class).setup(), walk, 4);
		TracksToEarth tour = Robolectric.buildActivity(TracksToEarth.class, intent).setup().recreate().get();
		tour.findViewById(R.id.export).performClick();
		idle();
		String kml = new String(Files.readAllBytes(new File(text(tour, R.id.filename)).toPath()));
		// The recreated tour still writes all five FlyTo elements.
		assertEquals(5, kml.split("<gx:FlyTo>").length - 1);
	}
}
