/*
 * Holds one scheduled report definition: a cron schedule, a time window in hours, a zip size
 * limit, an optional event filter and an email destination. load reads these from a dom4j report
 * element, and save writes them back as a report child of a parent element, with the destination
 * and criteria nested inside it. copy builds a duplicate with a fresh temporary id, and clone
 * delegates to it. The recipient, priority and layout accessors read and write the destination
 * object rather than fields of their own. running is a runtime flag that is neither saved nor
 * copied.
 */
package com.braterio.logfaces.server.reports;

import com.braterio.logfaces.server.conf.DestinationEmail;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.util.Util;

import java.io.Serializable;
import java.util.Locale;

import org.dom4j.Element;

public class Report implements Serializable, Cloneable {

	// database id field
	private long id;
	private CriteriaFilter criteria; // optional, filters events
	private String name = "My report";
	private String cron = "0 0 0 ? * *"; // by default midnight
	private String description = "";
	private boolean enabled = true;
	/**
	 * Initialised from name's default at construction, so a new report's subject is "My report"
	 * until it is set; later setName calls do not change it.
	 */
	private String subject = name;
	private int zipLimit = 100;
	private float sizeInHours = 24;
	private DestinationEmail destination = new DestinationEmail();

	/**
	 * Not touched by load, save or copy, so a duplicate always starts with running false.
	 */
	private boolean running;

	public Report() {
	}

	public Report copy() {
		Report dup = new Report();
		if (criteria != null)
			dup.setCriteria(criteria.clone());
		dup.setCron(cron);
		dup.setEnabled(enabled);
		// The duplicate gets a new temporary id rather than this report's id.
		dup.setId(Util.nextTempId());
		dup.setPriority(getPriority());
		dup.setRecipients(getRecipients());
		dup.setName(String.format("%s (copy)", name));
		dup.setDescription(description);
		dup.setSizeInHours(sizeInHours);
		dup.setSubject(subject);
		dup.setZipLimit(zipLimit);
		// Runs after setRecipients and setPriority, which wrote into dup's default destination;
		// that object is replaced here by a clone of this destination, so the cloned values are
		// the ones the copy keeps.
		dup.destination = (DestinationEmail) destination.clone();

		return dup;
	}

	public void load(Element element) {

		if (element == null) {
			return;
		}

		// report
		setName(element.attributeValue("name"));
		// Ids are not read from XML; each load assigns a new temporary id.
		setId(Util.nextTempId());
		setCron(element.attributeValue("cron"));
		setEnabled(Boolean.parseBoolean(element.attributeValue("enabled")));
		// A missing sizeInHours or zipLimit attribute makes parseFloat or parseInt throw out of
		// load, with name, id, cron and enabled already applied.
		setSizeInHours(Float.parseFloat(element.attributeValue("sizeInHours")));
		setZipLimit(Integer.parseInt(element.attributeValue("zipLimit")));

		String subjectValue = element.attributeValue("subject");
		// An element without a subject attribute gets the report name as its subject.
		setSubject(subjectValue != null ? subjectValue : getName());

		// criteria
		criteria = new JexlCriteria();
		criteria.load(element);

		try {
			// report element should have at least one destination element
			Element destElement = (Element) element
					.selectSingleNode("destination");
			// A fresh destination is assigned before load, so a failure inside load leaves a new,
			// possibly partly filled destination; any exception here is swallowed by the empty
			// catch.
			destination = new DestinationEmail();
			destination.load(destElement);
		} catch (Exception e) {
		}
	}

	/**
	 * sizeInHours is written with Locale.ENGLISH and three decimals, so 24 becomes "24.000" with a
	 * dot that Float.parseFloat in load accepts.
	 */
	public void save(Element parent) {
		// report
		Element element = parent.addElement("report")
				.addAttribute("name", getName()).addAttribute("cron", getCron())
				.addAttribute("enabled", Boolean.toString(isEnabled()))
				.addAttribute("subject", getSubject())
				.addAttribute("zipLimit", Integer.toString(getZipLimit()))
				.addAttribute("sizeInHours", String.format(Locale.ENGLISH, "%.3f", getSizeInHours()));

		// Destination is written before criteria, and a destination failure is swallowed so
		// criteria are still written.
		try {
			// report element should have at least one destination element
			destination.save(element);
		} catch (Exception e) {
		}

		// criteria
		criteria.save(element);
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

	public CriteriaFilter getCriteria() {
		return criteria;
	}

	public void setCriteria(CriteriaFilter criteria) {
		this.criteria = criteria;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public DestinationEmail getDestination() {
		return destination;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {
		// Delegates to copy, so a clone has a new temporary id and a name ending in " (copy)".
		return this.copy();
	}

}
