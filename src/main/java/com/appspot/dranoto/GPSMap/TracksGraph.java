/*
 * Plots one stored track as a graph, with x as cumulative distance or elapsed time and y as each
 * point's speed or altitude, in metric or imperial units. onResume reads the track id, title,
 * color, axis choice and units from the launching intent and starts a GraphTrack task. That task
 * queries the track's points and walks the cursor into the parallel xList and yList, then hands
 * them to a TracksGraphView that becomes the content view. A ContentObserver on the track-point
 * URI restarts the walk when points change, and onPause cancels a running walk and stops the
 * view's panel thread. The axis and unit selectors are static, so each intent with an "_id"
 * overwrites them for every instance.
 */
package com.appspot.dranoto.GPSMap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RelativeLayout;

import com.appspot.dranoto.providers.ContentProviderDatabase;
import com.appspot.dranoto.providers.TrackPoint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TracksGraph extends Activity {

	private ContentProviderDatabase contentDb;

	private TrackPointsObserver mTrackPointsObserver;

	/**
	 * Stays null until an intent with "_id" is resumed, and onPreExecute queries with whatever
	 * value it holds.
	 */
	private Long mTrackId;
	private String mTitle;
	private Context mContext;
	private SharedPreferences mPrefs;

	private GraphTrack graphTrack;
	private TracksGraphView graph;

	/**
	 * Created only while firstLoad is true and nulled after onPostExecute dismisses it; onPause
	 * and the observer dismiss it only when it is non-null.
	 */
	private ProgressDialog Dialog;
	private Handler mHandler;
	private boolean DEBUG = MainMap.DEBUG;
	/**
	 * Once cleared by onPause or the observer, nothing shown sets it back, so every later load
	 * skips the dialog and goes through resetLayout.
	 */
	private boolean firstLoad = true;

	/**
	 * Each GraphTrack replaces these with fresh lists in onPreExecute; xList.get(i) and
	 * yList.get(i) form the i-th plotted point.
	 */
	public ArrayList<Float> xList;
	public ArrayList<Float> yList;
	public ArrayList<Float> zList;

	/**
	 * xCum is a running total along the x axis, but yCum holds only the current row's converted
	 * value; onProgressUpdate appends both as one point.
	 */
	private volatile Float xCum;
	private volatile Float yCum;

	private String xAxisTitle;
	private String yAxisTitle;
	private boolean metricUnits = true;

	private static boolean forceMetric = false;

	/**
	 * xAxis:
	 *   time in ms
	 *   distance in meters
	 * yAxis:
	 *   speed in meters per second
	 *   elevation in meters
	 */
	private static int xAxis = 0;
	/**
	 * Both default to 0, which selects distance on x and speed on y.
	 */
	private static int yAxis = 0;
	public static final int X_TIME = 1;
	public static final int X_DIST = 0;
	public static final int Y_SPEED = 0;
	public static final int Y_ALT = 1;

    // xUnit:
    //     units in sec, min, hrs
    // yUnit:
    //     units large or small
	// speed: m/s
	// elevation: m	
    private static int xUnit = 0;
    /**
     * For a time axis calcTime reads xUnit as seconds, minutes or hours; for a distance axis only
     * UNIT_LARGE (0, the same value as UNIT_SECOND) is tested and any other value means small
     * units.
     */
    private static int yUnit = 0;
    /**
     * Millisecond divisors used by calcTime.
     */
    static final int aSecond = 1000;
    static final int aMinute = 60 * 1000;
    static final int aHour =   60 * 60 * 1000;
    public static final int UNIT_SECOND = 0;
    public static final int UNIT_MINUTE = 1;
    public static final int UNIT_HOUR =   2;
    public static final int UNIT_LARGE = 0;
    public static final int UNIT_SMALL = 1;
    
	private Integer iColor = MainMap.trackColor;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		mContext = this.getBaseContext();
		contentDb = ContentProviderDatabase.getInstance();
		// The handler is bound to the main looper, so TrackPointsObserver.onChange runs on the UI
		// thread.
		mHandler = new Handler(Looper.getMainLooper());
		mTrackPointsObserver = new TrackPointsObserver(mHandler);
		// The second argument makes changes to any URI under the track-point URI notify the
		// observer; onDestroy unregisters it.
		this.getContentResolver().registerContentObserver(
				TrackPoint.TrackPoints.CONTENT_URI, true, mTrackPointsObserver);

		getPrefs();
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(mTrackPointsObserver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Intent intent = getIntent();
		// Without "_id" the activity closes; otherwise each resume re-reads the extras and starts
		// a fresh walk.
		if (intent.hasExtra("_id")) {
			mTrackId = intent.getLongExtra("_id", 0);
			mTitle = intent.getStringExtra("title");
			iColor = intent.getIntExtra("color", iColor);
			xAxis = intent.getIntExtra(getString(R.string.xaxis), 0);
			yAxis = intent.getIntExtra(getString(R.string.yaxis), 0);
			xUnit  = intent.getIntExtra(getString(R.string.xunits), 0);
			yUnit = intent.getIntExtra(getString(R.string.yunits), 0);
			graphTrack = new GraphTrack();
			graphTrack.execute();
		} else {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (graphTrack != null) {
			if (!graphTrack.isCancelled()) {
				// Clearing firstLoad makes the next GraphTrack skip the progress dialog and
				// rebuild the view through resetLayout instead of setLayout. A cancelled first
				// load never reaches onPostExecute, so its dialog is dismissed here.
				firstLoad = false;
				if (Dialog != null) Dialog.dismiss();
				graphTrack.cancel(true);
			}
		}
		// Stops the view's drawing thread; resetLayout builds a new view, and with it a new
		// thread, on the next load.
		if (graph != null) {
			TracksGraphView.PanelThread pt = graph.getThread();
			pt.setRunning(false);
		}
	}

	private void getPrefs() {
		// Get the app's shared preferences
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		DEBUG = mPrefs.getBoolean(
				getString(R.string.debug), false);
		forceMetric = mPrefs.getBoolean(
				mContext.getString(R.string.metric), forceMetric);

		String country = Locale.getDefault().getDisplayCountry();
		if (DEBUG) {
			Log.d("Locale country", country);
		}
		// Imperial units are chosen only when the default locale's country, named in that locale's
		// language, is "United States" and the metric preference is off.
		if (country.equals("United States") && !forceMetric) {
			metricUnits = false;
		} else {
			metricUnits = true;
		}
	}
	
	private void setLayout() {
		RelativeLayout rl = new RelativeLayout(this);

		// The view receives the list objects themselves, so a new run's onPreExecute hands it
		// fresh ones rather than clearing these.
		graph = new TracksGraphView(this, mTitle, xList, yList, xAxisTitle, yAxisTitle, xUnit, yUnit, metricUnits, iColor);
		rl.addView(graph);
		setContentView(rl);
	}
	
	private void resetLayout() {
		RelativeLayout rl = new RelativeLayout(this);
		try{
			TracksGraphView.PanelThread pt = graph.getThread();
			// The old view's panel thread is stopped before a replacement view is created.
			if (pt!=null&&pt.isAlive()) {
				pt.setRunning(false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		rl.removeView(graph);

		graph = new TracksGraphView(this, mTitle, xList, yList, xAxisTitle, yAxisTitle, xUnit, yUnit, metricUnits, iColor);
		rl.addView(graph);
		setContentView(rl);
	}
	
	@Override
	public void startManagingCursor(Cursor c) {

		// cursors are only handed to the activity before API 13
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			super.startManagingCursor(c);
		}
	}

	/**
	 * Runs calcTrack on a worker thread. onPreExecute and onPostExecute run on the UI thread, and
	 * onPostExecute runs only if the task was not cancelled.
	 */
	private class GraphTrack extends AsyncTask<Void, Void, Void> {

		Cursor trackCursor;

		@Override
		protected void onPreExecute() {
			if (firstLoad){
				Dialog = new ProgressDialog(TracksGraph.this);
			}
			xList = new ArrayList<Float>();
			yList = new ArrayList<Float>();
			zList = new ArrayList<Float>();

			trackCursor = contentDb.fetchTrackPointsOfTrack(
					getContentResolver(), mTrackId);
			startManagingCursor(trackCursor);

			if (firstLoad) {
				Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// The second style call is the one that takes effect; max is the row count, so
				// progress n reaches it on the last row.
				Dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				Dialog.setProgress(0);
				Dialog.setMax(trackCursor.getCount());
				Dialog.setMessage(getString(R.string.preparing_graph));
				Dialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... unused) {
			calcTrack();
			return(null);
		}

		/**
		 * A private overload rather than AsyncTask's varargs callback: calcTrack calls it
		 * directly, so it runs on the worker thread.
		 */
		private void onProgressUpdate(int records) {
			// A cancelled walk stops adding, since xList and yList may already be the next run's.
			if (isCancelled()) return;
			if (firstLoad) {
				Dialog.setProgress(records);
			}
			xList.add(xCum);
			yList.add(yCum);
			if (DEBUG) {
				Log.d("x and y CUMULATIVE ", String.valueOf(xCum)+ ", " + String.valueOf(yCum));
			}
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (firstLoad){
				try {
					Dialog.dismiss();
					Dialog = null;
				} catch(Exception e) {
					e.printStackTrace();
				}
				setLayout();
			} else {
				resetLayout();
			}
		}

		/**
		 * Seeds from the first row, then folds each later row into xCum and sets yCum from it,
		 * recording a point per row. For three points 100 m apart with metric small units, x is 0,
		 * 100, 200. For timestamps 90 s apart with UNIT_MINUTE, x is 0, 1.5, 3.0. Any exception,
		 * such as a non-numeric column, ends the walk and keeps the points already added.
		 */
		private void calcTrack() {
			try {				
				Location locStart;
				Float fpoint, fspeed, falt, fdist, famt;
				int n = 1;

				String latitude;
				String longitude;
				String time;
				String starttime = "";
				String speed;
				String altitude;

				xCum = 0.0F;
				yCum = 0.0F;
				fpoint = 0.0F;
				famt = 0.0F;
				
				if (trackCursor != null) {
					if (trackCursor.moveToFirst()) {
						time = trackCursor.
								getString(
								trackCursor.
								getColumnIndexOrThrow("date_time"));
						latitude = trackCursor.
								getString(
								trackCursor.
								getColumnIndexOrThrow("latitude"));
						longitude = trackCursor.
								getString(
								trackCursor.
								getColumnIndexOrThrow("longitude"));							
						
						speed = trackCursor.getString(trackCursor.
								getColumnIndexOrThrow("speed"));
						
						altitude = trackCursor.getString(trackCursor.
								getColumnIndexOrThrow("altitude"));
						locStart = new Location("start");
						// An xAxis value other than 0 or 1 leaves the title unset and x stuck at
						// 0.
						switch (xAxis) {
						case X_DIST:
							xAxisTitle = getString(R.string.distance);
							locStart.setLatitude(Double.valueOf(latitude));
							locStart.setLongitude(Double.valueOf(longitude));
							break;
						case X_TIME:
							xAxisTitle = getString(R.string.time);
							starttime = time;
							break;
						}
						
						switch (yAxis) {
						case Y_SPEED:
							yAxisTitle = getString(R.string.speed);
							fspeed = Float.valueOf(speed);
							if (yUnit == UNIT_LARGE) {
								if (!metricUnits) {
									yCum = milesPerHour(fspeed);
								} else {
									yCum = kmPerHour(fspeed);
								}
							} else {
								if (!metricUnits) {
									yCum = feetPerSecond(fspeed);
								} else {
									yCum = fspeed;
								}
							}
							break;
						case Y_ALT:
							yAxisTitle = getString(R.string.altitude_title);
							falt = Float.valueOf(altitude);
							if (yUnit == UNIT_LARGE) {
								if (!metricUnits) {
									yCum = milesPerMeter(falt);
								} else {
									yCum = kmPerMeter(falt);
								}
							} else {
								if (!metricUnits) {
									yCum = feetPerMeter(falt);
								} else {
									yCum = falt;
								}
							}
							break;
						}
						
						onProgressUpdate(n);
						
						// Checking isCancelled on every row lets cancel(true) stop the walk after
						// the current row.
						while (!isCancelled() && trackCursor.moveToNext()) {
							switch (xAxis) {
							case X_DIST:
								latitude = trackCursor.
										getString(
										trackCursor.
										getColumnIndexOrThrow("latitude"));
								longitude = trackCursor.
										getString(
										trackCursor.
										getColumnIndexOrThrow("longitude"));
								
								Location locStop = new Location("stop");
								locStop.setLatitude(Double.valueOf(latitude));
								locStop.setLongitude(Double.valueOf(longitude));
								
								fdist = locStart.distanceTo(locStop);
								if (xUnit == UNIT_LARGE) {
									if (!metricUnits) {
										xCum += milesPerMeter(fdist);
									} else {
										xCum += kmPerMeter(fdist);
									}
								} else {
									if (!metricUnits) {
										xCum += feetPerMeter(fdist);
									} else {
										xCum += fdist;
									}									
								}
								// Moving the start point each step sums the segment lengths,
								// giving path length rather than straight-line distance from the
								// first point.
								locStart = locStop;
								break;
							case X_TIME:
								time = trackCursor.
										getString(
										trackCursor.
										getColumnIndexOrThrow("date_time"));
								famt = calcTime(starttime, time);
								xCum += famt;
								// Advancing starttime makes each step add only the gap since the
								// previous row.
								starttime = time;
								break;
							}
							
							switch (yAxis) {
							case Y_SPEED:
								speed = trackCursor.
										getString(
										trackCursor.
										getColumnIndexOrThrow("speed"));
								fspeed = Float.valueOf(speed);
								if (yUnit == UNIT_LARGE) {
									if (!metricUnits) {
										yCum = milesPerHour(fspeed);
									} else {
										yCum = kmPerHour(fspeed);
									}
								} else {
									if (!metricUnits) {
										yCum = feetPerSecond(fspeed);
									} else {
										yCum = fspeed;
									}
								}
								break;
							case Y_ALT:
								altitude = trackCursor.
								getString(
								trackCursor.
								getColumnIndexOrThrow("altitude"));
						
								falt = Float.valueOf(altitude);
								
								if (yUnit == UNIT_LARGE) {
									if (!metricUnits) {
										yCum = milesPerMeter(falt);
									} else {
										yCum = kmPerMeter(falt);
									}
								} else {
									if (!metricUnits) {
										yCum = feetPerMeter(falt);
									} else {
										yCum = falt;
									}
								}
								break;
							}
							
							n++;
							onProgressUpdate(n);
						}
					}
				}
			} catch (Exception e) {
				if (DEBUG) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * When a walk has not been cancelled (a finished one counts too), onChange cancels it,
	 * dismisses any dialog and clears firstLoad, so the new walk's view is rebuilt through
	 * resetLayout.
	 */
	private class TrackPointsObserver extends ContentObserver {
		public TrackPointsObserver(Handler handler) {
			super(handler);
		}

		public boolean deliverSelfNotifications() {
			return false;
		}

		public void onChange(boolean selfChange) {
			if (graphTrack != null && !graphTrack.isCancelled()) {
				firstLoad = false;
				if (Dialog != null) Dialog.dismiss();
				graphTrack.cancel(true);
				graphTrack = new GraphTrack();
				graphTrack.execute();
			} else {
				graphTrack = new GraphTrack();
				graphTrack.execute();
			}
		}
	}

	/**
	 * Returns 1.0 when either string is null or fails to parse, so x still advances by one unit.
	 * It returns 0 when the stop time is earlier than the start. Otherwise it divides the
	 * millisecond gap by the unit, e.g. 90000 ms with UNIT_MINUTE gives 1.5, and any xUnit other
	 * than 0 or 1 means hours.
	 */
	private float calcTime(String startTime, String stopTime) {
		Long timeDiff;
		float timeCalculated = 1.0F;
		if (startTime != null && stopTime != null) {
			Date dateStart = new Date();
			Date dateStop = new Date();
			// The pattern needs milliseconds, a numeric zone such as +0000, then a literal Z.
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");
			try {
				dateStart = sdf.parse(startTime);
			} catch (ParseException e) {
				if (DEBUG) {
					e.printStackTrace();
				}
				return timeCalculated;
			}
			try {
				dateStop = sdf.parse(stopTime);
			} catch (ParseException e) {
				if (DEBUG) {
					e.printStackTrace();
				}
				return timeCalculated;
			}
			timeDiff = dateStop.getTime() - dateStart.getTime();
			if (timeDiff < 0) {
				timeCalculated = 0.0F;
			} else {
				if (xUnit == UNIT_SECOND) {
					timeCalculated = ((timeDiff + 0.0F) / aSecond);
				} else if (xUnit == UNIT_MINUTE) {
					timeCalculated = ((timeDiff + 0.0F) / aMinute);
				} else {
					timeCalculated = ((timeDiff + 0.0F) / aHour);
				}
			}
		}
		return timeCalculated;
	}
	
	private float feetPerSecond(float m_per_s) {
		// Multiplying by ten times the feet-per-metre factor, rounding, then dividing by ten gives
		// ft/s to one decimal: 10 m/s gives 328.08, which rounds to 328, so 32.8.
		return (((int)Math.round(m_per_s * 32.808399))/10F);
	}
	
	private float milesPerHour(float m_per_s) {
		// Dividing ft/s by a tenth of 1.4667 gives mph times ten, rounded to one decimal: 32.8
		// ft/s gives 223.6, which rounds to 224, so 22.4 mph.
		return ((Math.round(feetPerSecond(m_per_s) / 0.14666666F))/10F);		
	}

	/**
	 * Converts a length in metres to kilometres, e.g. 2500 gives 2.5.
	 */
	private float kmPerMeter(float m) {
		return (m / 1000F);
	}

	/**
	 * Converts metres to miles, e.g. 1609.34 gives 1.0.
	 */
	private float milesPerMeter(float m) {
		return (float) ((m / 1609.34));		
	}

	/**
	 * Converts metres to feet, e.g. 100 gives 328.084.
	 */
	private float feetPerMeter(float m) {
		return (float) ((m * 3.28084));
	}
	
	private float kmPerHour(float m_per_s) {
		// Dividing by a tenth of 1/3.6 gives km/h times ten, rounded to one decimal: 10 m/s gives
		// 360, so 36.0 km/h.
		return ((Math.round(m_per_s / 0.027777778F))/10F);		
	}
}
