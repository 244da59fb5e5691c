package com.appspot.dranoto.kmlserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.appspot.dranoto.GPSMap.R;

/**
 * Status screen of the KML server, opened from its notification. Its button stops WebService.
 */
public class HttpserverActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.httpserver);
		findViewById(R.id.httpserver_stop).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopService(new Intent(HttpserverActivity.this, WebService.class));
				finish();
			}
		});
	}
}
