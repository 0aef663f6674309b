/*
 * Records a single error as an ErrorCode along with its creation time in epoch milliseconds. When
 * built from a Throwable it uses the EXCEPTION code and keeps the throwable's message.
 */
package com.braterio.logfaces.server.util;

import java.util.Date;

import com.braterio.logfaces.server.conf.ConfigKeys;

public class LastError
{
    private ErrorCode type;
    private String thrown;
    private long time;
    
    public LastError(final ErrorCode type)
    {
        this.type = type;
        this.time = System.currentTimeMillis();
    }
    
    public LastError(final Throwable e)
    {
        this.type = ErrorCode.EXCEPTION;
        this.thrown = e.getMessage();
        this.time = System.currentTimeMillis();
    }
    
    public ErrorCode getErrorType()
    {
        return type;
    }
    
    public int getCode()
    {
        return type.code;
    }
    
    /**
     * For EXCEPTION the stored message is returned, or an empty string if that message was null;
     * any other code supplies its own fixed text.
     */
    public String getText()
    {
        if (ErrorCode.EXCEPTION == type)
        {
            return getThrown();
        }
        else
        {
            return type.text;
        }
    }
    
    public String getTimeStamp()
    {
        return ConfigKeys.dateTimeFormat.format(new Date(time));
    }
    
    public String getThrown()
    {
        return (thrown == null ? "" : thrown);
    }
    
}
