/*
 * Declares what a repository of seen domain, host and logger names offers: start, stop and
 * recovery calls, name lists, a stream filtered by an access filter, event submission and
 * clearing.
 */
package com.braterio.logfaces.server.perspective;

import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.core.LogEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface RepositoryService {

   void start();

   void stop();

   void restart();

   void startRecovery();

   void finishRecovery(boolean success);

   List getRepositoryData();

   InputStream openStream(AccessFilter filter) throws IOException;

   List getDomainNames();

   List getHostNames();

   List getLoggerNames();

   List getExceptionLoggerNames();

   void submitEvent(LogEvent event);

   void clearRepository(boolean commitClear);

}
