/*
 * Keeps a per-version login counter in the shared preferences. handleAppVersionChange resets it to
 * 0 when the stored version name differs from the installed one, and updateLoginCount adds one.
 * Running the reset check before counting makes the first login of a new version count as 1.
 */
package com.lorranix.android.util;

import android.content.Context;

/**
 * Counts the logins of this app version, toward asking for a rating.
 */
public class RatingAppUtil {
	static final String LOGIN_COUNT = "logincount";
	private static final String RATED_VERSION = "logincountversion";

	/**
	 * A new app version starts the count again.
	 */
	public static void handleAppVersionChange(Context context) {
		String version = ProjectUtil.getAppVersion(context);
		if (!version.equals(ProjectUtil.readPrefStringParam(context, RATED_VERSION))) {
			ProjectUtil.updatePrefIntParam(context, LOGIN_COUNT, 0);
			ProjectUtil.updatePrefStringParam(context, RATED_VERSION, version);
		}
	}

	public static void updateLoginCount(Context context) {
		// A missing count reads as 0, so the first call stores 1.
		ProjectUtil.updatePrefIntParam(context, LOGIN_COUNT, ProjectUtil.readPrefIntParam(context, LOGIN_COUNT) + 1);
	}
}
