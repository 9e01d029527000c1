package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * A country's provinces; name is the request parameter that takes the province code.
 */
@Root(name = "provinceStateList", strict = false)
public class ProvinceStateList {
	@Attribute(required = false)
	private String name;
	@Attribute(required = false)
	private String label;
	@ElementList(inline = true, entry = "province", required = false)
	private List<ProvienceState> provienceList;

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public List<ProvienceState> getProvienceList() {
		return provienceList;
	}

	public ProvienceState getProvienceByCode(String code) {
		if (provienceList != null) {
			for (ProvienceState ps : provienceList) {
				if (ps.getCode().equalsIgnoreCase(code)) {
					return ps;
				}
			}
		}
		return null;
	}
}
