package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "refineOption", strict = false)
public class RefineOption {
	@Attribute(required = false)
	private String value;
	@Attribute(required = false)
	private String displayValue;

	public String getValue() {
		return value;
	}

	public String getDisplayValue() {
		return displayValue;
	}
}
