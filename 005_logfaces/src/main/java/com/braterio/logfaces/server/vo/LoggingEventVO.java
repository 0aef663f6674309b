/*
 * Holds one log4j logging event as a serializable value object with flat fields, and converts in
 * both directions. The LoggingEvent constructor copies timestamp, level, rendered message,
 * location, NDC and throwable text out of an event, and toLoggingEvent builds a new LoggingEvent
 * from those fields. The string setters turn null into an empty string, so the text fields other
 * than throwableInfo and the mdc slots stay non-null when set through them. MdcMap.resolve is
 * called at the end of both conversions, and getProperties falls back to the mdc slots when no
 * property map was copied from an event.
 */
package com.braterio.logfaces.server.vo;

import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.log4j.LfsLevels;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class LoggingEventVO implements Serializable
{

   private static final long serialVersionUID = 0;
   /**
    * Used both to join throwable lines in getThrowableString and to split them again in
    * setThrowableString, so the two conversions must agree on it.
    */
   private static final String LINE_SEPARATOR =
            System.getProperty("line.separator");

   // ID
   private long id;

   // x timeStamp
   private long loggerTimeStamp;

   /**
    * Copied from the event and written back unchanged by toLoggingEvent.
    */
   private long sequenceNumber;

   // x logger
   private String loggerName;

   // x level
   private int loggerLevel;

   // x hostname
   private String hostName;

   // x application
   private String domainName;

   // x locationInfo
   private String locLineNumber;

   // x locationInfo
   private String locFileName;

   // x locationInfo
   private String locClassName;

   // x locationInfo
   private String locMethodName;

   // x message
   private String message;

   // x thread
   private String threadName;

   private String ndc;

   // x throwable
   private String throwableInfo;

   // x throwable
   private boolean thrown;

   // MDC - configurable
   private String mdc1;
   private String mdc2;
   private String mdc3;
   private String mdc4;
   private String mdc5;
   // Map with custom (not pre-defined) properties.
   private Map<String, String> properties;

   /**
    * Text fields start as empty strings; throwableInfo, the mdc slots and properties start as
    * null, and thrown starts as false.
    */
   public LoggingEventVO()
   {
      super();
      loggerName = "";
      hostName = "";
      domainName = "";
      locLineNumber = "";
      locFileName = "";
      locClassName = "";
      locMethodName = "";
      message = "";
      threadName = "";
      ndc = "";
   }

   public LoggingEventVO(LoggingEvent event)
   {
      // Runs the no-arg constructor first, so any field the event leaves unset keeps its
      // empty-string default.
      this();
      loggerTimeStamp = event.getTimeStamp();
      sequenceNumber = event.getSequenceNumber();

      // logger level
      loggerLevel = event.getLevel().toInt();

      // exception
      setThrowableInfo(getThrowableString(event));

      // event properties (application, hostname)
      setDomainName((String) event.getProperty("application"));
      // The "application" and "hostname" property keys must match the ones toLoggingEvent writes
      // back, so a round trip keeps them.
      setHostName((String) event.getProperty("hostname"));

      // logger name
      setLoggerName(event.getLoggerName());

      // message
      setMessage(event.getRenderedMessage());

      // thread
      setThreadName(event.getThreadName());

      // NDC
      setNdc(event.getNDC());

      // locationInfo
      LocationInfo loc = event.getLocationInformation();
      // Without location info the four loc fields stay "", and toLoggingEvent then builds a
      // LocationInfo from empty strings.
      if (loc != null)
      {
         setLocLineNumber(loc.getLineNumber());
         setLocFileName(loc.getFileName());
         setLocClassName(loc.getClassName());
         setLocMethodName(loc.getMethodName());
      }

      // Keeps the map the event returns; a non-null map here makes getProperties ignore the mdc
      // slots.
      properties = event.getProperties();

      // Runs last, after every other field of this object has been set from the event.
      MdcMap.resolve(this, event);

   }

   /**
    * Returns null when the event has no throwable. Otherwise it joins each line of the event's
    * string form, followed by a separator, and trims the result. For example, the lines
    * "java.io.IOException: x" and "\tat A.b(A.java:1)" become those two lines joined by one
    * separator, with the trailing separator removed.
    */
   private String getThrowableString(LoggingEvent event)
   {
      String ret = null;

      if (event.getThrowableInformation() != null)
      {
         StringBuilder buf = new StringBuilder();
         String[] str = event.getThrowableStrRep();
         for (String line : str)
         {
            buf.append(line).append(LINE_SEPARATOR);
         }

         // A buffer of length 0 or 1 yields null rather than an empty string.
         if (buf.length() > 1)
         {
            ret = buf.toString().trim();
         }
      }

      return ret;
   }

   /**
    * Text that is null or at most one character clears the event's throwable. Longer text is split
    * back into lines on the same separator.
    */
   private void setThrowableString(LoggingEvent event)
   {
      if ((throwableInfo == null) || throwableInfo.length() <= 1)
      {
         event.setThrowableInformation(null);
      }
      else
      {
         String[] temp = throwableInfo.split(LINE_SEPARATOR);
         event.setThrowableInformation(new ThrowableInformation(temp));
      }
   }

   /**
    * Builds a new event on each call. The level goes through LfsLevels.toLevel, and the message is
    * set as both the raw and the rendered message.
    */
   public LoggingEvent toLoggingEvent()
   {
      LoggingEvent event = new LoggingEvent();

      event.setTimeStamp(loggerTimeStamp);
      event.setSequenceNumber(sequenceNumber);
      event.setLevel(LfsLevels.toLevel(loggerLevel));
      event.setNDC(ndc);
      event.setThreadName(threadName);
      event.setLoggerName(loggerName);
      event.setMessage(message);
      event.setRenderedMessage(message);
      // Reads throwableInfo, not the thrown flag, to decide whether the event gets a throwable.
      setThrowableString(event);

      event.setProperty("hostname", getHostName());
      event.setProperty("application", getDomainName());
      // Runs after the hostname and application properties have been set on the new event.
      MdcMap.resolve(event, this);

      event.setLocationInformation(new LocationInfo(locFileName, // fileName
               locClassName, // className
               locMethodName, // methodName
               locLineNumber)); // lineNumber

      return event;
   }

   /**
    * Relies on the text fields being non-null, which the constructors and string setters keep.
    * throwableInfo is guarded because it may be null.
    */
   public LoggingEventVO clone()
   {
      LoggingEventVO event = new LoggingEventVO();

      event.id = id;
      event.loggerTimeStamp = loggerTimeStamp;
      event.sequenceNumber = sequenceNumber;
      event.loggerName = new String(loggerName);
      event.loggerLevel = loggerLevel;
      event.hostName = new String(hostName);
      event.domainName = new String(domainName);
      event.locLineNumber = new String(locLineNumber);
      event.locFileName = new String(locFileName);
      event.locClassName = new String(locClassName);
      event.locMethodName = new String(locMethodName);
      event.message = new String(message);
      event.threadName = new String(threadName);
      event.ndc = new String(ndc);
      event.mdc1 = mdc1;
      event.mdc2 = mdc2;
      event.mdc3 = mdc3;
      event.mdc4 = mdc4;
      event.mdc5 = mdc5;
      // The properties map is shared by reference, so a change made to it through one object shows
      // in the other.
      event.properties = properties;
      if (throwableInfo != null)
      {
         event.throwableInfo = new String(throwableInfo);
      }
      event.thrown = thrown;

      return event;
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


   /**
    * Cuts after the last '$' if there is one, otherwise after the last '.'. For example,
    * "com.a.Outer$Inner" gives "Inner", "com.a.Outer" gives "Outer", and a name with neither
    * character is returned whole.
    */
   public String getLoggerNameShort()
   {
      if (loggerName == null)
      {
         return null;
      }

      int index = loggerName.lastIndexOf('$');
      if (index != -1)
      {
         return loggerName.substring(index + 1);
      }

      index = loggerName.lastIndexOf('.');
      if (index != -1)
      {
         return loggerName.substring(index + 1);
      }

      return loggerName;
   }

   /**
    * Cuts before the last '.'. For example, "com.a.Outer" gives "com.a" and "com.a.Outer$Inner"
    * also gives "com.a". A name without a dot is returned whole.
    */
   public String getLoggerNamePackage()
   {
      if (loggerName == null)
      {
         return null;
      }

      int index = loggerName.lastIndexOf('.');
      if (index == -1)
      {
         return loggerName;
      }
      else
      {
         return loggerName.substring(0, index);
      }

   }

   public int getLoggerLevel()
   {
      return loggerLevel;
   }

   public void setLoggerLevel(int loggerLevel)
   {
      this.loggerLevel = loggerLevel;
   }

   public String getLocClassName()
   {
      return locClassName;
   }

   public void setLocClassName(String locClassName)
   {
      if (locClassName != null)
      {
         this.locClassName = locClassName;
      }
      else
      {
         this.locClassName = "";
      }
   }

   public String getLocFileName()
   {
      return locFileName;
   }

   public void setLocFileName(String locFileName)
   {
      if (locFileName != null)
      {
         this.locFileName = locFileName;
      }
      else
      {
         this.locFileName = "";
      }
   }

   public String getLocLineNumber()
   {
      return locLineNumber;
   }

   public void setLocLineNumber(String locLineNumber)
   {
      if (locLineNumber != null)
      {
         this.locLineNumber = locLineNumber;
      }
      else
      {
         this.locLineNumber = "";
      }
   }

   public String getLocMethodName()
   {
      return locMethodName;
   }

   public void setLocMethodName(String locMethodName)
   {
      if (locMethodName != null)
      {
         this.locMethodName = locMethodName;
      }
      else
      {
         this.locMethodName = "";
      }
   }

   public String getMessage()
   {
      return message;
   }

   public void setMessage(String message)
   {
      if (message != null)
      {
         this.message = message;
      }
      else
      {
         this.message = "";
      }
   }

   public String getNdc()
   {
      return ndc;
   }

   public void setNdc(String ndc)
   {
      if (ndc != null)
      {
         this.ndc = ndc;
      }
      else
      {
         this.ndc = "";
      }
      
   }

   /**
    * Formats the four location fields through log4j's LocationInfo and returns its full-info
    * string.
    */
   public String getLocationInformation()
   {
      LocationInfo info =
               new LocationInfo(locFileName, locClassName, locMethodName,
                        locLineNumber);
      return info.getFullInfo();
   }

   /**
    * Always returns a new HashMap, so callers can change it without touching this object. If
    * properties is null, it holds "mdc1" to "mdc5" for the slots that are non-null.
    */
   public Map<String, String> getProperties()
   {
      Map<String, String> ret = new HashMap<String, String>();
      if (properties != null)
      {
         ret.putAll(properties);
      }
      else
      {
         if (mdc1 != null)
         {
            ret.put("mdc1", mdc1);
         }

         if (mdc2 != null)
         {
            ret.put("mdc2", mdc2);
         }

         if (mdc3 != null)
         {
            ret.put("mdc3", mdc3);
         }

         if (mdc4 != null)
         {
            ret.put("mdc4", mdc4);
         }

         if (mdc5 != null)
         {
            ret.put("mdc5", mdc5);
         }
      }

      return ret;
   }

   public long getSequenceNumber()
   {
      return sequenceNumber;
   }

   public void setSequenceNumber(long sequenceNumber)
   {
      this.sequenceNumber = sequenceNumber;
   }

   public String getThreadName()
   {
      return threadName;
   }

   public void setThreadName(String threadName)
   {
      if (threadName != null)
      {
         this.threadName = threadName;
      }
      else
      {
         this.threadName = "";
      }
      
   }

   public String getThrowableInfo()
   {
      return throwableInfo;
   }

   /**
    * Null clears the flag. Non-null text sets thrown only when its trimmed length is above 1;
    * shorter text leaves thrown at its previous value.
    */
   public void setThrowableInfo(String throwable)
   {
      if (throwable == null)
      {
         thrown = false;
         throwableInfo = throwable;
         return;
      }

      throwableInfo = throwable;
      if (throwableInfo.trim().length() > 1)
      {
         thrown = true;
      }
   }

   public long getLoggerTimeStamp()
   {
      return loggerTimeStamp;
   }

   public void setLoggerTimeStamp(long loggerTimeStamp)
   {
      this.loggerTimeStamp = loggerTimeStamp;
   }

   public long getId()
   {
      return id;
   }

   public void setId(long id)
   {
      this.id = id;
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

   public boolean isThrown()
   {
      return thrown;
   }

   public void setThrown(boolean thrown)
   {
      this.thrown = thrown;
   }

   /**
    * Returns the text before the first line break when that break comes before any colon.
    * Otherwise it returns the text before the first colon. For example, "java.io.IOException: disk
    * full..." gives "java.io.IOException", and "java.lang.NullPointerException\n\tat ..." gives
    * "java.lang.NullPointerException".
    */
   public String getExceptionClass()
   {
      if ((!isThrown()) || (throwableInfo == null) || throwableInfo.length() == 0)
      {
         return null;
      }
      
      int eolIndex = throwableInfo.indexOf('\n');
      int colonIndex = throwableInfo.indexOf(':');
      // eolIndex > 0 excludes a break at position 0, which would give an empty name.
      if (eolIndex > 0 && (colonIndex < 0 || eolIndex < colonIndex))
         return throwableInfo.substring(0, eolIndex);
      
      // split drops trailing empty strings, so text made only of colons gives an empty array and
      // the method returns null.
      String[] ret = throwableInfo.split(":");
      return (ret.length > 0 ? ret[0] : null);
   }

   /**
    * Returns a new LocationInfo on each call, built from the same four fields as
    * getLocationInformation.
    */
   public LocationInfo makeLocationInformation()
   {
      LocationInfo info =
               new LocationInfo(locFileName, locClassName, locMethodName,
                        locLineNumber);
      return info;
   }

   /**
    * Indexes are zero-based: 0 maps to mdc1 and 4 maps to mdc5. Any other index returns null.
    */
   public String getMdc(int i)
   {
      switch (i)
      {
         case 0:
            return getMdc1();

         case 1:
            return getMdc2();

         case 2:
            return getMdc3();

         case 3:
            return getMdc4();

         case 4:
            return getMdc5();

         default:
            return null;
      }
   }

   /**
    * Same zero-based mapping as getMdc. An index outside 0 to 4 is ignored without error.
    */
   public void setMdc(int i, String value)
   {
      switch (i)
      {
         case 0:
            setMdc1(value);
            break;

         case 1:
            setMdc2(value);
            break;

         case 2:
            setMdc3(value);
            break;

         case 3:
            setMdc4(value);
            break;

         case 4:
            setMdc5(value);
            break;
      }
   }

   public String getMdc1()
   {
      return mdc1;
   }

   public void setMdc1(String mdc1)
   {
      this.mdc1 = mdc1;
   }

   public String getMdc2()
   {
      return mdc2;
   }

   public void setMdc2(String mdc2)
   {
      this.mdc2 = mdc2;
   }

   public String getMdc3()
   {
      return mdc3;
   }

   public void setMdc3(String mdc3)
   {
      this.mdc3 = mdc3;
   }

   public String getMdc4()
   {
      return mdc4;
   }

   public void setMdc4(String mdc4)
   {
      this.mdc4 = mdc4;
   }

   public String getMdc5()
   {
      return mdc5;
   }

   public void setMdc5(String mdc5)
   {
      this.mdc5 = mdc5;
   }
}
