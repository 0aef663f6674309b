package com.braterio.logfaces.server.admin.models;

import org.apache.commons.lang3.StringUtils;

/**
 * One tab of the admin menu, or the header naming the page shown. A tab links to its page
 * ("/securityTab" for security).
 */
public class MenuItem {

	private PageType page;
	private boolean active;
	private boolean header;

	public MenuItem(PageType page, boolean active) {
		this.page = page;
		this.active = active;
	}

	/**
	 * The header of the given page.
	 */
	public MenuItem(PageType page) {
		this.page = page;
		this.active = true;
		this.header = true;
	}

	public PageType getPage() {
		return page;
	}

	public String getName() {
		return page.name();
	}

	public String getTitle() {
		return page == PageType.none ? "Home" : StringUtils.capitalize(page.name());
	}

	public String getUrl() {
		return page == PageType.none ? "home" : page.name() + "Tab";
	}

	public boolean isActive() {
		return active;
	}

	public boolean isHeader() {
		return header;
	}
}
