/*
 * Holds the one SearchProvider that Property.forwardFill loads full records through; it is null
 * until setDataObj is called.
 */
package com.lorranix.android.model;

import com.lorranix.android.data.SearchProvider;

/**
 * Holds the data provider that places load their records through.
 */
public class DataFacade {
	private static SearchProvider dataObj;

	public static void setDataObj(SearchProvider provider) {
		dataObj = provider;
	}

	public static SearchProvider getDataObj() {
		return dataObj;
	}
}
