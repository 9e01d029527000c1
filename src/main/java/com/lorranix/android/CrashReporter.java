/*
 * Records an uncaught exception with Crashlytics, then, only when a network is connected, sends
 * its stack trace with the device's guid to the server from a helper thread, and last passes the
 * exception to the handler it replaced. It must be installed as the default handler with the
 * earlier handler passed in, so that the chain keeps working.
 */
package com.lorranix.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.util.ProjectUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reports an uncaught exception to Crashlytics, and to the server when the device is connected,
 * then hands it on to the handler that was in place before.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler previousHandler;
	private final ConnectivityManager connectivityManager;
	private final Context context;

	public CrashReporter(Thread.UncaughtExceptionHandler previousHandler, ConnectivityManager connectivityManager,
			Context context) {
		this.previousHandler = previousHandler;
		this.connectivityManager = connectivityManager;
		this.context = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Logged before the network check, so Crashlytics gets every crash, online or not.
		Crashlytics.logException(ex);
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		if (network != null && network.isConnected()) {
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			final String report = trace.toString();
			final String guid = ProjectUtil.getGuid(context);
			// The report goes from its own thread, as the crash may be on the UI thread.
			Thread sender = new Thread(new Runnable() {
				@Override
				public void run() {
					SearchProvider.getInstance().sendCrashReport(guid, report);
				}
			});
			sender.start();
			try {
				// Waits at most 10 seconds for the report, then goes on to the previous handler
				// whether or not the send finished.
				sender.join(10000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that catching the exception cleared.
				Thread.currentThread().interrupt();
			}
		}
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}

	public static void logCrashLyticsLog(String message) {
		Crashlytics.log(message);
	}

	/**
	 * Unlike logCrashLyticsLog, also writes the message to the device log under the tag
	 * CrashReporter.
	 */
	public static void Log(String message) {
		android.util.Log.i("CrashReporter", message);
		Crashlytics.log(message);
	}
}
