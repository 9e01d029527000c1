/*
 * Filled by the Simple XML framework from a brinfo element: plain values come from attributes, and
 * the images and contact come from child elements. Every part is optional, so a missing one stays
 * null, or 0 for level. The getters return the parsed values unchanged and add no defaults.
 * Colours are kept as text for callers to parse.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A brand as the server sends it: its name, level, contact, colours ("#RRGGBB") and images.
 */
@Root(name = "brinfo", strict = false)
public class BrandingInfo {
	/**
	 * Each attribute takes its field's name because none is given, for example name, phone and
	 * email.
	 */
	@Attribute(required = false)
	private String name;
	@Attribute(required = false)
	private int level;
	@Attribute(required = false)
	private String phone;
	@Attribute(required = false)
	private String email;
	@Attribute(required = false)
	private String headerColor;
	@Attribute(required = false)
	private String headerTextColor;
	@Attribute(required = false)
	private String backgroundColor;
	@Attribute(required = false)
	private String backgroundColor2;
	@Attribute(required = false)
	private String textColor;
	@Attribute(required = false)
	private String textColor2;
	@Attribute(required = false)
	private String buttonsColor;
	@Attribute(required = false)
	private String buttonsTextColor;
	@Attribute(required = false)
	private String highlightedColor;
	@Attribute(required = false)
	private String splashBackgroundColor;
	/**
	 * Child elements are likewise named after their fields: masterImage, headerImage and
	 * contactInfo, each parsed into its own type.
	 */
	@Element(required = false)
	private IconImage masterImage;
	@Element(required = false)
	private Image headerImage;
	@Element(required = false)
	private ContactInfo contactInfo;

	public String getName() {
		return name;
	}

	public int getLevel() {
		return level;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public String getHeaderColor() {
		return headerColor;
	}

	public String getHeaderTextColor() {
		return headerTextColor;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public String getBackgroundColor2() {
		return backgroundColor2;
	}

	public String getTextColor() {
		return textColor;
	}

	public String getTextColor2() {
		return textColor2;
	}

	public String getButtonsColor() {
		return buttonsColor;
	}

	public String getButtonsTextColor() {
		return buttonsTextColor;
	}

	public String getHighlightedColor() {
		return highlightedColor;
	}

	public String getSplashBackgroundColor() {
		return splashBackgroundColor;
	}

	public IconImage getMasterImage() {
		return masterImage;
	}

	public Image getHeaderImage() {
		return headerImage;
	}

	public ContactInfo getContactInfo() {
		return contactInfo;
	}
}
