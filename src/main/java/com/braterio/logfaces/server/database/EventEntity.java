/*
 * Flattens a LoggingEventVO into a storable record with fixed fields and converts it back.
 * fromEvent copies the value object's fields and ten properties into the entity, the caller then
 * assigns an id with setId, and toEvent rebuilds a new value object from the stored fields. Both
 * conversions look up property keys through MdcMapping by index 0 to 9, so that index order ties
 * mdcN to one key. The getters and setters read and write each stored field directly, with no
 * checks.
 */
package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.conf.MdcMapping;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.Serializable;

/**
 * Stored form of one log event. Every string field starts as "", so anything fromEvent does not
 * copy stays empty rather than null.
 */
public class EventEntity implements Serializable 
{
 	/**
 	 * Not set by fromEvent, so the caller assigns it before storing; toEvent passes it through to
 	 * the value object.
 	 */
 	private Object id;
	
	/**
	 * Stays 0 until fromEvent or the setter fills it; toEvent passes the value through unchanged.
	 */
	private long loggerTimeStamp;

	/**
	 * Copied as is in both directions, so an event's sequence number survives a round trip
	 * exactly.
	 */
	private long sequenceNumber;

	private String loggerName="";
	
	/**
	 * Kept as the same int the value object holds; neither conversion maps or checks the level.
	 */
	private int loggerLevel;

	private String hostName="";

	private String domainName="";

	/**
	 * Held as text rather than a number, so whatever string the event carries is stored and
	 * returned without parsing.
	 */
	private String locLineNumber="";

	private String locFileName="";

	private String locClassName="";

	private String locMethodName="";

	private String message="";

	private String threadName="";

	private String ndc="";

	private String throwableInfo="";

	/**
	 * Set independently of throwableInfo; neither conversion derives one from the other, so thrown
	 * can be true with empty info or the reverse.
	 */
	private boolean thrown;
	
	/**
	 * mdc1 to mdc10 hold the ten configured properties in key order: mdcN is stored under
	 * MdcMapping.getName(N-1), so mdc1 is key 0 and mdc10 is key 9.
	 */
	private String mdc1="";

	private String mdc2="";

	private String mdc3="";

	private String mdc4="";

	private String mdc5="";

	private String mdc6="";

	private String mdc7="";

	private String mdc8="";
        
        private String mdc9="";

	private String mdc10="";
        
       
        /**
         * Builds a LoggingEventVO from the stored fields. The mdc-to-key mapping here must stay
         * the exact mirror of fromEvent, or properties come back under the wrong key after a round
         * trip.
         */
        public LogEvent toEvent()
        {
            // A fresh value object is built on every call, so two calls on one entity give two
            // distinct objects.
            LoggingEventVO vo = new LoggingEventVO();
            
            // Null when setId was never called, for example on an entity straight from fromEvent.
            vo.setId(this.id);
            vo.setDomainName(this.domainName);
            vo.setHostName(this.hostName);
            vo.setLocClassName(this.locClassName);
            vo.setLocFileName(this.locFileName);
            vo.setLocLineNumber(this.locLineNumber);
            vo.setLocMethodName(this.locMethodName);
            vo.setLoggerLevel(this.loggerLevel);
            vo.setLoggerName(this.loggerName);
            vo.setLoggerTimeStamp(this.loggerTimeStamp);
            vo.setMessage(this.message);
            vo.setNdc(this.ndc);
            vo.setSequenceNumber(this.sequenceNumber);
            vo.setThreadName(this.threadName);
            vo.setThrowableInfo(this.throwableInfo);
            vo.setThrown(this.thrown);
            // mdc1 goes back under key 0, matching fromEvent.
            vo.setProperty(MdcMapping.getName(0), this.mdc1);
            // Each later slot follows the same rule, mdcN under key N-1; for example, mdc2 uses
            // key 1 and mdc10 uses key 9.
            vo.setProperty(MdcMapping.getName(1), this.mdc2);
            vo.setProperty(MdcMapping.getName(2), this.mdc3);
            vo.setProperty(MdcMapping.getName(3), this.mdc4);
            vo.setProperty(MdcMapping.getName(4), this.mdc5);
            vo.setProperty(MdcMapping.getName(5), this.mdc6);
            vo.setProperty(MdcMapping.getName(6), this.mdc7);
            vo.setProperty(MdcMapping.getName(7), this.mdc8);
            vo.setProperty(MdcMapping.getName(8), this.mdc9);
            vo.setProperty(MdcMapping.getName(9), this.mdc10);
            
            // Declared as LogEvent, so a caller needs a cast to reach setters specific to
            // LoggingEventVO.
            return vo;
        }
        
