package com.lorranix.android.xml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * An image whose bitmap is kept once downloaded.
 */
public class Image extends IconImage {
	private Bitmap bitmap;

	/**
	 * Gives the kept bitmap; with download true and none kept yet, fetches it first. Download
	 * only off the UI thread.
	 */
	public Bitmap getImageBitMap(boolean download) {
		if (bitmap == null && download && getImageURL() != null) {
			try {
				InputStream in = new URL(getImageURL()).openStream();
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Log.i("Image", "Download failed: " + e);
			}
		}
		return bitmap;
	}
}
