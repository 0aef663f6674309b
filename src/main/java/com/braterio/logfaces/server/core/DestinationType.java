/*
 * Lists the kinds a Destination reports through getType.
 */
package com.braterio.logfaces.server.core;

public enum DestinationType {
	email,
	slack,
	webhook,
	plugin,
	alert,
}
