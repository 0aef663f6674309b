/*
 * Kinds of table column; Column fills cells only for level and mdc.
 */
package com.braterio.logfaces.client.model.data;

public enum ColumnType {
     level, tags, date, time, host, domain, component
    , logger, thread, location, thrown, message, ndc, mdc
}
