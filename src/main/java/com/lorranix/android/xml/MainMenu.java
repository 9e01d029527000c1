package com.lorranix.android.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "mainMenu", strict = false)
public class MainMenu {
	@Element(required = false)
	private IconImage loginSplashImage;
	@Element(required = false)
	private Menu menu;

	public IconImage getLoginSplashImage() {
		return loginSplashImage;
	}

	public Menu getMenu() {
		return menu;
	}
}
