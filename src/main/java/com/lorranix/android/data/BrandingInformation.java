/*
 * Wraps the parsed brand XML. It turns the brand's colour strings into colour ints, with a default
 * for each, and keeps the contact phone, email and name in fields that the setters can change
 * without touching the XML object.
 */
package com.lorranix.android.data;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ContactInfo;

/**
 * A brand ready for the screens: its colours parsed, and the phone, email and name to contact,
 * which the contact info gives first and the lead info may replace.
 */
public class BrandingInformation {
	private final BrandingInfo brinfo;
	private String brandPhone;
	private String email;
	private String brandName;

	public BrandingInformation(BrandingInfo brinfo) {
		this.brinfo = brinfo;
		ContactInfo contact = brinfo.getContactInfo();
		// Phone and email are each chosen on their own: a contact with an email but no phone gives
		// the contact's email and the brand's own phone.
		brandPhone = contact != null && contact.getPhone() != null ? contact.getPhone() : brinfo.getPhone();
		email = contact != null && contact.getEmail() != null ? contact.getEmail() : brinfo.getEmail();
		brandName = brinfo.getName();
	}

	/**
	 * Color.parseColor takes forms such as "#336699" or "#80336699" and throws
	 * IllegalArgumentException otherwise, so null or an unreadable value such as "336699" without
	 * the hash gives the fallback.
	 */
	private static int color(String value, int fallback) {
		try {
			return value != null ? Color.parseColor(value) : fallback;
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}

	public BrandingInfo getBrinfoXmlObject() {
		return brinfo;
	}

	public ContactInfo getContactInfo() {
		return brinfo.getContactInfo();
	}

	public int getBrandLevel() {
		return brinfo.getLevel();
	}

	public int getHeaderColor() {
		// The header and the buttons fall back to dark grey with white text, the backgrounds to
		// white and the texts to black.
		return color(brinfo.getHeaderColor(), Color.DKGRAY);
	}

	public int getHeaderTextColor() {
		return color(brinfo.getHeaderTextColor(), Color.WHITE);
	}

	public int getBackgroundColor() {
		return color(brinfo.getBackgroundColor(), Color.WHITE);
	}

	public int getBackgroundColor2() {
		return color(brinfo.getBackgroundColor2(), Color.WHITE);
	}

	public int getTextColor() {
		return color(brinfo.getTextColor(), Color.BLACK);
	}

	public int getTextColor2() {
		return color(brinfo.getTextColor2(), Color.BLACK);
	}

	public int getButtonsColor() {
		return color(brinfo.getButtonsColor(), Color.DKGRAY);
	}

	public int getButtonsTextColor() {
		return color(brinfo.getButtonsTextColor(), Color.WHITE);
	}

	/**
	 * The header image, once SearchProvider has downloaded it; null before.
	 */
	public Bitmap getHeaderImage() {
		return brinfo.getHeaderImage() != null ? brinfo.getHeaderImage().getImageBitMap(false) : null;
	}

	public String getBrandNumber() {
		return brandPhone;
	}

	/**
	 * Changes only this object; getContactInfo and the XML object keep their values.
	 */
	public void setBrandPhone(String phone) {
		brandPhone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String name) {
		brandName = name;
	}
}
