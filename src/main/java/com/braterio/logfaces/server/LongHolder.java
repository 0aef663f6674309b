/*
 * Mutable, unsynchronized holder for a long value, starting at 0.
 */
package com.braterio.logfaces.server;

/**
 *  Represents long value holder.
 */
public class LongHolder implements LongValueHolder
{

	private long value;


	public long getValue()
	{
		return this.value;
	}

	public void setValue(long value)
	{
		this.value = value;
	}

}
