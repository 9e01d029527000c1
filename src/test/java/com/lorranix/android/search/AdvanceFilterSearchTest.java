package com.lorranix.android.search;

import static com.lorranix.android.lib.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.location.*;
import android.view.*;
import android.widget.*;

import com.lorranix.android.*;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.*;
import com.lorranix.android.util.*;
import com.lorranix.stub.BackendStub;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdvanceFilterSearchTest {
	private final SearchProvider server = SearchProvider.getInstance();
	private BackendStub stub;

	@Before
	public void setUp() {
		stub = TestBackend.start();
		DBhelper.instanciateDefaultInstace(RuntimeEnvironment.getApplication());
		ProjectUtil.APP_CONFIG = server.loginActionNew("Register.action", "guid-search", "", "", "", "1.0", "device-42", 1920, 1080).getAppConfig();
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	private ActivityController<AdvanceFilterSearch> open(Intent intent) {
		var c = Robolectric.buildActivity(AdvanceFilterSearch.class, intent).setup();
		loaded(c.get(), "FOR_SALE");
		return c;
	}

	private AdvanceFilterSearch open(int searchType) {
		return open(new Intent("AdvanceFilterSearch").putExtra("searchType", searchType)).get();
	}

	// until the type's settings show
	private void loaded(Activity a, String type) {
		TestBackend.waitFor(() -> type.equals(server.getApplication()) && a.findViewById(screenArea).getVisibility() == View.VISIBLE);
	}

	private static <T extends TextView> T find(Activity a, Class<T> type, String text) {
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) if (type.isInstance(v) && text.contentEquals(((TextView) v).getText())) return type.cast(v);
		throw new AssertionError("no " + text);
	}

	private static CheckBox box(Activity a, String label) { return find(a, CheckBox.class, label); }

	private static void tap(Activity a, String label) { find(a, Button.class, label).performClick(); }

	private static SeekBar seek(Activity a, int row) { return a.findViewById(row).findViewById(R.id.seek); }

	private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

	private static String alert() { return shadowOf(dialog()).getMessage().toString(); }

	private static void city(int index) { shadowOf((ListView) dialog().findViewById(list)).performItemClick(index); }

	private String p(String name) { return server.getAdvancedSearchParams(name); }

	private String where() { return p("country") + " " + p("province") + " " + p("city"); }

	private static Intent handedOff(Activity a, int searchType) {
		Intent results = shadowOf(a).getNextStartedActivity();
		assertEquals("SearchResults", results.getAction());
		assertEquals(searchType, results.getIntExtra("searchtype", -1));
		return results;
	}

	@Test
	public void nearbyMenuItemSearchesWithChosenValues() {
		HomeScreen5 home = Robolectric.buildActivity(HomeScreen5.class).setup().get();
		home.findViewById(r1c2).performClick();
		AdvanceFilterSearch a = open(shadowOf(home).getNextStartedActivity()).get();
		seek(a, minSeekLayout).setProgress(2000);
		seek(a, maxSeekLayout).setProgress(3000);
		seek(a, bedSeekLayout).setProgress(3000);
		a.findViewById(layoutHeadding).performClick();
		box(a, "Townhouse").performClick();
		box(a, "Open House").performClick();
		box(a, "Price Reduction").performClick();
		tap(a, "Search");
		assertEquals(2, handedOff(a, 10).getIntExtra("defaultView", -1));
		assertEquals("FOR_SALE 200000 400000 3 TOWNHOUSE A D", server.getApplication() + " " + p("minPrice") + " "
				+ p("maxPrice") + " " + p("beds") + " " + p("propertyType") + " " + p("openHouses") + " " + p("priceChanges"));
	}

	@Test
	public void settingsFillTheFormPerSearchType() {
		AdvanceFilterSearch a = open(-1);
		for (int row : new int[] {minSeekLayout, maxSeekLayout, bedSeekLayout, bathSeekLayout, homeSeekLayout, lotSeekLayout, radiusSeekLayout}) {
			assertEquals("Any ", ((TextView) a.findViewById(row).findViewById(status)).getText().toString());
		}
		a.findViewById(layoutHeadding).performClick();
		box(a, "Single Family").performClick();
		box(a, "Co-op").performClick();
		assertEquals("Single Family, Co-op", text(a, propertyType));

		((Spinner) a.findViewById(searchTypeSpinner)).setSelection(1);
		loaded(a, "FOR_RENT");
		assertEquals(6000, seek(a, minSeekLayout).getMax());
		box(a, "Open House").performClick();
		((Spinner) a.findViewById(searchTypeSpinner)).setSelection(2);
		loaded(a, "RECENTLY_SOLD");
		for (int filter : new int[] {openHouseToggle, priceReductionToggle, newinMarketToggle}) {
			assertEquals(View.GONE, a.findViewById(filter).getVisibility());
		}
		tap(a, "Search");
		handedOff(a, 10);
		assertEquals("RECENTLY_SOLD SINGLE,COOP null", server.getApplication() + " " + p("propertyType") + " " + p("openHouses"));
	}

	@Test
	public void searchesHandOffByWhereAfterTheirChecks() {
		AdvanceFilterSearch a = open(-1);
		TextView address = a.findViewById(addressField);
		address.setText("12 Main St");
		tap(a, "Search");
		handedOff(a, 2);
		assertEquals("12 Main St", p("address"));
		for (String any : "minPrice,maxPrice,beds,baths,homeSize,lotSize,distance,propertyType".split(",")) assertNull(any, p(any));
		address.setText("TX");
		tap(a, "Search");
		handedOff(a, 10);
		for (int type : new int[] {8, 13, 14}) {
			AdvanceFilterSearch map = open(type);
			tap(map, "Search");
			handedOff(map, type);
		}
		seek(a, minSeekLayout).setProgress(5000);
		seek(a, maxSeekLayout).setProgress(1000);
		tap(a, "Search");
		assertEquals("Max price should be greater than Min price.", alert());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void mlsNumberSearchAndClear() {
		AdvanceFilterSearch a = open(-1);
		tap(a, "Go");
		assertEquals("Please enter valid MLS number", alert());
		assertNull(shadowOf(a).getNextStartedActivity());
		((TextView) a.findViewById(mlsNumber)).setText(" TX1001 ");
		((TextView) a.findViewById(addressField)).setText("12 Main St");
		seek(a, bathSeekLayout).setProgress(2000);
		a.findViewById(layoutHeadding).performClick();
		box(a, "Townhouse").performClick();
		box(a, "New to Market").performClick();
		tap(a, "Search");
		handedOff(a, 6);
		PlaceResults found = new PlaceResults();
		server.search(6, 0, found, 25); // as the results screen does
		assertEquals("TX1001", ((Property) found.getPlace(0)).getId());

		tap(a, "Clear");
		assertEquals("", text(a, addressField) + text(a, mlsNumber) + text(a, propertyType));
		assertEquals(0, seek(a, bathSeekLayout).getProgress());
		assertFalse(box(a, "Townhouse").isChecked());
		assertFalse(box(a, "New to Market").isChecked());
	}

	@Test
	public void countryPickersAndGpsButtonSetWhere() {
		AdvanceFilterSearch a = open(-1);
		View spinner = a.findViewById(citySpinner);
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
		a.findViewById(countrySelect).performClick();
		shadowOf(dialog()).clickOnItem(1);
		tap(a, "Search");
		assertEquals("Please select a province and city", alert());
		spinner.dispatchTouchEvent(touch);
		shadowOf(dialog()).clickOnItem(0);
		city(0);
		tap(a, "Search");
		assertEquals("Please select a city", alert());
		spinner.dispatchTouchEvent(touch);
		city(1);
		tap(a, "Search");
		handedOff(a, 3);
		assertEquals("CA ON Toronto", where());

		LocationManager lm = (LocationManager) a.getSystemService(Activity.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		a.findViewById(GPSLocator).performClick();
		assertEquals("Your GPS seems to be disabled, do you want to enable it?", alert());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		a.findViewById(GPSLocator).performClick();
		assertEquals(a.getString(R.string.gps_error_text), alert());
		shadowOf(lm).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
		a.findViewById(GPSLocator).performClick();
		assertEquals("Current Location", text(a, addressField));
		tap(a, "Search");
		handedOff(a, 10);
	}

	@Test
	@Config(qualifiers = "es-rMX")
	public void cityOnlyDeviceCountryOpensTheCityPicker() {
		HomeScreen5 home = Robolectric.buildActivity(HomeScreen5.class).setup().get();
		home.findViewById(r1c1).performClick();
		AdvanceFilterSearch a = open(shadowOf(home).getNextStartedActivity()).get();
		View spinner = a.findViewById(citySpinner);
		TestBackend.waitFor(() -> spinner.getVisibility() == View.VISIBLE);
		spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		city(1);
		tap(a, "Search");
		handedOff(a, 3);
		assertEquals("MX null Cancun", where());
	}

	@Test
	public void voiceFillsAddressAndPastAddressesAreSuggested() {
		var c = open(new Intent("AdvanceFilterSearch"));
		AdvanceFilterSearch a = c.get();
		AutoCompleteTextView address = a.findViewById(addressField);
		a.findViewById(voiceReco).performClick();
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(VoiceRecognitionActivity.class.getName(), asked.getComponent().getClassName());
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("RETPARAM", "808 Rainey St"));
		assertEquals("808 Rainey St", address.getText().toString());
		tap(a, "Search");
		handedOff(a, 2);
		c.pause().resume();
		assertEquals("808 Rainey St", address.getAdapter().getItem(0));
	}

	@Test
	public void unreachableSettingsRetriedWithFreshSessionThenExplained() {
		stub.stop();
		AdvanceFilterSearch a = Robolectric.buildActivity(AdvanceFilterSearch.class).setup().get();
		TestBackend.waitFor(() -> !(dialog() instanceof ProgressDialog));
		assertEquals(a.getString(R.string.general_exception_error), alert());
		assertNull(DBhelper.getDefaultInstace().getStoredSession());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(a::isFinishing);
	}
}
