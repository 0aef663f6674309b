/*
 * Turns a log4j LoggingEvent into a Serializable object that holds only strings and primitives,
 * and turns it back. The event constructor copies the timestamp, sequence number, level as an int,
 * rendered message, thread, NDC, location, and the "application" and "hostname" properties. It
 * flattens the throwable into one string, joined with the platform line separator. toLoggingEvent
 * reverses this: it splits the throwable on the same separator and maps the slots mdc1 to mdc5 to
 * property keys taken from the caller's map. The string setters turn null into "", so only
 * throwableInfo and the mdc slots can hold null.
 */
package com.braterio.logfaces.server.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * <p>Value object for the <code>org.apache.log4j.spi.LoggingEvent</code> class.</p>
 * <p>
 * This class provides a serializable subset of the event data.
 * </p>
 */
public class LoggingEventVO implements Serializable {
    private static final long serialVersionUID = 0L;

    /**
     * Used both to join the throwable lines in getThrowableString and to split them in
     * setThrowableString, in each case with the separator of the JVM running that code.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private long id;
    private long loggerTimeStamp;
    private long sequenceNumber;
    private String loggerName = "";

    /**
     * Holds the int from Level.toInt(). toLoggingEvent turns it back with Level.toLevel(int),
     * which maps unknown values to DEBUG.
     */
    private int loggerLevel;

    private String hostName = "";
    private String domainName = "";
    private String locLineNumber = "";
    private String locFileName = "";
    private String locClassName = "";
    private String locMethodName = "";
    private String message = "";
    private String threadName = "";
    private String ndc = "";
    /**
     * Null when the event had no throwable, otherwise the trimmed, multi-line string
     * representation.
     */
    private String throwableInfo;
    /**
     * Set true by setThrowableInfo only when the trimmed text is longer than one character.
     * setThrown can set it independently of throwableInfo.
     */
    private boolean thrown;

    /**
     * Generic value slots: the event constructor never fills them, so they come only from setters.
     * Their property keys are supplied per call through the dataFields map of toLoggingEvent.
     */
    private String mdc1;
    private String mdc2;
    private String mdc3;
    private String mdc4;
    private String mdc5;

    /**
     * Leaves the numbers at zero, the strings at "", and throwableInfo and the mdc slots at null.
     */
    public LoggingEventVO() {
    }

    /**
     * The event must carry a level, because getLevel() is dereferenced directly. The "application"
     * and "hostname" properties must be Strings or absent, because they are cast.
     */
    public LoggingEventVO(LoggingEvent event) {
        loggerTimeStamp = event.getTimeStamp();
        sequenceNumber = event.getSequenceNumber();
        loggerLevel = event.getLevel().toInt();

        setThrowableInfo(getThrowableString(event));

        setDomainName((String) event.getProperty("application"));
        setHostName((String) event.getProperty("hostname"));

        setLoggerName(event.getLoggerName());
        setMessage(event.getRenderedMessage());
        setThreadName(event.getThreadName());
        setNdc(event.getNDC());
        // Without location information the four loc fields stay "".
        LocationInfo locationInformation = event.getLocationInformation();
        if (locationInformation != null) {
            setLocLineNumber(locationInformation.getLineNumber());
            setLocFileName(locationInformation.getFileName());
            setLocClassName(locationInformation.getClassName());
            setLocMethodName(locationInformation.getMethodName());
        }
    }

    /**
     * Appends each line of getThrowableStrRep() followed by the separator, then trims. For
     * example, lines "E: boom" and "\tat A.b(A.java:3)" become "E: boom\n\tat A.b(A.java:3)" on a
     * Unix JVM. Trimming also strips leading whitespace from the first line.
     */
    private String getThrowableString(LoggingEvent event) {
        if (event.getThrowableInformation() != null) {
            StringBuilder sb = new StringBuilder();
            String[] strRep = event.getThrowableStrRep();
            for (String aStrRep : strRep) {
                sb.append(aStrRep).append(LINE_SEPARATOR);
            }
            // An empty representation array leaves the builder at length 0, and the method returns
            // null instead of "".
            if (sb.length() > 1) {
                return sb.toString().trim();
            }
        }
        return null;
    }

