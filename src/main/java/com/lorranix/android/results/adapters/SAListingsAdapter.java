/*
 * Shows each loaded place of a PlaceResults as a row: a row is inflated from the given layout only
 * when none is recycled, then filled from the Property at that position. The count and the items
 * read the results live, so calling notifyDataSetChanged after a new page is added shows it.
 */
package com.lorranix.android.results.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;

/**
 * The listings of a search as rows of the given layout, in the brand's text colour.
 */
public class SAListingsAdapter extends BaseAdapter {
	private final PlaceResults results;
	private final BrandingInformation brand;
	private final Activity activity;
	private final int layout;

	public SAListingsAdapter(PlaceResults results, BrandingInformation brand, Activity activity, int layout) {
		this.results = results;
		this.brand = brand;
		this.activity = activity;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return results.getTotalPlaces();
	}

	@Override
	public Object getItem(int position) {
		return results.getPlace(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(layout, parent, false);
		}
		populateLayout(position, convertView, new AQuery(convertView));
		return convertView;
	}

	/**
	 * Fills the row with the listing's photo, address, price and size.
	 */
	protected void populateLayout(int position, View convertView, AQuery aq) {
		// Every place in the results must be a Property, or this cast throws.
		Property p = (Property) results.getPlace(position);
		// AQuery caches the photo in memory and on file, and shows no_photo when the photo can't
		// be loaded.
		aq.id(R.id.ResultThumbnail).image(p.getPhoto(), true, true, 0, R.drawable.no_photo);
		setText(convertView, R.id.ResultAddress, p.getAddress());
		setText(convertView, R.id.ResultPrice, p.getPrice());
		// For example, 3 beds, 2 baths and 1400 sqft read "3 bd | 2 ba | 1400 sqft".
		setText(convertView, R.id.ResultInfo, p.getBeds() + " bd | " + p.getBaths() + " ba | " + p.getSqft() + " sqft");
	}

	private void setText(View row, int id, String text) {
		TextView tv = (TextView) row.findViewById(id);
		tv.setText(text);
		// Each field takes the brand's text colour, so the brand given to the constructor must not
		// be null.
		tv.setTextColor(brand.getTextColor());
	}
}
