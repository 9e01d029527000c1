/*
 * Declares what a search result must give: its address, whether only its summary is loaded, and
 * how to fetch the rest.
 */
package com.lorranix.android.model;

/**
 * A place that a search finds.
 */
public abstract class AbstractPlace {

	public abstract String getAddress();

	/**
	 * True while only the search summary is loaded and the full record is not.
	 */
	public abstract boolean needsData();

	/**
	 * Fetches the full record from the server. Call it off the UI thread.
	 */
	public abstract void forwardFill();
}
