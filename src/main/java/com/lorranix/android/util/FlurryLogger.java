/*
 * Sends one analytics event through FlurryAgent, named by the category and carrying a single
 * parameter whose key is the event and whose value is the value.
 */
package com.lorranix.android.util;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryLogger {

	/**
	 * Logs an analytics event under its category, with the value for that event.
	 */
	public static void logFlurryEvent(String category, String event, String value) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(event, value);
		FlurryAgent.logEvent(category, params);
	}
}
