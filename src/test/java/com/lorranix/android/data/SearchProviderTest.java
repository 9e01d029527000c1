package com.lorranix.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.lorranix.android.TestBackend;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ServerCache;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Response;
import com.lorranix.stub.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchProviderTest {
	private BackendStub stub;
	private final SearchProvider server = SearchProvider.getInstance();
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		stub = TestBackend.start();
		DBhelper.instanciateDefaultInstace(context);
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	private Response login(String guid) {
		return server.loginActionNew("Login.action", guid, "", "", "", "1.0", "device-42", 800, 480);
	}

	@Test
	public void guidLoginKeepTheSessionBrandAndMenu() {
		String guid = server.getRequestGUID("", "", "device-42", "1.0", null).getGuid();
		DataProvider.clientVariables.put("{AGENTID}", "jsmith");

		Response r = login(guid);
		assertNull(DataProvider.getLastErrorCode());
		assertEquals(r, server.getLoginServerResp());
		assertFalse(r.getAuthenticate().isAuthenticated());
		String session = DataProvider._jsessionid;
		assertNotNull(session);
		assertEquals(session, DBhelper.getDefaultInstace().getStoredSession());
		List<MenuItem> items = r.getMainMenu().getMenu().getMenuItems().get(0).getMenu().getMenuItems();
		assertEquals("agentId=jsmith", items.get(5).getParams());

		DataProvider._jsessionid = null;
		login(guid);
		assertEquals(session, DataProvider._jsessionid);
	}

	@Test
	public void errorsOfTheServerAreTheLastError() throws Exception {
		Response r = server.reBrandUserWithEchoParams("bcode=NOPE&", "device-42", "guid-1", 0);
		assertNotNull(r.getError());
		assertEquals("UNKNOWN_BRAND", DataProvider.getLastErrorCode());

		server.priorityLogin("s1", "jsmith", ProjectUtil.getHash("wrong", "s1"));
		assertEquals("AUTH_FAILED", DataProvider.getLastErrorCode());
		assertEquals("Invalid username or password.", DataProvider.getLastError());

		Response pro = server.priorityLogin("s2", "jsmith", ProjectUtil.getHash("austin123", "s2"));
		assertNull(DataProvider.getLastError());
		assertTrue(pro.getAuthenticate().isAuthenticated());
		assertEquals("Jane Smith", pro.getBrinfo().getContactInfo().getName());
		assertTrue(login("guid-1").getAuthenticate().isAuthenticated());
	}

	@Test
	public void settingsFollowTheApplicationTypeAndAreCached() {
		assertEquals(0, server.getAdvancedSettingsWithCountryList(null).getRefineSettings()
				.getRefineOption("DATA_TYPE").getSelectedIndex());
		Response rent = server.getAdvancedSettingsWithCountryList("applicationType=FOR_RENT");
		assertEquals(1, rent.getRefineSettings().getRefineOption("DATA_TYPE").getSelectedIndex());
		assertEquals("Ontario", rent.getRefineSettings().getCountryList().getCountryByCode("CA")
				.getProvinceStateList().getProvienceByCode("ON").getName());
		assertEquals(4, server.reterivingOfficeAgentSearchScreen("guid-1", 0).getRefineSettings()
				.getRefineOption("OFFICE").getRefineOptionList().size());

		stub.stop();
		assertNotNull(server.getAdvancedSettingsWithCountryList("applicationType=FOR_RENT"));
		ServerCache.clearURLsCash();
		assertNotNull(server.getAdvancedSettingsWithCountryList("applicationType=FOR_RENT"));
		assertNull(server.getAdvancedSettingsWithCountryList("applicationType=RECENTLY_SOLD"));
		assertEquals("NO_CONNECTION", DataProvider.getLastErrorCode());
		assertTrue(DataProvider.getLastError().startsWith("Unable to reach the server"));
		assertNull(server.getRequestGUID("", "", "device-42", "1.0", null));
	}

	@Test
	public void searchFiltersPagesAndFillsListings() {
		server.setAdvancedSearchParams("address", "austin");
		server.setAdvancedSearchParams("minPrice", "500000");
		PlaceResults results = new PlaceResults();
		server.search(2, 0, results, 2);
		server.search(2, 1, results, 2);
		assertEquals(4, results.getTotalPlaces());
		assertEquals(1, results.getCurrentPage());

		server.setListingNumber("CA1001");
		PlaceResults one = new PlaceResults();
		server.search(6, 0, one, 25);
		Property listing = (Property) one.getPlace(0);
		assertEquals(1, one.getTotalPlaces());
		assertTrue(listing.needsData());
		listing.forwardFill();
		assertFalse(listing.needsData());

		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(43.65);
		here.setLongitude(-79.38);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
		new GPSManager().getBestLastKnownLocation(context);
		PlaceResults near = new PlaceResults();
		server.search(16, 0, near, 25);
		assertEquals("CA1001", ((Property) near.getPlace(0)).getId());

		stub.stop();
		server.search(16, 1, near, 25);
		assertTrue(near.isError());
		assertEquals(0, near.getCurrentPage());
	}
}
