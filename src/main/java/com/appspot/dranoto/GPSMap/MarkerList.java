/*
 * Shows every map marker (flag) as a list row with its image, name, a placemark count, a
 * show-on-map checkbox and a delete button, and keeps the DataBase and MainMap.hmMarkers in step
 * with what the user does. Each time the activity resumes, populateFields rebuilds the screen:
 * calcFlags fills totalValues with per-flag counts, then loadList binds a fresh flag cursor
 * through MarkerCursorAdapter and ViewHolder. Deletes and display changes go through confirmation
 * dialogs or listeners that open and close the database around each write and then refresh. The
 * static loadedList flag stops checkbox changes from being written while the list is still being
 * built.
 */
package com.appspot.dranoto.GPSMap;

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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Marker List
 */

public class MarkerList extends ListActivity 
{
	/**
	 * Defaults only; getPrefs replaces these from shared preferences in onCreate.
	 */
	private boolean DEBUG = false;
	private int FLAG_DEFAULT = 5;
	private int IMAGE_DEFAULT_SIZE = 50;
	private int IMAGE_MAX_SIZE = 200;
	private boolean PRO = true;

	private static final int MENU = 0;				// Menu group
	private static final int MENU_IMPORT_IMAGE = 0;
	private static final int MENU_IMPORT_PLACEMARKS = 1;
	private static final int MENU_DELETE_ALL = 2;
	private static final int MENU_EXPORT_PLACEMARKS = 3;
	/**
	 * Static, so every instance shares it. It is false while the list is being rebuilt or the
	 * activity is paused, and checkbox listeners write to the database only while it is true.
	 */
	private static boolean loadedList = false;
	private DataBase dataBase;
	private Handler handler;
	private Drawable drawableDelete;
	/**
	 * Base context kept for building the MarkerEdit intents in row click listeners.
	 */
	public static Context mContext;
	private int totalPlacemarks;
	private int selectedPlacemarks;
	private TextView textTotalPlacemarks;
	/**
	 * Placemark count per flag, indexed by flag id, built by calcFlags and read in
	 * ViewHolder.bind.
	 */
	private ArrayList<Integer> totalValues;
	/**
	 * Cursor behind the list adapter. onPause and loadList, which replaces it, close it
	 * explicitly, because from API 13 on the activity is not asked to manage it.
	 */
	private Cursor flagsCursor;
	
    // Cursor column indexes
   	private static final int COL_ROW = 0;	
   	private static final int COL_NAME = 1;
   	private static final int COL_DISPLAY = 3;	
   	private static final int COL_ICON = 4;
   	private static final int COL_IMAGE = 1;
   	
   	
    // Only let the activity manage cursors below API level 13
    @Override
    public void startManagingCursor (Cursor c)
    {
		// On API 13 and later the cursor is not registered at all, so onPause must close it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) 
		{
	    	super.startManagingCursor (c); 
		} 
    }  
   	
   	
	/** 
	 * Options Menu
	 */
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
	    super.onCreateOptionsMenu(menu);
	    // All items share one group. Each item id is one of the MENU_ constants that
	    // onOptionsItemSelected switches on.
	    menu.add(MENU, MENU_EXPORT_PLACEMARKS, 0, R.string.export_placemarks);	
		menu.add(MENU, MENU_IMPORT_PLACEMARKS, 0, R.string.import_placemarks);	
		menu.add(MENU, MENU_IMPORT_IMAGE, 0, R.string.import_image);
		menu.add(MENU, MENU_DELETE_ALL, 0, R.string.menu_delete_all);
	    return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		Intent mIntent;
		
	    switch (item.getItemId()) 
	    {
		    default:
		        break;
		        
		    case MENU_IMPORT_PLACEMARKS:
		    	// Placemark import opens only when the pro preference is true; otherwise the item
		    	// does nothing.
		    	if (PRO)
		    	{
		    		mIntent = new Intent(this,PlacemarksImport.class);
		    	    startActivityForResult(mIntent, 1);
		    	}
		        break;
		        
		    case MENU_DELETE_ALL:
		    	confirmDeleteAll();
		        break;
		        
		        
		    case MENU_EXPORT_PLACEMARKS:
		    	mIntent = new Intent(this,PlacemarksExport.class);
		    	startActivity(mIntent);	    	
		        break;
		        
		    case MENU_IMPORT_IMAGE:
				mIntent = new Intent(this,ImageImport.class);
				startActivity(mIntent);
		        break;
		        
	    }
	    
