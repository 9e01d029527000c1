/*
 * Runs one background job with an optional splash or progress dialog around it. go calls
 * setupSplash or shows the dialog on the calling thread, so it belongs on the UI thread, and then
 * starts a new thread for doSearch. That thread posts back to the activity's UI thread, which
 * closes the dialog, clears running and calls doneLoading. isRunning reads true from go until just
 * before doneLoading.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Runs doSearch off the UI thread, then doneLoading on it. Type 0 first calls setupSplash, type 1
 * shows a progress dialog with the message while it runs, type 2 shows nothing.
 */
public abstract class SearchRunnable {
	private final Activity activity;
	private final int type;
	private final String message;
	private final boolean cancelable;
	/**
	 * Read through isRunning from any thread; volatile so that a read sees the latest write.
	 */
	private volatile boolean running = false;
	/**
	 * Set only for type 1 and null otherwise, which the closing step checks.
	 */
	private ProgressDialog progress;

	public SearchRunnable(Activity activity, int type, String message) {
		this(activity, type, message, true);
	}

	/**
	 * @param cancelable whether back cancels the progress dialog of type 1
	 */
	public SearchRunnable(Activity activity, int type, String message, boolean cancelable) {
		this.activity = activity;
		this.type = type;
		this.message = message;
		this.cancelable = cancelable;
	}

	protected void setupSplash() {
	}

	protected abstract void doSearch();

	protected abstract void doneLoading();

	public boolean isRunning() {
		return running;
	}

	public void go() {
		running = true;
		if (type == 0) {
			setupSplash();
		} else if (type == 1) {
			progress = ProgressDialog.show(activity, "", message, true, cancelable);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				doSearch();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The isShowing check skips a dialog that back has already cancelled,
						// which can happen when it is cancelable.
						if (progress != null && progress.isShowing()) {
							progress.dismiss();
						}
						// Cleared before doneLoading, so isRunning already reads false inside it.
						running = false;
						doneLoading();
					}
				});
			}
		}).start();
	}
}
