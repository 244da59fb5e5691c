/*
 * Stand-in for the mColorPicker library (afzkl.development.mColorPicker), which no registry serves.
 * A small working colour picker: alpha, red, green and blue sliders over a preview of the colour.
 * The buttons are the caller's, set with setButton.
 */
package afzkl.development.mColorPicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {
	private final View mPreview;
	private final SeekBar[] mBars = new SeekBar[4];

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		mPreview = new View(context);
		layout.addView(mPreview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 60));
		int[] parts = { Color.alpha(initialColor), Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor) };
		for (int i = 0; i < mBars.length; i++) {
			mBars[i] = new SeekBar(context);
			mBars[i].setMax(255);
			mBars[i].setProgress(parts[i]);
			mBars[i].setOnSeekBarChangeListener(this);
			layout.addView(mBars[i]);
		}
		mPreview.setBackgroundColor(initialColor);
		setView(layout);
	}

	public void setAlphaSliderVisible(boolean visible) {
		mBars[0].setVisibility(visible ? View.VISIBLE : View.GONE);
		if (!visible) mBars[0].setProgress(255);
	}

	public int getColor() {
		return Color.argb(mBars[0].getProgress(), mBars[1].getProgress(), mBars[2].getProgress(), mBars[3].getProgress());
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mPreview.setBackgroundColor(getColor());
	}

	public void onStartTrackingTouch(SeekBar seekBar) {}

	public void onStopTrackingTouch(SeekBar seekBar) {}
}
