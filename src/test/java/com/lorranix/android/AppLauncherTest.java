package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.TextView;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.stub.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {
	private BackendStub stub;
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		stub = TestBackend.start();
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	/** Starts the launcher and waits until it has opened home or shown an alert. */
	private AppLauncher launch(Intent intent) {
		AppLauncher launcher = Robolectric.buildActivity(AppLauncher.class, intent).setup().get();
		TestBackend.waitFor(() -> launcher.isFinishing() || (ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		return launcher;
	}

	private void registered() {
		ProjectUtil.updatePrefStringParam(context, "guid", "guid-returning");
		ProjectUtil.updatePrefBoolParam(context, "terms", true);
	}

	private static String alertText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void firstRunRegistersAndHomeAsksForTheTerms() {
		AppLauncher launcher = launch(null);
		assertTrue(launcher.isFinishing());
		String guid = ProjectUtil.getGuid(context);
		assertTrue(guid.length() > 5);
		assertEquals("Version 1.0 - Logging in...", ((TextView) launcher.findViewById(R.id.SplashText)).getText().toString());
		Intent home = shadowOf(launcher).getNextStartedActivity();
		assertEquals("HomeScreen5", home.getAction());

		HomeScreen5 screen = Robolectric.buildActivity(HomeScreen5.class, home).setup().get();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Terms of Use", shadowOf(terms).getTitle().toString());
		terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(() -> ProjectUtil.readPrefBoolParam(context, "terms"));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void laterRunLogsInWithTheServersConfigAndKeepsAnOpenProSession() throws Exception {
		registered();
		DBhelper.instanciateDefaultInstace(context);
		SearchProvider.getInstance().priorityLogin("salt", "jsmith", ProjectUtil.getHash("austin123", "salt"));
		String session = DataProvider._jsessionid;
		assertNotNull(session);
		DataProvider._jsessionid = null;
		AppLauncher launcher = launch(null);

		assertTrue(launcher.isFinishing());
		Intent home = shadowOf(launcher).getNextStartedActivity();
		assertEquals("HomeScreen5", home.getAction());
		assertFalse(home.getBooleanExtra("showTerms", false));
		assertEquals("false", ProjectUtil.APP_CONFIG.getValue("INTERNATIONAL_APP"));
		assertEquals("Hill Country Homes", SearchProvider.getHomeBrand().getBrandName());
		assertEquals(session, DataProvider.SECURE_LOGIN_SESSION_ID);
	}

	@Test
	public void registrationAndLoginWithoutBrandInfoStillOpenHome() throws Exception {
		// Hands each request on to the stand-in and drops the brand info from its answer.
		String backend = DataProvider._baseUrl;
		HttpServer noBrand = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		noBrand.createContext("/", ex -> {
			try (InputStream in = new URL(backend + ex.getRequestURI().toString().substring(1)).openStream()) {
				byte[] body = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<brinfo.*</brinfo>", "")
						.getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		noBrand.start();
		DataProvider._baseUrl = "http://localhost:" + noBrand.getAddress().getPort() + "/";
		try {
			AppLauncher registering = launch(null);
			assertTrue(registering.isFinishing());
			assertEquals("HomeScreen5", shadowOf(registering).getNextStartedActivity().getAction());
			ProjectUtil.updatePrefBoolParam(context, "terms", true);
			AppLauncher loggingIn = launch(null);
			assertTrue(loggingIn.isFinishing());
			assertEquals("HomeScreen5", shadowOf(loggingIn).getNextStartedActivity().getAction());
		} finally {
			noBrand.stop(0);
		}
	}

	@Test
	public void deepLinkRebrandsBeforeTheLogin() {
		registered();
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("com.lorranix.android.bhhstx://open?type=RE_BRAND&BCODE=BH100")));
		assertEquals("Hill Country Homes", SearchProvider.getHomeBrand().getBrandName());

		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("com.lorranix.android.bhhstx://open?textcode=lakeside")));
		assertEquals("Lakeside Properties", SearchProvider.getHomeBrand().getBrandName());
	}

	@Test
	public void withoutNetworkOrGpsOrServerTheUserIsTold() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		AppLauncher offline = launch(null);
		assertEquals(context.getString(R.string.no_connection), alertText());
		assertNull(ProjectUtil.getGuid(context));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(offline::isFinishing);

		shadowOf(cm).setActiveNetworkInfo(network);
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		registered();
		stub.stop();
		launch(null);
		assertTrue(ShadowAlertDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& "Your GPS seems to be disabled, do you want to enable it?".equals(shadowOf((AlertDialog) d).getMessage().toString())));
		assertEquals("We're sorry, we are having some unexpected issues. Please try again later.", alertText());
	}

	@Test
	public void aNewVersionResetsTheResponseCacheOnce() {
		registered();
		DBhelper.instanciateDefaultInstace(context);
		DBhelper.getDefaultInstace().cacheResponse("old-url", "old answer");
		launch(null);
		assertNull(DBhelper.getDefaultInstace().getCachedResponse("old-url"));

		DBhelper.getDefaultInstace().cacheResponse("old-url", "old answer");
		launch(null);
		assertEquals("old answer", DBhelper.getDefaultInstace().getCachedResponse("old-url"));
	}

	@Test
	public void crashIsReportedThenHandedOn() {
		AtomicReference<Throwable> handedOn = new AtomicReference<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
		launch(null);
		Thread.UncaughtExceptionHandler reporter = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(before);
		IllegalStateException crash = new IllegalStateException("boom on the home screen");
		reporter.uncaughtException(Thread.currentThread(), crash);
		assertSame(crash, handedOn.get());
		assertEquals(1, stub.crashReports().size());
		assertTrue(stub.crashReports().get(0).contains("boom on the home screen"));

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		IllegalStateException offline = new IllegalStateException("offline");
		reporter.uncaughtException(Thread.currentThread(), offline);
		assertEquals(1, stub.crashReports().size());
		assertSame(offline, handedOn.get());
	}
}
