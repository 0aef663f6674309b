package com.braterio.logfaces.server.core;

/**
 * Maps a log event to a target model.
 */
public interface ObjectIdGenerator {

    /**
     * Maps the specified log event to the target.
     *
     * @param event the log event to map
     * @return the target object
     */
    public Object generateId(LogEvent event);

    /**
     * Maps an event given only as sequence number plus level, timestamp and message strings.
     */
    public Object generateEntryId(long sequence, String lvl, String ts, String msg);
}
