/*
 * Static helpers for the app's screens, with static fields as app-wide state: the config, the
 * screen size and scale, the home template and the signature hash. The preference helpers all go
 * through one private SharedPreferences file and commit each write at once. Screens are opened by
 * action strings limited to this app's package. callSearchResults builds on that, first recording
 * the searched address in a JSON history under the user-data key. The rest build device facts,
 * dialogs, contact intents, query strings, the salted SHA-256 hash and colour and size
 * conversions.
 */
package com.lorranix.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.xml.AppConfig;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Response;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What the screens share: app-wide values, preferences, device facts, alerts, intents by filter
 * string, the search hand-off, the salted hash, colours and sizes.
 */
public class ProjectUtil {
	private static final String TAG = "ProjectUtil";
	private static final String PREFS = "lorranix";
	private static final String USER_DATA = "userdata";
	/**
	 * Page size used when the caller gives none.
	 */
	private static final int RESULTS_PER_PAGE = 25;

	public static AppConfig APP_CONFIG = new AppConfig();
	public static int DEVICE_WIDTH;
	public static int DEVICE_HEIGHT;
	public static double SCREE_SIZE_IN_INCHES;
	/**
	 * Density factor used by getPixels; it stays 1 until something sets it, so dp and px agree by
	 * default.
	 */
	public static float SCALE = 1f;
	public static String SCHEMA_VERSION;
	public static Bitmap RES_DOWNLOADING;
	public static Bitmap NO_PHOTO;
	public static boolean isRateDialogueShown = false;

	/**
	 * Must be set by initilizeSize before any home call, because concatenating null yields the
	 * action HomeScreennull.
	 */
	private static String homeTemplate;
	/**
	 * Cached by loadSigAppId and 0 until that runs.
	 */
	private static int signatureAppId;

	/**
	 * Points the server calls at the base-URL setting, unless a base URL is already set.
	 */
	public static void initApp(Activity activity) {
		// A base URL that was set before this call is kept.
		if (DataProvider._baseUrl == null) {
			DataProvider._baseUrl = activity.getString(R.string.base_url);
		}
	}

	/**
	 * Takes the home template ("5"), which names the home screen: HomeScreen5.
	 */
	public static void initilizeSize(String template) {
		homeTemplate = template;
	}

	// Preferences

	private static SharedPreferences prefs(Context context) {
		// One file for every helper, so all keys share a namespace; the rating counter and the
		// search history live side by side.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String readPrefStringParam(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static void updatePrefStringParam(Context context, String key, String value) {
		// commit writes synchronously and returns once the value is stored, so a read right after
		// sees it.
		prefs(context).edit().putString(key, value).commit();
	}

	public static int readPrefIntParam(Context context, String key) {
		return readPrefIntParam(context, key, 0);
	}

	public static int readPrefIntParam(Context context, String key, int defaultValue) {
		return prefs(context).getInt(key, defaultValue);
	}

