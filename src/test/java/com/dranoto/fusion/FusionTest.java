package com.dranoto.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.appspot.dranoto.GPSMap.Constants;
import com.appspot.dranoto.GPSMap.DataBase;
import com.appspot.dranoto.GPSMap.MainMap;
import com.appspot.dranoto.GPSMap.R;
import com.appspot.dranoto.standins.FusionTablesStandIn;
import com.appspot.dranoto.standins.SignInStandIn;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FusionTest {
	private final SignInStandIn mSignIn = new SignInStandIn();
	private final FusionTablesStandIn mFusion = new FusionTablesStandIn(mSignIn);
	/**
	 * Saved so that stopStandIns can restore the JVM-wide default; otherwise the recording
	 * selector would stay in place after the test.
	 */
	private final ProxySelector mProxySelector = ProxySelector.getDefault();
	/** Addresses the UI thread connected to; a device refuses such calls. */
	private final List<URI> mUiConnections = Collections.synchronizedList(new ArrayList<URI>());

	@Before
	public void startStandIns() throws Exception {
		mSignIn.start();
		mFusion.start();
		// Each AsyncTask's background work runs at once on the thread that hands it over, the UI
		// thread here, so a click's whole network round trip is done before the next line;
		// networkCallsRunOffTheUiThread replaces this executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("fusion_tables_url", mFusion.getUrl() + "/tables")
				.putString("fusion_query_url", mFusion.getUrl() + "/query?sql=")
				.putString("fusion_token_url", mSignIn.getUrl()).commit();
		// Every connection asks for a proxy on the thread that opens it.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				// This records connections made while the main looper's thread is current; only
				// networkCallsRunOffTheUiThread asserts that the list stays empty.
				if (Looper.getMainLooper().isCurrentThread()) mUiConnections.add(uri);
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@After
	public void stopStandIns() {
		mFusion.stop();
		mSignIn.stop();
		ProxySelector.setDefault(mProxySelector);
	}

	@Test
	public void authorizeListImportAndDeleteTables() {
		Robolectric.buildActivity(MainMap.class).setup();
		ActivityController<FusionList> controller = Robolectric.buildActivity(FusionList.class).setup();
		FusionList list = controller.get();
		// The first activity that FusionList starts is FusionHelp.
		assertEquals(FusionHelp.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// without a token it offers to authorize
		lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowActivity.IntentForResult authorize = shadowOf(list).getNextStartedActivityForResult();
		ActivityController<FusionCredentialsActivity> credentials = Robolectric.buildActivity(
				FusionCredentialsActivity.class, authorize.intent).setup();
		redirect(credentials.get(), "http://localhost/?code=4/first");
		// The token is already stored when the redirect finishes, before the credentials activity
		// returns to the list.
		assertTrue(FusionApi.existsFusionToken(list));
		// Back calls finish(), which hands the result set by then to the list
		credentials.get().finish();
		int resultCode = shadowOf(credentials.get()).getResultCode();
		assertEquals(Activity.RESULT_OK, resultCode);
		// Robolectric does not deliver the result on its own, so the result code is handed to the
		// list by hand; pausing and resuming the list makes it load the tables, and idle() runs
		// what that load posted to the main looper.
		credentials.pause();
		shadowOf(list).receiveResult(authorize.intent, resultCode, null);
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getListAdapter().getCount());

		String cafes = create(list, "CREATE TABLE 'Cafes' (title: STRING, latitude: NUMBER, longitude: NUMBER, marker: NUMBER)");
		FusionApi.performGetCall(list, "INSERT INTO " + cafes + " (title, latitude, longitude, marker) VALUES ('Cafe, A', 45.5, -73.5, 3)");
		FusionApi.performGetCall(list, "INSERT INTO " + cafes + " (title, latitude, longitude, marker) VALUES ('Cafe B', 45.5, -73.5, 3)");
		FusionApi.performGetCall(list, "INSERT INTO " + cafes + " (title, latitude, longitude, marker) VALUES ('Cafe C', 48.85, 2.35, 0)");
		create(list, "CREATE TABLE 'Parks' (title: STRING, latitude: NUMBER, longitude: NUMBER)");
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals("Parks", ((FusionTable) list.getListAdapter().getItem(1)).name);

		list.getListView().performItemClick(null, 0, 0);
		shadowOf(lastDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Three rows give 2 imported and 1 duplicate: Cafe B matches Cafe, A on position and
		// marker, so only Cafe, A and Cafe C reach the database.
		assertEquals("Imported 2, duplicates 1 and rejected 0 placemarks", shadowOf(lastDialog()).getMessage().toString());
		DataBase dataBase = new DataBase(list).open();
		Cursor placemarks = dataBase.fetchAllPlacemarks();
		assertEquals(2, placemarks.getCount());
		placemarks.moveToFirst();
		assertEquals("Cafe, A", placemarks.getString(Constants.COL_TITLE));
		assertEquals(3, placemarks.getInt(Constants.COL_FLAG));
		placemarks.moveToNext();
		// Cafe C's marker 0 comes back as MainMap.defaultMarker, while marker 3 was kept as given.
		assertEquals(MainMap.defaultMarker, placemarks.getInt(Constants.COL_FLAG));
		placemarks.close();
		dataBase.close();

		// The second option on Parks, confirmed with the positive button, drops the table; the
		// adapter count and the service's own listing both show only Cafes left.
		list.getListView().performItemClick(null, 1, 1);
		shadowOf(lastDialog()).clickOnItem(1);
		lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getListAdapter().getCount());
		String left = FusionApi.showFusionTables(list);
		assertTrue(left.contains("Cafes"));
		assertFalse(left.contains("Parks"));
	}

	@Test
	public void networkCallsRunOffTheUiThread() {
		// Each AsyncTask's background work now runs on a new thread that is joined before
		// returning, so any request the app makes from the UI thread ends up in mUiConnections.
		ShadowPausedAsyncTask.overrideExecutor(FusionTest::inBackground);
		Robolectric.buildActivity(MainMap.class).setup();
		ActivityController<FusionCredentialsActivity> credentials = Robolectric.buildActivity(FusionCredentialsActivity.class).setup();
		redirect(credentials.get(), "http://localhost/?code=4/third");
		credentials.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("available", ((TextView) credentials.get().findViewById(R.id.response_code)).getText().toString());
		// The test's own setup calls also go through inBackground, so they are not recorded as
		// UI-thread connections.
		inBackground(() -> FusionApi.performGetCall(credentials.get(), "INSERT INTO " + create(credentials.get(),
				"CREATE TABLE 'Cafes' (title: STRING, latitude: NUMBER, longitude: NUMBER)") + " (title, latitude, longitude) VALUES ('Cafe D', 40.4, -3.7)"));

		FusionList list = Robolectric.buildActivity(FusionList.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getListAdapter().getCount());
		list.getListView().performItemClick(null, 0, 0);
		shadowOf(lastDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Imported 1, duplicates 0 and rejected 0 placemarks", shadowOf(lastDialog()).getMessage().toString());
		assertEquals(Collections.emptyList(), mUiConnections);

		// a table deleted elsewhere meanwhile imports nothing
		inBackground(() -> FusionApi.dropFusionTable(list, ((FusionTable) list.getListAdapter().getItem(0)).id));
		list.getListView().performItemClick(null, 0, 0);
		shadowOf(lastDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Imported 0, duplicates 0 and rejected 0 placemarks", shadowOf(lastDialog()).getMessage().toString());
	}

	@Test
	public void errorRedirectClearsTheCredentials() {
		ActivityController<FusionCredentialsActivity> credentials = Robolectric.buildActivity(FusionCredentialsActivity.class).setup();
		TextView status = (TextView) credentials.get().findViewById(R.id.response_code);
		redirect(credentials.get(), "http://localhost/?code=4/second");
		credentials.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("available", status.getText().toString());

		// An error redirect carries no code; the stored token is cleared at once, and on resume
		// the status shows unavailable on red.
		redirect(credentials.get(), "http://localhost/?error=access_denied");
		assertFalse(FusionApi.existsFusionToken(credentials.get()));
		credentials.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("unavailable", status.getText().toString());
		assertEquals(Color.RED, ((ColorDrawable) status.getBackground()).getColor());
	}

	/** Authorize, then play the browser: the sign-in page redirects to url. */
	public static void redirect(FusionCredentialsActivity credentials, String url) {
		// The launch button starts FusionTokenActivity; only create() is run on it, and the test
		// then drives its web view client by hand.
		credentials.findViewById(R.id.btn_launch_oauth).performClick();
		Intent intent = shadowOf(credentials).getNextStartedActivity();
		FusionTokenActivity token = Robolectric.buildActivity(FusionTokenActivity.class, intent).create().get();
		// Calling onPageFinished with the redirect address plays the browser arriving there; the
		// token activity reads the outcome from that address.
		shadowOf(token.webview).getWebViewClient().onPageFinished(token.webview, url);
		// idle() runs the work the page callback queued on the main looper before the test checks
		// the finish.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(token.isFinishing());
	}

	/** Runs r on a thread of its own and waits for it, as an AsyncTask's background work. */
	private static void inBackground(Runnable r) {
		Thread thread = new Thread(r);
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			// An interrupt fails the test instead of returning before the work is done.
			throw new AssertionError(e);
		}
	}

	/** Creates a table in the stand-in with the stored token and returns its id. */
	private static String create(Context context, String sql) {
		// The CREATE reply is a sqlresponse whose first row's first cell is the table id, so
		// {"rows":[["ft1"]]} gives ft1.
		return JsonParser.parseString(FusionApi.performGetCall(context, sql)).getAsJsonObject()
				.getAsJsonArray("rows").get(0).getAsJsonArray().get(0).getAsString();
	}

	private static AlertDialog lastDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// ProgressDialog extends AlertDialog and may sit on top, so the loop skips progress
		// dialogs from the newest backwards; if no other dialog is shown, get(-1) throws.
		int i = shown.size() - 1;
		while (shown.get(i) instanceof ProgressDialog) i--;
		return (AlertDialog) shown.get(i);
	}
}
