package com.lorranix.android;

import android.app.Activity;

/**
 * The base of every screen of the app.
 */
public class AppActivity extends Activity {
}
