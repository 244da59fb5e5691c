/*
 * Robolectric tests drive the image, marker, placemark and file-picking screens the way a user
 * would, then check the database, the shared image map MainMap.hmImages and the views. Before each
 * test, setUp makes AsyncTasks run at once and builds a MainMap that serves as context. Helpers
 * fake a GPS-tagged photo, pick files through Explorer, press dialog buttons, tap list rows and
 * open context menus. Results of started activities are passed back by hand with receiveResult,
 * and idle() drains the main looper so that posted work runs before the asserts.
 */
package com.appspot.dranoto.GPSMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.appspot.dranoto.utils.BitmapUtils;
import com.appspot.dranoto.utils.FileUtils;
import com.dranoto.explorer.Explorer;
import com.dranoto.touchimage.TouchImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import java.util.Locale;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

	static final String ADDRESS = "1 Test Road, Springfield";

	private MainMap mMap;

	@Before
	public void setUp() {
		// The background work of each AsyncTask runs inline on the calling thread; what it posts
		// to the main looper still waits for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mMap = Robolectric.buildActivity(MainMap.class).setup().get();
	}

	/**
	 * Runs everything queued on the paused main looper, such as task results and the work posted
	 * by dialog buttons.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A 320x240 JPEG taken at 45.5 N 73.5 W. */
	static File photo(String name) throws Exception {
		// The folder must exist before ImageIO writes into it.
		FileUtils.makeHomeDir();
		File file = new File(FileUtils.getHome(), name);
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		image.setRGB(5, 5, 0xFF0000);
		ImageIO.write(image, "jpg", file);
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_DATETIME, "2010:07:04 12:30:00");
		// The EXIF rationals 45/1,30/1,0/1 and 73/1,30/1,0/1 are 45 and 73 degrees plus 30
		// minutes, that is 45.5 and 73.5; the W reference makes the longitude -73.5, which later
		// asserts expect.
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "45/1,30/1,0/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "73/1,30/1,0/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
		exif.saveAttributes();
		return file;
	}

	/** Opens ImageImport, browses, and takes the file Explorer would return. */
	static ImageImport pick(Intent start, File file) {
		ImageImport importer = Robolectric.buildActivity(ImageImport.class, start).setup().get();
		importer.findViewById(R.id.browse).performClick();
		// Browse must start Explorer with the "img" filter; the test then answers for Explorer
		// with the photo's path.
		Intent browse = shadowOf(importer).getNextStartedActivityForResult().intent;
		assertEquals(Explorer.class.getName(), browse.getComponent().getClassName());
		assertEquals("img", browse.getStringExtra(Explorer.FILE_FILTER));
		shadowOf(importer).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra(Explorer.FILE_PATH, file.getPath()));
		// Lets the work the result posts run before the importer is returned.
		idle();
		return importer;
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	@Config(shadows = ShadowGeocoderByName.class)
	public void photoWithGpsImportsAsPlacemarkThatTheMapShows() throws Exception {
		Address address = new Address(Locale.US);
		address.setAddressLine(0, ADDRESS);
		// The shadow geocoder is set reachable and given ADDRESS as its answer.
		ShadowGeocoderByName.unreachable = false;
		ShadowGeocoderByName.addresses = Collections.singletonList(address);
		ActivityController<MainMap> mapController = Robolectric.buildActivity(MainMap.class).setup();
		MainMap map = mapController.get();
		shadowOf(map).clickMenuItem(MainMap.ACTIVITY_IMAGES);
		Intent toList = shadowOf(map).getNextStartedActivityForResult().intent;
		ImagesList list = Robolectric.buildActivity(ImagesList.class, toList).setup().get();
		// Eight images are listed before the import.
		assertEquals(8, list.getListAdapter().getCount());
		list.findViewById(R.id.import_image).performClick();
		Intent toImport = shadowOf(list).getNextStartedActivityForResult().intent;

		ImageImport importer = pick(toImport, photo("holiday_photo_2010.jpg"));
		// A GPS-tagged photo enables Import and shows the geocoded address.
		assertTrue(importer.findViewById(R.id.bImport).isEnabled());
		assertEquals(ADDRESS, ((TextView) importer.findViewById(R.id.image_address)).getText().toString());
		// Turns the 320x240 photo a quarter to the right before import.
		importer.findViewById(R.id.rotRight).performClick();
		importer.findViewById(R.id.bImport).performClick();
		click(DialogInterface.BUTTON_NEGATIVE); // Import as placemark
		assertTrue(importer.isFinishing());
		Intent result = shadowOf(importer).getResultIntent();
		// Hands the importer's result to the list, as the system would on return.
		shadowOf(list).receiveResult(toImport, Activity.RESULT_OK, result);

		DataBase dataBase = new DataBase(map).open();
		// The result carries the new placemark's id as _id and its image id as imageblob.
		long placemark = result.getLongExtra("_id", 0);
		Cursor row = dataBase.fetchPlacemark(placemark);
		// The title is the first 12 characters of the file's base name "holiday_photo_2010".
		assertEquals("holiday_phot", row.getString(Constants.COL_TITLE));
		assertEquals(ADDRESS, row.getString(Constants.COL_BODY));
		assertEquals("45.5", row.getString(Constants.COL_LAT));
		assertEquals("-73.5", row.getString(Constants.COL_LONG));
		// The placemark's flag uses the imported image as its icon, and that image is the one the
		// result names.
		long image = dataBase.getMarkerIcon(row.getLong(Constants.COL_FLAG));
		row.close();
		assertEquals(image, result.getLongExtra("imageblob", 0));
		Cursor stored = dataBase.fetchImage(image);
		// Column 1 of the images row holds the file name.
		assertEquals("holiday_photo_2010.jpg", stored.getString(1));
		Bitmap icon = ((BitmapDrawable) MainMap.hmImages.get((int) image)).getBitmap();
		assertTrue(icon.getHeight() > icon.getWidth()); // turned a quarter
		stored.close();
		dataBase.close();

		// After the map is paused and resumed, its balloon title shows the address with a line
		// break after the comma.
		mapController.pause().resume();
		TextView balloon = (TextView) map.findViewById(R.id.balloon_item_title);
		assertEquals("1 Test Road,\nSpringfield", balloon.getText().toString());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(map).contains(map.getString(R.string.select)));
	}

	@Test
	public void samePhotoAgainIsRefusedAsDuplicate() throws Exception {
		File file = photo("again.jpg");
		ImageImport first = pick(new Intent(mMap, ImageImport.class), file);
		// The first import stores the image only, through the dialog's positive button.
		first.findViewById(R.id.bImport).performClick();
		click(DialogInterface.BUTTON_POSITIVE); // Import image
		assertEquals(mMap.getString(R.string.import_image_success),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		ImageImport second = pick(new Intent(mMap, ImageImport.class), file);
		// Picking the same file again disables Import and shows the duplicate toast.
		assertFalse(second.findViewById(R.id.bImport).isEnabled());
		assertEquals(mMap.getString(R.string.duplicate_image_toast), ShadowToast.getTextOfLatestToast());
		DataBase dataBase = new DataBase(mMap).open();
		Cursor images = dataBase.fetchAllImages();
		// 9 is the 8 images present at start plus the first import; the second pick added nothing.
		assertEquals(9, images.getCount());
		images.close();
		dataBase.close();
	}

	/** Taps the name of the list row that holds this id. */
	static void tapRow(ListView list, long id, int view) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItemId(i) == id) {
				// Clicks the given child of a freshly built view for position i, so the row need
				// not be on screen.
				list.getAdapter().getView(i, null, list).findViewById(view).performClick();
				idle();
				return;
			}
		}
		// Fails the test when no row has the id.
		throw new AssertionError("no row " + id);
	}

	/** Long-presses the list row that holds this image and picks a context menu item. */
	static void contextMenu(ImagesList list, long id, int item) {
		ListView rows = list.getListView();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItemIdAtPosition(i) == id) {
				// Selecting the row brings it among the shown children; its child index is the
				// position minus the first visible position, so position 9 with first visible 4 is
				// child 5.
				rows.setSelection(i);
				idle();
				rows.getChildAt(i - rows.getFirstVisiblePosition()).performLongClick();
				// The context menu shows as a dialog, and item is its row: in these tests 0 is
				// View, 1 Delete and 2 Set default.
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + id);
	}

	@Test
	public void deleteKeepsBuiltInAndDefaultAndMovesFlagsOfADeletedImage() {
		DataBase dataBase = new DataBase(mMap).open();
		// A user image made from the bytes of built-in image 2, with hash "abc" and a path that
		// does not exist.
		long image = dataBase.createImages(dataBase.byteDrawable(MainMap.hmImages.get(2)), "abc", "mine.png", "/nowhere/mine.png");
		dataBase.updateFlag(2L, 4);
		long spare = dataBase.createFlag("Spare", "spare", true, 2); // flag and image ids differ
		long flag = dataBase.createFlag("Mine", "mine.png", true, (int) image);
		// A placemark on the Mine flag, to check where the deletion moves it.
		long placemark = dataBase.createPlacemark("Here", "", "2.35", "48.85", "0", (int) flag, DataBase.isoDateString());
		dataBase.close();
		// visible() attaches the views, so the list has laid-out children for contextMenu to
		// long-press.
		ImagesList list = Robolectric.buildActivity(ImagesList.class).setup().visible().get();
		idle();

		contextMenu(list, 3, 1); // Delete a built-in
		assertEquals(list.getString(R.string.image_delete_denied), ShadowToast.getTextOfLatestToast());
		contextMenu(list, image, 2); // Set default: the default becomes the image's flag
		assertEquals((int) flag, PreferenceManager.getDefaultSharedPreferences(list).getInt(list.getString(R.string.flag_default), 0));
		// With its flag now the default, the image cannot be deleted.
		contextMenu(list, image, 1);
		assertEquals(list.getString(R.string.image_delete_default), ShadowToast.getTextOfLatestToast());

		// with image 2 ticked, Spare is the default: the image goes, its flag takes image 2 and its
		// placemarks move to Spare
		tapRow(list.getListView(), 2, R.id.display);
		tapRow(list.getListView(), image, R.id.text1);
		click(DialogInterface.BUTTON_NEGATIVE); // Delete
		click(DialogInterface.BUTTON_POSITIVE); // confirm
		dataBase = new DataBase(mMap).open();
		assertEquals(0, dataBase.fetchImage(image).getCount());
		assertEquals(2, dataBase.getMarkerIcon(flag));
		Cursor moved = dataBase.fetchPlacemark(placemark);
		assertEquals(spare, moved.getLong(Constants.COL_FLAG));
		moved.close();
		dataBase.close();
		// The image also leaves the in-memory map, and the list is back to 8 rows.
		assertFalse(MainMap.hmImages.containsKey((int) image));
		assertEquals(8, list.getListAdapter().getCount());
	}

	@Test
	public void imageAndMarkerListsCloseTheCursorsTheyReplace() {
		shadowOf(mMap).clickMenuItem(MainMap.ACTIVITY_IMAGES);
		ActivityController<ImagesList> images = Robolectric.buildActivity(ImagesList.class, shadowOf(mMap).getNextStartedActivityForResult().intent).setup();
		Cursor shown = ((CursorAdapter) images.get().getListAdapter()).getCursor();
		// A pause and resume gives each list a new cursor; the cursor shown before must be closed
		// by then.
		images.pause().resume();
		assertTrue(shown.isClosed());
		assertEquals(8, images.get().getListAdapter().getCount());

		PlacemarkEdit edit = Robolectric.buildActivity(PlacemarkEdit.class).setup().get();
		edit.findViewById(R.id.marker).performClick();
		ActivityController<DialogMarkersList> markers = Robolectric.buildActivity(DialogMarkersList.class, shadowOf(edit).getNextStartedActivityForResult().intent).setup();
		shown = ((CursorAdapter) markers.get().getListAdapter()).getCursor();
		markers.pause().resume();
		assertTrue(shown.isClosed());
		shown = ((CursorAdapter) markers.get().getListAdapter()).getCursor();
		// Destroying the markers dialog closes the cursor it still shows.
		markers.pause().stop().destroy();
		assertTrue(shown.isClosed());
	}

	@Test
	public void explorerReturnsTheTappedFileFilteredByExtension() throws Exception {
		// A folder with one .kml and one .txt file, so the ".kml" filter has something to hide.
		File dir = new File(FileUtils.getHome(), "tracks");
		FileUtils.makeDirs(dir.getPath());
		File kml = new File(dir, "walk.kml");
		assertTrue(kml.createNewFile());
		assertTrue(new File(dir, "notes.txt").createNewFile());
		// the saved sort order is kept
		PreferenceManager.getDefaultSharedPreferences(mMap).edit().putString(mMap.getString(R.string.sort_dir), "DESC").commit();
		Intent start = new Intent(mMap, Explorer.class).putExtra(Explorer.DIRECTORY_OK, false)
				.putExtra(Explorer.FILE_FILTER, ".kml").putExtra(Explorer.FILE_PATH, kml.getPath());
		ActivityController<Explorer> controller = Robolectric.buildActivity(Explorer.class, start).setup();
		Explorer explorer = controller.get();
		idle();
		assertEquals("DESC", ((TextView) explorer.findViewById(R.id.sort_direction)).getText().toString());
		ListView list = explorer.getListView();
		assertEquals(2, list.getAdapter().getCount()); // ".." and walk.kml
		controller.pause().resume(); // a resume keeps the one banner
		assertEquals(1, ((android.view.ViewGroup) explorer.findViewById(R.id.adlayout)).getChildCount());
		idle();
		// Tapping walk.kml, row 1, asks for confirmation; its positive button returns the path as
		// FILE_PATH.
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(explorer.isFinishing());
		assertEquals(kml.getPath(), shadowOf(explorer).getResultIntent().getStringExtra(Explorer.FILE_PATH));
	}

	@Test
	public void explorerGoingUpDropsTheRowsOfTheCancelledLoad() throws Exception {
		File dir = new File(FileUtils.getHome(), "tracks/old");
		FileUtils.makeDirs(dir.getPath());
		assertTrue(new File(dir, "a.kml").createNewFile());
		assertTrue(new File(dir, "b.kml").createNewFile());
		// FILE_PATH names the folder itself, and the listing that opens is that of its parent
		// "tracks".
		Intent start = new Intent(mMap, Explorer.class).putExtra(Explorer.FILE_FILTER, ".kml").putExtra(Explorer.FILE_PATH, dir.getPath());
		Explorer explorer = Robolectric.buildActivity(Explorer.class, start).setup().get();
		ListView list = explorer.getListView();
		assertEquals(2, list.getAdapter().getCount()); // ".." and the folder "old"
		// into "old" and back up before its rows are shown: its load is cancelled
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		idle();
		// Still the 2 rows of "tracks"; the cancelled load of "old" added none.
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void placemarkEditCreatesEditsAndRefusesLatitude95() {
		PlacemarkEdit edit = Robolectric.buildActivity(PlacemarkEdit.class).setup().get();
		((TextView) edit.findViewById(R.id.title)).setText("Cabin");
		((TextView) edit.findViewById(R.id.longitude)).setText("-71.2");
		((TextView) edit.findViewById(R.id.latitude)).setText("95");
		// Latitude 95 is out of range: a toast appears and the screen stays open.
		edit.findViewById(R.id.confirm).performClick();
		assertEquals(edit.getString(R.string.placemark_invalid_latitude), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		((TextView) edit.findViewById(R.id.latitude)).setText("46.8");
		edit.findViewById(R.id.confirm).performClick();
		// A new placemark returns its positive id as _id.
		long id = shadowOf(edit).getResultIntent().getLongExtra("_id", 0);
		assertTrue(id > 0);

		// edit it, choosing marker 3 in the markers list
		edit = Robolectric.buildActivity(PlacemarkEdit.class, new Intent(mMap, PlacemarkEdit.class).putExtra("_id", id)).setup().get();
		// Opened with _id, the screen loads the stored placemark.
		assertEquals("Cabin", ((TextView) edit.findViewById(R.id.title)).getText().toString());
		edit.findViewById(R.id.marker).performClick();
		Intent toMarkers = shadowOf(edit).getNextStartedActivityForResult().intent;
		// The markers list opens on the placemark's current flag, the default marker.
		assertEquals(MainMap.defaultMarker, toMarkers.getLongExtra("_id", 0));
		DialogMarkersList markers = Robolectric.buildActivity(DialogMarkersList.class, toMarkers).setup().get();
		tapRow(markers.getListView(), 3, R.id.marker_name);
		// The list's answer, marker 3, is passed back to the edit screen.
		shadowOf(edit).receiveResult(toMarkers, Activity.RESULT_OK, shadowOf(markers).getResultIntent());
		((TextView) edit.findViewById(R.id.body)).setText("By the lake");
		edit.findViewById(R.id.confirm).performClick();
		// Editing keeps the same id.
		assertEquals(id, shadowOf(edit).getResultIntent().getLongExtra("_id", 0));
		DataBase dataBase = new DataBase(mMap).open();
		Cursor row = dataBase.fetchPlacemark(id);
		assertEquals("By the lake", row.getString(Constants.COL_BODY));
		assertEquals(3, row.getInt(Constants.COL_FLAG));
		row.close();
		dataBase.close();
	}

	/**
	 * The horizontal scale of the image matrix, that is, the picture's current on-screen scale.
	 */
	private static float scale(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * One finger per x value, with ids 0, 1 and so on, all at y 100; the action must already carry
	 * any pointer index.
	 */
	private static MotionEvent touch(int action, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void viewImageShowsAFileZoomableAndAFlagsImage() throws Exception {
		File file = photo("view.jpg");
		DataBase dataBase = new DataBase(mMap).open();
		// A row whose path is the photo file, so View opens that file.
		long photo = dataBase.createImages(dataBase.byteDrawable(MainMap.hmImages.get(2)), "photo", "view.jpg", file.getPath());
		Bitmap wide = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		// A 40x20 icon with a flag that uses it, for viewing by flag.
		long icon = dataBase.createImages(BitmapUtils.getBitmapAsByteArray(wide), "wide", "wide.png", "wide.png");
		long flag = dataBase.createFlag("Wide", "wide", true, (int) icon);
		dataBase.close();
		ImagesList list = Robolectric.buildActivity(ImagesList.class).setup().visible().get();
		idle();

		contextMenu(list, photo, 0); // View
		Intent toView = shadowOf(list).getNextStartedActivity();
		assertEquals(file.getPath(), toView.getStringExtra("imageFilePath"));
		ViewImage view = Robolectric.buildActivity(ViewImage.class, toView).setup().get();
		// ViewImage shows the zoomable view in a dialog, so the test looks it up there.
		TouchImageView image = (TouchImageView) ShadowDialog.getLatestDialog().findViewById(R.id.touch_image_view);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// The 320x240 photo keeps its 4:3 shape: 4 x 240 = 3 x 320.
		assertEquals(4 * shown.getHeight(), 3 * shown.getWidth());
		float fitted = scale(image);
		// two fingers spread far apart zoom in, up to 5 times the fitted size
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150));
		// The second finger, pointer index 1, goes down 20 px to the right of the first.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 170));
		for (int step = 1; step <= 20; step++) {
			// Each step moves both fingers 40 px further out, so after 20 steps the span has grown
			// from 20 to 1620 px, far past the zoom cap.
			image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150 - 40 * step, 170 + 40 * step));
		}
		assertEquals(5 * fitted, scale(image), 0.01);
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150));
		// No move comes between down and up, so TouchImageView calls performClick.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150)); // a tap closes
		assertTrue(view.isFinishing());

		contextMenu(list, icon, 0);
		toView = shadowOf(list).getNextStartedActivity();
		// For a flag's image, View passes the flag id as "icon" and shows the picture at its own
		// 40x20 size.
		assertEquals((int) flag, toView.getIntExtra("icon", 0));
		view = Robolectric.buildActivity(ViewImage.class, toView).setup().get();
		ImageView shownIcon = (ImageView) view.findViewById(R.id.imageView1);
		assertEquals(40, shownIcon.getDrawable().getIntrinsicWidth());
		assertEquals(20, shownIcon.getDrawable().getIntrinsicHeight());
	}

	@Test
	public void browseThenBackLeavesThePageAsItWas() throws Exception {
		ImageImport importer = pick(new Intent(mMap, ImageImport.class), photo("first.jpg"));
		assertTrue(importer.findViewById(R.id.rotRight).isEnabled());
		importer.findViewById(R.id.browse).performClick();
		Intent browse = shadowOf(importer).getNextStartedActivityForResult().intent;
		// The cancelled browse sends no data.
		shadowOf(importer).receiveResult(browse, Activity.RESULT_CANCELED, null);
		idle();
		// the previous photo is not reopened
		assertEquals("", ((TextView) importer.findViewById(R.id.filename)).getText().toString());
		assertFalse(importer.findViewById(R.id.rotRight).isEnabled());
	}

	@Test
	public void aSharedPhotoGivesWayToOneBrowsedAfterIt() throws Exception {
		Uri shared = Uri.parse("content://gallery/photo/7");
		RoboCursor row = new RoboCursor();
		// The content resolver answers the shared URI with one row whose DATA column is the
		// photo's path.
		row.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
		row.setResults(new Object[][] {{photo("shared.jpg").getPath()}});
		shadowOf(mMap.getContentResolver()).setCursor(shared, row);
		ActivityController<ImageImport> controller = Robolectric.buildActivity(ImageImport.class,
				new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared)).setup();
		TextView name = controller.get().findViewById(R.id.filename);
		assertTrue(name.getText().toString().endsWith("/shared.jpg"));
		controller.get().findViewById(R.id.browse).performClick();
		Intent browse = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		// The browse result arrives while the screen is paused, as it does when returning from
		// Explorer.
		controller.pause();
		shadowOf(controller.get()).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra(Explorer.FILE_PATH, photo("later.jpg").getPath()));
		controller.resume();
		idle();
		// After resume the browsed photo is shown; the shared one from the intent does not come
		// back.
		assertTrue(name.getText().toString().endsWith("/later.jpg"));
	}

	@Test
	public void eachPhotoStartsUnrotated() throws Exception {
		ImagesList list = Robolectric.buildActivity(ImagesList.class).setup().get();
		list.findViewById(R.id.import_image).performClick();
		ImageImport importer = pick(shadowOf(list).getNextStartedActivityForResult().intent, photo("turned.jpg"));
		// The first photo is turned, then a second one is picked.
		importer.findViewById(R.id.rotRight).performClick();
		importer.findViewById(R.id.browse).performClick();
		Intent browse = shadowOf(importer).getNextStartedActivityForResult().intent;
		shadowOf(importer).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra(Explorer.FILE_PATH, photo("upright.jpg").getPath()));
		idle();
		importer.findViewById(R.id.bImport).performClick();
		click(DialogInterface.BUTTON_POSITIVE); // Import image
		int image = (int) shadowOf(importer).getResultIntent().getLongExtra("imageblob", 0);
		Bitmap icon = ((BitmapDrawable) MainMap.hmImages.get(image)).getBitmap();
		// The 320x240 photo's icon stays wider than tall, so the first photo's turn did not carry
		// over.
		assertTrue(icon.getWidth() > icon.getHeight());
	}

	@Test
	public void imageImportLeavesTheExportFormat() {
		Robolectric.buildActivity(ImageImport.class).setup().pause();
		// Export placemarks still opens on its own default, KMZ
		PlacemarksExport export = Robolectric.buildActivity(PlacemarksExport.class).setup().get();
		assertEquals(5, ((Spinner) export.findViewById(R.id.export_format)).getSelectedItemPosition());
	}

	@Test
	public void builtInImageRowShowsItsNameAndViewOpensItById() {
		shadowOf(mMap).clickMenuItem(MainMap.ACTIVITY_IMAGES);
		ImagesList list = Robolectric.buildActivity(ImagesList.class, shadowOf(mMap).getNextStartedActivityForResult().intent).setup().get();
		ListView rows = list.getListView();
		String red = mMap.getResources().getStringArray(R.array.marker_names)[0];
		// Built-in image 1 sits at position 7 and shows the first marker name.
		assertEquals(1, rows.getAdapter().getItemId(7));
		assertEquals(red, ((TextView) rows.getAdapter().getView(7, null, rows).findViewById(R.id.text1)).getText().toString());
		tapRow(rows, 1, R.id.text1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(red, shadowOf(dialog).getTitle().toString());
		// A built-in image's dialog hides Delete; its neutral button views the image by id.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility()); // no Delete
		click(DialogInterface.BUTTON_NEUTRAL); // View
		Intent toView = shadowOf(list).getNextStartedActivity();
		assertEquals(1, toView.getIntExtra("icon", 0));
		ViewImage view = Robolectric.buildActivity(ViewImage.class, toView).setup().get();
		assertNotNull(((ImageView) view.findViewById(R.id.imageView1)).getDrawable());
	}

	@Test
	public void myLocationSavesOnTheDefaultSetInImages() {
		ActivityController<MainMap> mapController = Robolectric.buildActivity(MainMap.class).setup();
		MainMap map = mapController.get();
		shadowOf(map).clickMenuItem(MainMap.ACTIVITY_IMAGES);
		ImagesList list = Robolectric.buildActivity(ImagesList.class, shadowOf(map).getNextStartedActivityForResult().intent)
				.setup().visible().get();
		idle();
		// Image 3 becomes the default; the map is paused and resumed after this change.
		contextMenu(list, 3, 2); // Set default
		mapController.pause().resume();

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.5);
		fix.setLongitude(-73.5);
		// A last known GPS fix at 45.5, -73.5 for My Location to use.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		shadowOf(map).clickMenuItem(MainMap.ACTIVITY_MY_LOCATION);
		Intent ask = shadowOf(map).getNextStartedActivityForResult().intent;
		DialogMyPlace place = Robolectric.buildActivity(DialogMyPlace.class, ask).setup().get();
		// Row 1 of the My Place dialog is Save.
		place.getListView().performItemClick(null, 1, 1); // Save
		shadowOf(map).receiveResult(ask, Activity.RESULT_OK, shadowOf(place).getResultIntent());
		DataBase dataBase = new DataBase(map).open();
		Cursor row = dataBase.fetchPlacemark(dataBase.fetchLatLongId("45.5", "-73.5"));
		assertEquals(3, row.getInt(Constants.COL_FLAG));
		row.close();
		dataBase.close();
	}

	@Test
	public void markerEditsNewImageShowsInTheMarkersListAndOnTheMap() {
		shadowOf(mMap).clickMenuItem(MainMap.ACTIVITY_MARKERS);
		MarkerList markers = Robolectric.buildActivity(MarkerList.class, shadowOf(mMap).getNextStartedActivityForResult().intent).setup().get();
		// Opens the edit screen for marker 4 from its row's button.
		tapRow(markers.getListView(), 4, R.id.text_button);
		MarkerEdit edit = Robolectric.buildActivity(MarkerEdit.class, shadowOf(markers).getNextStartedActivity()).setup().get();
		edit.findViewById(R.id.flag_image).performClick();
		Intent choose = shadowOf(edit).getNextStartedActivityForResult().intent;
		DialogImagesList images = Robolectric.buildActivity(DialogImagesList.class, choose).setup().get();
		// Picks built-in image 2 in the images dialog and passes the choice back.
		tapRow(images.getListView(), 2, R.id.display);
		shadowOf(edit).receiveResult(choose, Activity.RESULT_OK, shadowOf(images).getResultIntent());
		edit.findViewById(R.id.confirm).performClick();
		click(DialogInterface.BUTTON_POSITIVE); // OK
		assertTrue(edit.isFinishing());

		// The marker now draws with the very same drawable object as image 2, both on the map and
		// in its markers list row.
		assertSame(MainMap.hmImages.get(2), MainMap.findMarkerImage(4));
		shadowOf(mMap).clickMenuItem(MainMap.ACTIVITY_MARKERS);
		ListView rows = Robolectric.buildActivity(MarkerList.class, shadowOf(mMap).getNextStartedActivityForResult().intent)
				.setup().get().getListView();
		assertEquals(4, rows.getAdapter().getItemId(4));
		assertSame(MainMap.hmImages.get(2), ((ImageView) rows.getAdapter().getView(4, null, rows).findViewById(R.id.image1)).getDrawable());
	}
}
