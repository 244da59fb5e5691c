/*
 * An Android list screen for the placemarks stored in the app's database, with a title
 * autocomplete, a sort-field spinner, a sort-direction toggle and an optional text filter. Each
 * time the screen resumes, onResume reloads the preferences and the counts and rebuilds the list
 * through loadList. Tapping a row, a search suggestion or a context item stores the row id in mRow
 * and calls dialogOnTap. dialogOnTap saves mRow to preferences, caches that row's title,
 * coordinates and flag, and opens DialogPlacemark for a result. onActivityResult then runs the
 * chosen action, and many actions return an intent carrying a "PlacemarkAction" code to the caller
 * and finish, so dialogOnTap must have run for the same row first.
 */
package com.appspot.dranoto.GPSMap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.appspot.dranoto.providers.Route;
import com.appspot.dranoto.utils.BitmapUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PlacemarkList extends ListActivity {
	/**
	 * Replaced from preferences in getPrefs; it gates the stack traces and most of the debug
	 * logging in this class.
	 */
	private boolean DEBUG = false;

	InputMethodManager imm;
	private DataBase dataBase;
	/**
	 * Flag used when a placemark's own flag cannot be read; getPrefs overwrites it with the stored
	 * preference and keeps this value only when none is stored.
	 */
	private int FLAG_DEFAULT = 5;
	private int IMAGE_DEFAULT_SIZE = 50;
	/**
	 * Id of the last tapped placemark, set before dialogOnTap, saved as placemark_id by setPrefs
	 * and sent as "_id" in result intents; 0 means no row chosen, and dialogPlacemarkRoute skips
	 * its query in that case.
	 */
	private long mRow = 0;
	private ListView listView;
	/**
	 * Set only through setSortField, so it is always one of the six column names that method maps.
	 */
	private String mSortField = "_id"; // Sort field for fetching records
	private int totalPlacemarks = 0;
	private int selectedPlacemarks = 0;
	/**
	 * Spinner index of the sort field; ViewHolder.bind also reads it to decide what the second
	 * line of each row shows.
	 */
	private int prefSort = 0;
	/**
	 * Either "DESC" or "ASC"; onCreate shows the ascending icon for any value other than "DESC".
	 */
	private String prefDir = "DESC";

	protected static final int FILTER_ACTIVITY = 100;
	private static final int MENU = 10;
	private static final int INSERT_ID = 11;
	private static final int DELETE_ALL_ID = 18;
	private static final int FINISH_ID = 15;
	private static final int IMPORT_ID = 17;
	private static final int MENU_EXPORT_PLACEMARKS = 19;
	/**
	 * Filled by dialogOnTap from the tapped row and read by the directions, street view and
	 * search-nearby actions; if a fetch fails, they keep the values of the previously tapped row.
	 */
	private String mTitle, mLongText, mLatText;
	private int mFlag;
	private Drawable mDrawable;
	private int mIcon;

	/**
	 * Request codes for startActivityForResult; 3, 4 and 5 are also used as options-menu item ids,
	 * so they must stay distinct from the menu ids 11, 15, 17, 18 and 19 handled in the same
	 * switch.
	 */
	private static final int ACTIVITY_CREATE = 0;
	private static final int ACTIVITY_EDIT = 1;
	private static final int ACTIVITY_IMPORT = 2;
	private static final int ACTIVITY_MARKERS = 3;
	private static final int ACTIVITY_IMPORT_IMAGE_GPS = 4;
	private static final int ACTIVITY_FILTER = 5;
	private static final int ACTIVITY_ROUTES = 6;
	private static final int ACTIVITY_DIALOG_PLACEMARK = 7;
	private static final int ACTIVITY_DIALOG_ROUTES = 8;

	private ImageButton buttonMarkers, bSortDir;
	private TextView tTotal;
	private Spinner spinnerSortField;
	/**
	 * Starts as a copy of MainMap's static zoom; the detail and location actions reset it from
	 * there, while zoom in and zoom out step it before it is sent back.
	 */
	private int mZoomLevel = MainMap.mZoomLevel;
	private Context mContext;
	/**
	 * Empty means no filter; loadList adds a LIKE clause only when both the words and the field
	 * are non-empty.
	 */
	private String mFilterWords = "";
	private String mFilterField = "";
	private Button mFilterButton;
	private AutoCompleteTextView autoSearch;
	/**
	 * Loaded in getPrefs, written back in setPrefs and passed to DialogPlacemark, which receives
	 * it with the other dialog extras.
	 */
	private boolean mockLocation = false;

	/**
	 * Every startManagingCursor call in this class passes through here; on API 13 and later the
	 * cursor is left unmanaged, so closing it is up to the caller, as loadList does for the list's
	 * replaced cursor.
	 */
	@Override
	public void startManagingCursor(Cursor c) {
		// Managed cursors are only used before API 13
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			super.startManagingCursor(c);
		}
	}

	/**
	 * Missing keys keep the current field value for FLAG_DEFAULT and prefSort, false for the two
	 * booleans and "DESC" for the direction; setSortField runs immediately so that mSortField
	 * matches the loaded index.
	 */
	private void getPrefs() {
		// Load user preferences
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		DEBUG = mPrefs.getBoolean(getString(R.string.debug), false);
		mockLocation = mPrefs.getBoolean(getString(R.string.mock_location),
				false);
		FLAG_DEFAULT = mPrefs.getInt(getString(R.string.flag_default),
				FLAG_DEFAULT);
		prefSort = mPrefs.getInt(getResources().getString(R.string.sort_field),
				prefSort);
		setSortField(prefSort);
		prefDir = mPrefs.getString(getResources()
				.getString(R.string.sort_dir), "DESC");
	}

	/**
	 * Also stores mRow as placemark_id; commit writes synchronously, so any screen that reads
	 * placemark_id after dialogOnTap sees the tapped row. setSortField keeps mSortField in step
	 * with prefSort.
	 */
	private void setPrefs() {
		// Save user preferences
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(getString(R.string.mock_location), mockLocation);
		editor.putInt(getString(R.string.sort_field), prefSort);
		editor.putString(getString(R.string.sort_dir), prefDir);
		editor.putLong(getString(R.string.placemark_id), mRow);
		setSortField(prefSort);
		editor.commit();

	}

	/**
	 * If the database throws, the previous counts are shown unchanged, and the finally block still
	 * closes the database. tTotal must already be assigned, which onCreate does before onResume
	 * calls this.
	 */
	public void calcFlags() {
		// Count total and selected placemarks
		try {
			dataBase.open();
			totalPlacemarks = dataBase.totalPlacemarks();
			selectedPlacemarks = dataBase.totalSelectedFlags();
		} catch (Exception dataBaseException) {
			// Error on database access
		} finally {
			dataBase.close();
		}
		// Shows selected over total, for example 3 of 12 as "3/12"; loadList later replaces the
		// selected figure with the number of rows that pass the current filter.
		tTotal.setText(String.valueOf(selectedPlacemarks) + "/"
				+ String.valueOf(totalPlacemarks));
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.placemarks));

		// Show custom titlebar status window for messages
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		// requestWindowFeature has to precede setContentView because window features must be
		// requested before content is set; the left icon drawable is set after the content.
		setContentView(R.layout.placemark_list);
		getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON,
				getResources().getDrawable(R.drawable.status_placemark));

		mContext = getBaseContext();

		// Used by hideSoftKeyboard and getKeyboardState to inspect and toggle the soft keyboard.
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mFilterButton = (Button) findViewById(R.id.filter_button);
		mFilterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterPlacemarks();
			}
		});

		// Database
		dataBase = new DataBase(this);

		// Get values from preferences
		getPrefs();

		setSortField(prefSort);

		// Maps the cursor's "title" column into text1 of title_row for each suggestion shown under
		// the search field.
		int[] to = new int[] { R.id.text1 };
		String[] from = new String[] { "title" };
		autoSearch = (AutoCompleteTextView) findViewById(R.id.search_auto);

		// This cursor supplies the first suggestions; as the user types, the adapter swaps in the
		// cursors returned by the filter query provider.
		dataBase.open();
		Cursor c = dataBase.fetchPlacemarkTitles();
		startManagingCursor(c);

		final SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				PlacemarkList.this, R.layout.title_row, c, from, to, 0);
		autoSearch.setAdapter(adapter);
		dataBase.close();

		// The id is the suggestion cursor's _id, so choosing a suggestion opens the same placemark
		// dialog as tapping a list row; the text is cleared afterwards.
		autoSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> l, View v, int position,
					long id) {
				l.setClickable(true);
				mRow = id;
				PlacemarkList.this.dialogOnTap(mRow);
				autoSearch.setText("");
			}
		});

		// Puts the chosen row's title into the text field instead of the cursor's default string
		// form.
		adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
			public String convertToString(Cursor cursor) {
				final int columnIndex = cursor
						.getColumnIndexOrThrow("title");
				return cursor.getString(columnIndex);
			}
		});

		// Called for each change of the typed text; a null constraint is passed on as null to
		// getMatchingTitles, and the returned cursor is moved to its first row before being handed
		// back to the adapter.
		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			public Cursor runQuery(CharSequence str) {
				String filterString = (str != null) ? str.toString() : null;
				dataBase.open();
				Cursor filterCursor = dataBase.getMatchingTitles(filterString);
				dataBase.close();
				filterCursor.moveToFirst();
				startManagingCursor(filterCursor);
				return filterCursor;
			}
		});

		// Count of selected/total placemarks
		tTotal = (TextView) findViewById(R.id.total_placemarks);
		tTotal.setBackgroundColor(Color.DKGRAY);

		// Spinner positions are the same indices that setSortField maps to column names, so the
		// order of field_array has to match that method's cases.
		spinnerSortField = (Spinner) findViewById(R.id.sort_field);
		ArrayAdapter<CharSequence> adapterSortField = ArrayAdapter
				.createFromResource(this, R.array.field_array,
						android.R.layout.simple_spinner_item);
		adapterSortField
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerSortField.setAdapter(adapterSortField);
		// Restores the saved index before the listener is attached.
		spinnerSortField.setSelection(prefSort);
		spinnerSortField
				.setOnItemSelectedListener(new MyOnFieldItemSelectedListener());

		bSortDir = (ImageButton) findViewById(R.id.sort_dir);
		if (prefDir.equals("DESC")) {
			bSortDir.setImageDrawable(getResources().getDrawable(
					R.drawable.descending));
		} else {
			bSortDir.setImageDrawable(getResources().getDrawable(
					R.drawable.ascending));
		}
		// Flips the direction and its icon, saves the preference and rebuilds the list in the new
		// order.
		bSortDir.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (prefDir.equals("DESC")) {
					prefDir = "ASC";
					bSortDir.setImageDrawable(getResources().getDrawable(
							R.drawable.ascending));
				} else {
					prefDir = "DESC";
					bSortDir.setImageDrawable(getResources().getDrawable(
							R.drawable.descending));
				}
				setPrefs();
				loadList();
			}
		});

		buttonMarkers = (ImageButton) findViewById(R.id.marker_button);
		buttonMarkers.setImageDrawable(getResources().getDrawable(
				R.drawable.my_flag_tracking));
		buttonMarkers.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMarkers();
			}
		});

		listView = (ListView) findViewById(android.R.id.list);

		// Stores the tapped row's _id and opens the action dialog for that placemark.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				System.out.print("DranoTo row clicked" + String.valueOf(id));
				mRow = id;
				dialogOnTap(mRow);
			}
		});

	}

	/**
	 * Maps a spinner index to a column name; for example, 3 gives latitude. Index 0 and any value
	 * outside 0 to 5 fall back to date_time.
	 */
	private void setSortField(Integer selector) {
		switch (selector) {
		case 0:
			mSortField = "date_time";
			break;
		case 1:
			mSortField = "title";
			break;
		case 2:
			mSortField = "body";
			break;
		case 3:
			mSortField = "latitude";
			break;
		case 4:
			mSortField = "longitude";
			break;
		case 5:
			mSortField = "flag";
			break;
		default:
			mSortField = "date_time";
			break;
		}
	}

	/**
	 * Closes the database on leaving the screen; the other methods open it around each access.
	 */
	@Override
	protected void onPause() {
		if (DEBUG) {
			Log.d("PlacemarkList", "Activity onPause");
		}
		super.onPause();
		dataBase.close();
	}

	/**
	 * The order matters: getPrefs sets the sort field and direction, calcFlags sets the total, and
	 * then loadList uses both and writes the selected count into the label.
	 */
	@Override
	protected void onResume() {
		if (DEBUG) {
			Log.d("PlacemarkList", "Activity onPause");
		}
		super.onResume();
		getPrefs();
		calcFlags();
		hideSoftKeyboard();
		loadList();
	}

	/**
	 * The item ids mix the *_ID constants with request-code values; onMenuItemSelected switches on
	 * both.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, INSERT_ID, 0, R.string.menu_insert);
		menu.add(0, DELETE_ALL_ID, 0, R.string.menu_delete_all);
		menu.add(0, ACTIVITY_MARKERS, 0, R.string.marker_list);
		menu.add(0, MENU_EXPORT_PLACEMARKS, 0, R.string.export_placemarks);
		menu.add(0, ACTIVITY_IMPORT_IMAGE_GPS, 0 , R.string.import_image_gps_a);
		menu.add(0, ACTIVITY_FILTER, 0, R.string.filter_placemarks);
		menu.add(0, IMPORT_ID, 0, R.string.import_placemarks);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent mIntent;
		Dialog dialogPro;
		switch (item.getItemId()) {
		case INSERT_ID:
			createPlacemark();
			break;
		case ACTIVITY_IMPORT_IMAGE_GPS:
			mIntent = new Intent(this, ImageImport.class);
			startActivityForResult(mIntent, ACTIVITY_IMPORT_IMAGE_GPS);
			break;
		case DELETE_ALL_ID:
			confirmDeleteAll();
			break;
		case ACTIVITY_FILTER:
			filterPlacemarks();
			break;
		case ACTIVITY_MARKERS:
			showMarkers();
			break;
		case FINISH_ID: // Close the activity
			setResult(RESULT_CANCELED);
			finish();
			break;
		case IMPORT_ID:
			// Import opens only when MainMap.PRO is set; otherwise the dialog returned by
			// MainMap.goPro is shown instead.
			if (MainMap.PRO) {
				mIntent = new Intent(this, PlacemarksImport.class);
				startActivityForResult(mIntent, ACTIVITY_IMPORT);
			} else {
				dialogPro = MainMap.goPro(this, 0);
				dialogPro.show();
			}
			break;
		case MENU_EXPORT_PLACEMARKS:
			// Export XML
			mIntent = new Intent(this, PlacemarksExport.class);
			// Export starts without a result, so nothing for it reaches onActivityResult.
			startActivity(mIntent);
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Sends the current filter so the filter screen can show it; the reply is handled under
	 * ACTIVITY_FILTER.
	 */
	private void filterPlacemarks() {
		Intent filterIntent = new Intent(mContext, PlacemarksFilter.class);
		filterIntent.putExtra("Field", mFilterField);
		filterIntent.putExtra("Words", mFilterWords);
		startActivityForResult(filterIntent, ACTIVITY_FILTER);
	}

	private void showMarkers() {
		// Select show or hide markers
		Intent i = new Intent(this, MarkerList.class);
		startActivity(i);
	}

	/**
	 * The parameter shadows the mRow field, so the delete button removes exactly the row passed
	 * in, even if another row is tapped before the dialog is answered.
	 */
	private void confirmDelete(final long mRow) {
		AlertDialog alertDialog;
		String dMessage;
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources()
				.getString(R.string.menu_delete));
		dMessage = getResources()
				.getString(R.string.menu_delete_confirm);
		alertDialog.setMessage(dMessage);

		// Look up the placemark's flag for the dialog icon
		int flag = FLAG_DEFAULT;
		// The flag only picks the dialog icon; if the fetch throws, the catch leaves FLAG_DEFAULT
		// in place and the dialog still opens.
		dataBase.open();
		try {
			Cursor flagsCursor = null;
			try {
				flagsCursor = dataBase.fetchPlacemark(mRow);
				startManagingCursor(flagsCursor);
				flag = flagsCursor.getInt(flagsCursor
						.getColumnIndexOrThrow("flag"));
				flagsCursor.close();
			} catch (Exception e) {
				if (DEBUG) {
					e.printStackTrace();
				}
			}
		} finally {
			// this gets called even if there is an exception somewhere above
		}
		dataBase.close();

		// Stored in mDrawable and used here only as the dialog icon.
		mDrawable = MainMap.findMarkerImage(flag);
		alertDialog.setIcon(mDrawable);
		alertDialog
				.setButton(
						getResources().getString(R.string.delete),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Actually delete point and close dialog
								deletePoint(mRow);
							}
						});

		alertDialog.setButton2(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Nothing to do; the dialog closes automatically
					}
				});

		alertDialog.show();
	}

	private void confirmDeleteAll() {
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(
				R.string.menu_delete_all));
		String dMessage = getResources().getString(
				R.string.menu_delete_all_confirm);
		alertDialog.setMessage(dMessage);
		alertDialog.setIcon(R.drawable.app_icon);
		alertDialog.setButton(getResources().getString(R.string.delete),
				new DialogInterface.OnClickListener() {
					// Deletes all placemarks and then rebuilds the list.
					public void onClick(DialogInterface dialog, int which) {
						// Actually delete point and close dialog
						deleteAllPoints();
						PlacemarkList.this.loadList();
					}
				});

		alertDialog.setButton2(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Nothing to do; the dialog closes automatically
					}
				});

		alertDialog.show();
	}

	/**
	 * calcFlags refreshes the counts before loadList rebuilds the list, so the label and the rows
	 * both reflect the deletion.
	 */
	private void deleteAllPoints() {
		// Delete all placemarks
		dataBase.open();
		dataBase.deleteAllPlacemarks();
		dataBase.close();
		calcFlags();
		loadList();
	}

	/**
	 * Deletes one row by id, then recounts and reloads the list in the same way as
	 * deleteAllPoints.
	 */
	private void deletePoint(final long mRow) {
		// Delete one placemark
		dataBase.open();
		dataBase.deletePlacemark(mRow);
		dataBase.close();
		calcFlags();
		loadList();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The context-menu info carries the row id, which is handled the same way as a tap.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		mRow = info.id;
		dialogOnTap(mRow);
		return super.onContextItemSelected(item);
	}

	private void createPlacemark() {
		Intent i = new Intent(this, PlacemarkEdit.class);
		startActivityForResult(i, ACTIVITY_CREATE);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		mRow = id;
		dialogOnTap(mRow);
	}

	/**
	 * Handle results from the dialogs and activities started here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// dialogMenu holds the action index returned by a dialog; showView is used only for the
		// routes result.
		int dialogMenu = 0;
		boolean showView = false;
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		// The action index picks what to do with the row from dialogOnTap; actions that read mRow,
		// mLatText or mLongText use the values cached for that tap.
		case ACTIVITY_DIALOG_PLACEMARK:
			if (resultCode == RESULT_OK) {
				dialogMenu = intent.getIntExtra("DialogPlacemarkMenu", 0);
				switch (dialogMenu) {
				case 0:
					// Placemark Detail
					mZoomLevel = MainMap.mZoomLevel;
					zoomPlacemark();
					break;
				case 1:
					// Placemark Location
					mZoomLevel = MainMap.mZoomLevel;
					changeLocation();
					break;
				case 2:
					// Edit selected placemark point
					Intent i = new Intent(this, PlacemarkEdit.class);
					i.putExtra("_id", mRow);
					startActivityForResult(i, ACTIVITY_EDIT);
					break;
				case 3:
					// Delete this point
					confirmDelete(mRow);
					break;
				case 4:
					// View in Google Earth
					earthPlacemark();
					break;
				case 5:
					mockLocation();
					break;
				case 6:
					// Get driving directions
					String directionsURL = "http://maps.google.com/maps?daddr="
							+ mLatText + "," + mLongText;
					// Uses the cached latitude,longitude text as the destination and leaves the
					// intent to whatever app handles the view action.
					Intent streetIntent = new Intent(
							android.content.Intent.ACTION_VIEW,
							Uri.parse(directionsURL));
					startActivity(streetIntent);
					break;
				case 7:
					// List routes for placemark
					dialogPlacemarkRoute();
					break;
				case 8:
					// Search for nearby
					searchNearby();
					break;
				case 9:
					// Show in Street View
					String streetViewURI = "google.streetview:cbll=" + mLatText
							+ "," + mLongText + "&cpb=1,0,,0,5&mz=16";
					// When the package is not found, the install prompt is shown and the launch is
					// still attempted; if nothing handles the URI, startActivity throws and the
					// catch absorbs it.
					if (!isStreetViewInstalled()) {
						installStreetView();
					}
					try {
						Intent myIntent = new Intent(
								android.content.Intent.ACTION_VIEW,
								Uri.parse(streetViewURI));
						startActivity(myIntent);
					} catch (Exception e) {
						if (DEBUG) {
							e.printStackTrace();
						}
					}
					break;
				case 10:
					// View placemark Image
					showViewImage();
					break;
				case 11:
					// Zoom In
					if (mZoomLevel < 18) {
						mZoomLevel = 18;
					} else {
						mZoomLevel = mZoomLevel + 1;
					}
					zoomPlacemark();
					break;
				case 12:
					// Zoom Out
					if (mZoomLevel > 10) {
						mZoomLevel = 10;
					} else {
						mZoomLevel = mZoomLevel - 1;
					}
					zoomPlacemark();
					break;
				}
			}
			break;
		// Index 0 shows a route on the map and index 1 opens the placemark's saved routes list.
		case ACTIVITY_DIALOG_ROUTES:
			if (resultCode == RESULT_OK) {
				dialogMenu = intent.getIntExtra("DialogRouteMenu", 0);
				switch (dialogMenu) {
				case 0:
					// Show selected route
					showRoute();
					break;
				case 1:
					// List the placemark's saved routes
					startRoutesList();
					break;
				}
			}
			break;
		case ACTIVITY_CREATE:
			break;
		case ACTIVITY_EDIT:
			break;
		case ACTIVITY_IMPORT:
			break;
		case ACTIVITY_MARKERS:
			break;
		// Cancelling, or confirming with empty words, clears the filter; otherwise the button
		// shows the filter, for example title ~ "lake". onResume runs after this result, so the
		// list is rebuilt with the new filter.
		case ACTIVITY_FILTER:
			if (resultCode != RESULT_OK) {
				mFilterWords = "";
				mFilterField = "";
				mFilterButton.setText(R.string.filter);
			} else {
				mFilterWords = intent.getExtras().getString("Words");
				mFilterField = intent.getExtras().getString("Field");
				if (mFilterWords.equals("")) {
					mFilterWords = "";
					mFilterField = "";
					mFilterButton.setText(R.string.filter);
				} else {
					mFilterButton.setText(mFilterField + " ~ \"" + mFilterWords
							+ "\"");
				}
			}
			break;
		case ACTIVITY_ROUTES:
			if (resultCode == RESULT_OK) {
				// The intent that started this screen is reused to carry the chosen route back to
				// the caller with action 3; save_route is true only when DialogRouteMenu is 0.
				Intent i = getIntent();
				long routeSelected = intent.getLongExtra("_id", 0);
				showView = intent.getBooleanExtra(
						getString(R.string.show_route), false);
				dialogMenu = intent.getIntExtra("DialogRouteMenu", 0);
				boolean saveRoute = false;
				if (dialogMenu == 0) {
					saveRoute = true;
				}
				i.putExtra(getString(R.string.save_route), saveRoute);
				i.putExtra("PlacemarkAction", 3);
				i.putExtra(getString(R.string.route_id), routeSelected);
				i.putExtra(getString(R.string.show_route), showView);
				setResult(RESULT_OK, i);
				finish();
			}
			break;
		}
	}

	/**
	 * Returns action 10 with the row id to the caller and closes this screen.
	 */
	private void earthPlacemark() {
		Intent i = new Intent(this, MainMap.class);
		i.putExtra("_id", mRow);
		i.putExtra("PlacemarkAction", 10);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Returns action 9 with the row id and the current mZoomLevel, then closes.
	 */
	private void zoomPlacemark() {
		Intent i = new Intent(this, MainMap.class);
		i.putExtra("_id", mRow);
		i.putExtra(getString(R.string.zoom_level), mZoomLevel);
		i.putExtra("PlacemarkAction", 9);
		setResult(RESULT_OK, i);
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only a non-zero index is stored; getInt returns 0 for a missing key, so
		// onRestoreInstanceState recovers both cases.
		if (prefSort != 0) {
			outState.putInt("PREFSORT", prefSort);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		prefSort = ((savedInstanceState != null) ? savedInstanceState
				.getInt("PREFSORT") : 0);
	}

	/**
	 * Callers set mRow before calling, and setPrefs saves it before anything is fetched.
	 */
	private void dialogOnTap(long mRowId) {
		int flag = FLAG_DEFAULT;
		// the tapped row is the placemark_id other screens read
		setPrefs();
		// A SQLException or IllegalArgumentException is swallowed, and the dialog still opens,
		// with the previous title and coordinates and with flag left at FLAG_DEFAULT.
		try {
			dataBase.open();
			Cursor cursorPlacemark = dataBase.fetchPlacemark(mRowId);
			startManagingCursor(cursorPlacemark);

			// TextView title
			mTitle = cursorPlacemark.getString(cursorPlacemark
					.getColumnIndexOrThrow("title"));

			mLongText = cursorPlacemark.getString(cursorPlacemark
					.getColumnIndexOrThrow("longitude"));
			mLatText = cursorPlacemark.getString(cursorPlacemark
					.getColumnIndexOrThrow("latitude"));
			if (DEBUG) {
				Log.d("show route", "mLongText" + mLongText + " mLatText"
						+ mLatText);
			}

			flag = cursorPlacemark
					.getInt(cursorPlacemark
							.getColumnIndexOrThrow("flag"));
			cursorPlacemark.close();

			dataBase.close();
		} catch (SQLException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (IllegalArgumentException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}

		// search nearby and View image use the placemark's marker
		mFlag = mIcon = flag;

		getResources().getStringArray(R.array.placemark_menu);

		// The title goes under the "DialogPlacemarkMenu" key and the flag under
		// "DialogPlacemarkIcon"; the index the dialog returns arrives in onActivityResult under
		// ACTIVITY_DIALOG_PLACEMARK.
		Intent mIntent = new Intent(this, DialogPlacemark.class);
		mIntent.putExtra("DialogPlacemarkMenu", mTitle);
		mIntent.putExtra("DialogPlacemarkIcon", flag);
		mIntent.putExtra(getString(R.string.mock_location), mockLocation);
		startActivityForResult(mIntent, ACTIVITY_DIALOG_PLACEMARK);

	}

	// Check for the Street View package
	private boolean isStreetViewInstalled() {
		String tempinfo = "";
		String streetView = "com.google.android.street";

		// Get list of current installed packages
		List<ApplicationInfo> packages;
		PackageManager pm;
		pm = getPackageManager();
		packages = pm.getInstalledApplications(0);
		boolean installed = false;
		for (ApplicationInfo packageInfo : packages) {
			tempinfo = packageInfo.packageName;
			if (tempinfo.equals(streetView)) {
				installed = true;
				Log.v("Street View Found", tempinfo);
			}
		}

		return installed;
	}

	/**
	 * The install button opens the package's store page through a view intent; cancel only
	 * dismisses the dialog.
	 */
	private void installStreetView() {
		AlertDialog alertDialog;
		String dMessage;
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(
				R.string.install_street_view));
		dMessage = getResources()
				.getString(R.string.install_street_view_feature);
		alertDialog.setMessage(dMessage);
		alertDialog.setButton(
				getResources().getString(R.string.install_street_view),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent marketIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://market.android.com/details?id=com.google.android.street"));
						startActivity(marketIntent);
					}
				});

		alertDialog.setButton2(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Nothing to do; the dialog closes automatically
					}
				});

		alertDialog.show();
	}

	// Choosing location from Placemark dialog
	private void changeLocation() {
		Intent i = new Intent(this, MainMap.class);
		i.putExtra("PlacemarkAction", 1);
		i.putExtra("_id", mRow);
		setResult(RESULT_OK, i);
		finish();
	}

	// Mock location from Placemark dialog
	private void mockLocation() {
		Intent i = new Intent(this, MainMap.class);
		i.putExtra("PlacemarkAction", 6);
		i.putExtra("_id", mRow);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * DialogEditText calls ready with the entered text and its key; only the search_nearby key
	 * acts, building a geo URI at the cached coordinates with the text as the query.
	 */
	private class OnReadyListener implements DialogEditText.ReadyListener {
		public void ready(String searchText, String key) {
			if (key.equals(getString(R.string.search_nearby))) {
				String geoURI = "geo:" + mLatText + "," + mLongText + "?q="
						+ searchText;
				Intent searchIntent = new Intent(
						android.content.Intent.ACTION_VIEW,
						Uri.parse(geoURI));
				startActivity(searchIntent);
			}
		}
	}

	// PlacemarkList uses generic edit text dialog with flags
	private void searchNearby() {
		// The dialog uses the cached title and flag from dialogOnTap; the answer arrives in
		// OnReadyListener.ready.
		DialogEditText myDialog = new DialogEditText(this, mTitle, mFlag,
				getString(R.string.search_nearby),
				getString(R.string.search_nearby_placemark),
				getString(R.string.search), new OnReadyListener());
		myDialog.show();
	}

	// Show route on the map
	private void showRoute() {
		// Returns action 2 with save_route set to true and closes; unlike the other actions, no
		// row id is added.
		Intent i = new Intent(this, MainMap.class);
		i.putExtra("PlacemarkAction", 2);
		i.putExtra(getString(R.string.save_route), true);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * hasSavedRoutes becomes true when the route provider returns at least one route whose
	 * point_id equals mRow; loadedRoute is always false here.
	 */
	private void dialogPlacemarkRoute() {
		boolean loadedRoute = false;
		boolean hasSavedRoutes = false;
		if (mRow != 0) {
			ContentResolver cr = getContentResolver();
			String[] projection = new String[] { "_id" };
			String selection = "point_id=?";
			String[] selectionArgs = new String[] { String.valueOf(mRow) };
			Cursor routeCursor = cr.query(Route.Routes.CONTENT_URI, projection,
					selection, selectionArgs, null);
			if (routeCursor.moveToFirst()) {
				hasSavedRoutes = true;
			}
		}
		Intent mIntent = new Intent(this, DialogRoutes.class);
		mIntent.putExtra(getString(R.string.routes_displayed), loadedRoute);
		mIntent.putExtra(getString(R.string.routes_for_placemark),
				hasSavedRoutes);
		startActivityForResult(mIntent, ACTIVITY_DIALOG_ROUTES);
	}

	private void startRoutesList() {
		// Sends mRow under the route_id key; the chosen route comes back under ACTIVITY_ROUTES.
		Intent routeIntent = new Intent(mContext, RoutesList.class);
		routeIntent.putExtra(getString(R.string.route_id), mRow);
		startActivityForResult(routeIntent, ACTIVITY_ROUTES);
	}

	// Show ViewImage
	private void showViewImage() {
		// Sends the cached flag as the icon of the image screen.
		Intent viewImage = new Intent(this, ViewImage.class);
		viewImage.putExtra("icon", mIcon);
		startActivity(viewImage);
	}

	/**
	 * Each selection saves the new index, updates the sort column and rebuilds the list.
	 */
	public class MyOnFieldItemSelectedListener implements
			AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			setSortField(pos);
			prefSort = pos;
			setPrefs();
			PlacemarkList.this.loadList();
		}

		@Override
		public void onNothingSelected(AdapterView parent) {
		}
	}

	private void hideSoftKeyboard() {
		// Acts only when getKeyboardState reports that the input method is accepting text.
		boolean keyboardUp = getKeyboardState();
		if (keyboardUp == true) {
			// Toggle the soft keyboard
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_NOT_ALWAYS);
			imm.showSoftInput(autoSearch, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	private boolean getKeyboardState() {
		boolean keyboardUp;
		if (imm.isAcceptingText()) {
			Log.d("IMM", "Software Keyboard was shown");
			keyboardUp = true;
		} else {
			Log.d("IMM", "Software Keyboard was not shown");
			keyboardUp = false;
		}
		return keyboardUp;
	}

	// Reformat UTC date time string to local date time string
	private String formatDateTime(String dt) {
		Date tempD = new Date();
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");

		try {
			tempD = format.parse(dt);
		} catch (ParseException e1) {
			if (DEBUG) {
				e1.printStackTrace();
			}
		}

		String d = "";
		String t = "";
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,
				Locale.getDefault());
		try {
			d = df.format(tempD);

		} catch (Exception e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}
		DateFormat df1 = new SimpleDateFormat("kk:mm:ss");
		try {
			t = df1.format(tempD);
		} catch (Exception e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}

		return d + " " + t;
	}

	// Load list
	private void loadList() {
		PlacemarkCursorAdapter shows;
		Cursor placemarkCursor;
		Cursor flagsCursor;
		String where;
		dataBase.open();
		if (DEBUG) {
			Log.d("mSortField", mSortField);
		}
		flagsCursor = dataBase.fetchAllFlags();
		startManagingCursor(flagsCursor);
		where = " ( flags.display = 1 )";
		// The filter applies only when both the words and the field are set; the words are
		// lower-cased and quotes are doubled, so lake's becomes '%lake''s%' inside the LIKE.
		if (!mFilterWords.equals("") && !mFilterField.equals("")) {
			String constraint;
			constraint = mFilterWords;
			// Add wildcards, escaping quotes for the SQL literal
			constraint = "%" + constraint.toLowerCase().replace("'", "''") + "%";
			constraint = " AND ( lower( " + mFilterField + " )"
					+ " LIKE " + "'" + constraint + "' )";
			where = where + constraint;
		}

		// The where clause always keeps only rows whose flag has display = 1, with the filter
		// clause added to it when one is set.
		placemarkCursor = dataBase.fetchSortedPlacemarkFlags(mSortField, prefDir,
				where);

		startManagingCursor(placemarkCursor);
		// The selected figure becomes the number of rows actually listed, while the total comes
		// from the last calcFlags call.
		selectedPlacemarks = placemarkCursor.getCount();
		tTotal.setText(String.valueOf(selectedPlacemarks) + "/"
				+ String.valueOf(totalPlacemarks));
		
		// bindView is overridden, so ViewHolder.bind fills the title, icon and second line of each
		// row itself.
		shows = new PlacemarkCursorAdapter(this,
				R.layout.placemark_row, 
				placemarkCursor, 
				new String[] { "title", "icon", "key" }, 
				new int[] { R.id.text1, R.id.image1, R.id.text2 });

		// The list's cursors are not managed from API 13 on: the one replaced here is closed.
		if (listView.getAdapter() != null)
			((SimpleCursorAdapter) listView.getAdapter()).getCursor().close();
		listView.setAdapter(shows);

		// The empty-list text is made non-focusable and non-clickable but scrollable, so a long
		// message can be read without stealing taps.
		TextView empty = (TextView) findViewById(android.R.id.empty);
		empty.setFocusable(false);
		empty.setEnabled(true);
		empty.setClickable(false); // DISABLE
		empty.setLongClickable(false);
		empty
				.setMovementMethod(ScrollingMovementMethod.getInstance());

		flagsCursor.close();
		dataBase.close();
	}

	public class PlacemarkCursorAdapter extends SimpleCursorAdapter{

		public PlacemarkCursorAdapter(Context context, int layout, Cursor c,	String[] from, int[] to) {
			super(context, layout, c, from, to, 0);
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The first bind of a row view creates a holder and stores it in the view's tag; later
			// binds of a recycled view reuse the cached child views.
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			if (viewHolder == null) {
				viewHolder = new ViewHolder(view);
				view.setTag(viewHolder);
			}
			viewHolder.bind(cursor, context);
		}
	}
	
	/**
	 * TITLE_COLUMN is compared only with prefSort, while FLAG_COLUMN is both the cursor index of
	 * the flag id and the prefSort value for sorting by flag; SORTED_COLUMN is the cursor index
	 * whose text is shown for the flag sort.
	 */
	private class ViewHolder {
		private TextView textView;
		private TextView sortedView;
		private ImageView imageView;
		private int TITLE_COLUMN = 1;
		private int SORTED_COLUMN = 7;
		private int FLAG_COLUMN = 5;
		
		final int dwidth = 100;
		final int left = 0;
		final int top = 0;
		final int right = 100;
		
		// Cache Views (faster than findViewById)
		public ViewHolder(View view) {
			textView = (TextView) view.findViewById(R.id.text1);
			sortedView = (TextView) view.findViewById(R.id.text2);
			imageView = (ImageView) view.findViewById(R.id.image1);
		}

		public void bind(Cursor cursor, Context context) {
			// retrieve current flag id
			int flagId = cursor.getInt(FLAG_COLUMN);
			// Set Bitmap from images
			try {
				int placemarkIconWidth;
				int placemarkIconHeight;
				placemarkIconWidth = 75;
				placemarkIconHeight = 50;
				// The icon is looked up by flag id in MainMap's image map; if there is none,
				// getting its size throws, the catch keeps the 75 by 50 default, and the outer
				// catch absorbs any later failure.
				Drawable placemarkIcon = MainMap.hmImages.get(flagId);
				try {
					placemarkIconWidth = placemarkIcon.getIntrinsicWidth();
					placemarkIconHeight = placemarkIcon.getIntrinsicHeight();
				} catch (Exception e) {
					if (DEBUG) {
						e.printStackTrace();
					}
				}
				// The ratio compares the larger side with 75, so an icon of 150 by 100 gives a
				// ratio of 2.0 and becomes 75 by 50. Both sides are divided by the ratio, so the
				// larger side is always 75; with no drawable the 75 by 50 default gives a ratio
				// of 1.0 and keeps its size.
				int iconDimen = Math.max(placemarkIconWidth, placemarkIconHeight);
				float ratio = Math.abs(iconDimen / 75.0F);
				if ( ratio > 1.0 ) {
					placemarkIconWidth = (int) (placemarkIconWidth / ratio);
					placemarkIconHeight = (int) (placemarkIconHeight / ratio);
				} else {
					placemarkIconWidth = (int) (placemarkIconWidth / ratio);
					placemarkIconHeight = (int) (placemarkIconHeight / ratio);	
				}
				placemarkIcon = BitmapUtils.resize(placemarkIcon, placemarkIconWidth, placemarkIconHeight);
				imageView.setImageDrawable(placemarkIcon);
			} catch (Exception e) {
				if (DEBUG) {
					e.printStackTrace();
				}
			}
			textView.setTextColor(Color.WHITE);
			String name = cursor.getString(cursor.getColumnIndex("title"));
			textView.setText(name);
			// The second line depends on prefSort. With 0 it shows the formatted date_time, with 1
			// nothing, and with 5 the text in column 7. Any other index reads the cursor column at
			// that same position; for example, 3 reads column 3, so the query's column order
			// decides what is shown.
			if (sortedView != null) {
				if (prefSort == 0) {
					// date_time field
					String sorted = cursor.getString(cursor.getColumnIndex("date_time"));
					// Format time
					sortedView.setText(formatDateTime(sorted));
				} else if (prefSort == TITLE_COLUMN) {
					// sort field is TITLE, already shown
				} else if (prefSort == FLAG_COLUMN) {
					// sort field is FLAG
					String sorted = cursor.getString(SORTED_COLUMN);
					sortedView.setText(sorted);
				} else {
					// sort field is other fields
					String sorted = cursor.getString(prefSort);
					sortedView.setTextColor(Color.LTGRAY);
					sortedView.setText(sorted);
				}
			}
		}

	}
}
