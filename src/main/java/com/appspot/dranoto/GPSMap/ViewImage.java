/*
 * Shows a single image full screen, from one of three sources chosen by the launching intent's
 * extras. With a file path on Android newer than 2.1, it opens a zoomable dialog. With a path on
 * older versions, it decodes the file scaled to the screen. Otherwise it loads a flag's icon blob
 * from the database. A tap on the image, Back, or the dialog's done callback each finish the
 * activity.
 */
package com.appspot.dranoto.GPSMap;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.appspot.dranoto.utils.BitmapUtils;
import com.dranoto.touchimage.TouchImageViewDialog;

import java.io.File;

public class ViewImage extends Activity {
	private DataBase dataBase;
	private static final int COL_IMAGE = 1;

	private boolean DEBUG = true;
	ImageView iv = null;
	Bitmap image = null;
	String pathName = "";
	Uri pathUri = null;
	
	Handler mHandler = null;
	
	 private int screenHeight;
	 private int screenWidth;
	 private TouchImageViewDialog myDialog = null;
	
	@Override
	public void startManagingCursor(Cursor c) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			super.startManagingCursor(c);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.view_image);
	    
	    /** Initialize properties */
	    Display display = getWindowManager().getDefaultDisplay();
	    screenWidth = display.getWidth();
	    screenHeight = display.getHeight();
	    
	    // The decode target is the shorter screen side; for example, a 480×800 display gives 480.
	    int IMAGE_DEFAULT_SIZE = (screenHeight < screenWidth) ? screenHeight : screenWidth;
	    
		iv = (ImageView) findViewById(R.id.imageView1);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// extras.getInt returns 0 when the key is absent, so icon is non-null whenever extras
		// exist. The database branch therefore runs for extras that carry no "imageFilePath".
		Integer icon = null;
		
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			try {
				icon = extras.getInt("icon", 0);
				pathName = extras.getString("imageFilePath");
			} catch (Exception e) {
				if (DEBUG) {
					e.printStackTrace();
				}
			}
		}
		
		// Without extras, pathName stays the empty string, which is not null, so one of the path
		// branches runs. ECLAIR_MR1 is API 7, so the dialog is used from API 8 on. In that branch
		// image stays null.
		if (pathName != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			myDialog = new TouchImageViewDialog(this,
				pathName, screenWidth, screenHeight, new OnDoneListener());

			myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			myDialog.show();
		}  else if (pathName != null) {
			File imageFile = new File(pathName);
			image = BitmapUtils.decodeFile(imageFile, IMAGE_DEFAULT_SIZE);
		} else if (icon != null) {
			// Get flag image from database
			Cursor cursor = null;
			try {
				dataBase = new DataBase(this);
				dataBase.open();
				cursor = dataBase.fetchFlagImage(icon.intValue());
				if (cursor.moveToFirst()) {
					Integer id = cursor.getInt(cursor
							.getColumnIndex("icon"));
					// The flag's icon is an images row; its blob is column 1 of that row.
					cursor.close();
					cursor = dataBase.fetchImagesImage(id);
					byte[] blob = cursor.getBlob(ViewImage.COL_IMAGE);
					
					image = BitmapUtils.decodeByteArray(blob, 0, blob.length, IMAGE_DEFAULT_SIZE);
				}
			} catch (Exception e) {
				if (DEBUG) {
					e.printStackTrace();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (dataBase != null) {
					dataBase.close();
					dataBase = null;
				}
			}
		}

		iv.setBackgroundColor(Color.DKGRAY);

		// A null bitmap leaves only the dark gray background behind the dialog, or in place of a
		// failed load.
		iv.setImageBitmap(image);

	}

	@Override
	protected void onDestroy() {
		// The zoom dialog goes with this activity, e.g. when a rotation recreates it.
		if (myDialog != null) {
			myDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// Back finishes the activity. Any other key returns false without calling super, so it is
		// reported as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
	
//  Implementation of the done listener. 
    public class OnDoneListener implements TouchImageViewDialog.DoneListener
    {
	public void onDone() 
	{
		finish();
	}
    }

}
