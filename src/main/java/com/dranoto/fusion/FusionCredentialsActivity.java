/*
 * Screen that reports whether Fusion Tables access works and lets the user open a web page in the
 * browser, start the token flow in FusionTokenActivity, or wipe the stored tokens. On each resume
 * it tests access off the UI thread with a query and colors the status view green or red by
 * whether a response came back. On pause and on finish it returns RESULT_OK to its caller only
 * when a non-empty access token is stored.
 */
package com.dranoto.fusion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.appspot.dranoto.GPSMap.R;

public class FusionCredentialsActivity extends Activity {

	private SharedPreferences prefs;
	/**
	 * Static so the background task and the lifecycle callbacks can reach it; it is assigned in
	 * onCreate, so it is only valid after the first onCreate.
	 */
	private static Context context;
	private Button launchOauth;
	private Button clearCredentials;
	private TextView textStatus;
	private TextView textResults;
	/**
	 * Not exactly "SHOW", so performGetCall sends it as SQL to the query URL rather than listing
	 * tables at the tables URL.
	 */
	private static String sql = "SHOW TABLES";
	final static long dayMillis = 86400000; // 24*60*60*1000 milliseconds in day

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fusion_credentials);
		context = getBaseContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Button launchBrowser = (Button) findViewById(R.id.btn_launch_browser);
		textResults = (TextView) findViewById(R.id.results);
		launchOauth = (Button) findViewById(R.id.btn_launch_oauth);
		clearCredentials = (Button) findViewById(R.id.btn_clear_credentials);
		textStatus = (TextView) findViewById(R.id.response_code);

		launchBrowser.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent browseIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://drive.google.com/"));
				startActivity(browseIntent);

			}
		});

		launchOauth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent().setClass(v.getContext(),
						FusionTokenActivity.class));
			}
		});

		// Clears the stored tokens and marks the status unavailable at once, without any request.
		clearCredentials.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearCredentials();
				textResults.setText(getString(R.string.fusion_unavailable));
				textStatus.setText(getString(R.string.unavailable));
				textStatus.setBackgroundColor(Color.RED);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		if (FusionApi.existsFusionToken(context))
			setResult(RESULT_OK);
		else
			setResult(RESULT_CANCELED);
	}

	/**
	 * Finishing hands the result over at once, before onPause runs, so it is set here too.
	 */
	@Override
	public void finish() {
		setResult(FusionApi.existsFusionToken(context) ? RESULT_OK : RESULT_CANCELED);
		super.finish();
	}

	/**
	 * Runs again after returning from the token activity, so status updates once a token is
	 * obtained. The call to Fusion Tables runs off the UI thread.
	 */
	@Override
	public void onResume() {
		super.onResume();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... unused) {
				String resp = null;
				if (FusionApi.existsFusionToken(context))
					resp = FusionApi.performGetCall(context, sql);
				return resp;
			}

			@Override
			protected void onPostExecute(String resp) {
				if (resp != null) {
					System.out.println("API Response: " + resp);
					textStatus.setText(getString(R.string.available));
					textStatus.setBackgroundColor(Color.GREEN);
					textResults.setText(getString(R.string.fusion_available));
				} else {
					textResults.setText(getString(R.string.fusion_unavailable));
					textStatus.setText(getString(R.string.unavailable));
					textStatus.setBackgroundColor(Color.RED);
				}
			}
		}.execute();
	}

	/**
	 * Uses the same default preferences that FusionApi reads, so the next check sees the cleared
	 * tokens.
	 */
	private void clearCredentials() {
		FusionCredentialStore credentials = new FusionCredentialStore(prefs);
		credentials.clearCredentials();
	}

}