	    // Returns false on every path, including after an activity has been started.
	    return false;
	}
	

	private void getPrefs()
	{	
    	// Read the default shared preferences
    	SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	DEBUG = mPrefs.getBoolean(getString(R.string.debug), false);
		FLAG_DEFAULT = mPrefs.getInt(getString(R.string.flag_default), FLAG_DEFAULT);
		IMAGE_MAX_SIZE = mPrefs.getInt(getString(R.string.image_max_size), IMAGE_MAX_SIZE);
		IMAGE_DEFAULT_SIZE = mPrefs.getInt(getString(R.string.marker_size), IMAGE_DEFAULT_SIZE);
		PRO = mPrefs.getBoolean(getString(R.string.pro), false);
	} 
	
	
    private void confirmDeleteMarker(final Long rowId) 
    {
    	String dMessage;
    	AlertDialog alertDialog=new AlertDialog.Builder(this).create(); 
   
    	alertDialog.setTitle(this.getResources().getString(R.string.flag_delete));
   
    	dMessage = this.getResources().getString(R.string.flag_delete);

        // The marker's own image becomes the dialog icon, so the user can see which flag is being
        // deleted.
        Drawable icon = MainMap.findMarkerImage(rowId.intValue());

    	alertDialog.setMessage(dMessage);
	    alertDialog.setIcon(icon);
    	
    	// Delete
    	alertDialog.setButton(this.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() 
    	{
    		@Override
		    public void onClick(DialogInterface dialog, int which) 
		    {	
    			deleteFlag(rowId);
		    }
		});
	    
	    
		// Cancel
	    alertDialog.setButton2(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
	    {
	    	@Override
		    public void onClick(DialogInterface dialog, int which) 
		    {
		    }
		}); 
    	
        alertDialog.show();
    }
  
    
    private void deleteFlag(Long flag)
    {   			
		try
		{
			dataBase.open();
			// All placemarks with this flag are removed first. The marker row itself is deleted
			// only for flag ids above 8, so ids 0 to 8 keep their marker entry but lose their
			// points.
			dataBase.deletePointsByFlag(flag);
			if (flag > 8) dataBase.deleteMarkerByFlag(flag);
			// The in-memory marker map is keyed by Integer, so the Long id is narrowed before
			// removal; a built-in marker keeps its entry as it keeps its row.
			if (flag > 8) MainMap.hmMarkers.remove(Integer.valueOf(flag.intValue()));
		}
		catch (SQLException e) 
		{
			if (DEBUG) e.printStackTrace();
		} finally
		{
			if (dataBase != null) dataBase.close();
		}
		
	    // Runs after the finally block, so the list refreshes whether or not the delete succeeded.
	    populateFields();	
    }
	
	
    /** 
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        mContext = getBaseContext(); 
        
        // Preferences must be loaded before any row is bound, because the image width comes from
        // IMAGE_DEFAULT_SIZE.
        getPrefs();
        
        // Created on the UI thread, so runnables posted to it run on that thread.
        handler = new Handler();
        
        setTitle(getString(R.string.markers));
     
        // Window features have to be requested before setContentView; the icon itself can only be
        // set after it.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        
        setContentView(R.layout.marker_list);
                
        getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, getResources().getDrawable(R.drawable.status_markers));
        
        drawableDelete = this.getResources().getDrawable(R.drawable.delete_marker);
        
    	Button buttonDisplayAll = (Button) this.findViewById(R.id.display_all);
    	buttonDisplayAll.setOnClickListener(new Button.OnClickListener()
    	{
			public void onClick(View v) 
			{
		        try
		        {
		        	dataBase.open();    
		        	// Toggles visibility. If every placemark is already selected (for example
		        	// 5/5), all flags are hidden; otherwise (for example 3/5) all are shown.
		        	if (selectedPlacemarks == totalPlacemarks) dataBase.updateFlagDisplayAll(false);
		        	else dataBase.updateFlagDisplayAll(true);
		        			
				} 
				catch (SQLException e)
				{
					if (DEBUG) e.printStackTrace();
				}
				finally
				{
					if (dataBase != null) dataBase.close();
				}
				
				populateFields();
			}		    	
    	});
    	
    	ImageButton buttonDeleteAll = (ImageButton) this.findViewById(R.id.delete_all);
    	buttonDeleteAll.setImageDrawable(this.getResources().getDrawable(R.drawable.delete_marker));
    	buttonDeleteAll.setOnClickListener(new Button.OnClickListener()
    	{
			public void onClick(View v) 
			{
				confirmDeleteAll();
			}		    	
    	});
    	
     	textTotalPlacemarks = (TextView) this.findViewById(R.id.total_placemarks);  
     	textTotalPlacemarks.setMinEms(5);
       		
 		// Created last, but before onResume, which is the first place it is used.
 		dataBase = new DataBase(this);   
    }
    
    
	@Override
	protected void onPause() 
	{
		loadedList = false;
		// Assumes onResume has already run populateFields, so flagsCursor is not null.
		if (!flagsCursor.isClosed()) flagsCursor.close();
		if (dataBase != null) dataBase.close();
		super.onPause();
	}
	
	
	@Override
	protected void onResume() 
	{
        super.onResume();
        // Cleared before the rebuild so that binding rows does not fire database writes.
        loadedList = false;   
		populateFields();
	}    
	
	
    private void confirmDeleteAll() 
    {
    	String dMessage;
    	AlertDialog alertDialog=new AlertDialog.Builder(this).create(); 
   
    	alertDialog.setTitle(this.getResources().getString(R.string.menu_delete_all));
   
    	dMessage = this.getResources().getString(R.string.menu_delete_all_confirm);

    	alertDialog.setMessage(dMessage);
	    alertDialog.setIcon(R.drawable.app_icon);
    	
    	// Delete
    	alertDialog.setButton(this.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() 
    	{
    		@Override
		    public void onClick(DialogInterface dialog, int which) 
		    {			
    			deleteAllPoints();
		    }
		});

		// Cancel
	    alertDialog.setButton2(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
	    {
	    	@Override
		    public void onClick(DialogInterface dialog, int which) 
		    {
		    }
		}); 
    	
        alertDialog.show();
    }
  
    
    private void deleteAllPoints()
    {
		try
		{
			dataBase.open();
			dataBase.deleteAllPlacemarks();
		} catch (SQLException e) 
		{
			if (DEBUG) e.printStackTrace();
		} finally
		{
			if (dataBase != null) dataBase.close();
		}       
		populateFields();
    }
    
    
    private void populateFields() 
    {
		// A new list is made before calcFlags appends to it; this order keeps each index equal to
		// a flag id.
		totalValues = new ArrayList<Integer>();
	    
    	// Totals must be ready before loadList, because binding reads totalValues.
    	calcFlags();
        loadList();
    }
    
    
    public void calcFlags()
    {
    	int totalMarkers, markerIndex;
    	int totalIndex = 0;
    	Cursor cursorTotals;
    	
    	try
    	{
    		dataBase.open();
        	totalPlacemarks = dataBase.totalPlacemarks();
        	selectedPlacemarks = dataBase.totalSelectedFlags();
        	totalMarkers = MainMap.hmMarkers.size();
        	
        	// Each row holds a flag id in column 0 and its count in column 1.
        	cursorTotals = dataBase.totalFlagTypeByFlag();
        	if (cursorTotals != null && cursorTotals.moveToFirst())
        	{
        		do
        		{
        			markerIndex = cursorTotals.getInt(0);
        			// Pads missing flag ids with 0 so that the list index equals the flag id. This
        			// relies on rows arriving in ascending flag order. For example, rows
        			// (0,4),(2,7) give [4,0,7].
        			while (markerIndex > totalIndex) 
        			{
        				totalValues.add(0);
        				totalIndex++;
        			}
        			totalValues.add(cursorTotals.getInt(1));
        			totalIndex++;
        		} while (cursorTotals.moveToNext());
        		
        		while (totalValues.size() < totalMarkers) totalValues.add(0);
        	}
        	if (cursorTotals != null) cursorTotals.close();
			

    	} catch (Exception e)
    	{
    		e.printStackTrace();
    	} finally
    	{
    		dataBase.close();
    	}
		// Shows selected over total, for example "3/12". If the query failed, the values from the
		// last successful run remain.
		textTotalPlacemarks.setText(String.valueOf(selectedPlacemarks) + "/" + String.valueOf(totalPlacemarks));     		
    }
    
    
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}


    /**
     * Display flags
     */
    
 	private void loadList()
 	{
 		loadedList = false;
 		dataBase.open();
 		if (flagsCursor != null) flagsCursor.close();
 		flagsCursor = dataBase.fetchAllFlagsDesc();
 		// Goes through the overridden startManagingCursor, so on API 13 and later the cursor is
 		// not registered.
 		this.startManagingCursor(flagsCursor);
	    
	    // ViewHolder.bind does all the binding, because bindView is overridden without calling
	    // super. The from/to arrays therefore only satisfy the constructor.
	    MarkerCursorAdapter shows = new MarkerCursorAdapter(this,R.layout.marker_row,flagsCursor,
	    		new String[] { "_id", "_id", "name", "icon", "display"},
	    		new int[] { R.id.delete_button, R.id.total, R.id.text_button, R.id.image1, R.id.display});
	    setListAdapter(shows);
	    // Set only after the adapter is attached, so checkbox listeners write to the database only
	    // after loading.
	    loadedList = true;
 		dataBase.close();
 	}
    
    
    private Runnable runLoadList() 
    {
    	// Wraps loadList so it can be posted to the UI-thread handler.
    	return new Runnable() 
    	{
    		@Override
    	    public void run() 
    	    {
    			loadList();	
    	    }
    	};
    }
    
    
    private class LoadList extends AsyncTask<Void, Void, Void> 
    {
        protected void onPreExecute() 
        {
        	loadedList = false;
        }

        protected Void doInBackground(Void... arg0) 
        {
    		// Only posts loadList to the UI handler; the rebuild happens on the UI thread, not in
    		// the background.
    		handler.post(runLoadList());
    		return (null);
        }

    	protected void onPostExecute(Void result) 
        {
    		loadedList = true;
        }
    }
    
    
 	public class MarkerCursorAdapter extends SimpleCursorAdapter 
 	{
 		 
 		public MarkerCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) 
 		{
 			 // Flags 0 means no automatic requery and no content observer, so the list changes
 			 // only when populateFields rebuilds it.
 			 super(context, layout, c, from, to, 0);
 		}

 		
		/**
		 * Reduce findViewById overhead, holder pattern
		 */
 		@Override
 		public void bindView(View view, Context context, Cursor cursor) 
 		{
 			 // Row views are recycled; the holder is created once per view and cached in its tag,
 			 // so later binds skip findViewById.
 			 ViewHolder viewHolder = (ViewHolder) view.getTag();
 			 if (viewHolder == null)
 			 {
 				viewHolder = new ViewHolder(view);
 				view.setTag(viewHolder);
 			 }          
 			 viewHolder.bind(cursor,context);
 		}
 	}
 	
        
        
	/**
	 * Reduce findViewById overhead, holder pattern
	 */
	 	
 	private class ViewHolder 
 	{
		private CheckBox display;
		private TextView total;
		private TextView textView;
		private ImageView imageView;
		private ImageButton deleteButton;
 
		public ViewHolder(View view) 
		{
			display = (CheckBox) view.findViewById(R.id.display);
			total = (TextView) view.findViewById(R.id.total);
			textView = (TextView) view.findViewById(R.id.text_button);
			imageView = (ImageView) view.findViewById(R.id.image1);
			deleteButton = (ImageButton) view.findViewById(R.id.delete_button);
        }
		
		
		public void bind(Cursor cursor, Context context)
		{
			// Check box	
			Long tag = cursor.getLong(COL_ROW);
			int show = cursor.getInt(COL_DISPLAY);
		
			Drawable icon = MainMap.findMarkerImage(tag.intValue());

		    imageView.setImageDrawable(icon);
			imageView.setMinimumWidth(IMAGE_DEFAULT_SIZE);
			imageView.setTag(tag);
			imageView.setFocusable(true);
			imageView.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v) 
				{
					Intent i = new Intent(mContext, MarkerEdit.class);
					Long tag = (Long) v.getTag();
					i.putExtra("_id", tag);
					startActivity(i);
					// Closes this list, so a new list is built the next time it is opened.
					finish();
				}			
			});
			
			total.setMinWidth(90);
			total.setTextColor(Color.WHITE);
			// Reads the count at the index equal to the flag id. If the id has no entry, the
			// exception is swallowed and the text stays as it was.
			try { total.setText( totalValues.get(tag.intValue()).toString()); } catch (Exception e) { }
			
			deleteButton.setImageDrawable(drawableDelete);
			deleteButton.setFocusable(true);
			deleteButton.setTag(tag);
			deleteButton.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v) 
				{					
					Long tag = (Long) v.getTag();
					confirmDeleteMarker(tag);
				}			
			});			
			
			String name = cursor.getString(COL_NAME);
			textView.setTag(tag);
			textView.setText(name);
			textView.setFocusable(true);
			textView.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v) 
				{
					Intent i = new Intent(mContext, MarkerEdit.class);
					Long tag = (Long) v.getTag();
					i.putExtra("_id", tag);
					startActivity(i);
					finish();
				}			
			});
			
			display.setTag(tag);
			// A display value of 1 means the flag is shown on the map; any other value leaves the
			// box unchecked.
			boolean checked = show == 1? true : false;
			// The old listener is removed before setChecked. Otherwise setting the state for a
			// reused view would fire the previous row's listener and write to the wrong flag.
			display.setOnCheckedChangeListener(null);
			display.setChecked(checked);
			display.setFocusable(true);	
			display.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) 
				{
					Long tag = (Long) checkBox.getTag();
					try
		       	 	{
						// Update only when set in running mode with defaults loaded
						if (loadedList)
						{
							dataBase.open();
							dataBase.updateFlagDisplay(tag,isChecked);
			       	 		dataBase.close();
			       	 		// After the write, the totals are recalculated so the selected/total
			       	 		// text matches the new state.
			       	 		calcFlags();	
						}
					} catch (Exception e) 
		            {
						if (DEBUG) e.printStackTrace();
		            } finally
		            {
		            	if (dataBase != null) dataBase.close();
		            }   	
				}			
			});
		}
	}
}
