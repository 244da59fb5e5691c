/*
 * Exports the displayed tracks from the content provider database to a file, as KML, tab-delimited
 * text or comma-delimited text. The export, email and Earth buttons each reset the counters, set
 * the sendEmail/sendEarth flags and call startExport. startExport may first ask before
 * overwriting, then runs an ExportFile task. That task opens the tracks cursor in onPreExecute and
 * builds the whole output in the shared StringBuffer sb in doInBackground. It writes sb to
 * filename and to an app-private copy, then onPostExecute shows a summary and optionally mails the
 * file or opens it in an external Earth viewer through a local KML server. The file name,
 * extension filter and format survive in default shared preferences.
 */
package com.appspot.dranoto.GPSMap;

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
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Base for saving tracks dialog
 * 
 *
 *
 */
public class TracksExport extends Activity implements TextWatcher {
  /**
   * Starts from MainMap.DEBUG but is replaced by the debug preference in getPrefs.
   */
  private boolean   DEBUG         = MainMap.DEBUG;
  /**
   * Last coordinate written by parseOutKMLTrack; it becomes the position of the END placemark.
   */
  private String    mCoord        = "";
  /**
   * Both counts are shown as "selected/total" by calcTracks, and selectedTracks is reported again
   * in finalDialog.
   */
  private int       totalTracks   = 0;
  private int       selectedTracks = 0;
  /**
   * Spinner position: 0 is KML, 1 tab-separated text, 2 CSV. It picks both the file extension in
   * setFileNameText and the branch in doInBackground.
   */
  private int       mFormat = 0;
  /**
   * Full output path. It comes from preferences, the file explorer or the edit box, and
   * startExport re-reads it from the edit box before each export.
   */
  private String    filename      = null;
  /**
   * Name part of filename, set in doInBackground; used as the private copy's name and as the path
   * of the URL handed to the Earth viewer.
   */
  private String	filebase      = null;
  private boolean   sendEmail     = false;
  private boolean   sendEarth     = false;
  /**
   * Both counters grow across all parse calls of one export and are reset to 0 by each button
   * before startExport.
   */
  private int       successLines   = 0;
  private int       successRecords = 0;
  /**
   * prefDir and prefFile build the default name, prefixed to a date string and ".kml".
   */
  private String    prefDir       = "/sdcard/gpsmap/";
  private String    prefFile      = "tracks-";
  private int       progressMax   = 100;
  /**
   * Extension passed to the explorer as FILE_FILTER; setFileNameText keeps it in step with mFormat
   * and setPrefs saves it.
   */
  private String    filterPath    = ".kml";
  private Context   context;
  
  /**
   * Written on the UI thread in onPreExecute and onPostExecute and checked in startExport, so a
   * second export is refused while one runs.
   */
  private volatile boolean exportRunning = false;

  /**
   * Set in onCreate from ContentProviderDatabase.getInstance() and used by the parse methods.
   */
  private static ContentProviderDatabase contentDb;
  
  private static final int PICK_REQUEST_CODE = 0;
  /**
   * Holds the complete export text; a new buffer is created in onPreExecute and written to disk in
   * one call at the end of doInBackground.
   */
  private StringBuffer sb;
  private BufferedWriter out;
  private TextView txtTotalTracks;
  private EditText textFileName;
  private Button buttonBrowse;
  private Button buttonExport;
  private Button buttonEmail;
  private Button buttonEarth;
  private ImageButton buttonTracks;
	/**
	 * Format Spinner
	 */
	private Spinner spinnerFormat;
	
	private InputMethodManager imm;
	
	private Handler mHandler;
	
	private ExportFile exportTask;
	
  private Cursor trackCursor;
  private Cursor trackPointsCursor;

