package com.appspot.dranoto.GPSMap;

/**
 * One marker (flags row), built from its id, display flag and image id; the app reads its image id.
 */
public class Marker {
	private final int mImageId;

	public Marker(int flagId, boolean display, int imageId) {
		mImageId = imageId;
	}

	public int getImageId() { return mImageId; }
}
