/*
 * Lets the user browse device storage and pick a file or directory, then returns the choice to the
 * calling activity. onCreate reads the intent extras (whether directories may be chosen, a
 * starting file path and a filter) and writes them to the default SharedPreferences. onResume
 * reads them back through getPrefs, redraws the sort buttons and calls browseTo, which lists and
 * sorts the directory and hands it to fill. fill resets the shared counters and starts a
 * LoadDirectory task, whose published entries reach addFile on the UI thread and are appended to
 * fileEntries, the list that SelectedItemArrayAdapter draws. Tapping a file, or pressing back on
 * older platforms, opens confirmExit, whose OK button puts FILE_PATH in the result intent and
 * finishes.
 */
package com.dranoto.explorer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.appspot.dranoto.GPSMap.MainMap;
import com.appspot.dranoto.GPSMap.R;
import com.appspot.dranoto.utils.BitmapUtils;
import com.appspot.dranoto.utils.FileUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.comparator.NameFileComparator;

/**
 * The static counters processedFiles and totalFiles, and the volatile flag loaderRunning, are
 * written by the background loader and read by the adapter when it draws the ".." row.
 */
@SuppressLint("SdCardPath")
public class Explorer extends ListActivity {

	/**
	 * When PRO is true no banner is ever created, and onResume takes the disableAdView branch
	 * instead.
	 */
	public final static boolean PRO = MainMap.PRO;
    public final static boolean DEBUG = MainMap.DEBUG;
    /**
     * FILE_PATH is both a request extra, the starting file, and the key of the path returned in
     * the result intent.
     */
    public final static String DIRECTORY_OK = "DIRECTORY_OK";
	public final static String FILE_PATH = "FILE_PATH";
	public final static String FILE_FILTER = "FILE_FILTER";
	/**
	 * Set in onCreate from getBaseContext before the adapter is built, because the adapter's
	 * constructor loads its icons through it.
	 */
	private static Context context;
	private Typeface font;

	public static ArrayList<ExifFile> exifFiles = new ArrayList<ExifFile>();
	
	private static String TAG = "Explorer";
	/**
	 * Name only, without directories, of the stored file; getView compares each row's name against
	 * it, with spaces turned into underscores, to highlight that row.
	 */
	public static String filebase = "";
	private static int mView = 0;
	/**
	 * When set, the next onResume only redraws the list instead of reloading the directory;
	 * onResume clears it every time.
	 */
	private static boolean runningEarth = false;
	/**
	 * Target of the root button; onCreate shortens any root under /mnt to "/mnt".
	 */
	private static String rootFile = "/";
	private String path = "/";

	final static long dayMillis = 1000 * 60 * 60 * 24;

	private File currentDirectory = new File("/");
	private List<LoadedFile> fileEntries = new ArrayList<LoadedFile>();
	private TextView title, currentPath;
	private Button sortTypeButton, sortDirButton;
	private String sortType, sortDir;
	/**
	 * Listing handed to the latest LoadDirectory task; it keeps the array that fill received.
	 */
	private File[] allFiles;
	private SelectedItemArrayAdapter directoryList;
	/**
	 * "dir" asks for a directory, "img" matches image extensions, and any other value is a
	 * case-sensitive name suffix, for example ".kml".
	 */
	private String filterPath = "dir";
	private String filename = "";
	private static int processedFiles = 0;
	private static int totalFiles = 0;
	/**
	 * Number of entries that passed the filter, shown in the ".." row; reset by fill.
	 */
	private int matchCount = 0;
	/**
	 * Taken from the DIRECTORY_OK extra; when false, confirmExit offers no OK button for a
	 * directory.
	 */
	private boolean directoryOk = true;
	private LoadDirectory loadDirTask;
	/**
	 * Volatile because the loader writes it off the UI thread while getView reads it to pick the
	 * ".." row colours.
	 */
	private volatile boolean loaderRunning = false;
	private LinearLayout layout;
	private AdView adView;
	private static final String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	// read the stored explorer settings from the default SharedPreferences
	private void getPrefs() {
	    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // Only the last path element is kept, so a stored "/mnt/sdcard/tracks/a.kml" becomes
	    // "a.kml".
	    filebase = new File(mPrefs.getString(getString(R.string.file_name), filebase)).getName();
	    filterPath = mPrefs.getString(getString(R.string.filter_path), filterPath);
	    // The stored path overrides the field default, so the directory saved by setPrefs is the
	    // one reopened.
	    path = mPrefs.getString(getString(R.string.path_out), path);
	    sortType = mPrefs.getString(getString(R.string.sort_type), sortType);
	    sortDir = mPrefs.getString(getString(R.string.sort_dir), sortDir);
	    mView = mPrefs.getInt(getString(R.string.view), mView);

		if (path.equals("/sdcard") || path.equals("/")) {
			// point directly to /mnt if a directory named mnt exists
			File mnt = new File("/mnt");
			if (mnt.exists()) {
				path = "/mnt";
			}
		}
	    
	    // currentDirectory follows the stored path; onResume then checks that it still is a
	    // directory.
	    currentDirectory = new File(path);
	}

