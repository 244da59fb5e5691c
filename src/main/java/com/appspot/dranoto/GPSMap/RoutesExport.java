/*
 * Exports the routes currently displayed on the map into a single KML file, and can then attach
 * that file to an email or open it in Google Earth through a local KML server. The filename box,
 * the folder picker and the format spinner set the target path, which is saved to shared
 * preferences. Each of the three action buttons runs startExport, which asks before overwriting an
 * existing file and then starts the ExportFile task. That task opens the writer on the UI thread
 * and builds the whole document in the shared StringBuffer in the background, calling
 * parseOutKMLRoute once per route. Its final step shows a summary and then acts on the sendEmail
 * and sendEarth flags.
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

public class RoutesExport extends Activity implements TextWatcher {
	
	/**
	 * Read from preferences in getPrefs; it only turns Log.d tracing on or off.
	 */
	private boolean DEBUG = false;

	/**
	 * Holds the last point written by parseOutKMLRoute, which reuses it as the position of a
	 * route's END placemark.
	 */
	private String mCoord = "";	
	private boolean sendEarth = false;
	/**
	 * Both counts are filled by calcRoutes and shown as "selected/total"; selectedRoutes also
	 * appears in the final summary.
	 */
	private int totalRoutes = 0;
    private int selectedRoutes = 0;
	private static final int PICK_REQUEST_CODE = 0;
	/**
	 * Spinner position of the chosen export format, stored in preferences; 1 is KML.
	 */
	private int mFormat = 1;
	private Handler mHandler;
	private boolean success = false;
	private boolean sendEmail = false;

	/**
	 * Running totals for the summary dialog: lines appended to the KML text and records written
	 * (routes plus route points). Each button resets them before an export starts.
	 */
	private int successLines = 0;
	private int successRecords = 0;
	private String prefDir = Environment.getExternalStorageDirectory().getPath() + "/gpsmap/";
	private String prefFile = "routes-";
	private String filename;
	/**
	 * Opened in ExportFile.onPreExecute on the UI thread, then written and closed in
	 * doInBackground.
	 */
	private BufferedWriter out;

	private Context context;
	
	/**
	 * Shared between ExportFile and parseOutKMLRoute; the whole document is built here before a
	 * single write.
	 */
	private StringBuffer sb;

	private Button buttonBrowse;
	private ImageButton buttonRoutes;
	private Button buttonEmail;
	private Button buttonExport;
	private Button buttonEarth;
	private EditText textFileName;
	private static ContentProviderDatabase contentDb;
	private TextView txtTotalRoutes;
	private Cursor RoutePointsCursor;
	private Cursor routeCursor;
    private int progressMax = 100;
	private InputMethodManager imm;
    private Spinner spinnerFormat;
	/**
	 * Extension filter handed to the file picker; setFileNameText keeps it in step with the
	 * format.
	 */
	private String filterPath = ".kml";
    private ExportFile exportTask;
    /**
     * True from onPreExecute until the task finishes or cancels; startExport refuses a second
     * export while it is set.
     */
    private boolean exportRunning;
    /**
     * Bare file name of the export, with no directory, used as the private copy's name and as the
     * path in the Earth URL.
     */
    private String filebase;
    
	/**
	 * Delegates to the framework only below HONEYCOMB_MR2; on newer systems the cursor is not
	 * managed, so the export code closes its cursors itself.
	 */
	@Override
	public void startManagingCursor(Cursor c) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			super.startManagingCursor(c);
		}
	}

	public void calcRoutes() {
		// update routes
		try {
			totalRoutes = contentDb.totalRoutes(getContentResolver());
			selectedRoutes = contentDb.selectedRoutes(getContentResolver());
		} catch (Exception e) {}
		
		txtTotalRoutes.setText(String.valueOf(selectedRoutes) + "/" + String.valueOf(totalRoutes));
	}

	/**
	 * Removes everything from the last dot on, e.g. "/sdcard/gpsmap/routes-1.kml" becomes
	 * "/sdcard/gpsmap/routes-1". Names shorter than 4 characters or without a dot are returned
	 * unchanged.
	 */
	private String fileBase(String file) {
		if (file.length() >= 4 && file.contains(".")) {
			file = file.substring(0, file.lastIndexOf("."));
		}
		return file;
	}
	
	/**
	 * Must run before the views are filled, because onCreate copies filename into the text box. On
	 * the first run the stored value is the default "routes-", which has no slash, so a dated name
	 * under prefDir is built instead.
	 */
	private void getPrefs() {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		DEBUG = mPrefs.getBoolean(getString(R.string.debug), false);
		String path = mPrefs.getString(getString(R.string.file_pref_routes), prefFile);
		if (filename == null) {
		    if (path.contains("/")) {
				filename = path;
		    } else {
		    	filename = prefDir + prefFile + DataBase.dateString() + ".kml";
		    }
	    } else {
			filename = path;
		}
		mFormat = mPrefs.getInt(
    		getString(R.string.format_routes),
    		mFormat); 
	}

	/**
	 * commit writes synchronously, so the path and format are on disk before this returns.
	 */
	private void setPrefs() {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = mPrefs.edit();

		editor.putString(getString(R.string.file_pref_routes), filename);
		editor.putInt(getString(R.string.format_routes), mFormat); 
		editor.commit();		
	}	
	
	/**
	 * True when at least one activity can handle the action with the default category.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list =
			packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}	
	
	// Start file picker activity
	public void selectFile() {
		// The picker gets the current path as a start point, the extension filter, and permission
		// to return a directory.
		Intent getContentIntent = new Intent(this, Explorer.class);
		getContentIntent.putExtra("DIRECTORY_OK", true);
		getContentIntent.putExtra("FILE_FILTER", filterPath);
		getContentIntent.putExtra("FILE_PATH", filename);
		startActivityForResult(getContentIntent, PICK_REQUEST_CODE);
	}  
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_REQUEST_CODE) {
			// A cancelled pick leaves filename and the preferences untouched.
			if (resultCode == Activity.RESULT_OK) {
				// The path of the selected file
				if (data.hasExtra("FILE_PATH")) {
					filename = data.getStringExtra("FILE_PATH");
				}
				File test = new File(filename);
				// When a folder is picked, a dated file name is appended, e.g. folder
				// "/sdcard/out" becomes "/sdcard/out/routes-<date>.kml".
				if (test.isDirectory()) {
					filename = filename + "/" + prefFile + DataBase.dateString() + ".kml";
				} 
				textFileName.setText(filename);
				setPrefs();
			} else {
				Log.i("EXPORT", "Back from pick with cancel status");
			}
		}
	}	
	
	
	/** Called when the activity is first created. */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.routes_export);
			
			// Kept for openFileOutput in the background task, which writes the private copy of the
			// export.
			context = this.getBaseContext();
			contentDb = ContentProviderDatabase.getInstance();
			// Bound to the main looper so delayGoogleEarth always runs on the UI thread.
			mHandler = new Handler(Looper.getMainLooper());
			
			getPrefs();

			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);			
					
			txtTotalRoutes = (TextView) findViewById(R.id.total_routes);
			textFileName = (EditText) findViewById(R.id.filename);
			textFileName.setText(filename);
			buttonBrowse = (Button) findViewById(R.id.browse);
			buttonExport = (Button) findViewById(R.id.export);
			buttonEmail = (Button) findViewById(R.id.email);
			buttonEarth = (Button) findViewById(R.id.earth);
			
			buttonEarth.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
			        // execute runs onPreExecute at once on this thread, but onPostExecute is
			        // queued on the main looper. The flag set right after startExport is therefore
			        // already in place when the result is handled.
			        successLines = 0;
			        successRecords = 0;
			        sendEmail = false;
			        startExport();
			        sendEarth = true;
			        if (success) {
			        	setPrefs();
			        }
				}
			});
			
			buttonBrowse.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Get filename to write
					selectFile();
				}
			});
			
			buttonExport.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
			        successLines = 0;
			        successRecords = 0;
			        // A plain export clears both flags; Email and Earth each clear the other one.
			        sendEmail = false;
			        sendEarth = false;
					startExport();
			        if (success) {
			        	setPrefs();
			        }
				}
			});
			
			// Same flow as the Earth button, with the roles of the two flags swapped.
			buttonEmail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
			        successLines = 0;
			        successRecords = 0;
			        sendEarth = false;
			        startExport();
			        sendEmail = true;
			        if (success) {
			        	setPrefs();
			        }
				}
			});
			
		    spinnerFormat = (Spinner) findViewById(R.id.export_format);
		    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
		            this, R.array.routes_array, android.R.layout.simple_spinner_item);
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spinnerFormat.setAdapter(adapter);
		    spinnerFormat.setOnItemSelectedListener(new MyOnItemSelectedListener());
		    // Setting the selection fires MyOnItemSelectedListener, which can rewrite the
		    // extension of the name just put in the text box.
		    spinnerFormat.setSelection(mFormat);
		        
		    buttonRoutes = (ImageButton) findViewById(R.id.route_button);
		    buttonRoutes.setImageDrawable(getResources().getDrawable(R.drawable.route));
		    buttonRoutes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					dialogRouteListExport();
				}
			});
		}

	    /**
	     * Asks before overwriting. Only OK starts the export; cancel leaves the file and the task
	     * untouched. The second setIcon call replaces the first and picks the icon by edition.
	     */
	    private void fileExistsDialog() {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);  
			dialog.setTitle(getString(R.string.file_exists));
			dialog.setIcon(R.drawable.app_icon);
			String message = filename + " " + getString(R.string.file_exists_confirm);
			dialog.setMessage(message);
			if (MainMap.PRO) {
		        dialog.setIcon(getApplicationContext().getResources().getDrawable(R.drawable.app_icon));
			} else { 
		        dialog.setIcon(getApplicationContext().getResources().getDrawable(R.drawable.app_icon_ad));
			}
		    dialog.setCancelable(false);
		    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
			    		exportTask = new ExportFile();
			    		exportTask.execute();
		    		}
		    });
		    dialog.setNegativeButton(R.string.cancel,
		    		new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    		    return;
	            }
		    });
		    dialog.show();
	    }

	    
	    /**
	     * Takes the path from the text box each time, so unsaved edits are used. A running export
	     * blocks a new one, and an existing file goes through the confirm dialog.
	     */
	    private void startExport() {
			// Get filename to write
			filename = textFileName.getText().toString().trim();
			File file = new File(filename);
			if (exportRunning) {
				Toast.makeText(getApplicationContext(), getString(R.string.export_still_running), Toast.LENGTH_LONG).show();
			} else {
				if (file.exists()) {
					fileExistsDialog();
				} else {
				    exportTask = new ExportFile();
					exportTask.execute();
				}
			}		    	
	    }
	    
		private void dialogRouteListExport() {
			Intent i = new Intent(this, RoutesListExport.class);
            startActivity(i);
	    }
	    
		@Override
	    protected void onPause() {
	    	// Saves the path and format each time the screen leaves the foreground.
	    	setPrefs();
			if (DEBUG) Log.d("ExportRoutes","Activity onPause");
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
	        // Refreshes the counts on each return, for example after the route list screen changes
	        // which routes are selected.
	        calcRoutes();
	    }
	    
	    private boolean getKeyboardState()
	    {
	      boolean keyBoardIsShown;
	        // isAcceptingText is used as the test for whether the soft keyboard is up.
	        if( imm.isAcceptingText()) {
	            if (DEBUG) Log.d("IMM", "Software Keyboard was shown");
	            keyBoardIsShown = true;
	        } else {
	            if (DEBUG) Log.d("IMM", "Software Keyboard was not shown");
	            keyBoardIsShown = false;
	        }
	        return keyBoardIsShown;
	    }
	    
	    private void hideSoftKeyboard() {
	        boolean keyboardUp = getKeyboardState();
	        if(keyboardUp) {
	            imm.hideSoftInputFromWindow(textFileName.getWindowToken(), 0);
	        }       
	    }
	    
		/**
		 * Every format branch ends with ".kml". The current extension in the box is replaced, e.g.
		 * "routes-1.gpx" becomes "routes-1.kml", and the picker filter follows.
		 */
		private void setFileNameText(int mFormat) {
			String ext = ".kml";
	        switch (mFormat) {
	        
	          case 0:
	            break;
	          case 1: // KML
		      	ext = ".kml";
	            break;
	          default:
		      	ext = ".kml";
	            break;
	        }
	      	filterPath = ext;
	    	filename = textFileName.getText().toString().trim();
	    	String file = fileBase(filename);
	    	filename = file + ext;
	    	textFileName.setText(filename);
		}
		
		public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
		        // Only position 1 is acted on; picking any other entry leaves mFormat and the file
		        // name unchanged.
		        if (pos == 1) {
		        	mFormat = pos;
		        	setFileNameText(mFormat);
		        }
			}

			@Override
			public void onNothingSelected(AdapterView parent) {}
		}
		
		/**
		 * Formats the current local time as digits only; the hour field "kk" runs 01 to 24.
		 */
		public String dateString() {
			Calendar cal = new GregorianCalendar();
		    Date now = cal.getTime();
		    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddkkmmss");
		    return df.format(now);
		}
		
		/**
		 * onPreExecute opens the output and the route cursor on the UI thread, doInBackground
		 * builds and writes the KML, and onPostExecute reports and starts any follow-up action.
		 */
		private class ExportFile extends AsyncTask<Void, Void, Void> {
			
		    int progressCur = 0;
			private ProgressDialog Dialog = new ProgressDialog(RoutesExport.this);
			// set once the file is written; a failure on the way leaves it false
			private boolean written = false;
		    
		    protected void onPreExecute() {
		    	exportRunning = true;
		    	ContentProviderDatabase contentDb = ContentProviderDatabase.getInstance();
				ContentResolver contentResolver = getContentResolver();
				int count = 0;
			    routeCursor = null;
		        routeCursor = contentDb.fetchRoutesDisplayed(contentResolver);
		        startManagingCursor(routeCursor);
		        if (routeCursor != null) {
			    	// moveToFirst also leaves the cursor on the first row, which the background
			    	// loop reads without moving it first.
			    	if (routeCursor.moveToFirst()) {
			    		count = routeCursor.getCount();
			    	}
		        }
		        if (count == 0) {
		        	if (routeCursor != null) routeCursor.close();
		            Toast.makeText(getBaseContext(),
		                    getString(R.string.no_routes_to_export), Toast.LENGTH_LONG).show();
		            exportRunning = false;
		            // A task cancelled here gets onCancelled instead of onPostExecute, so the
		            // running flag has to be cleared at this point.
		            cancel(true);
		        } else {
		        	Dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			        Dialog.setProgress(progressCur);
		        	Dialog.setMessage(getString(R.string.export_routes));
		            sb = new StringBuffer();
		    		File root = new File(FileUtils.getRoot());
		    		filename = textFileName.getText().toString().trim();
		    	    try {
		    	        if(root.canWrite()){
		    	        	File homedir = new File(root + "/gpsmap/");
		    	            homedir.mkdirs();
		    	            File file = new File(filename);
		    	            filebase = file.getName();
		    	            
		    	        	// The directory part is the full path minus the file name, e.g.
		    	        	// "/sdcard/gpsmap/r.kml" gives "/sdcard/gpsmap/", which is created
		    	        	// before the writer opens.
		    	        	final String filedir = filename.substring(0, filename.length() - filebase.length());
		    	            FileUtils.makeDirs(filedir);
		    	            FileWriter writer = new FileWriter(file);
		    	            out = new BufferedWriter(writer);
		    	        }
		    	    } catch(Exception e) {
		    	        e.printStackTrace();
		    	        exportRunning = false;
		    	        cancel(true);
		    	        return;
		    	    }
		        	// The progress bar counts routes, one step per route handled in
		        	// doInBackground.
		        	progressMax = count;
		        	Dialog.setMax(progressMax);
		        	Dialog.show();
	            }
		    }
		    
			@Override
			@SuppressLint("WorldReadableFiles")
		    protected Void doInBackground(Void... arg0) {
			    
			  try {
				  
				sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				successLines++;
				sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n");
				successLines++;
				sb.append("<Document>\n");
				successLines++;
				sb.append("<Style id=\"startPlacemark\"><IconStyle><color>ff00ff00</color></IconStyle></Style>\n");
				successLines++;
				sb.append("<Style id=\"endPlacemark\"><IconStyle><color>ff0000ff</color></IconStyle></Style>\n");
				successLines++;
				// Walks every displayed route. The stored color has 0x01000000 subtracted, which
				// lowers the alpha byte by one: 0xFF3366CC becomes 0xFE3366CC. When alpha is 0 the
				// borrow wraps it to 0xFF.
				while (!routeCursor.isAfterLast()) {
			        long route_id = routeCursor.getLong(routeCursor.getColumnIndexOrThrow("_id"));
			        int intColor = routeCursor.getInt(routeCursor.getColumnIndexOrThrow("color"));
			        intColor = intColor - 0x01000000;
			        String title = routeCursor.getString(routeCursor.getColumnIndexOrThrow("title"));
					parseOutKMLRoute(route_id, intColor, title);
					progressCur ++;
			        onProgressUpdate(progressCur);
					// A route counts as a record here even if it has no points and
					// parseOutKMLRoute writes nothing for it.
					successRecords++;
					routeCursor.moveToNext();
				}
				routeCursor.close();
				sb.append("</Document>\n");
				successLines++;
				sb.append("</kml>\n");
				successLines++;

		        try {
		        	out.write(sb.toString());
                    if (DEBUG) Log.d("CSV", filename + " file written");
		        } catch (IOException e) {
		        	Log.d("CSV", "Could not write file " + filename + e.getMessage());
			    	return null;
			    } finally {
			    	// The writer is closed whether or not the write worked; a failed write returns
			    	// before written is set.
			    	out.close();
			    }
			    // Any exception above, including a bad column or a null writer, skips this line
			    // and leaves written false.
			    written = true;
			  } catch (Exception e) {
				  
			  }
			    
			  // Copies the finished file into app-private storage under its bare name, the same
			  // name startGoogleEarth later puts in the URL. The copy is attempted even after a
			  // failed export.
			  try {
					FileUtils.copyFile(new FileInputStream(filename),
							context.openFileOutput(filebase, Context.MODE_PRIVATE));
			  } catch (FileNotFoundException e) {
				e.printStackTrace();
			  } catch (IOException e) {
				e.printStackTrace();
			  }
	          
			  return null;
		    }
			
	        /**
	         * The argument is ignored; the dialog shows the task's own progressCur counter.
	         */
	        public void onProgressUpdate(Integer progress){
	        	Dialog.setProgress(progressCur);
	        }
	        
	        @Override
		    protected void onPostExecute(Void result) {
		    	try {
		    		exportRunning = false;
			        Dialog.dismiss();
			        Dialog = null;
			        // On failure only a toast appears, and neither the email nor the Earth action
			        // runs.
			        if (!written) {
			        	Toast.makeText(getBaseContext(), getString(R.string.export_failed) + " " + filename, Toast.LENGTH_LONG).show();
			        	return;
			        }
			        finalDialog();
				    if (sendEmail) {
				       sendEmailAttachment();
				    }
				    if (sendEarth) {
				    	startKMLServer();
				    }
		    	} catch (Exception e) {
		    		e.printStackTrace();
			    }
		   }
		}
		
		/**
		 * The handler belongs to the main looper, so when this runs it posts one more step to the
		 * same thread, which adds to the delay before Earth opens.
		 */
		private final Runnable delayGoogleEarth = new Runnable() {
			public void run() {
				mHandler.post(new Runnable() {
					public void run() {
				    	startGoogleEarth();
				    }
				});
			}
		};

			
		/**
		 * Writes one Folder per route: a START placemark at the first point, a line through every
		 * point, and an END placemark at the last point (kept in mCoord). A route whose point
		 * query is empty writes nothing.
		 */
		public void parseOutKMLRoute(long route_id, int intColor, String title) {
		    
			RoutePointsCursor = contentDb.fetchRoutePointsOfRoute(getContentResolver(), route_id);

			if (RoutePointsCursor.moveToFirst()) {
		    
				sb.append("<Folder>\n");
				successLines++;
				sb.append("<name><![CDATA[" + title + "]]></name>\n");
				successLines++;
				
				sb.append("<Placemark>\n");
				successLines++;
				sb.append("<name><![CDATA[START-" + title + "]]></name>\n");
				successLines++;
				
				int iAlpha = Color.alpha(intColor);
				// Raises very faint colors, e.g. alpha 10 becomes 42, so the line can still be
				// seen.
				if (iAlpha < 32) {
					iAlpha = iAlpha + 32;
				}
				final String alpha = padHexZero(Integer.toHexString(iAlpha));
				final String red = padHexZero(Integer.toHexString(Color.red(intColor)));
				final String green = padHexZero(Integer.toHexString(Color.green(intColor)));
				final String blue = padHexZero(Integer.toHexString(Color.blue(intColor)));
				// KML colors are ordered alpha, blue, green, red. 0xFE3366CC therefore becomes
				// "fe"+"cc"+"66"+"33" = "fecc6633".
				final String hexColor = alpha + blue + green + red;

				String latitude = RoutePointsCursor.getString(RoutePointsCursor.getColumnIndexOrThrow("latitude")); 
				String longitude = RoutePointsCursor.getString(RoutePointsCursor.getColumnIndexOrThrow("longitude"));
				// KML wants longitude first, then latitude and altitude; altitude is always 0
				// here.
				String coord = longitude.toString() + "," + latitude.toString() + ",0"; 
				mCoord = coord;
				sb.append("<Point><altitudeMode>clampToGround</altitudeMode>\n");
				successLines++;
				sb.append("<coordinates>" + coord + "</coordinates></Point>\n");
				successLines++;
				
				sb.append("<styleUrl>#startPlacemark</styleUrl>\n");
				successLines++;
				sb.append("</Placemark>\n");
				successLines++;
				
				sb.append("<Placemark>\n");
				successLines++;
				sb.append("<Style><LineStyle id=\"kwLineStyle" + String.valueOf(route_id) + "\">\n");
				successLines++;
				sb.append("<color>" + hexColor + "</color><width>3</width></LineStyle></Style>\n");
				successLines++;
				sb.append("<MultiGeometry><LineString id=\"kwLineStyle" + String.valueOf(route_id) + "\"><altitudeMode>clampToGround</altitudeMode>\n");
				successLines++;
				sb.append("<coordinates>" + coord + "\n");
				successLines++;
				// The first point counts as a record here and each later point adds one in the
				// loop below.
				successRecords++;
				
		        // Continues from the first row already written, adding one coordinate line per
		        // remaining point.
		        while (RoutePointsCursor.moveToNext()) {
				
					latitude = RoutePointsCursor.getString(RoutePointsCursor.getColumnIndexOrThrow("latitude")); 
					longitude = RoutePointsCursor.getString(RoutePointsCursor.getColumnIndexOrThrow("longitude"));
					coord = longitude.toString() + "," + latitude.toString() + ",0"; 
					mCoord = coord;
					sb.append(coord + "\n");
					successLines++;
					successRecords++;
		        }
		        RoutePointsCursor.close();
		        
	            sb.append("</coordinates><tessellate>5</tessellate></LineString>"
	    				  + "</MultiGeometry><Snippet></Snippet></Placemark>\n");
				successLines++;
		        
	            sb.append("<Placemark><name><![CDATA[END-" + title + "]]></name>\n");
	            successLines++;
	            sb.append("<Point><altitudeMode>clampToGround</altitudeMode><coordinates>" + mCoord + "</coordinates></Point>\n");
	            successLines++;
	            sb.append("<styleUrl>#endPlacemark</styleUrl></Placemark></Folder>\n");
	            successLines++;
	        }
		}
		
		/**
		 * Makes a one-digit hex byte two digits wide, e.g. "5" becomes "05"; Integer.toHexString
		 * of 0–255 never gives more than two.
		 */
		private String padHexZero(String num) {
		    if ( num.length()<2 ) {
		        num = "0" + num;
		    } 
		    return num;
		}
	
		private void finalDialog() {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);  
			dialog.setTitle(getString(R.string.export_routes));
			dialog.setIcon(R.drawable.app_icon);
			// The route count shown is selectedRoutes from the last calcRoutes, not the number of
			// rows the export cursor held.
			String message = getString(R.string.processed) + " " + String.valueOf(successRecords) + " " + getString(R.string.records)
		            + "\n" + getString(R.string.exported) + " " + String.valueOf(selectedRoutes) + " " + getString(R.string.routes_to_file) + "\n"
					+ filename + " " + getString(R.string.containing) + " " + String.valueOf(successLines) + " " + getString(R.string.lines) + "\n";
			dialog.setMessage(message);
		    dialog.setIcon(getApplicationContext().getResources().getDrawable(R.drawable.app_icon));
		    dialog.setCancelable(false);
		    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    		}
		    });
		    dialog.show();
		}
	    
		private void sendEmailAttachment() {
		    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		    emailIntent.setType("text/plain");
		    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filename));
		    startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
		}
		
		/**
		 * The TextWatcher methods do nothing.
		 */
		public void afterTextChanged(Editable s) {}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}
		
		private void startKMLServer() {
		    Intent serverIntent = new Intent(Intent.ACTION_VIEW);
		    if (MainMap.PRO) {
		        serverIntent.setAction(getString(R.string.service_kml_start_pro));
			} else { 
		        serverIntent.setAction(getString(R.string.service_kml_start));
			}
		    
		    // The server action is only started when no matching service is running. Either way,
		    // any pending Earth launch is dropped and a new one is scheduled 100 ms later, so
		    // repeated taps give a single launch.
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
		    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		    // Matches by substring of the service class name among all running services.
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		    	String serviceString = service.service.getClassName();
		   	    if (DEBUG) Log.d("SERVICES RUNNING", serviceString);
		        if (serviceString.contains("com.appspot.dranoto.kmlserver.WebService")) {
		            return true;
		        }
		    }
		    return false;
		}		
		
		private void startGoogleEarth() {

			if (isGoogleEarthInstalled()) {
				Intent googleearth = new Intent(Intent.ACTION_VIEW);
				googleearth.setClassName("com.google.earth", "com.google.earth.EarthActivity");
				// The PRO and free editions use different local ports, and the file is served
				// under the same bare name as the private copy.
				if (MainMap.PRO) {
					googleearth.setDataAndType(Uri.parse("http://localhost:8001/" + filebase), "application/vnd.google-earth.kml+xml");
				} else {
					googleearth.setDataAndType(Uri.parse("http://localhost:8000/" + filebase), "application/vnd.google-earth.kml+xml");
				}
		        startActivity(googleearth);
			} else {
				// Without the app installed, the user is sent to its store page instead.
				Intent googleearth = new Intent(android.content.Intent.ACTION_VIEW, 
		                Uri.parse("http://market.android.com/details?id=com.google.earth"));
		        startActivity(googleearth);
			}
		 }
		
	    private boolean isGoogleEarthInstalled() {
	        String earth = "com.google.earth";
	        boolean installed = false;
	        final PackageManager pm = getPackageManager();
	        //get a list of installed apps.
	        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
	        
	        // Checks every installed package by exact name; the loop keeps going after a match,
	        // but the result is the same.
	        for (ApplicationInfo packageInfo : packages) {
	        	String tempinfo = packageInfo.packageName;
	        	if (tempinfo.equals(earth)) {
	        		installed = true;
			        Log.v("Street View Found", tempinfo);
	        	}
	        }
	        return installed;
	      }
		
}
