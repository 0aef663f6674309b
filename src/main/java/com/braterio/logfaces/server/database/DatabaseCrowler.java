/*
 * Declares a paged query cursor; callers in this code use queryBegin for the first page, then
 * queryNext until it returns null, and call queryEnd in finally.
 */
package com.braterio.logfaces.server.database;

import java.util.List;
import java.util.Map;

public interface DatabaseCrowler {

    public List queryBegin(Map queryParams, int pageSize, int direction) throws Exception;

    public int queryCount() throws Exception;

    public List queryNext() throws Exception;

    public List queryPrev() throws Exception;

    public List queryFirst(int pageNumber) throws Exception;

    public List queryLast() throws Exception;

    public void queryEnd();

}
