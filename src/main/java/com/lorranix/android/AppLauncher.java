/*
 * Launch activity that sets up process-wide state and checks GPS and network. It then chooses
 * between login, registration or a new GUID request before handing off to the home screen.
 * loadOnCreate fills static fields on ProjectUtil and DataProvider, such as screen size, server,
 * database and client variables, which the later steps and other screens read. Each server
 * exchange is a SearchRunnable subclass: doSearch makes the calls with up to three attempts and
 * stores the result in a field, and doneLoading reads that field to choose what to show. getGuid
 * leads into continueToRegistration and then openHomeScreenWithTermsOfUse, while continueToLogin
 * leads into openHomeScreen; both hand-offs finish the launcher only when the last server error
 * code counts as success.
 */
package com.lorranix.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import me.leolin.shortcutbadger.ShortcutBadger;
import com.crashlytics.android.Crashlytics;
import com.lorranix.android.data.BrandProvider;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.lib.BuildConfig;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.DataFacade;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.GPSCallback;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingAppUtil;
import com.lorranix.android.util.ServerCache;
import com.lorranix.android.xml.AppConfig;
import com.lorranix.android.xml.Authenticate;
import com.lorranix.android.xml.Response;

import io.fabric.sdk.android.Fabric;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AppLauncher extends AppActivity implements GPSCallback {
	protected static final String TAG = AppLauncher.class.getSimpleName();

	/**
	 * mAppVersion and mClientVersion are read from the same ProjectUtil.getAppVersion call; the
	 * client version is shown in the splash caption, and the app version is sent to the server.
	 */
	private String mAppVersion;
	private String mClientVersion;
	private String mDeviceID;
	/**
	 * Never null once loadOnCreate has run, because a null from ProjectUtil.getPhoneNumber is
	 * replaced by an empty string before any server call uses it.
	 */
	private String mPhoneNumber;
	private String mEmail;
	/**
	 * Loaded from preferences in onloadData or filled by getGuid's doSearch; null means no GUID
	 * exists yet and selects the GUID request path.
	 */
	private String mGuid;
	private SearchProvider mServer;
	private GPSManager mGpsManager;
    /**
     * Query parameters of the launching URI; its "type" entry drives rebranding in
     * continueToLogin, and its query string is the second choice for branding parameters.
     */
    private Map<String, String> mParameterMap;

	public AppLauncher() {
		super();
		// Marked STARTING at construction; initParams switches it to RUNNING once the shared state
		// is in place.
		DataProvider.APPLICATION_STATE = "STARTING";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ProjectUtil.initApp(this);
		loadOnCreate();
	}

	/**
	 * Runs the whole startup sequence; it is called from onCreate and again from setIntent, so
	 * every step here may run more than once in one activity instance.
	 */
	private void loadOnCreate() {
        //To get rid of screen title - Even in full screen mode title is shown and we should remove it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Set Crash Lytics
        initCrashLytics();

		// defaults
		initParams();
		// initParams has already run by this point, so the ProjectUtil statics and the server
		// instance it sets up are available to the lines below.
		mClientVersion = ProjectUtil.getAppVersion(this);
		mDeviceID = ProjectUtil.getDeviceID(this);
		mPhoneNumber = ProjectUtil.getPhoneNumber(this);

		if (mPhoneNumber == null)
			mPhoneNumber = "";

		mEmail = ProjectUtil.getDeviceEmail(this);
		mAppVersion = ProjectUtil.getAppVersion(this);
		// These lines reassign the GPSManager and server that initParams just created; the
		// GPSManager kept here is the one that onResume, onPause and onDestroy use.
		mGpsManager = new GPSManager();
		mGpsManager.getBestLastKnownLocation(this);
		mServer = SearchProvider.getInstance(this);

        //Now get the URI parameters. If present.
        String paramURI = null;
        // When there is no launch URI, paramURI stays null and that null is what
        // ProjectUtil.getQueryMap receives.
        Uri data = getIntent().getData();
        if(data != null)
            paramURI =  Uri.decode(data.getQuery());

        mParameterMap = ProjectUtil.getQueryMap(paramURI);

        // Must run before the login and registration paths, because they append
        // ProjectUtil.DEVICE_WIDTH and DEVICE_HEIGHT to splash URLs and server calls.
        continueLoading();
        // check n/w conditions and send the app to dashboard if everything is
        // good.
        printExtras(getIntent());
        // Only the network result decides whether onloadData runs; the GPS check inside
        // checkConnections shows a dialog but never blocks loading.
        if (checkConnections())
            onloadData();
	}

    /**
     * Starts crash reporting only when the build flag is on; any exception during setup is logged
     * and swallowed so startup continues.
     */
    public void initCrashLytics(){
        try {
            // Only start Crashlytics if we have enabled in BuildConfig.enableCrashlytics.
            if (BuildConfig.enableCrashlytics) {
                Fabric.with(this, new Crashlytics());
            }
        }catch (Exception exp){Log.e("AppLauncher", exp.getMessage(), exp);}
    }

	/**
	 * Reloads the launcher instead of storing the new intent.
	 */
	@Override
	public void setIntent(Intent newIntent) {
		// super.setIntent is never called, so getIntent keeps returning the earlier intent while
		// the whole startup sequence runs again.
		loadOnCreate();
	}

	/**
	 * Resets the launcher badge to zero. When the intent has extras, it decrements the stored
	 * notificationcount by one and logs each extra; there is no floor, so a stored 0 becomes -1.
	 */
	private void printExtras(Intent intent) {

		ShortcutBadger.with(getApplicationContext()).count(0);
		Bundle extras = null;
		if (intent != null)
			extras = intent.getExtras();

		if (extras != null) {

			int count = ProjectUtil.readPrefIntParam(getApplicationContext(),
					"notificationcount");

			ProjectUtil.updatePrefIntParam(getApplicationContext(),
					"notificationcount", --count);

			for (String key : extras.keySet()) {
				Log.i("NotificationService", key + "=" + extras.get(key) + "\n");
			}

		}

	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent only updates the badge and notification count; the login flow is not run
		// again from here.
		printExtras(intent);
	}

	private boolean checkConnections() {
		checkGPSAvailability();
		return checkNetworkConnections();

	}

	private boolean checkNetworkConnections() {

		boolean connected = true;
		if (!isConnected()) {
			ProjectUtil.doAlertDialog(getString(R.string.no_connection), this,
					true);
			connected = false;

		}
		return connected;
	}

	/**
	 * When location is off, shows a two-button dialog: one listener just dismisses it, and the
	 * other opens location settings and finishes the launcher, abandoning the startup in progress.
	 */
	private void checkGPSAvailability() {

		if (!GPSManager.isGPSEnabled(getApplicationContext())) {
			DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			};

			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					GPSManager.launchGPSOptions(AppLauncher.this);
					finish();
				}
			};
			GPSManager.buildAlertMessageNoGps(this, noListener, okListener);

		}
	}


	/**
	 * Flag to stop the rate dialogue set to false here.
	 */
	private void onloadData() {
		ProjectUtil.isRateDialogueShown = false;
		mGuid = ProjectUtil.getGuid(this);
		Boolean termsAccepted = ProjectUtil.readPrefBoolParam(this,
				"terms");

		// Three-way choice: a GUID with accepted terms logs in, a missing GUID requests one and
		// then registers, and a GUID without accepted terms registers and later shows the terms
		// screen.
		if (mGuid != null && termsAccepted) {
			// login happens here

			continueToLogin();

		} else if (mGuid == null) {
			// guid requested to server here
			getGuid();

		} else {
			// guid present but terms not accepted yet: register and show TOS.
			continueToRegistration();
		}
	}

	/**
	 * Shows the splash from cached branding and rebrands the user when the launch carries branding
	 * parameters. It then tries Login.action up to three times, and on success doneLoading caches
	 * the new branding and opens the home screen.
	 */
	private void continueToLogin() {

		final Activity launcher = this;
		SearchRunnable sr = new SearchRunnable(this,
				0, "Loading...") {

			// Written by doSearch and read by doneLoading; if it is still null after three
			// attempts, the error dialog is shown.
			Response loginResponse = null;
			String echo = null; // this is the referrer for install.

			@Override
			protected void setupSplash() {
				// Uses the colour and image cached by an earlier successful login or registration,
				// falling back to app_background and the bundled splash drawable.
				launcher.setContentView(R.layout.splash);
				String sbgColor = ProjectUtil.readPrefStringParam(
						AppLauncher.this, "splashbg");

				// Color.parseColor throws IllegalArgumentException if the cached string is not a
				// valid colour.
				AppLauncher.this.findViewById(R.id.splashviewLayout).setBackgroundColor(
						sbgColor != null ? Color.parseColor(sbgColor)
								: AppLauncher.this.getResources().getColor(R.color.app_background));

				TextView caption = (TextView) AppLauncher.this.findViewById(R.id.SplashText);
				caption.setText("Version " + mClientVersion
						+ " - Logging in...");
				//Get Brand Provider Image if any pre initialized
				BrandProvider.getInstance().getLoginSplash(launcher);

				ImageView v;
				v = (ImageView) AppLauncher.this.findViewById(R.id.SplashView);

				// Load the stored splash image, sized for the device.
				String splashURL = ProjectUtil.readPrefStringParam(AppLauncher.this,
						"splashimg");

				if (v != null && splashURL != null) {
					AQuery aq = new AQuery(v);

					// The size is appended with "&", so the stored URL must already carry a query;
					// a 1080x1920 screen adds "&height=1920&width=1080".
					splashURL = splashURL
							+ "&height="
							+ ProjectUtil.DEVICE_HEIGHT
							+ "&width="
							+ ProjectUtil.DEVICE_WIDTH;

					// Memory and file caching are on, with no target width, and R.drawable.splash
					// is the fallback image when the download fails.
					aq.image(splashURL, true, true, 0, R.drawable.splash);
				}

			}

			@Override
			protected void doneLoading() {
				if (loginResponse != null) {
					Log.i(TAG, "Login Successful.. Going to HomeScreen");
					// The brand colour is cached so that the next launch's setupSplash can show it
					// before the server answers.
					String sbgColor = loginResponse.getBrinfo() != null ? loginResponse.getBrinfo()
							.getSplashBackgroundColor() : null;
					if (sbgColor != null)
						ProjectUtil.updatePrefStringParam(AppLauncher.this,
								"splashbg", sbgColor);
					if (echo != null)
						ProjectUtil.clearPrefParam(
								AppLauncher.this,
								"REFERRER");

					// Get the splash screen from the response, if any,
					// and load it sized for the device.
					String splashURL = loginResponse.getMainMenu()
							.getLoginSplashImage().getImageURL();

					// A new splash URL replaces the cached one and is loaded at once at device
					// size.
					if (splashURL != null) {
						ProjectUtil.updatePrefStringParam(AppLauncher.this,
								"splashimg", splashURL);
						ImageView v;
						v = (ImageView) AppLauncher.this.findViewById(R.id.SplashView);

						AQuery aq = new AQuery(v);
						splashURL = splashURL
								+ "&height="
								+ ProjectUtil.DEVICE_HEIGHT
								+ "&width="
								+ ProjectUtil.DEVICE_WIDTH;

						aq.image(splashURL, true, true, 0, R.drawable.splash);
					}

                    // The brand name stays empty when the response has no brand info, so the
                    // analytics events still fire with a blank label.
                    String brandName = "";

                    if(loginResponse.getBrinfo()!=null)
                        brandName = loginResponse.getBrinfo().getName();

					// app mesaurements reporting

					FlurryLogger.logFlurryEvent(
							"01-1st Installs & Upgrade",	"App Launch", brandName);
					FlurryLogger.logFlurryEvent(
							"01-App Sessions",	"App Sessions All Users", brandName);

					String secureSesion = ProjectUtil.readPrefStringParam(AppLauncher.this,
							"SECURE_SESSION");
					// A stored SECURE_SESSION longer than 10 characters counts the session as a
					// pro user for the extra analytics event.
					if(secureSesion !=null && secureSesion.length()>10)
						FlurryLogger.logFlurryEvent(
								"01-App Sessions",	"App Session Totals -All Pro Users", brandName);



					// With an Authenticate block, the secure session id copies
					// DataProvider._jsessionid on success and is cleared on failure; without one,
					// it keeps its previous value.
					Authenticate auth = loginResponse.getAuthenticate();
					if (auth  != null) {
						if (auth.isAuthenticated()) {
							DataProvider.SECURE_LOGIN_SESSION_ID =  DataProvider._jsessionid;
						} else  {
							DataProvider.SECURE_LOGIN_SESSION_ID =  null;
						}
					}

					// open home after AppConfig was initialized from the server
					// and set in the ProjectUtils
					AppLauncher.this.openHomeScreen();


				} else {
					Log.i(TAG, "Login failed.. Check the error log");
					ProjectUtil
							.doAlertDialog(
									"We're sorry, we are having some unexpected issues. Please try again later.",
									AppLauncher.this, true);
				}
			}

			@Override
			protected void doSearch() {
				// handle branding

				int i = 0;
				Bundle parametros = AppLauncher.this.getIntent().getExtras();

                StringBuilder intentParams = null;

				echo = ProjectUtil.readPrefStringParam(AppLauncher.this,
						"REFERRER");

				// handle deep link
				if (parametros != null) {
					 intentParams = new StringBuilder();

					// The browser's application id extra is dropped so it is not forwarded. Each
					// remaining extra becomes a key=value& pair, so extras {bcode=7} give
					// "bcode=7&".
					parametros.remove("com.android.browser.application_id");
                    Set<String> keys = parametros.keySet();
                    for(Iterator<String> it = keys.iterator(); it.hasNext();){
                        String key = it.next();
                        intentParams.append(key).append("=").append(parametros.get(key)).append("&");
                    }
				}

                String parms = ProjectUtil.mapToQueryString(mParameterMap);

                Log.i(TAG, "referrer from intents: " + intentParams);
                Log.i(TAG, "referrer from non intents: " + parms);
                Log.i(TAG, "referrer from install: " + echo);

                // Intent extras take priority, then the URI query string, then the install
                // referrer. Extras win even when the URI also has parameters, and echo is used
                // only when both are null.
                String brandingParams = intentParams!=null? intentParams.toString() : parms;

                if (brandingParams == null && echo != null)
                    brandingParams = echo;

                String type = null;

                if (mParameterMap != null)
                    type = mParameterMap.get("type");

                // type may hold several comma-separated values, and each RE_BRAND entry triggers a
                // rebrand call, so "RE_BRAND,RE_BRAND" calls twice. Any non-null type skips the
                // textcode/bcode check below.
                String[] types =	type!= null? type.split(",") : null;

                if (types!=null && types.length >0) {
                    for (int pCounter = 0; pCounter < types.length; pCounter++) {
                        if ("RE_BRAND".equalsIgnoreCase(types[pCounter]) && brandingParams!= null) {
                            mServer.reBrandUserWithEchoParams(brandingParams, mDeviceID,
                                    mGuid, ProjectUtil.getSignatureAppId(null)) ;
                        }
                    }

                }else if (brandingParams!=null &&
                        (brandingParams.toLowerCase().contains("textcode") || brandingParams.toLowerCase().contains("bcode"))) {
                    // With no type parameter, "textcode" or "bcode" appearing anywhere in the
                    // branding string, in any case, triggers the rebrand.
                    mServer.reBrandUserWithEchoParams(brandingParams, mDeviceID,
                            mGuid, ProjectUtil.getSignatureAppId(null)) ;
                }

				// i is 0, 1, then 2 when tested, which gives at most three attempts logged as 1 to
				// 3; the loop stops early once a non-null response arrives.
				while (i++ < 3 && loginResponse == null) {

					Log.i(TAG, "login user:" +i);
					// Authenticate user and check if server is ready to serve.
					loginResponse = mServer.loginActionNew("Login.action",
							mGuid, mPhoneNumber, "", mEmail, mAppVersion,
							mDeviceID, ProjectUtil.DEVICE_HEIGHT,
							ProjectUtil.DEVICE_WIDTH);

				}
			}

		};

		sr.go();

	}

	/**
	 * Same shape as the login flow, but it calls Register.action, skips rebranding and analytics,
	 * and on success opens the home screen with the terms of use.
	 */
	private void continueToRegistration() {

		final Activity launcher = this;
		SearchRunnable sr = new SearchRunnable(this,
				0, "Loading...") {

			Response registrationResponse = null;
			String echo = null; // this is the referrer for install.

			@Override
			protected void setupSplash() {
				launcher.setContentView(R.layout.splash);
				String sbgColor = ProjectUtil.readPrefStringParam(
						AppLauncher.this, "splashbg");

				String splashURL = ProjectUtil.readPrefStringParam(AppLauncher.this,
						"splashimg");

				AppLauncher.this.findViewById(R.id.splashviewLayout).setBackgroundColor(
						sbgColor != null ? Color.parseColor(sbgColor)
								: AppLauncher.this.getResources().getColor(R.color.app_background));

				ImageView v = (ImageView) AppLauncher.this.findViewById(R.id.SplashView);
				TextView caption = (TextView) AppLauncher.this.findViewById(R.id.SplashText);
				caption.setText("Version " + mClientVersion
						+ " - Logging in...");

				if (v != null && splashURL != null) {
					AQuery aq = new AQuery(v);
					splashURL = splashURL
							+ "&height="
							+ ProjectUtil.DEVICE_HEIGHT
							+ "&width=" + ProjectUtil.DEVICE_WIDTH ;

					aq.image(splashURL, true, true, 0, R.drawable.splash);
				}

			}

			@Override
			protected void doneLoading() {
				if (registrationResponse != null) {
					Log.i(TAG, "Registration Successful.. Going to HomeScreen");

					String sbgColor = registrationResponse.getBrinfo() != null ? registrationResponse.getBrinfo()
							.getSplashBackgroundColor() : null;

					if (sbgColor != null)
						ProjectUtil.updatePrefStringParam(AppLauncher.this,
								"splashbg", sbgColor);

					String splashURL = registrationResponse.getMainMenu()
							.getLoginSplashImage().getImageURL();

					if (splashURL != null) {

						ProjectUtil.updatePrefStringParam(AppLauncher.this,
								"splashimg", splashURL);
						ImageView v  = (ImageView) AppLauncher.this.findViewById(R.id.SplashView);

						AQuery aq = new AQuery(v);
						splashURL = splashURL
								+ "&height="
								+ ProjectUtil.DEVICE_HEIGHT + "&width="
								+ ProjectUtil.DEVICE_WIDTH ;
						aq.image(splashURL, true, true, 0, R.drawable.splash);
					}
					// Clear the referrer
					if (echo != null)
						ProjectUtil.clearPrefParam(
								AppLauncher.this,
								"REFERRER");
					// Hands off to the terms-of-use variant of the home screen; the terms
					// preference itself is not written here.
					AppLauncher.this.openHomeScreenWithTermsOfUse();
				} else {
					Log.i(TAG, "Registration failed.. Check the error log");
					ProjectUtil
							.doAlertDialog(
									"We're sorry, we are having some unexpected issues. Please try again later.",
									AppLauncher.this, true);
				}

			}

			@Override
			protected void doSearch() {
				int i = 0;

				echo = ProjectUtil.readPrefStringParam(AppLauncher.this,
						"REFERRER");

				// Same three-attempt loop as login, against Register.action.
				while (i++ < 3 && registrationResponse == null) {
					Log.i(TAG, "Registering user:" +i);
					// Authenticate user and check if server is ready to serve.
					registrationResponse = mServer.loginActionNew("Register.action",
							mGuid, mPhoneNumber, "", mEmail, mAppVersion,
							mDeviceID, ProjectUtil.DEVICE_HEIGHT,
							ProjectUtil.DEVICE_WIDTH);

				}

			}
		};
		sr.go();

	}

	/**
	 * Mirrors openHomeScreen but calls showHomeWithTermsOfUse. On success the launcher finishes;
	 * otherwise the last server error is shown and the launcher stays open.
	 */
	private void openHomeScreenWithTermsOfUse() {

			if (isServerResponseOK()) {
                //setup app config after login call
                AppConfig appConfig = mServer.getLoginServerResp().getAppConfig();
                // A missing AppConfig is replaced by a default instance, so this path never leaves
                // ProjectUtil.APP_CONFIG null.
                ProjectUtil.APP_CONFIG = appConfig!=null? appConfig : new AppConfig();
				BrandProvider.getInstance().updateLoginSplash(this);
				RatingAppUtil.handleAppVersionChange(this);
				RatingAppUtil.updateLoginCount(this);
				ProjectUtil.showHomeWithTermsOfUse(this, true, getIntent().getData());
				finish();
			} else {

				ProjectUtil.doAlertDialog(
						DataProvider.getLastError(), this, true);
			}

	}

	/**
	 * An error code that is null or shorter than two characters counts as success, so "0" passes
	 * and "12" fails.
	 */
	protected boolean isServerResponseOK() {
       String error = DataProvider.getLastErrorCode();

		return error == null || error.length() < 2;
	}

	protected void openHomeScreen() {
		if (isServerResponseOK()) {
            AppConfig appConfig = mServer.getLoginServerResp().getAppConfig();
            ProjectUtil.APP_CONFIG = appConfig!=null? appConfig : new AppConfig();
			BrandProvider.getInstance().updateLoginSplash(this);
			RatingAppUtil.handleAppVersionChange(this);
			RatingAppUtil.updateLoginCount(this);
			ProjectUtil.showHome(this, getIntent().getData());
			finish();
		} else {
			ProjectUtil.doAlertDialog(
					DataProvider.getLastError(), this, true);
         }
	}



	/**
	 * Asks the server for a GUID after a half-second pause, retrying up to three times. A GUID
	 * longer than five characters is saved to the guid preference and registration follows.
	 */
	private void getGuid() {
		SearchRunnable sr = new SearchRunnable(this, 1,
				"Loading....") {

			Response res = null;
			String echo = null; // this is the referrer for initializing.
								// installation.

			@Override
			protected void doneLoading() {
				// A GUID of five characters or fewer counts as a failure, so a server reply of
				// "abc" shows the error dialog.
				if (mGuid != null && mGuid.length() > 5) {
					if (echo != null)
						ProjectUtil.clearPrefParam(
								AppLauncher.this,
								"REFERRER");

					ProjectUtil.updatePrefStringParam(AppLauncher.this.getApplicationContext(),
							"guid", mGuid);
					AppLauncher.this.continueToRegistration();
				} else
					ProjectUtil
							.doAlertDialog(
									"We're sorry, we are having some unexpected issues. Please try again later.",
									AppLauncher.this, true);
			}

			@Override
			protected void doSearch() {
				int i = 3;
				SystemClock.sleep(500);
				echo = ProjectUtil.readPrefStringParam(AppLauncher.this,
						"REFERRER");
				// i is checked at 3, 2 and 1, which gives three attempts; a null response leaves
				// mGuid null for the next try, and a set GUID stops the loop.
				while (i-- > 0 && mGuid == null) {
					// mGuid = null means we have no GUID in place

					res = mServer.getRequestGUID(mPhoneNumber, mEmail,
							mDeviceID, mAppVersion, echo);
					mGuid = (res != null) ? res.getGuid() : null;
					Log.i(TAG,"GUID:"+mGuid);
				}
			}
		};
		sr.go();
	}

	/**
	 * CONNECTING counts as connected, so startup proceeds while a network is still coming up;
	 * having no active network returns false.
	 */
	private boolean isConnected() {
		boolean success = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connections = cm.getActiveNetworkInfo();
		if (connections != null) {
			NetworkInfo.State network = connections.getState();
			if (network == NetworkInfo.State.CONNECTED
					|| network == NetworkInfo.State.CONNECTING)
				success = true;
		}

		return success;
	}

	/**
	 * Sets up shared statics that the rest of the app reads: sizes, signature app id, server and
	 * data facade, dictionary, client variables, bitmaps, database and default view. It then marks
	 * the app RUNNING and installs the crash handler.
	 */
	private void initParams() {

		/** Loading Module **/
		ProjectUtil.initilizeSize(getString(R.string.home_template));

        ProjectUtil.loadSigAppId(this);

		mServer = SearchProvider.getInstance(getApplicationContext());
		mGpsManager = new GPSManager();
		mGpsManager.getBestLastKnownLocation(this);
		DataFacade.setDataObj(mServer);
		DataDictionary.initiate();

        // The {protocol} client variable resolves to this app's package name.
        DataProvider.clientVariables.put("{protocol}", getApplicationContext().getPackageName());
		ServerCache.clearURLsCash();

		ProjectUtil.SCHEMA_VERSION = getString(R.string.schema);

        // Density scale factor, for example 2.0 on an xhdpi screen.
        ProjectUtil.SCALE = getResources().getDisplayMetrics().density;
        ProjectUtil.RES_DOWNLOADING = BitmapFactory.decodeResource(getResources(), R.drawable.downloading_new);
        ProjectUtil.NO_PHOTO = BitmapFactory.decodeResource(getResources(), R.drawable.no_photo);

		/*
		 * This initialize and provide single instance throughout the
         * application.
		 */
		DBhelper.instanciateDefaultInstace(this);

		// Placed after the database instance is created, because on a new app version it resets
		// that instance's SQL cache before syncing the stored version code.
		if ( ProjectUtil.isNewVersion(getApplicationContext())){
			DBhelper.getDefaultInstace().resetSQLCache();
			ProjectUtil.syncVersionCode(this);
		}

		int defaultView =ProjectUtil.readPrefIntParam(this,
				"default_view_new", -1);

		// -1 marks an unset preference. The first launch stores the default_view resource, which
		// must parse as an integer or parseInt throws NumberFormatException.
		if(defaultView == -1) {

			ProjectUtil.updatePrefIntParam(this,
					"default_view_new",
					Integer.parseInt(getString(R.string.default_view))
			);
		}

		/*
		 * APPLICATION_STATE marks that the application has been initialized
		 * for this session.
		 */
		DataProvider.APPLICATION_STATE = "RUNNING";

		String agentId = ProjectUtil.readPrefStringParam(this,"agentid");

		// {AGENTID} is set only when an agent id is stored; otherwise any earlier entry in
		// clientVariables is left as it was.
		if(agentId!=null){
            DataProvider.clientVariables.put("{AGENTID}", agentId);
		}

		startCrashLogging();

	}

	/**
	 * Wraps the current default uncaught-exception handler in a CrashReporter and installs the
	 * wrapper as the new default; each run of initParams wraps whatever handler is current at that
	 * time.
	 */
	protected void startCrashLogging() {

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        CrashReporter cr = new CrashReporter(
                Thread.getDefaultUncaughtExceptionHandler(),
                cm, getApplicationContext());
		// Register cr as the default handler for uncaught exceptions
		Thread.setDefaultUncaughtExceptionHandler(cr);
	}

	/**
	 * Records the screen size in ProjectUtil and computes the diagonal from pixels and dpi:
	 * 1080x1920 at 480 dpi gives 2.25 by 4.0 inches, a diagonal near 4.59.
	 */
	private void continueLoading() {
		/** central control of device size definitions - starts here **/
		WindowManager mWinMgr = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);

		Display display = mWinMgr.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
        ProjectUtil.DEVICE_WIDTH = metrics.widthPixels;
        ProjectUtil.DEVICE_HEIGHT = metrics.heightPixels;


		float x = metrics.xdpi;
		float y = metrics.ydpi;

		x = metrics.widthPixels / x;
		y = metrics.heightPixels / y;

        ProjectUtil.SCREE_SIZE_IN_INCHES = Math.sqrt(x * x + y * y);

		// Swap the width and height depending on the orientation of device.
		if (ProjectUtil.DEVICE_WIDTH > ProjectUtil.DEVICE_HEIGHT) {
            // The XOR swap keeps DEVICE_WIDTH as the shorter side, so a 1920x1080 landscape
            // reading becomes width 1080 and height 1920.
            ProjectUtil.DEVICE_WIDTH = ProjectUtil.DEVICE_WIDTH ^ ProjectUtil.DEVICE_HEIGHT;
            ProjectUtil.DEVICE_HEIGHT = ProjectUtil.DEVICE_WIDTH ^ ProjectUtil.DEVICE_HEIGHT;
            ProjectUtil.DEVICE_WIDTH = ProjectUtil.DEVICE_WIDTH ^ ProjectUtil.DEVICE_HEIGHT;
		}
		/** central control of device size definitions - ends here **/

	}

	@Override
	public void onResume() {
		super.onResume();
		// Listening restarts on each resume, with this activity as callback; onPause undoes both,
		// so updates arrive only while the launcher is in front.
		mGpsManager.startListening(getApplicationContext());
		mGpsManager.getBestLastKnownLocation(getApplicationContext());
		mGpsManager.setGPSCallback(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mGpsManager.stopListening();
		mGpsManager.setGPSCallback(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The reference is dropped after super.onDestroy; listening was already stopped in
		// onPause.
		mGpsManager = null;
		finish();
	}

	/**
	 * Implemented only to satisfy GPSCallback; the launcher uses GPSManager just to refresh the
	 * best last known location.
	 */
	@Override
	public void onGPSUpdate(Location location) {
		/*
		 * do nothing.
		 */
	}



}
