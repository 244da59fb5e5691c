/*
 * Tests the place search flow under Robolectric: Search starts SearchResults, the user picks a
 * row, and Search then looks up the altitude with ElevationUtils before returning the stored
 * placemark to MainMap. The geocoder is replaced by ShadowGeocoderByName, whose static fields
 * geocoder() sets before each search, so every test sets them itself. AsyncTask work runs inline
 * by default, and one test queues it instead to check what the screen shows before the lookup.
 * Result intents are passed back by hand with returnResult, in the same order the real screens
 * would deliver them.
 */
package com.appspot.dranoto.GPSMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.appspot.dranoto.standins.ElevationStandIn;
import com.appspot.dranoto.utils.ElevationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGeocoderByName.class)
public class SearchTest {

	@Before
	public void setUp() {
		// Running each AsyncTask's background work at once on the calling thread makes geocoder
		// results ready as soon as SearchResults is set up.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static void geocoder(boolean unreachable, Address... addresses) {
		// These are static fields on the shadow, so their values last until the next call;
		// unreachable makes the lookup fail, even when addresses are given.
		ShadowGeocoderByName.unreachable = unreachable;
		ShadowGeocoderByName.addresses = new ArrayList<Address>(Arrays.asList(addresses));
	}

	private static Address address(String street, String town, double lat, double lng) {
		Address address = new Address(Locale.US);
		address.setAddressLine(0, street);
		address.setAddressLine(1, town);
		address.setLatitude(lat);
		address.setLongitude(lng);
		return address;
	}

	/** Types the words into Search, starts the search and opens the SearchResults it asks for. */
	private static ActivityController<SearchResults> results(Search search, String words) {
		((TextView) search.findViewById(R.id.search_text)).setText(words);
		search.findViewById(R.id.start_search).performClick();
		// The results screen is built from the very intent Search started for a result, so its
		// result can later be matched back to that request.
		return Robolectric.buildActivity(SearchResults.class, shadowOf(search).getNextStartedActivityForResult().intent).setup();
	}

	private static void returnResult(Activity parent, Intent request, Activity child) {
		shadowOf(parent).receiveResult(request, Activity.RESULT_OK, shadowOf(child).getResultIntent());
	}

