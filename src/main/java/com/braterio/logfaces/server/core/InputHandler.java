package com.braterio.logfaces.server.core;

import java.io.InputStream;

/**
 * Reads events of one wire format from a stream and hands each to the sink until the stream ends.
 */
public interface InputHandler {

	void parse(InputStream in, EventSink sink);
}
