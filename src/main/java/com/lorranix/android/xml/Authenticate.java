/*
 * Parsed from an authenticate element; a missing authenticated attribute leaves the flag false.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "authenticate", strict = false)
public class Authenticate {
	@Attribute(required = false)
	private boolean authenticated;

	public boolean isAuthenticated() {
		return authenticated;
	}
}
