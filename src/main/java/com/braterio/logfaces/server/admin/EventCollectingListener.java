/*
 * Adapts parser callbacks into one shared list: parsed events go in as LogEvent objects, while
 * failed lines and parse errors go in as strings, so readers of the list must handle both kinds.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.ingest2.ParserListener;

import java.util.List;

/**
 * Collects parsed log events and parsing failure messages.
 */
class EventCollectingListener implements ParserListener
    {
    final List events;
    final JsonController controller;

    EventCollectingListener( JsonController controller, List events )
        {
        this.controller = controller;
        this.events = events;
        }

    @Override
    public void parsingStarted()
        {
        }

    @Override
    public void lineParsed( LogEvent event )
        {
        events.add( event );
        }

    @Override
    public void lineFailed( String line )
        {
        // A failed line is stored as a prefixed string rather than dropped, keeping its place in
        // the sequence.
        events.add( "FAILED PARSING LINE - " + line );
        }

    @Override
    public void parsingEnded( long time )
        {
        }

    @Override
    public void parsingFailed( Throwable error, long time )
        {
        // Throwable.getMessage may be null, so a null entry can end up in the list.
        events.add( error.getMessage() );
        }
    }
