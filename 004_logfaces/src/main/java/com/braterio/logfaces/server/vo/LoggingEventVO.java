/*
 * Holds a log4j logging event as a flat serializable record and converts it back. The LoggingEvent
 * constructor copies the event's timestamp, sequence, level, properties, throwable text, NDC,
 * thread, message and location, and reads the application and hostname properties into domainName
 * and hostName. toLoggingEvent rebuilds an event from these fields and writes those two properties
 * back. Each string setter clips its input to the matching LEN_ limit, so values read back may be
 * shorter than those given. Neither conversion sets id; callers assign it.
 */
package com.braterio.logfaces.server.vo;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class LoggingEventVO implements Serializable {

	private static final long serialVersionUID = 0;

	private long id;
	private long loggerTimeStamp;
	private long sequenceNumber;
	private String loggerName;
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
	private Map properties;
	private String throwableInfo;
	private boolean thrown;

	/**
	 * These are the maximum lengths the setters enforce. They are public and not final, so
	 * changing one changes clipping for every instance from then on.
	 */
	public static int LEN_LOGGER      = 255;
	public static int LEN_HOST        = 48;
	public static int LEN_DOMAIN      = 48;
	public static int LEN_NDC         = 128;
	public static int LEN_MESSAGE     = 2048;
	public static int LEN_LOC_LINE    = 16;
	public static int LEN_LOC_FILE    = 48;
	public static int LEN_LOC_CLASS   = 128;
	public static int LEN_LOC_METHOD  = 64;
	public static int LEN_THREAD      = 128;
	public static int LEN_THROWABLE   = 4000;

	public LoggingEventVO() {
		super();
		loggerName = "";
	}

	public LoggingEventVO(LoggingEvent event) {
		super();
		loggerTimeStamp = event.getTimeStamp();
		sequenceNumber = event.getSequenceNumber();
		loggerLevel = event.getLevel().toInt();
		// The properties are copied into a TreeMap, so the record keeps its own key-sorted map
		// separate from the event's.
		properties = new TreeMap(event.getProperties());
		// This goes through the setter so the text is clipped and the thrown flag follows it.
		setThrowableInfo(getThrowableString(event));
		setDomainName((String) event.getProperty("application"));
		setHostName((String) event.getProperty("hostname"));
		setLoggerName(event.getLoggerName());
		setMessage(event.getRenderedMessage());
		setThreadName(event.getThreadName());
		setNdc(event.getNDC());
		LocationInfo loc = event.getLocationInformation();
		// Without location information the four location fields keep their defaults.
		if (loc != null) {
			setLocLineNumber(loc.getLineNumber());
			setLocFileName(loc.getFileName());
			setLocClassName(loc.getClassName());
			setLocMethodName(loc.getMethodName());
		}
	}

	/**
	 * Joins the event's throwable lines, each followed by a newline; for example, lines X and Y
	 * give "X\nY\n". Returns null when the event has no throwable or the joined text is at most
	 * one character long.
	 */
	private String getThrowableString(LoggingEvent event) {
		if (event.getThrowableInformation() != null) {
			String[] throwableStr = event.getThrowableStrRep();
			StringBuffer buff = new StringBuffer();
			int len = throwableStr.length;
			for (int i = 0; i < len; i++) {
				buff.append(throwableStr[i] + "\n");
			}
			if (buff.length() > 1) {
				return buff.toString();
			}
		}
		return null;
	}

	private void setThrowableString(LoggingEvent event) {
		if (throwableInfo != null) {
			// Splitting on newlines reverses getThrowableString, and the trailing newline yields
			// no empty last element. Text clipped at LEN_THROWABLE may end mid-line.
			String[] throwable = throwableInfo.split("\n");
			event.setThrowableInformation(new ThrowableInformation(throwable));
		} else {
			event.setThrowableInformation(null);
		}
	}

	/**
	 * Properties must be set before this call: the no-argument constructor leaves them null, and
	 * the Hashtable copy throws on a null map.
	 */
	public LoggingEvent toLoggingEvent() {

		LoggingEvent le = new LoggingEvent();

		le.setTimeStamp(loggerTimeStamp);
		le.setSequenceNumber(sequenceNumber);

		le.setLevel(Level.toLevel(loggerLevel));

		le.setNDC(ndc);
		le.setThreadName(threadName);
		le.setLoggerName(loggerName);
		le.setMessage(message);
		// The stored message is already rendered text, so it serves as both the raw and the
		// rendered message.
		le.setRenderedMessage(message);

		setThrowableString(le);

		Hashtable hashtable = new Hashtable(properties);
		// hostname and application are written after the copy, so they override any copied values.
		// The setters never store null in these fields, which matters because Hashtable rejects
		// null values.
		hashtable.put("hostname", getHostName());
		hashtable.put("application", getDomainName());
		le.setProperties(hashtable);

		// Location is rebuilt from the four stored strings even when the source event had none; in
		// that case they hold their defaults.
		le.setLocationInformation(new LocationInfo(locFileName, locClassName, locMethodName, locLineNumber));

		return le;
	}

	public String getLoggerName() {
		return loggerName;
	}

	public void setLoggerName(String loggerName) {
		if (loggerName != null) {
			// Input of LEN_LOGGER characters or more keeps only the first LEN_LOGGER, e.g. a
			// 300-character name becomes its first 255. The other clipping setters follow the same
			// pattern with their own limits.
			if (loggerName.length() >= LEN_LOGGER) {
				this.loggerName = loggerName.substring(0, LEN_LOGGER);
			} else {
				this.loggerName = loggerName;
			}
		} else {
			this.loggerName = "";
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
			if (locClassName.length() >= LEN_LOC_CLASS) {
				this.locClassName = locClassName.substring(0, LEN_LOC_CLASS);
			} else {
				this.locClassName = locClassName;
			}
		} else {
			this.locClassName = null;
		}
	}

	public String getLocFileName() {
		return locFileName;
	}

	public void setLocFileName(String locFileName) {
		if (locFileName != null) {
			if (locFileName.length() >= LEN_LOC_FILE) {
				this.locFileName = locFileName.substring(0, LEN_LOC_FILE);
			} else {
				this.locFileName = locFileName;
			}
		} else {
			this.locFileName = "";
		}
	}

	public String getLocLineNumber() {
		return locLineNumber;
	}

	public void setLocLineNumber(String locLineNumber) {
		if (locLineNumber != null) {
			if (locLineNumber.length() >= LEN_LOC_LINE) {
				this.locLineNumber = locLineNumber.substring(0, LEN_LOC_LINE);
			} else {
				this.locLineNumber = locLineNumber;
			}
		} else {
			this.locLineNumber = "";
		}
	}

	public String getLocMethodName() {
		return locMethodName;
	}

	public void setLocMethodName(String locMethodName) {
		if (locMethodName != null) {
			if (locMethodName.length() >= LEN_LOC_METHOD) {
				this.locMethodName = locMethodName.substring(0, LEN_LOC_METHOD);
			} else {
				this.locMethodName = locMethodName;
			}
		} else {
			this.locMethodName = "";
		}

	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		if (message != null) {
			if (message.length() >= LEN_MESSAGE) {
				this.message = message.substring(0, LEN_MESSAGE);
			} else {
				this.message = message;
			}
		} else {
			this.message = "";
		}

	}

	public String getNdc() {
		return ndc;
	}

	public void setNdc(String ndc) {
		if (ndc != null) {
			if (ndc.length() >= LEN_NDC) {
				this.ndc = ndc.substring(0, LEN_NDC);
			} else {
				this.ndc = ndc;
			}
		} else {
			this.ndc = "";
		}
	}

	public String getLocationInformation() {
		LocationInfo locationInfo = new LocationInfo(locFileName, locClassName, locMethodName, locLineNumber);
		return locationInfo.getFullInfo();
	}

	/**
	 * Returns null when no properties map is set or the key is null. A non-String value fails the
	 * cast.
	 */
	public String getProperty(String key) {
		if (properties != null && key != null) {
			return (String) properties.get(key);
		} else {
			return null;
		}
	}

	public Map getProperties() {
		return properties;
	}

	public void setProperties(Map properties) {
		this.properties = properties;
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
			if (threadName.length() >= LEN_THREAD) {
				this.threadName = threadName.substring(0, LEN_THREAD);
			} else {
				this.threadName = threadName;
			}
		} else {
			this.threadName = "";
		}
	}

	public String getThrowableInfo() {
		return throwableInfo;
	}

	/**
	 * A null argument clears both the text and the thrown flag. Otherwise the text is clipped to
	 * LEN_THROWABLE, and thrown is set only when the stored text is longer than one character;
	 * shorter text leaves the flag as it was.
	 */
	public void setThrowableInfo(String throwableInfo) {
		if (throwableInfo == null) {
			thrown = false;
			this.throwableInfo = throwableInfo;
			return;
		}
		if (throwableInfo.length() >= LEN_THROWABLE) {
			this.throwableInfo = throwableInfo.substring(0, LEN_THROWABLE);
		} else {
			this.throwableInfo = throwableInfo;
		}
		if (this.throwableInfo.length() > 1) {
			thrown = true;
		}
	}

	public long getLoggerTimeStamp() {
		return loggerTimeStamp;
	}

	public void setLoggerTimeStamp(long startTime) {
		this.loggerTimeStamp = startTime;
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
			if (domainName.length() >= LEN_DOMAIN) {
				this.domainName = domainName.substring(0, LEN_DOMAIN);
			} else {
				this.domainName = domainName;
			}
		} else {
			this.domainName = "";
		}
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		if (hostName != null) {
			if (hostName.length() >= LEN_HOST) {
				this.hostName = hostName.substring(0, LEN_HOST);
			} else {
				this.hostName = hostName;
			}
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
}
