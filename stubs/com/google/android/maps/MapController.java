/*
 * Stand-in for Google Maps v1 (com.google.android.maps): moves the MapView's centre and zoom.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) { mMapView = mapView; }

	public void setCenter(GeoPoint point) { mMapView.mCenter = point; }

	public void animateTo(GeoPoint point) { setCenter(point); }

	public int setZoom(int zoomLevel) {
		mMapView.mZoom = Math.max(1, Math.min(MapView.MAX_ZOOM, zoomLevel));
		return mMapView.mZoom;
	}
}
