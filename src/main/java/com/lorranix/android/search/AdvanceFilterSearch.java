/*
 * Drives an advanced property-search screen: it builds the form from refine settings fetched
 * through SearchProvider, restores earlier choices from the provider's stored advanced-search
 * parameters, and on search writes the new choices back into the provider before handing off to
 * ProjectUtil.callSearchResults. Loading runs through SearchRunnable objects. Each doSearch step
 * fills refineValues or a detected country code, and the matching doneLoading step builds or
 * adjusts the views from them. The city spinner's tag, the seek layouts' tags and the serverInputs
 * map hold shared state that the touch handlers, the dialogs and onSearch all read. onSearch
 * assumes setupControlls has already run, so the search-type spinner has an adapter and every seek
 * layout has its options.
 */
package com.lorranix.android.search;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.GPSCallback;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.SearchableAdapter;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.RefineOption;
import com.lorranix.android.xml.RefineOptions;
import com.lorranix.android.xml.RefineSettings;
import com.lorranix.android.xml.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

public class AdvanceFilterSearch extends AppActivity implements  GPSCallback {
	

		protected static final String TAG = "AdvanceFilterSearch";

		/**
		 * Page size passed to every non-listing-number search call.
		 */
		private static final int RESULTS_PER_PAGE = 25;
		private static final int VOICE_RECO_REQUEST_CODE = 0;
		/**
		 * Progress steps per option on each seek bar, so option index = progress / 1000 and the
		 * bar's max is (options - 1) * 1000.
		 */
		private static final int SEEK_SMOOTH_FACTOR = 1000;

		/**
		 * Starts from GPSManager's static current location, then is replaced by onGPSUpdate
		 * callbacks and by the last-known lookup in setupAddressEntry and listenGPS.
		 */
		private Location curentLocation = 
				GPSManager.getCurrentLocation();
		/**
		 * searchType keeps this value when the launching intent has no "searchType" extra; only
		 * then does device-country detection run in setupAddressEntry.
		 */
		private static final int SEARCH_TYPE_NONE = -1;
		private static final String MAP_STR = "Map Search";
		private static final String MAP_DRAW_STR = "Map Draw";
		private static final String MAP_POINT_STR = "Map Point";
		/**
		 * Address-field labels for the location-based searches. onSearch compares the field text
		 * against them case-insensitively to choose the result call, and setupAddressEntry writes
		 * them back for the matching searchType values.
		 */
		private static final String CURRENT_LOC_STR = "Current Location";


		private GPSManager gpsManager = null;
		/**
		 * Refine settings from the server. They are null until loadSearchParams succeeds, and
		 * every setup and clear method that reads them runs only after that.
		 */
		private RefineSettings refineValues = null;


		private Resources resources;
		/**
		 * Country chosen or detected for the search. Null or "US" selects the free-text address
		 * path in onSearch, and any other code selects the province/city path.
		 */
		protected String countryCode;
		private int defaultView;

		protected SearchProvider server = null;
		/**
		 * Name of the province parameter for the current country, or null for a country without
		 * provinces. When set, onSearch requires serverInputs to hold a non-empty value under this
		 * key.
		 */
		protected String provinceParam;
		private int searchType = SEARCH_TYPE_NONE;

		/**
		 * Past address entries loaded from preferences on every resume and shown as autocomplete
		 * suggestions.
		 */
		List<String> storedUserInputs;
		
		@Override
		public void onLowMemory() {
			super.onLowMemory();
			CrashReporter.Log("LOW MEMORY CALLED");
		}
		
		@Override
		public void onStart() {
			super.onStart();
			FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
			// Keeps the analytics session alive across stops shorter than 1,800,000 ms (30
			// minutes).
			FlurryAgent.setContinueSessionMillis(1800000);
		}

		@Override
		public void onStop(){
			super.onStop();
			FlurryAgent.onEndSession(this);
		}

		@Override
		public void onPause()  {
			super.onPause();
			// Listening stops and the callback is detached while paused, so onGPSUpdate cannot
			// fire until onResume registers the activity again.
			gpsManager.stopListening();    
			gpsManager.setGPSCallback(null);
		}

