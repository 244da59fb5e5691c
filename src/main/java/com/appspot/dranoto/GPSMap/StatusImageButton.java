/*
 * An ImageButton that reports every layout pass to one optional listener, passing along the
 * changed flag and the new bounds relative to its parent, so a host can react when the button is
 * placed or resized.
 */
package com.appspot.dranoto.GPSMap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton defined to notify hosting activity of layout change.
 */
public class StatusImageButton extends ImageButton {

	/**
	 * Callback for layout changed events
	 */
	public interface OnLayoutChangedListener {
		public void layout(final boolean changed, final int l, final int t, final int r, final int b);
	}
	
	private OnLayoutChangedListener layoutChangedListener;

	/**
	 * Constructors
	 */
	public StatusImageButton(final Context context) {
		super(context);
	}
	public StatusImageButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	public StatusImageButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		// With no listener set it lays out as a plain ImageButton; the callback runs before the
		// button's own layout.
		if (layoutChangedListener != null) {
			layoutChangedListener.layout(changed, l, t, r, b);
		}
		super.onLayout(changed, l, t ,r, b);
	}

	/**
	 * Replaces any earlier listener; null stops the reports.
	 */
	public void setLayoutChangedListener(final OnLayoutChangedListener layoutChangedListener) {
		this.layoutChangedListener = layoutChangedListener;
	}
	
}