	public static void updatePrefIntParam(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	/**
	 * Boxed, but never null: a missing key reads as false.
	 */
	public static Boolean readPrefBoolParam(Context context, String key) {
		return prefs(context).getBoolean(key, false);
	}

	public static void updatePrefBoolParam(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static void clearPrefParam(Context context, String key) {
		prefs(context).edit().remove(key).commit();
	}

	public static String getGuid(Context context) {
		// Null until something stores a value under "guid".
		return readPrefStringParam(context, "guid");
	}

	// Device facts

	public static String getAppVersion(Context context) {
		PackageInfo info = packageInfo(context, 0);
		// "" when the package lookup fails.
		return info != null ? info.versionName : "";
	}

	private static PackageInfo packageInfo(Context context, int flags) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * True when the version code differs from the one last synced.
	 */
	public static boolean isNewVersion(Context context) {
		// With nothing synced the stored value reads -1, so the first run reports a new version.
		return readPrefIntParam(context, "versioncode", -1) != packageInfo(context, 0).versionCode;
	}

	public static void syncVersionCode(Context context) {
		// Pairs with isNewVersion: after this call it reads false until the installed code
		// changes.
		updatePrefIntParam(context, "versioncode", packageInfo(context, 0).versionCode);
	}

	public static String getDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getPhoneNumber(Context context) {
		try {
			// Null when the permission is missing.
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * The device's Google account name, or "" when there is none to read.
	 */
	public static String getDeviceEmail(Context context) {
		try {
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
			// Takes only the first Google account, so with several accounts the order returned
			// decides.
			return accounts.length > 0 ? accounts[0].name : "";
		} catch (SecurityException e) {
			return "";
		}
	}

	/**
	 * The country code of the location, or of the device's locale when the location has none.
	 */
	public static String getDeviceCountryCode(Context context, Location location) {
		// Geocoder.isPresent is false when the device has no geocoding backend, and then the
		// lookup is skipped.
		if (location != null && Geocoder.isPresent()) {
			try {
				// Synchronous lookup of at most one address for the fix; it blocks the calling
				// thread until it answers.
				List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (found != null && !found.isEmpty() && found.get(0).getCountryCode() != null) {
					return found.get(0).getCountryCode();
				}
			} catch (IOException e) {
				Log.i(TAG, "No geocoder answer", e);
			}
		}
		// Fallback for a null location, no geocoder, no answer, no country in the answer or an I/O
		// error; it is "" when the locale has no country.
		return Locale.getDefault().getCountry();
	}

	/**
	 * The hash code of the app's signing certificate, loaded by loadSigAppId; 0 when unsigned.
	 */
	public static int getSignatureAppId(Context context) {
		return signatureAppId;
	}

	@SuppressWarnings("deprecation")
	public static void loadSigAppId(Context context) {
		PackageInfo info = packageInfo(context, PackageManager.GET_SIGNATURES);
		// Only the first signer counts; the value is 0 when the lookup fails or no signature comes
		// back.
		signatureAppId = info != null && info.signatures != null && info.signatures.length > 0
				? info.signatures[0].hashCode() : 0;
	}

	public static boolean isVoiceDectationAvailable(Context context) {
		// True when at least one installed activity handles the speech-recognition intent.
		return !context.getPackageManager().queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
	}

	public static void hideKayboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * The field's trimmed text; "" when it is empty.
	 */
	public static String textFromEntry(EditText field) {
		return field.getText().toString().trim();
	}

	// Alerts

	/**
	 * Shows the message with an OK that closes the activity when finish is true.
	 */
	public static void doAlertDialog(String message, final Activity activity, final boolean finish) {
		doAlertDialog(message, activity, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismisses first, so the dialog is gone before its activity closes.
				dialog.dismiss();
				if (finish) {
					activity.finish();
				}
			}
		});
	}

	public static void doAlertDialog(String message, Activity activity, DialogInterface.OnClickListener okListener) {
		// Not cancelable: back does nothing, so only OK closes it and runs the listener.
		new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
				.setPositiveButton("OK", okListener).create().show();
	}

	// Contact

	/**
	 * Offers to call, email or text the brand's contact.
	 */
	public static void displayContactDialog(final Activity activity, final BrandingInformation brand,
			final AbstractPlace place, final String leadParams) {
		new AlertDialog.Builder(activity).setTitle(brand.getBrandName())
				.setItems(new String[] {"Call", "Email", "Text"}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Indices follow the item array: 0 is call, 1 is email, and anything else
						// is text.
						if (which == 0) {
							doPhoneCall(brand.getBrandNumber(), place, activity, brand);
						} else if (which == 1) {
							// The email goes to the brand's address with listing number "0".
							emailRealtor(activity, place, leadParams, brand.getEmail(), "0", brand);
						} else {
							textRealtor(activity, leadParams, place, brand);
						}
					}
				}).setNegativeButton("Cancel", null).create().show();
	}