	/**
	 * The picked file goes under the file_name key, which getPrefs later reduces to filebase.
	 * commit writes synchronously, so the getPrefs call in the following onResume reads these
	 * values.
	 */
	private void setPrefs() {
	    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor editor = mPrefs.edit();
	    editor.putString(getString(R.string.filter_path), filterPath);
	    editor.putString(getString(R.string.path_out), path);
	    editor.putString(getString(R.string.sort_type), sortType);
	    editor.putString(getString(R.string.sort_dir), sortDir);
	    editor.putString(getString(R.string.file_name), filename);
	    editor.putInt(getString(R.string.view), mView);
	    editor.commit();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

    private void enableAdView() {
        // One banner: later resumes keep the one made on the first.
        if (!PRO && adView == null) {
            // Create an ad.
            adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(MY_AD_UNIT_ID);

            // Add the AdView to the view hierarchy.
            layout = (LinearLayout) findViewById(R.id.adlayout);
     	    layout.addView(adView);

            if (DEBUG) {
    			AdRequest adRequest = new AdRequest.Builder()
    	        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
    	        .addTestDevice("TEST_DEVICE_ID")
    	        .build();	
    			adView.loadAd(adRequest);
            } else {
	            // Create an ad request.
	            AdRequest adRequest = new AdRequest.Builder()
	                    .build();
	            adView.loadAd(adRequest);
            }
        }
    }

    private void disableAdView() {
        if (!PRO) {
           	try {
           		adView.destroy();
           		layout.setVisibility(View.GONE);
           	} catch (Exception e) {
        		// ignored
        	}
        }
    }

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on each resume, so the values saved by onCreate, or by an earlier visit, replace
		// the field values.
		getPrefs();

		// The title names the filter in brackets unless a directory is asked for.
		if (filterPath.equals("dir")) {
			title.setText(getString(R.string.select_directory));
		} else {
			title.setText(getString(R.string.select_file) + " (" + filterPath + ")");
		}
	
		// redraw the sort buttons with the current settings
	    setSortDir(sortDir);
	    setSortType(sortType);
	    
    	if (!PRO) {
            enableAdView();
    	} else {
    		disableAdView();
    	}
	
		//must check if the currentdir still exists
    	File testDir = new File(currentDirectory.getAbsolutePath());
    	if (testDir.isDirectory() == false) {
			currentDirectory = new File("/");
    	}
    	if (runningEarth == false) {
       		browseTo(currentDirectory);
    	} else {
       		directoryList.notifyDataSetChanged();
    	}
    	runningEarth = false;
	    if (DEBUG) Log.d(TAG, "Resumed Explorer Activity");
	}

