/*
 * Lists the user's Fusion Tables fetched through FusionApi and, on tap, either imports a table's
 * rows as placemarks into the local DataBase or drops the table. onResume checks for a stored
 * Fusion token, shows the authorization dialog when none exists, and then reloads the list. Three
 * AsyncTasks do the network work off the UI thread and share the static fusionTables list, which
 * also backs the adapter. Each task finds its table through fusionTableId, the tapped row's
 * position. Import counters are reset in importTable, raised by importPlacemark and reported by
 * finalDialog once the import task ends.
 */
package com.dranoto.fusion;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.appspot.dranoto.GPSMap.DataBase;
import com.appspot.dranoto.GPSMap.MainMap;
import com.appspot.dranoto.GPSMap.R;
import com.appspot.dranoto.utils.FileUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

/**
 * <br>
 * -------------------<br>
 * Fusion Table List<br>
 * -------------------<br>
 */
public class FusionList extends ListActivity {

	/**
	 * Request code whose result carries the chosen image row id in the "_id" extra;
	 * onActivityResult turns it into the selected flag.
	 */
	private static final int ACTIVITY_IMAGES_LIST = 1;

	/**
	 * Static, so one list is shared by every instance of this activity. It is cleared by loadList,
	 * filled by LoadTables.onProgressUpdate, shrunk by DeleteFusionTable.onProgressUpdate, and
	 * also read directly by the adapter.
	 */
	public static ArrayList<FusionTable> fusionTables = new ArrayList<FusionTable>();
	private FusionTableArrayAdapter adapterFusionTables;
	private LoadTables loadTables;

	/**
	 * Starts from MainMap's value and is overwritten from preferences in getPrefs.
	 */
	private boolean DEBUG = MainMap.DEBUG;
	private boolean PRO = MainMap.PRO;

	private final String TAG = "FusionList";
	/**
	 * Set while an import runs; importTable and deleteTable start no new task while it is true.
	 */
	private boolean importRunning = false;
	/**
	 * Set by LoadTables and DeleteFusionTable while they run; loadList starts no new LoadTables
	 * while it is true.
	 */
	private boolean tableLoading = false;
	private Context mContext;
	private boolean firstTime = false;
	private ImageView flagImage;
	private DataBase dataBase;
	/**
	 * Marker id used when an imported marker id is not valid, and as the fallback for a missing
	 * "_id" extra; getPrefs may replace it.
	 */
	private int FLAG_DEFAULT = MainMap.defaultMarker;
	/**
	 * Menu item ids; ACTIVITY_AUTHORIZE is also the request code for the credentials activity, so
	 * onActivityResult can check the token again.
	 */
	private final int ACTIVITY_AUTHORIZE = 100, ACTIVITY_HELP = 101;
	/**
	 * Chosen flag id; each ImportFusionTable copies it into lFlag when the task is constructed.
	 */
	private int mFlag = 0;
	private int selectedFlag = 0;
	
	/**
	 * List position of the table being imported or deleted, used as an index into fusionTables by
	 * the background tasks.
	 */
	private int fusionTableId;
	/**
	 * Import tallies: reset in importTable, incremented per row by importPlacemark, shown by
	 * finalDialog.
	 */
	private int successRecords;
	private int dupRecords;
	private int rejectRecords;
	
	private void getPrefs() {
        // Read the default shared preferences
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        DEBUG = mPrefs.getBoolean(getString(R.string.debug), false);

        // Check whether the fusion help still has to be shown
        this.firstTime = mPrefs.getBoolean(getString(R.string.fusion_information), true);
        // Keeps the current FLAG_DEFAULT when no preference is stored.
        this.FLAG_DEFAULT = mPrefs.getInt(getString(R.string.flag_default), this.FLAG_DEFAULT);
    }
    
