/*
 * Parse-run callbacks: start, each parsed event or unparsable line, then the end or failure with
 * an exit position.
 */
package com.braterio.logfaces.server.ingest2;

import com.braterio.logfaces.server.core.LogEvent;

public interface ParserListener {

	void parsingStarted();

	void lineParsed(LogEvent parsed);

	void lineFailed(String errorLine);

	void parsingEnded(long exitPos);

	void parsingFailed(Throwable e, long exitPos);

}
