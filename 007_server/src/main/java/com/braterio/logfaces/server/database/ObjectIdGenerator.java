package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventMapper;

import org.bson.types.ObjectId;

/**
 * Ignores the event contents: every call returns a newly generated ObjectId.
 */
public class ObjectIdGenerator implements LogEventMapper
{
    @Override
    public Object format(LogEvent le)
    {
         return ObjectId.get();
    }
    
    @Override
    public Object formatRaw(long ts, String logger, String thread, String message)
    {
        return ObjectId.get();
    }
}