    private void setThrowableString(LoggingEvent event) {
        // A throwable string of one character or less is treated as no throwable at all, matching
        // the threshold used by getThrowableString.
        if (throwableInfo != null && throwableInfo.length() > 1) {
            // String.split treats the separator as a regular expression and drops trailing empty
            // lines.
            String[] strs = throwableInfo.split(LINE_SEPARATOR);
            event.setThrowableInformation(new ThrowableInformation(strs));
        } else {
            event.setThrowableInformation(null);
        }
    }

    /**
     * <p>
     * Converts this value object into an <code>org.apache.log4j.spi.LoggingEvent</code> instance.
     * </p>
     *
     * @param dataFields maps the mdc field names to the property keys used in the event, may be <code>null</code>
     * @return The created logging event.
     */
    public LoggingEvent toLoggingEvent(Map dataFields) {
        LoggingEvent result = new LoggingEvent();
        result.setTimeStamp(loggerTimeStamp);
        result.setSequenceNumber(sequenceNumber);
        result.setLevel(Level.toLevel(loggerLevel));
        result.setNDC(ndc);
        result.setThreadName(threadName);
        result.setLoggerName(loggerName);
        result.setMessage(message);
        // The message is stored as both the message and the rendered message, so rendering yields
        // the stored text unchanged.
        result.setRenderedMessage(message);
        setThrowableString(result);

        // Hashtable rejects null keys and values. hostname and application are never null because
        // their setters replace null with "". Each non-null mdc slot, however, needs an entry in
        // dataFields, or its key is null.
        Hashtable properties = new Hashtable();
        properties.put("hostname", getHostName());
        properties.put("application", getDomainName());

        if (dataFields != null) {
            if (mdc1 != null) properties.put(dataFields.get("mdc1"), mdc1);
            if (mdc2 != null) properties.put(dataFields.get("mdc2"), mdc2);
            if (mdc3 != null) properties.put(dataFields.get("mdc3"), mdc3);
            if (mdc4 != null) properties.put(dataFields.get("mdc4"), mdc4);
            if (mdc5 != null) properties.put(dataFields.get("mdc5"), mdc5);
        }

        result.setProperties(properties);

        // Absent location parts are passed as "", not null.
        LocationInfo location = new LocationInfo(locFileName, locClassName, locMethodName, locLineNumber);
        result.setLocationInformation(location);
        return result;
    }

