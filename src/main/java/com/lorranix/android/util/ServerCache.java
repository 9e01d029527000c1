/*
 * A process-wide map from request URL to response text, with every access synchronized on the
 * class. Entries stay until clearURLsCash runs or the process ends.
 */
package com.lorranix.android.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Server answers by URL, in memory for this run.
 */
public class ServerCache {
	private static final Map<String, String> urls = new HashMap<String, String>();

	public static synchronized void clearURLsCash() {
		urls.clear();
	}

	public static synchronized String get(String url) {
		return urls.get(url);
	}

	public static synchronized void put(String url, String response) {
		urls.put(url, response);
	}
}
