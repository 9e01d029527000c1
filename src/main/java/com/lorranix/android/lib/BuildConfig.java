package com.lorranix.android.lib;

public final class BuildConfig {
	/** Starts the crash-reporting kit at launch. */
	public static final boolean enableCrashlytics = true;
}
