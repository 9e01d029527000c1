package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "error", strict = false)
public class Error {
	@Attribute(required = false)
	private String code;
	@Attribute(required = false)
	private String message;

	public String getErrorCode() {
		return code;
	}

	public String getErrorMessage() {
		return message;
	}
}
