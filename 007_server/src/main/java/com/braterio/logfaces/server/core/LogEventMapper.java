package com.braterio.logfaces.server.core;

/**
 * Maps a log event to a target model.
 */
public interface LogEventMapper {

    /**
     * Maps the specified log event to the target.
     *
     * @param event the log event to map
     * @return the target object
     */
    public Object format(LogEvent event);

    /**
     * Maps an event given only as sequence number plus level, timestamp and message strings.
     */
    public Object formatRaw(long sequence, String lvl, String ts, String msg);
}
