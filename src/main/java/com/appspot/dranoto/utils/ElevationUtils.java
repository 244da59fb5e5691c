package com.appspot.dranoto.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.appspot.dranoto.GPSMap.R;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the elevation web service for the height at mLatText, mLongText and always finishes with
 * RESULT_OK and a numeric mAltText: the height in metres, or "0" when the service fails.
 */
public class ElevationUtils extends Activity {
	protected static final String TAG = "ElevationUtils";
	/** The service; the elevation_url preference may point elsewhere. */
	public static final String ELEVATION_URL = "https://maps.googleapis.com/maps/api/elevation/json";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String lat = getIntent().getStringExtra("mLatText");
		final String lng = getIntent().getStringExtra("mLongText");
		final String url = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(getString(R.string.elevation_url), ELEVATION_URL);
		// the network is not asked on the UI thread
		new Thread(new Runnable() {
			public void run() {
				final String alt = getElevation(url, lat, lng);
				runOnUiThread(new Runnable() {
					public void run() {
						final Intent i = new Intent();
						i.putExtra("mAltText", alt);
						setResult(RESULT_OK, i);
						finish();
					}
				});
			}
		}).start();
	}

	/** The height in metres at lat, lng as the service gives it, or "0". */
	private static String getElevation(String url, String lat, String lng) {
		try {
			final HttpURLConnection c = (HttpURLConnection) new URL(url + "?locations="
					+ URLEncoder.encode(lat + "," + lng, "UTF-8")).openConnection();
			final Reader reader = new InputStreamReader(c.getInputStream(), "UTF-8");
			try {
				final Response response = new Gson().fromJson(reader, Response.class);
				if ("OK".equals(response.status) && response.results != null && response.results.length > 0) {
					return String.valueOf(response.results[0].elevation);
				}
				Log.i(TAG, "elevation status " + response.status);
			} finally {
				reader.close();
				c.disconnect();
			}
		} catch (Exception e) {
			Log.i(TAG, "elevation failed " + e);
		}
		return "0";
	}

	/** The service's answer: a status and one result per location. */
	static class Response {
		String status;
		Result[] results;
	}

	static class Result {
		double elevation;
	}
}
