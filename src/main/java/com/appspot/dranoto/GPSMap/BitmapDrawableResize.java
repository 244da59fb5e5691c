package com.appspot.dranoto.GPSMap;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

public class BitmapDrawableResize {
	public static BitmapDrawable resizeDrawable(float newWidth, float newHeight, 
				BitmapDrawable bdImage){
		// Factors are target over current size; a 32 px wide bitmap sized to 48 gives 1.5.
		float scaleWidth = newWidth / bdImage.getBitmap().getWidth();
		float scaleHeight = newHeight / bdImage.getBitmap().getHeight();

		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(scaleWidth,scaleHeight);
		// recreate the new Bitmap and set it back
		return( new BitmapDrawable( Bitmap.createBitmap(bdImage.getBitmap(), 
				0, 0, bdImage.getBitmap().getWidth(), bdImage.getBitmap().getHeight(), 
				matrix, true)));
	}

	/**
	 * Same scaling as resizeDrawable, but returns the bitmap without wrapping it.
	 */
	public static Bitmap resizeBitmapDrawable(float newWidth, float newHeight, 
			BitmapDrawable bdImage){
		Bitmap bitmapOrig = bdImage.getBitmap();
		float scaleWidth = newWidth / bitmapOrig.getWidth();
		float scaleHeight = newHeight / bitmapOrig.getHeight();

		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(scaleWidth,scaleHeight);
		// recreate the new Bitmap and set it back
		return( Bitmap.createBitmap(bitmapOrig, 
				0, 0, bitmapOrig.getWidth(), bitmapOrig.getHeight(), 
				matrix, true));
	}

	/**
	 * Same scaling, taking a Bitmap directly.
	 */
	public static Bitmap resizeBitmap(float newWidth, float newHeight, 
			Bitmap bdImage){
		float scaleWidth = newWidth / bdImage.getWidth();
		float scaleHeight = newHeight / bdImage.getHeight();
		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(scaleWidth,scaleHeight);

		// recreate the new Bitmap and set it back
		return( Bitmap.createBitmap(bdImage, 
				0, 0, bdImage.getWidth(), bdImage.getHeight(), 
				matrix, true));
	}
}
