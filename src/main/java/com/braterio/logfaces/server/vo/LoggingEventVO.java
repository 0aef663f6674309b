/*
 * Holds one log event as flat fields, built from a log4j 1 LoggingEvent, from a log4j2 LogEvent,
 * or field by field through setters as JsonEventParser does. toLoggingEvent turns it back into a
 * log4j2 event for layouts. The string setters store "" for null, and both converting constructors
 * fill strings through them or keep the "" initial values, so string getters return non-null text.
 * On the way in, the property keys application and hostname are moved into domainName and
 * hostName, and toLoggingEvent puts them back into the context data. In toLoggingEvent a missing
 * class or method name becomes "" because StackTraceElement rejects null for those, and an empty
 * or non-numeric line number becomes -1.
 */
package com.braterio.logfaces.server.vo;

import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.log4j.LfsLevel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.apache.logging.log4j.spi.MutableThreadContextStack;
import org.apache.logging.log4j.util.SortedArrayStringMap;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.joda.time.DateTime;

/**
 * This is the main LOGGING communication bean.
 */
public class LoggingEventVO implements LogEvent
{
    private static final long serialVersionUID = 1439016070020L;

    /**
     * Left null unless set; JsonEventParser stores the $oid text here, and clone copies the
     * reference.
     */
    private Object id;
    private long loggerTimeStamp;
    private long sequenceNumber;
    private boolean thrown;
    /**
     * Holds whatever int the source supplied: log4j 1 Level.toInt, LfsLevel intLevel for log4j2
     * events, or the number read from JSON; toLoggingEvent maps it back through
     * LfsLevel.toLog4jLevel.
     */
    private int loggerLevel;
    private String loggerName = "";
    private String hostName = "";
    private String domainName = "";
    private String locLineNumber = "";
    private String locFileName = "";
    private String locClassName = "";
    private String locMethodName = "";
    private String message = "";
    private String threadName = "";
    private String ndc = "";
    private String throwableInfo = "";
    /**
     * clone shares this map rather than copying it, so a property set on a clone also appears on
     * the original.
     */
    private Map<String, String> properties = new HashMap<String, String>();

    public LoggingEventVO()
    {

    }

    public LoggingEventVO(final LoggingEvent event)
    {
        // Copied into a new map so that removing application and hostname below does not change
        // the source event's properties.
        this.properties = new HashMap<String, String>(event.getProperties());
        this.loggerTimeStamp = event.getTimeStamp();
        this.loggerLevel = event.getLevel().toInt();
        // Read before the removal at the end; a missing key gives null, which the setters turn
        // into "".
        setDomainName(properties.get("application"));
        setHostName(properties.get("hostname"));
        // A null result, meaning no throwable, makes setThrowableInfo store "" and clear thrown.
        setThrowableInfo(getThrowableString(event));
        setLoggerName(event.getLoggerName());
        setMessage(event.getRenderedMessage());
        setThreadName(event.getThreadName());
        setNdc(event.getNDC());
        // Location may be absent, in which case the four location fields keep their "" defaults.
        LocationInfo loc = event.getLocationInformation();
        if (loc != null)
        {
            setLocLineNumber(loc.getLineNumber());
            setLocFileName(loc.getFileName());
            setLocClassName(loc.getClassName());
            setLocMethodName(loc.getMethodName());
        }
        properties.remove("application");
        properties.remove("hostname");
    }

    /**
     * Copies a log4j2 event the same way: context data becomes the properties, application and
     * hostname are taken out of them into domainName and hostName, and the source location fills
     * the location fields.
     */
    public LoggingEventVO(final org.apache.logging.log4j.core.LogEvent event)
    {
        // remove both reads and deletes application and hostname in one step, where the log4j 1
        // constructor reads first and removes at the end.
        this.properties = new HashMap<String, String>(event.getContextData().toMap());
        this.loggerTimeStamp = event.getTimeMillis();
        // The level is converted by name through LfsLevel rather than taken from log4j2's own
        // numeric level.
        this.loggerLevel = LfsLevel.toLevel(event.getLevel().name()).intLevel();
        setDomainName(properties.remove("application"));
        setHostName(properties.remove("hostname"));
        setLoggerName(event.getLoggerName());
        setMessage(event.getMessage() != null ? event.getMessage().getFormattedMessage() : null);
        setThreadName(event.getThreadName());
        // Only the top of the context stack is kept, as one ndc string.
        if (event.getContextStack() != null) setNdc(event.getContextStack().peek());
        if (event.getThrown() != null)
        {
            // The printed stack trace is trimmed; any text longer than one character then also
            // sets thrown through setThrowableInfo.
            StringWriter trace = new StringWriter();
            event.getThrown().printStackTrace(new PrintWriter(trace));
            setThrowableInfo(trace.toString().trim());
        }
        StackTraceElement source = event.getSource();
        if (source != null)
        {
            // The int line number is kept as text, so a negative one such as -1 is stored as "-1".
            setLocLineNumber(Integer.toString(source.getLineNumber()));
            setLocFileName(source.getFileName());
            setLocClassName(source.getClassName());
            setLocMethodName(source.getMethodName());
        }
    }