	public static void doPhoneCall(String number, AbstractPlace place, Activity activity, BrandingInformation brand) {
		// ACTION_DIAL only fills in the dialer, so no call permission is needed and the user
		// places the call.
		activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	/**
	 * Mails the address, about the place when there is one, else to the brand.
	 */
	public static void emailRealtor(Activity activity, AbstractPlace place, String leadParams, String email,
			String listingNumber, BrandingInformation brand) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
		// The subject is the place's address when there is a place, else the brand name.
		intent.putExtra(Intent.EXTRA_SUBJECT, place != null ? place.getAddress() : brand.getBrandName());
		activity.startActivity(intent);
	}

	public static void textRealtor(Activity activity, String leadParams, AbstractPlace place, BrandingInformation brand) {
		// Sends to the brand's number; the body is set only when there is a place.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + brand.getBrandNumber()));
		if (place != null) {
			intent.putExtra("sms_body", place.getAddress());
		}
		activity.startActivity(intent);
	}

	// Screens

	/**
	 * An intent for the screen whose intent-filter action is the filter string, with the extras.
	 */
	public static Intent getIntentForFilterString(Context context, String filter, Map<String, Object> extras) {
		Intent intent = new Intent(filter);
		// Limits resolution to this app's package, so only its own activities match the action.
		intent.setPackage(context.getPackageName());
		if (extras != null) {
			for (Map.Entry<String, Object> e : extras.entrySet()) {
				// Every extra value must be Serializable or the cast throws ClassCastException;
				// boxed integers, as callSearchResults passes, qualify.
				intent.putExtra(e.getKey(), (Serializable) e.getValue());
			}
		}
		return intent;
	}

	/**
	 * Opens the screen of the filter string; with forResult, it answers to the activity.
	 */
	public static void sendIntentWithFilters(Activity activity, String filter, Map<String, Object> params, boolean forResult) {
		Intent intent = getIntentForFilterString(activity, filter, params);
		if (forResult) {
			activity.startActivityForResult(intent, 0);
		} else {
			activity.startActivity(intent);
		}
	}

	private static Intent homeIntent(Activity activity) {
		return getIntentForFilterString(activity, "HomeScreen" + homeTemplate, null);
	}

	public static void showHome(Activity activity, Uri data) {
		activity.startActivity(homeIntent(activity));
	}

	/**
	 * Opens home, which first shows the terms of use when showTerms is true.
	 */
	public static void showHomeWithTermsOfUse(Activity activity, boolean showTerms, Uri data) {
		activity.startActivity(homeIntent(activity).putExtra("showTerms", showTerms));
	}

