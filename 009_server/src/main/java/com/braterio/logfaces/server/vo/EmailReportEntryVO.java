/*
 * Holds the settings of one scheduled email report and converts them between three forms: a Quartz
 * JobSchedulingBundle, a dom4j XML job element and a flat parameter map. fromBundle reads the job
 * detail, its JobDataMap and the bundle's first trigger, which must be a CronTrigger, and keeps
 * the bundle. updateBundle later writes edited fields back into that same bundle, so a bundle must
 * be set first through fromBundle or setBundle. In the data map and the XML, numbers and booleans
 * are stored as strings, and fromBundle parses them back with defaults for missing values.
 */
package com.braterio.logfaces.server.vo;

import com.braterio.logfaces.server.jobs.EmailReportJob;
import com.braterio.logfaces.server.util.Utils;

import java.util.Map;

import org.dom4j.Element;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.impl.calendar.MonthlyCalendar;
import org.quartz.xml.JobSchedulingBundle;

public class EmailReportEntryVO
{
	private String id = null;
	private String name = "";
	private String originalName = "";
	private String cron = "";

	private boolean enabled = false;
	private String mailTo = "";
	private String mailDescription = "";
	/**
	 * Read back as "normal" by fromBundle when the data map has no such key.
	 */
	private String mailPriority = null; // Mail header priority
	/**
	 * Read back as 1 by fromBundle when the data map has no such key.
	 */
	private int zipLimit; // how much zip files will be attached to an email
	private String layoutFormat = null;
	/**
	 * Read back as 24.0 by fromBundle when the stored value is missing or cannot be parsed.
	 */
	private double sizeInHours;
	private String level = null;
	private String matchDomains = null;
	private String matchHosts = null;
	private String matchLoggers = null;
	private String matchMessage = null;
	private boolean onlyThrown = false;

	// Not part of the XML

	private String nextFireTime = "";
	/**
	 * The Quartz bundle this entry was read from, and the one that updateBundle writes into.
	 */
	private JobSchedulingBundle bundle;

	/**
	 * Copies the edited fields into the held bundle: name and description go to the job detail,
	 * and cron and name go to its first trigger. Every setting is then put into the job's data map
	 * as a string, using the same keys that fromBundle reads. originalName is not written, so it
	 * keeps the name the entry was loaded with.
	 */
	public void updateBundle()
	{
		JobDataMap dataMap = this.bundle.getJobDetail().getJobDataMap();

		bundle.getJobDetail().setName(name);
		bundle.getJobDetail().setDescription(mailDescription);

		// The name is set on both the job and its trigger, so they stay named alike.
		CronTrigger cronTrig = (CronTrigger) bundle.getTriggers().get(0);
		cronTrig.setCronExpression(cron);
		cronTrig.setName(name);
		
		// a strange way to update nextFireTime
		cronTrig.computeFirstFireTime(new MonthlyCalendar());
		setNextFireTime(Utils.timeStamp(cronTrig.getNextFireTime()));

		dataMap.put("id", id);
		dataMap.put("enabled", Boolean.toString(enabled));
		dataMap.put("mailTo", mailTo);
		dataMap.put("mailPriority", mailPriority);
		dataMap.put("zipLimit", Integer.toString(zipLimit));
		dataMap.put("layoutFormat", layoutFormat);
		dataMap.put("sizeInHours", Double.toString(sizeInHours));
		dataMap.put("level", level);
		dataMap.put("matchDomains", matchDomains);
		dataMap.put("matchHosts", matchHosts);
		dataMap.put("matchLoggers", matchLoggers);
		dataMap.put("matchMessage", matchMessage);
		dataMap.put("onlyThrown", Boolean.toString(onlyThrown));
	}

