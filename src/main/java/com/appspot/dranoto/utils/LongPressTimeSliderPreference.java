/*
 * A settings-screen preference for choosing a long-press time in milliseconds with a SeekBar,
 * storing it as an int under the preference key. onSetInitialValue seeds oldValue from storage or
 * from the XML default, which onGetDefaultValue snaps through validateValue. onCreateView then
 * draws the bar at oldValue with a seconds label. onProgressChanged snaps each move to 500 ms,
 * lets the change listener veto it, clamps it to 1000–5000, relabels it and writes it through
 * updatePreference. monitorBox is created in onCreateView, the same place the bar's listener is
 * registered, so every onProgressChanged call finds it set.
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

public class LongPressTimeSliderPreference extends Preference implements
		OnSeekBarChangeListener {
	// Android Preference attributes:
	static public int maximum = 6000;
	/**
	 * Lowest stored value; positions at or below 1000 are pulled up to it.
	 */
	static public int minimum = 1000;
	/**
	 * Snap step: progress is rounded to a multiple of 500 ms.
	 */
	static public int interval = 500;
	private static int minHeight = 85;
	private TextView monitorBox;
	/**
	 * Last accepted snapped position, set before any clamping; it seeds the bar in onCreateView
	 * and is restored when the change listener rejects a move.
	 */
	private float oldValue = 1000;

	public LongPressTimeSliderPreference(Context context) {
		super(context);
	}

	public LongPressTimeSliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LongPressTimeSliderPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Builds a vertical stack of title, summary, SeekBar and a centered seconds label, and
	 * registers this object to receive the bar's moves.
	 */
	@Override
	protected View onCreateView(ViewGroup parent) {
		// Create the SeekBar to select the long press time in milliseconds.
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

		LinearLayout.LayoutParams paramsMonitor = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		paramsMonitor.gravity = Gravity.CENTER;

		layout.setPadding(30, 5, 15, 5);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView viewKey = new TextView(getContext());
		viewKey.setText(getTitle());
		viewKey.setTextSize(20);
		viewKey.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		viewKey.setTextColor(Color.WHITE);

		viewKey.setGravity(Gravity.CENTER);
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
		// The bar spans 0–6000, but only 1000–5000 is ever stored; onProgressChanged pulls the
		// ends back in.
		bar.setMax(maximum);
		bar.setProgress((int) this.oldValue);
		bar.setLayoutParams(paramsBar);
		bar.setOnSeekBarChangeListener(this);

		LinearLayout layoutMonitor = new LinearLayout(getContext());
		layoutMonitor.setOrientation(LinearLayout.HORIZONTAL);

		//Monitor box displays the current long press time setting.
		this.monitorBox = new TextView(getContext());
		this.monitorBox.setGravity(Gravity.CENTER);
		this.monitorBox.setTextSize(12);
		this.monitorBox.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
		this.monitorBox.setLayoutParams(paramsMonitor);
		this.monitorBox.setPadding(2, 15, 0, 0);
				
		// The label shows seconds with one decimal, e.g. progress 2500 gives 2.5 seconds; anything
		// up to 1000 shows as 1.0 with the singular word.
		int progress = bar.getProgress();
		float progValue = (float) progress/1000;
		if (progValue <= 1) {
			//Set progress to a minimum of one second.
			progValue = 1;
			this.monitorBox.setText((Float.toString(progValue)) + " "
					+ (this.getContext().getString(R.string.second)));
			progValue = minimum;
		} else {
			this.monitorBox.setText((Float.toString(progValue)) + " "
					+ (this.getContext().getString(R.string.seconds)));
		}

		layoutMonitor.addView(monitorBox);
		layoutMonitor.setLayoutParams(paramsMonitor);

		layout.addView(viewKey);
		layout.addView(viewSummary);
		layout.addView(bar);
		layout.addView(layoutMonitor);
		layout.setId(android.R.id.widget_frame);
		return layout;
	}

	/**
	 * Snaps the raw position to the nearest 500, e.g. 2740 / 500 = 5.48 rounds to 5, giving 2500,
	 * while 2750 gives 5.5, which rounds up to 3000.
	 */
	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
		newValue = Math.round((float) newValue / interval) * interval;
		if (!callChangeListener(newValue)) { // Give the client a chance to ignore this change.
			// On a veto the bar goes back to the last accepted position and nothing is written.
			seek.setProgress((int) this.oldValue);
			return;
		}
		this.oldValue = newValue;
		float progValue = (float) newValue/1000;
		// Clamp to 1000–5000: a drag to 300 snaps to 500 (0.6 rounds to 1), reads 0.5 s and is
		// stored as 1000; a drag to 5800 snaps to 6000 and is stored as 5000.
		if (progValue <= 1) {
			// Set progress to a minimum of one second
			progValue = 1;
			this.monitorBox.setText((Float.toString(progValue)) + " "
					+ (this.getContext().getString(R.string.second)));
			seek.setProgress(minimum);
			newValue = minimum;
		} else if (progValue >= 5) {
			// Set progress to a maximum of five seconds
			progValue = 5;
			this.monitorBox.setText((Float.toString(progValue)) + " "
					+ (this.getContext().getString(R.string.seconds)));
			newValue = maximum - minimum;
			seek.setProgress(newValue);
		} else {
			this.monitorBox.setText((Float.toString(progValue)) + " "
					+ (this.getContext().getString(R.string.seconds)));
		}
		// Persist the clamped value, then notifyChanged so the preference's views are refreshed.
		updatePreference(newValue);
		notifyChanged();
	}

	public void onStartTrackingTouch(SeekBar seek) {
	}

	public void onStopTrackingTouch(SeekBar seek) {
	}

	/**
	 * Reads the XML default, falling back to 1000, and snaps it to a bar position, e.g. 2300
	 * becomes 2500.
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		int dValue = ta.getInt(index, 1000); // Default value if a preference value has yet to be set.
		return validateValue(dValue);
	}

	/**
	 * Restoring takes the stored int (1000 if absent); otherwise the default from
	 * onGetDefaultValue is used and written at once so later reads find it. Either way it becomes
	 * the bar's starting position.
	 */
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		Integer temp = restore ? getPersistedInt(1000) : (Integer) defaultValue;
		if (!restore)
			persistInt(temp);
		this.oldValue = temp;
	}

	/**
	 * Values above 5000 become 6000, values below 1000 become 1000, and others round to the
	 * nearest multiple of 500.
	 */
	private int validateValue(int value) {
		// Make sure a value corresponds with a seekbar position.
		if (value > (maximum - minimum))
			value = maximum;
		else if (value < minimum)
			value = minimum;
		else if (value % interval != 0)
			value = Math.round((float) value / interval) * interval;
		return value;
	}

	/**
	 * Writes the int under this preference's key with a synchronous commit, raising anything below
	 * 1000 to 1000.
	 */
	private void updatePreference(int newValue) {
		int preference;
		if (newValue < minimum)
			preference = minimum;
		else
			preference = newValue;
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(getKey(), preference);
		editor.commit();
	}
}
