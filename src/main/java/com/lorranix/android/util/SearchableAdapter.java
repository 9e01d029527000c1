/*
 * Shows a list of strings and filters it by typed text. The constructor keeps a private copy of
 * every item, and each filter run scans that copy, so narrowing and widening both start from the
 * full list. performFiltering runs on the Filter's worker thread, and publishResults swaps the
 * shown items on the UI thread.
 */
package com.lorranix.android.util;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.lorranix.android.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of names whose filter keeps the names that contain the typed text, given upper-cased.
 */
public class SearchableAdapter extends ArrayAdapter<String> {
	private final List<String> all;

	public SearchableAdapter(Context context, List<String> items) {
		// The adapter gets its own copy because clear and addAll change the list it holds, while
		// all must stay whole.
		super(context, R.layout.simple_text_item, new ArrayList<String>(items));
		all = new ArrayList<String>(items);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				List<String> found = new ArrayList<String>();
				for (String item : all) {
					// The constraint is compared as given, so a lower-case letter in it never
					// matches; a null constraint keeps every item.
					if (constraint == null || item.toUpperCase().contains(constraint)) {
						found.add(item);
					}
				}
				FilterResults results = new FilterResults();
				results.values = found;
				results.count = found.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				clear();
				addAll((List<String>) results.values);
				notifyDataSetChanged();
			}
		};
	}
}
