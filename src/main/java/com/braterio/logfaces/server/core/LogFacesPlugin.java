/*
 * Contract for a named plugin that handles event lists and validates, both given a context map.
 */
package com.braterio.logfaces.server.core;

import java.util.List;
import java.util.Map;

public interface LogFacesPlugin {
	public String getName();

	public List<String> getArgs();

	public Object handleEvents(List events, Map ctx);

	public Object validate(Map ctx);
}
