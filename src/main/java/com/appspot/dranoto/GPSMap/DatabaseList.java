/*
 * Lets the user pick a database file path and then reset, import, merge or export the app's
 * DataBase. Each action sits behind a confirmation dialog and ends in a success or failure dialog.
 * The path lives in the shared field fileName: it is loaded from preferences in onCreate, shown in
 * the text field, replaced by the file picker's answer, re-read from the field whenever an action
 * is confirmed, and saved back to preferences on pause. Every operation opens the DataBase before
 * its work and closes it after; export and reset run on the UI thread, while import and merge run
 * in AsyncTasks behind a spinner.
 */
package com.appspot.dranoto.GPSMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.dranoto.explorer.Explorer;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DatabaseList extends Activity {

	/**
	 * Opened and closed around each operation below, not held open for the life of the screen.
	 */
	DataBase dataBase; 
	/**
	 * filterPath holds the extension appended when a directory is picked; fileName starts as
	 * gpsmap.db3 in a gpsmap folder on external storage and is replaced by the stored preference
	 * if one exists.
	 */
	private String filterPath, fileName = Environment.getExternalStorageDirectory() + "/gpsmap/gpsmap.db3";
	/**
	 * Tags the file picker request so onActivityResult can tell its reply apart from other
	 * results.
	 */
	private int PICK_REQUEST_CODE = 1;
	/**
	 * Starts with the main screen's flag, then getPrefs overwrites it with the stored debug
	 * preference.
	 */
	private boolean DEBUG = MainMap.DEBUG;
	private EditText textFileName;
	private InputMethodManager imm; 
	/**
	 * Used as the base of the generated name when the picker returns a directory.
	 */
	private String prefFile = "gpsmap"; // Name of the data file
	
	// Get application preferences
	private void getPrefs()
	{
		// fileName is passed as the default, so it keeps its built-in path when no preference is
		// stored.
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		DEBUG = mPrefs.getBoolean(getString(R.string.debug), false);
		fileName = mPrefs.getString(getString(R.string.file_db_pref), fileName);
	}
	
	// Set application preferences
	private void setPrefs()
	{
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = mPrefs.edit();
		// Both values are written every time, so whatever fileName holds at this moment becomes
		// the starting path next time the screen opens.
		editor.putString(getString(R.string.filter_path), filterPath);
		editor.putString(getString(R.string.file_db_pref), fileName);
		editor.commit();
	}
	
	// Check to see if an intent is available on the device
	public List<ResolveInfo> isIntentAvailable(Context context, String action) 
	{
		// Returns the activities that can handle a plain intent with this action; an empty list
		// means nothing on the device answers it.
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		return packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	}
	
	/**
	 * Read back the file name picked from Open File Dialog
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Results for other request codes are ignored.
		if (requestCode == PICK_REQUEST_CODE) 
		{
			if (resultCode == Activity.RESULT_OK)
			{	
				// Without a FILE_PATH extra fileName keeps its previous value, and the directory
				// check below runs on the old path.
				if (intent.hasExtra("FILE_PATH"))
				{
					fileName = intent.getStringExtra("FILE_PATH");
				} 
				File test = new File(fileName);
				// A chosen folder becomes a full file name: picking /sdcard/gpsmap after
				// selectFile yields /sdcard/gpsmap/gpsmap, then the date string from DataBase,
				// then .db3.
				if (test.isDirectory())
				{
					// Append default name
					fileName = fileName + "/" + prefFile + DataBase.dateString() + filterPath;
					// Only the directory case is saved at once; a plain file pick reaches
					// preferences through onPause.
					setPrefs();
				} // if isDirectory
				// Shown in the field because every action re-reads the path from the field, not
				// from fileName.
				textFileName.setText(fileName);
				
			}
			else
			{
				Log.i("DatabaseList", "Back from pick with cancel status");
			}
		} // if PICK_REQUEST_CODE
	} // onActivityResult
	
	public void selectFile() 
	{
		// filterPath only becomes .db3 once the picker has been opened, and the directory naming
		// in onActivityResult appends it.
		filterPath = ".db3";
		setPrefs();
		Intent intent = new Intent(DatabaseList.this, Explorer.class);
		// Lets the picker return a folder, which onActivityResult turns into a new file name; the
		// current path is passed as the starting location.
		intent.putExtra("DIRECTORY_OK", true);
		intent.putExtra("FILE_FILTER", filterPath);
		intent.putExtra("FILE_PATH", fileName);
		startActivityForResult(intent, PICK_REQUEST_CODE);
	}
	
	// Verify keyboard is shown
	private boolean getKeyboardState()
	{
		boolean result;
		// isAcceptingText reports whether an input connection is active, which is taken here as
		// the sign that the soft keyboard is up.
		if(imm.isAcceptingText())
		{
		    if (DEBUG) Log.d("IMM","Software Keyboard was shown");
		    result = true;
		}
		else
		{
			if (DEBUG) Log.d("IMM", "Software Keyboard was not shown");
			result = false;
		}
		return result;
	}
	
	// Hide the keyboard
	private void hideSoftKeyboard()
	{ 
		boolean keyboardUp = getKeyboardState();
		// Uses the text field's window token, so textFileName must already be bound when this
		// runs.
		if (keyboardUp) imm.hideSoftInputFromWindow(textFileName.getWindowToken(), 0);
	}
	
	// If keyboard pops up when returning from options menu, hide it
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, and by then imm and textFileName are set.
		hideSoftKeyboard();
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.database_list);
		dataBase = new DataBase(this);
		// Must run before the text field is filled, so the field shows the stored path rather than
		// the default.
		getPrefs();
		
		// Hide the keyboard from appearing and forcing first menu item to highlight
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// ALWAYS_HIDDEN keeps the keyboard down when the screen opens; imm, fetched just above,
		// must be set before hideSoftKeyboard is called below because that method dereferences it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		textFileName = (EditText) findViewById(R.id.filename);
		textFileName.setText(fileName);
		hideSoftKeyboard();

		Button buttonBrowse = (Button) findViewById(R.id.browse_file);
		// Each button only opens a confirmation dialog; no database work starts until the user
		// confirms.
		buttonBrowse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectFile();
			}
		});

		Button buttonReset = (Button) findViewById(R.id.reset_database);
		buttonReset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmResetDatabase();
			}
		});

		Button buttonImport = (Button) findViewById(R.id.import_database);
		buttonImport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmImportDatabase();
			}
		});

		Button buttonMerge = (Button) findViewById(R.id.merge_database);
		buttonMerge.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmMergeDatabase();
			}
		});

		Button buttonExport = (Button) findViewById(R.id.export_database);
		buttonExport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmExportDatabase();
			}
		});
	}

	/**
	 * Confirming trims the field's text and, when that path already exists, asks about
	 * overwriting; otherwise it exports straight away.
	 */
	private void confirmExportDatabase() { 
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.export_database)); 

		String dMessage = getResources().getString(R.string.export_database_confirm);
		Drawable mDrawable = getResources().getDrawable(R.drawable.app_icon);

		alertDialog.setIcon(mDrawable);
		alertDialog.setMessage(dMessage);
		alertDialog.setButton(getResources().getString(R.string.export_database), new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) 
			{
				// The trimmed text is stored in fileName, so the overwrite prompt and the result
				// dialogs name the same path.
				fileName = textFileName.getText().toString().trim();
				File file = new File(fileName);
				if (file.exists()) fileExistsDialog();
				else startExport();
			} 
		}); 

		alertDialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) 
			{ 
				return; 
			} 
		}); 
		alertDialog.show();
	}

	/**
	 * Shown only when the export target exists; OK overwrites through startExport, while Cancel
	 * leaves the file alone.
	 */
	private void fileExistsDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.file_exists));
		dialog.setIcon(R.drawable.app_icon);

		String message = fileName + " " + getString(R.string.file_exists_confirm);
		dialog.setMessage(message);

		// The icon set above is replaced according to the PRO flag, and the dialog is made
		// non-cancelable, so the back key cannot dismiss it without a choice.
		if (MainMap.PRO) dialog.setIcon(getApplicationContext().getResources().getDrawable(R.drawable.app_icon));
		else dialog.setIcon(getApplicationContext().getResources().getDrawable(R.drawable.app_icon_ad));			dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				startExport();
			} 
		}); 
		
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				return;
			} 
		});              
		dialog.show();
	}

	/**
	 * Runs on the UI thread and opens the DataBase first, so the finally block closes it on every
	 * path, including the early return for an empty name.
	 */
	private void startExport() {
		try {
			dataBase.open();
			// Re-reads and trims the field, so the path exported is whatever the field holds now.
			fileName = textFileName.getText().toString().trim();
			if (fileName == null || fileName.equals("")) {
				failedExportDb();
				return;
			}
			// The boolean from exportDatabase picks the dialog; an IOException thrown instead
			// skips both dialogs and is only printed.
			if (dataBase.exportDatabase(fileName)) successfulExportDb();
			else failedExportDb();
		} 
		catch (IOException e) { e.printStackTrace(); } 
		finally { dataBase.close(); }
	}

	/**
	 * The path follows the message text directly, with nothing inserted between them.
	 */
	private void successfulExportDb() {
		String dMessage = getResources().getString(R.string.export_database_success) + fileName;
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.export_database)); 

		Drawable mDrawable = getResources().getDrawable(R.drawable.app_icon);

		alertDialog.setIcon(mDrawable);
		alertDialog.setMessage(dMessage);
		alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) { return; } }); 
		alertDialog.show();
	}

	private void failedExportDb() {
		String dMessage = getResources().getString(R.string.export_database_fail) + fileName;
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.export_database)); 

		Drawable mDrawable = getResources().getDrawable(R.drawable.app_icon);

		alertDialog.setIcon(mDrawable);
		alertDialog.setMessage(dMessage);
		alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) { return; } }); 
		alertDialog.show();
	}

	/**
	 * Confirming copies the field's untrimmed text into fileName and starts ImportDatabase;
	 * exceptions from starting the task are printed only when DEBUG is on.
	 */
	private void confirmImportDatabase() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.import_database)); 
		String dMessage = getResources().getString(R.string.import_database_confirm);
		Drawable mDrawable = getResources().getDrawable(R.drawable.delete_marker);

		alertDialog.setIcon(mDrawable);
		alertDialog.setMessage(dMessage);
		alertDialog.setButton(getResources().getString(R.string.import_database), new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) 
			{
				try
				{
					fileName = textFileName.getText().toString();
					new ImportDatabase().execute();
				}
				catch (Exception e) { if (DEBUG) e.printStackTrace(); }
			} 
		});
		alertDialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) { return;  } 
		}); 
		alertDialog.show();
	}

	private void successfulImportDb() {
		String dMessage = getResources().getString(R.string.import_database_success) + fileName;
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.import_database)); 

		Drawable mDrawable = getResources().getDrawable(R.drawable.app_icon);

		alertDialog.setIcon(mDrawable);
		alertDialog.setMessage(dMessage);
		alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) { return; } }); 
		alertDialog.show();
	}

	private void failedImportDb() {
		String dMessage = getResources().getString(R.string.import_database_fail) + fileName;
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.import_database)); 

		Drawable mDrawable = getResources().getDrawable(R.drawable.app_icon);

		alertDialog.setIcon(mDrawable);
		alertDialog.setMessage(dMessage);
		alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) { return; } }); 
		alertDialog.show();
	}

	private void confirmResetDatabase() {
		// Base context captured for the click handler, which passes it to the marker image reload.
		final Context ctx = getBaseContext();
		
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.reset_database)); 
		String dMessage = getResources().getString(R.string.reset_database_confirm);
		Drawable mDrawable = getResources().getDrawable(R.drawable.delete_marker);

		alertDialog.setIcon(mDrawable);
		alertDialog.setMessage(dMessage);
		alertDialog.setButton(getResources().getString(R.string.reset_database), new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) 
			{
				// The result of resetDb decides which dialog follows; on both branches the
				// DataBase is closed before that dialog opens, and on success the marker images
				// are reloaded through MainMap first.
				dataBase.open();
				if (dataBase.resetDb())
				{
					dataBase.close();
					
					// Reload marker images
					MainMap.createImagesMarkers(ctx);
					successfulResetDb();
				}
				else 
				{
					dataBase.close();
					failedResetDb();
				}
			} 
		});
		alertDialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) { return;  } 
		}); 
		alertDialog.show();
	}

	private void successfulResetDb() {
		String dMessage = getResources().getString(R.string.reset_database_success);
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.reset_database)); 

		Drawable mDrawable = getResources().getDrawable(R.drawable.app_icon);

		alertDialog.setIcon(mDrawable);
		alertDialog.setMessage(dMessage);
		alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) { return; } }); 
		alertDialog.show();
	}

	private void failedResetDb() {
		String dMessage = getResources().getString(R.string.reset_database_fail) + fileName;
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.reset_database)); 

		Drawable mDrawable = getResources().getDrawable(R.drawable.app_icon);

		alertDialog.setIcon(mDrawable);
		alertDialog.setMessage(dMessage);
		alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) { return; } }); 
		alertDialog.show();
	}

	/**
	 * Confirming copies the field's text into fileName and starts MergeDatabase in the background.
	 */
	private void confirmMergeDatabase() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.merge_database)); 
		String dMessage = getResources().getString(R.string.merge_database_confirm);
		Drawable mDrawable = getResources().getDrawable(R.drawable.app_icon);

		alertDialog.setIcon(mDrawable);
		alertDialog.setMessage(dMessage);
		alertDialog.setButton(getResources().getString(R.string.merge_database), new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) 
			{
				fileName = textFileName.getText().toString();
				new MergeDatabase().execute();
			} 
		});
		alertDialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) { return;  } 
		}); 
		alertDialog.show();
	}

	/**
	 * The success message does not include the path, while the failure message does.
	 */
	private void successfulMergeDb() {
		String dMessage = getResources().getString(R.string.merge_database_success);
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.merge_database)); 

		Drawable mDrawable = getResources().getDrawable(R.drawable.app_icon);

		alertDialog.setIcon(mDrawable);
		alertDialog.setMessage(dMessage);
		alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) { return; } }); 
		alertDialog.show();
	}

	private void failedMergeDb() {
		String dMessage = getResources().getString(R.string.merge_database_fail) + fileName;
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.merge_database)); 

		Drawable mDrawable = getResources().getDrawable(R.drawable.app_icon);

		alertDialog.setIcon(mDrawable);
		alertDialog.setMessage(dMessage);
		alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which) { return; } }); 
		alertDialog.show();
	}

	/**
	 * Runs the import off the UI thread with a spinner up. fileName is read in the background, so
	 * it should not change between execute and completion. importStatus carries the result from
	 * doInBackground to onPostExecute, which AsyncTask runs on the UI thread.
	 */
	private class ImportDatabase extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Created along with the task, on the UI thread where execute is called.
		 */
		private ProgressDialog Dialog = new ProgressDialog(DatabaseList.this);
		private boolean importStatus = false; 
		
		@Override
		protected void onPreExecute()
		{
			Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			Dialog.setMessage(getString(R.string.import_database));
			Dialog.setIndeterminate(true);
			Dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Import the database
			dataBase.open();
			// An IOException counts as a failed import; after a false result or an IOException the
			// DataBase is still closed below.
			try { importStatus = dataBase.importDatabase(fileName); } 
			catch (IOException e) 
			{ 
				importStatus = false; 
				e.printStackTrace(); 
			}		
			dataBase.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			try
			{
				// On success the marker images are reloaded before the success dialog; any
				// exception from dismissing or from the result dialogs is swallowed, and the user
				// then sees no outcome.
				Dialog.dismiss();
				Dialog = null;

				// Report back success or fail
				if(importStatus) { MainMap.createImagesMarkers(DatabaseList.this); successfulImportDb(); }
				else failedImportDb();
			}
			catch(Exception e){} // Dialog not found
		}
	}
	
	/**
	 * Same flow as ImportDatabase, but mergeDatabase only reports a boolean, so there is no
	 * IOException branch.
	 */
	private class MergeDatabase extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog Dialog = new ProgressDialog(DatabaseList.this);
		private boolean mergeStatus = false; 
		
		@Override
		protected void onPreExecute()
		{
			Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			Dialog.setMessage(getString(R.string.performing_database_merge));
			Dialog.setIndeterminate(true);
			Dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Merge the databases
			dataBase.open();
			// fileName is the path taken from the field when the merge was confirmed.
			mergeStatus = dataBase.mergeDatabase(fileName);
			dataBase.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			try
			{
				// On success the marker images are reloaded before the success dialog; any
				// exception here is discarded.
				Dialog.dismiss();
				Dialog = null;

				// Report back success or fail
				if(mergeStatus) { MainMap.createImagesMarkers(DatabaseList.this); successfulMergeDb(); }
				else failedMergeDb();
			}
			catch(Exception e){} // Dialog not found
		}
	}
	
	@Override
	protected void onPause()
	{
		// Saved on every pause. fileName only changes through a pick or a confirmed action, so
		// text typed into the field but never used is not saved.
		setPrefs();
		super.onPause();
	}

}
