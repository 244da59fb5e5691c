package com.appspot.dranoto.GPSMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.appspot.dranoto.standins.FusionTablesStandIn;
import com.appspot.dranoto.standins.SignInStandIn;
import com.appspot.dranoto.utils.BitmapUtils;
import com.appspot.dranoto.utils.FileUtils;
import com.dranoto.explorer.Explorer;
import com.dranoto.fusion.FusionApi;
import com.dranoto.fusion.FusionCredentialsActivity;
import com.dranoto.fusion.FusionTest;
import com.google.android.maps.MapView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class PlacemarksTest {

	private ActivityController<MainMap> mMapController;
	private MainMap mMap;
	private long mAlpha;

	/** Alpha (marker 1) and Beta (marker 2) are shown, Gamma's marker 3 is hidden. */
	@Before
	public void setUp() {
		// AsyncTask background work runs at once on the calling thread, so a click's result is
		// ready when the click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mMapController = Robolectric.buildActivity(MainMap.class).setup();
		mMap = mMapController.get();
		DataBase dataBase = new DataBase(mMap).open();
		// The +0200 offset in Alpha's date is what the GPX export turns into 10:00 UTC.
		mAlpha = dataBase.createPlacemark("Alpha", "First", "-73.5", "45.5", "10", 1, "2020-06-01T12:00:00.000+0200Z");
		dataBase.createPlacemark("Beta", "Second", "2.35", "48.85", "35", 2, "2021-01-02T03:04:05.000+0000Z");
		dataBase.createPlacemark("Gamma", "Third", "-0.12", "51.5", "0", 3, DataBase.isoDateString());
		// Gamma uses marker 3, so hiding that marker hides Gamma from lists, exports and the map.
		dataBase.updateFlagDisplay(3L, false);
		dataBase.close();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message() {
		// Reads the text of the latest alert dialog, where export and import write their reports.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static String title(ListView rows, int position) {
		// The adapter's item is its cursor moved to that position, so the title column is read
		// straight from it.
		return ((Cursor) rows.getAdapter().getItem(position)).getString(Constants.COL_TITLE);
	}

	/** Taps the list's first row and picks a placemark menu item; returns the menu's intent. */
	private static Intent choose(PlacemarkList list, int item) {
		// Taps row 0 with that row's own id, so whatever placemark sorts first is the one acted
		// on.
		list.getListView().performItemClick(null, 0, list.getListView().getAdapter().getItemId(0));
		Intent details = shadowOf(list).getNextStartedActivityForResult().intent;
		DialogPlacemark menu = Robolectric.buildActivity(DialogPlacemark.class, details).setup().get();
		idle();
		// The placemark menu always has 13 items here.
		assertEquals(13, menu.getListView().getAdapter().getCount());
		menu.getListView().performItemClick(null, item, item);
		shadowOf(list).receiveResult(details, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
		return details;
	}

	@Test
	public void listSortsFiltersAndShowsDetailsOnTheMap() {
		shadowOf(mMap).clickMenuItem(MainMap.ACTIVITY_PLACEMARKS);
		Intent open = shadowOf(mMap).getNextStartedActivityForResult().intent;
		// The static zoom level is set before the list opens; the map is later checked to still
		// show zoom 11 after centring on Beta.
		MainMap.mZoomLevel = 11;
		ActivityController<PlacemarkList> controller = Robolectric.buildActivity(PlacemarkList.class, open).setup();
		PlacemarkList list = controller.get();
		ListView rows = list.getListView();
		assertEquals(2, rows.getAdapter().getCount()); // Gamma's marker is hidden
		((Spinner) list.findViewById(R.id.sort_field)).setSelection(1); // title
		// Idling lets the spinner's selection listener re-sort the list by title.
		idle();
		assertEquals("Beta", title(rows, 0));
		list.findViewById(R.id.sort_dir).performClick(); // descending to ascending
		assertEquals("Alpha", title(rows, 0));

		// the paid build's import
		shadowOf(list).clickMenuItem(17);
		// Menu item 17 only shows the go-pro dialog in this build.
		assertEquals(list.getString(R.string.go_pro_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		list.findViewById(R.id.filter_button).performClick();
		Intent filter = shadowOf(list).getNextStartedActivityForResult().intent;
		PlacemarksFilter words = Robolectric.buildActivity(PlacemarksFilter.class, filter).setup().get();
		((Spinner) words.findViewById(R.id.filter_field)).setSelection(1); // body
		// Idling applies the field choice before the words are typed.
		idle();
		((EditText) words.findViewById(R.id.filter_words)).setText("SEC");
		words.findViewById(R.id.filter_button).performClick();
		shadowOf(list).receiveResult(filter, Activity.RESULT_OK, shadowOf(words).getResultIntent());
		// The list re-queries with the filter on resume. Only Beta's body, Second, contains SEC,
		// so Alpha's body, First, drops out.
		controller.pause().resume();
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Beta", title(rows, 0));

		// View image shows Beta's marker, then Details
		assertEquals(2, choose(list, 10).getIntExtra("DialogPlacemarkIcon", 0));
		assertEquals(2, shadowOf(list).getNextStartedActivity().getIntExtra("icon", 0));
		// Item 0, Details, finishes the list, and its result moves the map.
		choose(list, 0);
		assertTrue(list.isFinishing());
		shadowOf(mMap).receiveResult(open, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		MapView mapView = (MapView) mMap.findViewById(R.id.mapview);
		// Beta lies at latitude 48.85, which is 48850000 in microdegrees.
		assertEquals(48850000, mapView.getMapCenter().getLatitudeE6());
		assertEquals(11, mapView.getZoomLevel());
		// The map's balloon shows Beta's body, Second, as its title text.
		assertEquals("Second", ((TextView) mMap.findViewById(R.id.balloon_item_title)).getText().toString().trim());
	}

	@Test
	public void listsShowALargeMarkerImageShrunkAndCloseTheCursorsTheyReplace() {
		DataBase dataBase = new DataBase(mMap).open();
		// A 150 by 100 image is stored, a shown marker uses it, and Delta is placed under that
		// marker.
		long big = dataBase.createImages(BitmapUtils.getBitmapAsByteArray(Bitmap.createBitmap(150, 100, Bitmap.Config.ARGB_8888)), "big", "big.png", "big.png");
		long flag = dataBase.createFlag("Big", "big", true, (int) big);
		dataBase.createPlacemark("Delta", "Fourth", "10", "10", "0", (int) flag, "2022-01-01T00:00:00.000+0000Z");
		dataBase.close();
		// Reloads the marker images so the new marker's bitmap can be drawn.
		MainMap.createImagesMarkers(mMap);
		shadowOf(mMap).clickMenuItem(MainMap.ACTIVITY_PLACEMARKS);
		PlacemarkList list = Robolectric.buildActivity(PlacemarkList.class, shadowOf(mMap).getNextStartedActivityForResult().intent).setup().get();
		ListView rows = list.getListView();
		assertEquals("Delta", title(rows, 0));
		Drawable icon = ((ImageView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.image1)).getDrawable();
		// The list shows the icon at half size, 150 by 100 becoming 75 by 50.
		assertEquals(75, icon.getIntrinsicWidth());
		assertEquals(50, icon.getIntrinsicHeight());

		Cursor shown = ((CursorAdapter) rows.getAdapter()).getCursor();
		list.findViewById(R.id.sort_dir).performClick();
		// Re-sorting swaps in a new cursor and closes the one the adapter held before.
		assertTrue(shown.isClosed());
		shadowOf(mMap).clickMenuItem(MainMap.ACTIVITY_MARKERS);
		MarkerList markers = Robolectric.buildActivity(MarkerList.class, shadowOf(mMap).getNextStartedActivityForResult().intent).setup().get();
		shown = ((CursorAdapter) markers.getListAdapter()).getCursor();
		markers.findViewById(R.id.display_all).performClick();
		// Toggling every marker's display replaces the marker list's cursor in the same way.
		assertTrue(shown.isClosed());
	}

	/** Chooses the format, types the path and presses Export. */
	private static File export(PlacemarksExport export, int format, String name) {
		((Spinner) export.findViewById(R.id.export_format)).setSelection(format);
		idle();
		File file = new File(FileUtils.getHome(), name);
		((EditText) export.findViewById(R.id.filename)).setText(file.getPath());
		export.findViewById(R.id.export).performClick();
		idle();
		return file;
	}

	@Test
	@Config(shadows = ShadowGeocoderByName.class)
	public void exportWritesTheDisplayedPlacemarksInEachFormat() throws Exception {
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "1 Main St");
		ShadowGeocoderByName.unreachable = false;
		// The geocoder shadow answers every lookup with one address, so the geo format writes one
		// line per placemark.
		ShadowGeocoderByName.addresses = Collections.singletonList(address);
		FileUtils.makeHomeDir();
		ActivityController<PlacemarksExport> controller = Robolectric.buildActivity(PlacemarksExport.class).setup();
		PlacemarksExport export = controller.get();
		TextView total = (TextView) export.findViewById(R.id.total_placemarks);
		// Two shown placemarks out of three stored.
		assertEquals("2/3", total.getText().toString());

		// Format 0 writes latitude, longitude and title for each shown placemark.
		assertEquals("45.5,-73.5,Alpha\n48.85,2.35,Beta\n", read(export(export, 0, "pm.txt")));
		// The report says two placemarks were exported.
		assertTrue(message().contains("\n" + export.getString(R.string.exported) + " 2 "));
		// Format 2 writes longitude, latitude, title and body.
		assertEquals("-73.5,45.5,Alpha,First\n2.35,48.85,Beta,Second\n", read(export(export, 2, "pm.csv")));
		assertEquals("1 Main St\n1 Main St\n", read(export(export, 3, "pm.geo")));
		// Format 4 is KML, whose coordinates run longitude, latitude, altitude.
		String kml = read(export(export, 4, "pm.kml"));
		assertTrue(kml.contains("<name><![CDATA[Beta]]></name>\n<description><![CDATA[Second]]></description>\n"
				+ "<Point><coordinates>2.35,48.85,35</coordinates></Point>"));
		assertFalse(kml.contains("Gamma"));
		String gpx = read(export(export, 6, "pm.gpx"));
		// 12:00 at +0200 is 10:00 UTC
		assertTrue(gpx.contains("<wpt lat=\"45.5\" lon=\"-73.5\">\n\t\t<time>2020-06-01T10:00:00Z</time>\n\t\t<name>Alpha</name>"));
		assertFalse(gpx.contains("Gamma"));
		assertEquals(mAlpha + ",Alpha,First,45.5,-73.5,10,2020-06-01T12:00:00.000+0200Z,1\n",
				read(export(export, 7, "pm.gps")).split("(?<=\n)")[0]);
		// Format 8 writes longitude, latitude and title.
		assertEquals("-73.5,45.5,Alpha\n2.35,48.85,Beta\n", read(export(export, 8, "pm.asc")));

		// the KMZ holds the KML and each marker's image, small and large
		ZipFile kmz = new ZipFile(export(export, 5, "pm.kmz"));
		List<String> names = new ArrayList<String>();
		for (ZipEntry entry : Collections.list(kmz.entries())) names.add(entry.getName());
		// The archive holds the KML first, then a large and a small image for markers 1 and 2.
		assertEquals("[pm.kml, 1_large.png, 1.png, 2_large.png, 2.png]", names.toString());
		assertTrue(new String(kmz.getInputStream(kmz.getEntry("pm.kml")).readAllBytes()).contains("<href>2.png</href>"));
		Bitmap small = BitmapFactory.decodeStream(kmz.getInputStream(kmz.getEntry("1.png")));
		Bitmap large = BitmapFactory.decodeStream(kmz.getInputStream(kmz.getEntry("1_large.png")));
		kmz.close();
		// The small image is 48 pixels wide, while the large one matches the width of the marker
		// bitmap the map draws.
		assertEquals(48, small.getWidth());
		Bitmap marker = ((BitmapDrawable) MainMap.findMarkerImage(1)).getBitmap();
		assertEquals(marker.getWidth(), large.getWidth());
		assertFalse(marker.isRecycled()); // the map still draws marker 1

		// with no marker shown nothing is exported
		DataBase dataBase = new DataBase(mMap).open();
		dataBase.updateFlagDisplayAll(false);
		dataBase.close();
		// Resuming recounts the placemarks after every marker is hidden: 0 shown of 3.
		controller.pause().resume();
		assertEquals("0/3", total.getText().toString());
		// No file is written; a toast reports that no marker is shown instead.
		assertFalse(export(export, 0, "none.txt").exists());
		assertEquals(export.getString(R.string.no_markers_to_export), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exportToFusionTablesCreatesATableOfTheDisplayedPlacemarks() throws Exception {
		SignInStandIn signIn = new SignInStandIn();
		FusionTablesStandIn fusion = new FusionTablesStandIn(signIn);
		signIn.start();
		fusion.start();
		try {
			PreferenceManager.getDefaultSharedPreferences(mMap).edit()
					.putString("fusion_tables_url", fusion.getUrl() + "/tables")
					.putString("fusion_query_url", fusion.getUrl() + "/query?sql=")
					.putString("fusion_token_url", signIn.getUrl()).commit();
			DataBase dataBase = new DataBase(mMap).open();
			// A title with a quote, so the SQL built for the rows must keep it as text.
			dataBase.createPlacemark("Joe's", "", "1.5", "2.5", "0", 1, DataBase.isoDateString());
			dataBase.close();
			PlacemarksExport export = Robolectric.buildActivity(PlacemarksExport.class).setup().get();
			((Spinner) export.findViewById(R.id.export_format)).setSelection(1);
			idle();
			export.findViewById(R.id.export).performClick();
			// without a token Export asks for the authorization first
			Intent authorize = shadowOf(export).getNextStartedActivity();
			// The credentials screen is sent the redirect with an authorization code, which gives
			// Export its token.
			FusionTest.redirect(Robolectric.buildActivity(FusionCredentialsActivity.class, authorize).setup().get(),
					"http://localhost/?code=4/export");
			EditText name = (EditText) export.findViewById(R.id.filename);
			// The suggested table name starts with pm.
			assertTrue(name.getText().toString().startsWith("pm"));
			// a quote in the typed table name or in a title stays text
			String table = name.getText() + "'s";
			name.setText(table);
			export.findViewById(R.id.export).performClick();
			idle();

			JsonObject listed = JsonParser.parseString(FusionApi.showFusionTables(export)).getAsJsonObject()
					.getAsJsonArray("items").get(0).getAsJsonObject();
			assertEquals(table, listed.get("name").getAsString());
			// Queries the new table by the id the listing returned, reading each row's title and
			// location.
			String rows = FusionApi.performGetCall(export, "SELECT title, location FROM " + listed.get("tableId").getAsString());
			// Alpha, Beta and Joe's are the shown placemarks; Gamma's marker is hidden. Each
			// location is a KML Point with longitude, latitude and altitude.
			assertEquals("[[\"Alpha\",\"<Point><coordinates>-73.5,45.5,10</coordinates></Point>\"],"
					+ "[\"Beta\",\"<Point><coordinates>2.35,48.85,35</coordinates></Point>\"],"
					+ "[\"Joe's\",\"<Point><coordinates>1.5,2.5,0</coordinates></Point>\"]]",
					JsonParser.parseString(rows).getAsJsonObject().get("rows").toString());
		} finally {
			fusion.stop();
			signIn.stop();
		}
	}

	@Test
	public void gpxExportKeepsAmpersandsAndBracketsAsText() throws Exception {
		DataBase dataBase = new DataBase(mMap).open();
		dataBase.createPlacemark("Fish & Chips", "<fresh>", "1.5", "2.5", "0", 1, DataBase.isoDateString());
		dataBase.close();
		FileUtils.makeHomeDir();
		PlacemarksExport export = Robolectric.buildActivity(PlacemarksExport.class).setup().get();
		// The file is parsed as XML, so a raw ampersand or bracket in the text would make parsing
		// fail.
		org.w3c.dom.Document gpx = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(export(export, 6, "amp.gpx"));
		// The third name and desc elements are taken as the new placemark's, after Alpha's and
		// Beta's.
		assertEquals("Fish & Chips", gpx.getElementsByTagName("name").item(2).getTextContent());
		assertEquals("<fresh>", gpx.getElementsByTagName("desc").item(2).getTextContent());
	}

	/** Opens the import screen, picks the file with Explorer and imports it; returns the report. */
	private static String importFile(int format, File file) {
		// Picks the import format by index, then goes through Browse as a user would.
		PlacemarksImport importer = Robolectric.buildActivity(PlacemarksImport.class).setup().get();
		((Spinner) importer.findViewById(R.id.import_format)).setSelection(format);
		idle();
		importer.findViewById(R.id.browse).performClick();
		Intent browse = shadowOf(importer).getNextStartedActivityForResult().intent;
		// The file browser is started with a filter that must match the file's suffix.
		assertTrue(file.getName().endsWith(browse.getStringExtra(Explorer.FILE_FILTER)));
		// The browser's answer carries the chosen path, which fills the import screen's file
		// field.
		shadowOf(importer).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra(Explorer.FILE_PATH, file.getPath()));
		importer.findViewById(R.id.import_button).performClick();
		// Importing ends with a report dialog whose message is returned.
		return message();
	}

	private static File write(String name, String text) throws Exception {
		File file = new File(FileUtils.getHome(), name);
		FileOutputStream out = new FileOutputStream(file);
		// Writes the text as UTF-8 so the import reads it back byte for byte.
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	@Test
	public void importReadsBackTheExportsAndForeignGpxAndKml() throws Exception {
		FileUtils.makeHomeDir();
		PlacemarksExport export = Robolectric.buildActivity(PlacemarksExport.class).setup().get();
		// Importing the app's own GPX, KML and KMZ exports finds Alpha and Beta already stored and
		// counts them as duplicates.
		assertEquals("Imported 0, duplicates 2, invalid 0 placemarks", importFile(0, export(export, 6, "back.gpx")));
		assertEquals("Imported 0, duplicates 2, invalid 0 placemarks", importFile(1, export(export, 4, "back.kml")));
		assertEquals("Imported 0, duplicates 2, invalid 0 placemarks", importFile(2, export(export, 5, "back.kmz")));

		File gpx = write("trip.gpx", "<?xml version=\"1.0\"?>\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">"
				+ "<metadata><name>Trip</name></metadata>"
				+ "<wpt lat=\"40.7\" lon=\"-74.0\"><ele>12.5</ele><time>2021-03-04T05:06:07Z</time><name>Pier</name><desc>Hudson</desc></wpt>"
				+ "<wpt lat=\"95\" lon=\"0\"><name>Nowhere</name><desc>bad</desc></wpt></gpx>");
		assertEquals("Imported 1, duplicates 0, invalid 1 placemarks", importFile(0, gpx));
		// The coordinates carry surrounding spaces and run longitude then latitude, and the import
		// must still read them.
		File kml = write("spot.kml", "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Spots</name>"
				+ "<Placemark><name>Tower</name><description>Paris</description><Point><coordinates> 2.29,48.86 </coordinates></Point></Placemark>"
				+ "</Document></kml>");
		assertEquals("Imported 1, duplicates 0, invalid 0 placemarks", importFile(1, kml));

		DataBase dataBase = new DataBase(mMap).open();
		// fetchLatLongId takes latitude first, then longitude.
		Cursor pier = dataBase.fetchPlacemark(dataBase.fetchLatLongId("40.7", "-74.0"));
		assertEquals("Pier", pier.getString(Constants.COL_TITLE));
		assertEquals("Hudson", pier.getString(Constants.COL_BODY));
		assertEquals("12.5", pier.getString(Constants.COL_ALT));
		// A GPX waypoint names no marker, so it gets the default one.
		assertEquals(MainMap.defaultMarker, pier.getInt(Constants.COL_FLAG));
		// Column 7 holds the date. 2021-03-04T05:06:07Z is 1614834367000 ms since the epoch.
		assertEquals(1614834367000L, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(pier.getString(7)).getTime());
		pier.close();
		Cursor tower = dataBase.fetchPlacemark(dataBase.fetchLatLongId("48.86", "2.29"));
		assertEquals("Tower", tower.getString(Constants.COL_TITLE));
		// With no altitude in the KML, the altitude is stored as 0.0.
		assertEquals("0.0", tower.getString(Constants.COL_ALT));
		tower.close();
		dataBase.close();
	}

	/** The id of the image list's ticked row. */
	private static long checked(ListView list) {
		// Each row view is built fresh and its display box read; -1 means no row is ticked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.display)).isChecked()) return list.getAdapter().getItemId(i);
		}
		return -1;
	}

	@Test
	public void markersHideEditAndDelete() throws Exception {
		DataBase dataBase = new DataBase(mMap).open();
		// A shown marker using image 2, so the image list opens with image 2 ticked.
		long mine = dataBase.createFlag("Mine", "mine", true, 2);
		dataBase.createPlacemark("Delta", "", "10", "10", "0", (int) mine, DataBase.isoDateString());
		dataBase.close();
		MainMap.createImagesMarkers(mMap);
		shadowOf(mMap).clickMenuItem(MainMap.ACTIVITY_MARKERS);
		Intent open = shadowOf(mMap).getNextStartedActivityForResult().intent;
		MarkerList markers = Robolectric.buildActivity(MarkerList.class, open).setup().get();
		ListView list = markers.getListView();
		// Three of the four placemarks are shown; only Gamma's marker is hidden.
		assertEquals("3/4", ((TextView) markers.findViewById(R.id.total_placemarks)).getText().toString());

		// hiding marker 1 hides Alpha from the map
		((CheckBox) list.getAdapter().getView(8, null, list).findViewById(R.id.display)).performClick();
		assertEquals("2/4", ((TextView) markers.findViewById(R.id.total_placemarks)).getText().toString());
		// Resuming the map reloads its overlay, which now holds Beta and Delta.
		mMapController.pause().resume();
		assertEquals(2, mMap.mPlacemarksOverlay.size());
		// A fresh placemark list also shows just those two.
		assertEquals(2, Robolectric.buildActivity(PlacemarkList.class).setup().get().getListView().getAdapter().getCount());

		// edit: the image list checks the marker's image 2 and a new image replaces it
		ImagesTest.tapRow(list, mine, R.id.text_button);
		MarkerEdit edit = Robolectric.buildActivity(MarkerEdit.class, shadowOf(markers).getNextStartedActivity()).setup().get();
		edit.findViewById(R.id.flag_image).performClick();
		Intent choose = shadowOf(edit).getNextStartedActivityForResult().intent;
		DialogImagesList images = Robolectric.buildActivity(DialogImagesList.class, choose).setup().get();
		assertEquals(2, checked(images.getListView()));
		images.findViewById(R.id.import_image).performClick();
		Intent toImport = shadowOf(images).getNextStartedActivityForResult().intent;
		ImageImport importer = ImagesTest.pick(toImport, ImagesTest.photo("flag_photo.jpg"));
		importer.findViewById(R.id.bImport).performClick();
		ok(); // Import image
		// The import's result names the new image's id in its imageblob extra.
		long image = shadowOf(importer).getResultIntent().getLongExtra("imageblob", 0);
		shadowOf(images).receiveResult(toImport, Activity.RESULT_OK, shadowOf(importer).getResultIntent());
		// Once the import's result reaches the image list, the new image is the ticked row.
		assertEquals(image, checked(images.getListView()));
		ImagesTest.tapRow(images.getListView(), image, R.id.display);
		// Handing the image list's answer to the editor stores the new image as the marker's icon
		// at once.
		shadowOf(edit).receiveResult(choose, Activity.RESULT_OK, shadowOf(images).getResultIntent());
		dataBase = new DataBase(mMap).open();
		assertEquals(image, dataBase.getMarkerIcon(mine));
		dataBase.close();

		// deleting a built-in marker keeps it, deleting marker 9 removes it and its placemark
		markers = Robolectric.buildActivity(MarkerList.class).setup().get();
		list = markers.getListView();
		ImagesTest.tapRow(list, 2, R.id.delete_button);
		ok();
		ImagesTest.tapRow(list, mine, R.id.delete_button);
		ok();
		// After both deletes, two of the four placemarks remain and neither has a shown marker.
		assertEquals("0/2", ((TextView) markers.findViewById(R.id.total_placemarks)).getText().toString());
		assertEquals(9, list.getAdapter().getCount());
		// hmMarkers is keyed by marker id: built-in marker 2 stays while the deleted marker's key
		// is gone.
		assertTrue(MainMap.hmMarkers.containsKey(2));
		assertFalse(MainMap.hmMarkers.containsKey((int) mine));
	}

	@Test
	public void importKeepsEachElementsOwnWholeText() throws Exception {
		FileUtils.makeHomeDir();
		// The first waypoint's name holds an entity and its desc is empty. The second waypoint has
		// no time element.
		File gpx = write("own.gpx", "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">"
				+ "<wpt lat=\"10.5\" lon=\"20.5\"><time>2021-03-04T05:06:07Z</time><name>Fish &amp; Chips</name><desc></desc></wpt>"
				+ "<wpt lat=\"11.5\" lon=\"21.5\"><name>Later</name><desc>No time</desc></wpt></gpx>");
		assertEquals("Imported 2, duplicates 0, invalid 0 placemarks", importFile(0, gpx));
		// The KML's name holds an entity and its description is an empty CDATA section.
		File kml = write("own.kml", "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Spots</name><Placemark>"
				+ "<name>Bar &amp; Grill</name><description><![CDATA[]]></description><Point><coordinates>22.5,12.5</coordinates></Point>"
				+ "</Placemark></Document></kml>");
		assertEquals("Imported 1, duplicates 0, invalid 0 placemarks", importFile(1, kml));

		DataBase dataBase = new DataBase(mMap).open();
		// Each row gives the latitude and longitude, then the expected title and body joined by a
		// bar; an empty body leaves nothing after the bar.
		String[][] rows = {{"10.5", "20.5", "Fish & Chips|"}, {"11.5", "21.5", "Later|No time"}, {"12.5", "22.5", "Bar & Grill|"}};
		for (String[] row : rows) {
			Cursor placemark = dataBase.fetchPlacemark(dataBase.fetchLatLongId(row[0], row[1]));
			assertEquals(row[2], placemark.getString(Constants.COL_TITLE) + "|" + placemark.getString(Constants.COL_BODY));
			// only the first waypoint has the 2021 time, the second one's is now
			assertEquals(row[0].equals("10.5"), placemark.getString(7).startsWith("2021"));
			placemark.close();
		}
		dataBase.close();
	}

	@Test
	public void eachExportButtonDoesOnlyItsOwnWork() throws Exception {
		FileUtils.makeHomeDir();
		PlacemarksExport export = Robolectric.buildActivity(PlacemarksExport.class).setup().get();
		String kept = export(export, 4, "kept.kml").getPath();
		EditText name = (EditText) export.findViewById(R.id.filename);
		// Earth or Email meets the existing file and is cancelled; then Export starts nothing,
		// Email only the chooser, Earth only the KML server and Earth's store page
		int[][] presses = {{R.id.earth, R.id.export}, {R.id.earth, R.id.email}, {R.id.email, R.id.earth}};
		// The expected actions of everything the second press starts: nothing for Export, the
		// chooser for Email, and the KML service start and a view intent for Earth.
		String[] work = {"", Intent.ACTION_CHOOSER + " ", export.getString(R.string.service_kml_start) + " " + Intent.ACTION_VIEW + " "};
		for (int i = 0; i < 3; i++) {
			name.setText(kept);
			export.findViewById(presses[i][0]).performClick();
			// The negative button cancels the overwrite question, so the first press does no work.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			name.setText(new File(FileUtils.getHome(), i + ".kml").getPath());
			export.findViewById(presses[i][1]).performClick();
			idle();
			String started = "";
			// Every started intent is drained, and each action is put in front of the string built
			// so far with a trailing space.
			for (Intent next; (next = shadowOf(export).getNextStartedActivity()) != null; ) started = next.getAction() + " " + started;
			assertEquals(work[i], started);
		}
	}

	@Test
	public void exportWritesToTheFilePickedWithBrowse() throws Exception {
		// The file already exists, so exporting to it asks for the overwrite below.
		File picked = new File(Environment.getExternalStorageDirectory(), "trips/coast.kml");
		picked.getParentFile().mkdirs();
		picked.createNewFile();
		ActivityController<PlacemarksExport> controller = Robolectric.buildActivity(PlacemarksExport.class).setup();
		PlacemarksExport export = controller.get();
		((Spinner) export.findViewById(R.id.export_format)).setSelection(4); // KML
		idle();
		export.findViewById(R.id.browse).performClick();
		Intent browse = shadowOf(export).getNextStartedActivityForResult().intent;
		// The browser's answer arrives while the screen is paused. After resume the filename field
		// must still hold the picked path.
		controller.pause();
		shadowOf(export).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra(Explorer.FILE_PATH, picked.getPath()));
		controller.resume();
		assertEquals(picked.getPath(), ((EditText) export.findViewById(R.id.filename)).getText().toString());
		export.findViewById(R.id.export).performClick();
		ok(); // over the picked file
		assertTrue(read(picked).contains("<name><![CDATA[Alpha]]></name>"));
	}

	@Test
	public void markerEditCancelRestoresTheOriginalNameAndImage() {
		shadowOf(mMap).clickMenuItem(MainMap.ACTIVITY_MARKERS);
		MarkerList markers = Robolectric.buildActivity(MarkerList.class, shadowOf(mMap).getNextStartedActivityForResult().intent).setup().get();
		ImagesTest.tapRow(markers.getListView(), 2, R.id.text_button);
		MarkerEdit edit = Robolectric.buildActivity(MarkerEdit.class, shadowOf(markers).getNextStartedActivity()).setup().get();
		String name = ((TextView) edit.findViewById(R.id.flag_name)).getText().toString();
		((TextView) edit.findViewById(R.id.flag_name)).setText("Renamed");
		edit.findViewById(R.id.flag_image).performClick();
		Intent choose = shadowOf(edit).getNextStartedActivityForResult().intent;
		DialogImagesList images = Robolectric.buildActivity(DialogImagesList.class, choose).setup().get();
		// Choosing image 4 writes the marker's icon at once, as the next assertion shows.
		ImagesTest.tapRow(images.getListView(), 4, R.id.display);
		shadowOf(edit).receiveResult(choose, Activity.RESULT_OK, shadowOf(images).getResultIntent());
		assertEquals(4, new DataBase(mMap).open().getMarkerIcon(2L));
		edit.findViewById(R.id.cancel).performClick();
		assertTrue(edit.isFinishing());
		// Cancel puts back image 2 and the original name; column 1 of the flag row is its name.
		assertEquals(2, new DataBase(mMap).open().getMarkerIcon(2L));
		assertEquals(name, new DataBase(mMap).open().fetchFlag(2L).getString(1));
	}
}
