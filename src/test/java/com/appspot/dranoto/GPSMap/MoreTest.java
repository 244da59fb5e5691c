/*
 * Robolectric tests that walk from MainMap's More menu into DialogMoreActivities,
 * DialogDataManagement and DatabaseList, checking each row's screen, database export, merge,
 * import and reset, failure dialogs, stored settings and results passed back to the map.
 * AsyncTasks run inline, but their results land only when idle() drains the main looper, so
 * confirm() taps a button, accepts its dialog, then idles. more() keeps the More activity and its
 * starting intent in fields for later steps of the same test.
 */
package com.appspot.dranoto.GPSMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.appspot.dranoto.providers.ContentProviderDatabase;
import com.dranoto.explorer.Explorer;
import com.dranoto.fusion.FusionList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	/**
	 * External-storage gpsmap folder where the backups made before a merge or an import are looked
	 * for.
	 */
	private File mHome;
	/**
	 * Set by each more() call; used to check the dialog finishes and to hand it results.
	 */
	private DialogMoreActivities mMore;
	/**
	 * The intent MainMap started More with for a result; results returned to MainMap are matched
	 * against it.
	 */
	private Intent mMoreIntent;

	@Before
	public void setUp() {
		// background work runs in line; its results arrive when the main looper idles
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mHome = new File(Environment.getExternalStorageDirectory(), "gpsmap");
	}

	private static void idle() {
		// Runs queued main-thread work, including onPostExecute of the inline AsyncTasks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a DatabaseList button, then the confirming dialog's action. */
	private static void confirm(DatabaseList list, int button) {
		list.findViewById(button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Without this the background action's dialog and database changes would not yet be
		// visible to the next assertion.
		idle();
	}

	/** Flags, images and placemarks in the app's database. */
	private static int[] counts(Context context) {
		DataBase db = new DataBase(context).open();
		Cursor flags = db.fetchAllFlags();
		Cursor images = db.fetchAllImages();
		// Returned as {flags, images, placemarks}; a fresh map gives {8, 8, 0}, the built-in
		// markers each with one image.
		int[] counts = {flags.getCount(), images.getCount(), db.totalPlacemarks()};
		flags.close();
		images.close();
		db.close();
		return counts;
	}

	/** MainMap's More entry, then a row of DialogMoreActivities: the intent that row starts. */
	private Intent more(MainMap map, int row) {
		shadowOf(map).clickMenuItem(MainMap.ACTIVITY_MORE);
		mMoreIntent = shadowOf(map).getNextStartedActivityForResult().intent;
		mMore = Robolectric.buildActivity(DialogMoreActivities.class, mMoreIntent).setup().get();
		assertEquals(8, mMore.getListView().getCount());
		// Rows used here: 0 compass mode, 1 legal notices, 2 data management, 3 help, 4 location
		// settings, 5 preferences, 6 routes, 7 tracks.
		mMore.getListView().performItemClick(null, row, row);
		return shadowOf(mMore).getNextStartedActivity();
	}

	private static boolean hasFile(File dir, String prefix) {
		for (String name : dir.list()) if (name.startsWith(prefix)) return true;
		return false;
	}

	@Test
	public void databaseExportMergeImportResetFromMainMap() throws Exception {
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		DataBase db = new DataBase(map).open();
		db.createPlacemark("Home", "", "2.35", "48.85", "0", 1, DataBase.isoDateString());
		db.close();
		// More row 2 opens data management, whose row 7 opens DatabaseList.
		DialogDataManagement data = Robolectric.buildActivity(DialogDataManagement.class, more(map, 2)).setup().get();
		data.getListView().performItemClick(null, 7, 7);
		DatabaseList list = Robolectric.buildActivity(DatabaseList.class, shadowOf(data).getNextStartedActivity()).setup().get();

		// Browse picks a folder: a dated file name is made in it
		list.findViewById(R.id.browse_file).performClick();
		Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(Explorer.class.getName(), pick.getComponent().getClassName());
		assertEquals(".db3", pick.getStringExtra("FILE_FILTER"));
		File dir = new File(Environment.getExternalStorageDirectory(), "saved");
		dir.mkdirs();
		// Explorer returns the chosen folder in FILE_PATH; DatabaseList then fills the name field
		// with that folder and a name starting with gpsmap and ending in .db3.
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("FILE_PATH", dir.getPath()));
		String path = ((EditText) list.findViewById(R.id.filename)).getText().toString();
		assertTrue(path, path.startsWith(dir + "/gpsmap") && path.endsWith(".db3"));

		confirm(list, R.id.export_database);
		// Added is created after the export, so the file holds Home only.
		assertTrue(new File(path).length() > 0);
		db.open();
		db.createPlacemark("Added", "", "13.4", "52.5", "0", 2, DataBase.isoDateString());
		db.close();
		// Eight built-in flags and images plus Home and Added.
		assertArrayEquals(new int[] {8, 8, 2}, counts(map));

		// merging the exported file duplicates nothing, after a backup
		confirm(list, R.id.merge_database);
		assertArrayEquals(new int[] {8, 8, 2}, counts(map));
		// The backup is found in mHome by its gpsmap prefix.
		assertTrue(hasFile(mHome, "gpsmap"));

		// importing it drops the added placemark, after a backup
		confirm(list, R.id.import_database);
		// Import replaces the data with the file's, leaving Home only; this backup starts with
		// backup-.
		assertArrayEquals(new int[] {8, 8, 1}, counts(map));
		assertTrue(hasFile(mHome, "backup-"));

		// reset leaves the built-in markers only, and the track tables
		db.open();
		// A user flag on image 3, which reset must remove.
		db.createFlag("Mine", "", true, 3);
		db.close();
		confirm(list, R.id.reset_database);
		assertArrayEquals(new int[] {8, 8, 0}, counts(map));
		assertEquals(8, MainMap.hmMarkers.size());
		SQLiteDatabase file = SQLiteDatabase.openDatabase(map.getDatabasePath("data").getPath(), null, 0);
		// rawQuery throws if a table is missing, so this passes only while both track tables still
		// exist.
		file.rawQuery("SELECT * FROM tracks, track_points", null).close();
		file.close();
	}

	@Test
	public void mergeTwiceAddsMarkersAndTrackOnce() throws Exception {
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		DataBase db = new DataBase(map).open();
		int[] drawables = {R.drawable.track, R.drawable.route};
		String[] names = {"Cafe", "Shop", "Orphan"};
		for (int i = 0; i < 3; i++) {
			// the third marker's icon has no image
			long image = i < 2 ? db.createImages(db.byteDrawable(map.getResources().getDrawable(drawables[i])),
					"hash" + i, names[i], "") : 77;
			long flag = db.createFlag(names[i], "", true, (int) image);
			// Coordinates become 10/40, 11/41 and 12/42, so none is a duplicate of another.
			db.createPlacemark(names[i], "", "1" + i, "4" + i, "0", (int) flag, DataBase.isoDateString());
		}
		File file = new File(map.getFilesDir(), "two.db3");
		db.exportDatabase(file.getPath());
		// The file keeps the three markers and placemarks while the live database goes back to its
		// built-in state.
		db.resetDb();
		db.close();
		SQLiteDatabase data = SQLiteDatabase.openDatabase(file.getPath(), null, 0);
		// Track 5 and its three points go straight into the exported file, so a merge is the only
		// way they reach the app.
		data.execSQL("INSERT INTO tracks VALUES (5, 'Walk', 't0', 't9', 255, 1)");
		for (int i = 0; i < 3; i++) {
			data.execSQL("INSERT INTO track_points (track_id, provider, longitude, latitude, date_time) VALUES (5, 'gps', ?, '45', ?)",
					new Object[] {"7." + i, "t" + i});
		}
		data.close();
		// Reloads MainMap's static marker and image maps after the reset made directly through
		// DataBase.
		MainMap.createImagesMarkers(map);
		assertArrayEquals(new int[] {8, 8, 0}, counts(map));

		for (int i = 0; i < 2; i++) {
			assertTrue(new DataBase(map).open().mergeDatabase(file.getPath()));
		}
		// Two merges add two flags, two images and three placemarks, so the second merge adds
		// nothing.
		assertArrayEquals(new int[] {10, 10, 3}, counts(map));
		ContentProviderDatabase provider = ContentProviderDatabase.getInstance();
		assertEquals(1, provider.totalTracks(map.getContentResolver()));
		// The merged track is the only one, found by maxTrackId, and all three of its points come
		// with it.
		Cursor points = provider.fetchTrackPointsOfTrack(map.getContentResolver(), provider.maxTrackId(map.getContentResolver()));
		assertEquals(3, points.getCount());
		points.close();
		// each placemark is on its own marker; the one whose marker had no image takes no other's
		db.open();
		Cursor placemarks = db.fetchAllPlacemarks();
		long shop = 0;
		while (placemarks.moveToNext()) {
			String title = placemarks.getString(1);
			// Column 1 is the title and column 6 the marker id; shop holds Shop's marker id once
			// that row has been read.
			long flag = placemarks.getLong(6);
			if (title.equals("Shop")) shop = flag;
			if (!title.equals("Orphan")) assertEquals(title, db.getMarkerName(flag));
			else assertNotEquals(shop, flag);
		}
		placemarks.close();
		db.close();
	}

	@Test
	public void moreAndDataManagementRowsOpenTheirScreens() {
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		more(map, 0);
		// Row 0 starts no screen: it turns on compass_mode and finishes the More dialog.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(map).getBoolean("compass_mode", false));
		assertTrue(mMore.isFinishing());
		WebCopyright legal = Robolectric.buildActivity(WebCopyright.class, more(map, 1)).setup().get();
		assertEquals("http://m.google.com/legalnotices", shadowOf((WebView) legal.findViewById(R.id.webview)).getLastLoadedUrl());
		Help help = Robolectric.buildActivity(Help.class, more(map, 3)).setup().get();
		// Help shows its text in a TextView, the first child of a ScrollView at the top of the
		// content view.
		ScrollView scroll = (ScrollView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().contains("Database file"));
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, more(map, 4).getAction());
		assertEquals(Preferences.class.getName(), more(map, 5).getComponent().getClassName());
		assertEquals(RoutesList.class.getName(), more(map, 6).getComponent().getClassName());
		assertEquals(TracksList.class.getName(), more(map, 7).getComponent().getClassName());

		DialogDataManagement data = Robolectric.buildActivity(DialogDataManagement.class, more(map, 2)).setup().get();
		Class<?>[] screens = {PlacemarksExport.class, RoutesExport.class, TracksExport.class, FusionList.class,
				PlacemarksImport.class, RoutesImport.class, ImageImport.class, DatabaseList.class};
		// Data management rows 0 to 7 each start the screen at the same index of screens.
		for (int i = 0; i < screens.length; i++) {
			data.getListView().performItemClick(null, i, i);
			assertEquals(screens[i].getName(), shadowOf(data).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void tracksResultPassesThroughMoreToTheMap() {
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		Intent open = more(map, 7);
		TracksList tracks = Robolectric.buildActivity(TracksList.class, open).setup().get();
		tracks.findViewById(R.id.track_button).performClick();
		// The track button sets a result on TracksList; here it is handed on by hand, first to
		// More and then to MainMap.
		Intent result = shadowOf(tracks).getResultIntent();
		shadowOf(mMore).receiveResult(open, Activity.RESULT_OK, result);
		assertTrue(mMore.isFinishing());
		// More finishes and returns the very same intent object it received.
		assertSame(result, shadowOf(mMore).getResultIntent());
		shadowOf(map).receiveResult(mMoreIntent, Activity.RESULT_OK, result);
		// MainMap records the new track
		assertEquals(LocationService.class.getName(), shadowOf(map).getNextStartedService().getComponent().getClassName());
		assertEquals(1, ContentProviderDatabase.getInstance().totalTracks(map.getContentResolver()));
	}

	@Test
	public void settingsWriteUpdateTimeAsTextAndMarkerSizeAsNumber() {
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		Preferences settings = Robolectric.buildActivity(Preferences.class, more(map, 5)).setup().get();
		// The screen holds five preferences.
		assertEquals(5, settings.getPreferenceScreen().getPreferenceCount());
		seekBar(settings, "update_time").setProgress(505);
		seekBar(settings, "marker_size").setProgress(147);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(map);
		// Progress 505 is stored as the string 510 and progress 147 as the int 150, each a
		// multiple of ten and each with its own stored type.
		assertEquals("510", prefs.getString("update_time", null));
		assertEquals(150, prefs.getInt("marker_size", 0));
		// MarkerList draws its marker images at that size
		ListView markers = Robolectric.buildActivity(MarkerList.class).setup().get().getListView();
		// The first MarkerList row sizes its image to the stored marker size.
		assertEquals(150, markers.getAdapter().getView(0, null, markers).findViewById(R.id.image1).getMinimumWidth());
	}

	private static SeekBar seekBar(Preferences settings, String key) {
		// Child 2 of the preference's row view is its SeekBar; getView with a null view builds a
		// fresh row for the lookup.
		return (SeekBar) ((ViewGroup) settings.findPreference(key).getView(null, settings.getListView())).getChildAt(2);
	}

	@Test
	public void databaseExportToAFolderReportsFailure() {
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		DialogDataManagement data = Robolectric.buildActivity(DialogDataManagement.class, more(map, 2)).setup().get();
		data.getListView().performItemClick(null, 7, 7);
		DatabaseList list = Robolectric.buildActivity(DatabaseList.class, shadowOf(data).getNextStartedActivity()).setup().get();
		mHome.mkdirs();
		((EditText) list.findViewById(R.id.filename)).setText(mHome.getPath());
		confirm(list, R.id.export_database);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // over the folder
		idle();
		// The failure message is the export_database_fail text followed by the path.
		assertEquals(list.getString(R.string.export_database_fail) + mHome.getPath(),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void mergeOrImportOfAFileThatIsNoGpsMapDatabaseReportsFailure() throws Exception {
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		File empty = new File(map.getFilesDir(), "empty.db3");
		// An empty SQLite file and a plain text file, neither with the app's tables.
		SQLiteDatabase.openOrCreateDatabase(empty, null).close();
		File text = new File(map.getFilesDir(), "text.db3");
		Files.write(text.toPath(), "no database".getBytes());
		DialogDataManagement data = Robolectric.buildActivity(DialogDataManagement.class, more(map, 2)).setup().get();
		data.getListView().performItemClick(null, 7, 7);
		DatabaseList list = Robolectric.buildActivity(DatabaseList.class, shadowOf(data).getNextStartedActivity()).setup().get();
		for (File file : new File[] {empty, text}) {
			((EditText) list.findViewById(R.id.filename)).setText(file.getPath());
			confirm(list, R.id.merge_database);
			assertEquals(list.getString(R.string.merge_database_fail) + file.getPath(),
					shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
			// A failed merge leaves the database untouched.
			assertArrayEquals(new int[] {8, 8, 0}, counts(map));
		}
		// The name field still holds the text file's path from the last pass.
		confirm(list, R.id.import_database);
		assertEquals(list.getString(R.string.import_database_fail) + text.getPath(),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertArrayEquals(new int[] {8, 8, 0}, counts(map));
	}

	@Test
	public void databaseImportAndMergeReloadMarkerImages() throws Exception {
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		DataBase db = new DataBase(map).open();
		// One extra marker with its own image, exported so it can be merged or imported after each
		// reset.
		long image = db.createImages(db.byteDrawable(map.getResources().getDrawable(R.drawable.track)), "cafe", "Cafe", "");
		db.createFlag("Cafe", "", true, (int) image);
		File file = new File(map.getFilesDir(), "cafe.db3");
		db.exportDatabase(file.getPath());
		db.close();
		DialogDataManagement data = Robolectric.buildActivity(DialogDataManagement.class, more(map, 2)).setup().get();
		data.getListView().performItemClick(null, 7, 7);
		DatabaseList list = Robolectric.buildActivity(DatabaseList.class, shadowOf(data).getNextStartedActivity()).setup().get();
		((EditText) list.findViewById(R.id.filename)).setText(file.getPath());
		for (int button : new int[] {R.id.merge_database, R.id.import_database}) {
			// Reset brings the image cache back to the eight built-ins before each pass.
			confirm(list, R.id.reset_database);
			assertEquals(8, MainMap.hmImages.size());
			confirm(list, button);
			// Merge and import both reload the static caches, giving nine markers and nine images.
			assertEquals(9, MainMap.hmMarkers.size());
			assertEquals(9, MainMap.hmImages.size());
		}
	}

	@Test
	public void leavingTheDatabaseScreenKeepsTheStoredDefaultMarker() {
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		shadowOf(map).clickMenuItem(MainMap.ACTIVITY_IMAGES);
		ImagesList images = Robolectric.buildActivity(ImagesList.class, shadowOf(map).getNextStartedActivityForResult().intent).setup().visible().get();
		idle();
		ImagesTest.contextMenu(images, 3, 2); // Set default
		DialogDataManagement data = Robolectric.buildActivity(DialogDataManagement.class, more(map, 2)).setup().get();
		data.getListView().performItemClick(null, 7, 7);
		// pause() runs DatabaseList's onPause, whose effect on the default-marker preference is
		// checked next.
		Robolectric.buildActivity(DatabaseList.class, shadowOf(data).getNextStartedActivity()).setup().pause();
		// The stored default flag is still 3, as set from ImagesList.
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(map).getInt(map.getString(R.string.flag_default), 0));
	}
}
