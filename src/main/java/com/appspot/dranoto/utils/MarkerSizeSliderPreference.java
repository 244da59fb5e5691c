/*
 * A settings-screen preference for choosing a marker size on a SeekBar, storing it as an int under
 * the preference key. onSetInitialValue seeds oldValue from storage, or from 50 when not
 * restoring. onCreateView draws the bar at that position, with the number shown between Small and
 * Large labels. onProgressChanged snaps each move to a step of 10, lets the change listener veto
 * it, clamps it to 10–200 and persists it through updatePreference. oldValue is shared by these
 * steps as the starting position and as the value restored on a veto.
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

public class MarkerSizeSliderPreference extends Preference implements
		OnSeekBarChangeListener {
	// Android Preference attributes:
	static public int maximum = 210;
	static public int minimum = 0;
	/**
	 * Largest size that onCreateView and onProgressChanged allow.
	 */
	private static int maxpref = 200;
	/**
	 * Smallest size that onCreateView and onProgressChanged allow.
	 */
	private static int minpref = 10;
	/**
	 * Snap step for bar positions.
	 */
	static public int interval = 10;
	private static int minHeight = 85;
	private TextView monitorBox;
	/**
	 * Last accepted size, taken after clamping; it seeds the bar and is restored when the listener
	 * vetoes a change.
	 */
	private float oldValue = 50;

	public MarkerSizeSliderPreference(Context context) {
		super(context);
	}

	public MarkerSizeSliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public MarkerSizeSliderPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Builds a vertical stack of title, summary, SeekBar and a row with Small, the current size
	 * and Large, and registers this object for the bar's moves.
	 */
	@Override
	protected View onCreateView(ViewGroup parent) {
		// Creates the SeekBar to select a marker size.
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

		// The size readout has a fixed 100-pixel width, while the Small and Large labels share the
		// rest by equal weight.
		LinearLayout.LayoutParams paramsMonitor = new LinearLayout.LayoutParams(
				100, LayoutParams.WRAP_CONTENT);
		paramsMonitor.gravity = Gravity.CENTER;

		LinearLayout.LayoutParams paramsSmall = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsSmall.gravity = Gravity.LEFT;
		paramsSmall.weight = 1.0f;

		LinearLayout.LayoutParams paramsLarge = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsLarge.gravity = Gravity.RIGHT;
		paramsLarge.weight = 1.0f;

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

		TextView viewSmall = new TextView(getContext());
		viewSmall.setText(getContext().getResources().getString(R.string.small));
		viewSmall.setTextSize(12);
		viewSmall.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
		viewSmall.setGravity(Gravity.LEFT);
		viewSmall.setLayoutParams(paramsSmall);
		//monitor box displays selected size
		this.monitorBox = new TextView(getContext());
		this.monitorBox.setTextSize(12);
		this.monitorBox.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
		this.monitorBox.setLayoutParams(paramsMonitor);
		this.monitorBox.setPadding(2, 15, 0, 0);

		// Pull the starting position into 10–200 before showing it, e.g. a stored 0 shows as 10
		// and 210 as 200; in-range values are set back unchanged.
		int progress = bar.getProgress();
		if ((progress <= maxpref) && (progress >= minpref)){
			bar.setProgress(progress);
		}else if (progress > maxpref){
			progress = maxpref;
			bar.setProgress(progress);
		}else {
			progress = minpref;
			bar.setProgress(progress);
		}
		this.monitorBox.setText(String.valueOf(progress));
		
		TextView viewLarge = new TextView(getContext());
		viewLarge.setText(getContext().getResources().getString(R.string.large));
		viewLarge.setTextSize(12);
		viewLarge.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
		viewLarge.setGravity(Gravity.RIGHT);
		viewLarge.setLayoutParams(paramsLarge);
				
		layoutMonitor.addView(viewSmall);
		layoutMonitor.addView(monitorBox);
		layoutMonitor.addView(viewLarge);

		layout.addView(viewKey);
		layout.addView(viewSummary);
		layout.addView(bar);
		layout.addView(layoutMonitor);
		layout.setId(android.R.id.widget_frame);
		return layout;
	}

	/**
	 * Snaps to the nearest 10, e.g. 137 / 10 = 13.7 rounds to 140, and 205 gives 20.5, which
	 * rounds up to 210.
	 */
	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
		newValue = Math.round((float) newValue / interval) * interval;
		if (!callChangeListener(newValue)) { // Give the client a chance to ignore this change.
			// On a veto the bar returns to the last accepted size and nothing is written.
			seek.setProgress((int) this.oldValue);
			return;
		}
		// Clamp to 10–200, so 210 becomes 200 and 0 becomes 10; the bar is then moved to the
		// clamped spot so thumb and label agree.
		if ((newValue > maxpref)||(newValue < minpref)) {
			if (newValue > maxpref) {
				newValue = maxpref;
			}else {
				newValue = minpref;
			}
		}
		seek.setProgress(newValue);
		// oldValue takes the clamped value, so a later veto restores a position within 10–200.
		this.oldValue = newValue;
		this.monitorBox.setText(String.valueOf(newValue));
		// Persist, then notifyChanged so the preference's views are refreshed.
		updatePreference(newValue);
		notifyChanged();
	}

	public void onStartTrackingTouch(SeekBar seek) {
	}

	public void onStopTrackingTouch(SeekBar seek) {
	}

	/**
	 * Reads the XML default, falling back to 50, and snaps it with validateValue, e.g. 47 becomes
	 * 50.
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		int dValue = ta.getInt(index, 50); // Default value if a preference value has yet to be set.
		return validateValue(dValue);
	}

	/**
	 * Restoring takes the stored int (50 if absent); otherwise 50 itself is used and persisted,
	 * and the defaultValue argument is not read.
	 */
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		int temp = restore ? getPersistedInt(50) : 50;
		if (!restore)
			persistInt(temp);
		this.oldValue = temp;
	}

	/**
	 * Caps at 210, raises anything below 10 to 10 and rounds the rest to the nearest 10; unlike
	 * onProgressChanged it lets 210 through.
	 */
	private int validateValue(int value) {
		// Make sure a value corresponds with a seekbar position.
		if (value > maximum)
			value = maximum;
		else if (value < 10)
			value = 10;
		else if (value % interval != 0)
			value = Math.round((float) value / interval) * interval;
		return value;
	}

	/**
	 * Writes the size as an int under the key with a synchronous commit; the caller has already
	 * clamped it.
	 */
	private void updatePreference(int newValue) {
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(getKey(), newValue);
		editor.commit();
	}
}
