/*
 * Describes a trigger with mail settings (recipients, priority and layout), a counter with a time
 * span and frequency, an enabled flag and the time it last fired. Each new instance gets a random
 * UUID string as its name, and name has no setter. clone copies every field, name included, so a
 * copy keeps the original's name.
 */
package com.braterio.logfaces.server.vo;

import com.braterio.logfaces.server.util.Utils;

import java.util.UUID;

public class TriggerVO
{
	private boolean enabled;
	/**
	 * Set once at construction; clone replaces the copy's own fresh UUID with this one.
	 */
	private String name = UUID.randomUUID().toString();
	private String description;
	private String recipients;
	private String mailPriority;
	private String layout;
	private int counter;
	private long timeSpan;
	private long frequency;
	private long lastFiredTime;

	public TriggerVO()
	{
	}

	/*
	 * @see java.lang.Object#clone()
	 */
	@Override
	public TriggerVO clone()
	{
		TriggerVO ret = new TriggerVO();
		ret.enabled = this.enabled;
		ret.name = this.name;
		ret.description = this.description;
		ret.recipients = this.recipients;
		ret.mailPriority = this.mailPriority;
		ret.layout = this.layout;
		ret.counter = this.counter;
		ret.timeSpan = this.timeSpan;
		ret.frequency = this.frequency;
		ret.lastFiredTime = this.lastFiredTime;
		return ret;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String descritpion)
	{
		this.description = descritpion;
	}

	public String getRecipients()
	{
		return this.recipients;
	}

	public void setRecipients(String recipients)
	{
		this.recipients = recipients;
	}

	public int getCounter()
	{
		return counter;
	}

	public void setCounter(int number)
	{
		counter = number;
	}

	public long getTimeSpan()
	{
		return timeSpan;
	}

	public void setTimeSpan(long miliseconds)
	{
		timeSpan = miliseconds;
	}

	public long getFrequency()
	{
		return frequency;
	}

	public void setFrequency(long miliseconds)
	{
		frequency = miliseconds;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getLayout()
	{
		return layout;
	}

	public void setLayout(String layout)
	{
		this.layout = layout;
	}

	public long getLastFiredTime()
	{
		return lastFiredTime;
	}

	public String getLastFiredTimeStr()
	{
		// Zero marks a trigger that has not fired, so it is shown as text instead of being passed
		// to Utils.timeStamp.
		if(this.lastFiredTime == 0){
			return "never fired";
		}
		return Utils.timeStamp(this.lastFiredTime);
	}

	public void setLastFiredTime(long lastFiredTime)
	{
		this.lastFiredTime = lastFiredTime;
	}

	public String getMailPriority()
	{
		return mailPriority;
	}

	public void setMailPriority(String mailPriority)
	{
		// A null priority is stored as "normal", so getMailPriority returns null only before this
		// setter is first called.
		if(mailPriority == null){
			mailPriority = "normal";
		}
		this.mailPriority = mailPriority;
	}

}
