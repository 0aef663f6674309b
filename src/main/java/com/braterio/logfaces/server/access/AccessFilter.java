package com.braterio.logfaces.server.access;

import com.google.cloud.bigquery.FieldValueList;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.util.Collection;
import java.util.List;

/**
 * The access of one user (or of everyone, when access is not restricted) to log data, under the
 * names the views, cursors and sessions check it with.
 */
public interface AccessFilter extends Authorization {

    @Override
    Collection<String> getAttributeNames();

    default boolean accepts(LogEvent event) {
        return isEventAllowed(event);
    }

    default boolean acceptsEvent(LogEvent event) {
        return isEventAllowed(event);
    }

    default boolean accepts(DBObject document) {
        return isDbObjectAllowed(document);
    }

    default boolean acceptsDocument(DBObject document) {
        return isDbObjectAllowed(document);
    }

    default boolean acceptsObject(DBObject document) {
        return isDbObjectAllowed(document);
    }

    default boolean acceptsRecord(DBObject document) {
        return isDbObjectAllowed(document);
    }

    default boolean acceptsRow(FieldValueList row) {
        return isFieldValuesAllowed(row);
    }

    default boolean accepts(RepositoryEntryVO entry) {
        return isEntryAllowed(entry);
    }

    /**
     * Removes the repository entries this access may not see.
     */
    default void apply(List entries) {
        filterEntries(entries);
    }

    /**
     * The event attributes the access rules look at, which a query must fetch for them.
     */
    default Collection<String> getColumns() {
        return getAttributeNames();
    }

    default Collection<String> getFilterAttributes() {
        return getAttributeNames();
    }

    default String getName() {
        return getUsername2();
    }

    default String getUser() {
        return getUsername2();
    }

    default String getUserName() {
        return getUsername2();
    }
}
