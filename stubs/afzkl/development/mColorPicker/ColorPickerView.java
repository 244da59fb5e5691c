/*
 * Stand-in for the mColorPicker library (afzkl.development.mColorPicker), which no registry serves.
 * Only the listener type that the app names.
 */
package afzkl.development.mColorPicker;

public class ColorPickerView {
	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}
}
