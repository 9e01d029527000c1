/*
 * Wraps one SQLite database with two key-value tables: response_cache maps a request URL to the
 * answer's text, and session holds the session id under the name JSESSIONID. The static default
 * instance is null until instanciateDefaultInstace is called; until then DataProvider skips
 * caching and session storage.
 */
package com.lorranix.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorranix.android.data.DataProvider;

/**
 * The app's database: the cache of server answers by URL, and the stored session.
 */
public class DBhelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "lorranix.db";
	private static DBhelper defaultInstance;

	private DBhelper(Context context) {
		super(context, DB_NAME, null, 1);
	}

	public static void instanciateDefaultInstace(Context context) {
		// The application context is used so that the helper doesn't keep an activity alive.
		defaultInstance = new DBhelper(context.getApplicationContext());
	}

	public static DBhelper getDefaultInstace() {
		return defaultInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE response_cache (url TEXT PRIMARY KEY, response TEXT)");
		db.execSQL("CREATE TABLE session (name TEXT PRIMARY KEY, value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public String getCachedResponse(String url) {
		return readOne("SELECT response FROM response_cache WHERE url = ?", url);
	}

	public void cacheResponse(String url, String response) {
		ContentValues v = new ContentValues();
		v.put("url", url);
		v.put("response", response);
		// Replacing on the url key keeps one answer per URL; a new answer overwrites the old one.
		getWritableDatabase().insertWithOnConflict("response_cache", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void resetSQLCache() {
		getWritableDatabase().delete("response_cache", null, null);
	}

	public String getStoredSession() {
		return readOne("SELECT value FROM session WHERE name = ?", "JSESSIONID");
	}

	public void storeSession(String id) {
		ContentValues v = new ContentValues();
		v.put("name", "JSESSIONID");
		v.put("value", id);
		getWritableDatabase().insertWithOnConflict("session", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Forgets the stored session, so that the next request starts a new one.
	 */
	public void clearOldSession() {
		getWritableDatabase().delete("session", null, null);
		// The static id is cleared too, or getSession would keep sending it without asking the
		// database.
		DataProvider._jsessionid = null;
	}

	private String readOne(String sql, String arg) {
		Cursor c = getReadableDatabase().rawQuery(sql, new String[] {arg});
		try {
			// Gives the first column of the first row, or null when nothing matches; the cursor is
			// closed even if reading throws.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
