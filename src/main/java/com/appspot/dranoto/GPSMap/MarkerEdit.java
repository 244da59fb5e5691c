/*
 * Edits one stored marker row: its name, nickname, display setting and image. The row id arrives
 * as the "_id" intent extra. onResume then reads the row through DataBase into the widgets, the
 * marker fields and MainMap.hmMarkers, and the first load is also kept in the original fields.
 * Picking an image writes the row at once with whatever is on screen. The Cancel button and the
 * confirm dialog's Cancel therefore use the original fields to put the first-loaded values back.
 * Every write goes through updateFlag or updateMarkerFlag, and each of them reloads the screen
 * afterwards.
 */
package com.appspot.dranoto.GPSMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

public class MarkerEdit extends Activity {

	private final static int ACTIVITY_IMAGES_LIST=1;
	/**
	 * Static, so one value is shared by every MarkerEdit instance in the process and outlives this
	 * one. Confirm sets it to true after opening its dialog, Cancel sets it to false, and the back
	 * key checks it.
	 */
	private static boolean mSave;
	private boolean DEBUG;
	/**
	 * Id of the marker row being edited. It stays null until read from the intent, and while it is
	 * null populateFields loads nothing.
	 */
	private Long mRowId = null;
	private String mName = "";
	private String mNickname = ""; 
	/**
	 * Image id as last loaded or picked. The image button unboxes it, so it relies on
	 * populateFields having set it first.
	 */
	private Integer mIcon = null;
	private boolean mDisplay = true;
	int COL_NAME = 1;
	int COL_ICON = 4;
	/**
	 * Column index read with getBlob from the cursor returned by fetchImagesImage.
	 */
	int COL_BLOB = 1;
	private TextView flagName;
	private TextView flagNickname;
	private CheckBox flagDisplay;
	private ImageButton flagImage;
	private Context mContext;
	private BitmapDrawable markerBitmap;
	/**
	 * Image id used when the picker's result has no "_id" extra. It is 5 unless the preferences
	 * hold another value.
	 */
	private int FLAG_DEFAULT = 5;
	private DataBase dataBase;
	Bitmap originalBitmap = null;
	/**
	 * Icon from the first successful load. 0 also means "not yet recorded", so a marker whose
	 * stored icon is 0 is captured again on each load.
	 */
	int originalFlag = 0;
	String originalName, originalNickname;
	boolean originalDisplay;
	private InputMethodManager imm;
	
    /** override for compatibility with older systems */
	@Override
    public void startManagingCursor(Cursor cursor)
    {
    	// cursors are only managed below API 13
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
    		super.startManagingCursor(cursor);
    }

	/** 
	 * manually hide soft keyboard 
	 */
	private void hideSoftKeyboard()
	{
		// The keyboard is hidden only when the input method reports it is accepting text, using
		// the name field's window token.
		boolean keyboardUp = getKeyboardState();
    	if (keyboardUp)
    		imm.hideSoftInputFromWindow(flagName.getWindowToken(), 0);
	}
    
	/**
	 * Get soft Keyboard state.
	 * 
	 * @return boolean true=keyboard up
	 */
    private boolean getKeyboardState()
    {
    	boolean softkeyboard;
    	if (imm.isAcceptingText()) 
        	softkeyboard = true;
        else
        	softkeyboard = false;
    	
    	if (softkeyboard)
    		Log.d("IMM", "Software Keyboard was shown");
    	else
    		Log.d("IMM", "Software Keyboard was not shown");
    	return softkeyboard;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	// Runs each time the window regains focus, such as after a dialog or the image picker
    	// closes, so the keyboard does not stay up over the form.
    	if (hasFocus)
    		hideSoftKeyboard();
    }

	private void getPrefs()
	{
       	SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// The preference keys are string resources. The current FLAG_DEFAULT, 5 at first, is the
    	// fallback when none is stored.
    	this.DEBUG = mPrefs.getBoolean(getString(R.string.debug), false);
    	this.FLAG_DEFAULT = mPrefs.getInt(getString(R.string.flag_default), FLAG_DEFAULT);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    	imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // The window starts with the keyboard hidden, and hideSoftKeyboard repeats this on later
        // focus changes.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
       	this.getPrefs();
        setContentView(R.layout.marker_edit);
        
        mContext = getBaseContext();
        dataBase = new DataBase(this);
        flagName = (TextView)findViewById(R.id.flag_name);
        flagNickname = (TextView)findViewById(R.id.flag_nickname);
        flagDisplay = (CheckBox)findViewById(R.id.flag_display);
        flagImage = (ImageButton)findViewById(R.id.flag_image);
        final int minems = 10;
        Button confirmButton = (Button) findViewById(R.id.confirm);
        confirmButton.setMinEms(minems);
        Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setMinEms(minems);
        // mRowId is null on a fresh instance, so the id always comes from the intent here. A
        // Bundle without "_id" gives 0 from getLong rather than throwing.
        if (mRowId == null)
        {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
	            try
	            {
	            	mRowId = extras.getLong("_id");
	            }
	            catch (Exception e)
	            {
	            	if (this.DEBUG == true)
	            		e.printStackTrace();
	            }
            }
        }
        
