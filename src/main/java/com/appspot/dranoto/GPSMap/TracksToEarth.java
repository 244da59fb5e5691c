/*
 * Exports one recorded track as a KML tour file, then optionally hands the file to an email
 * chooser or to a local KML web service and the com.google.earth viewer. onCreate takes the track
 * id from the start intent, marks that track as the only displayed one, and loads its title and
 * point cursor. onResume works out the distance, the max speed and the start and stop times from
 * the points. Each export button resets the counters and send flags and calls startExport, which
 * runs the ExportFile task unless one is already running or the user declines to overwrite an
 * existing file. The task builds the document in two buffers, writes it out, copies it into
 * private storage, and then shows a summary and starts the chosen follow-up.
 */
package com.appspot.dranoto.GPSMap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.dranoto.providers.ContentProviderDatabase;
import com.appspot.dranoto.utils.FileUtils;
import com.dranoto.explorer.Explorer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Implements TextWatcher with empty callbacks. The file name field is read directly at export time
 * rather than tracked as it changes.
 */
public class TracksToEarth extends Activity implements TextWatcher {
    private static final int PICK_REQUEST_CODE = 0;
    /**
     * Static, so the metric preference read by getPrefs is shared by every instance until the
     * process ends. Its current value is also the default passed to getBoolean.
     */
    private static boolean forceMetric = false;
    /**
     * Starts from MainMap.DEBUG, but getPrefs overwrites it with the debug preference during
     * onCreate.
     */
    private boolean DEBUG = MainMap.DEBUG;
    private InputMethodManager imm;
    /**
     * Summary text filled during export. It goes into the document description and into the first
     * Placemark's balloon.
     */
    public String body;
    private Context context;
    private EditText textFileName;
    /**
     * Prefix for generated file names, followed by DataBase.dateString() and ".kml".
     */
    private String prefFile = "tracks-";
    private String prefDir = "";
    private Button buttonBrowse;
    private Button buttonExport;
    private Button buttonEarth;
    private Button buttonEmail;
    private ImageButton buttonTracks;
    private BufferedWriter out;
    private String filebase;
    /**
     * Holds the main KML document. onPreExecute recreates it for each export, so text from an
     * earlier run is not carried over.
     */
    private StringBuffer sb;
    /**
     * Collects Placemark elements while the tour is built. They are appended to sb after the tour,
     * and the buffer is then set to null until the next onPreExecute.
     */
    private StringBuffer placemarkBuffer;
    private static ContentProviderDatabase contentDb;
    /**
     * Replaced on every loadTrack call. parseOutKMLTrack closes it after reading, so each export
     * needs a fresh load, which onPreExecute provides.
     */
    private Cursor trackPointsCursor;
    /**
     * Cursor over the displayed tracks, from which loadTrack takes the title. onCreate also
     * declares a local with the same name that shadows this field.
     */
    private Cursor trackCursor;
    private ExportFile exportTask;
    private TextView txtTotalTracks;
    private int totalTracks = 0;
    private int selectedTracks = 1;
    /**
     * Format index compared with EARTH (0) and GPX (1). Only MyOnItemSelectedListener changes it,
     * so it stays EARTH unless that listener is attached.
     */
    private int mFormat = 0;
    private String filename = null;
    private boolean sendEmail = false;
    private boolean sendEarth = false;
    /**
     * Line count shown in finalDialog. Each export button resets it to 0, and the builders add to
     * it as they append text.
     */
    private int successLines = 0;
    /**
     * Record count shown in finalDialog. Each button resets it to 1 and nothing else changes it.
     */
    private int successRecords = 1;
    private String title;
    private TextView mTitleText;
    /**
     * Id of the exported track, taken from the "_id" extra. It stays null if the extra is absent,
     * and the activity then finishes.
     */
    private Long mTrackId;
    /**
     * Duration of the track in seconds. calcTotalTime sets it, and it is the divisor for the
     * average speed in the description.
     */
    private float mSeconds;
    /**
     * Total distance in meters. It stays null until calcTrack has walked the points at least once.
     */
    private Float mMeters;
    /**
     * Timestamps in the pattern yyyy-MM-dd'T'HH:mm:ss.SSSZ. mStart comes from the first point and
     * mStop from the track row or the last point.
     */
    private String mStart;
    private String mStop;
    private static final int aMinute = 60000;
    private static final int aSecond = 1000;
    /**
     * 60,000 × 60 = 3,600,000 ms.
     */
    private static final int aHour = aMinute * 60;
    /**
     * Running sum built by calcTrack, which copies it into mMeters when the loop finishes.
     */
    private float trackDistance;
    private float lastSpeed;
    /**
     * Highest speed column value seen by calcTrack. It is passed to reportSpeed as meters per
     * second.
     */
    private float maxSpeed;

    public TracksToEarth() {
    }

