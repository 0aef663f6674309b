package com.braterio.logfaces.client.dialogs;

/**
 * What a connection form calls back on the window that holds it: connect with the details
 * entered, or give up.
 */
public interface ConnectionAdapter {

	void activate();

	void cancel();
}
