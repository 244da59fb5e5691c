/*
 * Activity that takes a JPEG from the camera, a file browser, the media gallery or a shared
 * content URI, previews a scaled copy and stores it in the local database, either as an image with
 * a flag and marker or, when EXIF GPS coordinates are found, also as a placemark. Every source
 * ends by setting the path in textFileName and calling viewImage. viewImage re-reads the file
 * through readFile and readFileGPS, decodes it, starts a background ResizeBitmap for the preview
 * and hashes the decoded bitmap with MD5 to reject images already stored. The Import button opens
 * importDialog, whose buttons lead to doItPhoto or doIt. Both store the resizedBitmap and
 * blobString left by the last viewImage run, so a preview must come before any import. State is
 * shared through instance fields and the hmImages and hmMarkers maps on MainMap, and when the
 * activity was started with the import extra a successful import returns the new ids to the caller
 * instead of showing a dialog.
 */
package com.appspot.dranoto.GPSMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.dranoto.utils.BitmapUtils;
import com.appspot.dranoto.utils.FileUtils;
import com.appspot.dranoto.utils.GeoCodeUtils;
import com.dranoto.explorer.Explorer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/*
 *
 * ImageImport
 *
 * Import any EXIF encoded JPEG file and/or import any photo in gallery.
 *
 */
public class ImageImport extends Activity {
	
	/**
	 * Holds the flag id returned by createFlag; in doIt it is then replaced by the placemark id,
	 * and it is passed back as "_id" in result intents.
	 */
	private Long mRowId;
	
	/**
	 * Starts from MainMap.DEBUG, but getPrefs overwrites it with the debug preference, which
	 * defaults to false.
	 */
	private boolean DEBUG = MainMap.DEBUG;
	/**
	 * Static and refreshed in every onResume from whether the launching intent carries the
	 * import_image extra; it decides whether an import ends by returning a result or by showing a
	 * dialog.
	 */
	private static boolean importActivity = false;
	
	/**
	 * Request codes that onActivityResult uses to tell camera, gallery and file browser results
	 * apart.
	 */
	private static final int ACTIVITY_CAMERA = 2;
	private static final int ACTIVITY_GALLERY = 3;
	private static final int PICK_REQUEST_CODE = 0;
	
	boolean hasPlacemark = false;
	
	/**
	 * Sum of every rotation rotateImage has applied, in degrees; unlike mRotation it is not
	 * wrapped, and only clearText resets it.
	 */
	private Integer mDegrees = 0;

	// Set by: readFileGPS
	private Float latitude;
	private Float longitude;
	// Set by: readFile
	private boolean hasGPS = false;

	/**
	 * Hidden field that acts as the current path; readFile copies its text back into fileName, so
	 * every source sets its text before calling viewImage.
	 */
	private EditText textFileName;
	private TextView textImageLat;
	private TextView textImageLong;
	private TextView textImageDateTime;
	private TextView textAddress;

	private ImageView previewImage;

	/**
	 * Bound to the main looper so updatePreview runs on the UI thread, where viewImage touches
	 * views.
	 */
	private Handler mHandler;

	/**
	 * ISO form of the EXIF date, built in doIt and stored as the placemark timestamp.
	 */
	private String datetime = "";
	/**
	 * Scaled preview produced by ResizeBitmap and replaced by each rotateImage call; this bitmap,
	 * with its zoom and rotation, is what both import paths store and what the result dialogs show
	 * as their icon.
	 */
	private Bitmap resizedBitmap = null;
	/**
	 * Full bitmap decoded by viewImage; it is the source for scaling and for the MD5 key, and
	 * onPause recycles it.
	 */
	private Bitmap importBitmap = null;
	/**
	 * Text form of the MD5 digest of importBitmap; viewImage uses it to count matching stored
	 * images, and the import methods store it with the new image row.
	 */
	private String blobString = "";
	/**
	 * Upper limit of the size seek bar, in pixels for the longest side of the preview.
	 */
	private int maxImageSize = 200;
	/**
	 * Net user rotation in degrees, kept between -270 and 270 by the button handlers and
	 * re-applied after each resize, since resizing starts again from the unrotated importBitmap.
	 */
	private Integer mRotation = 0;
	/**
	 * Current image path; getPrefs replaces the default with the last saved name, and camera,
	 * browser, gallery and share flows each overwrite it.
	 */
	private String fileName = "/";
	private Button buttonImport;

	/**
	 * Static base context captured in onCreate; the camera branch of onActivityResult uses it for
	 * its toasts.
	 */
	private static Context mContext;

	private DataBase dataBase;

	/**
	 * Outcome of the last import; the import methods set it and the result dialogs read it.
	 */
	private boolean success = false;
	/**
	 * File for the current path; readFile and the camera click set it, and the gallery branch sets
	 * it to the JPEG copy it writes.
	 */
	private File file;
	String lines = null;

	/**
	 * Result of the last readFile or viewImage check; the import methods bail out of storing when
	 * it is false.
	 */
	private boolean fileFound = false;

	/**
	 * Placemark id from the last successful doIt; savePlacemarkIdPref writes it to preferences.
	 */
	private Long mPlacemarkId = 0L;
	/**
	 * Row id returned by createImages; only a positive value leads to a flag, a marker and a
	 * success.
	 */
	private Long mImageId = 1L;
	@SuppressWarnings("unused")
	private Integer mMarkerId = 1;

	/**
	 * Its progress is the target longest side, in pixels, that viewImage scales the preview to.
	 */
	private SeekBar skZoomBar;

	private Button buttonGallery;

	private Button buttonBrowse;
	private InputMethodManager imm;
	private LinearLayout layoutAddress;
	private LinearLayout layoutImageDateTime;

	private LinearLayout layoutImageLat;
	private LinearLayout layoutImageLong;
	private LinearLayout layoutFilename;
	private LinearLayout layoutImage;

	private LinearLayout layoutButtonImport;

	private LinearLayout layoutResize;

	private LinearLayout layoutSource;

	ImageButton buttonRotL;
	ImageButton buttonRotR;

