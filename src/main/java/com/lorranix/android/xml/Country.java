package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * A country with either provinces or its cities.
 */
@Root(name = "country", strict = false)
public class Country {
	@Attribute(required = false)
	private String code;
	@Attribute(required = false)
	private String name;
	@Element(required = false)
	private ProvinceStateList provinceStateList;
	@ElementList(inline = true, entry = "city", required = false)
	private List<String> cityList;

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public ProvinceStateList getProvinceStateList() {
		return provinceStateList;
	}

	public List<String> getCityList() {
		return cityList;
	}
}
