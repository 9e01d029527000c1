package com.lorranix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.model.DataFacade;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ServerCache;
import com.lorranix.android.xml.AppConfig;
import com.lorranix.stub.BackendStub;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the backend stand-in on a free port, points the app at it and clears the app's shared
 * state; waits for the app's background work.
 */
public final class TestBackend {
	private TestBackend() {
	}

	public static BackendStub start() {
		try {
			Field lastFix = GPSManager.class.getDeclaredField("currentLocation");
			lastFix.setAccessible(true);
			lastFix.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		BackendStub stub = BackendStub.start(0);
		DataProvider._baseUrl = "http://localhost:" + stub.port() + "/";
		DataProvider._jsessionid = null;
		DataProvider.SECURE_LOGIN_SESSION_ID = null;
		DataProvider.clientVariables.clear();
		SearchProvider server = SearchProvider.getInstance();
		DataFacade.setDataObj(server);
		server.setServerResp(null);
		server.clearAdvancedSearchParams();
		server.setApplication(null);
		SearchProvider.setHomeBrand(null);
		ServerCache.clearURLsCash();
		HomeActivity.serverInputs.clear();
		ProjectUtil.APP_CONFIG = new AppConfig();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "device-42");
		return stub;
	}

	/**
	 * Lets a second of frames pass, drawing each, so that animations such as the drawer's run.
	 */
	public static void runFrames(Activity activity) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			activity.getWindow().getDecorView().draw(canvas);
		}
	}

	/**
	 * Runs the UI thread's tasks until the condition holds, for ten seconds at most.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