        flagImage.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                // The picker is opened for a result, which onActivityResult handles under
                // ACTIVITY_IMAGES_LIST.
                Intent i = new Intent(mContext, DialogImagesList.class);
                // The marker's image id, as a long, so the list checks that image.
                i.putExtra("_id", mIcon.longValue());
                startActivityForResult(i, ACTIVITY_IMAGES_LIST);
            }
        });
        
        confirmButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
    			// The dialog does not block, so mSave is set while it is still open. The dialog's
    			// buttons do the write and finish the activity.
    			confirmUpdateMarker();
    			if (DEBUG == true)
    				Log.d("MarkerEdit", "Search Result mRowId=" + String.valueOf(mRowId));
    			mSave = true;
            }
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
            	// notify calling activity of cancel
           		setResult(RESULT_CANCELED);
           		mSave = false;
           		// An image picked earlier was stored at once with the fields on screen:
           		// restore the original marker, as the confirm dialog's Cancel does.
           		updateMarkerFlag(originalFlag);
           		MarkerEdit.this.finish();
            }
        });
    }
    
    @Override
	protected void onResume() 
    {
        super.onResume();
        // Runs on every resume, including the return from the image picker, after onActivityResult
        // has already stored the new image.
        populateFields();
    }

    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        // Only a known id is saved. onCreate reads the id from the intent extras, not from this
        // bundle.
        if (mRowId != null)
        	outState.putLong("_id", mRowId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
        super.onActivityResult(requestCode, resultCode, intent);
        switch(requestCode) 
        {
            case ACTIVITY_IMAGES_LIST:
                if (resultCode == RESULT_OK) 
                {
                	// intValue narrows the returned long to the int that mIcon and the database
                	// update take.
                	Long lFlag = intent.getLongExtra("_id", FLAG_DEFAULT);
                	mIcon = lFlag.intValue();

                	dataBase.open();
            		// The new image is decoded and shown at once. updateFlag then stores it
            		// together with the fields currently on screen and reloads them.
            		Cursor imageCursor = dataBase.fetchImagesImage(Long.valueOf(mIcon));
            		byte[] bitmapData = imageCursor.getBlob(COL_BLOB);
            		Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
            		flagImage.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
            		dataBase.close();
            		updateFlag(mIcon);
                }
                break;
        }
    }

    private void populateFields()
    {
        if (mRowId != null)
        {
            try
            {
	           	dataBase.open();
	        	Cursor cursorFlags = dataBase.fetchFlag(mRowId);
                startManagingCursor(cursorFlags);
            	// If no row matches, moveToFirst is false and the widgets keep their current
            	// contents.
            	if (cursorFlags.moveToFirst() == true)
            	{
            		// retrieve flag columns from cursor object
            		mRowId = cursorFlags.getLong(cursorFlags.getColumnIndexOrThrow("_id"));
            		mName = cursorFlags.getString(cursorFlags.getColumnIndexOrThrow("name"));
            		flagName.setText(mName);
            		mNickname = cursorFlags.getString(cursorFlags.getColumnIndexOrThrow("nickname"));
            		flagNickname.setText(mNickname);
            		int display = cursorFlags.getInt(cursorFlags.getColumnIndexOrThrow("display"));
            		// Only a stored 1 counts as shown; 0, 2 or any other value leaves the checkbox
            		// unchecked.
            		mDisplay = (display == 1)? true : false;
            		flagDisplay.setChecked(mDisplay);
            		mIcon = cursorFlags.getInt(cursorFlags.getColumnIndexOrThrow("icon"));
            		// the map and the markers list read the marker from hmMarkers
            		MainMap.hmMarkers.put(mRowId.intValue(), new Marker(mRowId.intValue(), mDisplay, mIcon));
            		// 0 means no icon has been recorded yet. Only the marker from the first load is
            		// kept, so the cancel path can put it back.
            		if (originalFlag == 0)
            		{
            			originalFlag = mIcon;
            			originalName = mName;
            			originalNickname = mNickname;
            			originalDisplay = mDisplay;
            		}
            		// use temp variable to allow managed cursor
            		Cursor imageCursor = dataBase.fetchImagesImage(Long.valueOf(mIcon));
                	startManagingCursor(imageCursor);
            		byte[] bitmapData = imageCursor.getBlob(COL_BLOB);
            		// The image cursor is closed right after its blob is read, whatever the API
            		// level.
            		imageCursor.close();
            		markerBitmap = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length));
            		flagImage.setImageDrawable(markerBitmap);
            	} // end flag populate
            	// The flag cursor is closed here even when startManagingCursor registered it below
            	// API 13.
            	cursorFlags.close();
            }
            catch (SQLException e)
            {
            	// SQL failures are swallowed and printed only in debug mode; the finally block
            	// still closes the database.
            	if (this.DEBUG == true)
            		e.printStackTrace();
            }
            catch (IllegalArgumentException e)
            {
            	// getColumnIndexOrThrow throws this when a named column is absent, and it is
            	// handled the same way as SQL failures.
            	if (this.DEBUG == true)
            		e.printStackTrace();
            }
        	finally
        	{
            	if (dataBase != null)
            		dataBase.close();
        	}
        }
    }

    /**
     * Reports unsaved changes. The text and checkbox are compared against the values last loaded,
     * which after an image pick are the stored ones, and the icon is compared against the
     * first-loaded one.
     */
    private boolean saveFlag()
    {
    	String name = flagName.getText().toString();
    	String nickname = flagNickname.getText().toString();
    	boolean display = flagDisplay.isChecked();
    	// Example: first icon 3, picked icon 7, text untouched gives originalFlag 3 != mIcon 7, so
    	// the result is true.
    	return (name.equals(mName) == false || 
    			nickname.equals(mNickname) == false ||
    			display != mDisplay ||
    			originalFlag != mIcon) ? true : false;
    }
    
    private void confirmUpdateMarker()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.flag_update));
        String dMessage = getResources().getString(R.string.flag_update_confirm); 
        alertDialog.setMessage(dMessage);
        // OK stores the screen's fields with the current mIcon, which also reloads the form, and
        // then closes the activity.
        alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
   				updateFlag(mIcon);
   				finish();
            }
        });

        alertDialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which)
            {
            	// restore the original marker if no update
           		updateMarkerFlag(originalFlag);
           		finish();
            }
        });
        alertDialog.show();
    }
    
    private void updateFlag(int flag)
    {
	    // The widgets are read before the database opens, so the write reflects what is on screen,
	    // not the loaded fields.
	    String name = flagName.getText().toString();
	    String nickname = flagNickname.getText().toString();
	    boolean display = flagDisplay.isChecked();
		// Any failure of the write is ignored, and the form is still reloaded from whatever the
		// database holds.
		try
		{
			dataBase.open();
			dataBase.updateFlag(mRowId, name, nickname, display, flag);
			dataBase.close();			
		}
		catch (Exception e) 
		{
		} 
		// Reloading refreshes mName, mNickname, mDisplay, mIcon and hmMarkers from the row just
		// written. originalFlag is kept unless it is 0.
		populateFields();	
    }
    
    /**
     * Puts back the name, nickname and display as first loaded, with this image.
     */
    private void updateMarkerFlag(int flag)
    {
		try
		{
			dataBase.open();
			// With the first-loaded name, nickname and display and flag set to originalFlag, the
			// row returns to its state at the first load.
			dataBase.updateFlag(mRowId, originalName, originalNickname, originalDisplay, flag);
			dataBase.close();			
		}
		catch (Exception e) 
		{
		} 
		populateFields();	
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
        	// With unsaved changes and mSave set, back shows the confirm dialog and consumes the
        	// key only below API 16. On newer versions it falls through to the default back
        	// handling.
        	if (saveFlag() == true && mSave == true) 
        	{
        		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        		{
	                if (keyCode == KeyEvent.KEYCODE_BACK)
	                {
	                	this.confirmUpdateMarker(); 
	                	return true;
	                }
	                else
	                	finish();
        		}
        	}
        	else
           	{
               	// Without changes, or before Confirm was used, the activity just finishes and the
               	// key is consumed.
               	finish();
               	return true;
           	}
     	}
         
        // Reached for other keys and for the newer-version path above.
        return super.onKeyDown(keyCode, event);
    }

}