	public static EmailReportEntryVO fromBundle(JobSchedulingBundle bundle)
	{
		EmailReportEntryVO entry = new EmailReportEntryVO();
		entry.setBundle(bundle);

		JobDataMap dataMap = bundle.getJobDetail().getJobDataMap();
		entry.setId((String) dataMap.get("id"));
		entry.setName(bundle.getJobDetail().getName());
		// originalName keeps the name as loaded, because setName afterwards changes only name.
		entry.setOriginalName(entry.getName());

		CronTrigger trig = (CronTrigger) bundle.getTriggers().get(0);
		entry.setCron(trig.getCronExpression());

		if (trig.getNextFireTime() != null)
		{
			entry.setNextFireTime(Utils.timeStamp(trig.getNextFireTime()));
		}

		// Boolean.parseBoolean yields false for a missing key or for any text other than "true" in
		// any case.
		entry.setEnabled(Boolean.parseBoolean((String)dataMap.get("enabled")));
		entry.setMailTo(dataMap.getString("mailTo"));
		entry.setMailDescription(bundle.getJobDetail().getDescription());
		
		String mp = (String) dataMap.get("mailPriority");
		if (mp == null)
		{
			mp = "normal";
		}
		entry.setMailPriority(mp);
		
		// A missing key defaults to "1". A present value that is not an integer makes
		// Integer.parseInt throw NumberFormatException out of this method.
		String zl = (String) dataMap.get("zipLimit");
		if ( zl == null )
		{
			zl = "1";
		}
		entry.setZipLimit(Integer.parseInt(zl));
		
		entry.setLayoutFormat((String) dataMap.get("layoutFormat"));
		
		double sizeInHours = 24.0d;
		try
		{
			// Double.valueOf throws on a null value and on text such as "abc". Both cases end in
			// the catch, which falls back to 24 hours.
			sizeInHours = Double.valueOf((String) dataMap.get("sizeInHours"));
		}
		catch (Exception e)
		{
			sizeInHours = 24.0d;
		}
		entry.setSizeInHours(sizeInHours);
		
		// level, layoutFormat and the match fields are taken as stored and may be null.
		entry.setLevel((String)dataMap.get("level"));
		entry.setOnlyThrown(Boolean.parseBoolean((String) dataMap.get("onlyThrown")));
		entry.setMatchDomains((String)dataMap.get("matchDomains"));
		entry.setMatchHosts((String)dataMap.get("matchHosts"));
		entry.setMatchLoggers((String)dataMap.get("matchLoggers"));
		entry.setMatchMessage((String)dataMap.get("matchMessage"));

		return entry;
	}

	/**
	 * Appends one job element to parent: a job-detail in group "reports" running EmailReportJob,
	 * one job-data-map entry per setting, and a cron trigger. Null strings among the data values
	 * are written as empty text. Numbers and booleans are written in the same string forms that
	 * fromBundle parses.
	 */
	public void toXml(Element parent)
	{
		Element job = parent.addElement("job");

		Element jobDetail = job.addElement("job-detail");
		jobDetail.addElement("name").addText(name);
		jobDetail.addElement("group").addText("reports");
		jobDetail.addElement("description").addText(mailDescription);
		jobDetail.addElement("job-class").addText(EmailReportJob.class.getName());

		Element jobDataDetail = jobDetail.addElement("job-data-map");
		// Setting this attribute to "false" keeps the data in the job-data-map from being treated
		// as transient data.
		jobDataDetail.addAttribute("allows-transient-data", "false");
		Element dataEntry;

		dataEntry  = jobDataDetail.addElement("entry");
		dataEntry.addElement("key").addText("id");
		dataEntry.addElement("value").addText(id != null ? id:"");

		dataEntry  = jobDataDetail.addElement("entry");
		dataEntry.addElement("key").addText("enabled");
		dataEntry.addElement("value").addText(Boolean.toString(enabled));

		dataEntry  = jobDataDetail.addElement("entry");
		dataEntry.addElement("key").addText("mailTo");
		dataEntry.addElement("value").addText(mailTo != null ? mailTo:"");

		dataEntry  = jobDataDetail.addElement("entry");
		dataEntry.addElement("key").addText("mailPriority");
		dataEntry.addElement("value").addText(mailPriority != null ? mailPriority:"");

		dataEntry  = jobDataDetail.addElement("entry");
		dataEntry.addElement("key").addText("zipLimit");
		dataEntry.addElement("value").addText( Integer.toString(zipLimit));

		dataEntry  = jobDataDetail.addElement("entry");
		dataEntry.addElement("key").addText("layoutFormat");
		dataEntry.addElement("value").addText(layoutFormat != null ? layoutFormat:"");

		dataEntry  = jobDataDetail.addElement("entry");
		dataEntry.addElement("key").addText("sizeInHours");
		dataEntry.addElement("value").addText(Double.toString(sizeInHours));
		
		dataEntry  = jobDataDetail.addElement("entry");
		dataEntry.addElement("key").addText("level");
		dataEntry.addElement("value").addText(level != null ? level:"");

		dataEntry  = jobDataDetail.addElement("entry");
		dataEntry.addElement("key").addText("onlyThrown");
		dataEntry.addElement("value").addText(Boolean.toString(onlyThrown));

		dataEntry  = jobDataDetail.addElement("entry");
		dataEntry.addElement("key").addText("matchDomains");
		dataEntry.addElement("value").addText(matchDomains != null ? matchDomains:"");

		dataEntry  = jobDataDetail.addElement("entry");
		dataEntry.addElement("key").addText("matchHosts");
		dataEntry.addElement("value").addText(matchHosts != null ? matchHosts:"");

		dataEntry  = jobDataDetail.addElement("entry");
		dataEntry.addElement("key").addText("matchLoggers");
		dataEntry.addElement("value").addText(matchLoggers != null ? matchLoggers:"");

		dataEntry  = jobDataDetail.addElement("entry");
		dataEntry.addElement("key").addText("matchMessage");
		dataEntry.addElement("value").addText(matchMessage != null ? matchMessage:"");

		// job-name and job-group point the trigger at the job detail above; both use name and
		// "reports".
		Element cronTrigger = job.addElement("trigger").addElement("cron");
		cronTrigger.addElement("name").addText(name);
		cronTrigger.addElement("group").addText("reports");

		cronTrigger.addElement("job-name").addText(name);
		cronTrigger.addElement("job-group").addText("reports");
		cronTrigger.addElement("cron-expression").addText(cron);

		// With DO_NOTHING, Quartz skips firings it missed and waits for the next scheduled time.
		cronTrigger.addElement("misfire-instruction").addText(
				"MISFIRE_INSTRUCTION_DO_NOTHING");
	}

