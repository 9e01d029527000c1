package com.lorranix.android.xml;

import com.lorranix.android.model.Property;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The server's answer to every call: each part is present only when that call gives it.
 */
@Root(name = "response", strict = false)
public class Response {
	@Element(required = false)
	private String guid;
	@Element(required = false)
	private String message;
	@Element(required = false)
	private Error error;
	@Element(required = false)
	private AppConfig appConfig;
	@Element(required = false)
	private Authenticate authenticate;
	@Element(required = false)
	private HomeBrandInfo brinfo;
	@Element(required = false)
	private MainMenu mainMenu;
	@Element(required = false)
	private RefineSettings refineSettings;
	/** Listings of a search page, or the one full record of a listing. */
	@ElementList(inline = true, entry = "property", required = false)
	private List<Property> properties;

	public String getGuid() {
		return guid;
	}

	public String getMessage() {
		return message;
	}

	public Error getError() {
		return error;
	}

	public AppConfig getAppConfig() {
		return appConfig;
	}

	public Authenticate getAuthenticate() {
		return authenticate;
	}

	public HomeBrandInfo getBrinfo() {
		return brinfo;
	}

	public void setBrinfo(HomeBrandInfo brinfo) {
		this.brinfo = brinfo;
	}

	public MainMenu getMainMenu() {
		return mainMenu;
	}

	public void setMainMenu(MainMenu mainMenu) {
		this.mainMenu = mainMenu;
	}

	public RefineSettings getRefineSettings() {
		return refineSettings;
	}

	public List<Property> getProperties() {
		return properties;
	}
}
