package com.braterio.logfaces.server.access;

import com.google.cloud.bigquery.FieldValueList;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.util.Collection;
import java.util.List;

import org.springframework.security.core.Authentication;

/**
 * This interface should be implemented in order to make application protected
 * from accessing unauthorized data.
 */
public interface Authorization {
    /** 
     * Rechecks internal structures.
     */
    void refresh();

    /**
     * Returns true if access is full (unrestricted).
     */
    boolean isUnrestricted();

    /**
     * Validates given log event.
     */
    boolean isEventAllowed(LogEvent ev);

    /**
     * Validates given database object.
     */
    boolean isDbObjectAllowed(DBObject dbo);

    /**
     * Validates given BigQuery field value list.
     */
    boolean isFieldValuesAllowed(FieldValueList fvl);

    /**
     * Validates given repository entry.
     */
    boolean isEntryAllowed(RepositoryEntryVO entry);

    /**
     * Removes not-allowed entries from given collection.
     */
    void filterEntries(List entries);

    /**
     * Returns authentication instance which is used for validation.
     */
    Authentication getAuthentication();

    /**
     * Returns list of allowed attributes.
     */
    Collection getAttributeNames();

    /**
     * Returns associated user name.
     */
    String getUsername2();

    /**
     * Returns associated user password.
     */
    String getPassword2();
}
