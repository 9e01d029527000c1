package com.lorranix.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lorranix.android.AppLauncher;
import com.lorranix.android.TestBackend;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.stub.BackendStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
	private static final String COUNT = "notificationcount";
	private BackendStub stub;
	private Application app;

	@Before
	public void setUp() {
		stub = TestBackend.start();
		app = RuntimeEnvironment.getApplication();
		ProjectUtil.updatePrefIntParam(app, COUNT, 2);
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	private void push(Intent extras) {
		app.sendBroadcast(extras.setAction("com.google.android.c2dm.intent.RECEIVE")
				.addCategory("com.lorranix.android.bhhstx").setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Notification> posted() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The badge count the launcher was last told; -1 when none. */
	private int lastBadge() {
		int badge = -1;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) {
				badge = i.getIntExtra("badge_count", -1);
			}
		}
		return badge;
	}

	@Test
	public void pushPostsANotificationThatOpensTheLauncherAndCountsOnTheBadge() throws Exception {
		push(new Intent().putExtra("message", "Price drop on 12 Oak St"));

		List<Notification> notifications = posted();
		assertEquals(1, notifications.size());
		Notification n = notifications.get(0);
		assertTrue(Math.abs(System.currentTimeMillis() - n.when) < 60000);
		assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Price drop on 12 Oak St", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(new ComponentName(app, AppLauncher.class), tap.getComponent());
		assertEquals("Price drop on 12 Oak St", new JSONObject(tap.getStringExtra("data")).getString("message"));
		assertEquals(3, lastBadge());
		assertEquals(3, ProjectUtil.readPrefIntParam(app, COUNT));

		AppLauncher launcher = Robolectric.buildActivity(AppLauncher.class, tap).setup().get();
		assertEquals(0, lastBadge());
		assertEquals(2, ProjectUtil.readPrefIntParam(app, COUNT));
		TestBackend.waitFor(launcher::isFinishing);
	}

	@Test
	public void pushWithoutMessagePostsNothingAndKeepsTheCount() {
		push(new Intent().putExtra("title", "New listings"));

		assertTrue(posted().isEmpty());
		assertEquals(-1, lastBadge());
		assertEquals(2, ProjectUtil.readPrefIntParam(app, COUNT));
	}
}