    @Override
    public void startManagingCursor(Cursor c) {
        // On API level 13 (HONEYCOMB_MR2) and later this override does nothing, so cursors are not
        // tied to the activity lifecycle there. They are released only by explicit close calls.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            super.startManagingCursor(c);
        }
    }

    private String fileBase(String file) {
        // Removes the part from the last dot on. For example, "/x/run.gpx" becomes "/x/run". Names
        // shorter than 4 characters, or names with no dot, come back unchanged.
        if (file.length() >= 4 && file.contains(".")) {
            return file.substring(0, file.lastIndexOf("."));
        } else {
            return file;
        }
    }

    private void getPrefs() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.DEBUG = mPrefs.getBoolean(getString(R.string.debug), false);
        this.filename = mPrefs.getString(getString(R.string.file_pref_tracks), null);
        this.prefDir = FileUtils.getHome() + "/";
        if (this.filename == null) {
            // Without a stored preference, builds home + "/tracks-" + dateString + ".kml".
            // onCreate replaces this later with a name based on the title.
            this.filename = this.prefDir + this.prefFile + DataBase.dateString() + ".kml";
        }
        // getString is called on the context field, so onCreate must assign context before it
        // calls getPrefs.
        forceMetric = mPrefs.getBoolean(this.context.getString(R.string.metric), forceMetric);

    }

    private void setPrefs() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mPrefs.edit();
        // Saves filterPath under the filter_path key. commit writes synchronously, which matters
        // because onPause also calls this method.
        editor.putString(getString(R.string.filter_path), this.filterPath);
        editor.commit();
    }

    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity matches the action with the default category. Any
        // non-empty result counts.
        return list.size() > 0;
    }

    public void selectFile() {
        // Opens the file explorer with the current name and extension filter. DIRECTORY_OK lets
        // the user pick a folder, which onActivityResult handles.
        final Intent intent = new Intent(this, Explorer.class);
        intent.putExtra("DIRECTORY_OK", true);
        intent.putExtra("FILE_FILTER", filterPath);
        intent.putExtra("FILE_PATH", filename);
        startActivityForResult(intent, PICK_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == PICK_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // If no FILE_PATH extra comes back, the previous filename is kept and then checked
                // below.
                if (intent.hasExtra("FILE_PATH")) {
                    filename = intent.getStringExtra("FILE_PATH");
                }
                File test = new File(filename);
                // When a directory is chosen, a generated name is appended. For example,
                // "/sdcard/kml" becomes "/sdcard/kml/tracks-<dateString>.kml".
                if (test.isDirectory()) {
                    filename = filename + "/" + prefFile + DataBase.dateString() + ".kml";
                }
                textFileName.setText(filename);
                // Saves filterPath, not the chosen name.
                setPrefs();
            }
        } else {
            // Reached only for other request codes. A non-OK result for PICK_REQUEST_CODE does
            // nothing.
            Log.i("EXPORT", "Back from pick with cancel status");
        }

    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tracks_to_earth);
        // Must be set before getPrefs, which reads a string through this context.
        context = getBaseContext();
        contentDb = ContentProviderDatabase.getInstance();
        // Handler on the main looper. startKMLServer posts the delayed viewer launch to it.
        mHandler = new Handler(Looper.getMainLooper());
        getPrefs();
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Keeps the soft keyboard closed when the screen opens, even though the file name field
        // can take focus.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mTitleText = (TextView) findViewById(R.id.track_title);
        txtTotalTracks = (TextView) findViewById(R.id.total_tracks);

        buttonBrowse = (Button) findViewById(R.id.browse);
        buttonExport = (Button) findViewById(R.id.export);
        buttonEmail = (Button) findViewById(R.id.email);
        buttonEarth = (Button) findViewById(R.id.earth);

        buttonBrowse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectFile();
            }
        });

        buttonExport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // All three buttons reset the same counters and differ only in the send flags.
                // onPostExecute reads those flags to choose between the email chooser and the KML
                // server.
                successLines = 0;
                successRecords = 1;
                sendEarth = false;
                sendEmail = false;
                startExport();
            }
        });

        buttonEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                successLines = 0;
                successRecords = 1;
                sendEarth = false;
                sendEmail = true;
                startExport();
            }
        });

        buttonEarth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                successLines = 0;
                successRecords = 1;
                sendEarth = true;
                sendEmail = false;
                startExport();
            }
        });

        spinnerRange = (Spinner) findViewById(R.id.range);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.range_to_earth,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRange.setAdapter(adapter);

        // The value arrays are indexed by spinner position, so each must be at least as long as
        // its label array.
        final String[] rangeValues = getResources().getStringArray(R.array.range_to_earth_values);
        spinnerRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
                // range stays a string and goes unchanged into the range element of each LookAt.
                range = rangeValues[pos];
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                range = rangeValues[0];
            }
        });
        // The starting indexes 5, 4 and 0 must exist in the matching label arrays. The listeners
        // then fill range, speed and angle from the value arrays.
        spinnerRange.setSelection(5);

        Spinner spinnerSpeed = (Spinner) findViewById(R.id.speed);
        ArrayAdapter<CharSequence> adapterSpeed = ArrayAdapter.createFromResource(this, R.array.speed_to_earth,
                android.R.layout.simple_spinner_item);
        adapterSpeed.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSpeed.setAdapter(adapterSpeed);

        final int[] speedValues = getResources().getIntArray(R.array.speed_to_earth_values);
        spinnerSpeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
                // speed is the divisor for the time gap between points when parseOutKMLTrack
                // computes each fly-to duration.
                speed = speedValues[pos];
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                speed = speedValues[0];
            }
        });
        spinnerSpeed.setSelection(4);

        Spinner spinnerAngle = (Spinner) findViewById(R.id.angle);
        ArrayAdapter<CharSequence> adapterAngle = ArrayAdapter.createFromResource(this, R.array.angle_to_earth,
                android.R.layout.simple_spinner_item);
        adapterAngle.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAngle.setAdapter(adapterAngle);

        final int[] angleValues = getResources().getIntArray(R.array.angle_to_earth_values);
        spinnerAngle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
                // angle is written as the tilt of each LookAt.
                angle = angleValues[pos];
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                angle = angleValues[0];
            }
        });
        spinnerAngle.setSelection(0);

        // The id comes from the start intent, which survives recreation; without an "_id" extra
        // the activity finishes.
        if (mTrackId == null) {
            try {
                Intent startIntent = getIntent();
                if (startIntent.hasExtra("_id")) {
                    Bundle extras = startIntent.getExtras();
                    if (extras != null) {
                        mTrackId = extras.getLong("_id");
                        Cursor trackCursor = contentDb.fetchTrack(getContentResolver(), mTrackId);
                        // The stored stop time is kept; calcTrack fills in only a missing one.
                        if (trackCursor.moveToFirst()) mStop = trackCursor.getString(trackCursor.getColumnIndex("stop_time"));
                        // Clearing every display flag first and then setting only this track means
                        // fetchTracksDisplayed in loadTrack returns this track's row.
                        contentDb.updateTrackDisplayAll(getContentResolver(), false);
                        contentDb.updateTrackDisplay(getContentResolver(), mTrackId, true);
                        startManagingCursor(trackCursor);
                        loadTrack();
                        if (DEBUG) {
                            Log.d(getLocalClassName(), "mTrackId=" + mTrackId);
                        }
                    }
                } else {
                    finish();
                }
            } catch (Exception e) {
                // Any failure here is only printed. The activity stays open with whatever fields
                // were set before the exception.
                e.printStackTrace();
            }
        }


        // title comes from loadTrack; spaces in it become underscores in the suggested file name.
        // When it has not been loaded, the name here contains "null".
        this.filename = this.prefDir + (this.title + ".kml").replace(" ", "_");
        textFileName = (EditText) findViewById(R.id.filename);
        textFileName.setText(this.filename);

        // Reloads both cursors and the title view. Each loadTrack call replaces the cursors held
        // in the fields.
        loadTrack();

    }

    private void fileExistsDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.file_exists));
        dialog.setIcon(R.drawable.app_icon);
        // Shows filename as set by startExport, i.e. the trimmed text of the field.
        String message = this.filename + " " + getString(R.string.file_exists_confirm);
        dialog.setMessage(message);
        if (MainMap.PRO) {
            dialog.setIcon(getApplicationContext().getResources().getDrawable(R.drawable.app_icon));
        } else {
            // This replaces the icon set above. The last setIcon call decides which drawable is
            // shown.
            dialog.setIcon(getApplicationContext().getResources().getDrawable(R.drawable.app_icon_ad));
        }
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Confirming runs the same task as a fresh export. FileWriter then truncates the
                // existing file.
                exportTask = new ExportFile();
                exportTask.execute();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        dialog.show();
    }

    private void startExport() {
        // The trimmed field text is what gets checked for existence. The background task later
        // reads the field again and replaces spaces in the base name.
        filename = textFileName.getText().toString().trim();
        File file = new File(filename);
        // The running check comes first, so a second press during an export shows a toast instead
        // of asking to overwrite.
        if (exportRunning) {
            Toast.makeText(getApplicationContext(), getString(R.string.export_still_running), Toast.LENGTH_LONG).show();
        } else if (file.exists()) {
            fileExistsDialog();
        } else {
            exportTask = new ExportFile();
            exportTask.execute();
        }
    }

    /**
     * Runs one export. onPreExecute and onPostExecute run on the UI thread, and doInBackground
     * builds and writes the document on a worker thread. It communicates with the activity only
     * through the shared fields.
     */
    private class ExportFile extends AsyncTask<Void, Void, Void> {
        /**
         * Created when the task object is constructed. Here that is on the UI thread, in
         * startExport or in the overwrite dialog's handler.
         */
        private ProgressDialog Dialog = new ProgressDialog(TracksToEarth.this);
        private int progressCur = 0;
        /**
         * Stays 0. It is passed to parseOutKMLTrack unchanged.
         */
        long track_id = 0;
        private int count;
        // set once the file is written; a failure on the way leaves it false
        private boolean written = false;

        public void onProgressUpdate(Integer progress) {
            Dialog.setProgress(progress);
        }

        @Override
        protected void onPreExecute() {
            // Set before any other work so that startExport turns away a second export while this
            // one is being prepared.
            exportRunning = true;
            // Loading here gives fresh cursors for this run, and its return value, the point
            // count, becomes the progress maximum.
            count = loadTrack();
            Dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            Dialog.setProgress(progressCur);
            Dialog.setMessage(getString(R.string.preparing_earth_tour));
            // New buffers for each run. placemarkBuffer must exist before parseOutKMLTrack appends
            // to it.
            sb = new StringBuffer();
            placemarkBuffer = new StringBuffer();
            progressMax = count;
            Dialog.setMax(progressMax);
            Dialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                int i = 0;
                switch (mFormat) {
                    case EARTH:
                        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                        successLines++;

                        sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\"\n");
                        successLines++;
                        sb.append("xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n");
                        successLines++;
                        // The title is HTML-encoded inside name, but it is placed raw inside CDATA
                        // in the first Placemark.
                        sb.append("<Document>\n<name> " + TextUtils.htmlEncode(title) + " </name>\n");
                        successLines++;
                        successLines++;
                        sb.append("<Style id=\"trackStyle\">\n<IconStyle>\n<Icon>\n<scale>1.5</scale>\n");
                        sb.append("<href>http://earth.google.com/images/kml-icons/track-directional/track-0.png</href>\n");
                        sb.append("</Icon>\n</IconStyle>\n<LineStyle>\n<color>99ffac59</color>\n<width>5</width>\n");
                        sb.append("</LineStyle>\n</Style>\n");
                        sb.append("<open>1</open>\n<gx:Tour>\n<name>Start Tour</name>\n");
                        // calcTotalTime must run before the average speed line below, because it
                        // sets mSeconds, the divisor there.
                        body = "Title: " + title + "\nTotal time: " + calcTotalTime();
                        body += "\nTotal distance: " + reportDistance(mMeters);
                        body += "\nMax speed: " + reportSpeed(maxSpeed);
                        // Average speed in meters per second. For example, 1500 m over 300 s gives
                        // reportSpeed(5.0), which is "18.0 km/hr" in metric.
                        body += "\nAvg speed: " + reportSpeed(mMeters / mSeconds);
                        sb.append("<description><![CDATA[" + body + "]]></description>\n");
                        sb.append("<gx:Playlist>\n ");
                        // Adds a fixed 15 for the style, tour header and description lines
                        // appended above.
                        successLines += 15;
                        // Appends the tour's FlyTo and update entries to sb and fills
                        // placemarkBuffer. The tour is closed only if the points cursor has at
                        // least one row.
                        parseOutKMLTrack(track_id);
                        trackCursor.close();
                        // The Placemarks collected in placemarkBuffer must come after the closed
                        // gx:Tour and before </Document>. The tour's AnimatedUpdates refer to them
                        // by targetId.
                        sb.append(placemarkBuffer.toString());
                        // placemarkBuffer is dropped once it is merged, so parseOutKMLTrack must
                        // run before this point in each export.
                        placemarkBuffer = null;
                        sb.append("</Document>\n");
                        successLines += 1;
                        sb.append("</kml>\n");
                        successLines += 1;
                        break;
                    case GPX:
                        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>");
                        successLines++;
                        sb.append("\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"");
                        successLines++;
                        sb.append("\ncreator=\"Android GPSMap\" version=\"1.1\">");
                        successLines++;
                        while (!trackCursor.isAfterLast()) {
                            progressCur++;
                            onProgressUpdate(i);
                            trackCursor.moveToNext();
                        }
                        sb.append("\n</gpx>\n");
                        successLines += 1;
                        break;
                }
                try {
                    File root = new File(FileUtils.getRoot());
                    // The writer is opened only when the storage root is writable. Otherwise the
                    // write below has no newly opened writer to use.
                    if (root.canWrite()) {
                        FileUtils.makeHomeDir();
                        filename = textFileName.getText().toString();
                        File file = new File(filename);
                        // Spaces are replaced only in the last path segment. For example,
                        // "/sdcard/My Track.kml" gives filebase "My_Track.kml", filedir
                        // "/sdcard/", and filename "/sdcard/My_Track.kml".
                        filebase = file.getName().replace(" ", "_");
                        String filedir = filename.substring(0, filename.length() - filebase.length());
                        filename = filedir + filebase;
                        // Creates the folders in the path before the file is opened.
                        FileUtils.makeDirs(filedir);
                        File gpxfile = new File(filename);
                        FileWriter gpxwriter = new FileWriter(gpxfile);
                        out = new BufferedWriter(gpxwriter);
                    }
                    out.write(sb.toString());
                    if (DEBUG)
                        Log.d("TracksExport", filename + " file written");
                } catch (IOException e) {
                    Log.d("TracksExport", "Could not write file " + filename + e.getMessage());
                    // Returning here skips written = true, so onPostExecute shows the failure
                    // toast with the file name.
                    return null;
                } finally {
                    out.close();
                }
                File outfile = new File(filename);
                filebase = outfile.getName();
                try {
                    // Copies the written file into the app's private storage under the same base
                    // name. Errors here are logged only in debug mode and do not stop written from
                    // being set.
                    FileUtils.copyFile(new FileInputStream(filename), context.openFileOutput(filebase, MODE_PRIVATE));
                } catch (FileNotFoundException e) {
                    if (DEBUG) e.printStackTrace();
                } catch (IOException e) {
                    if (DEBUG) e.printStackTrace();
                }
                // Set only after the write succeeds. A failed copy into private storage still
                // counts as a successful export.
                written = true;
            } catch (Exception e) {
                if (DEBUG) e.printStackTrace();
            }
            return null;
        }

        private String reportSpeed(Float metersPerSec) {
            // getDisplayCountry gives the name in the default locale's language, so "United
            // States" matches only when that name is shown in English.
            String country = Locale.getDefault().getDisplayCountry();
            String speed = "";
            if (country.equals("United States") && !forceMetric) {
                // in miles
                Integer feet10 = (int) Math.round(Float.valueOf(metersPerSec) * 32.808399);
                float feet = (float) feet10 / 10;
                // Converts feet per second to tenths of miles per hour (1 mph ≈ 1.4667 ft/s). For
                // example, 5 m/s becomes 164 → 16.4 ft/s → 111.8 → 112 → 11.2, giving "11.2
                // mi/hr".
                float milesperhour = Math.round(feet / 0.14666666f);
                milesperhour = milesperhour / 10;
                // At 1 mi/hr or below the speed is given in feet per second. For example, 0.3 m/s
                // shows as "1.0 ft/sec".
                if (milesperhour > 1) {
                    speed = milesperhour + " mi/hr";
                } else {
                    speed = feet + " ft/sec";
                }
            } else {
                // Zero or negative speeds give an empty string in metric.
                if (metersPerSec > 0) {
                    if (metersPerSec < 1) {
                        Float meters10 = (float) (Math.round(metersPerSec * 10));
                        speed = meters10 / 10 + " m/sec";
                    } else {
                        // Dividing by 0.027777778 gives tenths of km/h. For example, 5 m/s gives
                        // 180 tenths, so "18.0 km/hr". Below 1 m/s the value is shown in m/sec to
                        // one decimal instead, so 0.44 gives "0.4 m/sec".
                        Float kmperhour = ((float) Math.round(metersPerSec / 0.027777778f)) / 10;
                        speed = kmperhour + " km/hr";
                    }
                }
            }
            return speed;
        }

        @SuppressLint("SimpleDateFormat")
        private void parseOutKMLTrack(long track_id) {
            // The loop below starts with the first row and moves on with moveToNext.
            if (trackPointsCursor.moveToFirst()) {
                // Durations are capped at 30. The splash balloon wait is 8, and 4 is used only if
                // the first timestamp fails to parse.
                Double MAX_DURATION = 30D;
                Double SPLASH_DURATION = 8D;
                Double duration = 4D;
                // 0 means no point has been timed yet. The first parsed point sets it, so its own
                // gap is zero.
                long lastTime = 0;
                // 0 means the first point has not been seen. The first row's _id becomes the
                // splash placemark.
                int firstId = 0;
                do {
                    String longitude, latitude, altitude, bearing, datetime;
                    Integer id = trackPointsCursor.getInt(trackPointsCursor.getColumnIndexOrThrow("_id"));
                    latitude = trackPointsCursor.getString(trackPointsCursor.getColumnIndexOrThrow("latitude"));
                    longitude = trackPointsCursor.getString(trackPointsCursor.getColumnIndexOrThrow("longitude"));
                    altitude = trackPointsCursor.getString(trackPointsCursor.getColumnIndexOrThrow("altitude"));
                    bearing = trackPointsCursor.getString(trackPointsCursor.getColumnIndexOrThrow("bearing"));
                    datetime = trackPointsCursor.getString(trackPointsCursor.getColumnIndexOrThrow("date_time"));
                    trackPointsCursor.getString(trackPointsCursor.getColumnIndexOrThrow("speed"));
                    // The Z pattern expects a numeric zone such as +0000 at the end of date_time.
                    // A row that fails to parse keeps the previous duration.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                    try {
                        long thisTime = df.parse(datetime).getTime();
                        if (lastTime == 0) {
                            lastTime = thisTime;
                        }
                        // The millisecond gap is divided by the chosen speed value. For example,
                        // points 10,000 ms apart with speed 1000 give 10.0, and with speed 250
                        // give 40.0, which is cut to 30.0. A zero gap, including the first
                        // point's, becomes 0.1.
                        duration = (double) (thisTime - lastTime) / speed;
                        if (duration == 0) {
                            duration = 0.1;
                        } else if (duration > MAX_DURATION) {
                            duration = MAX_DURATION;
                        }
                        lastTime = thisTime;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Each point adds one FlyTo to a LookAt over that point, using the spinner's
                    // tilt and range and the point's bearing as heading.
                    sb.append("<gx:FlyTo>\n<gx:flyToMode>smooth</gx:flyToMode>\n");
                    successLines++;
                    sb.append("<gx:duration>" + duration + "</gx:duration>\n");
                    successLines++;
                    sb.append("<LookAt>\n");
                    successLines++;
                    sb.append("<longitude>" + longitude + "</longitude>\n");
                    sb.append("<latitude>" + latitude + "</latitude>\n");
                    // Negative altitudes become 0 for the ground and absolute modes. The changed
                    // string also reaches the Placemark coordinates through mCoord.
                    if (Double.valueOf(altitude) < 0 && (clampMode == CLAMP_GROUND || clampMode == CLAMP_ABSOLUTE)) {
                        altitude = "0";
                    }
                    sb.append("<altitude>" + altitude + "</altitude>\n");
                    sb.append("<heading>" + bearing + "</heading>\n");
                    sb.append("<tilt>" + angle + "</tilt>\n");
                    sb.append("<range>" + range + "</range>\n");
                    sb.append("</LookAt>\n");
                    successLines += 7;
                    sb.append("</gx:FlyTo>\n");
                    successLines += 1;
                    sb.append("<gx:AnimatedUpdate>\n<Update>\n<targetHref/>\n<Change>\n");
                    successLines += 4;
                    // An empty Change on the point's Placemark. It is paired by targetId with the
                    // Placemark that has the same id in placemarkBuffer.
                    sb.append("<Placemark targetId=\"" + id + "\">\n</Placemark>\n</Change>\n</Update>\n</gx:AnimatedUpdate>\n");
                    if (firstId == 0) {
                        // splash screen is the first point
                        firstId = id;
                        sb.append("<gx:AnimatedUpdate>\n<Update>\n<targetHref/>\n<Change>");
                        sb.append("<Placemark targetId=\"" + firstId + "\">");
                        sb.append("<gx:balloonVisibility>1</gx:balloonVisibility>");
                        sb.append("</Placemark>\n</Change>\n</Update>\n</gx:AnimatedUpdate>\n");
                        // Shows the first point's balloon, which holds the title and the summary
                        // body, then pauses the tour for SPLASH_DURATION before continuing.
                        sb.append("<gx:Wait>\n<gx:duration>" + SPLASH_DURATION + "</gx:duration>\n</gx:Wait>\n");
                        placemarkBuffer.append("<Placemark id=\"" + id + "\">\n");
                        successLines += 1;
                        placemarkBuffer.append("<name><![CDATA[" + title + "]]></name>\n");
                        placemarkBuffer.append("<description><![CDATA[" + body + "]]></description>\n");
                        successLines += 3;
                    } else if (id == firstId + 1) {
                        // turn off splash screen
                        sb.append("<gx:AnimatedUpdate>\n<Update>\n<targetHref/>\n<Change>");
                        sb.append("<Placemark targetId=\"" + firstId + "\">");
                        sb.append("<gx:balloonVisibility>0</gx:balloonVisibility>");
                        sb.append("</Placemark>\n</Change>\n</Update>\n</gx:AnimatedUpdate>\n");
                        // The splash balloon is hidden only when a later row's _id is exactly
                        // firstId + 1. Both this branch and the next name the Placemark by its id.
                        placemarkBuffer.append("<Placemark id=\"" + id + "\">\n");
                        successLines += 1;
                        placemarkBuffer.append("<name><![CDATA[" + id + "]]></name>\n");
                    } else {
                        placemarkBuffer.append("<Placemark id=\"" + id + "\">\n");
                        successLines += 1;
                        placemarkBuffer.append("<name><![CDATA[" + id + "]]></name>\n");
                    }
                    // Coordinates in KML order: longitude, latitude, altitude.
                    mCoord = longitude.toString() + "," + latitude.toString() + "," + altitude.toString();
                    successLines += 1;

                    successLines += 1;

                    // clampMode is set only by its initializer in this class, so the absolute
                    // branch is the one taken.
                    switch (clampMode) {
                        case CLAMP_GROUND:
                            placemarkBuffer.append("<Point><altitudeMode>clampToGround</altitudeMode><coordinates>" + mCoord + "</coordinates></Point>\n");
                            break;
                        case CLAMP_SEAFLOOR:
                            placemarkBuffer.append("<Point><altitudeMode>clampToSeaFloor</altitudeMode><coordinates>" + mCoord + "</coordinates></Point>\n");
                            break;
                        case CLAMP_ABSOLUTE:
                            placemarkBuffer.append("<Point><altitudeMode>absolute</altitudeMode><coordinates>" + mCoord + "</coordinates></Point>\n");
                            break;
                    }
                    placemarkBuffer.append("<styleUrl>#trackStyle</styleUrl>\n");
                    successLines += 1;
                    placemarkBuffer.append("</Placemark>\n");
                    successLines += 1;
                    progressCur++;
                    // progressCur goes from 1 up to the row count, which onPreExecute set as the
                    // dialog maximum.
                    onProgressUpdate(progressCur);
                } while (trackPointsCursor.moveToNext());
                // Closes the playlist and tour only after every row. The caller then adds the
                // Placemarks after this closing tag.
                sb.append("</gx:Playlist>\n</gx:Tour>\n");
                trackPointsCursor.close();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Cleared before anything that might throw, so a later button press can start a
                // new export.
                exportRunning = false;
                Dialog.dismiss();
                Dialog = null;
                // A failed write shows a toast and skips the summary, email and viewer steps.
                if (!written) {
                    Toast.makeText(getBaseContext(), getString(R.string.export_failed) + " " + filename, Toast.LENGTH_LONG).show();
                    return;
                }
                // The summary dialog is shown first, and then the email chooser or the server
                // launch follows, depending on which button started the export.
                finalDialog();
                if (sendEmail) {
                    sendEmailAttachment();
                }
                if (sendEarth) {
                    startKMLServer();

                }
            } catch (Exception e) {
                if (DEBUG) e.printStackTrace();
            }
        }

    }

    /**
     * Runs on mHandler, which is on the main looper, and posts startGoogleEarth as a further
     * message. startKMLServer schedules it 100 ms after the server intent.
     */
    private Runnable delayGoogleEarth = new Runnable() {
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    startGoogleEarth();
                }
            });
        }
    };

    @Override
    protected void onPause() {
        // Saves the extension filter each time the screen is paused.
        setPrefs();
        if (DEBUG) Log.d("ExportTracks", "Activity onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSoftKeyboard();

        // Recomputes the distance, max speed and times on every resume, including the first one
        // after onCreate. The export reads these values.
        calcTrack();

    }

    private boolean getKeyboardState() {
        boolean isKeyboardUp;
        // Takes isAcceptingText as the sign that the keyboard is up.
        if (imm.isAcceptingText()) {
            if (DEBUG) Log.d("IMM", "Software Keyboard was shown");
            isKeyboardUp = true;
        } else {
            if (DEBUG) Log.d("IMM", "Software Keyboard was not shown");
            isKeyboardUp = false;
        }
        return isKeyboardUp;
    }

    private void hideSoftKeyboard() {
        boolean keyboardUp = getKeyboardState();
        if (keyboardUp) {
            // Uses the file name field's window token, so onCreate must have assigned textFileName
            // before the first onResume.
            imm.hideSoftInputFromWindow(textFileName.getWindowToken(), 0);
        }
    }

    private void setFileNameText(int format) {
        String ext = "";
        switch (format) {
            case EARTH:
                ext = ".kml";
                break;
            case GPX:
                // Both formats map to ".kml". Any other index gives an empty extension, which
                // removes the old one. For example, "/x/run.gpx" becomes "/x/run.kml".
                ext = ".kml";
                break;
            default:
                break;
        }
        // The extension also becomes the explorer's file filter and is saved by setPrefs.
        filterPath = ext;
        filename = textFileName.getText().toString().trim();
        String file = fileBase(filename);
        filename = file + ext;
        textFileName.setText(filename);
    }

    public String dateString() {
        Calendar cal = new GregorianCalendar();
        Date now = cal.getTime();
        SimpleDateFormat df;
        // kk prints hours from 1 to 24, so midnight appears as 24 rather than 00.
        df = new SimpleDateFormat("yyyy-MMdd-kkmm");
        return df.format(now);
    }

    private String padHexZero(String num) {
        // Pads one-digit strings with a leading zero. For example, "a" becomes "0a", and longer
        // strings are returned unchanged.
        if (num.length() < 2) {
            num = "0" + num;
        }
        return num;
    }

    /**
     * Returns the number of points in the current track, or 0 with a toast when no displayed track
     * exists.
     */
    private int loadTrack() {
        ContentProviderDatabase contentDb = ContentProviderDatabase.getInstance();
        ContentResolver contentResolver = getContentResolver();
        // Returns rows whose display flag is set. onCreate sets that flag only for the track from
        // the intent.
        trackCursor = contentDb.fetchTracksDisplayed(contentResolver);
        startManagingCursor(trackCursor);
        // Loaded by mTrackId, so the point count matches the track from the intent rather than the
        // first displayed row.
        trackPointsCursor = contentDb.fetchTrackPointsOfTrack(getContentResolver(), mTrackId);
        startManagingCursor(trackPointsCursor);
        int count = 0;
        // The title and count are taken only when a displayed track row exists. Otherwise the
        // track cursor is closed and the user is told there is nothing to export.
        if (trackCursor != null && trackCursor.moveToFirst()) {
            count = trackPointsCursor.getCount();
            title = trackCursor.getString(trackCursor.getColumnIndex("title"));
            mTitleText.setText(title);
        } else if (count == 0) {
            if (trackCursor != null) trackCursor.close();
            Toast.makeText(getBaseContext(), getString(R.string.no_tracks_to_export), Toast.LENGTH_LONG).show();
            count = 0;
        }
        return count;
    }

    private void finalDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.export_tracks));
        dialog.setIcon(R.drawable.app_icon);
        String message = "";
        // Reports successRecords, selectedTracks and successLines. The first two stay at 1 in this
        // class.
        message = getString(R.string.processed) + " " + String.valueOf(successRecords) + " " + getString(R.string.records) + "\n";
        message += getString(R.string.exported) + " " + String.valueOf(selectedTracks) + " " + getString(R.string.track_to_file) + "\n";
        message += filename + " " + getString(R.string.containing) + " " + String.valueOf(successLines) + " " + getString(R.string.lines) + "\n";
        dialog.setMessage(message);
        dialog.setIcon(getApplicationContext().getResources().getDrawable(R.drawable.app_icon));
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        dialog.show();
    }

    private void sendEmailAttachment() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        Log.v(getClass().getSimpleName(), "filename=" + Uri.parse("file://" + filename));
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + filename));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
    }

    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent,
                                   View view, int pos, long id) {
            // The position is used directly as the format code, so spinner positions must follow
            // EARTH = 0 and GPX = 1.
            mFormat = pos;
            setFileNameText(mFormat);
        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }

    public void afterTextChanged(Editable s) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private void startKMLServer() {
        Intent serverIntent = new Intent(Intent.ACTION_VIEW);
        if (MainMap.PRO) {
            // PRO and free builds start different service actions. startGoogleEarth uses different
            // ports to match.
            serverIntent.setAction(getString(R.string.service_kml_start_pro));
        } else {
            serverIntent.setAction(getString(R.string.service_kml_start));
        }
        // Both branches post the viewer launch after 100 ms. removeCallbacks first drops any
        // earlier pending launch, so repeated exports leave only one.
        if (!isWebServiceRunning()) {
            startActivity(serverIntent);
            mHandler.removeCallbacks(delayGoogleEarth);
            mHandler.postDelayed(delayGoogleEarth, 100);
        } else {
            mHandler.removeCallbacks(delayGoogleEarth);
            mHandler.postDelayed(delayGoogleEarth, 100);
        }
    }


    private boolean isWebServiceRunning() {
        boolean isRunning = false;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Asks for every running service and stops at the first whose class name contains the KML
        // WebService name.
        List<ActivityManager.RunningServiceInfo> rs = am.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo r : rs) {
            String serviceString = r.service.getClassName();
            if (DEBUG) Log.d("SERVICES RUNNING", serviceString);
            if (serviceString.contains("com.appspot.dranoto.kmlserver.WebService")) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    private void startGoogleEarth() {
        if (isGoogleEarthInstalled()) {
            final Intent earthIntent = new Intent(android.content.Intent.ACTION_VIEW);
            earthIntent.setClassName("com.google.earth", "com.google.earth.EarthActivity");
            if (MainMap.PRO) {
                // Loads the exported file by its base name from the local server, on port 8001 for
                // PRO and 8000 otherwise, with the KML MIME type.
                earthIntent.setDataAndType(Uri.parse("http://localhost:8001/" + filebase), "application/vnd.google-earth.kml+xml");
            } else {
                earthIntent.setDataAndType(Uri.parse("http://localhost:8000/" + filebase), "application/vnd.google-earth.kml+xml");
            }
            startActivity(earthIntent);

        } else {
            // Without the com.google.earth package installed, opens its market page instead.
            Intent marketIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.google.earth"));
            startActivity(marketIntent);
        }
    }

    private boolean isGoogleEarthInstalled() {
        String earth = "com.google.earth";
        final List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(0);
        boolean installed = false;
        // Checks every installed package for an exact match on the package name.
        for (ApplicationInfo packageInfo : packages) {
            String tempinfo = packageInfo.packageName;
            if (tempinfo.equals(earth)) {
                installed = true;
                Log.v("Street View Found", tempinfo);
            }
        }
        return installed;
    }

    /**
     * Returns "" when either timestamp is missing or fails to parse. As a side effect it sets
     * mSeconds, which is later used for the average speed.
     */
    private String calcTotalTime() {
        String s = "";
        if (mStart != null && mStop != null) {
            Date whenStart = new Date();
            Date whenStop = new Date();

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            try {
                whenStart = format.parse(mStart);
            } catch (ParseException e) {
                if (DEBUG) e.printStackTrace();
                return "";
            }
            try {
                whenStop = format.parse(mStop);
            } catch (ParseException e) {
                if (DEBUG) e.printStackTrace();
                return "";
            }
            Long timeDiff = whenStop.getTime() - whenStart.getTime();
            // Sets mSeconds from the millisecond gap. For example, 300,000 ms gives 300.0, which
            // the average speed in doInBackground divides by.
            mSeconds = (float) timeDiff / aSecond;
            s = millisToHMS(timeDiff);
        }
        return s;
    }

    private String millisToHMS(Long millis) {
        // Integer division splits the span. For example, 3,725,000 ms gives 1 hour, then 125,000 →
        // 2 minutes, then 5,000 → 5 seconds, so "01:02:05".
        int hours = millis.intValue() / aHour;
        Long remaining = millis - (hours * aHour);
        int minutes = remaining.intValue() / aMinute;
        remaining = remaining - (minutes * aMinute);
        int seconds = remaining.intValue() / aSecond;
        return padZero(hours) + ":" + padZero(minutes) + ":" + padZero(seconds);
    }

    private String padZero(int number) {
        // One-digit values get a leading zero: 7 gives "07", while 12 stays "12".
        if (number < 10) {
            return "0" + String.valueOf(number);
        } else {
            return String.valueOf(number);
        }
    }

    private void calcTrack() {
        Cursor points;
        try {
            // Uses a separate points cursor, so the cursor the export reads is not moved by this
            // scan.
            points = contentDb.fetchTrackPointsOfTrack(getContentResolver(), mTrackId);
            startManagingCursor(points);
            trackDistance = 0;
            lastSpeed = 0;
            maxSpeed = 0;
            if (points.moveToFirst()) {
                mStart = points.getString(points.getColumnIndex("date_time"));
                String mStartLat = points.getString(points.getColumnIndexOrThrow("latitude"));
                String mStartLon = points.getString(points.getColumnIndexOrThrow("longitude"));
                String pointSpeed = points.getString(points.getColumnIndexOrThrow("speed"));
                // The first point's speed starts both lastSpeed and maxSpeed. Each later row can
                // only raise maxSpeed.
                lastSpeed = Float.valueOf(pointSpeed);
                maxSpeed = lastSpeed;
                Location locStart = new Location("start");
                locStart.setLatitude(Double.valueOf(mStartLat));
                locStart.setLongitude(Double.valueOf(mStartLon));
                while (points.moveToNext()) {
                    String elat = points.getString(points.getColumnIndexOrThrow("latitude"));
                    String elon = points.getString(points.getColumnIndexOrThrow("longitude"));
                    pointSpeed = points.getString(points.getColumnIndexOrThrow("speed"));
                    lastSpeed = Float.valueOf(pointSpeed);
                    if (lastSpeed > maxSpeed) {
                        maxSpeed = lastSpeed;
                    }
                    Location locStop = new Location("stop");
                    locStop.setLatitude(Double.valueOf(elat));
                    locStop.setLongitude(Double.valueOf(elon));
                    // Adds straight-line segments between consecutive points. For points A, B and
                    // C the result is |AB| + |BC|. A single point leaves the distance at 0.
                    trackDistance += locStart.distanceTo(locStop);
                    locStart = locStop;
                }
                mMeters = trackDistance;
                // The last row's time becomes the stop time only when none is stored. It is then
                // saved to the track with updateTrackStop.
                if (points.moveToLast()) {
                    String endTrackTime = points.getString(points.getColumnIndexOrThrow("date_time"));
                    if (mStop != null && !mStop.equals("")) {
                        // do nothing
                    } else {
                        contentDb.updateTrackStop(getContentResolver(), endTrackTime, mTrackId);
                        mStop = endTrackTime;
                    }
                }
            }
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    private String reportDistance(Float meters) {
        String report;
        String country = Locale.getDefault().getDisplayCountry();
        if (DEBUG) Log.d("Locale country", country);
        if (meters == null) {
            meters = (float) 0;
        }
        // Same locale check as reportSpeed. Values above 5280 ft switch to miles. For example,
        // 2000 m gives 6561.7 ft, which becomes 12.4 → 12 tenths, so "1.2 mi.".
        if (country.equals("United States") && !forceMetric) {
            // in miles
            Integer feet10 = (int) Math.round(meters * 32.808399);
            Float feet = (float) feet10 / 10;
            Integer miles10 = Math.round(feet / 528);
            Float miles = (float) miles10 / 10;
            String sMiles = String.valueOf(miles);
            String sFeet = String.valueOf(feet);
            if (feet > 5280) {
                report = sMiles + " mi.";
            } else {
                report = sFeet + " ft.";
            }
        } else {
            // in km
            Integer k10 = Math.round(meters / 100);
            Float kilometers = (float) k10 / 10;
            String sKilometers = String.valueOf(kilometers);
            Integer meters10 = Math.round(meters * 10);
            meters = (float) meters10 / 10;
            String sMeters = String.valueOf(meters);
            if (meters > 1000) {
                report = sKilometers + " km.";
            } else {
                report = sMeters + " m.";
            }
        }
        return report;
    }

    // Reverse of mph
    private String reportPerMinuteSpeed(Float metersPerSec) {
        String speed = "";
        String country = Locale.getDefault().getDisplayCountry();
        if (country.equals("United States") && !forceMetric) {
            // in miles
            Integer feet10 = (int) Math.round(Float.valueOf(metersPerSec) * 32.808399);
            float feet = (float) feet10 / 10;
            float milesperhour = Math.round(feet / 0.14666666f);
            milesperhour = milesperhour / 10;
            float minspermile;
            int minutes = 0;
            int seconds = 0;
            if (milesperhour == 0) {
                minutes = 0;
                seconds = 0;
            } else {
                // Pace is 60 divided by the speed, split into whole minutes and rounded seconds.
                // For example, 9.0 mph gives 6.667, so "6 mins 40 secs". A speed that rounds to 0
                // gives "0 mins 0 secs".
                minspermile = (1 / (milesperhour / 60));
                minutes = (int) minspermile;
                seconds = Math.round((minspermile - minutes) * 60);
            }
            speed = String.valueOf(minutes) + " mins " +
                    String.valueOf(seconds) + " secs";
        } else {
            if (metersPerSec > 0) {
                // in min / km
                Float kmperhour = ((float) Math.round(metersPerSec / 0.027777778f)) / 10;
                float minsperkm = 1 / (kmperhour / 60);
                int minutes = (int) minsperkm;
                int seconds = Math.round((minsperkm - minutes) * 60);
                speed = String.valueOf(minutes) + " mins " +
                        String.valueOf(seconds) + " secs";
            }
        }
        return speed;
    }

    private final int CLAMP_GROUND = 0;
    private final int CLAMP_SEAFLOOR = 1;
    private final int CLAMP_ABSOLUTE = 2;
    /**
     * Chooses the altitudeMode written for each Placemark. It also decides whether negative
     * altitudes are raised to 0.
     */
    private int clampMode = CLAMP_ABSOLUTE;
    private String mCoord = "";
    private Handler mHandler;
    private int progressMax = 100;
    /**
     * Extension passed to the explorer as FILE_FILTER. setFileNameText and setPrefs keep it in
     * step with the chosen format.
     */
    private String filterPath = ".kml";
    private static final int GPX = 1;
    private static final int EARTH = 0;
    /**
     * Volatile because the UI thread sets and reads it across the task's callbacks and
     * startExport.
     */
    private volatile boolean exportRunning = false;
    /**
     * Filled from the range value array when the spinner selects an item. Until then it is "0".
     */
    private String range = "0";
    /**
     * Filled from the speed value array when the spinner selects an item. It divides the time gaps
     * in parseOutKMLTrack.
     */
    private int speed;
    private int angle;
    private Spinner spinnerRange;
}
