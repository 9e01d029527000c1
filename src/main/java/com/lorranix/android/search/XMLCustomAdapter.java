/*
 * Adapts a RefineOptions list to a spinner. Count, items and ids come straight from
 * getRefineOptionList, and each id is the row's position. Each row is a text view from
 * R.layout.simple_text_item that shows the option's display value. getSelected reads the index
 * kept in the same RefineOptions, so it follows what the settings hold, not the spinner's own
 * selection.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lorranix.android.lib.R;
import com.lorranix.android.xml.RefineOption;
import com.lorranix.android.xml.RefineOptions;

/**
 * Shows the options of one search control in a spinner.
 */
public class XMLCustomAdapter extends BaseAdapter implements SpinnerAdapter {
	private final Activity activity;
	private final RefineOptions options;

	public XMLCustomAdapter(Activity activity, RefineOptions options) {
		this.activity = activity;
		this.options = options;
	}

	/**
	 * The option at the settings' selected index.
	 */
	public RefineOption getSelected() {
		// No range check here: the selected index must lie inside the option list.
		return options.getRefineOptionList().get(options.getSelectedIndex());
	}

	@Override
	public int getCount() {
		return options.getRefineOptionList().size();
	}

	@Override
	public Object getItem(int position) {
		return options.getRefineOptionList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is and only its text is reset; both paths assume the
		// layout's root is a TextView.
		TextView tv = (TextView) (convertView != null ? convertView
				: activity.getLayoutInflater().inflate(R.layout.simple_text_item, parent, false));
		tv.setText(options.getRefineOptionList().get(position).getDisplayValue());
		return tv;
	}
}
