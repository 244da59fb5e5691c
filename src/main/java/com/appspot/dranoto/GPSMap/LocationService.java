package com.appspot.dranoto.GPSMap;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.appspot.dranoto.providers.ContentProviderDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records a track: each fix of the device's location becomes a point of the track whose _id started
 * the service, while an ongoing notification opens TrackingNotificationActivity. Stopping the
 * service removes its updates and notification and sets the track's stop time to the last fix's.
 */
public class LocationService extends Service implements LocationListener {
	private static final int NOTIFICATION = 2;
	// update_time, as UpdateTimeSliderPreference stores it: 0 every fix, 20..1010 (v - 10) / 10 s, 1190 passive
	private static final int PASSIVE = 1190;

	private LocationManager mLocationManager;
	private ContentProviderDatabase contentDb;
	private long mTrackId;
	private String mLastTime;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		contentDb = ContentProviderDatabase.getInstance();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mTrackId = intent.getLongExtra("_id", 0);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// "15" is the slider's own fallback
		int updateTime = Integer.parseInt(prefs.getString(getString(R.string.update_time), "15"));
		mLocationManager.removeUpdates(this);
		if (updateTime == PASSIVE) {
			mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this);
		} else {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Math.max(0, (updateTime - 10) / 10) * 1000L, 0, this);
		}

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, TrackingNotificationActivity.class), 0);
		startForeground(NOTIFICATION, new NotificationCompat.Builder(this)
				.setContentTitle(getString(MainMap.PRO ? R.string.app_name_pro : R.string.app_name))
				.setContentText(getString(R.string.recording_track))
				.setSmallIcon(R.drawable.status_tracks)
				.setOngoing(true)
				.setContentIntent(contentIntent)
				.build());
		return START_REDELIVER_INTENT;
	}

	public void onLocationChanged(Location location) {
		mLastTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'").format(new Date(location.getTime()));
		contentDb.addNewTrackPoint(getContentResolver(), (int) mTrackId, location.getProvider(),
				String.valueOf(location.getAccuracy()), String.valueOf(location.getBearing()), String.valueOf(location.getSpeed()),
				String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()),
				String.valueOf(location.getAltitude()), mLastTime);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onDestroy() {
		mLocationManager.removeUpdates(this);
		stopForeground(true);
		if (mLastTime != null) contentDb.updateTrackStop(getContentResolver(), mLastTime, mTrackId);
		super.onDestroy();
	}
}