	// Default values: some overridden by getPrefs
	private int IMAGE_DEFAULT_SIZE = 50;
	private int IMAGE_MAX_SIZE = 200;

	/**
	 * Loaded from preferences in getPrefs.
	 */
	private int FLAG_DEFAULT = 5;
	private int mFormat = 1;
	/**
	 * Default folder under external storage; it is read from and written back to preferences
	 * unchanged.
	 */
	private String prefImageFile = Environment.getExternalStorageDirectory().getPath() + "/gpsmap/";
	private Uri outputFileUri;
	/**
	 * Null until getPrefs reads the path_out preference.
	 */
	private String prefDir;

	/**
	 * Preload user prefs
	 */
	private void getPrefs() {

		// Each key falls back to the field's current value, so a second call (as in the camera
		// result) changes only values that were saved. It also reloads fileName written by
		// setPrefs.
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		DEBUG = mPrefs.getBoolean(getString(R.string.debug), false);
		FLAG_DEFAULT = mPrefs.getInt(getString(R.string.flag_default), FLAG_DEFAULT);
		prefImageFile = mPrefs.getString(getString(R.string.file_image_pref), prefImageFile);
		prefDir = mPrefs.getString(getString(R.string.path_out), prefDir);
		fileName = mPrefs.getString(getString(R.string.file_image_name), fileName);

		IMAGE_MAX_SIZE = mPrefs.getInt(getString(R.string.image_max_size), IMAGE_MAX_SIZE);

	}

	/**
	 * Update user prefs for next session
	 */
	private void setPrefs() {

		// commit writes synchronously. The camera result reloads fileName from here, so the path
		// chosen in the camera click still holds if the activity instance changed while the camera
		// ran.
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = mPrefs.edit();

		editor.putString(getString(R.string.filter_path), "img");
		editor.putString(getString(R.string.file_image_pref), prefImageFile);
		editor.putString(getString(R.string.file_image_name), fileName);
		editor.putInt(getString(R.string.image_max_size), IMAGE_MAX_SIZE);
		editor.commit();

	}

	/**
	 * Set placemark_id
	 */
	private void savePlacemarkIdPref() {

		// Stores select as 3 together with the new placemark id, as two preference entries.
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor edit = mPrefs.edit();
		edit.putInt(getString(R.string.select), 3);
		edit.putLong(getString(R.string.placemark_id), mPlacemarkId);
		edit.commit();

	}

	/**
	 * Hide soft keyboard
	 */
	private void hideSoftKeyboard() {

		// isAcceptingText stands in for the keyboard state; the keyboard is hidden only when it
		// reports true.
		boolean keyboardUp = this.getKeyboardState();
		if (keyboardUp) {
			imm.hideSoftInputFromWindow(textFileName.getWindowToken(), 0);
		}

	}

	/**
	 * get Keyboard state
	 * @return true or false
	 */
	private boolean getKeyboardState() {
		return imm.isAcceptingText();
	}

	@Override
	public void onWindowFocusChanged(boolean b) {
		// Each time the window regains focus, for example after returning from ViewImage, the
		// keyboard is hidden again.
		if (b) {
			this.hideSoftKeyboard();
		}
	}

	/**
	 * Test if a particular intent is available
	 * @return true or false
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		// Asks the package manager which activities match the bare action with MATCH_DEFAULT_ONLY;
		// true when at least one resolves.
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Select a file
	 */
	public void selectFile() {

		// Opens the Explorer browser on the last path with the img filter and directories not
		// accepted; the chosen path comes back as FILE_PATH under PICK_REQUEST_CODE.
		Intent intent = new Intent(this, Explorer.class);
		intent.putExtra("DIRECTORY_OK", false);
		intent.putExtra("FILE_FILTER", "img");
		intent.putExtra("FILE_PATH", fileName);
		startActivityForResult(intent, PICK_REQUEST_CODE);

	}

	/**
	 * Auto lookup address for photo only if latitude /longitude present.
	 */
	private String reverseGeo() {

		// A null latitude or longitude throws while unboxing; the catch turns that into an empty
		// address, so only images with a GPS fix reach the geocoder.
		Double klat = 0.0;
		Double klong = 0.0;

		try {
			klat = Double.valueOf(latitude.floatValue()).doubleValue();
			klong = Double.valueOf(longitude.floatValue()).doubleValue();
		} catch (Exception e1) {
			if (DEBUG) e1.printStackTrace();
			return "";
		}

		return GeoCodeUtils.getAddress(this,klat,klong);

	}

