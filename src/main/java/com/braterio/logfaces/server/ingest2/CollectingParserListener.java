/*
 * Gathers parser callbacks in memory: every parsed event is appended to a list, each failed line
 * only raises a counter, and a parse failure keeps just the exception's message; start and end
 * notifications are ignored.
 */
package com.braterio.logfaces.server.ingest2;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.core.LogEvent;

import java.util.List;

/**
 * Collects parsed events, counts failed lines and keeps the failure message.
 */
public class CollectingParserListener implements ParserListener {

	private List events = Lists.newArrayList();

	private int failedLineCount;

	private String failureMessage;

	public CollectingParserListener() {
	}

	public void parsingStarted() {
	}

	public void lineParsed(LogEvent event) {
		events.add(event);
	}

	public void lineFailed(String line) {
		// The failed line's text is dropped; only the count is kept.
		failedLineCount += 1;
	}

	public void parsingEnded(long exitPos) {
	}

	public void parsingFailed(Throwable e, long exitPos) {
		failureMessage = e.getMessage();
	}

	public List getEvents() {
		return events;
	}

	public int getFailedLineCount() {
		return failedLineCount;
	}

	public String getFailureMessage() {
		return failureMessage;
	}
}
