/*
 * Holds one logging event as a mutable value object, built from a log4j LoggingEvent in the
 * constructor and turned back into one by toLoggingEvent. The constructor moves the "application"
 * and "hostname" properties into domainName and hostName and removes them from the property map.
 * toLoggingEvent writes both back as properties, so a round trip restores both keys. Exception
 * text travels as one string whose stack lines are joined with the platform line separator, and it
 * is split on that same separator on the way back. The string setters map null to "", so the
 * getters and clone always see non-null string fields.
 */
package com.braterio.logfaces.server.vo;

import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.log4j.LfsLevels;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class LoggingEventVO implements LogEvent {
    private Object id;
    private long loggerTimeStamp;
    private long sequenceNumber;
    /**
     * Set to true by setThrowableInfo when the trimmed text has more than one character;
     * getExceptionClass returns null while it is false.
     */
    private boolean thrown;

    /**
     * Integer form of the log4j level taken from Level.toInt; toLoggingEvent turns it back into a
     * level through LfsLevels.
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

    private Map<String, String> properties = new HashMap<>();

    // bean default constructor
    public LoggingEventVO() {
    }

    /**
     * Domain and host must be read from the map before the two removals at the end; read
     * afterwards, both would come out as "".
     */
    public LoggingEventVO(LoggingEvent event) {
        properties = event.getProperties();
        if (properties == null) {
            properties = new HashMap<>();
        }
        // A fresh HashMap means the removals below and any later setProperty calls act on this
        // object's own map.
        properties = new HashMap<>(properties);
        this.loggerTimeStamp = event.getTimeStamp();
        this.sequenceNumber = event.getSequenceNumber();
        // Expects the event to carry a level, because toInt is called on it directly.
        this.loggerLevel = event.getLevel().toInt();
        this.setDomainName(properties.get("application"));
        this.setHostName(properties.get("hostname"));
        this.setThrowableInfo(getThrowableString(event));
        this.setLoggerName(event.getLoggerName());
        this.setMessage(event.getRenderedMessage());
        this.setThreadName(event.getThreadName());
        this.setNdc(event.getNDC());
        // Without location information the four location fields keep their default "".
        LocationInfo loc = event.getLocationInformation();
        if (loc != null) {
            this.setLocLineNumber(loc.getLineNumber());
            this.setLocFileName(loc.getFileName());
            this.setLocClassName(loc.getClassName());
            this.setLocMethodName(loc.getMethodName());
        }

        // remove internal properties
        properties.remove("application");
        properties.remove("hostname");

    }

    /**
     * Joins the throwable's string lines with the platform line separator and trims the result,
     * which drops the trailing separator. It returns null when there is no throwable or the joined
     * text has at most one character, and setThrowableInfo then stores "" with thrown set to
     * false.
     */
    private String getThrowableString(LoggingEvent event) {
        String ret = null;
        String separator = System.getProperty("line.separator");
        if (event.getThrowableInformation() != null) {
            StringBuilder buf = new StringBuilder();
            String[] temp = event.getThrowableStrRep();
            for (String line : temp) {
                buf.append(line).append(separator);
            }
            if (buf.length() > 1) {
                return buf.toString().trim();
            }
        }
        return ret;
    }

    /**
     * Reverses getThrowableString by splitting on the same separator, so "E: x", a separator and
     * "\tat A.b" become two lines. Text of at most one character clears the event's throwable.
     */
    private void setThrowableString(LoggingEvent event) {
        if (throwableInfo != null && throwableInfo.length() > 1) {
            String separator = System.getProperty("line.separator");
            String[] temp = throwableInfo.split(separator);
            event.setThrowableInformation(new ThrowableInformation(temp));
        } else {
            event.setThrowableInformation(null);
        }
    }

    /**
     * 转换LogEventVO对应到实际LoggingEvent对象
     */
    public LoggingEvent toLoggingEvent() {
        // The message is set both raw and rendered, because only the rendered text was kept on the
        // way in.
        LoggingEvent event = new LoggingEvent();
        event.setTimeStamp(loggerTimeStamp);
        event.setSequenceNumber(sequenceNumber);
        event.setLevel(LfsLevels.toLevel(loggerLevel));
        event.setNDC(ndc);
        event.setThreadName(threadName);
        event.setLoggerName(loggerName);
        event.setMessage(message);
        event.setRenderedMessage(message);

        setThrowableString(event);

        // preserve current properties
        event.setProperty("hostname", getHostName());
        event.setProperty("application", getDomainName());
        for (String key : properties.keySet()) {
            event.setProperty(key, properties.get(key));
        }
        // Location is rebuilt from the four stored strings, which are "" when the source event had
        // none.
        event.setLocationInformation(new LocationInfo(locFileName, locClassName, locMethodName, locLineNumber));
        return event;
    }

    @Override
    public LoggingEventVO clone() {
        // The copy gets fresh strings and its own property map, so edits to one map leave the
        // other alone; id is copied as the same reference.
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
        other.properties = new HashMap<>(this.properties);

        other.thrown = this.thrown;

        other.throwableInfo = new String((this.throwableInfo != null) ? this.throwableInfo : "");

        return other;
    }

    @Override
    public String getLoggerName() {
        return loggerName;
    }

    public void setLoggerName(String name) {
        if (name != null) {
            loggerName = name;
        } else {
            loggerName = "";
        }
    }

    /**
     * Returns the part after the last '$' when that '$' is not the final character, otherwise the
     * part after the last '.'. For example, "a.b.Outer$Inner" gives "Inner", "a.b.Outer$" gives
     * "Outer$" and "a.b.Foo" gives "Foo".
     */
    public String getLoggerNameShort() {
        if (loggerName == null) {
            return null;
        }

        // If we have a nested/inner class (best guess) then we return
        // the inner class name only
        int index = loggerName.lastIndexOf('$');
        if ((index != -1) && (index < (loggerName.length() - 1))) {
            return loggerName.substring(index + 1);
        }

        // The Logger isn't a nested class so we should strip off the package
        // and simply return the class name
        index = loggerName.lastIndexOf('.');
        if (index != -1) {
            return loggerName.substring(index + 1);
        }

        // No package part, the whole name is the class name
        return loggerName;
    }

    /**
     * Drops the last dot-separated part, so "a.b.Foo" gives "a.b"; a name with no dot, such as
     * "root", comes back whole.
     */
    public String getLoggerNamePackage() {
        if (loggerName == null) {
            return null;
        }

        // Strip off the last name part to get the package or root name
        int index = loggerName.lastIndexOf('.');
        if (index == -1) {
            return loggerName;
        }

        return loggerName.substring(0, index);
    }

    @Override
    public int getLoggerLevel() {
        return loggerLevel;
    }

    public void setLoggerLevel(int level) {
        this.loggerLevel = level;
    }

    public String getLocClassName() {
        return locClassName;
    }

    public void setLocClassName(String locClassName) {
        if (locClassName != null) {
            this.locClassName = locClassName;
        } else {
            this.locClassName = "";
        }
    }

    public String getLocFileName() {
        return locFileName;
    }

    public void setLocFileName(String locFileName) {
        if (locFileName != null) {
            this.locFileName = locFileName;
        } else {
            this.locFileName = "";
        }
    }

    public String getLocLineNumber() {
        return locLineNumber;
    }

    public void setLocLineNumber(String locLineNumber) {
        if (locLineNumber != null) {
            this.locLineNumber = locLineNumber;
        } else {
            this.locLineNumber = "";
        }
    }

    public String getLocMethodName() {
        return locMethodName;
    }

    public void setLocMethodName(String locMethodName) {
        if (locMethodName != null) {
            this.locMethodName = locMethodName;
        } else {
            this.locMethodName = "";
        }
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        if (message != null) {
            this.message = message;
        } else {
            this.message = "";
        }
    }

    public String getNdc() {
        return ndc;
    }

    public void setNdc(String ndc) {
        if (ndc != null) {
            this.ndc = ndc;
        } else {
            this.ndc = "";
        }
    }

    public String getLocationInformation() {
        // Builds a LocationInfo from the stored parts and returns its full-info string;
        // makeLocationInformation returns the object itself instead.
        LocationInfo info = new LocationInfo(locFileName, locClassName, locMethodName, locLineNumber);
        return info.getFullInfo();
    }


    @Override
    public Map<String, String> getProperties() {
        // Returns the live map, so a caller's edits change this event and what toLoggingEvent
        // copies out.
        return properties;
    }

    public void setProperty(String name, String value) {
        // A null name or value is dropped without notice, so nothing added through this method
        // puts a null key or value in the map.
        if ((name != null) && (value != null)) {
            properties.put(name, value);
        }
    }

    public String getProperty(String name) {
        return (name != null) ? properties.get(name) : null;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        if (threadName != null) {
            this.threadName = threadName;
        } else {
            this.threadName = "";
        }
    }

    public String getThrowableInfo() {
        return throwableInfo;
    }

    public void setThrowableInfo(String info) {
        // Null stores "" and clears thrown. Any other text is stored as given and sets thrown only
        // when its trimmed length is more than one; otherwise thrown keeps its previous value.
        if (info == null) {
            this.thrown = false;
            this.throwableInfo = "";
        } else {
            this.throwableInfo = info;
            // throwable info 包含0到多个eol，判断包含>1个字符
            if (info.trim().length() > 1) {
                this.thrown = true;
            }
        }
    }

    @Override
    public long getLoggerTimeStamp() {
        return loggerTimeStamp;
    }

    public void setLoggerTimeStamp(long timeStamp) {
        this.loggerTimeStamp = timeStamp;
    }

    @Override
    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        if (domainName != null) {
            this.domainName = domainName;
        } else {
            this.domainName = "";
        }
    }

    @Override
    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        if (hostName != null) {
            this.hostName = hostName;
        } else {
            this.hostName = "";
        }
    }

    public boolean isThrown() {
        return thrown;
    }

    public void setThrown(boolean thrown) {
        this.thrown = thrown;
    }

    /**
     * 取得异常类名 <br>
     * throwableInfo的第一行通常包含异常类信息
     */
    public String getExceptionClass() {
        // Returns null unless thrown is set and some text is present.
        if (!isThrown() || (throwableInfo == null) || (throwableInfo.length() == 0)) {
            return null;
        }
        // If the first line ends before the first colon, the whole first line is the class:
        // "java.lang.NullPointerException\n\tat A.b(A.java:5)" gives
        // "java.lang.NullPointerException". Otherwise the text before the first colon is used, so
        // "java.io.IOException: closed" gives "java.io.IOException". With no colon at all, split
        // returns the whole text.
        int eolIndex = throwableInfo.indexOf('\n');
        if ((eolIndex > 0) && (eolIndex < throwableInfo.indexOf(':'))) {
            return throwableInfo.substring(0, eolIndex);
        }
        String[] ret = throwableInfo.split(":");
        return ret.length > 0 ? ret[0] : null;
    }

    public LocationInfo makeLocationInformation() {
        return new LocationInfo(locFileName, locClassName, locMethodName, locLineNumber);
    }

    @Override
    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

}