	/**
	 * get file Uri to support import from media store
	 * @return filePath
	 */
	public String getRealPathFromURI(Uri contentUri) {
		// Reads the media DATA column of the first row for the content URI; if the column value is
		// null the method returns null, and the gallery branch then copies the image instead.
		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Handle camera, file select, gallery import requests
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Each case clears the source buttons with toggleLayouts(false), sets the path and calls
		// viewImage.
		switch (requestCode) {

		case PICK_REQUEST_CODE:
			
			if ( requestCode == PICK_REQUEST_CODE ) {
				
				if (resultCode == RESULT_OK) {

					// image file selected from browser
					this.toggleLayouts(false);

					if (intent.hasExtra("FILE_PATH")) {
						fileName = intent.getStringExtra("FILE_PATH");
					}

				}
				
				// Nothing happens on cancel. A directory clears the name instead of being previewed.
				if (resultCode != RESULT_OK) break;
				File test = new File(fileName);

				// A directory empties fileName and nothing is previewed, but the preview layout
				// stays visible.
				if (test.isDirectory()){
					
					fileName = "";
					
				} else {

					// set image file names for target file
					textFileName.setText(fileName);
	
					// verify we have an image file (view test)
					Intent viewIntent = new Intent(this, ViewImage.class);
					// ViewImage shows the full picture while this activity swaps in the
					// placeholder and runs viewImage, which reads the path set into textFileName
					// above.
					viewIntent.putExtra("imageFilePath", fileName);
					startActivity(viewIntent);
	
					previewImage.setImageDrawable(getResources().getDrawable(R.drawable.preview_image));
					viewImage();
					
				}

			}
			break;

		case ACTIVITY_CAMERA:

			// A cancelled capture only shows a toast; the source layout stays as it was.
			if (requestCode == ACTIVITY_CAMERA && resultCode == RESULT_CANCELED) {

				Toast.makeText(mContext, getString(R.string.image_capture_cancelled), Toast.LENGTH_LONG).show();

			} else if (requestCode == ACTIVITY_CAMERA && resultCode == RESULT_OK) {

				this.toggleLayouts(false);

				// camera image file interface
				try {

					// getPrefs reloads fileName saved in the camera click. getBitmap's result is
					// not kept; a failure only prints its stack trace and the flow continues.
					getPrefs();
					outputFileUri = Uri.parse("file://" + fileName);
					android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(), outputFileUri);

				} catch (Exception e) {

					e.printStackTrace();

				}

				// outputFileUri is rebuilt just above from fileName, so the else branch is the one
				// that normally runs.
				if (outputFileUri == null) {

					Toast.makeText(mContext, getString(R.string.image_unavailable), Toast.LENGTH_LONG).show();

				} else {

					String filePath = outputFileUri.getPath();

					// set dimensions and options
					previewImage.setImageBitmap(BitmapUtils.decodeFile(new File(filePath), IMAGE_DEFAULT_SIZE));

					// set image file names for target file
					textFileName.setText(filePath);

					// verify we have an image file (view test)
					Intent viewIntent = new Intent(this, ViewImage.class);
					viewIntent.putExtra("imageFilePath", filePath);
					startActivity(viewIntent);

					previewImage.setImageDrawable(getResources().getDrawable(R.drawable.preview_image));
					viewImage();

				}

			}
			break;

		case ACTIVITY_GALLERY:

			// A cancelled gallery pick does nothing.
			if (resultCode == RESULT_OK) {

				this.toggleLayouts(false);

				Uri _uri = null;
				try {
					_uri = intent.getData();
					// A result without data returns with the preview layout already shown and
					// nothing loaded.
					if (_uri == null) return;
				} catch (Exception e){
					e.printStackTrace();
					toggleLayouts(true);
					return;
				}

				String imageFilePath = "";

				try {
					// An exception here leaves the path empty, which sends control to the
					// stream-copy branch below.
					imageFilePath = getRealPathFromURI(_uri); // get the real path of the selected file
				} catch (Exception e) {
					if(DEBUG)e.printStackTrace();
				}
				
				if (imageFilePath != null && !imageFilePath.equals("")){
						
					// The result intent is reused to launch ViewImage, carrying the resolved path.
					intent.setClass(getBaseContext(), ViewImage.class);
					intent.putExtra("imageFilePath", imageFilePath);

					textFileName.setText(imageFilePath);

					startActivity(intent);
					
				} else {
									    
				    // No file path: the image is read through the content resolver, decoded and
				    // written as a JPEG at quality 85 in the home folder, named from
				    // DataBase.dateString(), so the rest of the flow has a real file.
				    InputStream is = null;
					
				    try {
				        is = getContentResolver().openInputStream(_uri);   
				    } catch (FileNotFoundException e) {                    
				        e.printStackTrace();
				    }

				    // When the stream cannot be opened the branch returns with nothing previewed.
				    if (is == null) return;

			        Bitmap bitmap = BitmapFactory.decodeStream(is);
			        try {
						is.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					} 
			        if (bitmap != null){
			        	
			        	FileUtils.makeHomeDir();
			        	
						file = new File(FileUtils.getHome() + DataBase.dateString() + ".jpg");

				        FileOutputStream fOut;
						try {
							
							fOut = new FileOutputStream(file);
							
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							return;
						}
						

						bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);

				        try {
							fOut.flush();		    		        	
				        	fOut.close();
						} catch (IOException e) {
							e.printStackTrace();
							return;
						}

			        }

				    // file holds the copy written above, or an earlier value if decoding failed;
				    // only when it is null is the raw URI used as the name and handed to the
				    // system viewer.
				    if (file != null){
				    	
				    	
						imageFilePath = file.getAbsolutePath();
										
						intent.setClass(getBaseContext(), ViewImage.class);
						intent.putExtra("imageFilePath", imageFilePath);
	
						textFileName.setText(imageFilePath);
	
						startActivity(intent);

				    } else {
				    	
					    textFileName.setText(_uri.toString());
					    startActivity(new Intent(Intent.ACTION_VIEW, _uri));    
					    
				    }
					
				}
				
				// Every gallery path that gets this far ends in viewImage, which reads the path
				// back from textFileName.
				previewImage.setImageDrawable(getResources().getDrawable(R.drawable.preview_image));
				viewImage();

			}
			break;

		}

	}
	
	/**
	 * Toggle image filename fields
	 */
	private void toggleFields(boolean state ) {
		
		// Shows or hides the latitude, longitude, date and address rows together; readFileGPS
		// shows them, and clearText hides them.
		if (state) {
			
			layoutImageLat.setVisibility(View.VISIBLE);
			layoutImageLong.setVisibility(View.VISIBLE);
			layoutImageDateTime.setVisibility(View.VISIBLE);
			layoutAddress.setVisibility(View.VISIBLE);		
			
		} else {
			
			layoutImageLat.setVisibility(View.GONE);
			layoutImageLong.setVisibility(View.GONE);
			layoutImageDateTime.setVisibility(View.GONE);
			layoutAddress.setVisibility(View.GONE);			
			
		}
		
	}
	
	/**
	 * Toggle between source and image view layouts
	 */
	private void toggleLayouts(boolean starting) {
		
		// true shows only the source buttons; false hides them and shows the size bar, preview and
		// Import button.
		if (starting) {
			
			layoutSource.setVisibility(View.VISIBLE);
			layoutResize.setVisibility(View.GONE);
			layoutImage.setVisibility(View.GONE);
			layoutButtonImport.setVisibility(View.GONE);
			
		} else {
			
			layoutSource.setVisibility(View.GONE);
			layoutResize.setVisibility(View.VISIBLE);
			layoutImage.setVisibility(View.VISIBLE);
			layoutButtonImport.setVisibility(View.VISIBLE);
			
		}
		
	}

	/**
	 * Create activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.images_activity);
				
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Keeps the soft keyboard closed when the screen opens, even though textFileName is an
		// EditText.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	

		// Prefs load before the views are bound, so textFileName starts with the last saved file
		// name.
		this.getPrefs();
        
		mHandler = new Handler(Looper.getMainLooper());
		
        textFileName = (EditText)findViewById(R.id.filename);
        textFileName.setVisibility(View.GONE); // use text view instead
        textFileName.setText(this.fileName);

        textImageLat = (TextView)findViewById(R.id.image_lat);
        textImageLong = (TextView)findViewById(R.id.image_long);
        textImageDateTime = (TextView)findViewById(R.id.image_date_time);
        textAddress = (TextView)findViewById(R.id.image_address);
        
        this.layoutSource = (LinearLayout) findViewById(R.id.layout_source);
        
        this.layoutImageLat = (LinearLayout) findViewById(R.id.layout_lat);
        this.layoutImageLong = (LinearLayout) findViewById(R.id.layout_long);
        this.layoutImageDateTime = (LinearLayout) findViewById(R.id.layout_date_time);
        this.layoutAddress = (LinearLayout) findViewById(R.id.layout_address);
        
        this.layoutFilename = (LinearLayout) findViewById(R.id.layout_filename);
        this.layoutFilename.setVisibility(View.GONE);
        this.layoutResize = (LinearLayout) findViewById(R.id.layout_resize);
        this.layoutImage = (LinearLayout) findViewById(R.id.layout_image);
        this.layoutButtonImport = (LinearLayout) findViewById(R.id.layout_button_import);
        
        // The screen opens on the source buttons with the GPS rows hidden.
        this.toggleLayouts(true);
        this.toggleFields(false);
        
        buttonBrowse = (Button)findViewById(R.id.browse);
        
        buttonRotL = (ImageButton) findViewById(R.id.rotLeft);
        buttonRotL.setImageDrawable(getResources().getDrawable(R.drawable.rotate_left));
        buttonRotR = (ImageButton) findViewById(R.id.rotRight);
        buttonRotR.setImageDrawable(getResources().getDrawable(R.drawable.rotate_right));
        // Rotation stays disabled until viewImage has a decoded image to scale.
        buttonRotL.setEnabled(false);
        buttonRotR.setEnabled(false);          
        
        buttonGallery = (Button)findViewById(R.id.gallery);
        buttonImport = (Button)findViewById(R.id.bImport);
                    
        this.dataBase = new DataBase(this);
                
        mContext = getBaseContext();

        Button buttonCamera = (Button)findViewById(R.id.camera);
        buttonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    
            	// Clears the previous image, creates the home folder and names the capture from
            	// DataBase.dateString(). setPrefs saves that name, and the file URI goes to the
            	// camera as EXTRA_OUTPUT.
            	ImageImport.this.clearText();
            	
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    
                // auto-name image output file
                FileUtils.makeHomeDir();
	    		File root = new File(FileUtils.getHome());
	    		
	    		file = new File(root, DataBase.dateString() + ".jpg");
	    		
	    		fileName = file.getAbsolutePath();
	    		
	    		ImageImport.this.setPrefs();
            
	    		outputFileUri = Uri.parse("file://" + fileName);
	    		
	    		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    	        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                
                startActivityForResult(intent, ACTIVITY_CAMERA);
    
            }
    
        });
        
        buttonBrowse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ImageImport.this.clearText();
                ImageImport.this.selectFile();
    
            }
    
        });
                
        buttonGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    
            	ImageImport.this.clearText();
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                ImageImport.this.startActivityForResult(intent, ACTIVITY_GALLERY );
    
            }
    
        });

        // The bar runs from 0 to maxImageSize and starts at IMAGE_DEFAULT_SIZE, so the first
        // preview targets 50 px.
        this.skZoomBar = (SeekBar)findViewById(R.id.image_size_bar);
        
        skZoomBar.setOnSeekBarChangeListener(skZoomBarOnSeekBarChangeListener);
        skZoomBar.setMax(this.maxImageSize);
        skZoomBar.setProgress(this.IMAGE_DEFAULT_SIZE);

		previewImage = (ImageView)findViewById(R.id.preview_image);    	
					    
        buttonRotL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	// counterclockwise
            	mRotation = mRotation - 90;
            	if (mRotation == -360){
            		mRotation = 0;
            	}
            	ImageImport.this.rotateImage(-90);

            }
            
        });
        
        buttonRotR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	// clockwise
            	mRotation = mRotation + 90;
            	if (mRotation == 360){
            		mRotation = 0;
            	}
            	ImageImport.this.rotateImage(90);

            }
            
        });
        
        buttonImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	
            	// Only a dialog opens here; the actual storing happens in doItPhoto or doIt,
            	// chosen from its buttons.
            	importDialog();

            }
            
        });
        
        // Import stays disabled until viewImage finds a readable, non-duplicate image.
        buttonImport.setEnabled(false);

	}
	
	/*
	 * Show import dialog
	 */
	private void importDialog(){
		
		// The positive button always imports the photo alone; the negative button imports it as a
		// placemark when hasGPS is set, and cancels otherwise.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle(getString(R.string.import_image));
		dialog.setPositiveButton(getString(R.string.import_image),new DialogInterface.OnClickListener() {
		   @Override
		   public void onClick(DialogInterface dialog, int which) {
			   doItPhoto();
		   }
		});
		
		if (this.hasGPS){
			
			dialog.setMessage(getString(R.string.import_image_placemark_message));
			dialog.setNegativeButton(getString(R.string.import_image_placemark),new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {
				   doIt();
			   }
			});
			
		} else {
			
			dialog.setMessage(getString(R.string.import_image_message));
			dialog.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
				   @Override
				   public void onClick(DialogInterface dialog, int which) {
					   return;
				   }
			});
			
		}
		
		dialog.show();
				
	}

    /**
     * Check Intent for calling Activity
     */
    @Override
    protected void onResume() {

        // importActivity is recomputed on every resume from the launching intent's extras, not
        // just on creation.
        super.onResume();

    	Intent intent = getIntent();

    	if (intent.hasExtra(getString(R.string.import_image))) {
    		importActivity = true;
    	} else {
    		importActivity = false;
    	}

        // check for any external intent
        if (Intent.ACTION_SEND.equals(intent.getAction())) {

            Bundle extras = intent.getExtras();

            if (extras != null) {
               if (extras.containsKey(Intent.EXTRA_STREAM)) {

                    Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);

                    if (uri != null) {

                        String scheme = uri.getScheme();

                        // Only content URIs are resolved to a file path through the media DATA
                        // column. Other schemes leave fileName unchanged. The share is taken
                        // once: its action is cleared, so later picks are not reset to it.
                        if (scheme != null && scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                            ContentResolver resolver = getContentResolver();
                            // The whole row is queried and only the media DATA column of its first
                            // row is used as the path.
                            Cursor c = resolver.query(uri, null, null, null, null);
                            c.moveToFirst();
                            fileName = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                            textFileName.setText(fileName);
                            intent.setAction(null);
                            toggleLayouts(false);
                            viewImage();
                        }

                	}

                }

            }

        }

    }
    
    /**
     * truncate string length
     */
    private String shortName(String name){

    	// Keeps the first 12 characters: "holiday_photo_1.jpg" becomes "holiday_phot", while
    	// shorter names pass through unchanged.
    	if (name.length() >= 12) return name.substring(0,12);

    	return name;

    }

    /**
	 * Convert EXIF GPS separated string to valid decimal degrees format
	 */
	private String hmsDegrees(String degString, String cardinal){

        // Turns the EXIF rational triple "deg/1,min/1,sec/100" into decimal degrees;
        // "51/1,30/1,4500/100" with N gives 51 + 30/60 + 45/3600 = 51.5125. Any parse error,
        // including a null value, fewer than three parts or a null reference, yields "0".
        String[]  input;

	    Double numH;
	    Double denH;
	    String[] inH;

	    Double numM;
	    Double denM;
	    String[] inM;

	    Double numS;
	    Double denS;
	    String[] inS;

	    Double dDegrees;

    	String degrees = "0";

    	try {

	        input = degString.split(",");

	        inH = input[0].split("/");
	        // inH[0] = numerator, inH[1] = denominator
	        numH = Double.valueOf(inH[0]);
	        denH = Double.valueOf(inH[1]);

	        inM = input[1].split("/");
	        numM = Double.valueOf(inM[0]);
	        denM = Double.valueOf(inM[1]);

	        inS = input[2].split("/");
	        numS = Double.valueOf(inS[0]);
	        denS = Double.valueOf(inS[1]);

	        dDegrees = numH / denH + (numM / denM)/60 + (numS / denS)/3600;

	        // south or west become negative
	        if ( (cardinal.startsWith("W") || cardinal.startsWith("S")) &&
	        		Math.abs(dDegrees)== dDegrees){  // only if not already negative
	        	dDegrees = -dDegrees;
	        }

	        degrees = String.valueOf(dDegrees);

    	} catch (Exception e) {
    		degrees = "0";
    	}

		return degrees;

	}

	/**
	 * Convert EXIF DateTime string to locale format
	 */
	private String parseEXIFDate(String dt){

		// Splits "year:month:day time" on the space and the colons and rebuilds it as
		// "month/day/year time"; a null or differently shaped string throws, which readFileGPS
		// catches.
		String[]  tou;
		String[]  yr;
		yr = dt.split(" ");

		tou = yr[0].split(":");
		return tou[1] + "/" + tou[2] + "/" + tou[0] + " " + yr[1];

	}

	/**
	 * Read Exif image file
	 */
	private boolean readFileGPS() {

		// The date is read first, so an image without a DateTime tag throws before its coordinates
		// are read and counts as having no GPS.
		boolean gotLatLong = true;

	    ExifInterface exifReader;

        try {
        	exifReader = new ExifInterface(fileName);

    		textImageDateTime.setText(parseEXIFDate(exifReader.getAttribute(ExifInterface.TAG_DATETIME)));

	    	// Get latitude
	    	latitude = Float.parseFloat(hmsDegrees(exifReader.getAttribute(ExifInterface.TAG_GPS_LATITUDE),
	    			exifReader.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)));
	    	// Get longitude
	    	longitude = Float.parseFloat(hmsDegrees(exifReader.getAttribute(ExifInterface.TAG_GPS_LONGITUDE),
	    			exifReader.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)));
        } catch (Exception e) {
        	if (DEBUG)e.printStackTrace();
        	return false;
        }

    	// Both coordinates exactly 0 is what hmsDegrees returns on failure, so that pair is taken
    	// as no fix; one zero coordinate alone is kept.
    	if (latitude == 0f && longitude == 0f){

          latitude = null;
          longitude = null;

          gotLatLong = false;

    	} else {

        	// set values

        	textImageLat.setText(latitude.toString());
        	textImageLong.setText(longitude.toString());

        	gotLatLong = true;

    	}

    	// The address rows are shown and the lookup runs only when the address is empty; clearText
    	// empties it, so each newly picked file gets one lookup, which returns "" when the
    	// coordinates were cleared.
    	if (textAddress.getText().length() == 0) {

    		toggleFields(true);
    		
        	try {

        		exifReader = new ExifInterface(fileName); // just verify

        		textAddress.setText(this.reverseGeo());

        	} catch (Exception e) {

        		if (DEBUG) e.printStackTrace();

        	}

    	}

		return gotLatLong;

	}
	
	/**
	 * reset page, clear out old file info
	 */
	private void clearText(){
		
		// Resets the EXIF fields, rotation and preview. fileName, file and blobString are kept and
		// are overwritten by the next load.
		this.toggleFields(false);
		
		hasPlacemark = false;
		
		// reset any existing values
		hasGPS = false;
		latitude = null;
		longitude = null;
		mRotation = 0;
		mDegrees = 0;
		
		textImageLat.setText("");
		textImageLong.setText("");
		textImageDateTime.setText("");
		textAddress.setText("");
    	textFileName.setText("");
    	
    	buttonRotL.setEnabled(false);
    	buttonRotR.setEnabled(false);

    	previewImage.setImageDrawable(getResources().getDrawable(R.drawable.preview_image));
		

	}

	/**
	 * Read file
	 */
	public boolean readFile() {

   		// The path always comes from textFileName, so a caller that changed fileName without
   		// updating the field would read the old value.
   		fileFound = true;
   		
   		fileName = textFileName.getText().toString();
   		
        // Paths of at least two characters are checked on disk. A missing file does not throw, so
        // fileFound stays true and only the Import enabling and the EXIF read are skipped.
        if (fileName != null && fileName.length() >= 2){

        	try {

        		file = new File(fileName);

        		if (file.exists()){

        			buttonImport.setEnabled(true);

        			hasGPS = readFileGPS();

        		}

        	} catch (Exception e) {

        		lines = null;
        		fileFound = false;
        		if (DEBUG) e.printStackTrace();
        		Toast.makeText(getBaseContext(), getString(R.string.invalid_path), Toast.LENGTH_LONG).show();
        		if (DEBUG) Log.d("ImportPlacemarks", "Could not read file " + e.getMessage());

        	}

        } else {

	    	FileUtils.makeHomeDir();
	    	fileName = FileUtils.getHome(); // base filename off of path
        	// The home path goes into the field's tag only; its text is left as it was.
        	textFileName.setTag(fileName);

        	Toast.makeText(getBaseContext(), getString(R.string.invalid_path), Toast.LENGTH_LONG).show();

        	lines = null;
        	fileFound = false;

        }

        return fileFound;

	}

	/**
	 * Preserve state
	 */
	@Override
    protected void onPause() {

		// Prefs are saved and the large decoded bitmap is released; resizedBitmap is kept because
		// it is what an import stores.
		if (DEBUG) Log.d("ImportPlacemarksGPS", "Activity onPause");

		this.setPrefs();
		
		if (importBitmap != null){
			
			importBitmap.recycle();
			importBitmap = null;
			
		}
	
		super.onPause();
		
    }
	
	/**
	 * Display import results for photos
	 */
	private void finalDialogPhoto() {

		// The title is set twice, so the import_image title is the one shown.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		CharSequence msg = "";

		dialog.setTitle(getString(R.string.import_image_gps));

		if (success) {
			
		   msg = getString(R.string.import_image_success);
		   
		} else {
			
		   msg = getString(R.string.import_image_fail);
		   
		}

		dialog.setTitle(getString(R.string.import_image));

		dialog.setMessage(msg);

		dialog.setIcon(new BitmapDrawable(getResources(),resizedBitmap));

		dialog.setCancelable(false);
		dialog.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {
				   return;
			   }
		 });

		// The page is reset right after show, while the dialog is still open, so the next pick
		// starts clean.
		dialog.show();
		
		// reset page for the next import
		clearText();

	}

	/**
	 * Display import results
	 */
	private void finalDialog() {

		// View and Edit are added only after a GPS import succeeds; Continue is always offered and
		// simply closes the dialog.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		CharSequence msg = "";

		dialog.setTitle(getString(R.string.import_image_gps));

		if (success) {

			msg = getString(R.string.success_image_imported) + " " + fileName;

		} else {

			msg = getString(R.string.failed_image_imported) + " " + fileName;

	    }

		dialog.setMessage(msg);

		dialog.setIcon(new BitmapDrawable(getResources(),resizedBitmap));

		dialog.setCancelable(false);

		if ( success && hasGPS){

			dialog.setPositiveButton( R.string.view, new DialogInterface.OnClickListener() {
				   @Override
				   public void onClick(DialogInterface dialog, int which) {
		               // Returns the launching intent, extended with the placemark id and image
		               // id, as RESULT_OK and finishes.
		               Intent viewIntent = getIntent();
		               viewIntent.putExtra("_id", mRowId);
		               viewIntent.putExtra("imageblob", mImageId);
		               setResult(RESULT_OK, viewIntent);
		               ImageImport.this.finish();
				   }
			});

			dialog.setNeutralButton( R.string.edit, new DialogInterface.OnClickListener() {
				   @Override
				   public void onClick(DialogInterface dialog, int which) {

		               // Opens the new placemark in PlacemarkEdit by its id and closes this
		               // screen.
		               Intent viewIntent = new Intent(getBaseContext(), PlacemarkEdit.class);
		               viewIntent.putExtra("_id", mRowId);
		               startActivity(viewIntent);
					   
		               ImageImport.this.finish();

				   }
			});

		}

		dialog.setNegativeButton( R.string.cont, new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {
				   return;
			   }
		 });

		dialog.show();
		
		// reset page for the next import
		clearText();
		
	}

	/**
	 * Do it, import photos only
	 */
	private void doItPhoto() {

		// The path is re-read and re-checked here, so the stored record matches the file currently
		// named in textFileName.
		success = false;
		fileFound = readFile();

		if (fileFound) {

			try {

	     		String name = file.getName();

	    		try {
	    			
	    			dataBase.open();
	    			// Stores the scaled and rotated preview bytes, not the original file, keyed by
	    			// the MD5 blobString from viewImage.
	    			mImageId = dataBase.createImages(BitmapUtils.getBitmapAsByteArray(resizedBitmap), blobString, name, fileName);

	    			// An image, flag and marker are kept only when the image row id is positive,
	    			// and success is set only on that path.
	    			if (mImageId > 0) {

	    				// New entries also go into MainMap's in-memory image and marker maps,
	    				// keyed by image id and flag id.
	    				MainMap.hmImages.put(mImageId.intValue(), new BitmapDrawable(getResources(), resizedBitmap));

	    				// set marker_id for non-gps images
	    				mRowId = dataBase.createFlag(FileUtils.fileBaseName(shortName(name)), name, true, mImageId.intValue());

	    				Marker newMarker = new Marker(mRowId.intValue(), true, mImageId.intValue());

	    				MainMap.hmMarkers.put(mRowId.intValue(), newMarker);

	    				success = true;
	    				
	    			}

		        	// Closed here and again in finally, so the database is closed on every path.
		        	dataBase.close();

	    		} catch (Exception e) {

		        	if (DEBUG)e.printStackTrace();
		        	success = false;

		        } finally {

		        	if (dataBase != null ){
		        		dataBase.close();
		        	}

		        }

			} catch (Exception e) {

	        	if (DEBUG)e.printStackTrace();
	        	success = false;
	        	return;

			}
			

			previewImage.setImageDrawable(getResources().getDrawable(R.drawable.preview_image));

		}
		
		// When started for import, only a success finishes with the ids; a failure stays on the
		// screen without a dialog.
		if (importActivity){
			
			Intent i = new Intent();
			
			if (success){

				i.putExtra("_id",mRowId);
				i.putExtra("imageblob", mImageId);
				setResult(RESULT_OK, i);
				ImageImport.this.finish();
				
			}
			
		} else {

			finalDialogPhoto();
			
		}
		
	}

	/**
	 * Do It!
	 * Intiate EXIF extraction and write photo to DB.
	 *
	 */
	private void doIt() {

		// Same steps as doItPhoto, then adds a placemark linked to the new flag; success needs
		// positive ids for the image, the flag and the placemark.
		success = false;
		fileFound = readFile();

		if (fileFound){

			try {

	     		String name = file.getName();

	    		try {
	    			
    				dataBase.open();
	    			mImageId = dataBase.createImages(BitmapUtils.getBitmapAsByteArray(resizedBitmap), blobString, name, fileName);

	    			if (mImageId > 0) {

	    				MainMap.hmImages.put(mImageId.intValue(), new BitmapDrawable(getResources(), resizedBitmap));

	    				// set marker_id for non-gps images
	    				mRowId = dataBase.createFlag(FileUtils.fileBaseName(shortName(name)), name, true, mImageId.intValue());

	    				Marker newMarker = new Marker(mRowId.intValue(), true, mImageId.intValue());
	    				MainMap.hmMarkers.put(mRowId.intValue(), newMarker);

	    				// Converts the displayed "month/day/year time" text from parseEXIFDate
	    				// into the ISO timestamp stored on the placemark.
	    				datetime = DataBase.isoFormatDate(textImageDateTime.getText().toString());

	        			if (mRowId > 0) {
	        				
	        				// Coordinates are stored as the displayed text, longitude before
	        				// latitude, with altitude fixed at "0"; the returned placemark id
	        				// replaces the flag id in mRowId.
	        				mRowId = dataBase.createPlacemark(
	        						FileUtils.fileBaseName(shortName(name)), //name
	    	 						textAddress.getText().toString(), //description
	    	 						textImageLong.getText().toString(),//longitude e.g. 2.989797876
	    	 						textImageLat.getText().toString(), //latitude e.g. 34.3412332
	    	 						"0", // altitude (m)
	    	 						mRowId.intValue(), //flag_id
	    	 						datetime //timestamp
	    	 						);
		        			
	        				if (mRowId > 0) {
		        				
		        				success = true;
		            			mPlacemarkId = mRowId;
		
		            			// update preference
		            			this.savePlacemarkIdPref();
		            			
	        				}
	        				
	        			}
	        			
	    			}  else {
	    				
	    				
	    				// When the image row was not created, only the preview is reset; success
	    				// stays false.
	    				previewImage.setImageDrawable(getResources().getDrawable(R.drawable.preview_image));
	    				
	    			}

	    		} catch (Exception e) {

		        	if (DEBUG)e.printStackTrace();
		        	success = false;

		        } finally {

		        	if (dataBase != null ){
		        		dataBase.close();
		        	}

		        }

			} catch (Exception e) {

	        	if (DEBUG)e.printStackTrace();
	        	success = false;
	        	return;

			}
			
			previewImage.setImageDrawable(getResources().getDrawable(R.drawable.preview_image));

		}
		
		// Like doItPhoto: a successful import started by another activity returns both ids and
		// finishes, otherwise finalDialog reports the result.
		if(importActivity){
			
			Intent i = new Intent();
			if(success){

				i.putExtra("_id",mRowId);
				i.putExtra("imageblob", mImageId);
				setResult(RESULT_OK, i);
				ImageImport.this.finish();
				
			}
			
		} else {

			finalDialog();
			
		}
		
	}
	
	/**
	 *  Zoom and render image
	 *
	 */
	private void viewImage(){

		// Runs on every source pick and every seek bar change, so each one re-reads the file, its
		// EXIF data and the duplicate check.
		this.fileFound = readFile();

		if (this.fileFound) {
			
			// convert exif JPEG to bitmap
			try {
				
				// A null decode disables rotation and Import and reports through finalDialog.
				this.importBitmap = BitmapUtils.decodeFile(file,IMAGE_DEFAULT_SIZE);
				if ( this.importBitmap == null ){
					
					this.fileFound = false;

					buttonRotL.setEnabled(false);
					buttonRotR.setEnabled(false);
					buttonImport.setEnabled(false);
					
					
					finalDialog();
					return;		
				}
				

			} catch (Exception e) {
				
				if (DEBUG) e.printStackTrace();

				buttonRotL.setEnabled(false);
				buttonRotR.setEnabled(false);
				buttonImport.setEnabled(false);

						
				finalDialog();
				return;		

			}

			Float width = null;
			Float height = null;

			try {

				width = (float) this.importBitmap.getWidth();
				height = (float) this.importBitmap.getHeight();

			} catch(Exception e){
				if(DEBUG)e.printStackTrace();
			}

			if( width != null && height != null){

				// target size we want for the photo
				float MAX = IMAGE_DEFAULT_SIZE;
				try{
					MAX = skZoomBar.getProgress();
				} catch(Exception e){
					if(DEBUG)e.printStackTrace();
				}

				// compute ratio's, existing to target px size

				float zoomWidthFactor = (width/MAX);
				float zoomHeightFactor = (height/MAX);

				// compute max ratio

				int zoomWidth = 0;
				int zoomHeight = 0;

				// Both sides are divided by the larger factor so the longest side lands on MAX.
				// For 800x600 with MAX 200 the factors are 4 and 3, giving 200x150; for 600x800
				// the else branch gives 150x200.
				if (zoomWidthFactor > zoomHeightFactor) {

					// width exist bigger
					zoomWidth = (int) (width / zoomWidthFactor);
					zoomHeight = (int) (height / zoomWidthFactor);

				} else { // width exist smaller

					zoomWidth = (int) (width / zoomHeightFactor);
					zoomHeight = (int) (height / zoomHeightFactor);
				}

				MessageDigest md = null;

				// resize in background
				try {

	            	// resize on first access
	            	ResizeBitmap rb = new ResizeBitmap();

	            	rb.zoomWidth = zoomWidth;
	            	rb.zoomHeight = zoomHeight;
	            	rb.execute();

	            	buttonRotL.setEnabled(true);
	            	buttonRotR.setEnabled(true);

				} catch (Exception e) {

					if (DEBUG)e.printStackTrace();

					previewImage.setImageDrawable(getResources().getDrawable(R.drawable.preview_image));
	            	buttonRotL.setEnabled(false);
	            	buttonRotR.setEnabled(false);
					success = false;
					finalDialog();
					return;

				}

				// create md5 hash key of the decoded bitmap
				try {
					// The hash is taken from importBitmap before scaling and rotation, so zoom and
					// rotate settings do not change the duplicate key.
					md = MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException e) {

					if(DEBUG)e.printStackTrace();

				}

				md.update(BitmapUtils.getBitmapAsByteArray(importBitmap));
				byte[] digest = md.digest();

				// import form MD5 hash byte array
				blobString = BitmapUtils.toBlobString(digest);

				// verify duplicate record using blobString (md5)
				int count = 0;

				// An SQLException leaves count at 0, so the image is then treated as new.
				try {

					this.dataBase.open();
					count = this.dataBase.countImagesBlob(blobString);

				} catch (SQLException e) {

					if (DEBUG) e.printStackTrace();

				} finally {

					dataBase.close();

				}

				// A match on the MD5 key disables rotation and Import, and a toast reports the
				// duplicate.
				if (count > 0 ) {

	            	Toast.makeText(getBaseContext(), getString(R.string.duplicate_image_toast), Toast.LENGTH_LONG).show();

					buttonRotL.setEnabled(false);
					buttonRotR.setEnabled(false);
					buttonImport.setEnabled(false);

				} else {

					buttonRotL.setEnabled(true);
					buttonRotR.setEnabled(true);
					buttonImport.setEnabled(true);

				}

			} else {

				buttonRotL.setEnabled(false);
				buttonRotR.setEnabled(false);
				buttonImport.setEnabled(false);

				finalDialog();

			}

		} else {

			buttonRotL.setEnabled(false);
			buttonRotR.setEnabled(false);
			buttonImport.setEnabled(false);

			finalDialog();

		}

	}

	/**
	 * Rotate image by setting bitmap rotation
	 *
	 */
	private void rotateImage(Integer degrees) {

		// Works on resizedBitmap and replaces it with a rotated copy; a 90-degree turn of a
		// 200x150 preview gives 150x200. With no preview yet, nothing happens.
		Bitmap bmp = resizedBitmap;

		if (bmp != null) {

			Animation aniRotate;

			// Negative degrees play the left animation, any other value the right one.
			if (degrees < 0){

				aniRotate = AnimationUtils.loadAnimation(this, R.anim.rotate_left);

			} else {

				aniRotate = AnimationUtils.loadAnimation(this, R.anim.rotate_right);

			}

			previewImage.setAnimation(aniRotate);

		    int w = bmp.getWidth();
		    int h = bmp.getHeight();

		    Matrix mtx = new Matrix();
		    mtx.postRotate(degrees);

		    // Rotating Bitmap
		    resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, w, h, mtx, true);

			previewImage.setImageBitmap(resizedBitmap);
			previewImage.invalidate();

			// Only mDegrees is updated here; the button handlers keep mRotation, which
			// ResizeBitmap re-applies.
			mDegrees = mDegrees + degrees;

		}

	}

	/**
	 * Resize the photo async task
	 *
	 */
	private class ResizeBitmap extends AsyncTask<Void, Void, Void>{

		/**
		 * Target size set by viewImage before execute; the task reads both fields in the
		 * background.
		 */
		int zoomWidth = 0;
		int zoomHeight = 0;

        @Override
        protected Void doInBackground(Void... arg0) {

			// scale file bitmap to re-use memory profile

        	try {
        		
				// Unfiltered scaling of importBitmap to the computed size; a failure keeps the
				// previous resizedBitmap and clears success.
				resizedBitmap = Bitmap.createScaledBitmap(importBitmap, zoomWidth, zoomHeight, false);

        	} catch (Exception e) {

				if(DEBUG)e.printStackTrace();
				success = false;

			}

        	return null;

        }

        @Override
        protected void onPostExecute(Void result) {

        	// onPostExecute runs on the UI thread, so the preview can be set here.
        	previewImage.setImageBitmap(resizedBitmap);

        	// The resize restarts from the unrotated importBitmap, so a saved mRotation of -90
        	// becomes rotateImage(-90) to restore the orientation the user chose.
        	if (!mRotation.equals( 0 )){

        		rotateImage(mRotation);

        	}

        }

	}

	/*
	 * UI activites
	 *
	 */

	/**
	 * Handle image size seek/progress
	 *
	 */
	private SeekBar.OnSeekBarChangeListener skZoomBarOnSeekBarChangeListener
     = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
          boolean fromUser) {

        	// Only user drags count; the setProgress in onCreate does not reload the preview.
        	if (fromUser){

        		try {

        			IMAGE_DEFAULT_SIZE = progress;
        			// Removing any pending refresh before posting keeps at most one queued
        			// viewImage run per drag burst.
        			mHandler.removeCallbacks(updatePreview);
        			mHandler.post(updatePreview);

        		} catch (Exception e) {

        		    if (DEBUG)e.printStackTrace();

        		}

        	}

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        	
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        	
        }

    };

    /**
	 * Update the preview
	 *
	 */
	private Runnable updatePreview = new Runnable(){

		@Override
		public void run() {

        	// Runs on the main looper through mHandler and reloads the preview at the new
        	// IMAGE_DEFAULT_SIZE.
        	viewImage();

		}

	};

}
