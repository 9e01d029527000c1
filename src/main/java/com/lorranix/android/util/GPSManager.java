/*
 * Wraps the system LocationManager to read the device location and to ask the user to turn GPS on.
 * getBestLastKnownLocation and the listener both write the static currentLocation, so
 * getCurrentLocation returns the last value any instance saw, or null before any fix.
 * startListening registers the one listener with every enabled provider, and stopListening removes
 * it. stopListening only acts after one of the two location calls has fetched the manager.
 */
package com.lorranix.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

/**
 * Finds where the device is: the best last known fix, and the updates while listening. The
 * newest location of any manager is kept for the whole app.
 */
public class GPSManager {
	/**
	 * Shared by every instance, written only by listener updates and by non-null best fixes, and
	 * never cleared.
	 */
	private static Location currentLocation;

	/**
	 * Fetched again on each location call; it is null until then, which stopListening checks.
	 */
	private LocationManager locationManager;
	private GPSCallback gpsCallback;
	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			currentLocation = location;
			// The shared location is stored first, so the callback can already read it through
			// getCurrentLocation.
			if (gpsCallback != null) {
				gpsCallback.onGPSUpdate(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public static Location getCurrentLocation() {
		return currentLocation;
	}

	public static boolean isGPSEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Checks only the GPS provider; network location being on does not count.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static void launchGPSOptions(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	/**
	 * Asks to turn GPS on; yes opens the location settings.
	 */
	public static void buildAlertMessageNoGps(final Activity activity) {
		buildAlertMessageNoGps(activity, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				launchGPSOptions(activity);
			}
		});
	}

	public static void buildAlertMessageNoGps(Activity activity, DialogInterface.OnClickListener noListener,
			DialogInterface.OnClickListener yesListener) {
		new AlertDialog.Builder(activity)
				.setMessage("Your GPS seems to be disabled, do you want to enable it?")
				.setCancelable(false)
				.setPositiveButton("Yes", yesListener)
				.setNegativeButton("No", noListener)
				.create().show();
	}

	/**
	 * The newest last known fix of the enabled providers (of two as new, the more accurate), or null.
	 */
	public Location getBestLastKnownLocation(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			// getProviders(true) lists only enabled providers, so a disabled provider adds
			// nothing.
			for (String provider : locationManager.getProviders(true)) {
				Location l = locationManager.getLastKnownLocation(provider);
				// For example, fixes at times 100 and 200 give the one at 200 whatever their
				// accuracy. Two fixes at 200 with accuracies 30 and 10 give the 10 one, because a
				// smaller radius is more accurate.
				if (l != null && (best == null || l.getTime() > best.getTime()
						|| (l.getTime() == best.getTime() && l.getAccuracy() < best.getAccuracy()))) {
					best = l;
				}
			}
		} catch (SecurityException e) {
			// Missing permission ends the loop early, but a fix found before the exception is
			// still returned.
			Log.i("GPSManager", "No location permission", e);
		}
		// A null result leaves the shared location as it was.
		if (best != null) {
			currentLocation = best;
		}
		return best;
	}

	public void startListening(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : locationManager.getProviders(true)) {
				// Asks each provider for updates no closer than 60000 ms and 50 m apart. One
				// listener serves all providers, so their updates arrive interleaved.
				locationManager.requestLocationUpdates(provider, 60000, 50, listener);
			}
		} catch (SecurityException e) {
			Log.i("GPSManager", "No location permission", e);
		}
	}

	public void stopListening() {
		if (locationManager != null) {
			// Removes the listener from every provider it was registered with.
			locationManager.removeUpdates(listener);
		}
	}

	public void setGPSCallback(GPSCallback callback) {
		gpsCallback = callback;
	}
}