    @Override
    public LoggingEventVO clone() {
        LoggingEventVO result = new LoggingEventVO();
        result.id = id;
        result.loggerTimeStamp = loggerTimeStamp;
        result.sequenceNumber = sequenceNumber;
        result.loggerName = new String(loggerName);
        result.loggerLevel = loggerLevel;

        result.hostName = new String(hostName);
        result.domainName = new String(domainName);
        result.locLineNumber = new String(locLineNumber);
        result.locFileName = new String(locFileName);
        result.locClassName = new String(locClassName);
        result.locMethodName = new String(locMethodName);
        result.message = new String(message);
        result.threadName = new String(threadName);
        result.ndc = new String(ndc);

        result.mdc1 = mdc1;
        result.mdc2 = mdc2;
        result.mdc3 = mdc3;
        result.mdc4 = mdc4;
        result.mdc5 = mdc5;

        if (throwableInfo != null) {
            result.throwableInfo = new String(throwableInfo);
        }

        result.thrown = thrown;
        return result;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public void setLoggerName(String loggerName) {
        if (loggerName != null) {
            this.loggerName = loggerName;
        } else {
            this.loggerName = "";
        }
    }

    /**
     * Returns the part after the last '$', else the part after the last '.', else the whole name.
     * For example, "com.a.Outer$Inner" gives "Inner", "com.a.Foo" gives "Foo" and "root" gives
     * "root".
     */
    public String getLoggerNameShort() {
        if (loggerName == null) {
            return null;
        } else {
            int p = loggerName.lastIndexOf('$');
            if (p != -1) {
                return loggerName.substring(p + 1);
            } else {
                p = loggerName.lastIndexOf('.');
                if (p != -1) {
                    return loggerName.substring(p + 1);
                } else {
                    return loggerName;
                }
            }
        }
    }

    /**
     * Only '.' is considered, so "com.a.Outer$Inner" gives "com.a". A name without a dot is
     * returned whole.
     */
    public String getLoggerNamePackage() {
        if (loggerName == null) {
            return null;
        } else {
            int p = loggerName.lastIndexOf('.');
            if (p == -1) {
                return loggerName;
            } else {
                return loggerName.substring(0, p);
            }
        }
    }


    public int getLoggerLevel() {
        return loggerLevel;
    }

    public void setLoggerLevel(int loggerLevel) {
        this.loggerLevel = loggerLevel;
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

    /**
     * Builds a new LocationInfo from the stored strings on each call and returns log4j's formatted
     * full-info text.
     */
    public String getLocationInformation() {
        return new LocationInfo(locFileName, locClassName, locMethodName, locLineNumber).getFullInfo();
    }

    /**
     * <p>
     * Returns the full mapped diagnostic context.
     * </p>
     *
     * @return A map instance containing the mapped diagnostic context.
     */
    public Map getProperties() {
        // Returns a fresh map keyed by the slot names "mdc1" to "mdc5", not by the mapped property
        // keys. Null slots are left out, so an empty map means no slot is set.
        Map result = new HashMap();
        if (mdc1 != null) result.put("mdc1", mdc1);
        if (mdc2 != null) result.put("mdc2", mdc2);
        if (mdc3 != null) result.put("mdc3", mdc3);
        if (mdc4 != null) result.put("mdc4", mdc4);
        if (mdc5 != null) result.put("mdc5", mdc5);
        return result;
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

    /**
     * Null clears thrown. A non-null value is always stored, but it sets thrown only when longer
     * than one character after trimming. For example, " x " trims to "x" (length 1) and leaves
     * thrown at its previous value.
     */
    public void setThrowableInfo(String throwableInfo) {
        if (throwableInfo == null) {
            thrown = false;
            this.throwableInfo = throwableInfo;
        } else {
            this.throwableInfo = throwableInfo;
            if (throwableInfo.trim().length() > 1) {
                thrown = true;
            }
        }
    }

    public long getLoggerTimeStamp() {
        return loggerTimeStamp;
    }

    public void setLoggerTimeStamp(long loggerTimeStamp) {
        this.loggerTimeStamp = loggerTimeStamp;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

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
     * Returns a new LocationInfo on every call, built from the stored strings.
     */
    public LocationInfo makeLocationInformation() {
        return new LocationInfo(locFileName, locClassName, locMethodName, locLineNumber);
    }

    /**
     * Keys are matched exactly and case-sensitively. A null result means either an unknown key or
     * an unset slot.
     */
    public String getMdcValue(String key) {
        if ("mdc1".equals(key)) {
            return getMdc1();
        } else if ("mdc2".equals(key)) {
            return getMdc2();
        } else if ("mdc3".equals(key)) {
            return getMdc3();
        } else if ("mdc4".equals(key)) {
            return getMdc4();
        } else if ("mdc5".equals(key)) {
            return getMdc5();
        }
        return null;
    }

    public String getMdc1() {
        return mdc1;
    }

    /**
     * Unlike the string setters above, the mdc setters store null as given, and toLoggingEvent and
     * getProperties then leave that slot out.
     */
    public void setMdc1(String mdc1) {
        this.mdc1 = mdc1;
    }

    public String getMdc2() {
        return mdc2;
    }

    public void setMdc2(String mdc2) {
        this.mdc2 = mdc2;
    }

    public String getMdc3() {
        return mdc3;
    }

    public void setMdc3(String mdc3) {
        this.mdc3 = mdc3;
    }

    public String getMdc4() {
        return mdc4;
    }

    public void setMdc4(String mdc4) {
        this.mdc4 = mdc4;
    }

    public String getMdc5() {
        return mdc5;
    }

    public void setMdc5(String mdc5) {
        this.mdc5 = mdc5;
    }
}
