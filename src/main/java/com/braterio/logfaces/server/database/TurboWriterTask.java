package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.access.AccessFilter;

import java.io.PipedOutputStream;
import java.io.Writer;

import org.hibernate.ScrollableResults;

/**
 * The stream writer of a HibernateEventCursor: its scroll runs in a session that keeps the
 * entities it reads, so each one is evicted once written.
 */
class TurboWriterTask extends TurboWriter {

    private final HibernateEventCursor cursor;

    TurboWriterTask(HibernateEventCursor cursor, PipedOutputStream out) {
        super(out);
        this.cursor = cursor;
    }

    @Override
    QueryParams params() {
        return cursor.params;
    }

    @Override
    ScrollableResults open() {
        cursor.executeQuery();
        return cursor.results;
    }

    @Override
    AccessFilter filter() {
        return cursor.filter;
    }

    @Override
    void evict(Object entity) {
        cursor.session.evict(entity);
    }

    @Override
    void close(Writer writer) {
        cursor.closeCursor(writer);
    }

    @Override
    String name() {
        return cursor.getName();
    }
}
