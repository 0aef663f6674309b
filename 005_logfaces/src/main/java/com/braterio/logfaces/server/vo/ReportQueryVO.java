/*
 * Carries the criteria for a log report query: a time range, a numeric log4j level, match strings
 * for domains, hosts, loggers and message text, and a flag for thrown events only. It holds plain
 * values with getters and setters, and its only conversion turns the level number into a name.
 */
package com.braterio.logfaces.server.vo;

import org.apache.log4j.Level;

public class ReportQueryVO
{
	private long timeRange; 
	private int level;
	private String matchDomains;
	private String matchHosts;
	private String matchLoggers;
	private String matchMessage;
	private boolean onlyThrown;

	public ReportQueryVO()
	{
	}

	public String[] getPresetTimeRanges()
	{
		// A new array of the twelve preset labels is built on each call, so a caller that changes
		// it affects no other caller.
		return new String[] { "10 minutes", "30 minutes", "1 hour", "2 hours", "4 hours", "8 hours", "12 hours", "1 day", "2 days", "1 week", "1 month", "ALL" };
	}

	public long getTimeRange()
	{
		return timeRange;
	}

	public void setTimeRange(long timeRange)
	{
		this.timeRange = timeRange;
	}

	public int getLevel()
	{
		return level;
	}
	
	public String getLevelStr()
	{
		// Converts the stored int with log4j Level.toLevel, which falls back to DEBUG when the
		// number matches no level.
		return Level.toLevel(level).toString();
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public String getMatchDomains()
	{
		return matchDomains;
	}

	public void setMatchDomains(String matchDomains)
	{
		this.matchDomains = matchDomains;
	}

	public String getMatchHosts()
	{
		return matchHosts;
	}

	public void setMatchHosts(String matchHosts)
	{
		this.matchHosts = matchHosts;
	}

	public String getMatchLoggers()
	{
		return matchLoggers;
	}

	public void setMatchLoggers(String matchLoggers)
	{
		this.matchLoggers = matchLoggers;
	}

	public String getMatchMessage()
	{
		return matchMessage;
	}

	public void setMatchMessage(String matchMessage)
	{
		this.matchMessage = matchMessage;
	}

	public boolean isOnlyThrown()
	{
		return onlyThrown;
	}

	public void setOnlyThrown(boolean onlyThrown)
	{
		this.onlyThrown = onlyThrown;
	}

}
