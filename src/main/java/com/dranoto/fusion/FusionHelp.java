/*
 * Shows the fusion help string in a padded TextView wrapped in a ScrollView, built in code without
 * a layout resource, so text longer than the screen scrolls.
 */
package com.dranoto.fusion;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.appspot.dranoto.GPSMap.R;

/**
 * Fusion Help: how to authorize and what import and delete do.
 */
public class FusionHelp extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView helpText = new TextView(this);
		helpText.setPadding(16, 16, 16, 16);
		helpText.setText(R.string.fusion_help_text);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(helpText);
		setContentView(scrollView);
	}
}
