/*
 * Exports the placemarks whose flag is selected, either to a file in one of nine text formats or
 * as SQL inserts posted to Fusion Tables. On resume, calcFlags turns the selected flags into the
 * SQL condition in where and shows the count of matching placemarks. The spinner sets mFormat, and
 * setFileNameText or setFusionNameText derives the file or table name from it. Each export button
 * calls startExport, which starts an ExportFile task. That task opens a cursor, appends every row
 * to the shared sb (and to head for kmz) through a parseOut method, then writes the file and
 * copies it into private storage. Its onPostExecute ends in a summary dialog, an email chooser or
 * Google Earth, chosen by sendEmail and sendEarth.
 */
package com.appspot.dranoto.GPSMap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.dranoto.utils.BitmapUtils;
import com.appspot.dranoto.utils.FileUtils;
import com.appspot.dranoto.utils.GeoCodeUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.dranoto.explorer.Explorer;
import com.dranoto.fusion.FusionApi;
import com.dranoto.fusion.FusionCredentialsActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Export placemarks based on the markers in the selected flags.
 * 
 * Write placemarks to a file in various formats.
 */
@SuppressLint("WorldReadableFiles")
public class PlacemarksExport extends Activity {
	/**
	 * selectedPlacemarks is the number of rows matching where, and totalPlacemarks is the number
	 * of all placemarks; calcFlags shows both as "selected/total".
	 */
	private int selectedPlacemarks;
	private int totalPlacemarks;
	private Spinner spinnerFormat;
	private EditText textFileName;
	private TextView textTotalPlacemarks;
	private Button buttonBrowse, buttonExport, buttonEmail, buttonEarth,
			buttonFusion;
	/**
	 * Shown only for the kml and kmz formats, which are the ones offered to Google Earth.
	 */
	private LinearLayout layoutEarth;
	private ImageButton buttonMarkers;
	private TextView textTable;
	private DataBase dataBase;
	/**
	 * Shared cursor: every parseOut method reads its current row, so the loops in doInBackground
	 * must call moveToNext after each call.
	 */
	private Cursor dbCursor;
	/**
	 * Opened in onPreExecute and written and closed in doInBackground; it stays unset for Fusion,
	 * which writes no local file.
	 */
	private BufferedWriter out;
	/**
	 * Output buffer filled by the parseOut methods; onPreExecute creates a fresh one for each
	 * export, and the Fusion path replaces it for every record.
	 */
	private StringBuffer sb;
	/**
	 * Set in onPreExecute and cleared when the task ends or is cancelled; startExport refuses a
	 * second export while it is true.
	 */
	private boolean exportRunning;
	/**
	 * successLines counts the text lines or elements appended and successRecords counts the rows;
	 * every button handler resets them and finalDialog reports them.
	 */
	private int successLines, successRecords;
	private boolean DEBUG = false;
	/**
	 * SQL condition passed to fetchPlacemarksWhere; calcFlags rebuilds it on each resume.
	 */
	private String where;
	/**
	 * Read by onPostExecute to pick the step after a successful export; sendEmailAttachment and
	 * startGoogleEarth clear their own flag.
	 */
	private boolean sendEmail, sendEarth;
	String lines = null;
	private InputMethodManager imm;
	// constants menu
	private static final int menuAsc = 0, menuFus = 1, menuGar = 2, menuGeo = 3;
	private static final int menuKml = 4, menuKmz = 5, menuGpx = 6, menuGps = 7;
	private static final int menuTom = 8;
	/**
	 * Default until getPrefs reads the saved format.
	 */
	private int mFormat = menuKmz;
	private boolean success = false;
	/**
	 * Used only for kmz: the XML header plus one style block per marker, written to the file
	 * before sb.
	 */
	private StringBuffer head;
	private String prefDir = Environment.getExternalStorageDirectory().getPath() + "/gpsmap/";
	private String prefFile = "pm";
	/**
	 * filename is the full output path taken from the text box; filebase is only the name part,
	 * used for the private copy and the Earth URL.
	 */
	private String filename, filebase;
	/**
	 * Replaced in onPreExecute by the row count, so the progress bar moves one step per placemark.
	 */
	private int progressMax = 100;

	// file chooser
	private static final int PICK_REQUEST_CODE = 0;

	/**
	 * used to reduce pre-Honeycomb warnings
	 */
	@Override
	public void startManagingCursor(Cursor c) {
		// On HONEYCOMB_MR2 and later the call does nothing, so on those versions the activity does
		// not manage the cursors passed here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
			super.startManagingCursor(c);
	}

	/**
	 * Get the preferences.
	 */
	private void getPrefs() {
		// Get the xml/preferences.xml preferences
		SharedPreferences mPrefs = PreferenceManager	.getDefaultSharedPreferences(this);
		// Each value falls back to the field's current value, so the field initialisers act as
		// first-run defaults; filename's default uses the prefDir just read.
		DEBUG = mPrefs.getBoolean(getString(R.string.debug), false);
		prefDir = mPrefs.getString(getString(R.string.path_out), prefDir);
		prefFile = mPrefs.getString(getString(R.string.file_pref), prefFile);
		filename = mPrefs.getString(getString(R.string.file_name), prefDir + prefFile);
		// filterPath is the extension handed to the file chooser, set by setFileNameText.
		filterPath = mPrefs.getString(getString(R.string.filter_path), filterPath);
		mFormat = mPrefs.getInt(getString(R.string.format), mFormat);
	}

	/**
	 * Set preferences for this activity.
	 */
	private void setPrefs() {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(getString(R.string.filter_path), filterPath);
		editor.putString(getString(R.string.file_pref), prefFile);
		editor.putString(getString(R.string.file_name), filename);
		editor.putString(getString(R.string.path_out), prefDir);
		editor.putInt(getString(R.string.format), mFormat);
		// commit writes synchronously, so onResume's getPrefs can read these values straight away.
		editor.commit();
	}
	
