/*
 * Shows one image file full-screen in a dialog with pinch zoom and tells a
 * ViewImage.OnDoneListener when it closes. The constructor only records the file name, the screen
 * size and the listener. onCreate checks the file, inflates the touch_image layout sized to the
 * screen and decodes the bitmap to fit. Back or a tap notifies the listener, drops the bitmap
 * reference and dismisses the dialog.
 */
package com.dranoto.touchimage;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.appspot.dranoto.GPSMap.R;
import com.appspot.dranoto.GPSMap.ViewImage;
import com.appspot.dranoto.utils.BitmapUtils;

import java.io.File;

/**
 * Use this dialog for image display when you want advanced touch functions
 */
public class TouchImageViewDialog extends Dialog {
	
	public interface DoneListener {
		void onDone();
	}
	
	private ViewImage.OnDoneListener doneListener;
	private String filename;
	private Bitmap image;
	private ViewGroup.LayoutParams layoutParams;
	private int screenHeight;
	private int screenWidth;
	
	public TouchImageViewDialog(Context context, String imgFilename, 
			int screenWidth, int screenHeight, ViewImage.OnDoneListener listener) {
		super(context, R.style.ViewImageDialog);
		doneListener = listener;
		filename = imgFilename;
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File file = new File(filename);
    	// A missing file closes the dialog at once, still calling the listener so the caller
    	// learns it is done.
    	if(!file.exists()) {
    		doneListener.onDone();
    		image = null;
    		this.dismiss();
    	}
    	else {
    		layoutParams = new ViewGroup.LayoutParams(screenWidth, screenHeight);
    		View view = getLayoutInflater().inflate(R.layout.touch_image, null, true);
    		setContentView(view, layoutParams);
    		// The bitmap is decoded to fit the screen width and height given to the constructor,
    		// not at the file's full size.
    		image = BitmapUtils.decodeFileToSize(file, screenWidth, screenHeight);
    		TouchImageView touchImageView = (TouchImageView) findViewById(R.id.touch_image_view);
    		touchImageView.setImageBitmap(image);
    		touchImageView.setMaxZoom(5f);
    		// A tap closes the picture as Back does.
    		touchImageView.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				// The null event is never read, because the Back branch of onKeyDown ignores
    				// its event argument.
    				onKeyDown(KeyEvent.KEYCODE_BACK, null);
    			}
    		});
    	}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back is handled here; every other key goes to the default Dialog handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doneListener.onDone();
			image = null;
			this.dismiss();
			
			return true;
		} 
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