    /**
     * Joins the log4j 1 string form of the throwable with the platform line separator and trims
     * it; returns null when the event has no throwable information.
     */
    private String getThrowableString(LoggingEvent event)
    {
        String separator = System.getProperty("line.separator");
        if (event.getThrowableInformation() != null)
        {
            StringBuilder buf = new StringBuilder();
            for (String line : event.getThrowableStrRep())
            {
                buf.append(line);
                buf.append(separator);
            }
            // The length test rejects a one-character buffer, such as a single empty line joined
            // with a one-character separator, returning null instead of an empty string.
            if (buf.length() > 1) { return buf.toString().trim(); }
        }
        return null;
    }

    /**
     * The event as log4j2 layouts format it.
     */
    public org.apache.logging.log4j.core.LogEvent toLoggingEvent()
    {
        // hostname and application are put before the properties, so a property with either key
        // would replace them.
        Map<String, String> eventProperties = new HashMap<String, String>();
        eventProperties.put("hostname", getHostName());
        eventProperties.put("application", getDomainName());
        eventProperties.putAll(properties);

        // log4j2 events carry a Throwable, not its text: layouts print throwableInfo separately
        return Log4jLogEvent.newBuilder()
                .setLoggerName(loggerName)
                .setTimeMillis(loggerTimeStamp)
                .setLevel(LfsLevel.toLog4jLevel(loggerLevel))
                .setMessage(new SimpleMessage(message))
                .setThreadName(threadName)
                .setContextData(new SortedArrayStringMap(eventProperties))
                .setContextStack(new MutableThreadContextStack(StringUtils.isEmpty(ndc) ? new ArrayList<String>() : Arrays.asList(ndc)))
                .setSource(new StackTraceElement(StringUtils.defaultString(locClassName), StringUtils.defaultString(locMethodName),
                        locFileName, NumberUtils.toInt(locLineNumber, -1)))
                .build();
    }

    @Override
    public LoggingEventVO clone()
    {
        // Strings are copied one by one, properties is the same map for both objects, and a null
        // throwableInfo becomes "".
        LoggingEventVO other = new LoggingEventVO();

        other.id = this.id;
        other.loggerTimeStamp = this.loggerTimeStamp;
        other.sequenceNumber = this.sequenceNumber;
        other.loggerName = new String(this.loggerName);
        other.loggerLevel = this.loggerLevel;
        other.hostName = new String(this.hostName);
        other.domainName = new String(this.domainName);
        other.locLineNumber = new String(this.locLineNumber);
        other.locFileName = new String(this.locFileName);
        other.locClassName = new String(this.locClassName);
        other.locMethodName = new String(this.locMethodName);
        other.message = new String(this.message);
        other.threadName = new String(this.threadName);
        other.ndc = new String(this.ndc);
        other.properties = this.properties;
        other.thrown = this.thrown;
        other.throwableInfo = new String(throwableInfo != null ? this.throwableInfo : "");

        return other;
    }