		@Override
		public void onResume() {
			super.onResume();
			// Needs gpsManager, which onCreate creates before the first onResume.
			gpsManager.startListening(getApplicationContext());
			gpsManager.setGPSCallback(this);
			// Runs on every resume, so history saved by other screens shows up when the user
			// returns here.
			setUpSuggestions();
		}
		/**
		 * Attaches stored history to the address field as autocomplete suggestions and opens the
		 * full list on touch.
		 */
		protected void setUpSuggestions() {
			storedUserInputs=readUserInputHistory();
			final AutoCompleteTextView text = (AutoCompleteTextView)findViewById(R.id.addressField);
			ArrayAdapter<String> suggestions = new 
					MyArrayAdapter<String>(this, 
							R.layout.custom_single_item, 
							R.id.autoCompleteItem, storedUserInputs);
			if(text!=null) {
				text.setAdapter(suggestions);
				// A threshold of 0 lets suggestions appear before anything is typed.
				text.setThreshold(0);
				// Opens the dropdown only when history is non-empty. The listener returns false so
				// the field still takes focus and places the cursor as usual.
				text.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(storedUserInputs.size()>0){
							text.showDropDown();
						}
						return false;
					}
				});
			}
		}
		/** Reads User History from  the shared preferences.
		 * 
		 * @return List of String
		 */
		protected List<String> readUserInputHistory() {
			// Reads the "userdata" preference, which ProjectUtil turns into a collection.
			String data = ProjectUtil.readPrefStringParam(this, "userdata");
            List<String> list;
            // Data of length 0 or 1 is treated as no history, giving an empty list so callers
            // never get null.
            if(data!=null&&data.length()>1){
            	Collection<String> col =  ProjectUtil.getCollectionRepresentation(data);
            	 // Reuses the collection if it is already a List and copies it into an ArrayList
            	 // otherwise.
            	 list = col instanceof List ? (List<String>)col : new ArrayList<String>(col);
            }else{
            	list=new ArrayList<String>();
            }
			return list;
		}
		@Override
		protected void onDestroy() {
			super.onDestroy();
			gpsManager = null;
			finish();
		}

		@Override
		public void onRestart() {
			super.onRestart(); 
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.advanced_search_new);
			// propTypes[0] must stay the "All" checkbox: onCheck unchecks index 0 whenever another
			// box changes, and setupPropertyTypes pairs each index with the option at the same
			// position.
			propTypes = new CheckBox[] {
					(CheckBox) findViewById(R.id.checkBoxAll),
					(CheckBox) findViewById(R.id.checkBoxSingle),
					(CheckBox) findViewById(R.id.checkBoxtownHouse),
					(CheckBox) findViewById(R.id.checkBoxMulti),
					(CheckBox) findViewById(R.id.checkBoxcoop),
					(CheckBox) findViewById(R.id.checkBoxComm),
					(CheckBox) findViewById(R.id.checkBoxlot),
					(CheckBox) findViewById(R.id.checkBoxFarmsRanch),
			};
			// The saved view preference is the default, and a "defaultView" extra on the launching
			// intent overrides it.
			defaultView = ProjectUtil.readPrefIntParam(this, "default_view_new");
			defaultView = getIntent().getIntExtra("defaultView", defaultView);
			searchType = getIntent().getIntExtra("searchType", SEARCH_TYPE_NONE);
			gpsManager = new GPSManager();

			server = SearchProvider.getInstance();
			initButtons();
			// Fetches refine settings. The form stays hidden until they arrive and setupControlls
			// shows it.
			loadSearchParams();
			addHeaderBar();

		}
		/**
		 * Resets every input on the form: address, listing number, seek bars, property types and
		 * the three filter toggles.
		 */
		public void onClear(View v){
			clearAddressField();
			clearMLSField();
			clearSeekControlls();
			clearPropertyTypes();
			clearAdditionalFilters();
		}

		private void clearAdditionalFilters() {
			CheckBox openHouseCheckBox=(CheckBox) findViewById(R.id.openHouseToggle);
			CheckBox priceReductionCheckBox=(CheckBox)findViewById(R.id.priceReductionToggle);
			CheckBox newinMarketCheckBox=(CheckBox)findViewById(R.id.newinMarketToggle);
			openHouseCheckBox.setChecked(false);
			priceReductionCheckBox.setChecked(false);
			newinMarketCheckBox.setChecked(false);
		}

		private void clearPropertyTypes() {
			// Unchecks hidden boxes too, so a type that is no longer offered cannot stay selected.
			for (CheckBox box:propTypes) {
				box.setChecked(false);
			}
			TextView pTypeTextView=(TextView)findViewById(R.id.propertyType);
			pTypeTextView.setText("");
		}

		private void clearAddressField() {
			EditText addressField = (EditText) findViewById(R.id.addressField);
			addressField.setText("");
		}
		private void clearMLSField() {
			EditText mlsField = (EditText) findViewById(R.id.mlsNumber);
			mlsField.setText("");
		}

		/**
		 * Returns each seek bar to its first option, using the same parameter names as
		 * setupSeekControlls. It reads refineValues, so it must not run before loading has
		 * succeeded.
		 */
		protected void  clearSeekControlls(){
			ViewGroup minLayout = (ViewGroup) findViewById(R.id.minSeekLayout);
			ViewGroup maxLayout = (ViewGroup) findViewById(R.id.maxSeekLayout);
			ViewGroup bedsLayout =  (ViewGroup) findViewById(R.id.bedSeekLayout);
			ViewGroup bathLayout =  (ViewGroup) findViewById(R.id.bathSeekLayout);
			ViewGroup homesizeLayout =  (ViewGroup) findViewById(R.id.homeSeekLayout);
			ViewGroup lotLayout =  (ViewGroup) findViewById(R.id.lotSeekLayout);
			ViewGroup radiusLayout =  (ViewGroup) findViewById(R.id.radiusSeekLayout);

			RefineOptions minRO = refineValues.getRefineOption("MIN_PRICE");
			RefineOptions maxRO = refineValues.getRefineOption("MAX_PRICE");
			RefineOptions bedsRO =  refineValues.getRefineOption("BEDS");
			RefineOptions bathRO =  refineValues.getRefineOption("BATHS");
			RefineOptions homeRO =  refineValues.getRefineOption("HOME_SIZE");
			RefineOptions lotRO =  refineValues.getRefineOption("LOT_SIZE");
			RefineOptions radiusRO =  refineValues.getRefineOption("SEARCH_DISTANCE");

			clearSeekControll(minLayout, minRO);
			clearSeekControll(maxLayout, maxRO);
			clearSeekControll(bedsLayout, bedsRO);
			clearSeekControll(bathLayout, bathRO);
			clearSeekControll(homesizeLayout, homeRO);
			clearSeekControll(lotLayout, lotRO);
			clearSeekControll(radiusLayout, radiusRO);
		}
		/**
		 * Skips layouts with no refine data, matching the hidden layouts that setupSeekControll
		 * leaves untagged.
		 */
		protected void clearSeekControll(ViewGroup layout, RefineOptions refineData) {
			if(layout !=null && refineData!=null) {
				TextView label = (TextView) layout.findViewById(R.id.label);
				TextView status = (TextView) layout.findViewById(R.id.status);
				SeekBar seek = (SeekBar) layout.findViewById(R.id.seek);
				// Progress 0 gives index 0 / 1000 = 0, so the status shows the first option in the
				// normal typeface.
				seek.setProgress(0);
				label.setText(refineData.getLabel());
				RefineOption ro = refineData.getRefineOptionList().get(seek.getProgress()/SEEK_SMOOTH_FACTOR);
				String key =ro.getValue();
				status.setTypeface(Typeface.DEFAULT);
				status.setText(ro.getDisplayValue()+" ");
				if(key==null){
					RefineOption firstOption = refineData.getRefineOptionList().get(0);
					key=firstOption.getValue();
					status.setText(firstOption.getDisplayValue()+" ");
				}

			}
		}

		/**
		 * Clears the provider's stored parameters and rebuilds them from the form. A non-empty
		 * listing number takes priority over everything else, and otherwise the address, price
		 * range and filters decide which search is launched.
		 */
		public void onSearch(View v){
			server.clearAdvancedSearchParams();

			final EditText addressField = (EditText) findViewById(R.id.addressField);
			final EditText mlsNumberField = (EditText) findViewById(R.id.mlsNumber);
			Log.i(TAG, ""+countryCode);
			Spinner searchTypeSpinner = (Spinner) findViewById(R.id.searchTypeSpinner);
			XMLCustomAdapter adapter = (XMLCustomAdapter) searchTypeSpinner.getAdapter();

			final String dataType = adapter.getSelected().getValue();
			ProjectUtil.hideKayboard(this, addressField);
			// The selected search type must have a value before anything else is read.
			if(dataType == null ){
				doAlertDialog("Please select the type of search you want to perform.",false);
			} else {
				String address = ProjectUtil.textFromEntry(addressField);
				String mlsNumber = ProjectUtil.textFromEntry(mlsNumberField);

				// A listing-number search ignores the address, seek bars and filters completely.
				if(mlsNumber!=null && mlsNumber.length()>0) {
					onMLSSearch(mlsNumber);
				} else {

					//for the Country list code
					if((countryCode==null || "US".equalsIgnoreCase(countryCode)) && address.length()<5) 

					{
						// For US or no country, an address shorter than 5 characters becomes a
						// current-location search. For example, "9021" (4 characters) is replaced
						// by "Current Location" and later launches the search with code 10.
						address = CURRENT_LOC_STR;
					}

					ViewGroup minLayout = (ViewGroup) findViewById(R.id.minSeekLayout);
					ViewGroup maxLayout = (ViewGroup) findViewById(R.id.maxSeekLayout);
					ViewGroup bedsLayout =  (ViewGroup) findViewById(R.id.bedSeekLayout);
					ViewGroup bathLayout =  (ViewGroup) findViewById(R.id.bathSeekLayout);
					ViewGroup homesizeLayout =  (ViewGroup) findViewById(R.id.homeSeekLayout);
					ViewGroup lotLayout =  (ViewGroup) findViewById(R.id.lotSeekLayout);
					ViewGroup radiusLayout =  (ViewGroup) findViewById(R.id.radiusSeekLayout);

					// getSelectedSeekValue also stores the parameter in the provider. A missing
					// price counts as 0, so leaving both prices unset (0 <= 0) passes the range
					// check.
					String value =  getSelectedSeekValue(minLayout);
					int minprice=0 ;
					if(value!=null)
					{
						minprice = Integer.parseInt(value);
					}
					value =  getSelectedSeekValue(maxLayout);
					int maxprice = 0;
					if(value!=null)
					{
						maxprice = Integer.parseInt(value);
					}
					// Rejects min above max. For example, min 500000 with max 300000 shows the
					// alert and launches nothing.
					if(minprice<=maxprice){
						// These calls are made for their side effect of storing beds, baths, home
						// size, lot size and radius in the provider. The returned values are not
						// used.
						value =  getSelectedSeekValue(bedsLayout);
						value =  getSelectedSeekValue(bathLayout);

						value =  getSelectedSeekValue(homesizeLayout);

						value =  getSelectedSeekValue(lotLayout);
						value =  getSelectedSeekValue(radiusLayout);

						// The chosen search type is set on the provider before the search call
						// reads it.
						server.setApplication(dataType);
						FlurryLogger.logFlurryEvent("01-Advanced Search", "Search Type", dataType);

						CheckBox openHouseCheckBox=(CheckBox) findViewById(R.id.openHouseToggle);
						CheckBox priceReductionCheckBox=(CheckBox)findViewById(R.id.priceReductionToggle);
						CheckBox newinMarketCheckBox=(CheckBox)findViewById(R.id.newinMarketToggle);

						// A toggle counts only when it is visible as well as checked, because
						// setupFilterControlls hides toggles that do not apply to the current
						// search type.
						if(openHouseCheckBox.getVisibility()==View.VISIBLE&&openHouseCheckBox.isChecked()){
							FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "OpenHouse");
							server.setAdvancedSearchParams("openHouses", "A");
						}
						if(priceReductionCheckBox.getVisibility()==View.VISIBLE&&priceReductionCheckBox.isChecked()){
							FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Price Reduction");
							server.setAdvancedSearchParams("priceChanges", "D");
						}
						if(newinMarketCheckBox.getVisibility()==View.VISIBLE&&newinMarketCheckBox.isChecked()){
							FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "New to Market");
							server.setAdvancedSearchParams("newListings", "true");
						}

						// Builds a comma-separated list from the option values stored in each
						// checkbox tag, keyed by the label that setupPropertyTypes also wrote as
						// the checkbox text.
						StringBuilder sb = new StringBuilder();
						for (CheckBox checkBox:propTypes) {
							if(checkBox.isChecked()){
								Properties tag = (Properties) checkBox.getTag();
								String pValue = null;
								if(tag!=null){
									pValue =  tag.getProperty(checkBox.getText().toString());
								}
								sb.append(pValue!=null? pValue+",":"");
								FlurryLogger.logFlurryEvent("01-Advanced Search", "Property Type", ""+checkBox.getText().toString());
								// When "All" is checked, the list restarts with only the "All"
								// value and the loop stops.
								if(checkBox.getId()==R.id.checkBoxAll) {
									sb =new StringBuilder();
									sb.append(pValue!=null? pValue+",":"");
									FlurryLogger.logFlurryEvent("01-Advanced Search", "Property Type", ""+checkBox.getText().toString());
									break;
								}
							}
						}
						// The condition skips an empty list, and the substring removes the
						// trailing comma. For example, "SF,LOT," is sent as "SF,LOT".
						if(sb.length()>1)
						{
							server.setAdvancedSearchParams("propertyType", sb.substring(0, sb.length()-1));
						}			


						// The location labels only trigger their map or current-location searches
						// while the address field is showing. When the city spinner is showing
						// instead, control falls through to the country branches.
						if (CURRENT_LOC_STR.equalsIgnoreCase(address) && addressField.getVisibility() == View.VISIBLE) 
						{

							FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Current Location Search/Refine");
							ProjectUtil.callSearchResults(this, 10, defaultView, RESULTS_PER_PAGE);
						} 
						else if (MAP_DRAW_STR.equalsIgnoreCase(address) && addressField.getVisibility() == View.VISIBLE)
						{

							FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Draw Refine");
							ProjectUtil.callSearchResults(this, 14,  defaultView, RESULTS_PER_PAGE);
						}
						else if (MAP_POINT_STR.equalsIgnoreCase(address) && addressField.getVisibility() == View.VISIBLE)
						{

							FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Point Refine");
							ProjectUtil.callSearchResults(this, 13,  defaultView, RESULTS_PER_PAGE);
						}
						else if (MAP_STR.equalsIgnoreCase(address) && addressField.getVisibility() == View.VISIBLE)
						{

							FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Map Search Refine");
							ProjectUtil.callSearchResults(this, 8,  defaultView, RESULTS_PER_PAGE);
						}
						else {

							//for the Country list code
							if(countryCode!=null && !"US".equalsIgnoreCase(countryCode))
							{
								// A country with provinces needs a province code stored under
								// provinceParam before the search can go ahead.
								if(provinceParam!=null) {
									String pcode = serverInputs.get(provinceParam);

									if(pcode==null||pcode.length()<1) {
										ProjectUtil.doAlertDialog("Please select a province and city",this,false);
										return;
									}
								}
								// Every non-US search needs a city, which callCityList or the
								// restored spinner state puts into serverInputs.
								String city = serverInputs.get("city");
								if(city==null||city.length()<1) {
									ProjectUtil.doAlertDialog("Please select a city",this,false);
									return;
								}

								FlurryLogger.logFlurryEvent("01-Search By Country", "Where Used", "Advance Search");
								FlurryLogger.logFlurryEvent("01-Search By Country", "Selected Country ", countryCode);
								// Copies the country, province and city entries from serverInputs
								// into the provider as search parameters.
								Set<Entry<String, String>> entrySet = serverInputs.entrySet();
								for(Entry<String, String> entry:entrySet) {
									server.setAdvancedSearchParams(entry.getKey(), entry.getValue());
								}
								FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "International Search");

								// Unlike the US branch, no "address" parameter is set here.
								ProjectUtil.callSearchResults(this, 3, defaultView, RESULTS_PER_PAGE);
							}
							else
							{
								FlurryLogger.logFlurryEvent("01-Search By Country", "Where Used", "Advance Search");
								FlurryLogger.logFlurryEvent("01-Search By Country", "Selected Country ", "US");
								FlurryLogger.logFlurryEvent("01-Advanced Search", "Search Performed", "Single Line Entry");
								FlurryLogger.logFlurryEvent("01-Single line entry", "Where Used", "Advance Search");

								// The free-text address, possibly replaced by "Current Location"
								// above, is sent as the "address" parameter.
								server.setAdvancedSearchParams("address", address);

								ProjectUtil.callSearchResults(this, 2,  defaultView, RESULTS_PER_PAGE);
							}
						}
					}else{
						// No parameters are cleared here, so the values stored by
						// getSelectedSeekValue above stay in the provider.
						doAlertDialog("Max price should be greater than Min price.",false);
					}
				}
			}
		}

		/** Gets the selected value on the Seek Control.
		 * 
		 * @param layout : ViewGroup seek Layout
		 * @return Value of the selected Seek Value
		 */
		private String getSelectedSeekValue(ViewGroup layout) {
			// Reads the option list from the layout's tag. A layout hidden by setupSeekControll
			// has a null tag and yields null.
			String value = null;
			RefineOptions ro = (RefineOptions) layout.getTag();
			if(ro!=null) {
				SeekBar seek = (SeekBar) layout.findViewById(R.id.seek);
				// Integer division turns progress into an option index. For example, progress 3000
				// with a factor of 1000 selects option 3.
				int selection = seek.getProgress()/SEEK_SMOOTH_FACTOR;
				if(selection<=ro.getRefineOptionList().size()){
					value =ro.getRefineOptionList().get(selection).getValue();
					// The value is still returned for the price check when it matches one of these
					// strings, but it is neither logged nor stored as a parameter.
					if(!("0".equals(value)||"Any".equals(value)||"999999999".equals(value)||"99999999".equals(value))) {
						FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", ro.getName());
						FlurryLogger.logFlurryEvent("01-Advanced Search", ro.getName(), value);
						//Bypass the server parameters if they are set as the zeros or the empty ones
						server.setAdvancedSearchParams(ro.getName(), value);
					}
				}
			}
			return value;
		}

		/**
		 * Fetches refine settings for the current search type, hides the form while loading, and
		 * rebuilds all controls when done. Selecting a different search type calls this again.
		 */
		private void loadSearchParams() {
			SearchRunnable sr = new SearchRunnable(this ,1,"Loading please wait...") {

				// The attempt count and the response are kept on the runnable so doneLoading can
				// inspect the last response after doSearch finishes.
				int attempt =0;
				Response r=null;
				@Override
				protected void doneLoading() {
					// A non-null refineValues goes straight to building the controls. Otherwise
					// the server's error message, or a general error, is shown with finish set to
					// true.
					if(refineValues!=null) {
						setupControlls();
					} else {
						com.lorranix.android.xml.Error er = null;
						if(r!=null){
							er= r.getError();
						}
						if(er!=null) {
							doAlertDialog(er.getErrorMessage(), true);
						}else if(r==null) {
							doAlertDialog(getString(R.string.general_exception_error), true);
						} else if(er==null && r!=null) {
							refineValues = r.getRefineSettings();
							if(refineValues!=null) {
								setupControlls();
							} else {
								doAlertDialog(getString(R.string.general_exception_error), true);
							}
						} else {
							doAlertDialog(getString(R.string.general_exception_error), true);
						}
					}
				}
				@Override
				protected void doSearch() {
					// Tries up to three times (attempt 0, 1 and 2). Each failure clears the old
					// database session and calls doSearch again.
					if(attempt<=2){
						try {
							String dataType = server.getApplication();
							String params = null;
							// Sends "applicationType=<type>" only when a search type has been
							// chosen, and null parameters otherwise.
							if(dataType!=null&&dataType.length()>0){
								params="applicationType="+dataType;
							}
							r = server.getAdvancedSettingsWithCountryList(params);
							refineValues = r.getRefineSettings();
						}catch(Exception e){}

						// An exception from the call leaves refineValues null, which triggers the
						// retry just like an empty response.
						if(refineValues==null){
							DBhelper db = DBhelper.getDefaultInstace();
							db.clearOldSession();
							attempt++;
							doSearch();
						}
					}
				}
			};
			// Hidden until setupControlls makes it visible again.
			findViewById(R.id.screenArea).setVisibility(View.GONE);
			sr.go();

		}

		protected void doAlertDialog(String message, boolean finish) {
			ProjectUtil.doAlertDialog(message, AdvanceFilterSearch.this, finish);

		}

		/**
		 * The order matters: setupFilterControlls reads the selection from the search-type
		 * spinner, so setupDataTypeControll must build that spinner first.
		 */
		protected void setupControlls() {
			setupDataTypeControll();
			setupAddressEntry();
			setupSeekControlls();
			setupPropertyTypes();
			setupFilterControlls();
			setupMLSSearchControl();
			findViewById(R.id.screenArea).setVisibility(View.VISIBLE);
		}

		private void setupMLSSearchControl() {
			View mlsLayout = findViewById(R.id.mlsNumberLayout);
			TextView view1 = (TextView) mlsLayout.findViewById(R.id.mlsTitle);
			final EditText mlsNumber =(EditText) mlsLayout.findViewById(R.id.mlsNumber);

			// Focusing either entry clears both fields, so at most one of listing number and
			// address holds text when a search starts.
			mlsNumber.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					if(hasFocus) {
						clearAddressField();
						clearMLSField();
					}
				}
			});
			
			mlsNumber.setOnEditorActionListener(new OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled=false;
					// Read as (Enter key event) or (IME search action). Either one starts the
					// listing-number search.
					if (event!=null&&event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId==EditorInfo.IME_ACTION_SEARCH ) {
						ProjectUtil.hideKayboard(AdvanceFilterSearch.this, v);
						onMLSSearch(v);
						handled=true;
					}
					return handled;
				}
			});
		}

		private void setupAddressEntry() {
			final EditText addressField = (EditText) findViewById(R.id.addressField);
			// Same clear-both behaviour as the listing-number field.
			addressField.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					if(hasFocus) {
						clearMLSField();
						clearAddressField();
					}

				}
			});

			// Enter only hides the keyboard here. The search itself needs the search button.
			addressField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled=false;
					if (event!=null&&event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId==EditorInfo.IME_ACTION_SEARCH ) {
						ProjectUtil.hideKayboard(AdvanceFilterSearch.this, v);
						handled=true;
					}
					return handled;
				}
			});


			// With no country list, the flag view is hidden and the country-detection step is
			// skipped.
			CountryList countryListXml = null;
			if(refineValues!=null) {
				countryListXml = refineValues.getCountryList();
			}
			List<Country> countryList = null;
			if(countryListXml!=null) {
				countryList = countryListXml.getCountryList();
			}
			final Spinner spinner = (Spinner) findViewById(R.id.citySpinner);

			if(countryList!=null) {

				// SpinnerClicked opens the province, city or country dialog based on the spinner's
				// tag instead of the spinner's own dropdown.
				spinner.setOnTouchListener(new SpinnerClicked());

				// The flag button that opens country selection is shown only when the
				// INTERNATIONAL_APP config value parses as true.
				boolean isInterational = Boolean.parseBoolean(ProjectUtil.APP_CONFIG.getValue("INTERNATIONAL_APP"));

				View internationFlag = findViewById(R.id.countrySelect);
				if(isInterational) {
					internationFlag.setVisibility(View.VISIBLE);

					internationFlag.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							setupCountrySelection();
						}
					});

				}  else {
					internationFlag.setVisibility(View.GONE);
				}
				// Detects the device's country from the best last-known location. It runs only
				// when no searchType extra was given.
				SearchRunnable sr = new SearchRunnable(this ,2,"",false) {

					// Holds the detected code and shadows the activity's countryCode field. The
					// field is assigned explicitly through AdvanceFilterSearch.this below.
					String countryCode =null;
					@Override
					protected void doneLoading() {
						Country c = null;
						// A US or undetected country leaves the form unchanged.
						if(countryCode!=null && !"US".equalsIgnoreCase(countryCode)) {
							CountryList countryList = null;
							if(refineValues!=null) {
								countryList = refineValues.getCountryList();
							}
							if(countryList!=null) {
                       			c=countryList.getCountryByCode(countryCode);
							}
							if(c!=null) {
								// Stores the country under the country list's name, the key
								// onSearch later copies into the search parameters.
								serverInputs.put(countryList.getName(), countryCode);
								ImageView iv = (ImageView) findViewById(R.id.countrySelect );
								String flagFile = countryCode+".png";
								// Flag images are looked up by lower-cased code in the assets'
								// "flags" folder. A missing image leaves the current flag in
								// place.
								Bitmap bmp = getBitmapFromAsset(flagFile.toLowerCase());
								if(bmp!=null) {
									iv.setImageBitmap(bmp);
								}
								Log.i(TAG, "SearchTYpe:"+searchType +" countryCode:"+countryCode); 
								// Checked again because this runs after loading and only applies
								// when no search type was requested.
								if(searchType==SEARCH_TYPE_NONE){

									AdvanceFilterSearch.this.countryCode = countryCode;
									addressField.setVisibility(View.GONE);

									spinner.setVisibility(View.VISIBLE);
									spinner.setAdapter(new ArrayAdapter<String> (AdvanceFilterSearch.this, R.layout.simple_text_item, new String[]{"Tap to select Province and City"}));									
									spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
										@Override
										public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
											TextView selectedText = (TextView)parent.getChildAt(0);
											if (selectedText != null) {
												selectedText.setTextColor(Color.BLACK);
											}

										}
										@Override
										public void onNothingSelected(AdapterView<?> arg0) {
										}
									});
									spinner.setSelection(0);
									// A country without provinces is city-only: no province parameter, and
									// the spinner's tag holds its city list.
									ProvinceStateList psl = c.getProvinceStateList();
									AdvanceFilterSearch.this.provinceParam = psl!=null?psl.getName():null;
									spinner.setEnabled(true);
									spinner.setOnTouchListener(new SpinnerClicked());
									// The tag decides which dialog SpinnerClicked opens on the
									// next touch.
									spinner.setTag(psl!=null?psl:c.getCityList());
								}
							}
						}  
					}
					@Override
					protected void doSearch() {
						// Stores the location on the activity so later searches and listenGPS can
						// reuse it.
						curentLocation = gpsManager.getBestLastKnownLocation(getApplicationContext());

						countryCode = ProjectUtil.getDeviceCountryCode(AdvanceFilterSearch.this, curentLocation);

					}
				};
				// Ties detection to the same no-searchType case that doneLoading checks.
				if(searchType==SEARCH_TYPE_NONE){
					sr.go();
				}
			}else{
				findViewById(R.id.countrySelect).setVisibility(View.GONE);
			}

			// Search types 10 and 0 prefill "Current Location", and 14, 13 and 8 prefill the map
			// labels. These are the same codes onSearch passes back when it sees those labels.
			if(searchType==10||searchType==0)
			{
				addressField.setText(CURRENT_LOC_STR);
				addressField.setVisibility(View.VISIBLE);
				spinner.setVisibility(View.GONE);

			} 
			else if(searchType==14) 
			{

				addressField.setText(MAP_DRAW_STR);
				addressField.setVisibility(View.VISIBLE);
				spinner.setVisibility(View.GONE);

			}
			else if(searchType==13) 
			{

				addressField.setText(MAP_POINT_STR);
				addressField.setVisibility(View.VISIBLE);
				spinner.setVisibility(View.GONE);

			}
			else if(searchType==8) 
			{

				addressField.setText(MAP_STR);
				addressField.setVisibility(View.VISIBLE);
				spinner.setVisibility(View.GONE);

			}
			else
			{
				// Restores the previous query from the provider's stored parameters. When none of
				// address, country or city is stored, it falls back to HomeActivity's inputs.
				String address = server.getAdvancedSearchParams("address");
				String country = server.getAdvancedSearchParams("country");
				String cityCode = server.getAdvancedSearchParams("city");
				// Falls back only when all three values are missing, so a partly stored query is
				// never mixed with the home-screen values.
				if(address==null && country==null && cityCode ==null) {
					country = HomeActivity.serverInputs.get("country");
					cityCode = HomeActivity.serverInputs.get("city");
				}
				// A non-US country restores flag, province and city into serverInputs and shows
				// the city spinner in place of the address field.
				if(country!=null && !"US".equals(country)) {
					serverInputs.put(countryListXml.getName(), country);
					countryCode = country;
					ImageView iv = (ImageView) findViewById(R.id.countrySelect );
					String flagFile = country+".png";
					Bitmap bmp = getBitmapFromAsset(flagFile.toLowerCase());
					if(bmp!=null) {
						iv.setImageBitmap(bmp);
					}

					Country c=countryListXml.getCountryByCode(country);
					ProvinceStateList psl = null;
					if(c!=null) {
						psl = c.getProvinceStateList();

					}
					List<String> cityList = null;
					if(c!=null) {
						cityList = c.getCityList();
					}
					// With provinces, the city list comes from the stored province. If that
					// province is not found, the address field is hidden but the spinner is not
					// set up.
					if(psl!=null) {
						
						String provienceCode = server.getAdvancedSearchParams(psl.getName());
						serverInputs.put(psl.getName(), provienceCode);
						ProvienceState ps = psl.getProvienceByCode(provienceCode);
						findViewById(R.id.addressField).setVisibility(View.GONE);
						if(ps!=null) {
							serverInputs.put("city", cityCode);
							SearchableAdapter adapter = new SearchableAdapter(this, ps.getCityList());
							spinner.setTag(ps.getCityList());
							spinner.setVisibility(View.VISIBLE);
							spinner.setAdapter(adapter);
							spinner.setSelection(adapter.getPosition(cityCode));
						}
					}else if(cityList !=null) {
						// Countries without provinces use the country's own city list.
						serverInputs.put("city", cityCode);
						findViewById(R.id.addressField).setVisibility(View.GONE);

						SearchableAdapter adapter = new SearchableAdapter(this, cityList);
						spinner.setTag(cityList);
						spinner.setVisibility(View.VISIBLE);
						spinner.setAdapter(adapter);
						spinner.setSelection(adapter.getPosition(cityCode));
					}

				} else if(address!=null&&address.length()>0) {
					addressField.setText(address);
					addressField.setVisibility(View.VISIBLE);
					spinner.setVisibility(View.GONE);
				} else {
					addressField.setVisibility(View.VISIBLE);
					spinner.setVisibility(View.GONE);


					String number = server.getAdvancedSearchParams("number");
					String street = server.getAdvancedSearchParams("street");

					String city = server.getAdvancedSearchParams("city");
					String state = server.getAdvancedSearchParams("state");
					String zip = server.getAdvancedSearchParams("zip");

					// Rebuilds a one-line address from the separate stored parts, joined by single
					// spaces. For example, number "12" and street "Main St" give "12 Main St".
					StringBuilder addressBuffer = new StringBuilder();
					if(number!=null) {
						addressBuffer.append(number).append(" ");
					}
					if(street!=null) {
						addressBuffer.append(street).append(" ");
					}
					if(city!=null) {
						addressBuffer.append(city).append(" ");
					}
					if(state!=null) {
						addressBuffer.append(state).append(" ");
					}
					if(zip!=null) {
						addressBuffer.append(zip).append(" ");
					}
					// Removes the trailing space added after the last part.
					if(addressBuffer.length()>0) addressField.setText(addressBuffer.substring(0, addressBuffer.length()-1));

				}
			}
			Log.i(TAG, ""+countryCode);
		}
		/**
		 * Sets resources before opening the dialog, because displayCountrySelection's row views
		 * read it to compute the flag padding.
		 */
		protected void setupCountrySelection() {
			resources = getResources();
			if(refineValues!=null){
				CountryList cl = refineValues.getCountryList();
				List<Country> countryList = null;
				if(cl!=null) {
					countryList = cl.getCountryList();
				}
				if(countryList!=null)
					displayCountrySelection("Select "+refineValues.getCountryList().getLabel(),countryList);
			}
		}
		/**
		 * Returns null when the asset cannot be opened, and every caller checks for null before
		 * using the result.
		 */
		private Bitmap getBitmapFromAsset(String strName)
		{
			AssetManager assetManager = getAssets();
			Bitmap bitmap =null;
			try {
				InputStream istr = assetManager.open("flags/"+strName);
				bitmap = BitmapFactory.decodeStream(istr);
				istr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		/**
		 * Shows a non-cancelable country picker with flags. Choosing a country updates
		 * countryCode, serverInputs and the flag, and then opens the province or city picker for
		 * non-US countries.
		 */
		public void displayCountrySelection(String title, final List<Country> data) {
			Builder builder = new AlertDialog.Builder(this)
			.setCancelable(false);
			builder.setTitle(title);
			builder.setInverseBackgroundForced(true);
			builder.setNegativeButton("Cancel", null);

			// Each row's text is replaced by the country name, with the flag drawn to its left
			// when available.
			ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(this, android.R.layout.select_dialog_item,android.R.id.text1,data){

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {

					View v = super.getView(position, convertView, parent);

					TextView tv = (TextView) v.findViewById(android.R.id.text1);
					tv.setText(data.get(position).getName());
					String flagFile = data.get(position).getCode()+".png";
					Bitmap bmp = getBitmapFromAsset(flagFile.toLowerCase());
					if(bmp!=null) {
						tv.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bmp), null, null, null);
					}
					// Converts 25 dp to pixels and rounds. For example, density 2.0 gives (int)(50
					// + 0.5) = 50 px.
					int flagPadding = (int) (25 * resources.getDisplayMetrics().density + 0.5f);
					tv.setCompoundDrawablePadding(flagPadding);
					return v;
				}};

				// Positions in the dialog map straight to entries of data.
				builder.setAdapter(adapter,new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						countryCode = data.get(which).getCode();
						// Stored under the country list's name, the same key the detection step
						// uses.
						serverInputs.put(refineValues.getCountryList().getName(), countryCode);
						ImageView iv = (ImageView) findViewById(R.id.countrySelect );
						String flagFile = data.get(which).getCode()+".png";
						Bitmap bmp = getBitmapFromAsset(flagFile.toLowerCase());
						if(bmp!=null) {
							iv.setImageBitmap(bmp);
						}
						dialog.dismiss();
						// Provinces take precedence over a flat city list. If a country has
						// neither, only the flag and code change.
						if(countryCode!=null && !"US".equals(countryCode)) {
							ProvinceStateList provinceList = data.get(which).getProvinceStateList();
							List<String> cities = data.get(which).getCityList(); 
							// Provinces need a non-empty list. The spinner tag is set to the
							// province list so later touches reopen the province picker.
							if(provinceList !=null && provinceList.getProvienceList().size()>0) {
								provinceParam = provinceList.getName();
								showProvinceList(provinceList);
								TextView tv  = (TextView) findViewById(R.id.addressField);
								tv.setVisibility(View.GONE);
								View spinner = findViewById(R.id.citySpinner);
								spinner.setVisibility(View.VISIBLE);
								spinner.setTag(data.get(which).getProvinceStateList());
							} else if(cities!=null && cities.size()>0) {
								callCityList(cities);
								View spinner = findViewById(R.id.citySpinner);
								spinner.setVisibility(View.VISIBLE);
								findViewById(R.id.addressField).setVisibility(View.GONE);
								spinner.setTag(cities);
							}
						}   else {
							// US restores an empty, visible address field and hides the spinner.
							TextView tv  = (TextView) findViewById(R.id.addressField);
							tv.setText("");
							tv.setVisibility(View.VISIBLE);
							findViewById(R.id.citySpinner).setVisibility(View.GONE);
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

		}

		/**
		 * Asks for a province and then chains into the city picker for that province.
		 */
		protected void showProvinceList(final ProvinceStateList provinceStateList) {
			// A null list empties the city spinner instead of opening a dialog.
			if(provinceStateList==null)
			{
				Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
				citySpinner.setAdapter(null);
			}
			else 
			{
				Builder builder = new AlertDialog.Builder(this).setCancelable(false);
				builder.setTitle("Select "+ provinceStateList.getLabel());

				final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
				builder.setInverseBackgroundForced(true);
				// Cancel puts a single "Select Province" placeholder into the spinner, so no
				// earlier city stays on display.
				builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						citySpinner.setEnabled(true);
						List<String> l = new ArrayList<String>();
						l.add("Select Province");
						SearchableAdapter ad = new SearchableAdapter(AdvanceFilterSearch.this, l);
						citySpinner.setAdapter(ad);
					}});

				final List<ProvienceState> data = provinceStateList.getProvienceList();
				ArrayAdapter<ProvienceState> adapter = new ArrayAdapter<ProvienceState>(this, android.R.layout.select_dialog_item,android.R.id.text1,data){

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {

						View v = super.getView(position, convertView, parent);

						TextView tv = (TextView) v.findViewById(android.R.id.text1);
						tv.setText(data.get(position).getName());
						return v;
					}};

					// Stores the province code under the province list's name, the key onSearch
					// checks through provinceParam.
					builder.setAdapter(adapter,new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String provinceCode = data.get(which).getCode();
							serverInputs.put(provinceStateList.getName(), provinceCode);
							dialog.dismiss();
							callCityList(data.get(which).getCityList());

						}
					});
					final AlertDialog alert = builder.create();
					alert.show();

			}
		}

		/**
		 * Opens a searchable city picker. It shares one adapter with the city spinner so the
		 * picked position can be selected on the spinner directly.
		 */
		protected void callCityList(List<String> cityList) {
			if(cityList!=null)
			{
				Builder builder = new AlertDialog.Builder(this).setCancelable(false);
				View v = View.inflate(this, R.layout.city_list_dialague, null);
				ListView lv = (ListView) v.findViewById(R.id.list);
				v.findViewById(R.id.titleLayout).setBackgroundColor(SearchProvider.getHomeBrand().getHeaderColor());
				((TextView)v.findViewById(R.id.title)).setTextColor(SearchProvider.getHomeBrand().getHeaderTextColor());
				// Copies the list so the "Select City" placeholder at index 0 does not change the
				// caller's list.
				ArrayList<String> l = new ArrayList<String>(cityList);
				l.add(0,"Select City");
				final SearchableAdapter adapter = new SearchableAdapter(this, l);
				EditText ac = (EditText) v.findViewById(R.id.searchBox);
				// Filters as the user types, upper-casing the query before it reaches the
				// adapter's filter.
				ac.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						adapter.getFilter().filter(s.toString().toUpperCase());
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});
				ac.setSingleLine();
				ac.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
				final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
				builder.setInverseBackgroundForced(true);
				builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						citySpinner.setEnabled(true);
					}
				});
				// The spinner tag keeps the list without the placeholder, so touching the spinner
				// reopens the same cities.
				citySpinner.setAdapter(adapter);
				citySpinner.setTag(cityList);
				// The spinner and the list use the same adapter, so a position in the filtered
				// list is also the spinner position.
				lv.setAdapter(adapter);
				builder.setView(v);
				final AlertDialog alert = builder.create();
				lv.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int which, long arg3) {
						alert.dismiss();
						// The position is the filtered one, which matches the spinner because of
						// the shared adapter.
						citySpinner.setSelection(which);
						String selectedCity = citySpinner.getSelectedItem().toString();
						// Picking the placeholder leaves any previous city in serverInputs.
						if(!"Select City".equals(selectedCity)) {
							serverInputs.put("city", citySpinner.getSelectedItem().toString());
						}
					}
					
				});

				alert.show();
				// Clearing these flags after show lets the dialog's search box take input from the
				// soft keyboard, and the keyboard is then requested visible.
				alert.getWindow().clearFlags(LayoutParams.FLAG_ALT_FOCUSABLE_IM|
						LayoutParams.FLAG_NOT_FOCUSABLE);
				alert.getWindow().setSoftInputMode(
						LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
		}

		/**
		 * Applies the home brand's header colour and image, falling back to the built-in header
		 * drawable.
		 */
		protected void addHeaderBar() {
			ViewGroup hdr = (ViewGroup) findViewById(R.id.HeaderBar);
			if(hdr!=null){

				BrandingInformation brandConfig =SearchProvider.getHomeBrand();

				if(brandConfig !=null)
				{
					hdr.setBackgroundColor(brandConfig.getHeaderColor());

					// Read from the brand again, which the null check just above already covers.
					Bitmap bmdtemp = SearchProvider.getHomeBrand().getHeaderImage();
					BitmapDrawable headerDrawable = null;

					if(bmdtemp!=null){ 
						headerDrawable = new BitmapDrawable(
								getResources(), bmdtemp);
					}

					if(headerDrawable==null){
						headerDrawable = new BitmapDrawable(
								getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.login_header));
					}
					if(headerDrawable!=null){
						ImageView iv = (ImageView) hdr.findViewById(R.id.ImageView01);
						if(iv !=null){
							// Shows the image at half its intrinsic size. For example, a 400x120
							// image is shown at 200x60.
							iv.getLayoutParams().height = headerDrawable.getIntrinsicHeight()/2;
							iv.getLayoutParams().width =  headerDrawable.getIntrinsicWidth()/2;
							iv.setImageDrawable(headerDrawable);
						}
					}
				}
				hdr.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Fills the property-type checkboxes from the PROPERTY_TYPE options in order, checks those
		 * found in the stored "propertyType" parameter, and hides boxes beyond the option count.
		 */
		private void setupPropertyTypes() {
			RefineOptions propTypeRO = refineValues.getRefineOption("PROPERTY_TYPE");
			View propertyTypesLayout = findViewById(R.id.propertyTypesLayout_ref);
			propertyTypesLayout.setVisibility(propTypeRO==null?View.GONE:View.VISIBLE );
			String types = server.getAdvancedSearchParams("propertyType");
			TextView view = (TextView) propertyTypesLayout.findViewById(R.id.propertyTypeLabel);
			TextView view1 = (TextView) propertyTypesLayout.findViewById(R.id.propertyType);

			if(propTypeRO!=null) 
			{
				for(int i=0;i<propTypes.length ; i++) 
				{
					// Hidden boxes also lose their tag, so onSearch finds no value for them.
					if(i<propTypeRO.getRefineOptionList().size()) 
					{
						RefineOption ro = propTypeRO.getRefineOptionList().get(i);
						String label = ro.getDisplayValue();
						String value = ro.getValue();
						// Matched by substring against the stored comma-joined value, and onCheck
						// then keeps the "All" box and the summary text in line.
						if(types !=null && types.contains(value)) {
							propTypes[i].setChecked(true);
							onCheck(propTypes[i]);
						}
						propTypes[i].setText(label);
						// The label-to-value map onSearch uses to turn a checked box back into its
						// server value.
						Properties p = new Properties();
						p.put(label, value);
						propTypes[i].setTag(p);
						propTypes[i].setVisibility(View.VISIBLE);
					} 
					else
					{
						// Leftover boxes are removed from layout and from value lookup.
						propTypes[i].setVisibility(View.GONE);
						propTypes[i].setTag(null);
					}
				}
			} 
			// The section starts collapsed. The heading click toggles it.
			hidePropertyTypes();
		}


		/**
		 * Sets visibility of the three filter toggles from boolean string resources and restores
		 * their checked state from the stored parameters.
		 */
		private void setupFilterControlls() {

			boolean newToMarket = Boolean.parseBoolean(getString(R.string.new_listing));
			boolean openHouse = Boolean.parseBoolean(getString(R.string.open_house));
			boolean priceReductions = Boolean.parseBoolean(getString(R.string.price_reductions));

			Spinner searchTypeSpinner = (Spinner) findViewById(R.id.searchTypeSpinner);
			RefineOption ro = ((XMLCustomAdapter) searchTypeSpinner.getAdapter()).getSelected();
			String dataType=null;
			if(ro!=null){
				dataType = ro.getValue();
			}

			// All three toggles are hidden for the RECENTLY_SOLD search type, whatever the
			// resources say.
			if("RECENTLY_SOLD".equalsIgnoreCase(dataType)) 
			{
				newToMarket = false; 
				openHouse = false;
				priceReductions = false;

			}
			CheckBox openHouseToggle=(CheckBox) findViewById(R.id.openHouseToggle);
			CheckBox priceReductionToggle=(CheckBox) findViewById(R.id.priceReductionToggle);
			CheckBox newinMarketToggle=(CheckBox) findViewById(R.id.newinMarketToggle);

			// These are the same values onSearch writes: "A" for open houses, "D" for price
			// changes and "true" for new listings.
			String openhouse = server.getAdvancedSearchParams("openHouses");
			String priceChange = server.getAdvancedSearchParams("priceChanges");
			String newListing = server.getAdvancedSearchParams("newListings");

			if("A".equalsIgnoreCase(openhouse)){
				openHouseToggle.setChecked(true);
			}
			if("D".equalsIgnoreCase(priceChange)){
				priceReductionToggle.setChecked(true);
			}
			if("true".equalsIgnoreCase(newListing)){
				newinMarketToggle.setChecked(true);
			}
			// Visibility matters later, because onSearch ignores checked toggles that are hidden.
			openHouseToggle.setVisibility(openHouse?View.VISIBLE:View.GONE);
			priceReductionToggle.setVisibility(priceReductions?View.VISIBLE:View.GONE);			
			newinMarketToggle.setVisibility(newToMarket?View.VISIBLE:View.GONE);
		}

		/**
		 * Binds each seek layout to its refine option by parameter name. A missing option hides
		 * that layout.
		 */
		private void setupSeekControlls() {
			ViewGroup minLayout = (ViewGroup) findViewById(R.id.minSeekLayout);
			ViewGroup maxLayout = (ViewGroup) findViewById(R.id.maxSeekLayout);
			ViewGroup bedsLayout =  (ViewGroup) findViewById(R.id.bedSeekLayout);
			ViewGroup bathLayout =  (ViewGroup) findViewById(R.id.bathSeekLayout);
			ViewGroup homesizeLayout =  (ViewGroup) findViewById(R.id.homeSeekLayout);
			ViewGroup lotLayout =  (ViewGroup) findViewById(R.id.lotSeekLayout);
			ViewGroup radiusLayout =  (ViewGroup) findViewById(R.id.radiusSeekLayout);

			RefineOptions minRO = refineValues.getRefineOption("MIN_PRICE");
			RefineOptions maxRO = refineValues.getRefineOption("MAX_PRICE");
			RefineOptions bedsRO =  refineValues.getRefineOption("BEDS");
			RefineOptions bathRO =  refineValues.getRefineOption("BATHS");
			RefineOptions homeRO =  refineValues.getRefineOption("HOME_SIZE");
			RefineOptions lotRO =  refineValues.getRefineOption("LOT_SIZE");
			RefineOptions radiusRO =  refineValues.getRefineOption("SEARCH_DISTANCE");

			setupSeekControll(minLayout, minRO);
			setupSeekControll(maxLayout, maxRO);
			setupSeekControll(bedsLayout, bedsRO);
			setupSeekControll(bathLayout, bathRO);
			setupSeekControll(homesizeLayout, homeRO);
			setupSeekControll(lotLayout, lotRO);
			setupSeekControll(radiusLayout, radiusRO);
		}

		/**
		 * Builds the search-type spinner from the DATA_TYPE options and reloads all settings when
		 * the user picks a different type.
		 */
		private void setupDataTypeControll() {
			if(refineValues!=null){
				TextView view1 = (TextView) findViewById(R.id.searchTypeLabel);
				RefineOptions ro = refineValues.getRefineOption("DATA_TYPE");
				Spinner searchTypeSpinner = (Spinner) findViewById(R.id.searchTypeSpinner);
				Log.i(TAG, "Selected Index:"+ro.getSelectedIndex()); 
				XMLCustomAdapter adapter = new XMLCustomAdapter(AdvanceFilterSearch.this,ro);
				searchTypeSpinner.setPrompt("Select Search Type");
				searchTypeSpinner.setAdapter(adapter);
				// The initial selection comes from the server's selected index.
				searchTypeSpinner.setSelection(ro.getSelectedIndex());

				searchTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() 
				{
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position,
							long id) {
						XMLCustomAdapter adapter = (XMLCustomAdapter) parent.getAdapter();
						RefineOption ro = (RefineOption) adapter.getItem(position);
						// Reloads only when the picked value differs from the provider's current
						// application, so reselecting the same type does nothing.
						if(!ro.getValue()
								.equalsIgnoreCase(server.getApplication())) {
							server.setApplication(ro.getValue());
							FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Search Type Value");
							loadSearchParams();
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
		}

		/**
		 * Button entry point. It reads the field and delegates to the String overload.
		 */
		public void onMLSSearch(View v) {
			EditText mlsNumber = (EditText) findViewById(R.id.mlsNumber);
			String lnum = ProjectUtil.textFromEntry(mlsNumber);
			onMLSSearch(lnum);
		}
		/**
		 * Stored parameters are cleared first so that only the listing number goes to the search.
		 * Empty input shows an alert instead.
		 */
		public void onMLSSearch(String lnum) {
			if(lnum!=null && lnum.length()>0){
				server.clearAdvancedSearchParams();
				server.setListingNumber(lnum);
				FlurryLogger.logFlurryEvent("01-Advanced Search", "Search Performed ", "Listing Number Search");
				ProjectUtil.callSearchResults(this, 6,defaultView);      
			} else {
				ProjectUtil.doAlertDialog("Please enter valid MLS number", this, false);
			}
		}

		/**
		 * Filled in onCreate in layout order, with "All" at index 0.
		 */
		CheckBox[] propTypes = null;

		/**
		 * Country, province and city picked in the dialogs, keyed by the list names from the
		 * settings plus "city". onSearch copies them into the search parameters.
		 */
		protected Map<String, String> serverInputs = new HashMap<String, String>();

		/**
		 * Sets up one seek bar for one option list. The layout's tag holds the options for
		 * getSelectedSeekValue, and a null tag marks the layout as hidden.
		 */
		protected void setupSeekControll(ViewGroup layout, final RefineOptions refineData) {
			if(layout !=null){
				if(refineData==null){
					layout.setVisibility(View.GONE);
					layout.setTag(null);
				}else{
					layout.setTag(refineData);
					layout.setVisibility(View.VISIBLE);
					TextView label = (TextView) layout.findViewById(R.id.label);
					final TextView status = (TextView) layout.findViewById(R.id.status);
					SeekBar seek = (SeekBar) layout.findViewById(R.id.seek);
					// Gives one bar position per option. For example, 5 options give a max of
					// 4000, and progress 4000 maps to option 4.
					final int size = refineData.getRefineOptionList().size();

					//Each option spans SEEK_SMOOTH_FACTOR steps so the bar moves smoothly
					seek.setMax((size-1)*SEEK_SMOOTH_FACTOR);
					String paramName = refineData.getName();
					String value =server.getAdvancedSearchParams(paramName);

					// A stored value is mapped to its option index, and an unknown key falls back
					// to index 0. Bold status marks a restored choice.
					if(value!=null){
						int index = refineData.getIndexForKey(value);
						seek.setProgress((index>=0?index:0)*SEEK_SMOOTH_FACTOR);
						status.setTypeface(Typeface.DEFAULT_BOLD);
					}else{
						seek.setProgress(0);
						status.setTypeface(Typeface.DEFAULT);
					}

					label.setText(refineData.getLabel());
					RefineOption rfo = refineData.
							getRefineOptionList().
							get((seek.getProgress())/SEEK_SMOOTH_FACTOR);
					if(rfo==null){
						rfo = refineData.getRefineOptionList().get(0);
					}
					status.setText(rfo.getDisplayValue()+" ");
					// Snaps to the nearest option on release. Progress 2600 becomes (2600 + 500) /
					// 1000 = 3, so 3000, and 2400 becomes 2900 / 1000 = 2, so 2000.
					seek.setOnSeekBarChangeListener(
							new OnSeekBarChangeListener() {
								@Override
								public void onStopTrackingTouch(
										SeekBar seekBar) {
									seekBar.setProgress(
											Math.round(
													(seekBar.getProgress()+SEEK_SMOOTH_FACTOR/2)/SEEK_SMOOTH_FACTOR
													)*SEEK_SMOOTH_FACTOR);
								}

								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {
								}

								@Override
								public void onProgressChanged(SeekBar seekBar,
										int progress, boolean fromUser) {
									// Integer division truncates while dragging. Progress 2600
									// shows option 2 until the release snaps the bar to 3000.
									int round = Math.round((progress)/SEEK_SMOOTH_FACTOR);
									RefineOption rfo = refineData.getRefineOptionList().get(round);
									status.setText(rfo.getDisplayValue()+" ");
									// Bold marks any option past the first.
									if(round>0){
										status.setTypeface(Typeface.DEFAULT_BOLD);
									}else{
										status.setTypeface(Typeface.DEFAULT);
									}
								}
							});
				}
			}
		}
		/**
		 * Shows the voice button only when dictation is available and wires the GPS button and the
		 * property-type heading.
		 */
		private void initButtons() {
			View voice = findViewById(R.id.voiceReco);
			if(!ProjectUtil.isVoiceDectationAvailable(this)){
				voice.setVisibility(View.GONE);
			}else{
				voice.setVisibility(View.VISIBLE);
			}
			View v = findViewById(R.id.GPSLocator);
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listenGPS(v);
				}
			});
			findViewById(R.id.layoutHeadding).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					togglePropertyTypes();
				}
			});
		}
		private void hidePropertyTypes() {
			findViewById(R.id.propertyTypesLayout).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.indicationImage)).setImageResource(R.drawable.point_right);
		}
		private void showPropertyTypes() {
			findViewById(R.id.propertyTypesLayout).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.indicationImage)).setImageResource(R.drawable.point_down);
		}

		/**
		 * Expands or collapses the property-type section and switches the arrow icon to match.
		 */
		private void togglePropertyTypes() {
			View view = findViewById(R.id.propertyTypesLayout);
			if(view.getVisibility()==View.VISIBLE) {
				hidePropertyTypes();
			}
			else{
				showPropertyTypes();
			}
		}

		/**
		 * GPSCallback hook. It is registered only between onResume and onPause.
		 */
		@Override
		public void onGPSUpdate(Location location) {
			curentLocation=location;
		}

		/**
		 * Checkbox click handler. "All" copies its state to every visible box, and any other box
		 * unchecks "All". The summary text is then rebuilt.
		 */
		public void onCheck(View v){
			CheckBox cb = (CheckBox) v;
			if(v.getId()==R.id.checkBoxAll){
				for(CheckBox checkBox:propTypes){
					if(checkBox.getVisibility()==View.VISIBLE){
						checkBox.setChecked(cb.isChecked());
					}
				}
			}else{
				propTypes[0].setChecked(false);
			}
			String text = getUpdatedText(propTypes);
			TextView tv = (TextView) findViewById(R.id.propertyType);
			tv.setText(text);
		}
		/**
		 * Returns "All" if the visible "All" box is checked. Otherwise it joins visible checked
		 * labels and strips the final ", ", giving for example "Condo, Lot".
		 */
		private String getUpdatedText(CheckBox[] group){
			StringBuffer sb = new StringBuffer();
			for (CheckBox checkBox:group) {
				if(checkBox.isChecked()&&checkBox.getVisibility()==View.VISIBLE){
					if(checkBox.getId()==R.id.checkBoxAll) {
						return "All";
					}

					sb.append(checkBox.getText().toString()).append(", ");
				} 
			}
			return (sb.length()>0?sb.substring(0, sb.length()-2):"");
		}

		/**
		 * Switches the form to a current-location search when a location fix is available.
		 */
		public void listenGPS(View v) {
			Log.i(TAG, "ListenGPS");
			EditText addressField = (EditText) findViewById(R.id.addressField);
			// Falls back to the best last-known location when no update has arrived yet.
			if(curentLocation==null) {
				curentLocation = 
						gpsManager.getBestLastKnownLocation(this);
			}

			// Disabled GPS prompts the user, and enabled GPS with no fix shows the GPS error.
			if (!GPSManager.isGPSEnabled(getApplicationContext())) {
				GPSManager.buildAlertMessageNoGps(this);
			} else if(curentLocation==null) {
				doAlertDialog(getString(R.string.gps_error_text), false);
			} else {
				// Clearing the country sends onSearch down the US path, where the "Current
				// Location" text launches the location search.
				countryCode=null;
				addressField.setText(CURRENT_LOC_STR);
				addressField.setVisibility(View.VISIBLE);
				View spinner = findViewById(R.id.citySpinner);
				spinner.setVisibility(View.GONE);
				Log.i(TAG, ""+countryCode);
			}
		}

		/**
		 * Opens the voice recognition activity. The result comes back through onActivityResult.
		 */
		public void listenVoice(View v){
			Intent intent = new Intent();
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Voice input");
			intent.setClassName(this, "com.lorranix.android.util.VoiceRecognitionActivity");
			startActivityForResult(intent, VOICE_RECO_REQUEST_CODE);
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Writes the recognised text from the "RETPARAM" extra into the address field, or an
			// empty string when it is missing.
			if (requestCode == VOICE_RECO_REQUEST_CODE && resultCode == RESULT_OK){
				EditText addrField = (EditText) findViewById(R.id.addressField);
				Serializable addr = data.getSerializableExtra("RETPARAM");
				addrField.setText(addr!=null?addr.toString():"");
			}
		}

		/**
		 * Dispatches city-spinner touches by tag type: a ProvinceStateList opens the province
		 * picker, a List opens the city picker, and null opens country selection. Each of these
		 * consumes the touch.
		 */
		public class SpinnerClicked implements View.OnTouchListener{

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts only on ACTION_DOWN. Other actions and unexpected tag types return false so
				// the spinner handles them normally.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Object tag = v.getTag();
					if(tag instanceof ProvinceStateList){
						showProvinceList((ProvinceStateList) tag);
						return true;
					}else if(tag instanceof List){
						callCityList((List<String>) tag);
						return true;
					}else if(tag==null){
						setupCountrySelection();
						return true;
					}else{
						Log.i(TAG, "Un expected Data "+tag);
					}
				} 
				return false;
			}
		}

	/**
	 * Suggestion adapter that colours each row's separator with the brand highlight colour.
	 */
	class MyArrayAdapter<T> extends ArrayAdapter<T> {

		public MyArrayAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		public MyArrayAdapter(AppActivity appActivity, int resource,
				int textViewResourceId, List<T> objects) {
			super(appActivity, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			// Uses black when no brand information is available.
			BrandingInfo brinfo  = SearchProvider.getHomeBrand()!=null?SearchProvider.getHomeBrand().getBrinfoXmlObject():null;
			int color = Color.parseColor(brinfo!=null?brinfo.getHighlightedColor():"#000000");
			View seperator =null;
			if(v!=null)
				seperator=v.findViewById(R.id.lineSeperator);
			if(seperator!=null)
			{
				seperator.setBackgroundColor(color);
			}
			return v;
		}
	}
}
