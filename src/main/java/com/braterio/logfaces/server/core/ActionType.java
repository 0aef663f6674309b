/*
 * Kinds of action an Action reports through getType.
 */
package com.braterio.logfaces.server.core;

public enum ActionType {
	alert, email, slack, webhook, plugin
}
