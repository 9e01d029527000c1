/*
 * Receives each new location that a GPSManager's listener gets.
 */
package com.lorranix.android.util;

import android.location.Location;

public interface GPSCallback {
	void onGPSUpdate(Location location);
}
