// Stand-in for the Google Maps v1 add-on's MapActivity, which no package registry serves: a plain
// Activity with the two questions a map screen must answer.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();

	protected boolean isLocationDisplayed() {
		return false;
	}
}
