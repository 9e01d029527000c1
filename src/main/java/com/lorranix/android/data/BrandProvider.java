/*
 * Keeps, in its one eager instance, the last bitmap shown in an activity's SplashView and puts it
 * back into that view on request, so the kept splash lasts as long as the process.
 */
package com.lorranix.android.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lorranix.android.lib.R;

/**
 * Keeps the brand's login splash that a launch showed, so that the next launch shows it at once,
 * before its download.
 */
public class BrandProvider {
	private static final BrandProvider instance = new BrandProvider();
	private Bitmap loginSplash;

	public static BrandProvider getInstance() {
		return instance;
	}

	/**
	 * Puts the kept splash into the activity's splash view, and gives it (null when none is kept).
	 */
	public Bitmap getLoginSplash(Activity activity) {
		ImageView view = (ImageView) activity.findViewById(R.id.SplashView);
		if (loginSplash != null && view != null) {
			view.setImageBitmap(loginSplash);
		}
		return loginSplash;
	}

	/**
	 * Keeps the splash that the activity's splash view shows now.
	 */
	public void updateLoginSplash(Activity activity) {
		ImageView view = (ImageView) activity.findViewById(R.id.SplashView);
		// Only a bitmap drawable is kept; an empty view or any other drawable leaves the earlier
		// splash in place.
		if (view != null && view.getDrawable() instanceof BitmapDrawable) {
			loginSplash = ((BitmapDrawable) view.getDrawable()).getBitmap();
		}
	}
}