	@Override
	protected void onDestroy() {
		if (!PRO) {
    		adView.destroy();
    	}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Shown at once; LoadDirectory hides it again when loading ends.
		setProgressBarIndeterminateVisibility(true);
		
		font = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-B.ttf");

		if (DEBUG) Log.d(TAG, "Started Explorer Activity");

		setContentView(R.layout.explorer);
		this.title = (TextView) findViewById(R.id.explorer_title);

		context = getBaseContext();
		
		FileUtils.makeHomeDir();

		// The saved order, read before setPrefs below writes it back.
		sortType = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.sort_type), getString(R.string.alpha));
		sortDir  = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.sort_dir), getString(R.string.asc));

		// Built after context is set, since its constructor reads drawables through it.
		this.directoryList = new SelectedItemArrayAdapter();

		setListAdapter(directoryList);
		
		this.currentPath = (TextView) findViewById(R.id.current_path);
		currentPath.setTypeface(font);
		TextView sort_text = (TextView) findViewById(R.id.sort_text);
		sort_text.setTypeface(font);
		TextView go_text = (TextView) findViewById(R.id.go_text);
		go_text.setTypeface(font);
	
		// For example a root of "/mnt/sdcard" becomes "/mnt", so the root button shows the mount
		// directory.
		rootFile = FileUtils.getRoot();
		if (rootFile.startsWith("/mnt")) {
			rootFile = "/mnt";
		}
		if (currentDirectory.getAbsolutePath() == "/") {
			currentDirectory = new File(rootFile);
		}
		// Root folder
		Button rootButton = (Button) findViewById(R.id.root);
		rootButton.setText(rootFile);
		rootButton.setTypeface(font);
		rootButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				browseTo(new File(rootFile));

			}
		});
		
		// Home folder
		Button homeButton = (Button) findViewById(R.id.home);
		homeButton.setTypeface(font);
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				File folderHome = FileUtils.getHomeFile();
				browseTo(folderHome);
			}
		});

		// Up folder
		Button upButton = (Button) findViewById(R.id.up);
		upButton.setTypeface(font);
		upButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				upOneLevel();
			}
		});
		
		// Sort-Type button
		sortTypeButton = (Button) findViewById(R.id.sort_type);
		sortTypeButton.setTypeface(font);
		sortTypeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleSortType(sortType);
				browseTo(currentDirectory);
			}
		});
		
		// Sort-Direction button
		sortDirButton = (Button) findViewById(R.id.sort_direction);
		sortDirButton.setTypeface(font);
		sortDirButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleSortDir(sortDir);
				browseTo(currentDirectory);
			}
		});
		
		Button refreshButton = (Button) findViewById(R.id.button_refresh);
		refreshButton.setTypeface(font);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				browseTo(currentDirectory);
			}
		});

		// Extras only change state when present; without them setPrefs is not called and the
		// stored values stay.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			if (getIntent().hasExtra(DIRECTORY_OK)) {
				directoryOk  = extras.getBoolean(DIRECTORY_OK);
			}
			if (getIntent().hasExtra(FILE_PATH)) {
				// A missing path falls back to the current directory, and "/sdcard" is redirected
				// to "/mnt/" when /mnt exists.
				filename  = extras.getString(FILE_PATH);
				if (filename == null) {
					filename = currentDirectory.getAbsolutePath();
				} else if (filename.equals("/sdcard")) {
					File sd = new File("/mnt");
					if (sd.exists()) {
						filename = "/mnt/";
		}
	}
				// The starting directory is the part before the last slash:
				// "/mnt/sdcard/tracks/a.kml" gives "/mnt/sdcard/tracks", while "/mnt/" resolves to
				// "/mnt", whose only slash is at index 0, so path stays unchanged.
				File test = new File(filename);
				if (test.exists()) {
					String testpath = test.getAbsolutePath();
					int lastSlash = testpath.lastIndexOf("/");
					if ((lastSlash > 0) && (lastSlash != testpath.length())) {
						testpath = testpath.substring(0, lastSlash);
						path = testpath;
    }
				} else {
					String testpath = test.getAbsolutePath();
					int lastSlash = testpath.lastIndexOf("/");
					if ((lastSlash > 0) && (lastSlash != testpath.length())) {
						String testPath = testpath.substring(0, lastSlash);
						File testPathFile = new File(testPath);
						if (testPathFile.isDirectory()) {
							path = testPathFile.getAbsolutePath();
		}
	}
				}

			}
			if (getIntent().hasExtra(FILE_FILTER)) {
				filterPath  = extras.getString(FILE_FILTER);
			}
			// Persisted here so that getPrefs in the onResume that follows sees the extras.
			setPrefs();
		}
	}

	/**
	 * Any value other than alpha switches to alpha, and alpha switches to date, so an unknown
	 * stored value ends on alpha.
	 */
	private void toggleSortType(String oldSortType) {
		if (oldSortType.equals(getString(R.string.alpha)) == false) {
			sortType = getString(R.string.alpha);
			sortTypeButton.setText(getString(R.string.alpha));
		} else {
			sortType = getString(R.string.date);
			sortTypeButton.setText(getString(R.string.date));
		}
	}
	
	/**
	 * Unlike the toggle, an unknown value falls to date; it both sets the field and relabels the
	 * button.
	 */
	private void setSortType(String newSortType) {
		if (newSortType.equals(getString(R.string.alpha))) {
			sortType = getString(R.string.alpha);
			sortTypeButton.setText(getString(R.string.alpha));
		} else {
			sortType = getString(R.string.date);
			sortTypeButton.setText(getString(R.string.date));
		}
	}
	
	/**
	 * Same pattern as the sort type: anything but asc becomes asc, and asc becomes desc.
	 */
	private void toggleSortDir(String oldSortDir) {
		if (oldSortDir.equals(getString(R.string.asc)) == false) {
			sortDirButton.setText(getString(R.string.asc));
			sortDir = getString(R.string.asc);
		} else {
			sortDirButton.setText(getString(R.string.desc));
			sortDir = getString(R.string.desc);
		}
	}
	
	private void setSortDir(String newSortDir) {
		if (newSortDir.equals(getString(R.string.asc))) {
			sortDirButton.setText(getString(R.string.asc));
			sortDir = getString(R.string.asc);
		} else {
			sortDirButton.setText(getString(R.string.desc));
			sortDir = getString(R.string.desc);
		}
	}

			
	/**
	 * At the file system root getParent is null, so the tap does nothing.
	 */
	private void upOneLevel(){
		if(this.currentDirectory.getParent() != null) {
			this.browseTo(this.currentDirectory.getParentFile());
		}
	}

	/**
	 * Any earlier loader is cancelled first; its late progress is then dropped in
	 * onProgressUpdate, so rows from the old directory never reach the new list.
	 */
	private void browseTo(final File aDirectory){
		if (loadDirTask != null) {
			loadDirTask.cancel(true);
		}
		if (DEBUG) Log.d(TAG, "browseTo(" + aDirectory.toString() + ")");
		// A path that is not a directory is ignored and currentDirectory stays as it was.
		if (aDirectory.isDirectory()) {
			this.currentDirectory = aDirectory;
			if (aDirectory.getAbsolutePath().equals("/") == false) {
				// A trailing slash is added except at "/", which would otherwise show as "//".
				currentPath.setText(getString(R.string.current_path) + " " + currentDirectory.getPath() + "/");
			} else {
				currentPath.setText(getString(R.string.current_path) + " " + currentDirectory.getPath());
			}
			// listFiles gives null for an unreadable directory; fill then shows only the ".." row.
			File[] files = aDirectory.listFiles();
			// Sort the result if there are more than 1 Files to sort
			if (files != null) {
			      int numFiles = files.length;
			      // With zero or one entry there is nothing to order.
			      if (numFiles > 1) {
			    	  // Alphabetical order uses the name comparators of Apache Commons IO, which
			    	  // compare names case-sensitively.
			    	  if (sortType.equals(getString(R.string.alpha))) {
				    	  if (sortDir.equals(getString( R.string.asc))) {
				    	     Arrays.sort(files, NameFileComparator.NAME_COMPARATOR);
				    	  } else {
					    	  Arrays.sort(files, NameFileComparator.NAME_REVERSE);
				    	  }
			    	  }
			    	  // Sort based on last modified date
			    	  if (sortType.equals(getString(R.string.date))) {
					      if (sortDir.equals(getString( R.string.asc))) {
					    	  // Date order compares lastModified values, so ascending lists the
					    	  // oldest entry first.
					    	  Arrays.sort(files, new Comparator<File>() {
							        @Override
							        public int compare(File f1, File f2) {
						            return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
							        }
					    	  });
					      } else {
					    	  Arrays.sort(files, new Comparator<File>() {
							        @Override
							        public int compare(File f1, File f2) {
						            return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
							        }
					    	  });
					      }
			    	  }
			      }
			}
			this.fill(files);
		}
	}


	/**
	 * Each call starts a new listing: counters and both lists are cleared before any entry is
	 * added.
	 */
	private void fill(final File[] files) {
		// Reset file count in case directory changed
		processedFiles = 0;
		matchCount = 0;
		totalFiles = 0;
		this.fileEntries.clear();
		exifFiles.clear();

		// Add the ".." entry
		if(this.currentDirectory.getParent() != null) {
			  // The ".." row is a File named ".." with no bitmap; getView uses it to show the
			  // progress counters.
			  this.fileEntries.add(new LoadedFile(new File(".."), null));
		}

		// Notified at once so the old rows vanish before the loader publishes new ones.
		directoryList.notifyDataSetChanged();
		// An empty or unreadable directory returns here with only the ".." row, no task, and
		// counters at zero.
		if (files == null || files.length == 0) {
			return;
		}
		
		this.allFiles = files;
		totalFiles = files.length;
		/* Now fill the list */
		if (loaderRunning && loadDirTask != null) {
			// previous loading task is currently running, so cancel that task
			// before starting a new one
			loadDirTask.cancel(true);
		}
		
		// A new task is made each time because an AsyncTask instance can execute only once.
		loadDirTask = new LoadDirectory();
		loadDirTask.execute(allFiles);
		if (DEBUG) Log.d(TAG, "Updated Explorer Activity files");
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
	    // For an ArrayAdapter the row id equals its position in fileEntries.
	    int selectionRowID = (int) id;
	    final String  selectedFileString = this.fileEntries.get(selectionRowID).getFile().getName();
					
		if(selectedFileString.equals(".")) {
				// Refresh the current list
		    	browseTo(this.currentDirectory);		    		    	
		} else if(selectedFileString.equals("..")) {
			upOneLevel();
		} else {
	        File clickedFile = this.fileEntries.get(selectionRowID).getFile();
			if(clickedFile != null && clickedFile.isDirectory()){
				this.browseTo(clickedFile);
			} else if(clickedFile != null) {
				// A tapped file becomes the pending selection; it is returned only if the dialog's
				// OK is pressed.
				this.filename = clickedFile.getAbsolutePath();
				this.path = currentDirectory.getAbsolutePath();
				confirmExit();
			}
		}
	}


	//display alert dialog
	private void confirmExit() {
		// Three cases: a file gets OK and Cancel; a directory with directoryOk gets OK and Cancel;
		// any other directory gets only a Quit button that returns RESULT_CANCELED. A directory
		// reaches here through the back key, which sets filename to the current directory.
		String dMessage;
		final AlertDialog alertDialog;
		File test = new File(filename);

		dMessage = getResources().getString(R.string.explorer_exit_confirm);	
		if (test.isDirectory() == true) {
			alertDialog = new AlertDialog.Builder(Explorer.this).create();
		} else {
			alertDialog = new AlertDialog.Builder(Explorer.this).create();
		}
		alertDialog.setTitle(getResources().getString(R.string.explorer_exit));
		if (PRO) { 
			alertDialog.setIcon(R.drawable.app_icon_pro);
		} else {
			alertDialog.setIcon(R.drawable.app_icon);
		}

		if (test.isDirectory() == false) {
		 	dMessage += filename;
		 	dMessage += "?";
			alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "Finishing Explorer");
					putIntentFile();
					finish();
					return;
				} });
				alertDialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel records a cancelled result but leaves the activity open for
						// another choice.
						setResult(RESULT_CANCELED);
						return;
					} });
		} else if (test.isDirectory() == true && directoryOk) {
		 	dMessage += filename;
		 	dMessage += "?";
			alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "Finishing Explorer");
					putIntentFile();
					finish();
					return;
				} });
				alertDialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED);
						return;
					} });
		} else {
			dMessage += " ";
			dMessage += getString(R.string.no_selected_file);
				alertDialog.setButton(getResources().getString(R.string.quit), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG, "Finishing Explorer");
						setResult(RESULT_CANCELED);
						finish();
						return;
					} });
		}
		alertDialog.setMessage(dMessage);
		alertDialog.show();
	}

	/**
	 * The absolute path goes back under FILE_PATH with RESULT_OK.
	 */
	private void putIntentFile() {
		Intent intent = new Intent();
		intent.putExtra(FILE_PATH, filename);
		setResult(RESULT_OK, intent);
	}


	/**
	 * Before API 16 the back key asks to confirm leaving the explorer
	 * with the current directory as the selection.
	*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		
		// From API 16 on the back key takes the default route, which finishes without a result, so
		// the caller sees RESULT_CANCELED.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			filename = currentDirectory.getAbsolutePath();
			confirmExit();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Joins a short locale date with a 24-hour time whose hours run 1 to 24, so midnight prints as
	 * 24:00:00; a part that fails to format stays empty.
	 */
	private String formatDateTime(long millis) {
		String d = "";
		String t = "";
		
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		try {
			d = df.format(millis);
		} catch (Exception e ) {
    		if (DEBUG) e.printStackTrace();
		}
		
		DateFormat df1 = new SimpleDateFormat("kk:mm:ss");
		try {
			t = df1.format(millis);
		} catch (Exception e ) {
    		if (DEBUG) e.printStackTrace();
		}

		return d+" "+t;
	}

	// adds only the entries that hold a file to the list
	private void addFile(LoadedFile... values) {
		if (values != null) {
			for (LoadedFile file : values) {
				if (file.getFile() != null) {
					directoryList.addFile(file);
					// Notifying per entry lets rows appear one by one while the loader runs.
					directoryList.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Backed by fileEntries itself, so fill's clear and addFile change exactly what the list
	 * shows.
	 */
	public class SelectedItemArrayAdapter extends ArrayAdapter<LoadedFile> {

		Drawable drawableKml, drawableKmz, drawableJpg, drawableFile, drawableFolder;
		final float largeFont = 16;
		
		public SelectedItemArrayAdapter(){
			super(context, R.layout.file_row, fileEntries);
			
			drawableKml = context.getResources().getDrawable(R.drawable.kml_icon);
			drawableKmz = context.getResources().getDrawable(R.drawable.kmz_icon);
			drawableJpg = context.getResources().getDrawable(R.drawable.jpg_icon);
			drawableFile = context.getResources().getDrawable(R.drawable.file_icon);
			drawableFolder = context.getResources().getDrawable(R.drawable.folder_icon);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {		
			LayoutInflater inflater = getLayoutInflater();
			View rowView = convertView;
		
		      // Recycled rows are reused and every view in them is reset below, so no earlier
		      // content leaks through.
		      if (rowView == null) {
		          rowView = inflater.inflate(R.layout.file_row, null, true);
		      }
        
	        TextView textView=(TextView)rowView.findViewById(R.id.file);
	        textView.setTypeface(font);
	        
	        TextView dateView = (TextView)rowView.findViewById(R.id.file_date);
	        dateView.setTypeface(font);
        
	        ImageView imageView = (ImageView)rowView.findViewById(R.id.image);       
        
	        File file;
	        String filename;
	        Bitmap bitmap;
	        
    		file = fileEntries.get(pos).getFile();
	        filename = file.getName();
	        if (filename.startsWith("/")) {
	        	filename = filename.substring(1, filename.length());
	        }
	    	// While the loader runs the ".." row is cyan and says processing; once it stops it
	    	// turns white and says processed, with processedFiles out of totalFiles and the match
	    	// count.
	    	if(filename.startsWith("..")) {
	        	if (loaderRunning == false) {
	        		textView.setTextColor(Color.WHITE);
	        		dateView.setTextColor(Color.WHITE);
	        		dateView.setText(getString(R.string.found) + " "+ matchCount + " " + getString(R.string.matching_files));       		
	        		textView.setText(filename + "  ("+ getString(R.string.processed) + " " + String.valueOf(processedFiles) + "/" + String.valueOf(totalFiles) + " " + getString(R.string.files) + ")");
	        	} else {
	        		textView.setTextColor(Color.CYAN);
	        		dateView.setTextColor(Color.CYAN);
	        		dateView.setText(getString(R.string.found) + " "+ matchCount + " " + getString(R.string.matching_files));       		
	        		textView.setText(filename + "  ("+ getString(R.string.processing) + " " + String.valueOf(processedFiles) + "/" + String.valueOf(totalFiles) + " " + getString(R.string.files) + ")");
	        	}
        		imageView.setImageDrawable(drawableFolder);
	        } else { 	
							long filedatelong = file.lastModified();
			        long filesize = file.length();
			        textView.setText(filename);
			
			        // Extensions are checked before isDirectory, so a folder named "x.kml" gets
			        // the kml icon and a size.
			        if (filename.toLowerCase().endsWith(".kml")) {
			        	imageView.setImageDrawable(drawableKml);
				        dateView.setText(formatDateTime(filedatelong)+"   "+FileUtils.formatBytes(filesize));
			        } else if (filename.toLowerCase().endsWith(".kmz")) {
			        	imageView.setImageDrawable(drawableKmz);
				        dateView.setText(formatDateTime(filedatelong)+"   "+FileUtils.formatBytes(filesize));
			        } else if(file.isDirectory()){
			        	imageView.setImageDrawable(drawableFolder);
				        dateView.setText(formatDateTime(filedatelong));
			        } else if (filename.toLowerCase().endsWith(".png") ||
			            	filename.toLowerCase().endsWith(".jpg") ||
			            	filename.toLowerCase().endsWith(".bmp") ||
			            	filename.toLowerCase().endsWith(".gif")) {
			        	// Image rows show the thumbnail decoded by the loader instead of decoding
			        	// here.
			        	bitmap = fileEntries.get(pos).getBitmap();
				        imageView.setImageBitmap(bitmap);
				        dateView.setText(formatDateTime(filedatelong)+"   "+FileUtils.formatBytes(filesize));
			        } else {
			        	imageView.setImageDrawable(drawableFile);
				        dateView.setText(formatDateTime(filedatelong)+"   "+FileUtils.formatBytes(filesize));
			        }
			        
			        // For example a stored name "my_track.kml" highlights the row "my track.kml".
			        if(filename.replace(" ", "_").equals(filebase)) {
			        	textView.setTextColor(Color.CYAN);
				        dateView.setTextColor(getResources().getColor(R.color.rocket_blue_dark));
			        } else {
			        	textView.setTextColor(Color.WHITE);
				        dateView.setTextColor(getResources().getColor(R.color.rocket_white));
			        }
	        }
          
	        return rowView; 
	  }
	        
	public void addFile(LoadedFile loadedFile) {             
	    fileEntries.add(loadedFile);
	}

	} 
	/**
	 * A listed entry with an optional thumbnail; a null file marks an entry that addFile drops.
	 */
	private static class LoadedFile {
	    Bitmap mBitmap = null;
	    File mFile = null;

	    LoadedFile(File file, Bitmap bitmap) {
	        mBitmap = bitmap;
	        mFile = file;
	    }
	    public Bitmap getBitmap() {
	    	return mBitmap;
	    }
	    public File getFile() {
	    	return mFile;
	    }
	}
	
	private class LoadDirectory extends AsyncTask<File, LoadedFile, Void> {
		/**
		 * Passed as the size argument to BitmapUtils.decodeFile for each image thumbnail.
		 */
		final int IMAGE_DEFAULT_SIZE = 48;
		@Override
		protected void onCancelled() {
			// Called after cancel in place of onPostExecute, so the progress indicator is not
			// hidden here.
			loaderRunning = false;
		}
		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(true);
		}
		@Override
		protected void onProgressUpdate(LoadedFile... file) {
			// Progress that arrives after cancel belongs to the old directory: it is dropped, and
			// loaderRunning is cleared so the ".." row shows the finished colours.
			if (isCancelled()) {
				loaderRunning = false;
			} else {
				loaderRunning = true;
				addFile(file);
			}
		}
		@Override
		protected void onPostExecute(Void result) {
			// Clears the flag and hides the indicator; the ".." row turns white on its next
			// redraw.
			loaderRunning = false;
			setProgressBarIndeterminateVisibility(false);
			if (DEBUG) Log.d(TAG, "Updated Explorer list of files");
		}

		@Override
		protected Void doInBackground(File... files) {
			// doInBackground runs off the UI thread, so the indicator is changed through
			// runOnUiThread.
			runOnUiThread(new Runnable() {
				public void run() {
					setProgressBarIndeterminateVisibility(true);
				}
			});
			Bitmap bitmap;
			LoadedFile loaded;
			for (File file: files) {
				// Checked before each entry so that a browseTo to another directory stops the scan
				// early.
				if (isCancelled()) {
					loaderRunning = false;
	                break;
	            }
				// Every entry is counted, including those that are skipped, so processed reaches
				// total when the scan finishes.
				processedFiles++;
				String filename = file.getAbsolutePath();
				loaded = null;
				// A writable directory is always listed whatever the filter; a read-only one must
				// pass the checks below.
				if (file.isDirectory() && file.canWrite()) {
					loaded = new LoadedFile(file, null); // null cause it's a folder
					publishProgress(loaded); 
				} else {
					if (filterPath.equals("img")) {
						// In img mode the thumbnail is decoded here in the background, keeping
						// decoding out of getView.
						if (filename.toLowerCase().endsWith(".png") ||
							filename.toLowerCase().endsWith(".jpg") ||
							filename.toLowerCase().endsWith(".bmp") ||
							filename.toLowerCase().endsWith(".gif")) {
							matchCount++;
							bitmap = BitmapUtils.decodeFile(file, IMAGE_DEFAULT_SIZE);
							loaded = new LoadedFile(file, bitmap);
							publishProgress(loaded); 
						}
					} else if (filename.endsWith(filterPath)) {
						matchCount++;
						loaded = new LoadedFile(file, null);
						publishProgress(loaded); 
		      	  	} else if (file.isDirectory() && file.getName().equals("mnt")) {
		      	  	  	loaded = new LoadedFile(file, null); // null cause it's a folder
		      	  	  	publishProgress(loaded);
					} else {
						// entry without a file, skipped when added to the list
						loaded = new LoadedFile(null, null);
						publishProgress(loaded); 
					}
			      }
	      }
			return null;
		}
		
		
	}
}
