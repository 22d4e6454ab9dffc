// Stand-in for the Google Maps v1 add-on's MapView, which no package registry serves: an empty
// view group that keeps its centre, zoom and child views (such as a pin) and draws no map.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class MapView extends ViewGroup {
	GeoPoint center;
	int zoom;
	private final MapController controller = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Puts every child at the top left, where the add-on's MapView places a child at its
		// LayoutParams point.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, getChildAt(i).getMeasuredWidth(), getChildAt(i).getMeasuredHeight());
		}
	}

	/**
	 * Where a child view stands on the map: a point and how the view is aligned on it.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM = 80;
		public static final int CENTER = 1;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
