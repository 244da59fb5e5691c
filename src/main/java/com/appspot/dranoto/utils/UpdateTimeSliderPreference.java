/*
 * A settings-screen preference for choosing an update period in seconds on a SeekBar, storing the
 * snapped bar position as a String under the preference key. onSetInitialValue seeds oldValue by
 * parsing the stored or default String. onCreateView draws the bar at that position between heavy-
 * and light-power labels. onProgressChanged snaps each move to a step of 10, lets the change
 * listener veto it, and labels it in whole seconds, or as passive once it passes 100 seconds. The
 * label shows (position - 10) / 10 seconds while the position itself is what gets stored, so
 * position 150 reads 14 seconds but 150 is saved.
 */
package com.appspot.dranoto.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.appspot.dranoto.GPSMap.R;

public class UpdateTimeSliderPreference extends Preference implements
		OnSeekBarChangeListener {
	// Android Preference attributes:
	static public int maximum = 1200;
	/**
	 * Offset subtracted before dividing by interval to get seconds; also the lowest position the
	 * bar is moved back to.
	 */
	static public int minimum = 10;
	/**
	 * Snap step, and the divisor that turns a position into seconds.
	 */
	static public int interval = 10;
	private static int minHeight = 85;
	private static int maxpref = 100; // For the active update period (slider bar) maximum is 100 seconds
	private static int minpref = 0; // Minimum is 0 seconds
	private TextView monitorBox;
	/**
	 * Last accepted snapped position, set before any clamping; it seeds the bar and is restored on
	 * a veto.
	 */
	private float oldValue = 150;

	public UpdateTimeSliderPreference(Context context) {
		super(context);
	}

	public UpdateTimeSliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UpdateTimeSliderPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Builds a vertical stack of title, summary, SeekBar and a row with the heavy-power label, the
	 * seconds readout and the light-power label.
	 */
	@Override
	protected View onCreateView(ViewGroup parent) {
		// Creates the SeekBar to select GPS location update time in seconds.
		LinearLayout layout = new LinearLayout(getContext());

		LinearLayout.LayoutParams paramsKey = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsKey.gravity = Gravity.LEFT;
		paramsKey.weight = 1.0f;

		LinearLayout.LayoutParams paramsSummary = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsSummary.gravity = Gravity.LEFT;
		paramsSummary.weight = 1.0f;

		LinearLayout.LayoutParams paramsBar = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		paramsBar.gravity = Gravity.LEFT;
		paramsBar.setMargins(5, 10, 5, 0);

		// The readout gets a fixed 220-pixel width, while the two power labels share the rest by
		// equal weight.
		LinearLayout.LayoutParams paramsMonitor = new LinearLayout.LayoutParams(
				220, LayoutParams.WRAP_CONTENT);
		paramsMonitor.gravity = Gravity.CENTER;

		LinearLayout.LayoutParams paramsHeavy = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsHeavy.gravity = Gravity.LEFT;
		paramsHeavy.weight = 1.0f;

		LinearLayout.LayoutParams paramsLight = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsLight.gravity = Gravity.RIGHT;
		paramsLight.weight = 1.0f;

		layout.setPadding(30, 10, 15, 10);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView viewKey = new TextView(getContext());
		viewKey.setText(getTitle());
		viewKey.setTextSize(20);
		viewKey.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		viewKey.setTextColor(Color.WHITE);

		viewKey.setGravity(Gravity.LEFT);
		viewKey.setLayoutParams(paramsKey);

		TextView viewSummary = new TextView(getContext());
		viewSummary.setText(getSummary());
		viewSummary.setTextSize(13);
		viewSummary.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		viewSummary.setGravity(Gravity.LEFT);
		viewSummary.setLayoutParams(paramsSummary);

		SeekBar bar = new SeekBar(getContext());
		bar.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.seekbar_progress));
		bar.setThumb(getContext().getResources().getDrawable(R.drawable.seekbar_thumb));
		bar.setMax(maximum);
		bar.setProgress((int) this.oldValue);
		bar.setLayoutParams(paramsBar);
		bar.setOnSeekBarChangeListener(this);

		LinearLayout layoutMonitor = new LinearLayout(getContext());
		layoutMonitor.setOrientation(LinearLayout.HORIZONTAL);

		TextView viewHeavy = new TextView(getContext());
		viewHeavy.setText(getContext().getResources().getString(
				R.string.power_heavy));
		viewHeavy.setTextSize(12);
		viewHeavy.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
		viewHeavy.setGravity(Gravity.LEFT);
		viewHeavy.setLayoutParams(paramsHeavy);

		this.monitorBox = new TextView(getContext());
		this.monitorBox.setTextSize(12);
		this.monitorBox.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
		this.monitorBox.setLayoutParams(paramsMonitor);
		this.monitorBox.setPadding(2, 15, 0, 0);
		
		// Seconds come from integer division: progress 150 gives (150 - 10) / 10 = 14, and
		// progress 0 gives -1, so it shows 0 seconds and the bar moves to 10.
		int progress = bar.getProgress();
		int progValue = (progress - minimum)/interval;
		if (progValue < minpref){
			progValue = minpref;
			progress = minimum;
			bar.setProgress(progress);
			this.monitorBox.setText((Integer.toString(progValue)) + " " + (this.getContext().getString(R.string.seconds)));
		}else if (progValue == 1){
			this.monitorBox.setText((Integer.toString(progValue)) + " " + (this.getContext().getString(R.string.second)));
		}
		// From 1020 on, (1020 - 10) / 10 = 101 exceeds 100, so the bar is pinned at 1190 and the
		// label reads passive instead of a number.
		if (progValue > maxpref) {
			progress = maximum - minimum;
			bar.setProgress(progress);
			this.monitorBox.setText(getContext().getResources().getString(R.string.passive));
		} else if (progValue != 1) {
			this.monitorBox.setText((Integer.toString(progValue)) + " " + (this.getContext().getString(R.string.seconds)));
		}
		TextView viewLight = new TextView(getContext());
		viewLight.setText(getContext().getResources().getString(R.string.power_light));
		viewLight.setTextSize(12);
		viewLight.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
		viewLight.setGravity(Gravity.RIGHT);
		viewLight.setLayoutParams(paramsLight);
				
		layoutMonitor.addView(viewHeavy);
		layoutMonitor.addView(this.monitorBox);
		layoutMonitor.addView(viewLight);

		layout.addView(viewKey);
		layout.addView(viewSummary);
		layout.addView(bar);
		layout.addView(layoutMonitor);
		layout.setId(android.R.id.widget_frame);
		return layout;
	}

	/**
	 * Snaps to the nearest 10, e.g. 147 / 10 = 14.7 rounds to 150, which reads as 14 seconds.
	 */
	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
		newValue = Math.round((float) newValue/interval)*interval;
		if (!callChangeListener(newValue)) { // Give the client a chance to ignore this change.
			// On a veto the bar returns to the last accepted position and nothing is written.
			seek.setProgress((int) this.oldValue);
			return;
		}
		this.oldValue = newValue;
		int progValue = (newValue - minimum)/interval;
		// Only a snapped 0 lands here, since (0 - 10) / 10 = -1: 0 is stored, while the bar moves
		// to 10 and the label reads 0 seconds.
		if (progValue < minpref){
			newValue = 0;
			progValue = minpref;
			seek.setProgress(minimum);
			this.monitorBox.setText((Integer.toString(progValue)) + " " + (this.getContext().getString(R.string.seconds)));
		}else if (progValue == 1){
			this.monitorBox.setText((Integer.toString(progValue)) + " " + (this.getContext().getString(R.string.second)));
		}
		// Past 100 seconds the stored value becomes 1190 and the label switches to passive;
		// in-range values are stored as the snapped position, e.g. 150, not 14.
		if (progValue > maxpref) {
			newValue = maximum - minimum;
			seek.setProgress(newValue);
			this.monitorBox.setText(getContext().getResources().getString(R.string.passive));
		} else if (progValue != 1) {
			this.monitorBox.setText((Integer.toString(progValue)) + " " + (this.getContext().getString(R.string.seconds)));
		}
		// Stored as a String, which onSetInitialValue parses back, so both must keep the same
		// type.
		updatePreference(newValue);
		notifyChanged();
	}

	public void onStartTrackingTouch(SeekBar seek) {
	}

	public void onStopTrackingTouch(SeekBar seek) {
	}

	/**
	 * Reads the XML default, falling back to 15, and snaps it with validateValue: 15 / 10 = 1.5
	 * rounds to 2, giving 20.
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		int dValue = ta.getInt(index, 15); // Default value if a preference value has yet to be set.
		return validateValue(dValue);
	}

	/**
	 * Restoring reads the stored String ("15" if absent); otherwise the default is turned into a
	 * String and persisted. parseInt then needs a plain integer string.
	 */
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		String temp = restore ? getPersistedString("15") : String
				.valueOf(defaultValue);
		if (!restore)
			persistString(temp);
		this.oldValue = Integer.parseInt(temp);
	}

	/**
	 * Caps at 1200, raises negatives to 0 and rounds the rest to the nearest 10.
	 */
	private int validateValue(int value) {
		// Make sure a value corresponds with a seekbar position.
		if (value > maximum)
			value = maximum;
		else if (value < 0)
			value = 0;
		else if (value % interval != 0)
			value = Math.round((float) value / interval) * interval;

		return value;
	}

	/**
	 * Writes the position as a String under the key with a synchronous commit.
	 */
	private void updatePreference(int newValue) {
		SharedPreferences.Editor editor = getEditor();
		editor.putString(getKey(), String.valueOf(newValue));
		editor.commit();
	}
}
