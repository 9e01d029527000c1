/*
 * Keeps one process-wide map from keys to objects, so a screen can leave a live object for another
 * to fetch by key. getInstance creates the map lazily, and initiate replaces it with an empty one,
 * which drops every stored value.
 */
package com.lorranix.android.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands data from one screen to the next: the sender puts it under a key that it passes as the
 * "chacheParam" extra.
 */
public class DataDictionary {
	private static DataDictionary instance;
	private final Map<String, Object> data = new HashMap<String, Object>();

	public static void initiate() {
		instance = new DataDictionary();
	}

	public static DataDictionary getInstance() {
		if (instance == null) {
			initiate();
		}
		return instance;
	}

	public void putData(String key, Object value) {
		data.put(key, value);
	}

	public Object getData(String key) {
		return data.get(key);
	}
}
