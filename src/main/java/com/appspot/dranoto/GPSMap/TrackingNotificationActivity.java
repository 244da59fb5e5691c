/*
 * Lets the user either stop or continue tracking, then returns to MainMap. Stop clears the
 * tracking preference first, so MainMap reads tracking as off. Continue opens MainMap and leaves
 * the preference as it is.
 */
package com.appspot.dranoto.GPSMap;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

// continue or stop tracking notification.

public class TrackingNotificationActivity extends Activity {
	AlarmManager alarmManager;
	boolean DEBUG = MainMap.DEBUG;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.location_server);
		final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		Context ctx = getBaseContext();
		final Intent mainIntent = new Intent(ctx, MainMap.class);
		final ImageView iv = (ImageView) findViewById(R.id.icon_image);
		// The icon depends on MainMap.PRO.
		iv.setImageResource(MainMap.PRO ? R.drawable.app_icon_pro : R.drawable.app_icon_ad);
    	
		Button btnStop = (Button) findViewById(R.id.stop_button);
		Button btnCont = (Button) findViewById(R.id.continue_button);		

		btnStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor editor = mPrefs.edit();
				// Committed before startActivity so MainMap already sees tracking turned off.
				editor.putBoolean(getString(R.string.track), false);
				editor.commit();
				startActivity(mainIntent);
			}
		});

		btnCont.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(mainIntent);
			}
		});

	}
	
    
}
