package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.ObjectIdGenerator;

import org.bson.types.ObjectId;

/**
 * Ignores the event contents: every call returns a newly generated ObjectId.
 */
public class DefaultIdGenerator implements ObjectIdGenerator
{
    @Override
    public Object generateId(LogEvent le)
    {
         return ObjectId.get();
    }
    
    @Override
    public Object generateEntryId(long ts, String logger, String thread, String message)
    {
        return ObjectId.get();
    }
}
