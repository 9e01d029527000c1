/*
 * Sets up every home screen: it gets the shared SearchProvider and a first location, lets the
 * subclass build its layout, wires the voice button and shows the terms when the launching intent
 * asks. While the screen is resumed, the GPS manager feeds fresh fixes into curentLocation.
 * onSearch reads the address field or the inputs in serverInputs, turns them into the provider's
 * advanced search parameters and opens the results. The voice screen's answer is written back into
 * the address field.
 */
package com.lorranix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.GPSCallback;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.VoiceRecognitionActivity;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.RefineSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of the home screens: the brand, the location, the country and city inputs, the
 * search, the menu actions, voice input into the address, and the terms of use.
 */
public abstract class HomeActivity extends AppActivity implements GPSCallback {
	protected static final String TAG = "HomeActivity";
	private static final int VOICE_RECO_REQUEST_CODE = 1;

	/** The country, province and city picked on a home screen, by request parameter. */
	public static Map<String, String> serverInputs = new HashMap<String, String>();

	protected BrandingInformation _brandConfig;
	protected SearchProvider _server;
	protected RefineSettings refineSettings;
	/**
	 * Null or "US" makes onSearch search by address; any other code makes it use serverInputs.
	 */
	protected String countryCode;
	protected String provinceParam;
	protected Resources resources;
	/**
	 * Starts as the best last known fix and is replaced by each GPS update while the screen is
	 * resumed.
	 */
	protected Location curentLocation;
	protected GPSManager gpsManager;
	protected int resultsPerPage = 25;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		_server = SearchProvider.getInstance();
		resources = getResources();
		gpsManager = new GPSManager();
		curentLocation = gpsManager.getBestLastKnownLocation(this);
		// Runs before the voice button lookup, so the subclass must set a layout that holds
		// voiceReco, and addressField for onSearch, or findViewById gives null.
		continueBuildingUI();
		findViewById(R.id.voiceReco).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(HomeActivity.this, VoiceRecognitionActivity.class),
						VOICE_RECO_REQUEST_CODE);
			}
		});
		if (getIntent().getBooleanExtra("showTerms", false)) {
			showTermsOfUse();
		}
	}

	/**
	 * Builds the screen; onCreate calls it.
	 */
	protected abstract void continueBuildingUI();

	protected void addHeaderBar() {
	}

	private void showTermsOfUse() {
		// The dialog can't be dismissed with back or by touching outside it, so the user must
		// either accept, which stores the "terms" preference as true, or decline, which closes
		// this screen.
		new AlertDialog.Builder(this).setTitle("Terms of Use")
				.setMessage("By using this app you agree to its terms of use and privacy policy.")
				.setCancelable(false)
				.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ProjectUtil.updatePrefBoolParam(HomeActivity.this, "terms", true);
					}
				})
				.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create().show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listening starts before the callback is set, and onPause undoes both, so no update
		// reaches this screen while it is paused.
		gpsManager.startListening(getApplicationContext());
		gpsManager.setGPSCallback(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		gpsManager.stopListening();
		gpsManager.setGPSCallback(null);
	}

	@Override
	public void onGPSUpdate(Location location) {
		curentLocation = location;
	}

	/**
	 * Searches the address in the US (near here when it is shorter than 5 characters), or the
	 * picked province and city of another country.
	 */
	public void onSearch(View v) {
		// Cleared first so that parameters of an earlier search are not sent with this one.
		_server.clearAdvancedSearchParams();
		EditText addressField = (EditText) findViewById(R.id.addressField);
		ProjectUtil.hideKayboard(this, addressField);
		int defaultView = ProjectUtil.readPrefIntParam(this, "default_view_new");
		if (countryCode != null && !"US".equalsIgnoreCase(countryCode)) {
			if (provinceParam != null) {
				String pcode = serverInputs.get(provinceParam);
				if (pcode == null || pcode.length() < 1) {
					ProjectUtil.doAlertDialog("Please select a province and city", this, false);
					return;
				}
			}
			String city = serverInputs.get("city");
			if (city == null || city.length() < 1) {
				ProjectUtil.doAlertDialog("Please select a city", this, false);
				return;
			}
			// Every picked input becomes a search parameter, not only the city and province;
			// search type 3 then uses them.
			for (Map.Entry<String, String> entry : serverInputs.entrySet()) {
				_server.setAdvancedSearchParams(entry.getKey(), entry.getValue());
			}
			ProjectUtil.callSearchResults(this, 3, defaultView, resultsPerPage);
		} else {
			String address = ProjectUtil.textFromEntry(addressField);
			// Example: "Main" (4 characters) searches near the current location with type 10 and
			// sends no address; "12 Main St" is sent as the address with type 2.
			if (address.length() < 5) {
				ProjectUtil.callSearchResults(this, 10, defaultView, resultsPerPage);
			} else {
				_server.setAdvancedSearchParams("address", address);
				ProjectUtil.callSearchResults(this, 2, defaultView, resultsPerPage);
			}
		}
	}

	/**
	 * Opens the screen that the menu item names, with its parameters as extras (whole numbers as
	 * ints).
	 */
	protected void onClickActionWithoutLog(MenuItem item, String label) {
		Map<String, Object> extras = new HashMap<String, Object>();
		Map<String, String> params = ProjectUtil.getQueryMap(item.getParams());
		if (params != null) {
			for (Map.Entry<String, String> p : params.entrySet()) {
				// At most 9 digits, with an optional minus sign, always fits an int, so "42"
				// becomes the Integer 42 while "1234567890" and "4.5" stay strings.
				extras.put(p.getKey(), p.getValue().matches("-?\\d{1,9}") ? Integer.valueOf(p.getValue()) : p.getValue());
			}
		}
		ProjectUtil.sendIntentWithFilters(this, item.getScreen(), extras, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the voice request is handled; a missing "RETPARAM" clears the field rather than
		// writing "null".
		if (requestCode == VOICE_RECO_REQUEST_CODE && resultCode == RESULT_OK) {
			String address = data.getStringExtra("RETPARAM");
			((EditText) findViewById(R.id.addressField)).setText(address != null ? address : "");
		}
	}
}
