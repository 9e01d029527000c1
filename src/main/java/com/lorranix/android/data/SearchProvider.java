/*
 * Builds the parameter map for each server action, in LinkedHashMaps so that the URL keeps their
 * order, and sends it through DataProvider.request. It also holds the state that screens share
 * between calls: the last successful login answer, the static home brand, the advanced search
 * parameters that home screens fill and search sends, the application type, and the listing number
 * used by search type 6. Login answers start the brand header download so that the screens find
 * the image ready.
 */
package com.lorranix.android.data;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server calls of the app, and the state they share: the login answer, the home brand and
 * the parameters of the next search.
 */
public class SearchProvider extends DataProvider {
	private static SearchProvider instance;
	private static BrandingInformation homeBrand;

	private Response loginServerResp;
	private final Map<String, String> advancedSearchParams = new HashMap<String, String>();
	private String application;
	private String listingNumber;

	/**
	 * Synchronized so that two threads asking for the first time still share one instance.
	 */
	public static synchronized SearchProvider getInstance() {
		if (instance == null) {
			instance = new SearchProvider();
		}
		return instance;
	}

	/**
	 * The context is not used.
	 */
	public static SearchProvider getInstance(Context context) {
		return getInstance();
	}

	public static BrandingInformation getHomeBrand() {
		return homeBrand;
	}

	public static void setHomeBrand(BrandingInformation brand) {
		homeBrand = brand;
	}

	public Response getLoginServerResp() {
		return loginServerResp;
	}

	public void setServerResp(Response response) {
		loginServerResp = response;
	}

