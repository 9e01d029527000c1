/*
 * Maps one property element of a server answer, reading the summary from attributes and the
 * remarks from a child element; other content is ignored. Missing remarks mark the listing as not
 * fully loaded, and forwardFill asks the server for the full record and takes its remarks.
 */
package com.lorranix.android.model;

import com.lorranix.android.xml.Response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * A listing. A search gives its summary; its full record adds the remarks.
 */
@Root(name = "property", strict = false)
public class Property extends AbstractPlace {
	@Attribute(required = false)
	private String id;
	@Attribute(required = false)
	private String address;
	@Attribute(required = false)
	private String price;
	@Attribute(required = false)
	private String beds;
	@Attribute(required = false)
	private String baths;
	@Attribute(required = false)
	private String sqft;
	@Attribute(required = false)
	private String photo;
	@Element(required = false)
	private String remarks;

	public String getId() {
		return id;
	}

	@Override
	public String getAddress() {
		return address;
	}

	public String getPrice() {
		return price;
	}

	public String getBeds() {
		return beds;
	}

	public String getBaths() {
		return baths;
	}

	public String getSqft() {
		return sqft;
	}

	public String getPhoto() {
		return photo;
	}

	public String getRemarks() {
		return remarks;
	}

	@Override
	public boolean needsData() {
		return remarks == null;
	}

	@Override
	public void forwardFill() {
		// DataFacade must hold a provider first, and the request isn't cached, so each call goes
		// to the server. Only the first property of the answer is used; if it has no remarks,
		// needsData stays true and the next call asks again.
		Response r = DataFacade.getDataObj().getListingDetails(id);
		List<Property> full = r != null ? r.getProperties() : null;
		if (full != null && full.size() > 0) {
			remarks = full.get(0).remarks;
		}
	}
}
