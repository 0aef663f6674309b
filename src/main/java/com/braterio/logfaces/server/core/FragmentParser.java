package com.braterio.logfaces.server.core;

import java.util.List;

/**
 * Turns one delimited fragment of text into the events it holds (none when it is malformed).
 */
public interface FragmentParser {

	List parse(String fragment);
}
