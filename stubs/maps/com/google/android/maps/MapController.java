// Stand-in for the Google Maps v1 add-on's MapController, which no package registry serves: it
// moves its MapView's centre and zoom at once; nothing is drawn.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Sets the centre at once, where the add-on's animateTo pans the map there over time.
	 */
	public void animateTo(GeoPoint point) {
		mapView.center = point;
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = zoomLevel;
		return zoomLevel;
	}
}
