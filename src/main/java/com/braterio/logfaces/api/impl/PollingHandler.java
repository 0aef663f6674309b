/*
 * Holds a public NotifierTask reference; its finalize override does nothing.
 */
package com.braterio.logfaces.api.impl;

public class PollingHandler {

	public NotifierTask m_NotifierTask;

	public void finalize() throws Throwable {

	}
}