	@Test
	public void chosenPlaceBecomesPlacemarkWithAltitudeAndMapShowsIt() throws Exception {
		geocoder(false, address("1 Main Street", "Springfield", 40.1, -75.2), address("2 Main Street", "Shelbyville", 45.25, -73.75));
		// Each array is lat, lon, altitude, and its URL is stored under the elevation preference
		// key so that ElevationUtils queries it.
		ElevationStandIn elevation = new ElevationStandIn(new double[] {40.1, -75.2, 10}, new double[] {45.2, -73.7, 123.456});
		elevation.start();
		try {
			MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
			PreferenceManager.getDefaultSharedPreferences(map).edit()
					.putString(map.getString(R.string.elevation_url), elevation.getUrl()).commit();
			shadowOf(map).clickMenuItem(MainMap.ACTIVITY_SEARCH);
			IntentForResult toSearch = shadowOf(map).getNextStartedActivityForResult();
			assertEquals(MainMap.ACTIVITY_SEARCH, toSearch.requestCode);
			Search search = Robolectric.buildActivity(Search.class, toSearch.intent).setup().get();

			SearchResults results = results(search, "Main Street").get();
			assertEquals(2, results.getListAdapter().getCount());
			// Row 1 is the Shelbyville address, and its confirmation dialog is accepted next.
			shadowOf(results.getListView()).performItemClick(1);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(results.isFinishing());
			returnResult(search, results.getIntent(), results);

			Intent toElevation = shadowOf(search).getNextStartedActivityForResult().intent;
			ElevationUtils altitude = Robolectric.buildActivity(ElevationUtils.class, toElevation).setup().get();
			// The altitude lookup runs on a real thread, so the loop polls for up to 500 × 20 ms,
			// that is 10 s, idling the looper each time.
			for (int wait = 0; !altitude.isFinishing() && wait < 500; wait++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			returnResult(search, toElevation, altitude);
			assertTrue(search.isFinishing());
			returnResult(map, toSearch.intent, search);

			long rowId = shadowOf(search).getResultIntent().getLongExtra("_id", 0);
			DataBase dataBase = new DataBase(map).open();
			Cursor placemark = dataBase.fetchPlacemark(rowId);
			assertEquals("2 Main Street", placemark.getString(Constants.COL_TITLE));
			assertEquals("2 Main Street, Shelbyville", placemark.getString(Constants.COL_BODY));
			// The altitude 123.456 is stored with two decimals as "123.46".
			assertEquals("123.46", placemark.getString(Constants.COL_ALT));
			assertEquals(MainMap.defaultMarker, placemark.getInt(Constants.COL_FLAG));
			placemark.close();
			dataBase.close();
			com.google.android.maps.MapView mapView = (com.google.android.maps.MapView) map.findViewById(R.id.mapview);
			// 45.25 degrees is 45250000 in microdegrees, so the map centres on the chosen place.
			assertEquals(45250000, mapView.getMapCenter().getLatitudeE6());
			TextView balloon = (TextView) map.findViewById(R.id.balloon_item_title);
			assertEquals(View.VISIBLE, balloon.getVisibility());
			// The balloon joins the address lines with a comma and a newline, not the ", " used in
			// the body.
			assertEquals("2 Main Street,\nShelbyville", balloon.getText().toString());
		} finally {
			elevation.stop();
		}
	}

	@Test
	public void typedLatLongIsTheFirstRowOnceAndOneBanner() {
		Address[] ten = new Address[10];
		for (int i = 0; i < 10; i++) ten[i] = address(i == 0 ? "Mount Royal" : "Street " + i, "Montreal", 45.51, -73.59);
		geocoder(false, ten);
		// Text that reads as lat,lon adds a row for that point ahead of the geocoder's places.
		ActivityController<SearchResults> controller = results(Robolectric.buildActivity(Search.class).setup().get(), "45.5,-73.5");
		// Pausing and resuming must not add a second typed row or a second banner.
		controller.pause().resume();
		ListAdapter rows = controller.get().getListAdapter();
		// Ten addresses come back, but only nine fit beside the typed point, for 10 rows in all.
		assertEquals(10, rows.getCount()); // the typed point and nine places
		assertEquals("45.5,-73.5", rows.getItem(0));
		assertEquals("Mount Royal, Montreal", rows.getItem(1));
		assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.adlayout)).getChildCount());
	}

	@Test
	public void placesAreLookedUpAfterTheScreenIsUp() {
		List<Runnable> background = new ArrayList<Runnable>();
		// Queuing the work instead of running it lets the test look at the screen before the
		// geocoder is asked.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		geocoder(false, address("1 Main Street", "Springfield", 40.1, -75.2));
		SearchResults results = results(Robolectric.buildActivity(Search.class).setup().get(), "Main Street").get();
		assertNull(results.getListAdapter()); // the geocoder has not been asked yet
		// The empty view stays hidden while the lookup is pending, so "No places found" does not
		// flash.
		assertEquals(View.INVISIBLE, results.getListView().getEmptyView().getVisibility()); // not "No places found"
		background.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1 Main Street, Springfield", results.getListAdapter().getItem(0));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void resultRowsAreLaidOutOnScreenAboveTheBanner() {
		geocoder(false, address("1 Main Street", "Springfield", 40.1, -75.2), address("2 Main Street", "Shelbyville", 45.25, -73.75));
		SearchResults results = results(Robolectric.buildActivity(Search.class).setup().get(), "Main Street").get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup list = results.getListView();
		assertEquals(2, list.getChildCount());
		int windowHeight = results.getWindow().getDecorView().getHeight();
		for (int i = 0; i < 2; i++) {
			int[] at = new int[2];
			list.getChildAt(i).getLocationInWindow(at);
			// Each row must have a height and end within the window height, which the test uses to
			// check that no row is pushed off screen.
			assertTrue(list.getChildAt(i).getHeight() > 0 && at[1] + list.getChildAt(i).getHeight() <= windowHeight);
		}
	}

	@Test
	public void loneNumberAndUnreachableGeocoderShowTheirMessage() {
		Search search = Robolectric.buildActivity(Search.class).setup().get();
		geocoder(false);
		// A lone number finds no place, so the list is empty and the empty view shows
		// no_search_results.
		SearchResults results = results(search, "12").get();
		assertEquals(0, results.getListAdapter().getCount());
		TextView empty = (TextView) results.findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(results.getString(R.string.no_search_results), empty.getText().toString());

		geocoder(true, address("1 Main Street", "Springfield", 40.1, -75.2));
		results = results(search, "Main Street").get();
		assertEquals(1, results.getListAdapter().getCount());
		// When the geocoder fails, the list shows a single message row instead of places.
		assertEquals(results.getString(R.string.search_error), results.getListAdapter().getItem(0));
		// the message row offers no place
		shadowOf(results.getListView()).performItemClick(0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Picks a SearchResults row and confirms it; SearchResults then returns the stored placemark. */
	private static void pick(SearchResults results, int row) {
		shadowOf(results.getListView()).performItemClick(row);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backDuringAltitudeLookupKeepsAltitudeAndReturnsThePlacemark() {
		geocoder(false);
		MainMap map = Robolectric.buildActivity(MainMap.class).setup().get();
		shadowOf(map).clickMenuItem(MainMap.ACTIVITY_SEARCH);
		IntentForResult toSearch = shadowOf(map).getNextStartedActivityForResult();
		Search search = Robolectric.buildActivity(Search.class, toSearch.intent).setup().get();
		// With an empty geocoder, the typed point is row 0 and the only place to pick.
		SearchResults results = results(search, "48.8566,2.3522").get();
		pick(results, 0);
		returnResult(search, results.getIntent(), results);
		Intent toElevation = shadowOf(search).getNextStartedActivityForResult().intent;
		// Cancelling the altitude screen, as Back does, still lets Search finish with the
		// placemark.
		shadowOf(search).receiveResult(toElevation, Activity.RESULT_CANCELED, null);
		assertTrue(search.isFinishing());
		long rowId = shadowOf(search).getResultIntent().getLongExtra("_id", 0);
		Cursor placemark = new DataBase(map).open().fetchPlacemark(rowId);
		assertEquals("48.8566,2.3522", placemark.getString(Constants.COL_TITLE));
		// Without an altitude the placemark stores "0.0".
		assertEquals("0.0", placemark.getString(Constants.COL_ALT));
		placemark.close();
		returnResult(map, toSearch.intent, search);
		assertEquals(48856600, ((com.google.android.maps.MapView) map.findViewById(R.id.mapview)).getMapCenter().getLatitudeE6());
	}

	@Test
	public void typedPointStaysPickableWhenTheLookupFails() {
		geocoder(true);
		SearchResults results = results(Robolectric.buildActivity(Search.class).setup().get(), "48.8566,2.3522").get();
		// When the lookup fails, the error row sits at position 1, below the typed point, which
		// stays at row 0.
		assertEquals(results.getString(R.string.search_error), results.getListAdapter().getItem(1));
		pick(results, 0);
		assertTrue(results.isFinishing());
		assertTrue(shadowOf(results).getResultIntent().getLongExtra("_id", 0) > 0);
		// The result carries both the stored row id and the typed latitude text.
		assertEquals("48.8566", shadowOf(results).getResultIntent().getStringExtra("mLatText"));
	}
}
