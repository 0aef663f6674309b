package com.braterio.logfaces.server.core;

public enum ReceiverType 
{
	log4j, syslog, dropzone;

	/**
	 * Null gives log4j. Input is lower-cased, so "SYSLOG" works; unknown names throw
	 * IllegalArgumentException.
	 */
	public static ReceiverType fromString(String string)
	{
		if(string == null)
		{
			return log4j;
		}
		
		return ReceiverType.valueOf(string.toLowerCase());
	}
	
	public boolean isLog4j()
	{
		return equals(log4j);
	}
	
	public boolean isSyslog()
	{
		return equals(syslog);
	}
	
	public boolean isDropzone()
	{
		return equals(dropzone);
	}
}