    public String getLoggerName()
    {
        return this.loggerName;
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

    public String getLoggerNameShort()
    {
        if (loggerName == null) return null;
        // For "org.example.Foo" this returns "Foo"; a name with no dot is returned whole.
        int index = loggerName.lastIndexOf('.');
        if (index != -1)
        { return loggerName.substring(index + 1); }
        else
        { return loggerName; }
    }

    public String getLoggerNamePackage()
    {
        if (loggerName == null) return null;
        // For "org.example.Foo" this returns "org.example"; a name with no dot is returned whole,
        // not as an empty package.
        int index = loggerName.lastIndexOf('.');
        if (index == -1)
        { return loggerName; }
        else
        { return loggerName.substring(0, index); }
    }

    /**
     * @return the loggerLevel
     */
    public int getLoggerLevel()
    {
        return this.loggerLevel;
    }

    /**
     * @param level the loggerLevel to set
     */
    public void setLoggerLevel(int level)
    {
        this.loggerLevel = level;
    }

    /**
     * @return the locClassName
     */
    public String getLocClassName()
    {
        return this.locClassName;
    }

    /**
     * @param locClassName the locClassName to set
     */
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

    /**
     * @return the locFileName
     */
    public String getLocFileName()
    {
        return this.locFileName;
    }

    /**
     * @param locFileName the locFileName to set
     */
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

    /**
     * @return the locLineNumber
     */
    public String getLocLineNumber()
    {
        return this.locLineNumber;
    }

    /**
     * @param locLineNumber the locLineNumber to set
     */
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

    /**
     * @return the locMethodName
     */
    public String getLocMethodName()
    {
        return this.locMethodName;
    }

    /**
     * @param locMethodName the locMethodName to set
     */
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

    /**
     * @return the ndc
     */
    public String getNdc()
    {
        return this.ndc;
    }

    /**
     * @param ndc the ndc to set
     */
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

    public String getLocationInformation()
    {
        // log4j 1 LocationInfo builds its fullInfo text from the four parts passed here.
        LocationInfo info = new LocationInfo(locFileName, locClassName, locMethodName, locLineNumber);
        return info.fullInfo;
    }

    public StackTraceElement getStackTrace()
    {
        // A line number that is empty or not numeric gives 0 here, whereas toLoggingEvent uses -1
        // for the same input.
        int line = 0;
        try
        {
            line = Integer.parseInt(getLocLineNumber());
        }
        catch (NumberFormatException e)
        {
        }
        return new StackTraceElement(getLocClassName(), getLocMethodName(), getLocFileName(), line);
    }

    public Map<String, String> getProperties()
    {
        return properties;
    }

    public void setProperty(String key, String value)
    {
        // A null key or value is ignored, so this method never puts a null into the map.
        if (key != null && value != null)
        {
            properties.put(key, value);
        }
    }

    public String getProperty(String key)
    {
        if (key != null)
        {
            return properties.get(key);
        }

        return null;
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

    public void setThrowableInfo(String throwableInfo)
    {
        // Null clears both fields. Non-null text is stored as given, but only text longer than one
        // character after trimming sets thrown; shorter text such as "" leaves thrown as it was.
        if (throwableInfo == null)
        {
            this.thrown = false;
            this.throwableInfo = "";
        }
        else
        {
            this.throwableInfo = throwableInfo;
            if (throwableInfo.trim().length() > 1)
            {
                this.thrown = true;
            }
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

    public String getDomainName()
    {
        return this.domainName;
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
        return this.hostName;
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

    public String resolve(String input)
    {
        // input must not be null, since new String throws on it.
        String output = new String(input);

        // standard replacements
        output = StringUtils.replace(output, "${domainName}", getDomainName());
        output = StringUtils.replace(output, "${hostName}", getHostName());
        output = StringUtils.replace(output, "${loggerName}", getLoggerName());
        // Joda formats the timestamp in the default time zone with the pattern dd-MMM-YYYY
        // HH:mm:ss.
        output = StringUtils.replace(output, "${loggerTimeStamp}", new DateTime(loggerTimeStamp).toString("dd-MMM-YYYY HH:mm:ss"));
        output = StringUtils.replace(output, "${message}", getMessage());

        // properties replacements
        for (String name : properties.keySet())
        {
            // Properties are replaced after the standard names, so a property named message or
            // hostName never fills its placeholder, which is already gone. E.g.
            // "${hostName}/${user}" with hostName srv1 and property user=admin gives "srv1/admin".
            String var = String.format("${%s}", name);
            output = StringUtils.replace(output, var, properties.get(name));
        }

        return output;
    }

    @Override
    public Object getId()
    {
        return this.id;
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
     * Returns null unless thrown is set. Takes the text before the first newline when that newline
     * comes before the first colon; otherwise takes the text before the first colon. E.g.
     * "java.io.IOException: disk full\n\tat ..." has the colon first, so the result is
     * "java.io.IOException". With no colon at all the first line is returned.
     */
    public String getExceptionClass()
    {
        if (isThrown() && throwableInfo != null && throwableInfo.length() != 0)
        {
            // if log4j pattern is configured correctly or no pattern used, just read first line
            int eolIndex = throwableInfo.indexOf('\n');
            int colonIndex = throwableInfo.indexOf(':');
            // eolIndex > 0 also rules out a newline at position 0, which then falls to the colon
            // split.
            if (eolIndex > 0 && (colonIndex < 0 || eolIndex < colonIndex))
            {
                return throwableInfo.substring(0, eolIndex);
            }
            else
            {
                // if log4j is using default pattern, get first word, should be class name
                String[] ret = throwableInfo.split(":");
                // Text made only of colons, such as "::", splits into no elements, which is why
                // the length is checked and null returned.
                return ret.length > 0 ? ret[0] : null;
            }
        }
        else
        {
            return null;
        }
    }

    public LocationInfo makeLocationInformation()
    {
        // Same location as getLocationInformation, but returns the LocationInfo object instead of
        // its fullInfo text.
        return new LocationInfo(locFileName, locClassName, locMethodName, locLineNumber);
    }

    public void setId(Object id)
    {
        this.id = id;
    }
}
