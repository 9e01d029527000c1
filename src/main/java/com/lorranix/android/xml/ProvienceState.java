package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

@Root(name = "province", strict = false)
public class ProvienceState {
	@Attribute(required = false)
	private String code;
	@Attribute(required = false)
	private String name;
	@ElementList(inline = true, entry = "city", required = false)
	private List<String> cityList;

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public List<String> getCityList() {
		return cityList;
	}
}
