/*
 * Holds one column's settings as plain mutable fields: the constructor and setters store values as
 * given, with no checks, so width may be any int and the name may be null.
 */
package com.braterio.logfaces.client.model;

/**
 * Name, width and visibility of one column of a log table.
 */
public class LogHeaderInfoVO {

	private String name;
	private int width;
	private boolean visible;

	public LogHeaderInfoVO(String name, int width, boolean visible) {
		this.name = name;
		this.width = width;
		this.visible = visible;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
