package com.appspot.dranoto.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Bitmap helpers: decoding files and blobs at a reduced size, PNG blobs and their hash strings.
 */
public class BitmapUtils {

	/**
	 * The largest power of two that keeps both sides at or above the wanted size.
	 */
	private static int sampleSize(BitmapFactory.Options bounds, int width, int height) {
		int sample = 1;
		while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		return sample;
	}

	private static BitmapFactory.Options sampled(BitmapFactory.Options bounds, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize(bounds, width, height);
		return options;
	}

	/**
	 * Decodes an image file subsampled so that its shorter side is about size px; null when the
	 * file is missing or no image.
	 */
	public static Bitmap decodeFile(File file, int size) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
			return BitmapFactory.decodeFile(file.getPath(), sampled(bounds, size, size));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Decodes an image blob subsampled to about size px; null when it is no image.
	 */
	public static Bitmap decodeByteArray(byte[] data, int offset, int length, int size) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, offset, length, bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
			return BitmapFactory.decodeByteArray(data, offset, length, sampled(bounds, size, size));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Decodes an image file scaled to fit within width x height, keeping its proportions; null on
	 * failure.
	 */
	public static Bitmap decodeFileToSize(File file, int width, int height) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || width <= 0 || height <= 0) return null;
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), sampled(bounds, width, height));
			if (bitmap == null) return null;
			float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
			int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
			int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
			return Bitmap.createScaledBitmap(bitmap, w, h, true);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The bitmap as PNG bytes, as stored in images.imageblob.
	 */
	public static byte[] getBitmapAsByteArray(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * A digest as lowercase hex, the form kept in the unique images.hash.
	 */
	public static String toBlobString(byte[] md5) {
		StringBuilder hex = new StringBuilder();
		for (byte b : md5) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/**
	 * A copy of the drawable drawn at width x height; null for a null drawable.
	 */
	public static BitmapDrawable resize(Drawable drawable, int width, int height) {
		if (drawable == null || width <= 0 || height <= 0) return null;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		android.graphics.Rect bounds = drawable.copyBounds();
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		drawable.setBounds(bounds);
		return new BitmapDrawable(bitmap);
	}
}