	/**
	 * Puts every field into the raw map under its own name, including originalName. Unlike the
	 * data map, enabled, zipLimit, sizeInHours and onlyThrown go in as boxed values, not as
	 * strings.
	 */
	@SuppressWarnings("unchecked")
	public void toParams(Map params)
	{
		params.put("id", id);
		params.put("name", name);
		params.put("originalName", originalName);
		params.put("cron", cron);
		params.put("enabled", enabled);
		params.put("mailTo", mailTo);
		params.put("mailDescription", mailDescription);
		params.put("mailPriority", mailPriority);
		params.put("zipLimit", zipLimit);
		params.put("layoutFormat", layoutFormat);
		params.put("sizeInHours", sizeInHours);
		params.put("level", level);
		// Only the four match fields go through Utils.trimString with a limit of 20; every other
		// value is put as it is.
		params.put("matchDomains", Utils.trimString(matchDomains,20));
		params.put("matchHosts", Utils.trimString(matchHosts,20));
		params.put("matchLoggers", Utils.trimString(matchLoggers,20));
		params.put("matchMessage", Utils.trimString(matchMessage,20));
		params.put("onlyThrown", onlyThrown);
	}

	// Default getters and setters

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getCron()
	{
		return cron;
	}

	public void setCron(String cron)
	{
		this.cron = cron;
	}

	public String getMailTo()
	{
		return mailTo;
	}

	public void setMailTo(String mailTo)
	{
		this.mailTo = mailTo;
	}

	public String getOriginalName()
	{
		return originalName;
	}

	public void setOriginalName(String originalName)
	{
		this.originalName = originalName;
	}

	public String getNextFireTime()
	{
		return nextFireTime;
	}

	public void setNextFireTime(String nextFireTime)
	{
		this.nextFireTime = nextFireTime;
	}

	public JobSchedulingBundle getBundle()
	{
		return bundle;
	}

	public void setBundle(JobSchedulingBundle bundle)
	{
		this.bundle = bundle;
	}

	public String getMailDescription()
	{
		return mailDescription;
	}

	public void setMailDescription(String mailDescription)
	{
		this.mailDescription = mailDescription;
	}

	public String getMailPriority()
	{
		return mailPriority;
	}

	public void setMailPriority(String mailPriority)
	{
		this.mailPriority = mailPriority;
	}

	public int getZipLimit()
	{
		return zipLimit;
	}

	public void setZipLimit(int zipLimit)
	{
		this.zipLimit = zipLimit;
	}

	public String getLayoutFormat()
	{
		return layoutFormat;
	}

	public void setLayoutFormat(String layoutFormat)
	{
		this.layoutFormat = layoutFormat;
	}

	public double getSizeInHours()
	{
		return sizeInHours;
	}

	public void setSizeInHours(double sizeInHours)
	{
		this.sizeInHours = sizeInHours;
	}

	public String getLevel()
	{
		return level;
	}

	public void setLevel(String level)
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

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

}
