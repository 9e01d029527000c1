package com.lorranix.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorranix.android.TestBackend;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Response;
import com.lorranix.stub.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PriorityLoginActivityTest {
	private BackendStub stub;

	@Before
	public void setUp() {
		stub = TestBackend.start();
		// As the launcher does: the home template names the home screen, and login sets the app config.
		ProjectUtil.initilizeSize(RuntimeEnvironment.getApplication().getString(R.string.home_template));
		ProjectUtil.APP_CONFIG = SearchProvider.getInstance()
				.loginActionNew("Register.action", "guid-login", "", "", "", "1.0", "device-42", 1920, 1080).getAppConfig();
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	private static PriorityLoginActivity open() {
		return Robolectric.buildActivity(PriorityLoginActivity.class).setup().get();
	}

	private static String login(Activity screen, String user, String password) {
		((EditText) screen.findViewById(R.id.userName)).setText(user);
		((EditText) screen.findViewById(R.id.password)).setText(password);
		screen.findViewById(R.id.login).performClick();
		return status(screen);
	}

	private static String status(Activity screen) {
		TextView tv = (TextView) screen.findViewById(R.id.status);
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
	}

	/** Clicks OK; the dialog hands the click to its listener through the main looper. */
	private static void clickOk(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog awaitAlert() {
		TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void goodCredentialsLogInStoreTheSessionAndGoHomeAsTheAgentsBrand() {
		PriorityLoginActivity screen = open();
		login(screen, "jsmith", "austin123");
		AlertDialog done = awaitAlert();
		assertEquals("Login Successful.", shadowOf(done).getMessage().toString());
		clickOk(done);

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		assertEquals("jsmith", ProjectUtil.readPrefStringParam(screen, "agentid"));
		String session = ProjectUtil.readPrefStringParam(screen, "SECURE_SESSION");
		assertTrue(session != null && !session.isEmpty());
		assertEquals(session, DataProvider.SECURE_LOGIN_SESSION_ID);
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals("HomeScreen5", home.getAction());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("Hill Country Homes", SearchProvider.getHomeBrand().getBrandName());
		String myListings = null;
		for (MenuItem item : SearchProvider.getInstance().getLoginServerResp().getMainMenu().getMenu()
				.getMenuItems().get(0).getMenu().getMenuItems()) {
			if (item.getName().equals("My Listings")) {
				myListings = item.getParams();
			}
		}
		assertEquals("agentId=jsmith", myListings);
	}

	@Test
	public void credentialsUnderThreeCharactersAreRefusedWithoutARequest() {
		PriorityLoginActivity screen = open();
		assertEquals("Invalid username and password.", login(screen, "js", "austin123"));
		assertEquals("Invalid username and password.", login(screen, " jsmith ", " 12 "));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndStaysOpen() {
		PriorityLoginActivity screen = open();
		// Three characters is the shortest accepted password, so it goes to the server.
		assertEquals("", login(screen, "jsmith", "aus"));
		TestBackend.waitFor(() -> !status(screen).isEmpty());
		assertEquals("Invalid username or password.", status(screen));
		assertFalse(screen.isFinishing());
		assertNull(ProjectUtil.readPrefStringParam(screen, "agentid"));
		assertEquals("Lorranix Realty", SearchProvider.getHomeBrand().getBrandName());
	}

	@Test
	public void cancelReturnsCanceled() {
		PriorityLoginActivity screen = open();
		screen.findViewById(R.id.cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void findAgentLinkOpensOfficeAgentSearchWithTheFetchedScreen() {
		PriorityLoginActivity screen = open();
		TextView link = (TextView) screen.findViewById(R.id.agentLink);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.findAgentLayout).getVisibility());
		assertEquals("Find an agent or office", link.getText().toString());
		link.performClick();
		TestBackend.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent search = shadowOf(screen).getNextStartedActivity();
		assertEquals("OfficeAgentSearch", search.getAction());
		assertEquals("officeagentScreenXML", search.getStringExtra("chacheParam"));
		Response r = (Response) DataDictionary.getInstance().getData("officeagentScreenXML");
		assertNull(r.getError());
	}
}