    // Set the preference to false so the fusion help is only shown automatically once
    private void setPrefs() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);  
        SharedPreferences.Editor editor = mPrefs.edit();
        // Writing false here stops onCreate from opening the help screen on later starts.
        editor.putBoolean(getString(R.string.fusion_information), false);
        editor.commit();
    }

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);

        // Must be set before the adapter is built, because the adapter's icon field and its
        // constructor both read mContext.
        mContext = this.getBaseContext();
		setContentView(R.layout.fusion_list);
		flagImage = (ImageView) findViewById(R.id.flag_image);
		
		adapterFusionTables = new FusionTableArrayAdapter();
		setListAdapter(adapterFusionTables);

		dataBase = new DataBase(this);

		//Preferences
        getPrefs();
        
        //Start Help Messages
        if(firstTime) {
        	//Set message to false
            setPrefs();
            
            //start help
            startFusionHelp();
        }
	}
	

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, ACTIVITY_AUTHORIZE, 0, R.string.authorize);
		menu.add(0, ACTIVITY_HELP, 0, R.string.help);

		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onMenuItemSelected(int, android.view.MenuItem)
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case ACTIVITY_AUTHORIZE:
			authorizeFusionTables();
			break;
		case ACTIVITY_HELP:
			startFusionHelp();
			break;
		}
		return true;
	}
	
	/**
	 * Show Fusion Help<br>
	 */
	private void startFusionHelp() {
		Intent fusionHelp = new Intent(mContext, FusionHelp.class);
		startActivity(fusionHelp);
	}
	

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case ACTIVITY_IMAGES_LIST:
			if (resultCode == RESULT_OK) {
				// Without an "_id" extra, FLAG_DEFAULT is used as the id.
				Long markId = intent.getLongExtra("_id", FLAG_DEFAULT);
				mFlag = (int) (long) markId;
				selectedFlag = mFlag;
				try {
					dataBase.open();

					//get Flag
					Cursor imageCursor = dataBase.fetchImagesImage(Long.valueOf(mFlag));
					// Lets the activity manage the cursor's lifecycle.
					startManagingCursor(imageCursor);
					// getColumnIndexOrThrow throws IllegalArgumentException for a missing column,
					// which the catch below logs.
					byte[] flagByte = imageCursor.getBlob(imageCursor.getColumnIndexOrThrow("imageblob"));
					Bitmap bitmap = BitmapFactory.decodeByteArray(flagByte, 0, flagByte.length);
					Drawable flagDrawable = new BitmapDrawable(bitmap);
					flagImage.setImageDrawable(flagDrawable);

					dataBase.close();

				} catch (SQLException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} finally {
					// Closes the database after an exception as well; on success, close runs here
					// a second time.
					if(dataBase != null) {
						dataBase.close();
					}
				}
			}
			break;
		case ACTIVITY_AUTHORIZE:
			// After the credentials activity returns, a still-missing token brings the
			// authorization dialog back.
			boolean accessGranted = FusionApi.existsFusionToken(mContext);

			if(!accessGranted) {
				authorizeFusionTables();
			} 
			break;
		}
	}


	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every return to the foreground, so the token check and the list reload repeat
		// each time.
		boolean accessGranted = FusionApi.existsFusionToken(mContext);

		if(!accessGranted) {
			authorizeFusionTables();
		}
		
		loadList();
	}

	
	/**
	 * The id is the list position, for example 2 for the third row. Counters are reset before the
	 * task starts, so finalDialog shows only this run.
	 */
	private void importTable(Long tableId) {
		this.fusionTableId = tableId.intValue();
		rejectRecords = 0;
		successRecords = 0;
		dupRecords = 0;

		// A fresh task is built on each call because an AsyncTask instance can run only once; if
		// an import is already running, the task is dropped unexecuted.
		ImportFusionTable importFusionTable = new ImportFusionTable();
		if (!importRunning) {
			importFusionTable.execute();
		}
	}
	
	private void finalDialog() {
		//display results
		AlertDialog.Builder resultDialog = new AlertDialog.Builder(this);
		resultDialog.setTitle(getString(R.string.import_placemarks));
		// With 5 added, 2 duplicates and 1 rejected, this joins the localized labels with the
		// numbers 5, 2 and 1 in that order.
		String resultMsg = getString(R.string.imported)+" "+String.valueOf(successRecords)+", "+getString(R.string.duplicates)+" "+String.valueOf(dupRecords)+" "+getString(R.string.and_rejected)+" "+String.valueOf(rejectRecords)+" "+getString(R.string.placemarks);
		resultDialog.setMessage(resultMsg);
		resultDialog.setIcon(this.getResources().getDrawable(PRO ? R.drawable.app_icon_pro : R.drawable.app_icon_ad));
		resultDialog.setCancelable(false);
		resultDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		//show dialog
		resultDialog.show();
	}
	
	private void authorizeFusionTables() {
		// Cancel finishes the activity, so the list cannot be used without authorizing first.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		//set title
		alertDialog.setTitle(this.getResources().getString(R.string.fusion_authorize_title));

		//set message
		String dMessage = this.getResources().getString(R.string.fusion_authorize_message);
		alertDialog.setMessage(dMessage);

		//set icon
		alertDialog.setIcon(this.getResources().getDrawable(PRO ? R.drawable.app_icon_pro : R.drawable.app_icon_ad));

		//set buttons
		//Ok
		alertDialog.setButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				//start register
				Intent fusionCredentialsIntent = new Intent(mContext, FusionCredentialsActivity.class);
				// The result comes back to onActivityResult under ACTIVITY_AUTHORIZE.
				startActivityForResult(fusionCredentialsIntent, ACTIVITY_AUTHORIZE);
			}
		});
		//Cancel
		alertDialog.setButton2(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				finish();
			}
		});

		//show dialog
		alertDialog.show();
	}
	
	private void confirmDeleteTable(Long tableId) {
		fusionTableId = tableId.intValue();
		// Looked up by position only to put the table's name into the confirmation message.
		FusionTable fusionTable = fusionTables.get(fusionTableId);
		
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		//set title
		alertDialog.setTitle(this.getResources().getString(R.string.fusion_tables_delete));

		//set message
		String dMessage = this.getResources().getString(R.string.fusion_tables_delete_confirm);
		dMessage = dMessage +" "+fusionTable.name+"?";
		alertDialog.setMessage(dMessage);

		//set icon
		alertDialog.setIcon(this.getResources().getDrawable(PRO ? R.drawable.app_icon_pro : R.drawable.app_icon_ad));

		//set buttons
		//Ok
		alertDialog.setButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				//deleteTable
				deleteTable(tableId);
			}
		});
		//Cancel
		alertDialog.setButton2(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				//do nothing
			}
		});

		//show dialog
		alertDialog.show();
	}

		
	private void deleteTable(Long tableId) {
		fusionTableId = tableId.intValue();
		DeleteFusionTable deleteFusionTable = new DeleteFusionTable();
		// Skipped while an import is running; the task itself sets tableLoading, not
		// importRunning.
		if (!importRunning) {
			deleteFusionTable.execute();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// For an ArrayAdapter the row id equals its position, so id indexes fusionTables.
		dialogOnTap(id);
	}
	
	private void dialogOnTap(Long id) {
		final Long tableId = id;
		// Index 0 of this array starts an import and index 1 a delete; any other index does
		// nothing.
		CharSequence items[] = mContext.getResources().getStringArray(R.array.fusion_menu);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.fusion_table_import))
		.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch(item) {
				case 0:
					dialog.dismiss();
					importTable(tableId);
					break;
				case 1:
					dialog.dismiss();
					confirmDeleteTable(tableId);					
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void loadList() {
		// The list is cleared even when a load is already running; in that case no new task
		// starts.
		fusionTables.clear();
		if (!tableLoading) {
			loadTables = new LoadTables();
			loadTables.execute();
		}
	}

	private void importPlacemark(String title, String body, String lon,
			String lat, String altitude, Integer flag, String time) {
		dataBase.open();
		long result = 0;

		// A result above 0 means the flag exists; otherwise the placemark gets FLAG_DEFAULT.
		int isFlagValid = dataBase.getMarkerIcon(flag.longValue());
		if (isFlagValid > 0) {
			result = dataBase.createPlacemark(title, body, lon, lat, altitude,
					flag, time);
		} else {
			result = dataBase.createPlacemark(title, body, lon, lat, altitude,
					FLAG_DEFAULT, time);
		}

		//Positive = added | -1 = duplicate | otherwise rejected
		if (result > 0) {
			successRecords++;
		} else if (result == -1) {
			dupRecords++;
		} else {
			rejectRecords++;
		}
		// The database is opened and closed once per placemark.
		dataBase.close();
	}

	/**
	 * Delete Fusion Table<br>
	 */
	
	private class DeleteFusionTable extends AsyncTask<FusionTable, FusionTable, Void> {
		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			tableLoading = true;
			progressDialog = new ProgressDialog(FusionList.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.fusion_tables_deleting));
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(FusionTable... params) {
			// The table is read by position before the list can change, then passed back through
			// publishProgress.
			FusionTable fusionTable = fusionTables.get(fusionTableId);
			String tableId = fusionTable.id;

			// The table is dropped remotely before it is removed locally.
			FusionApi.dropFusionTable(mContext, tableId);
			
			publishProgress(fusionTable);
			return null;
		}
		
		@Override
		protected void onProgressUpdate(FusionTable... fusionTable) {
			// Runs on the UI thread, so the shared list and adapter change there; remove matches
			// the very object taken from the list.
			fusionTables.remove(fusionTable[0]);
			adapterFusionTables.notifyDataSetChanged();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			tableLoading = false;
			// Any exception from dismissing the dialog is logged and dropped.
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Import Fusion Table<br>
	 */

	private class ImportFusionTable extends AsyncTask<Void, Void, Void> {
		String importResult;
		ArrayList<FusionField> tableFields;

		ProgressDialog progressDialog;

		String markerName = "";
		/**
		 * Captured when the task is built, so a flag chosen after importTable starts does not
		 * affect this run.
		 */
		Long lFlag = Long.valueOf(mFlag);
		int totalFields;
		JsonArray jarray;
        JsonObject jobject;

        /**
         * Position of each recognized column in the generated SELECT list; -1 means the column was
         * not selected.
         */
        private int iTitle = -1;
		private int iTime = -1;
		private int iMarker = -1;
		private int iAltitude = -1;
		private int iLongitude = -1;
		private int iLatitude = -1;
		private int iBody = -1;

		@Override
		protected void onPreExecute() {

			importRunning = true;
			progressDialog = new ProgressDialog(FusionList.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle(getString(R.string.fusion_table_import));
			progressDialog.setMessage(getString(R.string.fusion_tables_importing));
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... unused) {

			// fusionTableId was set by importTable just before execute.
			FusionTable fusionTable = fusionTables.get(fusionTableId);
			
			String tableId = fusionTable.id;
			String response = FusionApi.describeFusionTable(mContext, tableId);
			// A failed describe stops the import before any query.
			if (response == null) return null;
			
			if(DEBUG) Log.d(TAG, fusionTable.name);
			if(DEBUG) Log.d(TAG, response);
			
			JsonElement jelement = new JsonParser().parse(response);
	        jobject = jelement.getAsJsonObject();
	        // Even when doInBackground returns early, onPostExecute still runs, so finalDialog
	        // then reports 0, 0 and 0.
	        JsonElement jname = jobject.get("name");
	        // A description without a name stops the import before any query.
	        if (jname == null) return null;
	        jname.getAsString();
			
	        dataBase.open();
			dataBase.close();

			//get columns
			jarray = jobject.getAsJsonArray("columns");
			jobject = jarray.get(0).getAsJsonObject();
			
			// This loop collects the table's column descriptions from the describe response.
			totalFields = jarray.size();
			tableFields = new ArrayList<FusionField>();

			for ( int j = 0; j < totalFields; j++)
			{ 
				jobject = jarray.get(j).getAsJsonObject();
				
				// toString on a JSON string keeps its quotes, for example "\"title\"", and replace
				// strips them to title.
				String fieldcolumn = jobject.get("columnId").toString().replace("\"", "");
				String fieldname = jobject.get("name").toString().replace("\"", "");
				String fieldtype = jobject.get("type").toString().replace("\"", "");
				
				FusionField fusionField = new FusionField(fieldcolumn, fieldname, fieldtype); 
				tableFields.add(fusionField);
			} 

			//load fields
			StringBuffer sqlBuffer = new StringBuffer();
			sqlBuffer.append("SELECT ");

			int fields = 0;
			totalFields = tableFields.size();
			FusionField fieldInfo;
			
			for ( int j = 0; j < totalFields; j++) {
				fieldInfo = tableFields.get(j);
				String fieldname = fieldInfo.columnName;
				if (fieldname.equals("title")) {
					if(fields == 0) {
						sqlBuffer.append(" " + "title");
						iTitle = fields;
						fields++;
					} else {
						sqlBuffer.append(", " + "title");
						iTitle = fields;
						fields++;
					}
				}
				if (fieldname.equals("body")) {
					if(fields == 0) {
						sqlBuffer.append(" " + "body");
						iBody = fields;
						fields++;
					} else {
						sqlBuffer.append(", " + "body");
						iBody = fields;
						fields++;
					}
				}
				if (fieldname.equals("latitude")) {
					if(fields == 0) {
						sqlBuffer.append(" " + "latitude");
						iLatitude = fields;
						fields++;
					} else {
						sqlBuffer.append(", " + "latitude");
						iLatitude = fields;
						fields++;
					}
				}
				if (fieldname.equals("longitude")) {
					if(fields == 0) {
						sqlBuffer.append(" " + "longitude");
						iLongitude = fields;
						fields++;
					} else {
						sqlBuffer.append(", " + "longitude");
						iLongitude = fields;
						fields++;
					}
				}
				if (fieldname.equals("altitude")) {
					if(fields == 0) {
						sqlBuffer.append(" " + "altitude");
						iAltitude = fields;
						fields++;
					} else {
						sqlBuffer.append(", " + "altitude");
						iAltitude = fields;
						fields++;
					}
				}
				if (fieldname.equals("marker")) {
					if(fields == 0) {
						sqlBuffer.append(" " + "marker");
						iMarker = fields;
						fields++;
					} else {
						sqlBuffer.append(", " + "marker");
						iMarker = fields;
						fields++;
					}
				}
				if (fieldname.equals("timestamp")) {
					if(fields == 0) {
						sqlBuffer.append(" " + "timestamp");
						iTime = fields;
						fields++;
					} else {
						sqlBuffer.append(", " + "timestamp");
						iTime = fields;
						fields++;
					}
				}
			}
			
			sqlBuffer.append(" FROM " + tableId);

			String importQuery = sqlBuffer.toString();

			// Null means the query failed, which leads to the else branch with no placemarks
			// added.
			importResult = FusionApi.performGetCall(mContext, importQuery);

			if(importResult != null) {
				
				if(DEBUG) Log.d(TAG, importResult);
	
				jelement = new JsonParser().parse(importResult);
		        jobject = jelement.getAsJsonObject();
				
				//get columns
		        JsonArray colArray = jobject.getAsJsonArray("columns");
		        
				totalFields = colArray.size();
				tableFields = new ArrayList<FusionField>();
				
				// Field lists are rebuilt from the query response's column names, with each
				// position as the column id, so row values are matched by position j.
				for ( int j = 0; j < totalFields; j++) {
					String fieldcolumn = String.valueOf(j);
					String fieldname = colArray.get(j).getAsString();
					String fieldtype = "";
					FusionField fusionField = new FusionField(fieldcolumn, fieldname, fieldtype); 
					tableFields.add(fusionField);
				}
				
				totalFields = colArray.size();
				
				// With no columns there are no values to map, so no rows are read.
				if(totalFields == 0) return null;

		        //get rows
				jarray = jobject.getAsJsonArray("rows");

				int totalRecords = jarray.size();
		        
				// Declared once outside the row loop; a variable is overwritten per row only when
				// its column is in the response, so a column absent from the query keeps its
				// previous value.
				String title = "", body = "", lat = "", lon = "", altitude = "", time = "";
				int icon = 0;
				
				for ( int i = 0; i < totalRecords; i++)
				{ 
					//get row array
					JsonArray rowArray = jarray.get(i).getAsJsonArray();
					for ( int j = 0; j < totalFields; j++) { 
						
						String fieldname = tableFields.get(j).columnName;
						if (fieldname.equals("title")) {
							title = rowArray.get(j).getAsString();
						} else if (fieldname.equals("body")) {
							body = rowArray.get(j).getAsString();
						} else if (fieldname.equals("latitude")) {
							lat = rowArray.get(j).getAsString();
						} else if (fieldname.equals("longitude")) {
							lon = rowArray.get(j).getAsString();
						} else if (fieldname.equals("altitude")) {
							altitude = rowArray.get(j).getAsString();
						} else if (fieldname.equals("marker")) {
							icon = rowArray.get(j).getAsInt();
						} else if (fieldname.equals("timestamp")) {
							time = rowArray.get(j).getAsString();
						} 
					}
					
					// A marker of 0 or a missing marker column gives the flag held in lFlag.
					// createFlag's returned id then replaces lFlag for later rows that reach this
					// branch; if it throws, the exception is logged and lFlag keeps its value.
					if (icon == 0) {
						//default
						icon = lFlag.intValue();
						
						try {
							lFlag = dataBase.createFlag(FileUtils.fileBaseName(markerName), markerName, true, mFlag);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					//Add Placemark
					importPlacemark(title, body, lon, lat, altitude, icon, time);
				}
				
			} else {
				if(DEBUG) Log.d(TAG, "Null importResult");
				
				importRunning = false;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Cleared on every outcome, including the early returns in doInBackground.
			importRunning = false;
			try {
				progressDialog.dismiss();
				finalDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
	
	/**
	 * Load Fusion Tables<br>
	 */
	
	private class LoadTables extends AsyncTask<FusionTable, FusionTable, Void> {
		
        JsonArray jarray;
        JsonObject jobject;
		ProgressDialog progressDialog;
		String response;
        
		//only if fails to fetch data
		int attempts = 1;
		int maxAttempts = 3;
		
		@Override
		protected void onPreExecute() {
			
			tableLoading = true;
			progressDialog = new ProgressDialog(FusionList.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.fusion_tables_loading));
			progressDialog.show();
		}

		
		@Override
		protected Void doInBackground(FusionTable... params) {
			
			try {
				
				//fetch data
		        response = FusionApi.showFusionTables(mContext);
		        
		        if(DEBUG) Log.d(TAG, "Tables loaded: "+response);
		        
		        if(response == null) {
		        	//try again
		        	for (int a = attempts; a < maxAttempts; a++) {
			        	attempts++;
			        	response = FusionApi.showFusionTables(mContext);
			        	if(response != null) break;
		        	}
		        }
		        
		        //process data
		        if(response != null) {
					JsonElement jelement = new JsonParser().parse(response);
			        jobject = jelement.getAsJsonObject();
					// Reading the first item throws if items is empty, which leaves the list empty.
					jarray = jobject.getAsJsonArray("items");
					jobject = jarray.get(0).getAsJsonObject();
					jobject.get("name").toString();
		        }
			
			} catch (JsonSyntaxException | IndexOutOfBoundsException e1) {
				e1.printStackTrace();
			}

			// Stays null when every attempt returned null, so no tables are published and the list
			// stays empty.
			if(jarray != null) {
							
				int totalTables = jarray.size();
				if(totalTables >= 1) {
					
					for( int i = 0; i < totalTables ; i++)
					{  
						jobject = jarray.get(i).getAsJsonObject();
								
						// Quotes from toString are stripped, so a JSON value "\"abc\"" becomes
						// abc.
						String name = jobject.get("name").toString().replace("\"", "");
						String id = jobject.get("tableId").toString().replace("\"", "");
						FusionTable fusionTable = new FusionTable(id, name);
						// The table is added through onProgressUpdate so the list that backs the
						// adapter changes only on the UI thread.
						publishProgress(fusionTable);
					} 
				} 
			} 
			return null;
		}
		
		@Override
		protected void onProgressUpdate(FusionTable... fusionTable) {
			fusionTables.add(fusionTable[0]);
			adapterFusionTables.notifyDataSetChanged();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			tableLoading = false;
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
    /**
	 * Adapter for FusionTable<br>
	 */
	
	public class FusionTableArrayAdapter extends ArrayAdapter<FusionTable> {
		/**
		 * Loaded once when the adapter is built and shared by every row.
		 */
		Drawable icon = mContext.getResources().getDrawable(R.drawable.drive);

		public FusionTableArrayAdapter() {
			// The static list is passed as the backing data, so items added or removed there show
			// up after notifyDataSetChanged.
			super(mContext, R.layout.fusion_row, fusionTables);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not used.
			View rowView = getLayoutInflater().inflate(R.layout.fusion_row, null, true);
			ImageView imageIcon = (ImageView) rowView.findViewById(R.id.icon);
			TextView textRecordId = (TextView) rowView.findViewById(R.id.record_id);
			TextView textTableName = (TextView) rowView.findViewById(R.id.table_name);

			FusionTable fusionTable = fusionTables.get(position);
			imageIcon.setImageDrawable(icon);
			textRecordId.setText(fusionTable.id);
			textTableName.setText(fusionTable.name);

			return rowView;
		}

	}
}
