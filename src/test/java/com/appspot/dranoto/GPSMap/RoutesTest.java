/*
 * Exercises the route screens end to end under Robolectric, working on the route tables through
 * the content resolver of the shared ContentProviderDatabase. Each test seeds routes with route(),
 * drives the activities by building them with the intents they start and feeding their result
 * intents back by hand, and then reads the stored rows with value(), points() and routeId().
 * AsyncTask work runs inline on the calling thread, while anything posted to the main looper waits
 * for idle(), so most steps that cause a post are followed by idle(). Route rows persist between
 * helper calls within a test, and several assertions depend on newest-first order.
 */
package com.appspot.dranoto.GPSMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.appspot.dranoto.providers.ContentProviderDatabase;
import com.appspot.dranoto.providers.Route;
import com.appspot.dranoto.providers.RoutePoint;
import com.dranoto.explorer.Explorer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

	/**
	 * One database instance serves every test, so rows added with route() are the same rows that
	 * the activities under test query through cr.
	 */
	private final ContentProviderDatabase db = ContentProviderDatabase.getInstance();
	private ContentResolver cr;

	@Before
	public void setUp() {
		// The inline executor runs each AsyncTask's background work on the calling thread, but its
		// results still post to the paused main looper, so they appear only after idle().
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		cr = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** A route through the given lat,lon pairs. */
	private long route(String title, long placemark, String... latLon) {
		// latLon is a flat list of pairs, lat then lon, so n must be even and at least 2; with one
		// pair the start and the end of the route are the same point.
		int n = latLon.length;
		// The route's start is the first pair and its stop the last: for
		// "45.5","-73.5","45.6","-73.6" the start is 45.5,-73.5 and the stop 45.6,-73.6.
		long id = db.addNewRoute(cr, title, "", placemark, latLon[0], latLon[1], latLon[n - 2], latLon[n - 1]);
		// Points are added in argument order, which points() later reproduces through its _id
		// sort.
		for (int i = 0; i < n; i += 2) db.addNewRoutePoint(cr, id, latLon[i], latLon[i + 1]);
		return id;
	}

	private String value(long id, String column) {
		Cursor c = cr.query(Route.Routes.CONTENT_URI, new String[] {column}, "_id=?", new String[] {"" + id}, null);
		// Returns null when no row has this id, and the tests use that to check that a route was
		// deleted.
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return v;
	}

	/** The route's points as "lat,lon" lines, in order. */
	private String points(long id) {
		// Sorting by _id returns the points in insertion order; a route with no points gives the
		// empty string.
		Cursor c = cr.query(RoutePoint.RoutePoints.CONTENT_URI, new String[] {"latitude", "longitude"}, "route_id=?",
				new String[] {"" + id}, "_id");
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) sb.append(c.getString(0)).append(',').append(c.getString(1)).append('\n');
		c.close();
		return sb.toString();
	}

	/** Route ids by title prefix, newest first. */
	private long routeId(String titleStart) {
		// The LIKE prefix matches imported titles, which begin with a name followed by "-"; if
		// several match, the highest _id wins, and 0 means no match.
		Cursor c = cr.query(Route.Routes.CONTENT_URI, new String[] {"_id"}, "title LIKE ?", new String[] {titleStart + "%"}, "_id DESC");
		long id = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		return id;
	}

	private static void idle() {
		// In paused-looper mode, posted runnables and dialog callbacks run only when the main
		// looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(AlertDialog dialog, int button) {
		// The click only queues work on the looper, so the idle that follows is what lets the
		// button's listener effects reach the database.
		dialog.getButton(button).performClick();
		idle();
	}

	private static SeekBar seekBar(View v, int[] index) {
		// index is a countdown shared by the whole depth-first walk and decremented only at
		// SeekBars, so the search returns SeekBar number index+1 in view order: with {1}, the
		// first bar turns the count to 0 and the second bar matches.
		if (v instanceof SeekBar && index[0]-- == 0) return (SeekBar) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				SeekBar bar = seekBar(((ViewGroup) v).getChildAt(i), index);
				if (bar != null) return bar;
			}
		}
		return null;
	}

	/** Moves the red slider of the shown colour picker to full and presses its OK. */
	private static void pickFullRed() {
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// Index {1} selects the second SeekBar in the picker's view tree.
		seekBar(picker.getWindow().getDecorView(), new int[] {1}).setProgress(255);
		click(picker, DialogInterface.BUTTON_POSITIVE);
	}

	private static RoutesList routesList(Intent intent) {
		// setup() takes the list through create, start and resume, and the idle then lets the row
		// loading finish before the adapter is read.
		RoutesList list = Robolectric.buildActivity(RoutesList.class, intent).setup().get();
		idle();
		return list;
	}

	/** Taps the row's title and chooses the DialogRoutes item at the given position. */
	private static void routeMenu(RoutesList list, int row, int item) {
		ListView listView = list.getListView();
		// Robolectric never attaches a view for this row, so the row is built from the adapter and
		// its title clicked directly, which starts DialogRoutes for a result.
		listView.getAdapter().getView(row, null, listView).findViewById(R.id.title).performClick();
		Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
		DialogRoutes dialog = Robolectric.buildActivity(DialogRoutes.class, started).setup().get();
		idle();
		// The item position selects the menu action; across the tests, 0 is colour, 1 delete, 2
		// hide, 3 details and 4 show.
		dialog.getListView().performItemClick(null, item, item);
		// The result is fed back by hand with the same intent that started the dialog, so
		// RoutesList matches it to its own request.
		shadowOf(list).receiveResult(started, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		idle();
	}

	private static void writeKmz(File kmz, String kml) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz));
		// The archive holds a single entry, doc.kml, written as UTF-8.
		zip.putNextEntry(new ZipEntry("doc.kml"));
		zip.write(kml.getBytes("UTF-8"));
		zip.close();
	}

	private static String lineString(String name, String coords) {
		return "<Placemark><name>" + name + "</name><LineString><coordinates>" + coords
				+ "</coordinates></LineString></Placemark>\n";
	}

	/** Runs RoutesImport on a file in the given format (0 KML, 1 KMZ) and returns its summary. */
	private static String importFile(String path, int format) {
		// The import runs from the button and reports in an alert dialog whose message is
		// returned, which the tests check for "Imported N".
		RoutesImport screen = Robolectric.buildActivity(RoutesImport.class).setup().get();
		idle();
		((Spinner) screen.findViewById(R.id.export_format)).setSelection(format);
		idle();
		((EditText) screen.findViewById(R.id.filename)).setText(path);
		screen.findViewById(R.id.import_button).performClick();
		idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void importKmzMakesRoutesWithTheirPoints() throws Exception {
		File kmz = new File(Environment.getExternalStorageDirectory(), "gpsmap/walks.kmz");
		kmz.getParentFile().mkdirs();
		writeKmz(kmz, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n"
				+ lineString("Hill", "-73.5,45.5,0\n-73.6,45.6,0\n-73.7,45.7,0")
				+ lineString("Lake", "2.35,48.85,10\n2.36,48.86,12") + "</Document></kml>\n");

		// Format position 1 is KMZ.
		String summary = importFile(kmz.getPath(), 1);

		assertTrue(summary, summary.endsWith("Imported 2"));
		// KML coordinates are ordered lon,lat,alt, and the stored points are lat,lon, so
		// "-73.5,45.5,0" becomes "45.5,-73.5".
		assertEquals("45.5,-73.5\n45.6,-73.6\n45.7,-73.7\n", points(routeId("Hill-")));
		assertEquals("48.85,2.35\n48.86,2.36\n", points(routeId("Lake-")));
		// dlat holds the latitude of the route's last point, here 45.7 from -73.7,45.7.
		assertEquals("45.7", value(routeId("Hill-"), "dlat"));
		// a KMZ that is no zip imports nothing
		File bad = new File(kmz.getParentFile(), "bad.kmz");
		// An empty file is not a valid zip, so the import finds nothing to read.
		new FileOutputStream(bad).close();
		assertTrue(importFile(bad.getPath(), 1).endsWith("Imported 0"));
	}

	@Test
	public void exportWritesKmlThatImportsBack() throws Exception {
		route("Ridge", 0, "45.5", "-73.5", "45.6", "-73.6", "45.7", "-73.7");
		route("Spot", 0, "48.85", "2.35");
		route("Off", 0, "1.5", "1.5");
		RoutesList list = routesList(new Intent());
		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		// Item 1 of the options menu is export.
		list.onMenuItemSelected(0, menu.getItem(1)); // export
		RoutesExport export = Robolectric.buildActivity(RoutesExport.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// With 3 stored routes, all shown on the map, the label reads "3/3" as exported routes out
		// of total routes.
		assertEquals("3/3", ((TextView) export.findViewById(R.id.total_routes)).getText().toString());
		// the routes button chooses which are exported: the newest is switched off
		export.findViewById(R.id.route_button).performClick();
		ActivityController<RoutesListExport> routesChooser = Robolectric.buildActivity(RoutesListExport.class, shadowOf(export).getNextStartedActivity()).setup();
		RoutesListExport choose = routesChooser.get();
		ListView rows = choose.getListView();
		// Row 0 is the newest route, "Off", so switching it off drops the count to "2/3" and keeps
		// it out of the KML.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.display).performClick();
		assertEquals("2/3", ((TextView) choose.findViewById(R.id.total_routes)).getText().toString());
		// a resume lists the routes anew and closes the cursor it replaces
		Cursor listed = ((android.widget.CursorAdapter) choose.getListAdapter()).getCursor();
		// After pause and resume the chooser holds a new cursor, and the old one must be closed.
		routesChooser.pause().resume();
		assertTrue(listed.isClosed());

		// the file is chosen with Explorer, and overwritten after asking
		File old = new File(Environment.getExternalStorageDirectory(), "gpsmap/old.kml");
		old.getParentFile().mkdirs();
		old.createNewFile();
		export.findViewById(R.id.browse).performClick();
		Intent pick = shadowOf(export).getNextStartedActivityForResult().intent;
		Explorer explorer = Robolectric.buildActivity(Explorer.class, pick).setup().get();
		idle();
		ListView files = explorer.getListView();
		// Position 0 is the parent entry and position 1 is old.kml; choosing an existing file
		// brings up the overwrite question that the next line confirms.
		files.performItemClick(null, 1, files.getAdapter().getItemId(1)); // "..", old.kml
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		shadowOf(export).receiveResult(pick, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
		// Clearing the started activities leaves later getNextStartedActivity calls with only what
		// the email and Earth buttons start.
		shadowOf(export).clearNextStartedActivities();
		String path = ((EditText) export.findViewById(R.id.filename)).getText().toString();
		assertEquals(old.getPath(), path);

		export.findViewById(R.id.email).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent chooser = shadowOf(export).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("file://" + path, send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		String kml = new Scanner(new File(path)).useDelimiter("\\Z").next();
		// The file is also copied under the same name into the app's private files folder, and the
		// copy must match byte for byte.
		assertEquals(kml, new Scanner(export.getFileStreamPath(new File(path).getName())).useDelimiter("\\Z").next());
		assertTrue(kml.contains("<color>8eff0000</color>"));
		assertFalse(kml.contains("Off"));
		// a route of one point ends on its own point
		assertTrue(kml.contains("END-Spot]]></name>\n<Point><altitudeMode>clampToGround</altitudeMode><coordinates>2.35,48.85,0<"));

		// Earth (over the file, after asking) starts the KML server, then opens Earth on the copy
		PackageInfo earth = new PackageInfo();
		earth.packageName = "com.google.earth";
		// The Earth button looks for this package, so it has to be installed in the shadow package
		// manager first.
		shadowOf(export.getPackageManager()).installPackage(earth);
		export.findViewById(R.id.earth).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Idling for 100 ms also runs posts that are delayed up to that time, and the Earth launch
		// appears only after that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("http://localhost:8000/" + new File(path).getName(), shadowOf(export).getNextStartedActivity().getDataString());
		assertEquals(export.getString(R.string.service_kml_start), shadowOf(export).getNextStartedActivity().getAction());
		assertNull(shadowOf(export).getNextStartedActivity());
		// a plain export opens neither Earth nor email
		export.findViewById(R.id.export).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNull(shadowOf(export).getNextStartedActivity());

		// Clearing both tables makes the re-import the only source of the routes checked below.
		cr.delete(Route.Routes.CONTENT_URI, null, null);
		cr.delete(RoutePoint.RoutePoints.CONTENT_URI, null, null);
		// Import keeps its own format and file
		RoutesImport screen = Robolectric.buildActivity(RoutesImport.class).setup().get();
		// A fresh import screen still shows KML (0) even though the export used another screen,
		// showing that the two screens keep separate settings.
		assertEquals(0, ((Spinner) screen.findViewById(R.id.export_format)).getSelectedItemPosition());
		// Only Ridge and Spot were exported, since Off was switched off, so two routes come back.
		assertTrue(importFile(path, 0).endsWith("Imported 2"));
		assertEquals("45.5,-73.5\n45.6,-73.6\n45.7,-73.7\n", points(routeId("Ridge-")));
		assertEquals("48.85,2.35\n", points(routeId("Spot-")));
		// and Export keeps proposing its own file
		export = Robolectric.buildActivity(RoutesExport.class).setup().get();
		assertEquals(path, ((EditText) export.findViewById(R.id.filename)).getText().toString());
	}

	@Test
	public void listChangesColourAndDeletesRouteWithItsPoints() {
		long a = route("A", 0, "1.0", "2.0", "1.1", "2.1");
		long b = route("B", 0, "3.0", "4.0", "3.1", "4.1");
		RoutesList list = routesList(new Intent());
		ListView listView = list.getListView();
		View newest = listView.getAdapter().getView(0, null, listView);
		assertEquals("B", ((TextView) newest.findViewById(R.id.title)).getText().toString());

		routeMenu(list, 1, 0); // A: colour
		pickFullRed();
		// Integer.parseInt reads the stored decimal text, and the hex literal above 0x7FFFFFFF is
		// negative as an int, so the column must hold the signed value.
		assertEquals(0x8FFF00FF, Integer.parseInt(value(a, "color")));

		// The delete asks first, and the next line confirms it.
		routeMenu(list, 0, 1); // B: delete
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(value(b, "title"));
		assertEquals("", points(b));
		// Deleting B leaves A's two points untouched.
		assertEquals(2, points(a).split("\n").length);
		assertEquals(1, list.getListView().getAdapter().getCount());

		// a placemark's routes only
		route("C", 42, "5.0", "6.0");
		// The extra's key comes from a string resource, and a placemark id of 42 limits the list
		// to route C.
		list = routesList(new Intent().putExtra(list.getString(R.string.route_id), 42L));
		assertEquals(1, list.getListView().getAdapter().getCount());
		assertEquals(list.getString(R.string.routes_for_placemark), list.getTitle().toString());
	}

	@Test
	public void showAndHideResultsSetTheMapsDisplayFlag() {
		long id = route("Trip", 0, "45.5", "-73.5", "45.6", "-73.6");
		db.updateRouteDisplay(cr, id, false);
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();

		RoutesList list = routesList(new Intent());
		// Show finishes the list with a result instead of changing the row itself; the map applies
		// it in onActivityResult.
		routeMenu(list, 0, 4); // show
		assertTrue(list.isFinishing());
		map.onActivityResult(MainMap.ACTIVITY_MORE, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertEquals("1", value(id, "display"));
		// 45.5 degrees is 45500000 in microdegrees, the first point of the route, so showing the
		// route also centres the map on it.
		assertEquals(45500000, ((com.google.android.maps.MapView) map.findViewById(R.id.mapview)).getMapCenter().getLatitudeE6());

		list = routesList(new Intent());
		routeMenu(list, 0, 2); // hide
		Intent hide = shadowOf(list).getResultIntent();
		// The hide result carries no MenuAction extra, and the map still clears the display flag.
		assertFalse(hide.hasExtra("MenuAction"));
		map.onActivityResult(MainMap.ACTIVITY_MORE, Activity.RESULT_OK, hide);
		assertEquals("0", value(id, "display"));
	}

	@Test
	public void detailsRenameRecolourCancelAndDelete() {
		long id = route("Old", 0, "45.12345678", "-73.5", "45.6", "-73.6");
		RoutesList list = routesList(new Intent());
		routeMenu(list, 0, 3); // details
		Intent details = shadowOf(list).getNextStartedActivity();

		RouteDetails screen = Robolectric.buildActivity(RouteDetails.class, details).setup().get();
		// 45.12345678 shows as 45.123456, so digits past the sixth decimal are dropped, not
		// rounded, since rounding would give 45.123457.
		assertEquals("45.123456", ((EditText) screen.findViewById(R.id.start_lat)).getText().toString());
		assertEquals("-73.6", ((EditText) screen.findViewById(R.id.stop_lon)).getText().toString());
		screen.findViewById(R.id.route_color).performClick();
		pickFullRed();
		// The chosen colour is saved at once, before Confirm is pressed.
		assertEquals(0x8FFF00FF, Integer.parseInt(value(id, "color")));
		((EditText) screen.findViewById(R.id.route_title)).setText("New");
		screen.findViewById(R.id.confirm).performClick();
		assertEquals("New", value(id, "title"));

		// Cancel gives back the colour the screen opened with
		screen = Robolectric.buildActivity(RouteDetails.class, details).setup().get();
		screen.findViewById(R.id.route_color).performClick();
		// Setting the fourth SeekBar to 0 changes only the lowest byte, turning 0x8FFF00FF into
		// 0x8FFF0000.
		seekBar(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), new int[] {3}).setProgress(0);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0x8FFF0000, Integer.parseInt(value(id, "color")));
		screen.findViewById(R.id.cancel).performClick();
		// Cancel writes back the colour read when this screen opened, which was the value saved by
		// the screen before it.
		assertEquals(0x8FFF00FF, Integer.parseInt(value(id, "color")));

		screen = Robolectric.buildActivity(RouteDetails.class, details).setup().get();
		screen.findViewById(R.id.delete_route).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(value(id, "title"));
		assertEquals("", points(id));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void importTitlesARouteWithItsOwnPlacemarkNotAPointBeforeIt() throws Exception {
		File kml = new File(Environment.getExternalStorageDirectory(), "gpsmap/coast.kml");
		kml.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(kml);
		out.write(("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n<Placemark><name>Lighthouse</name>"
				+ "<description>Cape</description><Point><coordinates>-73.4,45.4,0</coordinates></Point></Placemark>\n"
				+ lineString("Forest trail", "-73.5,45.5,0\n-73.6,45.6,0") + "</Document></kml>\n").getBytes("UTF-8"));
		out.close();
		// The Point placemark is not a route, so only the LineString counts.
		assertTrue(importFile(kml.getPath(), 0).endsWith("Imported 1"));
		assertEquals(0, routeId("Lighthouse"));
		// The text column holds the placemark's own name, not the description of the placemark
		// before it.
		assertEquals("Forest trail", value(routeId("Forest trail-"), "text"));
	}

	@Test
	public void importTakesUnnamedPlacemarksLooseCoordinatesAndEndsOnAMalformedFile() throws Exception {
		File kml = new File(Environment.getExternalStorageDirectory(), "gpsmap/plain.kml");
		kml.getParentFile().mkdirs();
		Files.write(kml.toPath(), ("<kml><Document>\n<Folder><name>Walks</name>\n<Placemark><LineString><coordinates>\n"
				+ "  -73.5,45.5 -73.6,45.6\n</coordinates></LineString></Placemark>\n"
				+ "<Placemark><LineString><coordinates>-73.7,45.7\n-73.8,45.8</coordinates></LineString></Placemark></Folder>\n"
				+ "<Placemark><name></name><description></description><LineString><coordinates>2.35,48.85</coordinates>"
				+ "</LineString></Placemark>\n</Document></kml>\n").getBytes("UTF-8"));
		// Coordinates may be separated by spaces or newlines and may leave out the altitude.
		assertTrue(importFile(kml.getPath(), 0).endsWith("Imported 3"));
		assertEquals("45.5,-73.5\n45.6,-73.6\n", points(routeId("Walks-")));
		// a placemark without a name takes the file's
		assertEquals("45.7,-73.7\n45.8,-73.8\n", points(routeId("plain-")));
		// An empty name gives a title that starts directly with "-".
		assertEquals("48.85,2.35\n", points(routeId("-")));
		// a file that is no well-formed XML ends the import
		Files.write(kml.toPath(), ("\n<?xml version=\"1.0\"?>\n<kml><Document>\n" + lineString("Hill", "-73.5,45.5,0") + "</Document></kml>\n").getBytes("UTF-8"));
		assertTrue(importFile(kml.getPath(), 0).endsWith("Imported 0"));
	}

	@Test
	public void exportRemembersTheTypedPathAndWritesClampToGround() throws Exception {
		route("Ridge", 0, "45.5", "-73.5", "45.6", "-73.6");
		File dir = new File(Environment.getExternalStorageDirectory(), "gpsmap");
		dir.mkdirs();
		ActivityController<RoutesExport> first = Robolectric.buildActivity(RoutesExport.class).setup();
		((EditText) first.get().findViewById(R.id.filename)).setText(dir + "/mine.kml");
		first.get().findViewById(R.id.export).performClick();
		// a second tap while the export runs only says so
		first.get().findViewById(R.id.export).performClick();
		assertEquals(first.get().getString(R.string.export_still_running), ShadowToast.getTextOfLatestToast());
		idle();
		String kml = new Scanner(new File(dir, "mine.kml")).useDelimiter("\\Z").next();
		// Splitting on the marker gives one more piece than there are matches, so this counts
		// three clampToGround entries for the single route.
		assertEquals(3, kml.split("<altitudeMode>clampToGround<").length - 1);
		// Pausing saves the typed path, and the next RoutesExport shows it.
		first.pause();
		RoutesExport export = Robolectric.buildActivity(RoutesExport.class).setup().get();
		EditText name = (EditText) export.findViewById(R.id.filename);
		assertEquals(dir + "/mine.kml", name.getText().toString());
		// a picked folder still gets a dated name
		export.findViewById(R.id.browse).performClick();
		Intent pick = shadowOf(export).getNextStartedActivityForResult().intent;
		shadowOf(export).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(Explorer.FILE_PATH, dir.getPath()));
		// When a folder is chosen, the screen appends a generated name of the form routes-<digits
		// and dashes>.kml.
		assertTrue(name.getText().toString(), name.getText().toString().matches(dir + "/routes-[-0-9]+\\.kml"));
	}

	@Test
	public void importCountsLinesKeepsTheKmzPathAndFillsAnEmptyPath() throws Exception {
		File kml = new File(Environment.getExternalStorageDirectory(), "gpsmap/hill.kml");
		kml.getParentFile().mkdirs();
		String doc = "<kml><Document>\n" + lineString("Hill", "-73.5,45.5,0\n-73.6,45.6,0") + "</Document></kml>\n";
		Files.write(kml.toPath(), doc.getBytes("UTF-8"));
		// The doc has four newline-ended lines, since the coordinates break the Placemark over two
		// lines, so the summary starts with "processed 4".
		assertTrue(importFile(kml.getPath(), 0).startsWith(RuntimeEnvironment.getApplication().getString(R.string.processed) + " 4 "));
		File kmz = new File(kml.getParentFile(), "walks.kmz");
		writeKmz(kmz, doc);
		ActivityController<RoutesImport> first = Robolectric.buildActivity(RoutesImport.class).setup();
		((Spinner) first.get().findViewById(R.id.export_format)).setSelection(1);
		idle();
		EditText name = (EditText) first.get().findViewById(R.id.filename);
		name.setText(kmz.getPath());
		first.get().findViewById(R.id.import_button).performClick();
		idle();
		// Pausing after a KMZ import saves both the format and the KMZ path for the next screen.
		first.pause();
		RoutesImport screen = Robolectric.buildActivity(RoutesImport.class).setup().get();
		idle();
		name = (EditText) screen.findViewById(R.id.filename);
		assertEquals(kmz.getPath(), name.getText().toString());
		// an empty path is replaced by the home folder
		name.setText("");
		// Pressing import with an empty path puts the default gpsmap folder into the field.
		screen.findViewById(R.id.import_button).performClick();
		assertEquals(new File(Environment.getExternalStorageDirectory(), "gpsmap").getPath(), name.getText().toString());
	}

	@Test
	public void routeDetailsKeepTheRouteAfterRotation() {
		long id = route("Old", 0, "45.5", "-73.5", "45.6", "-73.6");
		RoutesList list = routesList(new Intent());
		routeMenu(list, 0, 3); // details
		// recreate() rebuilds the activity as a rotation would, and the colour and title edits
		// that follow must still reach the same route id.
		RouteDetails screen = Robolectric.buildActivity(RouteDetails.class, shadowOf(list).getNextStartedActivity())
				.setup().recreate().get();
		screen.findViewById(R.id.route_color).performClick();
		pickFullRed();
		assertEquals(0x8FFF00FF, Integer.parseInt(value(id, "color")));
		((EditText) screen.findViewById(R.id.route_title)).setText("New");
		screen.findViewById(R.id.confirm).performClick();
		assertEquals("New", value(id, "title"));
	}
}
