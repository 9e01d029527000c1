/*
 * Shows a login form for priority users, checks both fields locally, hashes the password with a
 * fresh salt and sends the salt, user name and hash to the shared SearchProvider on a
 * SearchRunnable. On success it stores the agent id and session in preferences, logs analytics
 * events, merges the returned menu and branding into the stored login response and returns
 * RESULT_OK; cancel returns RESULT_CANCELED. A second link, shown only when the app configuration
 * supplies its text, fetches the office agent search screen and opens it. Both background tasks
 * fill a response field in doSearch that their doneLoading then reads.
 */
package com.lorranix.android.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorranix.android.AppActivity;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.AppConfig;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.HomeBrandInfo;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Response;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class PriorityLoginActivity extends AppActivity {
	@SuppressWarnings("unused")
	private static final String TAG = "PriorityLoginActivity";
	/**
	 * Shared SearchProvider singleton, set in onCreate before updateFindAgent or any click handler
	 * can use it.
	 */
	SearchProvider server = null;

	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.priority_login_input);
        
        server = SearchProvider.getInstance();
        
        EditText password = (EditText)findViewById(R.id.password);
        password.setTypeface(Typeface.DEFAULT);
        password.setTransformationMethod(new PasswordTransformationMethod());
        
        // An optional message passed by the caller is shown above the form; a null or empty
        // message hides the status row entirely.
        String status = this.getIntent().getStringExtra("message");
        final TextView tv = (TextView)findViewById(R.id.status);
        if ((status!= null) && (status.length() > 0)) { 
        	tv.setText(status);
        	tv.setVisibility(View.VISIBLE);
        } else {
        	tv.setText("");
        	tv.setVisibility(View.GONE);
        }
        
        WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = ProjectUtil.DEVICE_WIDTH;
        
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					Intent intent = new Intent();
					setResult(RESULT_CANCELED, intent);
					finish();
			}
		});
        
       findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					// Clears any earlier status before a new attempt so a stale error is not left
					// beside the new result.
					tv.setText("");
			        tv.setVisibility(View.GONE);
					submitLogin();
			}
		});
       
       updateFindAgent();
	}
	
	/**
	 * Shows the find-agent row only when the stored login response has an app configuration with
	 * an AGENT_OFFICE_LINK value; that value becomes the link text, and a missing response,
	 * configuration or value hides the row.
	 */
	private void updateFindAgent() {
		AppConfig appobject = null;
		String text = null;
		
		Response loginResponse = server.getLoginServerResp();
		if (loginResponse!= null) {
			appobject = loginResponse.getAppConfig();
		}
		if (appobject!= null) {
			text = appobject.getValue("AGENT_OFFICE_LINK");
		}
		
		if (text!= null) {
			findViewById(R.id.findAgentLayout).setVisibility(View.VISIBLE);
			TextView tv = (TextView)findViewById(R.id.agentLink);
			tv.setText(text);
			tv.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					invokeOfficeAgentSearch();
				}
			});
		} else {
			findViewById(R.id.findAgentLayout).setVisibility(View.GONE);
		}
	}
	
	private void invokeOfficeAgentSearch() {
		final Map<String, Object> params = new HashMap<String, Object>();
		// The response from doSearch is kept in r. A response without an error is cached in
		// DataDictionary and its key passed as a parameter, an error response opens the same
		// screen without the cached data, and no response at all only shows an alert.
		SearchRunnable sr = new SearchRunnable(this, 1, "Retrieving Search Settings...", false) {
			Response r = null;
			 
			@Override
			protected void doneLoading() {
				if (r != null) {
					com.lorranix.android.xml.Error error = r.getError();
					if (error == null) {
						DataDictionary.getInstance().putData("officeagentScreenXML", r);
				        params.put("chacheParam", "officeagentScreenXML");
				        ProjectUtil.sendIntentWithFilters(PriorityLoginActivity.this, "OfficeAgentSearch", params, false);
					} else {
						ProjectUtil.sendIntentWithFilters(PriorityLoginActivity.this, "OfficeAgentSearch", params, false);
					}
				} else {
					ProjectUtil.doAlertDialog("Sorry, we are having some temporary server issue, Please try again later.", PriorityLoginActivity.this, false);
				}
			}

			@Override
			protected void doSearch() {
				String guid = ProjectUtil.getGuid(PriorityLoginActivity.this);
				int sigId = ProjectUtil.getSignatureAppId(PriorityLoginActivity.this);
				r = server.reterivingOfficeAgentSearchScreen(guid, sigId);
			}
		};
		sr.go();
	}
	
	private void submitLogin() {
		EditText userName = (EditText)findViewById(R.id.userName);
		EditText password = (EditText)findViewById(R.id.password);
		
		final String userNamestr = ProjectUtil.textFromEntry(userName);
		final String passwordstr = ProjectUtil.textFromEntry(password);
		
		final TextView tv = (TextView)findViewById(R.id.status);
		
		// Both fields must be non-null and at least three characters long, so a two-letter name
		// such as "ab" is rejected without contacting the server.
		if ((userNamestr == null) || (userNamestr.length() < 3) 
				|| (passwordstr == null) || (passwordstr.length() < 3)) {
			tv.setText("Invalid username and password.");
	        tv.setVisibility(View.VISIBLE);
	        return;
		}
		ProjectUtil.hideKayboard(PriorityLoginActivity.this, password);
		tv.setText("");
        tv.setVisibility(View.GONE);
		try {
			// A new salt is made for each attempt and the plain password is hashed with it here,
			// so only the salt and the hash are passed to priorityLogin.
			final String salt = ProjectUtil.getSalt();
			final String encPass = ProjectUtil.getHash(passwordstr, salt);
			SearchRunnable sr = new SearchRunnable(PriorityLoginActivity.this, 1, "Validating, Please wait...") {
				Response res = null;
				@Override
				protected void doneLoading() {
					com.lorranix.android.xml.Error error = null;
					if (res != null) {
						error = res.getError();
					}
					
					// An error element takes precedence and is shown as the server returned it; it
					// can only be set when res is non-null.
					if (error != null) {
						String errorResp = error.getErrorMessage();
						tv.setText(errorResp);
						tv.setVisibility(View.VISIBLE);
						
						FlurryLogger.logFlurryEvent("01-Pro Login", "Authentication Reponse", errorResp);
						return;
					}
					
					if (res == null) {
						tv.setText("Sorry, I am having some trouble connecting to server, Please try again.");
						tv.setVisibility(View.VISIBLE);
						return;
					}
					tv.setVisibility(View.GONE);
					MainMenu menu = null;
					if (res != null) {
						menu = res.getMainMenu();
					}
					// Only a response that carries a main menu replaces the provider's stored
					// server response.
					if (menu != null) {
						server.setServerResp(res);
					}
					
					String finalMessage = null;
					if (res != null) {
						finalMessage = res.getMessage();
					}
					// The current session id becomes the secure login session, and the user name
					// is kept both as the {AGENTID} client variable and in preferences.
					DataProvider.SECURE_LOGIN_SESSION_ID = DataProvider._jsessionid;
					DataProvider.clientVariables.put("{AGENTID}", userNamestr);
					ProjectUtil.updatePrefStringParam(PriorityLoginActivity.this, "agentid", userNamestr);
					
					// Falls back to an empty application name when the response has no branding.
					String appName = res.getBrinfo() != null ? res.getBrinfo().getName() : "";
					
					// The old SECURE_SESSION must be read before it is overwritten below. The
					// event fires only when no earlier value exists.
					String prevSecureSession = ProjectUtil.readPrefStringParam(PriorityLoginActivity.this, "SECURE_SESSION");
					
					if ((prevSecureSession == null) || (prevSecureSession.length() == 0)) {
							FlurryLogger.logFlurryEvent("01-App Sessions", "App Session Pro Users 1st time Athenticated", appName);
					}
					
					ProjectUtil.updatePrefStringParam(PriorityLoginActivity.this, "SECURE_SESSION", DataProvider._jsessionid);
					if (finalMessage != null) {
						FlurryLogger.logFlurryEvent("01-Pro Login", "Authentication Reponse", finalMessage);
					}
					// The activity finishes only after the user dismisses the success dialog.
					ProjectUtil.doAlertDialog("Login Successful.", PriorityLoginActivity.this, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.cancel();
							Intent intent = new Intent();
							setResult(RESULT_OK, intent);
							String sbgColor = res.getBrinfo() != null ? res.getBrinfo().getSplashBackgroundColor() : null;
							if (sbgColor != null) {
								ProjectUtil.updatePrefStringParam(PriorityLoginActivity.this, "splashbg", sbgColor);
							}
							MainMenu mainMenu = null;
							if (res != null) {
								mainMenu = res.getMainMenu();
							}
							// Without a main menu the result is still RESULT_OK but the home
							// screen is not opened. With one, br must be a HomeBrandInfo for the
							// cast below, and the stored login response must exist because it is
							// updated in place with the new menu and branding.
							if (mainMenu != null) {
								ProjectUtil.rePhraceResponse(res);
								BrandingInfo br = res.getBrinfo();
								
								SearchProvider.setHomeBrand(new BrandingInformation(br));
								Response r = server.getLoginServerResp();
								r.setMainMenu(mainMenu);
								r.setBrinfo((HomeBrandInfo)br);
								ProjectUtil.goHome(PriorityLoginActivity.this);
							}
							finish();
						}
					});
				}
	
				@Override
				protected void doSearch() {
					res = server.priorityLogin(salt, userNamestr, encPass);
				}
				
			};
			sr.go();
		} catch (NoSuchAlgorithmException e) {
			Log.i("PriorityLoginActivity", "Exception in Encrypting password");
			e.printStackTrace();
		}
	}
}
