package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The countries to search in; name is the request parameter that takes the country code.
 */
@Root(name = "countryList", strict = false)
public class CountryList {
	@Attribute(required = false)
	private String name;
	@Attribute(required = false)
	private String label;
	@ElementList(inline = true, entry = "country", required = false)
	private List<Country> countryList;

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public List<Country> getCountryList() {
		return countryList;
	}

	public Country getCountryByCode(String code) {
		if (countryList != null) {
			for (Country c : countryList) {
				if (c.getCode().equalsIgnoreCase(code)) {
					return c;
				}
			}
		}
		return null;
	}
}
