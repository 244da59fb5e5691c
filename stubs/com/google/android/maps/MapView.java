/*
 * Stand-in for Google Maps v1 (com.google.android.maps), a renderer that is not rebuilt here.
 * It draws a plain background only; it keeps its centre, zoom and overlays so the app's code runs.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	static final int MAX_ZOOM = 21;
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;
	private final MapController mController = new MapController(this);
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
	}

	public MapController getController() { return mController; }

	public List<Overlay> getOverlays() { return mOverlays; }

	public GeoPoint getMapCenter() { return mCenter; }

	public int getZoomLevel() { return mZoom; }

	public void setBuiltInZoomControls(boolean on) { }
}
