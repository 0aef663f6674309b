/*
 * Query session handed out by DatabaseManager2.createSessionFor. It runs map-based queries, pages
 * and exports results, counts them, lists fields and columns, and reports top values and summaries
 * under an optional access filter.
 */
package com.braterio.logfaces.server.database;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import com.braterio.logfaces.server.access.Authorization;

public interface EventDataSource {
    
    String getName();

    List query(Map query);
    
    List queryPage(Map query, int from, int size);
    
    InputStream export(Map query) throws IOException;
    
    int count();
    
    List getFieldNames();
    
    List getColumnNames();
    
    List getTopValues(int stat);
    
    List getSummary();
    
    Object getValue2(Object doc, String column);

    void reset();

    void setAccessFilter(Authorization access);

    boolean isEmpty();

}
