package com.appspot.dranoto.GPSMap;

/**
 * One marker (flags row): its id, whether its placemarks are displayed, and its image id.
 */
public class Marker {
	private final int mFlagId;
	private final boolean mDisplay;
	private final int mImageId;

	public Marker(int flagId, boolean display, int imageId) {
		mFlagId = flagId;
		mDisplay = display;
		mImageId = imageId;
	}

	public int getImageId() { return mImageId; }
}
