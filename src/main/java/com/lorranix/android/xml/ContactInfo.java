/*
 * Parsed from a contactInfo element: name, phone and email come from attributes and agentPhoto
 * from a child element. Each is optional, so a missing one is null.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The agent that the brand puts forward.
 */
@Root(name = "contactInfo", strict = false)
public class ContactInfo {
	@Attribute(required = false)
	private String name;
	@Attribute(required = false)
	private String phone;
	@Attribute(required = false)
	private String email;
	@Element(required = false)
	private IconImage agentPhoto;

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public IconImage getAgentPhoto() {
		return agentPhoto;
	}
}
