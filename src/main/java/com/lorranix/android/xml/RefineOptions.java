package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * One search control: its type ("MIN_PRICE"), the request parameter it fills (name), its label,
 * its options and the option selected first.
 */
@Root(name = "refineOptions", strict = false)
public class RefineOptions {
	@Attribute(required = false)
	private String type;
	@Attribute(required = false)
	private String name;
	@Attribute(required = false)
	private String label;
	@Attribute(required = false)
	private int selectedIndex;
	@ElementList(inline = true, entry = "refineOption", required = false)
	private List<RefineOption> refineOptionList;

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public List<RefineOption> getRefineOptionList() {
		return refineOptionList;
	}

	/**
	 * The index of the option with the given value, or -1.
	 */
	public int getIndexForKey(String value) {
		for (int i = 0; i < refineOptionList.size(); i++) {
			if (value.equals(refineOptionList.get(i).getValue())) {
				return i;
			}
		}
		return -1;
	}
}
