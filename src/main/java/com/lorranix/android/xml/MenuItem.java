package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A menu entry: its label, icons, an optional sub-menu, and the screen it opens. The screen is a
 * filter string; params ("searchType=10&defaultView=2") become that screen's extras.
 */
@Root(name = "menuItem", strict = false)
public class MenuItem {
	@Attribute(required = false)
	private String name;
	@Attribute(required = false)
	private String screen;
	@Attribute(required = false)
	private String params;
	@Element(required = false)
	private IconImage icon;
	@Element(required = false)
	private Image image;
	@Element(required = false)
	private Menu menu;

	public String getName() {
		return name;
	}

	public String getScreen() {
		return screen;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public IconImage getIcon() {
		return icon;
	}

	public Image getImage() {
		return image;
	}

	public Menu getMenu() {
		return menu;
	}
}
