/*
 * Shows a form where the user picks the graph's x axis (distance or time), its y axis (speed or
 * altitude) and a unit for each, then starts TracksGraph with those choices as integer codes. The
 * track id, title and colour arrive in the starting intent and are passed on unchanged. getPrefs
 * runs first in onCreate and sets the shared metricUnits flag. That flag decides which unit groups
 * toggleXUnits and toggleYUnits show, and which group the Graph button reads when it builds the
 * intent.
 */
package com.appspot.dranoto.GPSMap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Locale;

public class TracksGraphBuilder extends Activity{

	Context context;
	private Button btnGraph;
	private RadioGroup radioXAxis;
	private RadioButton radioXDist;
	private RadioButton radioXTime;
	private RadioGroup radioYAxis;
	private RadioGroup radioTimeX;
	private RadioGroup radioUsUnitsX;
	private RadioGroup radioMetricUnitsX;
	private RadioGroup radioUsUnitsY;
	private RadioGroup radioMetricUnitsY;
	private RadioGroup radioUsUnitsAltY;
	private RadioGroup radioMetricUnitsAltY;

	/**
	 * Static, so every instance of this activity shares it; getPrefs overwrites it on each
	 * onCreate, and both toggle methods and the Graph click handler read it.
	 */
	private static boolean metricUnits = true;
	private long mTrackId = 0;
	private String mTrackTitle;
	private int iColor;

	/**
	 * For distance, hides the time group and shows exactly one of the US or metric distance
	 * groups, chosen by metricUnits; for time, shows only the time group.
	 */
	private void toggleXUnits(boolean isDistance) {
		if (isDistance) {
			radioTimeX.setVisibility(View.GONE);
			if (!metricUnits) {
				radioUsUnitsX.setVisibility(View.VISIBLE);
				radioMetricUnitsX.setVisibility(View.GONE);
			} else {
				radioUsUnitsX.setVisibility(View.GONE);
				radioMetricUnitsX.setVisibility(View.VISIBLE);
			}
		} else {
			radioTimeX.setVisibility(View.VISIBLE);
			radioUsUnitsX.setVisibility(View.GONE);
			radioMetricUnitsX.setVisibility(View.GONE);
		}
	}

