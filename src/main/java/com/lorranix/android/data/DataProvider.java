/*
 * Turns an action and its parameters into a URL on _baseUrl, finds the answer in the memory or SQL
 * cache or else downloads it, and parses it into a Response. The session id is shared static
 * state: download sends it as a cookie, loads it from the database when this run has none, and
 * replaces and stores it whenever the server sets a new one. lastError and lastErrorCode are reset
 * at the start of each request and describe only that request.
 */
package com.lorranix.android.data;

import android.util.Log;

import com.lorranix.android.db.DBhelper;
import com.lorranix.android.util.ServerCache;
import com.lorranix.android.xml.Response;

import org.simpleframework.xml.core.Persister;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks to the server at _baseUrl: sends the requests with the session cookie, keeps the cookie
 * the server gives, caches the answers asked for, and records the last answer's error.
 */
public class DataProvider {
	private static final String TAG = "DataProvider";

	public static String APPLICATION_STATE = null;
	public static String SECURE_LOGIN_SESSION_ID = null;
	public static String _jsessionid = null;
	public static String _baseUrl = null;
	/** Values that replace their placeholders ("{AGENTID}", "{protocol}") in server links. */
	public static Map<String, String> clientVariables = new HashMap<String, String>();

	private static String lastError = null;
	private static String lastErrorCode = null;

	public static String getLastError() {
		return lastError;
	}

	public static String getLastErrorCode() {
		return lastErrorCode;
	}

	/**
	 * _baseUrl must be set and params must not be null. Null values are left out and the rest are
	 * URL-encoded in the map's order; for example, action "GUID.action" with phone "555 1" and
	 * email null gives _baseUrl + "GUID.action?phone=555+1".
	 */
	protected static String buildUrl(String action, Map<String, String> params) {
		StringBuilder sb = new StringBuilder(_baseUrl).append(action);
		char sep = '?';
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (e.getValue() != null) {
					sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(e.getValue(), "UTF-8"));
					sep = '&';
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/**
	 * Sends a request and parses its answer. A cached answer is read from memory, then from the
	 * SQL cache, before the server is asked; only answers without an error are cached. Returns
	 * null when the server can't be reached or answers what can't be read; getLastError says why.
	 */
	protected Response request(String action, Map<String, String> params, String body, boolean cached) {
		// Reset first, so an error from an earlier request is never reported for this one.
		lastError = null;
		lastErrorCode = null;
		String url = buildUrl(action, params);
		DBhelper db = DBhelper.getDefaultInstace();
		String text = cached ? ServerCache.get(url) : null;
		if (text == null && cached && db != null) {
			text = db.getCachedResponse(url);
		}
		// Only text that came from the server is written to the caches; text found in the SQL
		// cache is not copied into the memory cache.
		boolean fromServer = text == null;
		if (fromServer) {
			text = download(url, body);
			if (text == null) {
				return null;
			}
		}
		Response response;
		try {
			// Non-strict reading lets the answer carry elements and attributes that Response
			// doesn't declare.
			response = new Persister().read(Response.class, text, false);
		} catch (Exception e) {
			Log.i(TAG, "Unreadable answer from " + url, e);
			lastError = "The server's answer could not be read.";
			lastErrorCode = "BAD_RESPONSE";
			return null;
		}
		// An answer with an error is returned, not null, but it stays out of the caches, so the
		// next call asks the server again.
		if (response.getError() != null) {
			lastError = response.getError().getErrorMessage();
			lastErrorCode = response.getError().getErrorCode();
		} else if (cached && fromServer) {
			ServerCache.put(url, text);
			if (db != null) {
				db.cacheResponse(url, text);
			}
		}
		return response;
	}

	/**
	 * GETs the URL, or POSTs the body to it, with the session cookie, and gives the answer's text.
	 */
	protected static String download(String url, String body) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			String session = getSession();
			if (session != null) {
				con.setRequestProperty("Cookie", "JSESSIONID=" + session);
			}
			// Setting output makes HttpURLConnection send a POST; without a body it sends a GET.
			if (body != null) {
				con.setDoOutput(true);
				OutputStream out = con.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Reading the headers sends the request, so a new session cookie is kept even when
			// reading the body fails afterwards.
			for (Map.Entry<String, List<String>> header : con.getHeaderFields().entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
					keepSession(header.getValue());
				}
			}
			// HttpURLConnection throws here for an error status, so such answers are reported as
			// NO_CONNECTION.
			InputStream in = con.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			for (int n; (n = in.read(chunk)) > 0; ) {
				buf.write(chunk, 0, n);
			}
			in.close();
			return buf.toString("UTF-8");
		} catch (IOException e) {
			Log.i(TAG, "Request failed: " + url, e);
			lastError = "Unable to reach the server: " + e.getMessage();
			lastErrorCode = "NO_CONNECTION";
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * The session of this run, or the one stored by an earlier run.
	 */
	private static String getSession() {
		DBhelper db = DBhelper.getDefaultInstace();
		// The database is asked only while this run has no id; once an id is found, it is reused.
		if (_jsessionid == null && db != null) {
			_jsessionid = db.getStoredSession();
		}
		return _jsessionid;
	}

	private static void keepSession(List<String> cookies) {
		for (String cookie : cookies) {
			if (cookie.startsWith("JSESSIONID=")) {
				// 11 is the length of "JSESSIONID=", and the split drops the cookie's attributes,
				// so "JSESSIONID=ab12; Path=/" keeps "ab12".
				_jsessionid = cookie.substring(11).split(";")[0];
				DBhelper db = DBhelper.getDefaultInstace();
				if (db != null) {
					db.storeSession(_jsessionid);
				}
			}
		}
	}
}
