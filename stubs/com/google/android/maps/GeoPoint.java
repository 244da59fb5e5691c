/*
 * Stand-in for Google Maps v1 (com.google.android.maps), a map renderer that is not rebuilt here.
 * A point in micro-degrees, as the app's code builds them.
 */
package com.google.android.maps;

public class GeoPoint {
	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() { return mLatitudeE6; }

	public int getLongitudeE6() { return mLongitudeE6; }
}
