package com.appspot.dranoto.GPSMap;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the marker size, GPS update time and long press time sliders and the
 * debug and metric check boxes, stored in the default shared preferences.
 */
public class Preferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