	/**
	 * Opens a new home screen in place of the one in the back stack, with the brand of now.
	 */
	public static void goHome(Activity activity) {
		// CLEAR_TOP finishes every activity above an existing home, and without single-top it
		// recreates home too; with no home in the stack it just starts one.
		activity.startActivity(homeIntent(activity).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	public static void callSearchResults(Activity activity, int searchType, int defaultView) {
		callSearchResults(activity, searchType, defaultView, RESULTS_PER_PAGE);
	}

	/**
	 * Hands the search to the search results screen, and adds its address to the history.
	 */
	public static void callSearchResults(Activity activity, int searchType, int defaultView, int resultsPerPage) {
		// Reads the address held by the search provider, so callers set the search parameters
		// before this call.
		String address = SearchProvider.getInstance().getAdvancedSearchParams("address");
		if (address != null && address.length() > 0) {
			List<String> history = getCollectionRepresentation(readPrefStringParam(activity, USER_DATA));
			// Newest first, with no duplicates. For example, history ["B","A"] with address "C"
			// becomes ["C","B","A"], while "A" again leaves it unchanged.
			if (!history.contains(address)) {
				history.add(0, address);
				updatePrefStringParam(activity, USER_DATA, new JSONArray(history).toString());
			}
		}
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("searchtype", searchType);
		extras.put("defaultView", defaultView);
		extras.put("resultsPerPage", resultsPerPage);
		// Started without a result, so the results screen does not answer back.
		sendIntentWithFilters(activity, "SearchResults", extras, false);
	}

	/**
	 * The list that the history text holds; empty when there is none.
	 */
	public static List<String> getCollectionRepresentation(String data) {
		// Null, unparsable or non-array text gives an empty list; if reading stops partway, the
		// items read before the error are kept.
		List<String> list = new ArrayList<String>();
		if (data != null) {
			try {
				JSONArray array = new JSONArray(data);
				for (int i = 0; i < array.length(); i++) {
					list.add(array.getString(i));
				}
			} catch (JSONException e) {
				Log.i(TAG, "Unreadable history", e);
			}
		}
		return list;
	}

	// Queries and server text

	/**
	 * The query's parameters in order ("a=1&b" gives a=1, b=""); null for a null query.
	 */
	public static Map<String, String> getQueryMap(String query) {
		if (query == null) {
			return null;
		}
		Map<String, String> map = new LinkedHashMap<String, String>();
		// For example, "a=1&&b&c=x=y" gives a=1, b="" and c="x=y": empty pairs are skipped and
		// only the first = splits a pair. A repeated key keeps its first place but takes the last
		// value.
		for (String pair : query.split("&")) {
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				map.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
			}
		}
		return map;
	}

	/**
	 * "a=1&b=2" from the map; null for a null or empty map.
	 */
	public static String mapToQueryString(Map<String, String> map) {
		if (map == null || map.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : map.entrySet()) {
			// Keys and values go in as they are, with no encoding, so getQueryMap reverses this
			// only when they hold no & or =.
			sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	/**
	 * Puts the client variables in place of their placeholders in the links of the menus.
	 */
	public static void rePhraceResponse(Response response) {
		if (response.getMainMenu() != null) {
			// Only the main menu is rewritten, and it is changed in place on the parsed response.
			rePhraceMenu(response.getMainMenu().getMenu());
		}
	}

	private static void rePhraceMenu(Menu menu) {
		if (menu != null && menu.getMenuItems() != null) {
			for (MenuItem item : menu.getMenuItems()) {
				String params = item.getParams();
				if (params != null) {
					// Each client variable's key is replaced by its value throughout the params,
					// in the map's iteration order, so a value that contains a later key is
					// replaced again.
					for (Map.Entry<String, String> v : DataProvider.clientVariables.entrySet()) {
						params = params.replace(v.getKey(), v.getValue());
					}
					item.setParams(params);
				}
				// Recurses into each item's submenu, so nested menus at any depth are rewritten.
				rePhraceMenu(item.getMenu());
			}
		}
	}

	// Login hash

	/**
	 * A new random salt, as hex.
	 */
	public static String getSalt() throws NoSuchAlgorithmException {
		// 16 random bytes give a 32-character hex salt.
		byte[] salt = new byte[16];
		SecureRandom.getInstance("SHA1PRNG").nextBytes(salt);
		return hex(salt);
	}

	/**
	 * The SHA-256 of the salt followed by the password, as lower-case hex.
	 */
	public static String getHash(String password, String salt) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// The same password and salt always give the same 64-character hash, so a stored salt lets
		// the hash be recomputed and compared.
		return hex(md.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// %02x keeps leading zeros and shows negative bytes unsigned; for example, 0x0a gives
			// "0a" and -1 gives "ff".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	// Colours and sizes

	public static int adjustAlpha(int color, int alpha) {
		// Keeps red, green and blue and replaces the alpha with the given 0 to 255 value.
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	public static boolean isDarkColor(int color) {
		// Weighted brightness that ignores alpha. Pure red gives 76.2, below 128, so it counts as
		// dark; pure green gives 149.7, so it does not.
		return 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color) < 128;
	}

	/**
	 * Pixels for the dp at the screen's density.
	 */
	public static int getPixels(float dp) {
		// Adding 0.5 before the cast rounds positive values to the nearest pixel; for example, 11
		// dp at scale 1.5 is 16.5 and becomes 17.
		return (int) (dp * SCALE + 0.5f);
	}
}
