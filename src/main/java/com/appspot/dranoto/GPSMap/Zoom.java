package com.appspot.dranoto.GPSMap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

public class Zoom extends View {
	public Drawable image; // image drawn centered, sized by the zoom
	ImageButton img;
	ImageButton img1;

	/**
	 * Half the side of the drawn image in pixels; the image spans twice this value, starting at
	 * 40.
	 */
	private int zoomControler = 20;

	public Zoom(Context context) {
		super(context);
		setFocusable(true);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The image is a square centred on the view; image must be set before the first draw.
		image.setBounds(getWidth() / 2 - zoomControler, getHeight() / 2 - zoomControler, getWidth() / 2 + zoomControler, getHeight() / 2 + zoomControler);
		image.draw(canvas);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// if the up key is tapped the zoom in function is activated
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			zoomControler = zoomControler + 10;
		}
		// if the down key is tapped the zoom out function is activated
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			zoomControler = zoomControler - 10;
		}
		// the system checks if the zoom exceeds the minimum
		if (zoomControler < 10) {
			zoomControler = 10;
		}

		invalidate();

		return super.onKeyDown(keyCode, event);
	}

}
