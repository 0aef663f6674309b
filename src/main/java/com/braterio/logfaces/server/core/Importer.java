/*
 * Contract for reading an input stream and attributing it to a LogEventSource.
 */
package com.braterio.logfaces.server.core;

import java.io.InputStream;

public interface Importer {
	public void importStream(InputStream in, LogEventSource src);
}