  /**
   * Hands the cursor to the activity only before HONEYCOMB_MR2; on newer versions nothing manages
   * it, so the export closes its cursors itself.
   */
  @Override
  public void startManagingCursor(Cursor c) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
      super.startManagingCursor(c);
    }
  }
  
  /**
   * Any exception from the counts is swallowed and the fields keep their previous values (0 on
   * first run), giving a label such as "0/0". onResume calls this so the label refreshes after
   * returning from TracksListExport.
   */
  public void calcTracks() {

    try {
      totalTracks = contentDb.totalTracks(getContentResolver());
      selectedTracks = contentDb.selectedTracks(getContentResolver());
    } catch (Exception e) {
    }

    txtTotalTracks.setText(""+selectedTracks+"/"+totalTracks);
    
  }
  
  /**
   * Cuts everything from the last dot when the name has at least 4 characters and contains a dot.
   * For example, "/sdcard/gpsmap/tracks-1.kml" becomes "/sdcard/gpsmap/tracks-1", while "a.b"
   * (length 3) is returned unchanged.
   */
  private String fileBase(String file) {
	  String ret = file;
	  if ((file.length() >= 4) && (file.contains("."))) {
		  ret = file.substring(0,file.lastIndexOf("."));
	  }
	  return ret;
  }
 
  /**
   * filename falls back to a generated KML name only when no path was saved; mFormat keeps its
   * current value (0 initially) when no format was saved.
   */
  private void getPrefs() {
	    // Get preferences
	    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    DEBUG = mPrefs.getBoolean(getString(R.string.debug), false);
	    filename = mPrefs.getString(getString(R.string.file_pref_tracks), null);
	    if (filename == null) {
	    	filename = prefDir+prefFile+DataBase.dateString()+".kml";
	    }
	    mFormat = mPrefs.getInt(getString(R.string.format_tracks), mFormat);
  }
  
  /**
   * commit() writes synchronously, so the values are stored before this returns, as onPause relies
   * on.
   */
  private void setPrefs() {
	    // Set preferences
	    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor editor = mPrefs.edit();
	    editor.putString(getString(R.string.file_pref_tracks), filename);
	    editor.putString(getString(R.string.filter_path), filterPath);
	    editor.putInt(getString(R.string.format_tracks), mFormat);
	    editor.commit();
  }
 
  /**
   * True when at least one activity handles the action with the default category; the result
   * depends only on the package manager query.
   */
  public static boolean isIntentAvailable(Context context, String action) {
    final PackageManager packageManager = context.getPackageManager();
    final Intent intent = new Intent(action);
    List<ResolveInfo> list =
      packageManager.queryIntentActivities(intent,
                                           PackageManager.MATCH_DEFAULT_ONLY);
    return list.size() > 0;
  }
  
  /**
   * The chosen path comes back in onActivityResult under PICK_REQUEST_CODE; the current filename
   * and filterPath let the explorer start at the current file and show matching files.
   */
  public void selectFile() {

  	Intent intent = new Intent(this, Explorer.class);
  	intent.putExtra("DIRECTORY_OK",true);  // show directories for navigation
  	intent.putExtra("FILE_FILTER",filterPath);
  	intent.putExtra("FILE_PATH",filename);
  	startActivityForResult(intent, PICK_REQUEST_CODE);
  	
  }
  
  /**
   * Called to process file explorer return state
   * 
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

	  if (requestCode == PICK_REQUEST_CODE) {
	
	  // Any result other than RESULT_OK leaves filename and the edit box unchanged.
	  if (resultCode == Activity.RESULT_OK) {
	
	      if (intent.hasExtra("FILE_PATH"))
	      
	      {
	      		filename = intent.getStringExtra("FILE_PATH");
	      }
	
	      // A directory was chosen, so add a default file name to it
	      File test = new File(filename);
	
	      if (test.isDirectory())
	      {
	      	// A chosen directory gets a default name appended; "/sdcard/gpsmap" becomes
	      	// "/sdcard/gpsmap/tracks-<date>.kml".
	      	filename += "/" + prefFile + DataBase.dateString() + ".kml";
	      }
	      
	      textFileName.setText(filename);
	      // Saved at once so the choice survives even if the activity is left before exporting.
	      setPrefs();
	
	  }
	
	  } else {
	      Log.i("EXPORT", "Back from pick with cancel status");
	  }
	
	  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tracks_export);

    // Kept for doInBackground, which uses it to open the private output file.
    context = getBaseContext();
    contentDb = ContentProviderDatabase.getInstance();
    
    // Bound to the main looper so the delayed viewer start in startKMLServer runs on the UI
    // thread.
    mHandler = new Handler(Looper.getMainLooper());
    
    // Must run before the views are filled so filename and mFormat hold the saved values.
    getPrefs();
    
    imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    // Prevent keyboard opening on activity entry
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
    
    txtTotalTracks = (TextView) findViewById(R.id.total_tracks);
    textFileName = (EditText) this.findViewById(R.id.filename);
    this.textFileName.setText(filename);
    buttonBrowse = (Button) this.findViewById(R.id.browse);
    buttonExport = (Button) this.findViewById(R.id.export);
    buttonEmail = (Button) this.findViewById(R.id.email);
    buttonEarth = (Button) this.findViewById(R.id.earth);

    buttonBrowse.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        selectFile();
      }

    });
    
    buttonExport.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Counters are reset here because the parse methods only add to them; without this a
        // second export would report cumulative totals.
        successLines = 0;
        successRecords = 0;
        sendEmail = false;
        sendEarth = false;
        startExport();
      }

    });
    
    buttonEmail.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        successLines = 0;
        successRecords = 0;
        sendEmail = true;
        sendEarth = false;
        startExport();
      }

    });
    
    buttonEarth.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        successLines = 0;
        successRecords = 0;
        sendEmail = false;
        sendEarth = true;
        startExport();
      }

    });
    
    spinnerFormat = (Spinner) findViewById(R.id.export_format);
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
            this, R.array.tracks_array, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinnerFormat.setAdapter(adapter);
    spinnerFormat.setOnItemSelectedListener(new MyOnItemSelectedListener());
    // Restores the saved format. When the spinner reports the selection, the listener calls
    // setFileNameText, which rewrites the extension to match.
    spinnerFormat.setSelection(mFormat);
    
    buttonTracks = (ImageButton) this.findViewById(R.id.track_button); 
    buttonTracks.setImageDrawable(getResources().getDrawable(R.drawable.track));

    buttonTracks.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	dialogTrackListExport();
        }
    });
  }

  /**
   * Overwrite confirmation: OK starts a new ExportFile, Cancel does nothing. setCancelable(false)
   * forces one of the two buttons.
   */
  private void fileExistsDialog() {
  	
  	AlertDialog.Builder dialog = new AlertDialog.Builder(this);

  	dialog.setTitle(getString(R.string.file_exists));
  	dialog.setIcon(R.drawable.app_icon);

  	String message = ""+filename+" "+getString(R.string.file_exists_confirm);
  	dialog.setMessage(message);
  	
  	// Replaces the icon set above with one chosen by MainMap.PRO.
  	if (MainMap.PRO) {
      	dialog.setIcon(getApplicationContext().getResources().getDrawable(R.drawable.app_icon));
  	} else {
      	dialog.setIcon(getApplicationContext().getResources().getDrawable(R.drawable.app_icon_ad));
  	}

  	dialog.setCancelable(false);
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
  
  private void startExport() {
	  
	  // Re-read from the edit box, so any typing since the last browse or format change is used.
	  filename = this.textFileName.getText().toString().trim();
	  
	  File file = new File(filename);
	  
	  // Only one export may run at a time; exportRunning is set in onPreExecute and cleared in
	  // onPostExecute or when onPreExecute cancels the export.
	  if (exportRunning) {
			
			Toast.makeText(getApplicationContext(), getString(R.string.export_still_running), Toast.LENGTH_LONG).show();
			
	  } else
	      // Check if file already exist
	      if ( file.exists() ) {
		        
		        fileExistsDialog();
		        
		      } else {
		        
		        exportTask = new ExportFile();
		        // Runs without a prompt because the target does not exist yet.
		        exportTask.execute();
		      }
  }
  
  /**
   * Opens TracksListExport; when it returns, onResume recalculates the counts it may have changed.
   */
  private void dialogTrackListExport() {
		 Intent tracksList = new Intent(this, TracksListExport.class);
		 startActivity(tracksList);

}
  
  @Override
  protected void onPause() {

	  // Saves filename, filter and format whenever the activity leaves the foreground.
	  setPrefs();
	  
      if (DEBUG)
          Log.d("ExportTracks", "Activity onPause");
      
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
	  calcTracks();
  }
  
  /**
   * Reports whether the input method manager is currently accepting text, which is taken as the
   * soft keyboard being up.
   */
  private boolean getKeyboardState() 
  {
  	boolean result = false;
      if(imm.isAcceptingText())
      {
      	if (DEBUG)
      		Log.d("IMM", "Software Keyboard was shown");
      	result = true;
      }
      else
      {
          if (DEBUG)
              Log.d("IMM", "Software Keyboard was not shown"); 
          result = false;
      }
      return result;
  }
  
  private void hideSoftKeyboard()
  {
  	
  	boolean keyboardUp = getKeyboardState();
  	 
  	if (keyboardUp)
  	{
  		// Hides the keyboard using the file name field's window token.
  		imm.hideSoftInputFromWindow(textFileName.getWindowToken(), 0);
  	}
  }
  
  /**
   * Swaps the file name's extension for the one matching the format. For example, "tracks-1.kml"
   * with format 2 becomes "tracks-1.csv". A position outside 0 to 2 leaves ext empty, so the
   * extension is simply removed.
   */
  private void setFileNameText(int mFormat) {
	  String ext = "";
		  switch (mFormat) {
		  	//KML
		  	case 0:
		  		ext = ".kml"; 
		  		break;
		  	case 1:
		  		ext = ".txt";
		  		break;
		  	case 2:
		  		ext = ".csv";
		  		break;
		  }
		  
		  filterPath = ext;
		  
		  filename = this.textFileName.getText().toString().trim();
		  
		  String file = fileBase(filename);
		  
		  filename = file+ext;
		  this.textFileName.setText(filename);
		  
		  // The Earth button stays visible only for KML, the one format passed to the viewer.
		  if (mFormat > 0) {
			  buttonEarth.setVisibility(View.GONE);
		  } else {
			  buttonEarth.setVisibility(View.VISIBLE);
		  }
	  
  }
  
  public String dateString() {
 	 
 	 Calendar cal = new GregorianCalendar();
 	 Date now = cal.getTime();
 	 // Year, then month and day together, then hour and minute; "kk" gives hours 1 to 24.
 	 SimpleDateFormat df = new SimpleDateFormat("yyyy-MMdd-kkmm");
 	 return df.format(now);

  }
  
  /**
   * Pads a one-digit hex string to two digits, e.g. "a" becomes "0a"; longer strings are returned
   * as they are.
   */
  private String padHexZero(String num) {
	  String ret = num;
		 
		 if (num.length() < 2) {
			 ret = "0"+num;
		 }
		 return ret;
  }
  
  /**
   * Appends one KML Folder for a track: a START placemark at the first point, a LineString
   * placemark holding every point, and an END placemark at the last point. With no points it
   * writes nothing. successLines grows by one per appended line and successRecords by one per
   * point.
   */
  public void parseOutKMLTrack(long track_id, int intColor, String title) {
          // get track points
          trackPointsCursor = contentDb.fetchTrackPointsOfTrack(getContentResolver(), track_id);

          if (trackPointsCursor.moveToFirst() == false)
             return;
 
          // Folder Start       
          sb.append("<Folder>"+"\n");
          successLines++;
          sb.append("<name><![CDATA["+title+"]]></name>"+"\n");
          successLines++;
          
          // Start Point
          sb.append("<Placemark>"+"\n");
          successLines++;
          sb.append("<name><![CDATA[START-"+title+"]]></name>"+"\n");
          successLines++;
          
          int iAlpha = Color.alpha(intColor);
          // Low alpha is raised by 32 so the line stays visible; 0 becomes 32 (hex "20") and 31
          // becomes 63.
          if (iAlpha < 32) {
        	  iAlpha = iAlpha + 32;
          }
          
          String alpha = padHexZero(Integer.toHexString(iAlpha));

          String red = padHexZero(Integer.toHexString(Color.red(intColor)));
          
          String green = padHexZero(Integer.toHexString(Color.green(intColor)));
          
          String blue = padHexZero(Integer.toHexString(Color.blue(intColor)));
          
          // KML colors are ordered alpha, blue, green, red. An opaque pure red (alpha ff, red ff)
          // therefore becomes "ff0000ff".
          String hexColor = alpha + blue + green + red;
          
          // Get first point
			String latitude = trackPointsCursor.getString(trackPointsCursor
					.getColumnIndexOrThrow("latitude"));
			String longitude = trackPointsCursor
					.getString(trackPointsCursor
							.getColumnIndexOrThrow("longitude"));
			String altitude = trackPointsCursor
					.getString(trackPointsCursor
							.getColumnIndexOrThrow("altitude"));
			
			// KML expects longitude, latitude, altitude in that order.
			String coord = longitude.toString() + ","
					+ latitude.toString() + ","
					+ altitude.toString();
			mCoord = coord;
          
          sb.append("<Point><altitudeMode>clampToGround</altitudeMode>"+"\n");
          successLines++;
          sb.append("<coordinates>"+coord+"</coordinates></Point>"+"\n");
          successLines++;
          sb.append("<styleUrl>#startPlacemark</styleUrl>"+"\n");
          successLines++;
          sb.append("</Placemark>"+"\n");
          successLines++;
          
          // Track Segment
          sb.append("<Placemark>"+"\n");
          successLines++;

          // The track id makes the style id unique per track within the document.
          sb.append("<Style><LineStyle id=\"kwLineStyle" + String.valueOf(track_id) + "\">"+"\n");
          successLines++;
          sb.append("<color>"+hexColor+"</color><width>3</width></LineStyle></Style>"+"\n");
          successLines++;
          sb.append("<LineString id=\"kwLineStyle" + String.valueOf(track_id) + "\"><altitudeMode>clampToGround</altitudeMode>"+"\n");
          successLines++;
          // The first point opens the coordinate list; the loop below appends the rest, one per
          // line.
          sb.append("<coordinates>"+coord+"\n");
          successLines++;

          successRecords++;
          
          while (trackPointsCursor.moveToNext()) {
					// Get locations of polyline
					latitude = trackPointsCursor
							.getString(trackPointsCursor
									.getColumnIndexOrThrow("latitude"));
					longitude = trackPointsCursor
							.getString(trackPointsCursor
									.getColumnIndexOrThrow("longitude"));
					altitude = trackPointsCursor
							.getString(trackPointsCursor
									.getColumnIndexOrThrow("altitude"));
					coord = longitude.toString() + ","
							+ latitude.toString() + ","
							+ altitude.toString();
					
					// The last coordinate is remembered for the end placemark; with a single point
					// the loop never runs and mCoord keeps the first point.
					mCoord = coord;
					
					sb.append(coord+"\n");
					successLines++;
					
					successRecords++;
          }
          
          // Closed here because newer versions do not manage this cursor.
          trackPointsCursor.close();
                    
          sb.append("</coordinates><tessellate>5</tessellate></LineString><Snippet></Snippet></Placemark>"+"\n");
          successLines++;
          // End Track Segment
          
          // End Point
          sb.append("<Placemark><name><![CDATA[END-"+title+"]]></name>"+"\n");
          successLines++;
		  
          // mCoord holds the last point, or the first point when the track has a single point.
          sb.append("<Point><altitudeMode>clampToGround</altitudeMode><coordinates>"+mCoord+"</coordinates></Point>"+"\n");
          successLines++;
          sb.append("<styleUrl>#endPlacemark</styleUrl></Placemark></Folder>"+"\n");
          successLines++;

  }
  
  /**
   * The pre- and post-steps run on the UI thread and doInBackground on a worker thread; the
   * activity's sb, counters and cursors are shared between them.
   */
  private class ExportFile extends AsyncTask<Void, Void, Void> {
	    /**
	     * Created with the activity as context when the task is constructed; onPostExecute
	     * dismisses it and drops the reference.
	     */
	    private ProgressDialog Dialog = new ProgressDialog(TracksExport.this);
	    /**
	     * Counts finished tracks in the KML branch.
	     */
	    private int progressCur = 0;
	    // set once the file is written; a failure on the way leaves it false
	    private boolean written = false;
	    
	    @Override
	    protected void onPreExecute() {
	    	
	    	exportRunning = true;

	    	// Get the tracks cursor
		      ContentProviderDatabase contentDb = ContentProviderDatabase.getInstance();
		      		      
		      ContentResolver contentResolver = getContentResolver();
		      trackCursor = null;
		      trackCursor = contentDb.fetchTracksDisplayed(contentResolver);
		      // Let the activity manage the cursor on older versions
		      startManagingCursor(trackCursor);
		      int count = 0;
		      // moveToFirst both checks for rows and positions the cursor on the first track,
		      // which the isAfterLast loops in doInBackground rely on.
		      if ((trackCursor != null) && (trackCursor.moveToFirst())) {
		    	  count = trackCursor.getCount();
		        }
		      if (count == 0) {
		    	  // No tracks, show toast
		    	  if (trackCursor != null) trackCursor.close();
				  Toast.makeText(getBaseContext(), getString(R.string.no_tracks_to_export), Toast.LENGTH_LONG).show();
		    	  exportRunning = false;
		    	  // Cancelling before doInBackground starts means onPostExecute is never called,
		    	  // so exportRunning must be cleared here rather than there.
		    	  this.cancel(true);
		      } else {
	    	
			    	Dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				    Dialog.setProgress(progressCur);
				    Dialog.setMessage(getString(R.string.export_tracks));
				    
		    		// Creates a gpsmap folder on external storage when it is writable; an
		    		// exception ends the export the same way as having no tracks.
		    		File root = Environment.getExternalStorageDirectory();
		    		try {
					    if (root.canWrite()) {
						  File homedir = new File(root + "/gpsmap/");
						  homedir.mkdirs();
					    }
					} catch (Exception e) {
						e.printStackTrace();
						exportRunning = false;
						this.cancel(true);
						return;
					}
		    		
		    		sb = new StringBuffer();
		    		
		    		// One progress step per track, e.g. 5 displayed tracks give a maximum of 5.
		    		progressMax = count;
		    		
				    Dialog.setMax(progressMax);
		        	Dialog.show();
		      }
	    }
	    
		@Override
		protected Void doInBackground(Void... arg0) {
		      try {
		    	int i = 0;
		        switch (mFormat) {
		        case 0:
		          
		          // KML header plus the two shared styles that the start and end placemarks
		          // reference through styleUrl "#startPlacemark" and "#endPlacemark".
		          sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+"\n");
		          successLines++;
		          sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">"+"\n");
		          successLines++;
		          sb.append("<Document>"+"\n");
		          successLines++;
		          sb.append("<Style id=\"startPlacemark\"><IconStyle><color>ff00ff00</color></IconStyle></Style>"+"\n");
		          successLines++;
		          sb.append("<Style id=\"endPlacemark\"><IconStyle><color>ff0000ff</color></IconStyle></Style>"+"\n");
		          successLines++;
		          
		          while (trackCursor.isAfterLast() == false) {
		            long track_id = trackCursor.getLong(trackCursor.getColumnIndexOrThrow("_id"));
		            int intColor = trackCursor.getInt(trackCursor.getColumnIndexOrThrow("color")) - 16777216;
		            String title = trackCursor.getString(trackCursor.getColumnIndexOrThrow("title"));

		            parseOutKMLTrack(track_id, intColor, title);
	                progressCur ++;
	                onProgressUpdate(i);

		            // Tracks are counted in successRecords as well as points. Two tracks of 10
		            // points each report 22 records.
		            successRecords++;
		            trackCursor.moveToNext();
		          }
		          
		          trackCursor.close();
		          
		          sb.append("</Document>"+"\n");
		          successLines++;
		          sb.append("</kml>"+"\n");
		          successLines++;
		        
		          break;
		        // Text formats differ only in delimiter: a tab for format 1, a comma for format 2.
		        // Each track writes its own header row.
		        case 1:
		        	while (trackCursor.isAfterLast() == false) {
			            long track_id = trackCursor.getLong(trackCursor.getColumnIndexOrThrow("_id"));
			            parseOutDelimitedTrack(track_id, "\t");
				        trackCursor.moveToNext();
		                onProgressUpdate(i++);
		        	}
		        	break;
		        	
		        case 2:
		          while (trackCursor.isAfterLast() == false) {
		            long track_id = trackCursor.getLong(trackCursor.getColumnIndexOrThrow("_id"));
		            parseOutDelimitedTrack(track_id, ",");
			        trackCursor.moveToNext();
	                onProgressUpdate(i++);
		        }
		        }
		        
		        
		        // Write out string buffer
		        try {
		          File root = new File(
		        		  FileUtils.getRoot());
		          // The writer is opened only when this root is writable.
		          if (root.canWrite()) {
		            File homedir = new File(root + "/gpsmap/");
		            homedir.mkdirs();
		            
		         // Write file
		        File file = new File(filename);
		        filebase = file.getName();
		        
		        // Keeps the directory part including its trailing separator:
		        // "/sdcard/gpsmap/a.kml" gives filebase "a.kml" and filedir "/sdcard/gpsmap/".
		        String filedir = filename.substring(0, filename.length() - filebase.length());
		        FileUtils.makeDirs(filedir);
		        
		        FileWriter writer = new FileWriter(file);
		        out = new BufferedWriter(writer);
		          }
		          // The whole export is written in one call from the buffer.
		          out.write(sb.toString());
		          if (DEBUG) {
		        	  Log.d("TracksExport", ""+filename+ " file written");
		          }
		        } catch (IOException e) {
		          Log.d("TracksExport", "Could not write file " + filename
		              + e.getMessage());
		          // Returning here leaves written false, so onPostExecute shows the failure toast
		          // and skips email and the viewer.
		          return null;
		        } finally {
		          out.close();
		        }
		        
		        File outfile = new File(filename);
		        filebase = outfile.getName();
		        
				try {
					// Copies the finished file into app-private storage under filebase. A failed
					// copy is only logged and still counts the export as written.
					FileUtils.copyFile(new FileInputStream(filename), context.openFileOutput(filebase,MODE_PRIVATE));
				} catch (FileNotFoundException fex) {
					if (DEBUG) {
						fex.printStackTrace();
					}
				} catch (IOException ex) {
					if (DEBUG) {
						ex.printStackTrace();
					}
				}
		        
		        written = true;
		      } catch (Exception e) {
		        if (DEBUG)
		          e.printStackTrace();
		      }
			
			return null;
		}
		
		/**
		 * Writes a header line of the cursor's column names joined by the delimiter, then one line
		 * per point. With columns a, b, c and "," the header is "a,b,c". The progress maximum is
		 * reset to this track's row count. successLines counts the header and every row;
		 * successRecords counts only the rows.
		 */
		public void parseOutDelimitedTrack(long track_id, String delimiter) {
	          // get track points
	          trackPointsCursor = contentDb.fetchTrackPointsOfTrack(getContentResolver(), track_id);

	          if (trackPointsCursor.moveToFirst() == false)
	             return;

	          int colCount = trackPointsCursor.getColumnCount();

	          int colIndex = 0;
	          String colData = "";
	          
	          for (colIndex = 0; colIndex < colCount; colIndex++) {
	        	  colData = trackPointsCursor.getColumnName(colIndex);
	        	  if (colIndex < colCount - 1) {
	        		  sb.append(colData);
	        		  sb.append(delimiter);
	        	  } else {
	        		  sb.append(colData);
	        	  }
	          }
	          
	          sb.append("\n");
	          successLines++;
	          
	          int rowCount = trackPointsCursor.getCount();
	          
	          Dialog.setMax(rowCount);
	         
	          int rowIndex;
	          
	          for (rowIndex = 0; rowIndex < rowCount; rowIndex++) {
	        	  for (colIndex = 0; colIndex < colCount; colIndex++) {
	        		  // A null column value appears as the text "null", because
	        		  // StringBuffer.append of a null String appends that word.
	        		  colData = trackPointsCursor.getString(colIndex);
	        		  if (colIndex < colCount - 1) {
	        			  sb.append(colData);
	        			  sb.append(delimiter);
	        		  } else {
	        			  sb.append(colData);
	        		  }
	        		  onProgressUpdate(rowIndex);
	        	  }
	        	  
	        	  // Moves to the next row after all columns are read, so the loop covers exactly
	        	  // rowCount rows starting from the first.
	        	  trackPointsCursor.moveToNext();
	        	  
	        	  sb.append("\n");
		          successLines++;
		          successRecords++;
	        	  
	          }
	                    
	          trackPointsCursor.close();
	          
		}
		
	    /**
	     * Sets the bar directly. It takes a single Integer, so it is a separate overload from
	     * AsyncTask's onProgressUpdate(Void...) and is called straight from the parse loops.
	     */
	    public void onProgressUpdate(Integer progress) {
	    	//PROGRESS BAR UPDATE
	                Dialog.setProgress(progress);
	    }

	    
	    @Override
	    protected void onPostExecute(final Void unused) {
	    	
	    	try {
		    	// Cleared first so a new export can start even if showing the dialogs below
		    	// throws.
		    	exportRunning = false;
		        
		        Dialog.dismiss();
		        Dialog = null;
		        
		        if (!written) {
		        	Toast.makeText(getBaseContext(), getString(R.string.export_failed) + " " + filename, Toast.LENGTH_LONG).show();
		        	return;
		        }
		        finalDialog();
		        // Email and the viewer are flag-driven and follow only a successful write; the
		        // flags come from the button that started the export.
		        if (sendEmail) {
		        	sendEmailAttachment();
		        }
		        if (sendEarth) {
		        	startKMLServer();
		        }
	    	} catch (Exception ex) {
	    		if (DEBUG) {
	    			ex.printStackTrace();
	    		}
	    	}
	    	
	    }
	    
		}  
  
  /**
   * Summarizes the export. selectedTracks is the value from the last calcTracks, and the records
   * and lines come from the counters filled during parsing.
   */
  private void finalDialog() {
	  	
	  	AlertDialog.Builder dialog = new AlertDialog.Builder(this);

	  	dialog.setTitle(getString(R.string.export_tracks));
	  	dialog.setIcon(R.drawable.app_icon);

	  	String message = ""+getString(R.string.processed)+" "+
              successRecords + " " +
              getString(R.string.records) + "\n" +
              getString(R.string.exported) + " " + selectedTracks + " " + getString(R.string.tracks_to_file) + "\n" +
              filename + " " + getString(R.string.containing) + " " + successLines + " " + getString(R.string.lines) + "\n";
	  	dialog.setMessage(message);
	  	
      	dialog.setIcon(getApplicationContext().getResources().getDrawable(R.drawable.app_icon));

	  	dialog.setCancelable(false);
	  	dialog.setPositiveButton(R.string.ok,
	  			new DialogInterface.OnClickListener() {
	  		public void onClick(DialogInterface dialog, int which) {
	  			
	  		}
	  	});
	  	dialog.show();
	  }
  
  private void sendEmailAttachment() {
	  
	    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    
	    // The attachment is the file at filename, addressed with a file scheme URI.
	    Log.v(this.getClass().getSimpleName(), "filename="+Uri.parse("file://" + filename));
	    
	    emailIntent.setType("text/plain");
	    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + filename));
	    // A chooser lets the user pick the mail app that receives the attachment.
	    startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
  }

	/**
	 * These TextWatcher callbacks are empty and are not registered on any view in this class.
	 */
	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		  public void onItemSelected(AdapterView<?> parent,
		      View view, int pos, long id) {
			  
			  // The spinner position is used directly as the format code, so the order of
			  // R.array.tracks_array must match cases 0 to 2.
			  mFormat = pos;
			  
			  setFileNameText(mFormat);
		  }

		  public void onNothingSelected(AdapterView parent) {
		    // Do nothing.
		  }

	}
	
	private void exportTabText() {}
	
	/**
	 * Starts the local KML server through an action chosen by MainMap.PRO, unless a matching
	 * service is already running. Either way the viewer launch is scheduled 100 ms later. Removing
	 * pending callbacks first keeps repeated exports from queuing several launches.
	 */
	private void startKMLServer() {
	 	Intent serverIntent = new Intent(Intent.ACTION_VIEW);

	  	if (MainMap.PRO) {
	    	serverIntent.setAction(getString(R.string.service_kml_start_pro));
	  	} else {
	    	serverIntent.setAction(getString(R.string.service_kml_start));
	  	}
	  
	  	if (!isWebServiceRunning()) {
	  		startActivity(serverIntent);
		   	mHandler.removeCallbacks(delayGoogleEarth);
		   	mHandler.postDelayed(delayGoogleEarth, 100);
	  	} else {
		   	mHandler.removeCallbacks(delayGoogleEarth);
		   	mHandler.postDelayed(delayGoogleEarth, 100);
	  	}
	}
	
	/**
	 * Scans all running services and stops at the first class name containing the server's
	 * WebService class name.
	 */
	private boolean isWebServiceRunning() {
	    
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    boolean ret = false;
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	    	String serviceString = service.service.getClassName();
	    	if (DEBUG) {
	    		Log.d("SERVICES RUNNING",serviceString);
	    	}
	        if (serviceString.contains("com.appspot.dranoto.kmlserver.WebService")) {
	            ret = true;
	            break;
	        }
	    }
		return ret;
	}
	
	/**
	 * Delay start for Google Earth so server can start first
	 */
	private Runnable delayGoogleEarth = new Runnable() {
	   @Override
	   public void run() {
	   	 // run re-posts to the same main-thread handler, so the viewer starts one message after
	   	 // the 100 ms delay.
	   	 mHandler.post(new Runnable() {
			@Override
			public void run() {
				startGoogleEarth();
			}
	  		});   }
	};
		
	/**
	 * If the com.google.earth package is installed, its EarthActivity opens the exported file as
	 * KML through a localhost URL. The port depends on MainMap.PRO, and filebase is the path.
	 * Otherwise the store page for that package is opened.
	 */
	private void startGoogleEarth() {

		if (this.isGoogleEarthInstalled())
		{
	    	Intent earthIntent = new Intent(Intent.ACTION_VIEW);
	    	earthIntent.setClassName("com.google.earth", "com.google.earth.EarthActivity");
	    	
	    	if (MainMap.PRO) {
			    earthIntent.setDataAndType(Uri.parse("http://localhost:8001/"+filebase), "application/vnd.google-earth.kml+xml");
	    	} else {
		    	earthIntent.setDataAndType(Uri.parse("http://localhost:8000/"+filebase), "application/vnd.google-earth.kml+xml");
	    	}
	    	
	    	startActivity(earthIntent);

		} else
		{
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.google.earth"));
			
			startActivity(marketIntent);
		}

	}

	/**
	 * Walks every installed application and compares package names exactly; it keeps scanning
	 * after a match, and the result is true if any name matched.
	 */
	private boolean isGoogleEarthInstalled()
	{
	  
		boolean installed = false;
	        
		String earth = "com.google.earth";
	  
	  final PackageManager pm = getPackageManager();
	        List<ApplicationInfo> packages = 
	                        pm.getInstalledApplications(0);
	        
	        for (ApplicationInfo packageInfo : packages) {
	                
	            String tempinfo = packageInfo.packageName;
	             
	        	if (tempinfo.equals(earth))
	        	{
	        		installed = true;
	        		Log.v("Street View Found", tempinfo);
	        	}
	                
	        }
		
	        return installed;
		
	}

}