	/**
	 * Exactly one of the four y unit groups is left visible, picked by speed versus altitude
	 * crossed with US versus metric; for example metricUnits false with isSpeed false shows only
	 * radioUsUnitsAltY.
	 */
	private void toggleYUnits(boolean isSpeed) {
		if (isSpeed) {
			if (!metricUnits) {
				radioUsUnitsAltY.setVisibility(View.GONE);
				radioUsUnitsY.setVisibility(View.VISIBLE);
				radioMetricUnitsAltY.setVisibility(View.GONE);
				radioMetricUnitsY.setVisibility(View.GONE);
			} else {
				radioUsUnitsAltY.setVisibility(View.GONE);
				radioUsUnitsY.setVisibility(View.GONE);
				radioMetricUnitsAltY.setVisibility(View.GONE);
				radioMetricUnitsY.setVisibility(View.VISIBLE);
			}
		} else {
			if (!metricUnits) {
				radioUsUnitsAltY.setVisibility(View.VISIBLE);
				radioUsUnitsY.setVisibility(View.GONE);
				radioMetricUnitsAltY.setVisibility(View.GONE);
				radioMetricUnitsY.setVisibility(View.GONE);
			} else {
				radioUsUnitsAltY.setVisibility(View.GONE);
				radioUsUnitsY.setVisibility(View.GONE);
				radioMetricUnitsAltY.setVisibility(View.VISIBLE);
				radioMetricUnitsY.setVisibility(View.GONE);
			}
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be assigned before getPrefs, which uses context.getString to look up the preference
		// key.
		context = getBaseContext();
		getPrefs();
		setContentView(R.layout.tracks_graph_builder);

		Intent startingIntent = getIntent();
		// finish() only asks for the activity to close, so the rest of onCreate still runs and
		// wires up the views; in that case the track fields keep their defaults.
		if (startingIntent.hasExtra("_id")) {
			mTrackId = startingIntent.getLongExtra("_id", 0);
			mTrackTitle = startingIntent.getStringExtra("title");
			// Falls back to blue when the caller sent no colour.
			iColor = startingIntent.getIntExtra("color", Color.BLUE);
		} else {
			finish();
		}

		radioXDist = (RadioButton) findViewById(R.id.radioButtonDist);
		radioXDist.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				toggleXUnits(true);
			}
		});
		radioXTime = (RadioButton) findViewById(R.id.radioButtonTime);
		radioXTime.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				toggleXUnits(false);
			}
		});
		radioXAxis = (RadioGroup) findViewById(R.id.radioXaxis);
		radioYAxis = (RadioGroup) findViewById(R.id.radioYaxis);
		radioTimeX = (RadioGroup) findViewById(R.id.radioTime);
		radioTimeX.setVisibility(View.GONE);
		radioUsUnitsX = (RadioGroup) findViewById(R.id.radioUsX);
		radioUsUnitsY = (RadioGroup) findViewById(R.id.radioUsY);
		radioMetricUnitsX = (RadioGroup) findViewById(R.id.radioMetricX);
		radioMetricUnitsY = (RadioGroup) findViewById(R.id.radioMetricY);
		radioMetricUnitsAltY = (RadioGroup) findViewById(R.id.radioMetricAltY);
		radioUsUnitsAltY = (RadioGroup) findViewById(R.id.radioUsAltY);
		// Sets the starting visibility as if distance and speed were selected, before any button
		// has been clicked.
		toggleXUnits(true);
		toggleYUnits(true);
		RadioButton radioYSpeed = (RadioButton) findViewById(R.id.radioButtonSpeed); 
		radioYSpeed.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				toggleYUnits(true);
			}
		});
		RadioButton radioYAlt = (RadioButton) findViewById(R.id.radioButtonAlt);
		radioYAlt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				toggleYUnits(false);
			}
		});
		btnGraph = (Button) findViewById(R.id.viewGraph);
		btnGraph.setOnClickListener(//
				new View.OnClickListener() {

					public void onClick(View arg0) {
						int xaxis = -1;
						int yaxis = -1;
						int xunits = -1;// Kilometers, Miles or time
						int yunits = -1;// M,KM, ft...
						int radio_button_id;

						// Any x selection other than the distance button, including none, is
						// treated as time.
						if (radioXAxis.getCheckedRadioButtonId() == R.id.radioButtonDist)
							xaxis = TracksGraph.X_DIST;
						else
							xaxis = TracksGraph.X_TIME;
						if (radioYAxis.getCheckedRadioButtonId() == R.id.radioButtonSpeed)
							;

						// In each unit group only the large-unit button is tested, so any other
						// choice or no choice gives UNIT_SMALL; for time, hours and minutes are
						// matched and anything else gives UNIT_SECOND.
						if (xaxis == TracksGraph.X_DIST) { // distance
							if (metricUnits) {
								if (radioMetricUnitsX.getCheckedRadioButtonId() == R.id.radioButtonKmX)
									xunits = TracksGraph.UNIT_LARGE;
								else
									xunits = TracksGraph.UNIT_SMALL;
							} else {
								if (radioUsUnitsX.getCheckedRadioButtonId() == R.id.radioButtonMilesX)
									xunits = TracksGraph.UNIT_LARGE;
								else
									xunits = TracksGraph.UNIT_SMALL;
							}
						} else {
							radio_button_id = radioTimeX.getCheckedRadioButtonId();
							if (radio_button_id == R.id.radioButtonHours)
								xunits = TracksGraph.UNIT_HOUR;
							else if (radio_button_id == R.id.radioButtonMinutes)
								xunits = TracksGraph.UNIT_MINUTE;
							else
								xunits = TracksGraph.UNIT_SECOND;
						}
						// Anything but the speed button, including no selection, yields an
						// altitude graph.
						if (radioYAxis.getCheckedRadioButtonId() == R.id.radioButtonSpeed) {
							yaxis = TracksGraph.Y_SPEED;
							if (metricUnits) {
								if (radioMetricUnitsY.getCheckedRadioButtonId() == R.id.radioButtonKmph)
									yunits = TracksGraph.UNIT_LARGE;
								else
									yunits = TracksGraph.UNIT_SMALL;
							} else {
								if (radioUsUnitsY.getCheckedRadioButtonId() == R.id.radioButtonMph)
									yunits = TracksGraph.UNIT_LARGE;
								else
									yunits = TracksGraph.UNIT_SMALL;
							}
						} else {
							yaxis = TracksGraph.Y_ALT;
							if (metricUnits) {
								if (radioMetricUnitsAltY.getCheckedRadioButtonId() == R.id.radioButtonKmY)
									yunits = TracksGraph.UNIT_LARGE;
								else
									yunits = TracksGraph.UNIT_SMALL;
							} else {
								if (radioUsUnitsAltY.getCheckedRadioButtonId() == R.id.radioButtonMilesY)
									yunits = TracksGraph.UNIT_LARGE;
								else
									yunits = TracksGraph.UNIT_SMALL;
							}
						}
						// The axis and unit codes are stored under keys taken from string
						// resources, so TracksGraph must read them with the same resources; id,
						// title and colour reuse the keys this activity received.
						Intent intent = new Intent(context, TracksGraph.class);
						intent.putExtra(context.getString(R.string.xaxis), xaxis);
						intent.putExtra(context.getString(R.string.yaxis), yaxis);
						intent.putExtra(context.getString(R.string.xunits), xunits);
						intent.putExtra(context.getString(R.string.yunits), yunits);
						intent.putExtra("_id", mTrackId);
						intent.putExtra("title", mTrackTitle);
						intent.putExtra("color", iColor);
						startActivity(intent);
					}
				});
	}

	/**
	 * metricUnits becomes false only when the default locale's display country text equals "United
	 * States" and the metric preference is false (its default); for example a US locale with
	 * metric set to true still gives metric units.
	 */
	private void getPrefs() {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		boolean bMetric = mPrefs.getBoolean(context.getString(R.string.metric), false);

		Locale mLocale = Locale.getDefault();
		String mImperial = "United States";

		if (mLocale.getDisplayCountry().equals(mImperial) && bMetric == false) {
			metricUnits = false;
		} else {
			metricUnits = true;
		}
	}
}
