/*
 * Shows the stored GPS tracks in a list and hands the chosen action back to the screen that
 * started it. Rows come from the content provider through TrackCursorAdapter. Its ViewHolder sends
 * taps on a row's swatch, title or date into dialogOnTap, and list clicks and context-menu picks
 * go there too. dialogOnTap opens DialogTracks, whose reply in onActivityResult picks recolor,
 * delete, edit, graph, tour or a show/hide mode. Start, stop and show actions finish with a result
 * Intent carrying MenuAction 2, the track id, a color and the recording flag. mRow and iColor are
 * shared between the tap handler and the result handler, so dialogOnTap must run before a
 * DialogTracks result arrives.
 */
package com.appspot.dranoto.GPSMap;

import afzkl.development.mColorPicker.ColorPickerDialog;
import afzkl.development.mColorPicker.ColorPickerView;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.appspot.dranoto.providers.ContentProviderDatabase;
import com.appspot.dranoto.providers.Track;
import com.appspot.dranoto.providers.TrackPoint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TracksList extends ListActivity {

	/**
	 * Request codes for child activities; onActivityResult acts only on ACTIVITY_DIALOG_TRACKS,
	 * and every other code just falls through to the list reload.
	 */
	private static final int ACTIVITY_EDIT = 1;
	private static final int ACTIVITY_DIALOG_TRACKS = 2;
	private static final int ACTIVITY_FILTER = 5;
	/**
	 * Menu item ids are offsets from MENU, so delete-all is 18 and export is 17, apart from the
	 * request code 5 that onMenuItemSelected also matches.
	 */
	private static final int MENU = 10;
	private static final int DELETE_ALL_ID = MENU + 8;
	private static final int EXPORT_TRACKS = MENU + 7;

	protected static final int FILTER_ACTIVITY = 100;

	private DataBase dataBase;

	/**
	 * Static, so every instance shares it; each onCreate reassigns it from getInstance.
	 */
	private static ContentProviderDatabase contentDb;

	private Context mContext;

	private boolean DEBUG = false;
	/**
	 * Set only by isGPSEnabled, so the button's click handler sees the result of the last check
	 * made in onResume.
	 */
	private boolean haveGPS = false;

	/**
	 * Mirrors the boolean pref keyed by R.string.track; start and stop write it back before
	 * finishing.
	 */
	private boolean trackRecording = false;

	private SharedPreferences mPrefs;
	private int FLAG_DEFAULT = 5;
	private String mTitle;
	private String mColor;
	private String mStart;
	private String mStop;
	private int mDisplay;
	private Drawable mDrawable;

	/**
	 * Id of the track the last tap or context pick selected; 0 until one is chosen, and 0 also
	 * means a new track in startRecordingTrack.
	 */
	private Long mRow = 0l;
	private String mSortField = "_id";
	private int totalTracks = 0;
	private int selectedTracks = 0;
	private Button trackButton;
	InputMethodManager imm;

	/**
	 * prefSort is an index fed to setSortField; prefDir holds the sort direction string.
	 */
	private int prefSort = 0;
	private String prefDir = "DESC";

	/**
	 * Holds either the tapped track's ARGB color or one of the negative sentinels that
	 * onActivityResult sets before showTrack.
	 */
	private int iColor = Color.RED;
	private ColorPickerDialog dialogColor;
	private ColorPickerView.OnColorChangedListener colorChangedListener;

	/**
	 * From HONEYCOMB_MR2 up, cursors are not handed to the activity, so it never requeries or
	 * closes them across lifecycle changes; callers close their own or leave them to the adapter.
	 */
	@Override
	public void startManagingCursor(Cursor c) {
		// Disabled calling deprecated API methods on Tablets
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			super.startManagingCursor(c);
		}
	}

	/**
	 * Runs on every onResume, so pref edits made elsewhere take effect on return; setSortField
	 * keeps mSortField in step with the stored index.
	 */
	private void getPrefs() {
		// Get the xml/preferences.xml preferences
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		DEBUG = mPrefs.getBoolean(getString(R.string.debug), false);
		FLAG_DEFAULT = mPrefs.getInt(getString(R.string.flag_default), FLAG_DEFAULT);

		prefSort = mPrefs.getInt(getResources().getString(R.string.track_sort_field), prefSort);
		setSortField(prefSort);
		prefDir = mPrefs.getString(getResources().getString(R.string.track_sort_dir), "DESC");
	}

	/**
	 * Writes the sort index and direction synchronously with commit, and recomputes mSortField
	 * from the same index.
	 */
	private void setPrefs() {
		// Save the sort preferences
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor myEditor = mPrefs.edit();
		myEditor.putInt(getString(R.string.track_sort_field), prefSort);
		myEditor.putString(getString(R.string.track_sort_dir), prefDir);
		setSortField(prefSort);
		myEditor.commit();
	}

	/**
	 * Any failure from the provider is swallowed, leaving the previous counts, which start at 0.
	 */
	public void calcTracks() {
		try {
			totalTracks = contentDb.totalTracks(getContentResolver());
			selectedTracks = contentDb.selectedTracks(getContentResolver());
		} catch (Exception e) {
		}
	}

	/**
	 * Called when the activity is first created. This is where you should do
	 * all of your normal static set up: create views, bind data to lists, and
	 * so on.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.tracks));

		// The window feature must be requested before setContentView, or Android throws when it is
		// requested afterwards.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.track_list);
		getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, getResources().getDrawable(R.drawable.status_tracks));

		// The base context is kept for prefs and intents built inside listeners, where this refers
		// to the listener.
		mContext = getBaseContext();

		contentDb = ContentProviderDatabase.getInstance();

		trackButton = (Button) findViewById(R.id.track_button);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// A running location service means stop; otherwise a GPS provider means start; with
		// neither, the location settings screen opens so the user can turn GPS on.
		trackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isLocationServiceRunning()) {
					// stopRecordingTrack acts only when trackRecording is set, which onResume
					// derives from the pref and the start intent.
					stopRecordingTrack();
				} else {
					if (haveGPS) {
						startRecordingTrack();
					} else {
						Intent locIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(locIntent);
					}
				}
			}
		});

		dataBase = new DataBase(this);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Each color change is written to the track_color pref at once, not only on confirm.
		colorChangedListener = new ColorPickerView.OnColorChangedListener() {
			public void onColorChanged(int color) {
				iColor = color;
				SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				SharedPreferences.Editor mE = mPrefs.edit();
				mE.putInt(getString(R.string.track_color), iColor);
				mE.commit();
			}
		};
	}

	/**
	 * The picker opens on the saved track color. iColor is the fallback when none is saved. On Ok,
	 * the color is saved as the default and applied to the track tapped when the picker opened;
	 * onResume may reset mRow from the start intent meanwhile.
	 */
	private void dialogColorDisplay() {
		final long rowId = mRow;
		dialogColor = new ColorPickerDialog(this, mPrefs.getInt(getString(R.string.track_color), iColor));
		// With the alpha slider shown, the saved int keeps the chosen alpha in its top byte.
		dialogColor.setAlphaSliderVisible(true);
		dialogColor.setButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// store the color selected by the user
				SharedPreferences.Editor mPrefsEditor = mPrefs.edit();
				iColor = dialogColor.getColor();
				mPrefsEditor.putInt(getString(R.string.track_color), iColor);
				mPrefsEditor.commit();

				// An SQLException is printed only in debug mode, and the list reloads only after
				// the update succeeds.
				try {
					contentDb.updateTrackColor(getContentResolver(), iColor, rowId);
					loadList();
				} catch (SQLException e) {
					if (DEBUG) e.printStackTrace();
				}
			}
		});
		dialogColor.show();
	}

	/**
	 * Reports the current mRow with recording false and show_track true, then closes this screen
	 * so the caller can act on the result.
	 */
	private void stopRecordingTrack() {
		if (trackRecording) {
			trackRecording = false;
			SharedPreferences.Editor myEditor = mPrefs.edit();
			myEditor.putBoolean(mContext.getString(R.string.track), trackRecording);
			myEditor.commit();
			Intent i = new Intent();
			i.putExtra("MenuAction", 2);
			i.putExtra("_id", mRow);
			i.putExtra(getString(R.string.track_color), iColor);
			i.putExtra(getString(R.string.track), false); // Track is recording
															// yes/no
			i.putExtra(getString(R.string.show_track), true);

			setResult(RESULT_OK, i);
			finish();
		}
	}

	/**
	 * The pref is set to true before finishing, so a later onResume without intent extras still
	 * reads the recording state.
	 */
	private void startRecordingTrack() {
		trackRecording = true;
		SharedPreferences.Editor myEditor = mPrefs.edit();
		myEditor.putBoolean(mContext.getString(R.string.track), trackRecording);
		myEditor.commit();
		Intent i = new Intent();
		i.putExtra("MenuAction", 2);
		i.putExtra("_id", 0l); // 0 = new track
		i.putExtra(getString(R.string.track_color), iColor);
		i.putExtra(getString(R.string.track), true); // Track is recording
														// yes/no
		i.putExtra(getString(R.string.show_track), true);

		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Maps a stored index to a column name, for example 3 gives latitude; any value outside 0 to 5
	 * falls back to date_time.
	 */
	private void setSortField(Integer id) {

		switch (id) {
		case 0: // sort by date/time
			mSortField = "date_time";
			break;
		case 1: // sort by title
			mSortField = "title";
			break;
		case 2: // sort by description
			mSortField = "body";
			break;
		case 3: // sort by latitude
			mSortField = "latitude";
			break;
		case 4: // sort by longitude
			mSortField = "longitude";
			break;
		case 5: // sort by flag
			mSortField = "flag";
			break;
		default: // default is date/time
			mSortField = "date_time";
			break;
		}
	}

	@Override
	protected void onPause() {
		if (DEBUG) Log.d("TracksList", "Activity onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (DEBUG) Log.d("TracksList", "Activity onPause");
		super.onResume();
		// Prefs are reloaded first so DEBUG and the sort field are current before the intent is
		// read.
		getPrefs();
		Intent startIntent = getIntent();
		// The caller may pass the track id and recording state. Without them, mRow keeps its
		// current value and trackRecording comes from pref track.
		if (startIntent.hasExtra("_id")) {
			mRow = startIntent.getLongExtra("_id", 0);
		}
		trackRecording = mPrefs.getBoolean(getString(R.string.track), false);
		if (startIntent.hasExtra(getString(R.string.track))) {
			// The isLocationServiceRunning default is used only when the extra holds a non-boolean
			// value, but the service scan runs every time.
			trackRecording = startIntent.getBooleanExtra(getString(R.string.track), isLocationServiceRunning());
		}

		// isGPSEnabled also sets the label and haveGPS itself; when the service is running it is
		// not called, so haveGPS keeps its earlier value.
		if (!trackRecording) {
			if (isGPSEnabled()) {
				trackButton.setText(getString(R.string.start_recording));
			} else {
				trackButton.setText(R.string.enable_gps);
			}
		} else {
			if (isLocationServiceRunning()) {
				trackButton.setText(getString(R.string.stop_recording));
			} else {
				if (isGPSEnabled()) {
					trackButton.setText(getString(R.string.start_recording));
				} else {
					trackButton.setText(R.string.enable_gps);
				}
			}
		}

		populateFields();
	}

	/**
	 * Populate the track list
	 */
	private void populateFields() {
		loadList();
		registerForContextMenu(getListView());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, DELETE_ALL_ID, 0, R.string.menu_delete_all_tracks);
		menu.add(0, EXPORT_TRACKS, 0, R.string.export_tracks);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case DELETE_ALL_ID:
			confirmDeleteAll();
			break;
		case EXPORT_TRACKS:
			exportTracks();
			break;
		case ACTIVITY_FILTER:
			filterPlacemarks();
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private void exportTracks() {
		Intent trackIntent = new Intent(mContext, TracksExport.class);
		startActivity(trackIntent);
	}

	private void filterPlacemarks() {
		Intent filterIntent = new Intent(mContext, PlacemarksFilter.class);
		startActivityForResult(filterIntent, ACTIVITY_FILTER);
	}

	/**
	 * The parameter shadows the field, so the delete button removes the id captured when the
	 * dialog was built. Cancel only closes the dialog.
	 */
	private void confirmDelete(final long mRow) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.menu_delete_track));
		String dMessage = getResources().getString(R.string.menu_delete_track_confirm);
		alertDialog.setMessage(dMessage);
		alertDialog.setButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteTrack(mRow);
			}
		});
		alertDialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog.show();
	}

	private void confirmDeleteAll() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.menu_delete_all_tracks));
		String dMessage = getResources().getString(R.string.menu_delete_all_tracks_confirm);
		alertDialog.setMessage(dMessage);
		alertDialog.setIcon(R.drawable.app_icon);
		alertDialog.setButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteAllTracks();
			}
		});
		alertDialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog.show();
	}

	/**
	 * Null selection and arguments pass no filter to the provider; tracks go first, then their
	 * points, then the list is rebuilt.
	 */
	private void deleteAllTracks() {
		// Removes all tracks and trackpoints
		getContentResolver().delete(Track.Tracks.CONTENT_URI, null, null);
		getContentResolver().delete(TrackPoint.TrackPoints.CONTENT_URI, null, null);
		loadList();
	}

	/**
	 * The id is bound as a selection argument; points are matched on their track_id column, not
	 * _id.
	 */
	private void deleteTrack(long track_id) {
		// Removes the track and trackpoints associated with track_id
		getContentResolver().delete(Track.Tracks.CONTENT_URI, "_id=?",
				new String[] { String.valueOf(track_id) });
		getContentResolver().delete(TrackPoint.TrackPoints.CONTENT_URI, "track_id=?",
				new String[] { String.valueOf(track_id) });
		loadList();

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the row id the cursor adapter takes from the _id column.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		mRow = info.id;
		dialogOnTap(mRow);
		return super.onContextItemSelected(item);
	}

	/**
	 * Its result comes back under ACTIVITY_EDIT, which only triggers the list reload in
	 * onActivityResult.
	 */
	private void editTrack(Long id) {
		Intent i = new Intent(this, TrackDetails.class);
		i.putExtra("_id", id);

		startActivityForResult(i, ACTIVITY_EDIT);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		mRow = id;
		dialogOnTap(mRow);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		case ACTIVITY_DIALOG_TRACKS: {
			getResources();
			if (resultCode == RESULT_OK) {
				// The chosen DialogTracks menu index; -1 when the extra is absent, which does
				// nothing.
				int itemTrack = intent.getIntExtra("DialogRouteMenu", -1);
				switch (itemTrack) {
				case -1:
					break;
				case 0:
					// changeColor relies on iColor holding the tapped track's color from
					// dialogOnTap.
					changeColor();
					break;
				case 1:
					confirmDelete(mRow);
					break;
				case 2:
					editTrack(mRow);
					break;
				case 3:
					// The title and color come from dialogOnTap's read of the same track.
					Intent graphIntent = new Intent(getBaseContext(), TracksGraphBuilder.class);
					graphIntent.putExtra("_id", mRow);
					graphIntent.putExtra("title", mTitle);
					graphIntent.putExtra("color", iColor);
					startActivity(graphIntent);
					break;
				case 4:
					Intent tourIntent = new Intent(getBaseContext(), TracksToEarth.class);
					tourIntent.putExtra("_id", mRow);
					startActivity(tourIntent);
					break;
				case 5: // Show all tracks
					// Sentinel colors in the result: -2 shows all tracks, -1 shows this track only
					// and -3 hides this track only. Show this track sends the color without its
					// alpha, which is never negative, so it can never collide with these codes.
					iColor = -2;
					showTrack();
					break;
				case 6: // Show this track
					Cursor colorCursor = contentDb.fetchTrackColor(getContentResolver(), mRow);
					if (colorCursor.moveToFirst()) {
						// Masking drops the alpha byte: a stored 0x80FF0000 becomes 0x00FF0000,
						// that is 16711680. With no matching row, iColor keeps the value
						// dialogOnTap read.
						iColor = colorCursor.getInt(colorCursor.getColumnIndexOrThrow("color")) & 0xFFFFFF;
					}
					colorCursor.close();
					showTrack();
					break;
				case 7: // Show this track only
					iColor = -1;
					showTrack();
					break;
				case 8: // Hide this track only
					iColor = -3;
					showTrack();
					break;
				}
			}
			break;
		}
		default:
			break;
		}
		// Runs for every request code, so edits made in child screens show up on return.
		loadList();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// A sort index of 0 is not stored, because getInt on a missing key returns 0 anyway.
		if (prefSort != 0) {
			outState.putInt("PREFSORT", prefSort);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs before onResume, whose getPrefs then replaces prefSort with the stored pref
		// value.
		prefSort = (savedInstanceState != null ? savedInstanceState.getInt("PREFSORT") : 0);
	}

	/**
	 * Copies title, start time, display flag and color into fields for the result handler; if the
	 * row is missing they keep earlier values. DialogTracks gets the title and recording flag and
	 * replies under ACTIVITY_DIALOG_TRACKS.
	 */
	private void dialogOnTap(Long mRowId) {
		this.mRow = mRowId;
		Cursor cursorTrack = contentDb.fetchTrack(getContentResolver(), mRowId);
		startManagingCursor(cursorTrack);
		if (cursorTrack.moveToFirst()) {
			mTitle = cursorTrack.getString(cursorTrack.getColumnIndexOrThrow("title"));
			mStart = cursorTrack.getString(cursorTrack.getColumnIndexOrThrow("start_time"));
			mDisplay = cursorTrack.getInt(cursorTrack.getColumnIndexOrThrow("display"));
			iColor = cursorTrack.getInt(cursorTrack.getColumnIndexOrThrow("color"));
		}
		cursorTrack.close();

		Intent mIntent = new Intent(this, DialogTracks.class);
		mIntent.putExtra(getString(R.string.track), mTitle);
		mIntent.putExtra(getString(R.string.track_recording), trackRecording);
		startActivityForResult(mIntent, ACTIVITY_DIALOG_TRACKS);
	}

	/**
	 * iColor may be a sentinel here; the recording flag is always false and show_track always
	 * true.
	 */
	private void showTrack() {
		Intent i = new Intent();
		i.putExtra("MenuAction", 2);
		i.putExtra("_id", this.mRow);
		i.putExtra(getString(R.string.track_color), iColor);
		i.putExtra(getString(R.string.track), false); // Track is recording
														// yes/no
		i.putExtra(getString(R.string.show_track), true);

		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * The tapped track's color is saved as the pref first, so the picker, which reads that pref,
	 * opens on it.
	 */
	private void changeColor() {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor mPrefsEditor = mPrefs.edit();
		mPrefsEditor.putInt(getString(R.string.track_color), iColor);
		mPrefsEditor.commit();

		dialogColorDisplay();
	}

	private static String formatDateTime(String dt) {
		Date tempD = new Date();
		// Expects milliseconds, a numeric zone such as +0000 and then a literal Z; text that fails
		// to parse leaves tempD at the current time.
		String ISO8601_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'";

		SimpleDateFormat format = new SimpleDateFormat(ISO8601_STRING);
		try {
			tempD = format.parse(dt);
		} catch (ParseException e) {
		}

		String d = "";
		String t = "";
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		try {
			d = df.format(tempD);
		} catch (Exception e) {
		}
		// kk counts hours 1 to 24, so a time of 00:05:09 prints as 24:05:09; the result is the
		// short locale date, a space, then this time.
		DateFormat df1 = new SimpleDateFormat("kk:mm:ss");
		try {
			t = df1.format(tempD);
		} catch (Exception e) {
		}

		return d + " " + t;
	}

	/**
	 * Scans all running services and stops at the first class name containing the LocationService
	 * name, whose package is chosen by MainMap.PRO.
	 */
	private boolean isLocationServiceRunning() {
		Boolean serviceRunning = false;
		ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			String serviceString = service.service.getClassName();

			if (DEBUG) Log.d("SERVICES RUNNING", serviceString);

			if (!MainMap.PRO) {
				if (serviceString.contains("com.appspot.dranoto.GPSMap.LocationService")) {
					serviceRunning = true;
					break;
				}
			} else {
				if (serviceString.contains("com.appspot.dranoto.GPSMapPro.LocationService")) {
					serviceRunning = true;
					break;
				}
			}
		}
		return serviceRunning;
	}

	/**
	 * Besides returning the result, sets the button label and haveGPS; if the provider query
	 * throws, the list stays null and GPS counts as off.
	 */
	private boolean isGPSEnabled() {
		LocationManager mLocationMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
		List<String> locProviders = null;
		try {
			locProviders = mLocationMgr.getProviders(true);
		} catch (Exception e) {
			if (DEBUG) e.printStackTrace();
		}

		if (locProviders != null) {
			if (locProviders != null && locProviders.contains("gps")) {
				trackButton.setText(getString(R.string.start_recording));
				haveGPS = true;
			} else {
				trackButton.setText(R.string.enable_gps);
				haveGPS = false;
			}
		} else {
			trackButton.setText(R.string.enable_gps);
			haveGPS = false;
		}

		return haveGPS;
	}

	/**
	 * Reads every track from the provider. from and to pair up by position: display, title, color
	 * and start_time go to the matching view ids.
	 */
	private void loadList() {
		if (DEBUG) Log.d("mSortField", mSortField);

		Cursor tracksCursor = contentDb.fetchAllTracks(getContentResolver());
		startManagingCursor(tracksCursor);

		String[] from = new String[] { "display", "title", "color", "start_time" };

		int[] to = new int[] { R.id.display, R.id.text1, R.id.image1, R.id.text2 };

		TrackCursorAdapter shows = new TrackCursorAdapter(TracksList.this, R.layout.track_row, tracksCursor, from, to);

		setListAdapter(shows);
	}

	/**
	 * Any selection saves the sort prefs and rebuilds the list.
	 */
	public class MyOnFieldItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			setPrefs();
			loadList();
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}

	/**
	 * Caches a row's views and the swatch drawable so each recycled row looks them up only once.
	 */
	private class ViewHolder {
		private TextView textView;
		private TextView dateView;
		private ImageView imageView;
		Drawable drawable;

		public ViewHolder(View view) {
			textView = (TextView) view.findViewById(R.id.text1);
			dateView = (TextView) view.findViewById(R.id.text2);
			imageView = (ImageView) view.findViewById(R.id.image1);
			drawable = view.getResources().getDrawable(R.drawable.show_background);
		}

		public void bind(Cursor cursor, Context context) {

			// Each bind re-tags the three views with the row's _id, so a recycled row's click
			// handlers open the track now shown, not the one shown before.
			Long tag = cursor.getLong(cursor.getColumnIndex("_id"));
			int color = cursor.getInt(cursor.getColumnIndex("color"));

			imageView.setImageDrawable(drawable);
			// The swatch drawable sits over a background painted with the track's stored ARGB
			// color.
			imageView.setBackgroundColor(color);
			imageView.setTag(tag);
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Long tag = (Long) v.getTag();
					dialogOnTap(tag);
				}
			});

			String name = cursor.getString(cursor.getColumnIndex("title"));
			textView.setText(name);
			textView.setTag(tag);
			textView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Long tag = (Long) v.getTag();
					dialogOnTap(tag);
				}
			});

			String date = cursor.getString(cursor.getColumnIndex("start_time"));
			dateView.setText(formatDateTime(date));
			dateView.setTag(tag);
			dateView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Long tag = (Long) v.getTag();
					dialogOnTap(tag);
				}
			});
		}
	}

	/**
	 * Flags 0 register no content observer and no auto requery, so the list changes only when
	 * loadList builds a new adapter.
	 */
	public class TrackCursorAdapter extends SimpleCursorAdapter {

		public TrackCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to, 0);
		}

		/**
		 * The holder is made on first bind and kept in the view's tag; binding goes through it
		 * instead of SimpleCursorAdapter's own from/to binding.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			if (viewHolder == null) {
				viewHolder = new ViewHolder(view);
				view.setTag(viewHolder);
			}

			viewHolder.bind(cursor, context);
		}
	}
	
	public class TracksCursorAdapter extends SimpleCursorAdapter {

		public TracksCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to, 0);
		}

		/**
		 * Inflates a track_row when none is recycled and returns it without binding any cursor
		 * data to it.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			View rowView = convertView;
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.track_row, null, true);
			}

			return rowView;
		}
	}


}