        /**
         * Only a LoggingEventVO is copied. Any other LogEvent gives an entity with all defaults
         * (empty strings, zero numbers, thrown false). The id is never copied here.
         */
        public static EventEntity fromEvent(LogEvent event)
        {
            // The new entity starts with the empty-string and zero defaults, which is what a
            // non-matching event gets back unchanged.
            EventEntity ee = new EventEntity();
            
            // instanceof is false for null, so a null event also yields an all-default entity
            // instead of an exception.
            if(event instanceof LoggingEventVO)
            {
                LoggingEventVO vo = (LoggingEventVO)event;
                
                // Getter results replace the "" defaults as returned, so a getter that yields null
                // leaves a null field.
                ee.domainName=vo.getDomainName();
                ee.hostName=vo.getHostName();
                ee.locClassName=vo.getLocClassName();
                ee.locFileName=vo.getLocFileName();
                ee.locLineNumber=vo.getLocLineNumber();
                ee.locMethodName=vo.getLocMethodName();
                ee.loggerLevel=vo.getLoggerLevel();
                ee.loggerName=vo.getLoggerName();
                ee.loggerTimeStamp=vo.getLoggerTimeStamp();
                ee.message=vo.getMessage();
                ee.ndc=vo.getNdc();
                // Carried over so toEvent can restore the same sequence number later.
                ee.sequenceNumber=vo.getSequenceNumber();
                ee.threadName=vo.getThreadName();
                ee.throwableInfo=vo.getThrowableInfo();
                // Copied separately from throwableInfo above, matching how toEvent sets the two
                // independently.
                ee.thrown=vo.isThrown();
                // Property key 0 goes to mdc1; the order must match toEvent.
                ee.mdc1=vo.getProperty(MdcMapping.getName(0));
                // Same pattern as above: key 1 fills mdc2, and so on, up to key 9 filling mdc10.
                ee.mdc2=vo.getProperty(MdcMapping.getName(1));
                ee.mdc3=vo.getProperty(MdcMapping.getName(2));
                ee.mdc4=vo.getProperty(MdcMapping.getName(3));
                ee.mdc5=vo.getProperty(MdcMapping.getName(4));
                ee.mdc6=vo.getProperty(MdcMapping.getName(5));
                ee.mdc7=vo.getProperty(MdcMapping.getName(6));
                ee.mdc8=vo.getProperty(MdcMapping.getName(7));
                ee.mdc9=vo.getProperty(MdcMapping.getName(8));
                ee.mdc10=vo.getProperty(MdcMapping.getName(9));
            }
            
            // The id is still null here, so the caller must call setId before storing if it needs
            // an id.
            return ee;
        }

    public Object getId() {
        return id;
    }

    /**
     * Takes any Object; toEvent hands exactly this reference on to the value object.
     */
    public void setId(Object id) {
        this.id = id;
    }

    public long getLoggerTimeStamp() {
        return loggerTimeStamp;
    }

    public void setLoggerTimeStamp(long loggerTimeStamp) {
        this.loggerTimeStamp = loggerTimeStamp;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getLoggerName() {
        return loggerName;
    }

    /**
     * Accepts null, and nothing restores the empty default, so a null set here reaches toEvent as
     * null.
     */
    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    public int getLoggerLevel() {
        return loggerLevel;
    }

    public void setLoggerLevel(int loggerLevel) {
        this.loggerLevel = loggerLevel;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getLocLineNumber() {
        return locLineNumber;
    }

    public void setLocLineNumber(String locLineNumber) {
        this.locLineNumber = locLineNumber;
    }

    public String getLocFileName() {
        return locFileName;
    }

    public void setLocFileName(String locFileName) {
        this.locFileName = locFileName;
    }

    public String getLocClassName() {
        return locClassName;
    }

    public void setLocClassName(String locClassName) {
        this.locClassName = locClassName;
    }

    public String getLocMethodName() {
        return locMethodName;
    }

    public void setLocMethodName(String locMethodName) {
        this.locMethodName = locMethodName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public String getNdc() {
        return ndc;
    }

    public void setNdc(String ndc) {
        this.ndc = ndc;
    }

    public String getThrowableInfo() {
        return throwableInfo;
    }

    public void setThrowableInfo(String throwableInfo) {
        this.throwableInfo = throwableInfo;
    }

    public boolean isThrown() {
        return thrown;
    }

    public void setThrown(boolean thrown) {
        this.thrown = thrown;
    }

    public String getMdc1() {
        return mdc1;
    }

    /**
     * Writing mdcN directly changes what toEvent later stores under key N-1; here that is key 0.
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

    public String getMdc6() {
        return mdc6;
    }

    public void setMdc6(String mdc6) {
        this.mdc6 = mdc6;
    }

    public String getMdc7() {
        return mdc7;
    }

    public void setMdc7(String mdc7) {
        this.mdc7 = mdc7;
    }

    public String getMdc8() {
        return mdc8;
    }

    public void setMdc8(String mdc8) {
        this.mdc8 = mdc8;
    }

    public String getMdc9() {
        return mdc9;
    }

    public void setMdc9(String mdc9) {
        this.mdc9 = mdc9;
    }

    public String getMdc10() {
        return mdc10;
    }

    /**
     * The last slot, key 9. fromEvent reads only indexes 0 to 9, so a property under any other key
     * is not kept by this entity.
     */
    public void setMdc10(String mdc10) {
        this.mdc10 = mdc10;
    }        
}
