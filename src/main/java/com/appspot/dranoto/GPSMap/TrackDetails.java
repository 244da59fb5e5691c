/*
 * Shows one recorded track's details and lets the user rename it, recolor it, or delete it along
 * with its points. onCreate reads the track id from the launching intent and first runs calcTrack,
 * which walks the track's points to total the distance, find the top speed and fill in a missing
 * stop time. It then reads the track row for title, times and color, and calcTotalTime turns the
 * two times into elapsed seconds. Those seconds and the meters from calcTrack give the average
 * speed and pace. Units follow the default locale: a United States display country gets feet and
 * miles unless the metric preference forces kilometres.
 */
package com.appspot.dranoto.GPSMap;

import afzkl.development.mColorPicker.ColorPickerDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.dranoto.providers.ContentProviderDatabase;
import com.appspot.dranoto.providers.Track;
import com.appspot.dranoto.providers.TrackPoint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TrackDetails extends Activity {
	
	/**
	 * Starts from MainMap.DEBUG but is overwritten from preferences in getPrefs.
	 */
	private boolean DEBUG = MainMap.DEBUG;
	private Context mContext;
	private Intent mIntent;
	private ContentProviderDatabase contentDb;
	private SharedPreferences mPrefs;
	private Long mTrackId;
	
	private EditText mTitleText;
	private EditText mStartText;
	private EditText mStopText;
	private EditText mMaxSpeedText;
	private EditText mAverageSpeedText;
	private EditText mMinutesPerText;
	private EditText mDistanceText;
	private EditText mTotalTimeText;
    /**
     * Set by calcTrack; onCreate divides it by mSeconds for average speed and pace.
     */
    private Float mMeters;
    /**
     * Set by calcTotalTime in fractional seconds; stays null if either time is missing or fails to
     * parse.
     */
    private Float mSeconds;
	private ImageView mTrackColor;
	private ColorPickerDialog dialogColor;
	
    private String mTitle;
    private String mStart;
    private String mStop;
    /**
     * Color currently shown; origColor keeps the value loaded from the track row so Cancel can
     * write it back.
     */
    private Integer iColor;
    private Integer origColor;
    
    /**
     * Millisecond units used by millisToHMS to split a duration.
     */
    static final int aSecond = 1000;
    static final int aMinute = 60 * aSecond;
    static final int aHour = 60 * aMinute;
    /**
     * Static, so the value read in getPrefs is seen by every instance; it overrides the United
     * States check in the report methods.
     */
    private static boolean forceMetric = false;

	@Override
	public void startManagingCursor (Cursor c) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
		    super.startManagingCursor(c);
		}
		return;
	}
	/**
	 * Reads through mContext, so it must run after onCreate assigns mContext; the local mPrefs
	 * shadows the field.
	 */
	private void getPrefs() {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
   		DEBUG = mPrefs.getBoolean(getString(R.string.debug), false);
    	forceMetric = mPrefs.getBoolean(mContext.getString(R.string.metric), forceMetric);
   }
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	mContext = getBaseContext();
    	mIntent = getIntent();
    	contentDb = ContentProviderDatabase.getInstance();	
    	mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Keeps the soft keyboard closed when the screen opens, though the title field stays
        // editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getPrefs();
        
		setContentView(R.layout.track_details);
        mTitleText = (EditText) findViewById(R.id.track_title);
        mTrackColor = (ImageView) findViewById(R.id.track_color);
        Drawable drawable = getResources().getDrawable(R.drawable.show_background);
        mTrackColor.setImageDrawable(drawable);
        mTrackColor.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) { 
         	  changeColor();
          }
        });
        
		mStartText = (EditText) findViewById(R.id.start_time);
		// TYPE_NULL together with setFocusable(false) makes these fields display-only; the same
		// pair is repeated for each computed field.
		mStartText.setInputType(InputType.TYPE_NULL);
		mStartText.setFocusable(false);
		
		mStopText = (EditText) findViewById(R.id.stop_time);
		mStopText.setInputType(InputType.TYPE_NULL);
		mStopText.setFocusable(false);
		
		mTotalTimeText = (EditText) findViewById(R.id.total_time);
		mTotalTimeText.setInputType(InputType.TYPE_NULL);
		mTotalTimeText.setFocusable(false);

		mDistanceText = (EditText) findViewById(R.id.total_distance);
		mDistanceText.setInputType(InputType.TYPE_NULL);
		mDistanceText.setFocusable(false);

		mMaxSpeedText = (EditText) findViewById(R.id.max_speed);
		mMaxSpeedText.setInputType(InputType.TYPE_NULL);
		mMaxSpeedText.setFocusable(false);
		TextView minsPerText = (TextView) findViewById(R.id.minutes_per_text);
    	// The pace label switches to per-kilometre outside the United States or with forceMetric,
    	// as the values do.
    	if(!Locale.getDefault().getDisplayCountry().equals("United States") || forceMetric) {
    		minsPerText.setText(getString(R.string.minutes_per_km));
    	}
		mMinutesPerText = (EditText) findViewById(R.id.minutes_per);
		mMinutesPerText.setFocusable(false);
		
		mAverageSpeedText = (EditText) findViewById(R.id.average_speed);
		mAverageSpeedText.setInputType(InputType.TYPE_NULL);
		mAverageSpeedText.setFocusable(false);

        Button buttonConfirm = (Button) findViewById(R.id.confirm);
		buttonConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// An empty title shows a warning and keeps the stored title, yet the activity
				// still returns RESULT_OK and closes.
				mTitle = ((EditText) findViewById(R.id.track_title)).getText().toString();
				if (mTitle == null || mTitle.length() <= 0) {
					Toast.makeText(mContext, getString(R.string.track_title_empty), Toast.LENGTH_LONG).show();
				} else {
					contentDb.updateTrackTitle(getContentResolver(), mTitle, mTrackId);
				}
				setResult(RESULT_OK, mIntent);
				finish();

			}
		});

        Button buttonCancel = (Button) findViewById(R.id.cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
     		public void onClick(View view) { 
     			 // Color picks are saved to the track as soon as the dialog's Ok is pressed, so
     			 // Cancel undoes them by writing origColor back.
     			 contentDb.updateTrackColor(getContentResolver(), origColor, mTrackId);
     			 finish();
     		} 
        });

        ImageButton buttonDelete = (ImageButton) findViewById(R.id.delete_track);
        buttonDelete.setImageDrawable(getResources().getDrawable(R.drawable.delete_marker));
        buttonDelete.setOnClickListener(new View.OnClickListener() {   		  
        	public void onClick(View v) { 
        		confirmDelete(mTrackId);
        	}          	 	 
         });
        
   		// The id is read from the launching intent, which survives recreation.
		if (mTrackId == null) {
			// Any failure while loading is caught here, leaving the remaining fields unfilled
			// rather than closing the screen.
			try {
				if (getIntent().hasExtra("_id")) {
					Bundle extras = getIntent().getExtras();
					if (extras != null) {
						mTrackId = extras.getLong("_id");
 				        // The stored stop time is loaded first, so calcTrack only fills in a missing
 				        // one from the last point; it also sets mMeters used for the average speed.
 				        Cursor stopCursor = contentDb.fetchTrack(getContentResolver(), mTrackId);
 				        if (stopCursor.moveToFirst()) mStop = stopCursor.getString(stopCursor.getColumnIndex("stop_time"));
 				        stopCursor.close();
 				        calcTrack();  // update distance, max speed and stop time.
  	    				// Fetched again after calcTrack so stop_time includes a stop time that
  	    				// calcTrack may have just written.
  	    				Cursor trackCursor = contentDb.fetchTrack(getContentResolver(), mTrackId);
	    				startManagingCursor(trackCursor);
	    				if (trackCursor.moveToFirst()) {
	    					mTitle = trackCursor.getString(trackCursor.getColumnIndex("title"));
	    					mTitleText.setText(mTitle);  
  	    					mStart = trackCursor.getString(trackCursor.getColumnIndex("start_time"));
  	    					mStartText.setText(formatDateTime(mStart));
  	    					mStop = trackCursor.getString(trackCursor.getColumnIndex("stop_time"));
  	    					mStopText.setText(formatDateTime(mStop));
  	    					// iColor must be set here before setTrackColor reads it.
  	    					origColor = trackCursor.getInt(trackCursor.getColumnIndex("color"));
  	    					iColor = origColor;
   	    				}
   	    				setTrackColor();
	    			    calcTotalTime();
 	    			    // Skipped when start and stop are equal; e.g. 5000 m over 1500 s gives
 	    			    // 3.333 m/s, shown metric as 12.0 km/hr and a pace of 5 mins 0 secs.
 	    			    if (mSeconds != 0) {
	    			    	mAverageSpeedText.setText(reportSpeed(mMeters/mSeconds));
	    			    	mMinutesPerText.setText(reportPerMinuteSpeed(mMeters/mSeconds));
	    			    	
	    			    }
						
						if (DEBUG)
							Log.d("PlacemarkEdit", "mTrackId=" + mTrackId);

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Stores the current color in preferences so the picker opens on it.
	 */
	private void changeColor() {
	    SharedPreferences.Editor editor = mPrefs.edit();
	    editor.putInt(getString(R.string.track_color), iColor);
	    editor.commit();

	    dialogColorDisplay();
	}
	private void dialogColorDisplay() {
	    // The initial color comes from the preference, with iColor as the fallback when none is
	    // stored.
	    dialogColor = new ColorPickerDialog(this, mPrefs.getInt(getString(R.string.track_color), iColor));

	    dialogColor.setAlphaSliderVisible(true);
	    
	    // Ok saves the pick to preferences and to the track row; on an SQLException the swatch
	    // keeps its old color.
	    dialogColor.setButton("Ok", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	SharedPreferences.Editor editor = mPrefs.edit();
	    	    iColor = dialogColor.getColor();
	    	    editor.putInt(getString(R.string.track_color), iColor);
	    	    editor.commit();
	    	    try {
		    	    contentDb.updateTrackColor (getContentResolver(), iColor, mTrackId);
		  	    	setTrackColor();
	    	    } catch (SQLException e) {
	    	    	if (DEBUG) e.printStackTrace();
	    	    }
	        }
        });
	    dialogColor.show();
	}
   private void setTrackColor() {
	    mTrackColor.setBackgroundColor(iColor);
	}
	/**
	 * Both times are parsed with the same pattern; if either fails the method returns without
	 * setting mSeconds or the total-time text.
	 */
	private void calcTotalTime() {
		if (mStart != null && mStop != null) {
			Date dtStart = new Date();
			Date dtStop = new Date();
			
			// The pattern expects milliseconds, a numeric zone offset, then a literal trailing Z.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");   			    
 			try {
 					dtStart = format.parse(mStart);
   			    } catch (ParseException e)  {
 			    	if (DEBUG) e.printStackTrace();
 			    	return;
   			    }
	    	try {
					dtStop = format.parse(mStop);
   			    } 
 			    catch (ParseException e)  {
 			    	if (DEBUG) e.printStackTrace();
 			    	return;
   			    }
	    	    // Stop minus start in milliseconds; mSeconds keeps the fraction, e.g. 1500500 ms
	    	    // becomes 1500.5.
	    	    Long timeDiff = dtStop.getTime() - dtStart.getTime();  // in millisecs.
	    	    mSeconds = (float) timeDiff/1000;
	    	    String sHMS = millisToHMS(timeDiff);
	    	    mTotalTimeText.setText(sHMS);
		}
	}
	/**
	 * Splits by hours, then minutes, then seconds; e.g. 3725000 ms is 1 h with 125000 left, 2 min
	 * with 5000 left, 5 s, giving "01:02:05". Hours do not wrap at 24.
	 */
	private String millisToHMS (Long millis) {
		int hours = millis.intValue() / aHour;
		Long remainingMillis = millis - hours * aHour;
		int minutes = remainingMillis.intValue() / aMinute;
		remainingMillis = remainingMillis - minutes * aMinute;
		int seconds = remainingMillis.intValue() / aSecond;

		return padZero(hours) + ":" + padZero(minutes) + ":" + padZero(seconds);
	}
	/**
	 * Pads 0 to 9 to two digits; larger values are returned as they are.
	 */
	private String padZero(int i) {
		if (i < 10)
			return "0" + String.valueOf(i);
		else
			return String.valueOf(i);
	}
    /**
     * Walks the points in the order the provider returns them, summing the straight-line distance
     * between each consecutive pair and tracking the highest speed. Any parse error aborts the
     * rest, and a track with no points leaves mMeters and the texts unset.
     */
    private void calcTrack() {

		Location locStart, locStop;

    	try {
	    	Cursor trackCursor = contentDb.fetchTrackPointsOfTrack(getContentResolver(), mTrackId);
			startManagingCursor(trackCursor);
			Float totalDistance = 0.0f;
			Float maxSpeed = 0.0f;
			
	    	if (trackCursor.moveToFirst()) {
	    		String mLat = trackCursor.getString(trackCursor.getColumnIndexOrThrow("latitude"));
	    		String mLon = trackCursor.getString(trackCursor.getColumnIndexOrThrow("longitude"));
	    		String sSpeed = trackCursor.getString(trackCursor.getColumnIndexOrThrow("speed"));
	    		// The first point's speed seeds the maximum, so a single-point track reports its
	    		// own speed and zero distance.
	    		maxSpeed = Float.valueOf(sSpeed);
	    		locStart = new Location("start");
	    		
	    		locStart.setLatitude(Double.valueOf(mLat));
	    		locStart.setLongitude(Double.valueOf(mLon));
				while (  (trackCursor.moveToNext()) )  {
		    		String mLat1 = trackCursor.getString(trackCursor.getColumnIndexOrThrow("latitude"));
		    		String mLon1 = trackCursor.getString(trackCursor.getColumnIndexOrThrow("longitude"));
		    		String sSpeed1 = trackCursor.getString(trackCursor.getColumnIndexOrThrow("speed"));
		    		Float fSpeed = Float.valueOf(sSpeed1);
		    		if (fSpeed > maxSpeed) maxSpeed = fSpeed;
		    		
		    		locStop = new Location("stop");
		    		locStop.setLatitude(Double.valueOf(mLat1));
		    		locStop.setLongitude(Double.valueOf(mLon1));
		    		// Location.distanceTo gives meters; advancing locStart counts each segment
		    		// exactly once.
		    		totalDistance = totalDistance + locStart.distanceTo(locStop);
		    		locStart = locStop;
				};
				mMeters = totalDistance;
				mDistanceText.setText(reportDistance(totalDistance));
				mMaxSpeedText.setText(reportSpeed(maxSpeed));
		    	// The last point's date_time becomes the track's stop time only when no stored
		    	// stop exists (null or empty).
		    	if (trackCursor.moveToLast()) {
					String stopTrackTime = trackCursor.getString(trackCursor.getColumnIndexOrThrow("date_time"));	 
					if (mStop != null && !mStop.equals(""))
						return;
					else {  // No STOP-time for track
						contentDb.updateTrackStop(getContentResolver(), stopTrackTime, mTrackId);	
						mStop = stopTrackTime;
					}
		    	}
	 		}
		}
    	catch (Exception e) {
    		if (DEBUG) {
    			e.printStackTrace();
    		}
    	}
    }  
    private String reportDistance (Float meters) {
   		String sReport;
   		
    	String sLocaleCountry = Locale.getDefault().getDisplayCountry();
    	if (DEBUG) Log.d("Locale country", sLocaleCountry);
    	if (sLocaleCountry.equals("United States") && !forceMetric) {
    		// Meters times 32.808399 is tenths of feet, so dividing by 528 gives tenths of miles;
    		// e.g. 2000 m gives 65617, which is 6561.7 ft, and 12.43 rounds to 12, so "1.2 mi.".
    		Integer iFeet10 = (int) Math.round(32.808399 * meters);  // tenths of feet
    		Float fFeet = (float) iFeet10/10;
    		Integer iMiles10 = Math.round(fFeet / 528f);  // tenths of miles
    		Float fMiles = (float) iMiles10/10;
    		String sMiles = String.valueOf(fMiles);
    		String sFeet = String.valueOf(fFeet);
    		
    		// Miles are shown only past 5280 ft; e.g. 1000 m gives 3280.8 ft and stays "3280.8
    		// ft.".
    		if (fFeet > 5280f)
    			sReport = sMiles + " mi.";
    		else
    			sReport = sFeet + " ft.";
    	}
    	else {
     		// Meters / 100 rounded gives tenths of kilometres; e.g. 1500 m gives 15, so "1.5 km."
     		// because it is over 1000 m.
     		Integer iKilometers10 = Math.round (meters / 100f);
     		Float fKilometers = (float) iKilometers10/10;
    		String sKilometers = String.valueOf (fKilometers);
    		Integer iMeters10 = Math.round( 10f * meters);
    		Float fMeters = (float) iMeters10/10;
    		String sMeters = String.valueOf(fMeters);
    		
    		if (fMeters > 1000f)
    			sReport = sKilometers + " km.";
    		else
    			sReport = sMeters + " m.";
    	}
    	return sReport;
    }
   /**
    * Removes the track row and then every point with that track_id, and returns an _id of 0 so the
    * caller can tell the track is gone.
    */
   private void deleteTrack(long track_id) {
		ContentResolver cr = getContentResolver();
  		cr.delete(Track.Tracks.CONTENT_URI, "_id=?", new String[] {String.valueOf(track_id)});	
      	cr.delete(TrackPoint.TrackPoints.CONTENT_URI, "track_id=?", new String[] {String.valueOf(track_id)});
    	
   		mIntent.putExtra("_id", (long) 0);
		setResult(RESULT_OK, mIntent);
		finish();
   }   
   /**
    * Only the Delete button acts; the second button just dismisses the dialog.
    */
   private void confirmDelete(final long mRow) {
		AlertDialog alertDialog;

		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.menu_delete_track));		
		final String dMessage = getResources().getString(R.string.menu_delete_track_confirm);
		alertDialog.setMessage(dMessage);		

		alertDialog.setButton(getResources().getString(R.string.delete),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteTrack(mRow);
					}
				});
		alertDialog.setButton2(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alertDialog.show();

	}
    /**
     * 0.14666666 ft/s is a tenth of a mile per hour and 0.027777778 m/s a tenth of a km/h, so each
     * division gives tenths before rounding. E.g. 2 m/s gives 6.6 ft/s and 45 tenths, so "4.5
     * mi/hr". Speeds up to 1 mph are shown in ft/sec instead.
     */
    private String reportSpeed (Float metersPerSec) {
    	String sSpeed = "";
    	String sLocaleCountry = Locale.getDefault().getDisplayCountry();
    	
    	if (sLocaleCountry.equals("United States") && !forceMetric) {
    		Integer iFeet10 = (int) Math.round(32.808399 * metersPerSec);
    		float fFeetPerSec = (float)iFeet10 /10;  // round off to tenths.
     		float fMilesPerHour = Math.round(fFeetPerSec/ 0.14666666f);
    		fMilesPerHour = fMilesPerHour/10f;
       		if (fMilesPerHour > 1)
       			sSpeed = String.valueOf(fMilesPerHour) + " mi/hr";
       		else
       			sSpeed = String.valueOf(fFeetPerSec) + " ft/sec";
       	}
       	else {  // Measure in metric.
       		// Metric speeds of zero or below give an empty string; below 1 m/s they are shown as
       		// m/sec in tenths.
       		if (metersPerSec > 0) {
       			if (metersPerSec < 1) {
       				Float fMeters10 = (float) (Math.round(metersPerSec * 10));  // round to tenths
       				sSpeed = String.valueOf(fMeters10/10) + " m/sec";
       			}
       			else {
       				Float fKMHour = Math.round(metersPerSec/ 0.027777778f)/10f;
     				sSpeed = String.valueOf(fKMHour) + " km/hr";
       			}
       		}
       	}
     	return sSpeed;
     }
    /**
     * Pace is the inverse of the rounded speed; e.g. 4.5 mi/hr gives 60 / 4.5 = 13.333 minutes,
     * shown as "13 mins 20 secs".
     */
    private String reportPerMinuteSpeed (Float metersPerSec) {
    	String sSpeed = "";
    	String sLocaleCountry = Locale.getDefault().getDisplayCountry();
    	if (sLocaleCountry.equals("United States") && !forceMetric) {
    		Integer iFeet10 = (int) Math.round(32.808399 * metersPerSec);
    		float fFeetPerSec = (float)iFeet10 /10;  // round off to tenths.
     		float fMilesPerHour = Math.round(fFeetPerSec/ 0.14666666f);
    		fMilesPerHour = fMilesPerHour/10f;
    		Float fMinutesPerMile;
    		int iMinutes;
    		int iSeconds;
    		// A zero speed is reported as "0 mins 0 secs" in the US branch.
    		if (fMilesPerHour == 0) {
    			iMinutes = 0;
    			iSeconds = 0;
    		}
    		else {
	    		fMinutesPerMile = (1f / (fMilesPerHour/60f));
	    		iMinutes = fMinutesPerMile.intValue();
	    		iSeconds = Math.round( (fMinutesPerMile - iMinutes) * 60);
    		}
    		sSpeed = String.valueOf(iMinutes) + " mins " + String.valueOf(iSeconds) + " secs";
       	}
       	else {  // Measure in metric.
       		// Metric pace is left empty for speeds of zero or below.
       		if (metersPerSec > 0) {
       			Float fKMHour = Math.round(metersPerSec/ 0.027777778f)/10f;
      			Float fMinutesPerKm;
      			int iMinutes;
      			int iSeconds;
       			fMinutesPerKm = (1f / (fKMHour/60f));
       			iMinutes = fMinutesPerKm.intValue();
       			iSeconds = Math.round( (fMinutesPerKm - iMinutes) * 60);
       			sSpeed = String.valueOf(iMinutes) + " mins " + String.valueOf(iSeconds) + " secs";
       		}
       	}
     	return sSpeed;
     }
    /**
     * If parsing fails, the Date created just before, the current time, is what gets formatted.
     */
    private String formatDateTime (String dt) {
       	Date tempD = new Date();
     	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");
 		    try {
  		    	tempD = format.parse(dt);
 		    } catch (ParseException e)  {
			    	if (DEBUG) e.printStackTrace();
 		    }
		String d = "";
		String t= "";
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		try {
  		    d = df.format(tempD);
		} catch (Exception e) {
			if (DEBUG)e.printStackTrace();
		}
		// kk gives hours 1 to 24 with seconds, and follows the short locale date.
		df = new SimpleDateFormat("kk:mm:ss");
		try {
  		    t = df.format(tempD);
		} catch (Exception e) {
			if (DEBUG) e.printStackTrace();
		}
		return d + " " + t;
    }
}
