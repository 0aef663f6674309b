package com.braterio.logfaces.server.ingest;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.core.EventFactory;
import com.braterio.logfaces.server.core.FragmentParser;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.JsonEventParser;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lighter, lenient version of JsonFragmentParser to be used in GELF context,
 * the only difference is that is uses JsonEventParser.parseGelf() instead of parseEvent()
 */

public class LenientJsonFragmentParser implements FragmentParser {

	private static JsonEventParser deserializer = new JsonEventParser();
	private static EventFactory dispatcher = EventFactory.getInstance();
	private static Logger log = LogManager.getLogger(LenientJsonFragmentParser.class);
	private static Logger malformedLog = LogManager.getLogger("MF");

	/**
	 * JSON input handler base method
	 *
	 * @param fragment input fragment
	 * @return list containing eventually parsed and enriched event
	 */
	@Override
	public List parse(String fragment) {
		List events = Lists.newArrayList();

		LoggingEventVO event = deserializer.parseGelf(fragment);
		if (event == null) {
			malformedLog.error(String.format("malformed JSON fragment:%n%s", fragment));
			log.warn("malformed JSON fragment detected, check '/log/malformed.log' for details");
			ErrorReporter.getInstance().report(ErrorCode.NET_EVENT_PARSE_FAILED);
			return events;
		}
		dispatcher.enrich(event);
		events.add(event);

		return events;
	}
}
