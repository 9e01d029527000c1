package com.lorranix.android.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The search settings: one RefineOptions a control, and the countries.
 */
@Root(name = "refineSettings", strict = false)
public class RefineSettings {
	@ElementList(inline = true, entry = "refineOptions", required = false)
	private List<RefineOptions> refineOptions;
	@Element(required = false)
	private CountryList countryList;

	/**
	 * The control of the given type, such as "MIN_PRICE", or null when the server has none.
	 */
	public RefineOptions getRefineOption(String type) {
		if (refineOptions != null) {
			for (RefineOptions ro : refineOptions) {
				if (type.equals(ro.getType())) {
					return ro;
				}
			}
		}
		return null;
	}

	public CountryList getCountryList() {
		return countryList;
	}
}
