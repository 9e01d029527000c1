// Stand-in for the Crashlytics crash-reporting service, which no registry serves with these calls:
// it logs what it is given through android.util.Log and sends nothing.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void log(String message) {
		Log.i(TAG, message);
	}

	public static void logException(Throwable throwable) {
		Log.e(TAG, "crash", throwable);
	}
}
