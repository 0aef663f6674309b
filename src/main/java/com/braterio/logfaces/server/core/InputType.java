package com.braterio.logfaces.server.core;

public enum InputType {
	log4j, syslog, dropzone, servlet;

	/**
	 * A null name means log4j; otherwise the lower-cased name must match a constant, so "SYSLOG"
	 * gives syslog and an unknown name throws IllegalArgumentException.
	 */
	public static InputType parse(String name) {
		if(name == null) {
			return log4j;
		} else {
			return valueOf(name.toLowerCase());
		}
	}
	
	public boolean isLog4j() {
		return equals(log4j);
	}

	public boolean isSyslog() {
		return equals(syslog);
	}

	public boolean isDropzone() {
		return equals(dropzone);
	}

	public boolean isServlet() {
		return equals(servlet);
	}
}