    /**
     * Used to test which app is installed. 
     * 
     * @param action
     * @return true if an activity handles the action
     */
    public static boolean isIntentAvailable(Context context, String action) {
        // Returns true when at least one activity takes the bare action with the default category.
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Act on the Selected file.
     */
    public void selectFile( ) {
        // DIRECTORY_OK lets the chooser return a directory; onActivityResult then builds a file
        // name inside it.
        Intent intent = new Intent(this, Explorer.class);
        intent.putExtra("DIRECTORY_OK", true);
        intent.putExtra("FILE_FILTER", filterPath);
        intent.putExtra("FILE_PATH", filename);
        startActivityForResult(intent,PICK_REQUEST_CODE);
    }

    /** Called to receive results from sub activities. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
    	File test;
        if (requestCode == PICK_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
            	// Without a FILE_PATH extra the previous filename is kept.
            	if (intent.hasExtra("FILE_PATH")) {
					filename = intent.getStringExtra("FILE_PATH");
				}
            	test = new File(filename);
            	// A chosen directory gets prefFile plus a date string appended; the extension is
            	// added later by setFileNameText.
            	if (test.isDirectory()) {
            		filename = filename + "/" + prefFile + DataBase.dateString();
            	}
            	// Saved before onResume runs: its getPrefs reloads filename from preferences and
            	// then setFileNameText adds the extension.
            	setPrefs();
        		textFileName.setText(filename);
            }
        }
        else {
            Log.i("EXPORT", "Back from pick with cancel status");
        }
    }
    
	/**
	 * Called when activity is started. The last placemark flag selections are
	 * used to get the placemarks to write. Calculate and display the total
	 * count of placemarks, number to write and text box for file name.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.placemarks_export);
		// Base context used by FusionApi and by openFileOutput during the background export.
		context = getBaseContext();
		// Read before the views are built, so the saved format is ready for setSelection further
		// down.
		getPrefs();
		// hide keyboard
		textFileName = (EditText) findViewById(R.id.filename);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// total placemarks
		textTotalPlacemarks = (TextView) findViewById(R.id.total_placemarks);
		buttonBrowse = (Button) findViewById(R.id.browse);
		buttonExport = (Button) findViewById(R.id.export);
		buttonEmail = (Button) findViewById(R.id.email);
		buttonEarth = (Button) findViewById(R.id.earth);
		layoutEarth = (LinearLayout) findViewById(R.id.earth_layout);
		buttonFusion = (Button) findViewById(R.id.fusion);
		// Fusion-only controls start hidden; setFusionNameText shows them.
		buttonFusion.setVisibility(View.GONE);
		textTable = (TextView) findViewById(R.id.table_name);
		textTable.setVisibility(View.GONE);
		dataBase = new DataBase(this);
		buttonBrowse.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectFile();
			}
		});
		buttonExport.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Counters are reset for each export because finalDialog reports them afterwards.
				successLines = 0;
				successRecords = 0;
				sendEmail = false;
				sendEarth = false;
				//  test credentials for fusion tables
				if (mFormat == menuFus && 
					! FusionApi.existsFusionToken(context)) {
					startFusionCredentialsActivity();
				}
				else {
					startExport();
					if (success) {
						setPrefs();
					}
				}
			}
		});
		// generate output file and send as attachment to default email app
		buttonEmail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				successLines = 0;
				successRecords = 0;
				sendEarth = false;
				// sendEmail is set after startExport on purpose: onPostExecute runs later on this
				// same UI thread, so it reads the flag after this handler returns.
				startExport();
				sendEmail = true;
				if (success) {
					setPrefs();
				}
			}
		});
		// generate output file and open in google earth if installed
		buttonEarth.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				successLines = 0;
				successRecords = 0;
				sendEmail = false;
				startExport();
				// Set after startExport for the same reason as the email flag: onPostExecute reads
				// it only after this handler returns.
				sendEarth = true;
				if (success) {
					setPrefs();
				}
			}
		});
		// write output to google fusion tables
		buttonFusion.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				successLines = 0;
				successRecords = 0;
				// Opens the credentials screen every time, whether or not a token exists.
				startFusionCredentialsActivity();
			}
		});
		// adapter for export format
		spinnerFormat = (Spinner) findViewById(R.id.export_format);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.export_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerFormat.setAdapter(adapter);
		spinnerFormat.setOnItemSelectedListener(new MyOnItemSelectedListener());
		// Restores the format saved in preferences, mapped to its spinner position.
		spinnerFormat.setSelection(mFormat);
		// markers button
		buttonMarkers = (ImageButton) findViewById(R.id.marker_button);
		buttonMarkers.setImageDrawable(getResources().getDrawable(
				R.drawable.my_flag_tracking));
		buttonMarkers.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showMarkers();
			}
		});
	}// oncreate

	/**
	 * Ask if ok to save existing file.
	 */
	private void fileExistsDialog() {
		// Not cancelable: OK starts a new ExportFile, which overwrites the file through
		// FileWriter, and Cancel does nothing.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.file_exists));
		dialog.setIcon(R.drawable.app_icon);
		String message = filename + " " + getString(R.string.file_exists_confirm);
		dialog.setMessage(message);
		// check if pro
		if (MainMap.PRO)
			dialog.setIcon(getApplicationContext().getResources().getDrawable(
					R.drawable.app_icon));
		else
			dialog.setIcon(getApplicationContext().getResources().getDrawable(
					R.drawable.app_icon_ad));
		dialog.setCancelable(false);
		// Handle click
		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						exportTask = new ExportFile();
						exportTask.execute();
					}
				});
		dialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialog.show();
	}
	
	/**
	 * Start the export, asking first if the file already exists.
	 */
	private void startExport() {
		// Read from the text box so that manual edits count; in Fusion mode this text is the table
		// name.
		filename = textFileName.getText().toString().trim();
		File file = new File(filename);
		// Tested before the file check, so no second task starts even if the user would confirm an
		// overwrite.
		if (exportRunning) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.export_still_running), Toast.LENGTH_LONG)
					.show();
		} else if (file.exists()) {
			fileExistsDialog(); // ExportFile starts if file ok to write
		} else {
			exportTask = new ExportFile();
			exportTask.execute();
		}
	}
	

	
	/**
	 * Save the preferences when paused.
	 */
	@Override
	protected void onPause() {
		// Saves filename and mFormat so that getPrefs in onResume restores them.
		setPrefs();
		if (DEBUG)
			Log.d("ExportPlacemarks", "Activity onPause");
		super.onPause();
	}
	
	/**
	 * Activity destroyed. 
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Recalc the markers after user markers changes and get prefs.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		hideSoftKeyboard();
		getPrefs();
		// Recounted on each resume because the flag selection can change in the MarkerList screen.
		calcFlags();
		if ( mFormat != menuFus)
			setFileNameText(mFormat);
		else
			setFusionNameText();
	}
	
	/**
	 * Go to the Fusion Tables credentials activity.
	 */
	private void startFusionCredentialsActivity() {
		Intent intent = new Intent(this, 
				FusionCredentialsActivity.class);
		startActivity(intent);
	}
	
	
	/**
	 * Set the ext and date and new file data when calling back to activity from
	 * menu selects.
	 * 
	 * @param mFormat
	 */
	private void setFileNameText( int mFormat) {
		// Besides the name, this sets which controls are visible; an unknown format leaves ext
		// empty, so the name keeps no extension.
		String ext = "";
		layoutEarth.setVisibility(View.GONE);
		switch ( mFormat) {
		case menuGar:
			ext = ".csv";
			break;
		case menuGeo:
			ext = ".geo";
			break;
		case menuAsc:
			ext = ".txt";
			break;
		case menuKml:
			ext = ".kml";
			layoutEarth.setVisibility(View.VISIBLE);
			break;
		case menuKmz:
			ext = ".kmz";
			layoutEarth.setVisibility(View.VISIBLE);
			break;
		case menuGpx:
			ext = ".gpx";
			break;
		case menuGps:
			ext = ".gps";
			break;
		case menuTom:
			ext = ".asc";
			break;
		}
		// The extension also becomes the chooser's filter, for example ".gpx".
		filterPath = ext;
		buttonBrowse.setVisibility(View.VISIBLE);
		buttonEmail.setVisibility(View.VISIBLE);
		buttonFusion.setVisibility(View.GONE);
		textTable.setVisibility(View.GONE);
		// A name with no "/" is not taken as a path, so it is rebuilt under prefDir; this happens,
		// for example, after the Fusion table name was in the box.
		int slash = filename.indexOf("/");
		File test = new File(filename);
		if (slash < 0) {
				// filename is not valid
				filename = prefDir + "/" + prefFile + DataBase.dateString();
		}
		else {
			if (test.isDirectory()) {
				filename = filename + "/" + prefFile + DataBase.dateString();
			}
		}
		// Example: "/sdcard/gpsmap/pm.kmz" with Gpx chosen becomes "/sdcard/gpsmap/pm" and then
		// "/sdcard/gpsmap/pm.gpx", and filebase becomes "pm.gpx".
		filename = fileBase(filename) + ext;
		String file = fileBase(filename);
		filebase = new File(file).getName() + ext;
		textFileName.setText(filename);
	}
	
	private void setFusionNameText() {
		filename = fileBase(filename);
		int slash = filename.indexOf("/");
		// The table name is built fresh from prefFile and the date string, not from the previous
		// path.
		filename = prefFile + DataBase.dateString();
		if ( slash > 0) {
			filename = filename.substring(slash + 1, filename.length());
		}
		// the table name is what startExport reads back
		textFileName.setText(filename);
		// Nothing is written locally for Fusion, so browse, email and the Earth controls are
		// hidden.
		buttonExport.setEnabled(true);
		buttonBrowse.setVisibility(View.GONE);
		layoutEarth.setVisibility(View.GONE);
		buttonEmail.setVisibility(View.GONE);
		textTable.setVisibility(View.VISIBLE);
		buttonFusion.setVisibility(View.VISIBLE);
	}

	/**
	 * Placemarks to an ascii file.
	 */
	public void writeOutOV2() {
		// Reads every placemark, ignoring where, writes "latitude,longitude,title" lines and
		// updates neither counter.
		dataBase.open();
		dbCursor = dataBase.fetchAllPlacemarks();
		startManagingCursor(dbCursor);
		dataBase.close();
		dbCursor.moveToFirst();
		StringBuffer sb = new StringBuffer();
		while (!dbCursor.isAfterLast()) {
			String latitude = dbCursor.getString(dbCursor.getColumnIndexOrThrow("latitude"));
			sb.append(latitude + ",");
			String longitude = dbCursor.getString(dbCursor.getColumnIndexOrThrow("longitude"));
			sb.append(longitude + ",");
			String title = dbCursor.getString(dbCursor.getColumnIndexOrThrow("title"));
			sb.append(title + "\n");
			dbCursor.moveToNext();
		}
		filename = textFileName.getText().toString().trim();
		try {
			File root = Environment.getExternalStorageDirectory();
			if (root.canWrite()) {
				FileOutputStream fos = new FileOutputStream(filename);
				fos.write(sb.toString().getBytes());
				fos.close();
			}
		} catch (IOException e) {
			// On a write error it returns before the saved toast.
			if (DEBUG)
				e.printStackTrace();
			return;
		}
		Toast.makeText(getBaseContext(),
				getString(R.string.saved) + " " + filename, Toast.LENGTH_LONG)
				.show();
	}
	
	/**
	 * Get the file name without the type suffix.
	 * 
	 * @param f file name string
	 * @return file name without the suffix
	 */
	private String fileBase( String f) {
		// Cuts at the last dot anywhere in the string: "pm.kml" gives "pm", while "pm" is returned
		// unchanged.
		int dot = f.lastIndexOf(".");
		if ( dot >= 0)
			return f.substring( 0, dot);
		else
			return f;
	}
	
	/**
	 * Export completed message.
	 */
	private void finalDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.export_placemarks));
		dialog.setIcon(R.drawable.app_icon);
		String message = getString(R.string.processed) + " "
				+ String.valueOf(successLines) + " " + getString(R.string.lines)
				+ "\n"
				+ getString(R.string.exported) + " "
				+ String.valueOf(successRecords);
		// For kmz the reported name is the zipped .kmz, not the intermediate .kml.
		if (mFormat == menuKmz) {
			filename = fileBase(filename) + ".kmz";
		}
		message += " "
				+ getString(R.string.placemarks_to_file) + "\n" + filename;
		dialog.setMessage(message);
		dialog.setIcon(getApplicationContext().getResources().getDrawable(
				R.drawable.app_icon));
		dialog.setCancelable(false);
		// Handle click
		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				});
		dialog.show();
	}

	// Parseouts FORMAT BEGIN
	// ///////////////////////////////////////////////////////////////////////
	// garmin gpx
	public void parseOutGPX() {
		// waypoint
		String latitude = dbCursor.getString(dbCursor.getColumnIndexOrThrow("latitude"));
		String longitude = dbCursor.getString(dbCursor.getColumnIndexOrThrow("longitude"));
		sb.append("\n\t<wpt lat=\"" + latitude + "\" lon=\"" + longitude + "\">");
		successLines++;
		// date
		// 2011-11-02T23:12:47Z
		String date_time = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("date_time"));
		// date_time is expected as "date T time". With no "T", reading dateinfo[1] throws, and
		// doInBackground's catch ends the export with written still false.
		String[] dateinfo = date_time.split("T");
		String date = dateinfo[0];
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date dateObj = null;
		try {
			dateObj = df.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String time = dateinfo[1];
		// kk is the hour 1 to 24; if this parse fails, "h:mm" is tried. If dateObj or timeObj
		// stays null, the getters below throw and the export fails the same way.
		SimpleDateFormat sf = new SimpleDateFormat("kk:mm:ss");
		Date timeObj = null;
		try {
			timeObj = sf.parse(time);
		} catch (ParseException e) {
			if (DEBUG)
				e.printStackTrace();
			try {
				// fall back to time without seconds
				timeObj = new SimpleDateFormat("h:mm").parse(time);
			} catch (ParseException e1) {
				if (DEBUG)
					e1.printStackTrace();
				
			}
		}
		// build the string
		String yearValue = String.valueOf(dateObj.getYear() + 1900);
		String monthValue;
		// Date months are zero based
		int month = dateObj.getMonth() + 1;
		if (month < 10) {
			monthValue = "0" + String.valueOf(month);
		} else {
			monthValue = String.valueOf(month);
		}
		String dateValue;
		if (dateObj.getDate() < 10) {
			dateValue = "0" + String.valueOf(dateObj.getDate());
		} else {
			dateValue = String.valueOf(dateObj.getDate());
		}
		String hourValue;
		if (timeObj.getHours() < 10) {
			hourValue = "0" + String.valueOf(timeObj.getHours());
		} else {
			hourValue = String.valueOf(timeObj.getHours());
		}
		String minValue;
		if (timeObj.getMinutes() < 10) {
			minValue = "0" + String.valueOf(timeObj.getMinutes());
		} else {
			minValue = String.valueOf(timeObj.getMinutes());
		}
		String s;
		if (timeObj.getSeconds() < 10) {
			s = "0" + String.valueOf(timeObj.getSeconds());
		} else {
			s = String.valueOf(timeObj.getSeconds());
		}
		// Example: "2011-11-02T23:12:47Z" gives date "2011-11-02" and time "23:12:47Z"; parse
		// reads only the leading "23:12:47", so dateTime becomes "2011-11-02T23:12:47Z".
		String dateTime = yearValue + "-" + monthValue + "-" + dateValue + "T"
				+ hourValue + ":" + minValue + ":" + s + "Z";
		// GPX times are UTC: a stored time with its offset ("...ss.SSS+0100Z") is converted
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// Example: "2011-11-02T23:12:47.000+0100" becomes "2011-11-02T22:12:47Z"; a value
			// without milliseconds and offset fails this parse and keeps the string built above.
			dateTime = utc.format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(date_time));
		} catch (ParseException e) {
			// no offset: the time is written as it is stored
		}
		sb.append("\n\t\t<time>" + dateTime + "</time>");
		successLines++;
		// name
		String title = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("title"));
		// htmlEncode escapes characters such as & and <, so titles and bodies cannot break the
		// XML.
		sb.append("\n\t\t<name>" + TextUtils.htmlEncode(title) + "</name>");
		successLines++;
		// description
		String body = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("body"));
		sb.append("\n\t\t<desc>" + TextUtils.htmlEncode(body) + "</desc>");
		successLines++;
		// close
		sb.append("\n\t</wpt>");
		successLines++;
	}
	
	/**
	 * Build the insert statements for Fusion Tables from the table name
	 * and the placemark data.
	 * 
	 * "INSERT INTO " + table 
	 * + " (id, title, body, latitude, longitude, altitude, location, marker, timestamp) "
	 * + "VALUES ('" + ...
	 * 
	 * @param table
	 */
	private void parseOutFusion(String table) {
		// Builds one INSERT whose column list matches the CREATE TABLE in doInBackground; every
		// value is quoted, including the numbers.
		String id = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("_id"));
		sb.append("INSERT INTO " + table); 
		sb.append(" (id, title, body, latitude, longitude, altitude, location, marker, timestamp) "); 
		sb.append("VALUES ('" + id + "', ");
		// title
		String title = dbCursor.getString( dbCursor
				.getColumnIndexOrThrow("title"));
		// Text values are placed inside single quotes, each quote in them doubled.
		sb.append( "'" + title.replace("'", "''") + "',");
		successLines++;
		// body
		String body = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("body"));
		sb.append( "'" + body.replace("'", "''") + "', "); 
		successLines++;
		// coords
		String latitude = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("latitude"));
		sb.append( "'" + latitude + "', ");
		String longitude = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("longitude"));
		sb.append( "'" + longitude + "', "); 
		String altitude = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("altitude"));
		sb.append( "'" + altitude + "', ");
		// KML order is longitude, latitude, altitude: lat 48.1, lon 11.5, alt 520 gives
		// "11.5,48.1,520".
		String coord = longitude.toString() 
			+ "," + latitude.toString() 
			+ "," + altitude.toString();
		sb.append( "'<Point><coordinates>" + coord + "</coordinates></Point>',"); 
		successLines++;
		// marker
		String marker = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("flag"));
		sb.append( "'" + marker + "', "); 
		// timestamp
		String timestamp = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("date_time"));
		sb.append( "'" + timestamp + "');"); 
		// Four lines are counted per record.
		successLines++;
	}
	
	/**
	 * kml format
	 */
	public void parseOutKML() {
		// name
		sb.append("<Placemark>\n");
		successLines++;
		// title
		String title = dbCursor.getString( dbCursor
				.getColumnIndexOrThrow("title"));
		// CDATA keeps title and body unescaped inside the XML.
		sb.append("<name><![CDATA[" + title + "]]></name>\n");
		successLines++;
		// body
		String body = dbCursor.getString( dbCursor
				.getColumnIndexOrThrow("body"));
		sb.append("<description><![CDATA[" + body + "]]></description>\n");
		successLines++;
		// coords
		String latitude = dbCursor.getString( 
				dbCursor.getColumnIndexOrThrow("latitude"));
		String longitude = dbCursor.getString(
				dbCursor.getColumnIndexOrThrow("longitude"));
		String altitude = dbCursor.getString(
				dbCursor.getColumnIndexOrThrow("altitude"));
		// KML lists longitude first, then latitude, then altitude.
		String coord = longitude.toString() 
			+ "," + latitude.toString() 
			+ "," + altitude.toString();
		sb.append("<Point><coordinates>" + coord + "</coordinates></Point>\n");
		successLines++;
		sb.append("</Placemark>\n");
		// Five lines are counted per placemark.
		successLines++;
	}

	/**
	 * text format
	 */
	private void parseOutTXT() {
		String latitude = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("latitude"));
		sb.append(latitude + ",");
		String longitude = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("longitude"));
		sb.append(longitude + ",");
		// replace , with ; 
		String title = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("title")).replace(",", ";");
		sb.append(title + "\n");
		successLines++;
	}

	/**
	 * Tom 
	 */
	private void parseOutTom() {
		// Longitude comes first here, the reverse of the text format; the title is written
		// unchanged.
		String longitude = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("longitude"));
		sb.append(longitude + ",");
		String latitude = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("latitude"));
		sb.append(latitude + ",");
		String title = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("title"));
		sb.append(title + "\n");
		successLines++;
	}
	
	/**
	 * gps format
	 */
	private void parseOutGPS() {
		// gps id,title,body,lat,lng,alt,time,marker
		String id = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("_id"));
		// Fields in order: id, title, body, lat, lng, alt, time, marker; commas inside title and
		// body become ";".
		sb.append(id + ",");
		// replace , with ; 
		String title = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("title")).replace(",", ";");
		sb.append(title + ",");
		// replace , with ; 
		String body = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("body")).replace(",", ";");
		sb.append(body + ",");
		String latitude = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("latitude"));
		sb.append(latitude + ",");
		String longitude = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("longitude"));
		sb.append(longitude + ",");
		String altitude = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("altitude"));
		sb.append(altitude + ",");
		String date_time = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("date_time"));
		sb.append(date_time + ",");
		String flag = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("flag"));
		sb.append(flag + "\n");
		successLines++;
	}
	
	/**
	 * garmin mapsource format
	 */
	private void parseOutGarmin() {
		String longitude = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("longitude"));
		sb.append(longitude + ",");
		String latitude = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("latitude"));
		sb.append(latitude + ",");
		String title = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("title"));
		sb.append(title + ",");
		String body = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("body")).replace("\n", " ")
				.replace(",", " ");
		sb.append(body + "\n");
		successLines++;
	}

	/**
	 * comma deliminited with address
	 */
	private void parseOutADD() {
		String latitude = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("latitude"));
		String longitude = dbCursor.getString(dbCursor
				.getColumnIndexOrThrow("longitude"));
		// A non-numeric coordinate makes valueOf throw, which doInBackground catches as a failed
		// export.
		Double klat = Double.valueOf(latitude);
		Double klong = Double.valueOf(longitude);
		String address = GeoCodeUtils.getAddress(this, klat, klong);
		sb.append(address + "\n");
		successLines++;
	}

	/**
	 * Calc the flags and match to placemarks
	 */
	public void calcFlags() {
		// initialize selected flags
		// use the markers to get the placemarks
		int selected = 0;
		// Column indexes in the fetchAllFlags cursor: column 3 is read as the selection state (1
		// means selected) and column 0 as the row id matched against placemark flag.
		final int SELECT_COLUMN = 3;
		final int ROW_COLUMN = 0;
		String constraint = "( flag = ";
		try {
			dataBase.open();
			// all placemark titles are used for count of placemarks
			Cursor flagsCursor = dataBase.fetchPlacemarkTitles();
			startManagingCursor(flagsCursor);
			// Counts every placemark for the denominator of the display; the cursor is closed
			// straight away.
			totalPlacemarks = flagsCursor.getCount();
			flagsCursor.close();
			flagsCursor = dataBase.fetchAllFlags();
			startManagingCursor(flagsCursor);
			int ct = 0;
			where = "";
			if (flagsCursor.moveToFirst()) {
				do {
					// loop through the flags cursor
					int select = flagsCursor.getInt(SELECT_COLUMN);
					int row = flagsCursor.getInt(ROW_COLUMN);
					// convert to where condition spanning OR
					if (select == 1) {
						selected++;
						if (where.length() > 0) {
							where += " OR " + constraint + String.valueOf(row)
									+ " ) ";
						} else {
							where += constraint + String.valueOf(row) + " ) ";
						}
					}
					ct++;
				} while (flagsCursor.moveToNext());
			}
			flagsCursor.moveToFirst();
			// With no selected flag, where becomes "0" and the count is set to 0 without a query.
			if (selected != 0) {
				Cursor placemarkCursor = dataBase.fetchTotalPlacemarkFlags(where);
				startManagingCursor(placemarkCursor);
				selectedPlacemarks = placemarkCursor.getCount();
			} else {
				selectedPlacemarks = 0;
				// no marker displayed: the export matches no placemark, as the screen says
				where = "0";
			}
			if (dataBase != null) {
				dataBase.close();
			}
		} catch (SQLException e) {
			if (DEBUG)
				e.printStackTrace();
		}
		// set the form text
		textTotalPlacemarks.setText(String.valueOf(selectedPlacemarks) + "/"
				+ String.valueOf(totalPlacemarks));
	}

	/**
	 * Not used; always returns an empty string.
	 * 
	 * @return String date_time
	 */

	private String parseDate(String date_time) {
		return "";
	}
		
	/**
	 * Set the export format from the spinner selection.
	 */
	private class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// pos maps directly onto the menu constants.
			mFormat = pos;
			if ( mFormat != menuFus)
				setFileNameText(mFormat);
			else
				setFusionNameText();
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}

	// Progress AsyncTask
	private ExportFile exportTask;
	private Context context;
	private String filterPath = "dir";

	/**
	 * Runs once per export: onPreExecute prepares the cursor and output on the UI thread,
	 * doInBackground formats and writes, and onPostExecute reports. A fresh instance is made each
	 * time.
	 */
	private class ExportFile extends AsyncTask<Void, Void, Void> {
		/**
		 * Declare the dialog.
		 */
		private ProgressDialog Dialog = new ProgressDialog(PlacemarksExport.this);
		private int progressCur = 0;
		// set once the file is written or the table sent; a failure on the way leaves it false
		private boolean written = false;

		/**
		 * Progress bar
		 */
		@Override
		protected void onPreExecute() {
			// On the UI thread: the cursor is left on the first row for the loops in
			// doInBackground.
			exportRunning = true;
			dataBase.open();
			dbCursor = dataBase.fetchPlacemarksWhere(where);
			startManagingCursor(dbCursor);
			dbCursor.moveToFirst();
			int size = dbCursor.getCount();
			// With no rows the task is cancelled, so onPostExecute is not called; that is why
			// exportRunning is cleared here.
			if (size == 0) {
				dataBase.close();
				Toast.makeText( getBaseContext(),
						getString( R.string.no_markers_to_export), Toast.LENGTH_LONG).show();
				exportRunning = false;
				cancel(true);
			} else {
				// display dialog
				Dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				Dialog.setProgress(progressCur);
				Dialog.setMessage(getString(R.string.exporting_start));
				// initialize the formatted sb
				sb = new StringBuffer();
				File root = Environment.getExternalStorageDirectory();
				filebase = "";
				filename = textFileName.getText().toString().trim();
				// KMZ is first written as a .kml with the same base name: "/sdcard/gpsmap/pm.kmz"
				// becomes "/sdcard/gpsmap/pm.kml", and filebase becomes "pm.kml".
				if (mFormat == menuKmz) {
					filename = fileBase(filename) + ".kml";
					filebase = new File(filename).getName();
				}
				if ( mFormat != menuFus) {
					try {
						if (root.canWrite()) {
								// Only root/gpsmap is created; a file in another missing folder
								// makes FileWriter throw, which cancels the task.
								File homedir = new File(root + "/gpsmap/");
								homedir.mkdirs();
								File file = new File(filename);
								// Plain file name used for the private copy and the Earth URL.
								filebase = file.getName();
								FileWriter gpxwriter = new FileWriter(file);
								out = new BufferedWriter(gpxwriter);
						}
					} catch (Exception e) {
						e.printStackTrace();
						exportRunning = false;
						this.cancel(true);
						return;
					}
				}
				progressMax = size;
				Dialog.setMax(progressMax);
				Dialog.show();
			}
		}

		/**
		 * The main background task.
		 */
		@SuppressLint("WorldReadableFiles")
		protected Void doInBackground(Void... unused) {
			// Every format loop does the same: format the current row into sb, count it, move the
			// progress bar, then advance the cursor. i is only passed along.
			int i = 0;
			try {
				switch (mFormat) {
				case menuAsc:
					while (!dbCursor.isAfterLast()) {
						parseOutTXT();
						// set the progress pointer
						progressCur++;
						successRecords++;
						onProgressUpdate( i);
						dbCursor.moveToNext();
					}
					dataBase.close();
					break;
				case menuFus:
					// Without a token nothing is sent.
					if (FusionApi.existsFusionToken( context)) {
						// create the table
						StringBuffer sql = new StringBuffer();
						// The table name is quoted with its quotes doubled ("Bob's" becomes
						// 'Bob''s'). The response is read as JSON, and the first cell of the first
						// row is used as the table id in the inserts.
						sql.append("CREATE TABLE '" + filename.replace("'", "''") + "' "); 
						sql.append("(id: NUMBER, title: STRING, body: STRING, "); 
						sql.append("latitude: NUMBER, longitude: NUMBER, altitude: NUMBER, "); 
						sql.append("location: LOCATION, marker: STRING, timestamp: DATETIME)"); 
						String results = FusionApi.performPostCall( context, sql.toString(), null);
						JsonElement jelement = new JsonParser().parse(results);
						String table = jelement.getAsJsonObject().
								getAsJsonArray("rows").get(0).
										getAsJsonArray().get(0).getAsString();
						int records = dbCursor.getCount();
						// Each record is sent as its own INSERT call, whether there is one record
						// or many.
						if (records == 1) {
							// no loop for one record
							sb = new StringBuffer();
							parseOutFusion( table);
							FusionApi.performPostCall(context, sb.toString(), null);
							progressCur++;
							successRecords++;
							onProgressUpdate( i);
						} else if (records > 1) {
							// one insert call per record
							sb.append("sql=");
							while (!dbCursor.isAfterLast()) {
								sb = new StringBuffer();
								parseOutFusion( table);
								progressCur++;
								successRecords++;
								onProgressUpdate( i);
								dbCursor.moveToNext();
								// Posted after moveToNext, but sb still holds the row just
								// formatted.
								FusionApi.performPostCall( context, sb.toString(), null);
							}
						}
					}
					break;
				case menuGar:
					while (!dbCursor.isAfterLast()) {
						parseOutGarmin();
						// set the progress pointer
						progressCur++;
						successRecords++;
						onProgressUpdate( i);
						dbCursor.moveToNext();
					}
					dataBase.close();
					break;
				case menuGeo:
					while (!dbCursor.isAfterLast()) {
						parseOutADD();
						// set the progress pointer
						progressCur++;
						successRecords++;
						onProgressUpdate( i);
						dbCursor.moveToNext();
					}
					dbCursor = null;
					break;
				case menuKml:
					// Four header lines are counted before the placemarks.
					sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
					successLines++;
					sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n");
					successLines++;
					sb.append("<Document>\n");
					successLines++;
					sb.append("<name>GPSMap Export</name>\n");
					successLines++;
					while (!dbCursor.isAfterLast()) {
						parseOutKML();
						progressCur++;
						onProgressUpdate(i);
						successRecords++;
						dbCursor.moveToNext();
					}
					dbCursor.close();
					sb.append("</Document>\n");
					successLines++;
					sb.append("</kml>\n");
					successLines++;
					dataBase.close();
					break;
				case menuKmz:
					// head is rebuilt for each export; parseOutKMZ adds a style to it for each new
					// marker, which is why it is kept apart from sb.
					head = new StringBuffer();
					markerStyles = new ArrayList<String>();
					head.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
					successLines++;
					head.append("<kml xmlns=\"http://earth.google.com/kml/2.2\">\n");
					successLines++;
					head.append("<Document>\n");
					successLines++;
					// The document name is the intermediate file name, for example "pm.kml".
					head.append("<name>" + filebase + "</name>\n");
					successLines++;
					while (!dbCursor.isAfterLast()) {
						parseOutKMZ();
						progressCur++;
						onProgressUpdate(i);
						successRecords++;
						dbCursor.moveToNext();
					}
					dbCursor.close();
					sb.append("</Document>\n");
					successLines++;
					sb.append("</kml>\n");
					successLines++;
					dataBase.close();
					break;
				case menuGpx:
					sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>");
					successLines++;
					sb.append("\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"");
					successLines++;
					sb.append("\ncreator=\"Android GPSMap\" version=\"1.1\">");
					successLines++;
					while (!dbCursor.isAfterLast()) {
						parseOutGPX();
						progressCur++;
						onProgressUpdate( i);
						successRecords++;
						dbCursor.moveToNext();
					}
					sb.append("\n</gpx>\n");
					successLines++;
					dataBase.close();
					break;
				case menuGps:
					while (!dbCursor.isAfterLast()) {
						parseOutGPS();
						// set the progress pointer
						progressCur++;
						successRecords++;
						onProgressUpdate( i);
						dbCursor.moveToNext();
					}
					dataBase.close();
					break;
				case menuTom:
					while (!dbCursor.isAfterLast()) {
						parseOutTom();
						progressCur++;
						successRecords++;
						onProgressUpdate( i);
						dbCursor.moveToNext();
					}
					break;
				}
				if ( mFormat != menuFus) {
					try {
						// head only used in kmz format
						if ( mFormat == menuKmz) {
							// head is written before sb, so the styles come before the placemarks
							// that refer to them.
							out.write(head.toString());
						}
						out.write(sb.toString());
						if (DEBUG)
							Log.d("CSV", filename + " file written");
					} catch (IOException ioe) {
						// A write error returns before written is set, so onPostExecute shows the
						// failure toast; finally still closes the writer.
						Log.d("CSV", "Could not write file " + filename + ioe.getMessage());
						dataBase.close();
						return null;
					} finally {
						// close the file so we can view it
						out.close();
					}
					try {
						if ( mFormat == menuKmz) {
							// KMZ is zipped with its marker images by makeFileKMZ; any other
							// format is copied into the app's private files under filebase.
							makeFileKMZ();
						} else {
							FileUtils.copyFile(new FileInputStream(filename), 
								context.openFileOutput(filebase, MODE_PRIVATE));
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} 
				// Reached only if no exception escaped; copy errors above are caught and only
				// printed, so they leave this set.
				written = true;
			} catch (Exception eSQL) {
				Log.d("EXPORT", "Could not read database " + eSQL.getMessage());
			}
			return null;
		}

		/**
		 * Update the progress pointer
		 * 
		 * @param i unused
		 */
		public void onProgressUpdate(Integer i) {
			// Takes an Integer rather than the Void parameter, so it only runs on the direct calls
			// in doInBackground and moves the bar to progressCur.
			Dialog.setProgress(progressCur);
		}

		/**
		 * Complete and tell the user with Dialog.
		 */
		protected void onPostExecute(Void unused) {
			// success, or a failure message
			try {
				// Runs on the UI thread after doInBackground.
				exportRunning = false;
				Dialog.dismiss();
				// The dialog is dropped with the task; every export builds a new ExportFile.
				Dialog = null;
				if (!written) {
					Toast.makeText(getBaseContext(), getString(R.string.export_failed) + " " + filename, Toast.LENGTH_LONG).show();
					return;
				}
				// Email comes first; with neither flag set, the summary dialog is shown.
				if (sendEmail)
					sendEmailAttachment();
				// The Earth path replaces the summary dialog. Email and Earth flags are reset by
				// their own handlers after use, and each button clears the other ones.
				if (sendEarth) 
					startKMLServer();
				else 
					finalDialog();
			} catch (Exception e) {
				// ignore
			}
		}
	} // exportFiles

	/**
	 * Show the markers.
	 */
	private void showMarkers() {
		// On return, onResume recounts the placemarks for any flag changes.
		Intent i = new Intent(this, MarkerList.class);
		startActivity(i);
	}
	
	/**
	 * Send the file as an email attachment.
	 */
	private void sendEmailAttachment() {
		// After makeFileKMZ the name already ends in .kmz, so this leaves it unchanged.
		if (mFormat == menuKmz) {
			filename = fileBase(filename) + ".kmz";
		}
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		Log.v(getClass().getSimpleName(), "filename=" + Uri.parse("file://" + filename));
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.parse("file://" + filename));
		startActivity(Intent.createChooser(emailIntent,
				getString(R.string.send_email)));
		sendEmail = false;
	}

	private boolean getKeyboardState() {
		boolean test = false;
		// isAcceptingText is true while a view is connected to the input method, which is taken as
		// the keyboard being shown.
		if (imm.isAcceptingText()) {
			if (DEBUG)
				Log.d("IMM", "Software Keyboard was shown");
			test = true;
		} else {
			if (DEBUG)
				Log.d("IMM", "Software Keyboard was not shown");
			test = false;
		}
		return test;
	}
	
	private void hideSoftKeyboard() {
		boolean keyboardUp = getKeyboardState();
		if (keyboardUp)
			imm.hideSoftInputFromWindow(textFileName.getWindowToken(), 0);
	}

	/**
	 * Start the KML server if it is not running and open Google Earth.
	 */
	private void startKMLServer() {
		// check if server is running
		Intent serverIntent = new Intent( android.content.Intent.ACTION_VIEW);
		// The start action string depends on MainMap.PRO.
		if (MainMap.PRO) {
			serverIntent.setAction(getString(R.string.service_kml_start_pro));
		}
		else {
			serverIntent.setAction(getString(R.string.service_kml_start));
		}
		// Earth opens right after the server activity starts, without waiting for the service to
		// be up.
		if ( ! isWebServiceRunning()) {
			startActivity(serverIntent);
			startGoogleEarth();
		}
		else {
			startGoogleEarth();
		}
	}
	
	/**
	 * Check if service is running already.
	 * @return TRUE if running
	 */
	private boolean isWebServiceRunning() {
		boolean test = false;
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			String serviceString = service.service.getClassName();
			if ( DEBUG)
				Log.d("SERVICES RUNNING", serviceString);
			// Matches on a substring of each running service's class name.
			if ( serviceString.contains("com.appspot.dranoto.kmlserver.WebService")) {
				test = true;
				break;
			}
		}
		return test;
	}

	private void startGoogleEarth() {
		// open in google earth if installed, else go to the market
		if ( isGoogleEarthInstalled()) {
			Intent earthIntent = new Intent( android.content.Intent.ACTION_VIEW);
			earthIntent.setClassName("com.google.earth", "com.google.earth.EarthActivity");
			// setup url to mime type
			if ( filebase.endsWith("kml")) {
				if (MainMap.PRO) {
					earthIntent.setDataAndType(Uri.parse("http://localhost:8001/" + filebase), 
							"application/vnd.google-earth.kml+xml");
				}
				else {
					earthIntent.setDataAndType(Uri.parse("http://localhost:8000/" + filebase), 
							"application/vnd.google-earth.kml+xml");
				}
			}
			else {
				if (MainMap.PRO) {
					earthIntent.setDataAndType(Uri.parse("http://localhost:8001/" + filebase), 
							"application/vnd.google-earth.kmz");
				}
				else {
					earthIntent.setDataAndType(Uri.parse("http://localhost:8000/" + filebase), 
							"application/vnd.google-earth.kmz");
				}
			}
			startActivity(earthIntent);
		}
		else {
			// Without Earth installed, its market page opens instead.
			Intent marketIntent =  new Intent(
				android.content.Intent.ACTION_VIEW, 
				Uri.parse("http://market.android.com/details?id=com.google.earth"));
			startActivity(marketIntent); 
		}
		// Cleared here so that a later plain export does not open Earth.
		sendEarth = false;
	}
	
	/**
	 * Check if google earth is installed.
	 * @return true if earth installed
	 */
	private boolean isGoogleEarthInstalled() {
		String earth = "com.google.earth";
		List<ApplicationInfo> packages;
		PackageManager pm;
		boolean test = false;
		pm = getPackageManager();
		//get a list of installed apps.
		packages = pm.getInstalledApplications(0);

		// Scans every installed application for the exact package name; the loop runs to the end
		// and logs each match.
		for (ApplicationInfo packageInfo : packages) {
			String tempinfo = packageInfo.packageName;
			if (tempinfo.equals(earth)) {
				test = true;
				Log.v("Street View Found", tempinfo);
			}
		}
		return test;
	}
	
		/**
		 * kmz format
		 */
		private ArrayList<String> markerStyles;

		/**
		 * The description is an HTML table inside CDATA that links "<flag>_large.png", which
		 * makeFileKMZ writes into the archive.
		 */
		public void parseOutKMZ() {
			// name
			sb.append("<Placemark>\n");
			successLines++;
			// title
			String body = dbCursor.getString(dbCursor
					.getColumnIndexOrThrow("body"));
			String title = dbCursor.getString(dbCursor
					.getColumnIndexOrThrow("title"));
			String marker = dbCursor.getString(dbCursor
					.getColumnIndexOrThrow("flag"));
			String imgFileLarge = marker + "_large.png";
			// coords
			String latitude = dbCursor.getString(dbCursor
					.getColumnIndexOrThrow("latitude"));
			String longitude = dbCursor.getString(dbCursor
					.getColumnIndexOrThrow("longitude"));
			String altitude = dbCursor.getString(dbCursor
					.getColumnIndexOrThrow("altitude"));
			String datetime = dbCursor.getString(dbCursor
					.getColumnIndex("date_time"));
			sb.append("<name><![CDATA[" + title + "]]></name>\n");
			successLines++;
			// make the table detail
			sb.append("<description><![CDATA[");
			sb.append("<div align=\"center\">\n");
			sb.append("<a href=\"" + imgFileLarge + "\"><h1>" + title + "</h1></a>\n");
			sb.append("<a href=\"" + imgFileLarge + "\"><img src=\"" + imgFileLarge + "\"></a>\n");
			sb.append("<h2>" + title + "</h2>\n");
			sb.append("<h3>Placemark Data</h3>\n");
			sb.append("</div>\n");
			sb.append("<table width=\"90%\" align=\"center\"><tr><td>\n");
			sb.append("Body/Address:");
			sb.append("</td><td>" + body + "</td></tr><tr><td>\n");
			sb.append("Date/Time:");
			sb.append("</td><td>" + datetime + "</td></tr><tr><td>\n");
			sb.append("Latitude:");
			sb.append("</td><td>" + latitude + "</td></tr><tr><td>\n");
			sb.append("Longitude:");
			sb.append("</td><td>" + longitude + "</td></tr><tr><td>\n");
			sb.append("Altitude:");
			sb.append("</td><td>" + altitude + "</td></tr>");
			sb.append("</table>");
			sb.append("]]></description>\n");
			successLines++;
			// style kmz custom
			if ( markerStyles.indexOf(marker) < 0) {
				markerStyles.add(marker);
				parseOutKMZHead( marker);
			}
			// "#3Map" refers to the StyleMap id "3Map" written by parseOutKMZHead.
			sb.append("<styleUrl>#" + marker + "Map</styleUrl>");
			String coord = longitude.toString() 
					+ "," + latitude.toString() 
					+ "," + altitude.toString();
			sb.append("<Point><coordinates>" + coord + "</coordinates></Point>\n");
			successLines++;
			sb.append("</Placemark>\n");
			// Five lines are counted per placemark.
			successLines++;
		}

		/**
		 *  Add to the head the styles, e.g. for marker 12:
		 *  <Style id="12"><IconStyle><Icon><href>12.png</href></Icon></IconStyle></Style>\n
		 *  
		 *  <StyleMap id="12Map">
		 *  <Pair><key>normal</key><styleUrl>#12</styleUrl></Pair>
		 *  <Pair><key>highlight</key><styleUrl>#12</styleUrl></Pair>
		 *  </StyleMap>\n
		 *  
		 * @param marker number
		 */
		private void parseOutKMZHead( String marker) {
			// The normal and highlight keys both point to the same style, so the icon does not
			// change on hover.
			String imgFile = marker + ".png";
			head.append("<Style id=\"" + marker + "\">\n");
			head.append("<IconStyle><Icon><href>" + imgFile + "</href></Icon></IconStyle>\n</Style>\n");
			head.append("<StyleMap id=\"" + marker + "Map\">\n");
			head.append("<Pair><key>normal</key><styleUrl>#" + marker + "</styleUrl></Pair>\n");
			head.append("<Pair><key>highlight</key><styleUrl>#" + marker + "</styleUrl></Pair>\n</StyleMap>\n");
 		}
		
		/**
		 * Write files to kmz.
		 */
		@SuppressLint("WorldReadableFiles")
		private void makeFileKMZ() {
			try {
				// need to copy new from filename
				FileInputStream in = new FileInputStream( new File( filename));
				FileOutputStream out = context.openFileOutput(filebase, MODE_PRIVATE);
				FileUtils.copyFile(in, out);
			    out.close();
				// zip the marker files
			    Bitmap bitmap = null;
			    FileOutputStream imageOut;
				ArrayList<String> filenames = new ArrayList<String>();
				filenames.add( filebase);
				for (String marker : markerStyles) {
					String imgFile = marker + ".png";
					String imgFileLarge = marker + "_large.png";
					// add files to zip
					filenames.add( imgFileLarge);
					filenames.add( imgFile);
						// find the marker bitmap from the drawable
				    Drawable drawable = MainMap.findMarkerImage(Integer.parseInt(marker));
				    // Each marker is written twice: the drawable's bitmap unchanged as the large
				    // image, then resized to 48 by 48 under the plain name.
				    int height = 48, width = 48;
				    bitmap = ((BitmapDrawable)drawable).getBitmap();
				    // write the large size
					imageOut = context.openFileOutput(imgFileLarge, MODE_PRIVATE );
					imageOut.write( BitmapUtils.getBitmapAsByteArray( bitmap));
					imageOut.close();
				    // resize for google details bubble
					bitmap = BitmapDrawableResize.resizeBitmap(width, height, bitmap);
					imageOut = context.openFileOutput(imgFile, MODE_PRIVATE);
					imageOut.write(BitmapUtils.getBitmapAsByteArray(bitmap));
					imageOut.close();
				}
				// the large bitmaps are MainMap's cached marker drawables, so none is recycled
				String[] files = new String[filenames.size()];
				int i = 0;
				for (String fn : filenames) {
					files[i] = fn;
					i++;
				}
				// Both names switch to .kmz before zipping, so finalDialog, the email and Earth
				// all see the archive.
				filebase = fileBase(filebase) + ".kmz";
				filename = fileBase(filename) + ".kmz";
				FileUtils.zipFiles(context, files, filebase);
				// The zip built in private storage is copied out to the external .kmz path next to
				// the .kml.
				FileUtils.copyFile(context.openFileInput(filebase), new FileOutputStream(new File( filename)));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

}// class
