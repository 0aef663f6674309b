/*
 * Registers LogProcessor listeners and dispatches log events; implementations decide how delivery
 * happens.
 */
package com.braterio.logfaces.server.core;

public interface LogEventSource {

    void addListener(LogProcessor listener);

    void removeListener(LogProcessor listener);

    void dispatch(LogEvent e);

}