	public Response getRequestGUID(String phone, String email, String deviceId, String appVersion, String echo) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("phone", phone);
		p.put("email", email);
		p.put("deviceId", deviceId);
		p.put("version", appVersion);
		p.put("echo", echo);
		return request("GUID.action", p, null, false);
	}

	/**
	 * Logs in or registers ("Login.action" or "Register.action"). An answer without an error
	 * becomes the login answer, and its brand, when it has one, the home brand.
	 */
	public Response loginActionNew(String action, String guid, String phone, String pin, String email,
			String appVersion, String deviceId, int height, int width) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("guid", guid);
		p.put("phone", phone);
		p.put("pin", pin);
		p.put("email", email);
		p.put("version", appVersion);
		p.put("deviceId", deviceId);
		p.put("height", String.valueOf(height));
		p.put("width", String.valueOf(width));
		p.put("sigapp", String.valueOf(ProjectUtil.getSignatureAppId(null)));
		Response r = request(action, p, null, false);
		// A failed login leaves the earlier login answer and home brand in place; a successful
		// answer without brand info keeps the earlier home brand.
		if (r != null && r.getError() == null) {
			ProjectUtil.rePhraceResponse(r);
			loginServerResp = r;
			if (r.getBrinfo() != null)
				setHomeBrand(new BrandingInformation(r.getBrinfo()));
			loadHeaderImage(r);
		}
		return r;
	}

	/**
	 * Moves the device to the brand that the echo parameters (bcode or textcode) name.
	 */
	public Response reBrandUserWithEchoParams(String echoParams, String deviceId, String guid, int sigId) {
		// The echo parameters are copied first, so the deviceId, guid and sigapp put after them
		// replace any of the same name.
		Map<String, String> p = new LinkedHashMap<String, String>(ProjectUtil.getQueryMap(echoParams));
		p.put("deviceId", deviceId);
		p.put("guid", guid);
		p.put("sigapp", String.valueOf(sigId));
		return request("ReBrand.action", p, null, false);
	}

	/**
	 * Pro login: the password goes only as its hash with the salt.
	 */
	public Response priorityLogin(String salt, String userName, String passwordHash) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("username", userName);
		p.put("salt", salt);
		p.put("password", passwordHash);
		Response r = request("ProLogin.action", p, null, false);
		// Called even on an error answer; loadHeaderImage skips answers without a header image.
		loadHeaderImage(r);
		return r;
	}

	/**
	 * Downloads the brand's header image here, off the UI thread, for the screens to show.
	 */
	private static void loadHeaderImage(Response r) {
		if (r != null && r.getBrinfo() != null && r.getBrinfo().getHeaderImage() != null) {
			r.getBrinfo().getHeaderImage().getImageBitMap(true);
		}
	}

	public Response reterivingOfficeAgentSearchScreen(String guid, int sigId) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("guid", guid);
		p.put("sigapp", String.valueOf(sigId));
		return request("OfficeAgentSearch.action", p, null, false);
	}

	/**
	 * The search settings with the country list; params is a query such as
	 * "applicationType=FOR_RENT", or null. Answers are cached.
	 */
	public Response getAdvancedSettingsWithCountryList(String params) {
		Map<String, String> p = ProjectUtil.getQueryMap(params);
		// A null query gives an empty map, so the URL is the bare action. After its first
		// successful answer, the same query is answered from memory or the database until those
		// caches are emptied.
		return request("AdvancedSettings.action", p != null ? p : new HashMap<String, String>(), null, true);
	}

	/**
	 * Loads the given page of a search into results. Type 6 searches by listing number; types 10
	 * and 16 search near the current location; the others use the advanced search parameters.
	 */
	public void search(int searchType, int page, PlaceResults results, int resultsPerPage) {
		// Type 10, used after a short US address, sends the advanced parameters (which onSearch
		// has just cleared, so none) plus latitude and longitude; type 16 never sends them; type 6
		// sends only listingNumber. The type, page, page size and application are put last and
		// override advanced parameters of the same name; a null application or listing number is
		// left out of the URL.
		Map<String, String> p = new LinkedHashMap<String, String>();
		if (searchType == 6) {
			p.put("listingNumber", listingNumber);
		} else if (searchType != 16) {
			p.putAll(advancedSearchParams);
		}
		Location location = GPSManager.getCurrentLocation();
		// Without a known location, types 10 and 16 are sent without coordinates.
		if (location != null && (searchType == 10 || searchType == 16)) {
			p.put("latitude", String.valueOf(location.getLatitude()));
			p.put("longitude", String.valueOf(location.getLongitude()));
		}
		p.put("searchType", String.valueOf(searchType));
		p.put("page", String.valueOf(page));
		p.put("resultsPerPage", String.valueOf(resultsPerPage));
		p.put("applicationType", application);
		Response r = request("Search.action", p, null, false);
		List<Property> found = null;
		// A failed request passes null, which marks the results as in error; a good answer with no
		// properties passes an empty list, so an empty result is not an error.
		if (r != null && r.getError() == null) {
			found = r.getProperties() != null ? r.getProperties() : new ArrayList<Property>();
		}
		results.addPage(page, found);
	}

	/**
	 * The full record of a listing.
	 */
	public Response getListingDetails(String id) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("id", id);
		return request("Listing.action", p, null, false);
	}

	/**
	 * Sends a crash report to the server.
	 */
	public Response sendCrashReport(String guid, String report) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("guid", guid);
		// The report goes as the POST body, so its length doesn't go into the URL; only the guid
		// is a parameter.
		return request("CrashReport.action", p, report, false);
	}

	/**
	 * GETs the URL through AQuery with the session cookie; the callback gets the parsed answer.
	 */
	public <T> void doAQGet(Activity activity, StringBuilder url, Class<T> type, AjaxCallback<T> callback) {
		callback.url(url.toString()).type(type);
		// Reads _jsessionid as it stands: the stored session is loaded only by getSession during a
		// download, so this sends no cookie before the first request of the run.
		if (_jsessionid != null) {
			callback.cookie("JSESSIONID", _jsessionid);
		}
		new AQuery(activity).ajax(callback);
	}

	public void clearAdvancedSearchParams() {
		advancedSearchParams.clear();
	}

	public void setAdvancedSearchParams(String name, String value) {
		advancedSearchParams.put(name, value);
	}

	public String getAdvancedSearchParams(String name) {
		return advancedSearchParams.get(name);
	}

	public void setApplication(String applicationType) {
		application = applicationType;
	}

	public String getApplication() {
		return application;
	}

	public void setListingNumber(String number) {
		listingNumber = number;
	}
}
