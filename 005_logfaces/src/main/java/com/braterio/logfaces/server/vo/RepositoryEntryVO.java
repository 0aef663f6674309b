/*
 * Identifies a logging source by application (domain), host and logger name, and can be built from
 * a log4j LoggingEvent or from a LoggingEventVO. Equality and hashing use only these three fields,
 * with host compared case-insensitively, so id plays no part in either. An entry whose domain is
 * the EXCEPTION_ENTRY marker holds an exception name in the logger field instead of a logger name.
 */
package com.braterio.logfaces.server.vo;

import java.io.Serializable;
import java.util.Locale;

import org.apache.log4j.spi.LoggingEvent;

public class RepositoryEntryVO implements Serializable
{
   private static final long serialVersionUID = 0;
   /**
    * Any entry whose domain equals this text counts as an exception entry in isException.
    */
   public static final String EXCEPTION_ENTRY = "_LFS_EXCEPTION_";

   private long id = 0;
   private String domainName = "";
   private String loggerName = "";
   private String hostName = "";


   /**
    * Stores the argument as given, without the null-to-empty conversion the setters apply.
    */
   public RepositoryEntryVO(String exception)
   {
      super();
      domainName = EXCEPTION_ENTRY;
      loggerName = exception;
   }

   public RepositoryEntryVO()
   {
      super();
   }

   /**
    * Reads the same "application" and "hostname" property keys that LoggingEventVO uses.
    */
   public RepositoryEntryVO(LoggingEvent event)
   {
      super();
      setDomainName((String) event.getProperty("application"));
      setHostName((String) event.getProperty("hostname"));
      setLoggerName(event.getLoggerName());
   }

   public RepositoryEntryVO(LoggingEventVO event)
   {
      super();
      setDomainName(event.getDomainName());
      setHostName(event.getHostName());
      setLoggerName(event.getLoggerName());
   }

   public boolean isException()
   {
      return EXCEPTION_ENTRY.equals(domainName);
   }

   /**
    * @see java.lang.Object#equals(java.lang.Object)
    */
   public boolean equals(Object other)
   {
      if (other instanceof RepositoryEntryVO)
      {
         RepositoryEntryVO entry = (RepositoryEntryVO) other;
         // Domain and logger must match exactly, while host ignores case, so "Web01" matches
         // "web01". Each field is read directly on the other entry.
         if (entry.domainName.equals(domainName)
                  && entry.hostName.equalsIgnoreCase(hostName)
                  && entry.loggerName.equals(loggerName))
         {
            return true;
         }
      }

      return false;
   }

   /**
    * @see java.lang.Object#hashCode()
    */
   public int hashCode()
   {
      // host name is compared ignoring case in equals
      StringBuilder buf = new StringBuilder();
      buf.append(domainName).append('@').append(
               hostName.toLowerCase(Locale.ROOT)).append('@').append(loggerName);
      return buf.toString().hashCode();
   }


   /**
    * Copies only the three names, so the copy's id is 0.
    */
   public RepositoryEntryVO clone()
   {
      RepositoryEntryVO entry = new RepositoryEntryVO();
      entry.domainName = domainName;
      entry.hostName = hostName;
      entry.loggerName = loggerName;

      return entry;
   }


   /**
    * Same layout as the hash key, but the host keeps its original case.
    */
   public String toString()
   {
      StringBuilder buf = new StringBuilder();
      buf.append(domainName).append('@').append(hostName).append('@').append(
               loggerName);
      return buf.toString();
   }


   public String getDomainName()
   {
      return domainName;
   }


   public void setDomainName(String domainName)
   {
      if (domainName != null)
      {
         this.domainName = domainName;
      }
      else
      {
         this.domainName = "";
      }
   }


   public String getLoggerName()
   {
      return loggerName;
   }


   public void setLoggerName(String loggerName)
   {
      if (loggerName != null)
      {
         this.loggerName = loggerName;
      }
      else
      {
         this.loggerName = "";
      }
   }


   public String getHostName()
   {
      return hostName;
   }


   public void setHostName(String hostName)
   {
      if (hostName != null)
      {
         this.hostName = hostName;
      }
      else
      {
         this.hostName = "";
      }
   }


   public long getId()
   {
      return id;
   }


   public void setId(long id)
   {
      this.id = id;
   }

}
