package com.braterio.logfaces.server.core;

public enum ReceiverType 
{
	log4j, syslog, dropzone, servlet;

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

	/**
	 * Only the drop zone reads files; the others listen on the network.
	 */
	public boolean isFileBased()
	{
		return isDropzone();
	}

	public boolean isHttp()
	{
		return equals(servlet);
	}
}
