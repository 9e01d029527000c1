package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;

/**
 * A server image. The URL already carries a query, so callers append "&height=...&width=...".
 */
public class IconImage {
	@Attribute(required = false)
	private String url;
	@Attribute(required = false)
	private String lastModified;

	public String getImageURL() {
		return url;
	}

	public String getLastModifed() {
		return lastModified;
	}
}
