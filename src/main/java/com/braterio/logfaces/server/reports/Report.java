/*
 * Holds one scheduled report definition: cron expression, time window, zip threshold, email
 * subject and destination, criteria filter and an optional AI prompt id. load reads these from a
 * dom4j "report" element and save writes them back as attributes of a new child element, with the
 * filter and destination storing their own parts. Recipients, priority and layout are kept inside
 * the destination object rather than in this class. copy and clone build a new report with a fresh
 * temporary id and the name suffix " (copy)".
 */
package com.braterio.logfaces.server.reports;

import com.braterio.logfaces.server.conf.DestinationEmail;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.util.MiscUtils;

import java.io.Serializable;
import java.util.Locale;

import org.dom4j.Element;

public class Report implements Serializable, Cloneable 
{
	/**
	 * Key in ReportManager's map and part of the Quartz job name; load and copy assign a fresh
	 * temporary id, and save does not write it.
	 */
	private long id;
	private CriteriaFilter filter;
	
	private String name = "My report";
	/**
	 * Quartz cron with seconds first; the default fires daily at midnight.
	 */
	private String cron = "0 0 0 ? * *";
	private String status = "";
	private boolean enabled = true;
	private String subject = name;
	
	/**
	 * In kilobytes: ReportJob zips the output when it is larger than zipLimit*1024 bytes, so 100
	 * means over 102400 bytes.
	 */
	private int zipLimit = 100;
	/**
	 * Length of the query window that ends at run time; 24 covers the last 86,400,000 ms.
	 */
	private float sizeInHours = 24;
	private DestinationEmail destination = new DestinationEmail();
	private long aiPromptId;
	
	/**
	 * Not written by save or read by load; ReportManager sets it when creating or duplicating a
	 * report.
	 */
	private boolean scheduled;

	public Report copy()
	{
		Report copy = new Report();
		if (filter!=null)
			copy.setFilter(filter.clone());
		copy.setCron(cron);
		copy.setEnabled(enabled);
		// A new id keeps the copy from replacing the original in the manager's id-keyed map.
		copy.setId(MiscUtils.nextTempId());
		copy.setPriority(getPriority());
		copy.setRecipients(getRecipients());
		copy.setName(String.format("%s (copy)", name));
		copy.setStatus(status);
		copy.setSizeInHours(sizeInHours);	
		copy.setSubject(subject);	
		copy.setZipLimit(zipLimit);	
		copy.setAiPrompt(aiPromptId);
		copy.destination = (DestinationEmail)destination.clone();
		
		return copy;
	}
	
	public void load(Element e)
	{
		if(e==null)
			return;
		
		// Missing attributes fall back to the same defaults as the field initializers.
		setName(e.attributeValue("name", "My report"));
		setId(MiscUtils.nextTempId());
		setCron(e.attributeValue("cron", "0 0 0 ? * *"));
		// parseBoolean yields false for any text but "true" in any case; the numeric parses below
		// throw NumberFormatException on bad text, which leaves load part way done.
		setEnabled(Boolean.parseBoolean(e.attributeValue("enabled", "true")));
		setSizeInHours(Float.parseFloat(e.attributeValue("sizeInHours", "24")));	
		setZipLimit(Integer.parseInt(e.attributeValue("zipLimit", "100")));	
		setAiPrompt(Long.parseLong(e.attributeValue("aiPrompt", "0")));	
		
		// A missing subject takes the name loaded just above.
		String sj = e.attributeValue("subject", name);
		setSubject(sj!=null ? sj : getName());
		
		// The filter is always a new JexlCriteria that reads its rules from the same element.
		filter = new JexlCriteria();
		filter.load(e);
		
		try{
			// Any error while reading the destination child is ignored, and the other loaded
			// settings remain.
			Element ee = (Element)e.selectSingleNode("destination");
			destination = new DestinationEmail();
			destination.load(ee);
		}
		catch (Exception ex){}
	}
	
	public void save(Element e)
	{
		Element re = e.addElement("report")
			.addAttribute("name", getName())
			.addAttribute("cron", getCron())
			.addAttribute("enabled", Boolean.toString(isEnabled()))
			.addAttribute("subject", getSubject())
			.addAttribute("zipLimit", Integer.toString(getZipLimit()))
			.addAttribute("aiPrompt", Long.toString(getAiPrompt()))
			.addAttribute("sizeInHours", String.format(Locale.ENGLISH, "%.3f", getSizeInHours()));
		
		try{
			// A failure saving the destination does not stop the filter from being written below.
			destination.save(re);
		}
		catch (Exception ex){}
		if (filter!=null)
			filter.save(re);
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCron() {
		return cron;
	}

	public void setCron(String cron) {
		this.cron = cron;
	}
	
	public CriteriaFilter getFilter() {
		return filter;
	}

	public void setFilter(CriteriaFilter filter) {
		this.filter = filter;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getRecipients() {
		return destination.getRecipients();
	}

	public void setRecipients(String recipients) {
		destination.setRecipients(recipients);
	}
	
	public String getPriority() {
		return destination.getPriority();
	}

	public void setPriority(String priority) {
		destination.setPriority(priority);
	}

	public int getZipLimit() {
		return zipLimit;
	}

	public void setZipLimit(int zipLimit) {
		this.zipLimit = zipLimit;
	}

	public String getLayout() {
		return destination.getLayout();
	}

	public void setLayout(String layout) {
		destination.setLayout(layout);
	}
	
	public float getSizeInHours() {
		return sizeInHours;
	}

	public void setSizeInHours(float sizeInHours) {
		this.sizeInHours = sizeInHours;
	}
	
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public DestinationEmail getDestination(){
		return destination;
	}
	
	public boolean isScheduled(){
		return scheduled;
	}
	
	public void setScheduled(boolean scheduled){
		this.scheduled = scheduled;
	}
	
	public boolean hasAiPrompt(){
		// 0, the default and the value set when a prompt is deleted, means no AI prompt.
		return aiPromptId>0;
	}

	public long getAiPrompt() {
		return aiPromptId;
	}

	public void setAiPrompt(long id) {
		this.aiPromptId = id;
	}

	@Override
	public Object clone()
	{
		// Because clone delegates to copy, a clone also gets a new id and the " (copy)" name
		// suffix.
		return copy();
	}
}
