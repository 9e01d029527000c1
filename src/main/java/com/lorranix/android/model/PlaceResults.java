/*
 * Collects the places of a search as pages arrive, keeping the last loaded page number and whether
 * the latest load failed.
 */
package com.lorranix.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The places a search has loaded so far, page after page.
 */
public class PlaceResults {
	private final List<AbstractPlace> places = new ArrayList<AbstractPlace>();
	private int currentPage = -1;
	private boolean error;

	/**
	 * The number of places loaded.
	 */
	public int getTotalPlaces() {
		return places.size();
	}

	public AbstractPlace getPlace(int position) {
		return places.get(position);
	}

	public boolean isError() {
		return error;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * Adds a loaded page; a failed load marks the results as in error.
	 */
	public void addPage(int page, List<? extends AbstractPlace> loaded) {
		// Example: page 1 loads, then page 2 fails; places and currentPage stay at page 1 and
		// error is true until a later page loads. currentPage is -1 before the first successful
		// load.
		error = loaded == null;
		if (loaded != null) {
			places.addAll(loaded);
			currentPage = page;
		}
	}
}
