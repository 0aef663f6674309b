/*
 * Holds one trigger's settings: mode, criteria filter, actions keyed by destination type, message
 * texts, timing values and the enabled flag. toXml writes them to a dom4j element and fromXml
 * reads them back, resolving the mode last. copy builds a deep copy with its own creation id and a
 * renamed title, and clone delegates to it. getInterval derives a look-back window from counter
 * and timespan, and setEnabled refuses to enable a config that has no actions.
 */
package com.braterio.logfaces.server.trigger;

import com.google.common.collect.Maps;
import com.braterio.logfaces.server.conf.DestinationFactory;
import com.braterio.logfaces.server.core.Destination;
import com.braterio.logfaces.server.core.DestinationType;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.util.MiscUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.dom4j.Element;
import org.joda.time.Interval;

public class TriggerConfig implements Serializable, Cloneable {
	/**
	 * Taken from MiscUtils.nextTempId in the constructor and never written to XML, so each load or
	 * copy gets a fresh id; TriggerAppender builds its name from it.
	 */
	private long createdAt;
	
	private TriggerType mode = TriggerType.simple;
	/**
	 * Maps DestinationType to Destination, so there is at most one action per type.
	 */
	private Map actions = Maps.newHashMap();
	private String name = "My trigger";
	private String split = "";
	private String splitExpression = "";
	private String variableExpression = "";
	private String message = "";
	private String subject = "";
	private int counter = 10;
	private long timespan = 1;
	private long frequency = 1;
	private long lastFired = 0;
	private long aiPrompt = 0; // id of predefined ai prompt if one is being used
	/**
	 * Null until set or loaded; copy and toXml call methods on it, so they need it set first.
	 */
	private CriteriaFilter criteria;
	private boolean enabled = true;
	private String doNotDisturb = "";
	private boolean flagged = false;

	public TriggerConfig() {
		createdAt = MiscUtils.nextTempId();
	}
	
	public TriggerConfig copy() {
		TriggerConfig copy = new TriggerConfig();
		copy.counter = counter;
		copy.mode = mode;
		// Criteria and actions are cloned so that editing the copy leaves the original untouched.
		copy.criteria = criteria.clone();
		copy.enabled = enabled;
		copy.frequency = frequency;
		copy.lastFired = lastFired;
		// "Disk alert" becomes "Disk alert (copy)"; flagged is not copied and stays false.
		copy.name = String.format("%s (copy)", name);
		copy.timespan = timespan;
		copy.split = split;
		copy.splitExpression = splitExpression;
		copy.variableExpression = variableExpression;
		copy.doNotDisturb = doNotDisturb;
		copy.message = message;
		copy.aiPrompt = aiPrompt;
		copy.subject = subject;
		copy.actions = Maps.newHashMap();
		for (Destination d : (Collection<Destination>) actions.values()) {
			copy.actions.put(d.getType(), d.clone());
		}
		return copy;
	}
	
	public void toXml(Element root) {
		// The mode name goes into the type attribute, which fromXml hands to updateMode.
		Element e = root.addElement("trigger")
			.addAttribute("type", mode.name())
			.addAttribute("enabled", Boolean.toString(enabled))
			.addAttribute("dnd", doNotDisturb)
			.addAttribute("description", name)
			.addAttribute("subject", subject)
			.addAttribute("aiPrompt", Long.toString(aiPrompt))
			.addAttribute("counter", Integer.toString(counter))
			.addAttribute("timespan", Long.toString(timespan))
			.addAttribute("frequency", Long.toString(frequency))
			.addAttribute("split", split);
		
		// CDATA keeps the message text as written.
		e.addElement("message").addCDATA(message);
		// These texts are escaped here and fromXml reverses it with unescapeXml.
		e.addElement("splitex").addText(StringEscapeUtils.escapeXml10(splitExpression));
		e.addElement("varex").addText(StringEscapeUtils.escapeXml10(variableExpression));
		
		// actions
		DestinationFactory.saveAll(actions.values(), e);
		
		// criteria
		criteria.save(e);
	}
	
	public void fromXml(Element root) {
		// A missing enabled attribute parses as false.
		enabled = Boolean.parseBoolean(root.attributeValue("enabled"));
		doNotDisturb = root.attributeValue("dnd");
		name = root.attributeValue("description");
		subject = root.attributeValue("subject");
		// counter, timespan and frequency are required; a missing one makes parsing throw
		// NumberFormatException.
		counter = Integer.parseInt(root.attributeValue("counter"));
		timespan = Long.parseLong(root.attributeValue("timespan"));
		frequency = Long.parseLong(root.attributeValue("frequency"));
		// aiPrompt is optional and defaults to 0, meaning no prompt.
		aiPrompt = Long.parseLong(root.attributeValue("aiPrompt", "0"));
		
		String s = root.attributeValue("split");
		split = s != null ? s : "";
		
		Element e = (Element) root.selectSingleNode("message");
		message = e != null ? e.getText() : "";
		
		e = (Element) root.selectSingleNode("splitex");
		splitExpression = e != null ? StringEscapeUtils.unescapeXml(e.getText()) : "";
		
		e = (Element) root.selectSingleNode("varex");
		variableExpression = e != null ? StringEscapeUtils.unescapeXml(e.getText()) : "";
		
		// criteria
		criteria = new JexlCriteria(root);
		
		// actions
		actions = DestinationFactory.loadAll(root);
		
		// Runs last because, when the type attribute is absent, the mode is inferred from split
		// and splitExpression read above.
		updateMode(root.attributeValue("type"));
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	public long getTimespan() {
		return timespan;
	}

	public void setTimespan(long timespan) {
		this.timespan = timespan;
	}

	public long getFrequency() {
		return frequency;
	}

	public void setFrequency(long frequency) {
		this.frequency = frequency;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		// Enabling is ignored while there are no actions; disabling is always allowed.
		if (enabled && actions.isEmpty())
			return;
		this.enabled = enabled;
	}

	public long getLastFired() {
		return lastFired;
	}

	public void setLastFired(long lastFired) {
		this.lastFired = lastFired;
	}

	// actual interval this trigger is timed for
	public Interval getInterval() {
		long to = System.currentTimeMillis();
		long from = 0;
		// With counter 10 and timespan 1 the window is 10*1*60000 + 60000 = 660000 ms, that is 11
		// minutes; if either value is 0 or less it is the last hour.
		if (timespan > 0 && counter > 0) {
			from = to - counter * timespan * 60000L - 60000L;
		} else {
			from = to - 3600000L;	// last hour
		}
		return new Interval(from, to);
	}
	
	public long getCreatedAt() {
		return createdAt;
	}

	public CriteriaFilter getCriteria() {
		return criteria;
	}

	public void setCriteria(CriteriaFilter criteria) {
		this.criteria = criteria;
	}

	public String getSplit() {
		return split;
	}

	public void setSplit(String split) {
		this.split = split;
	}

	public String getSplitExpression() {
		return splitExpression;
	}

	public void setSplitExpression(String splitExpression) {
		this.splitExpression = splitExpression;
	}

	public String getVariableExpression() {
		return variableExpression;
	}

	public void setVariableExpression(String variableExpression) {
		this.variableExpression = variableExpression;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDoNotDisturb() {
		return doNotDisturb;
	}

	public void setDoNotDisturb(String dnd) {
		doNotDisturb = dnd != null ? dnd : "";
	}

	public TriggerType getMode() {
		return mode;
	}

	public void setMode(TriggerType mode) {
		this.mode = mode;
	}
	
	public void updateMode(String mode) {
		if (mode == null) {
			// Without a type attribute the mode is split only when both split and splitExpression
			// are non-blank, otherwise simple.
			this.mode = StringUtils.isBlank(split) || StringUtils.isBlank(splitExpression) ? TriggerType.simple : TriggerType.split;
		} else {
			// valueOf throws IllegalArgumentException for a name that is not a TriggerType.
			this.mode = TriggerType.valueOf(mode);
		}
	}

	public boolean isUntimed() {
		// Untimed only when both timespan and frequency are zero.
		return timespan == 0 && frequency == 0;
	}
	
	public Collection getActions() {
		return actions.values();
	}
	
	public Destination getAction(DestinationType type) {
		return (Destination) actions.get(type);
	}
	
	public void addAction(Destination d) {
		// An invalid destination removes any existing action of the same type instead of being
		// stored.
		if (d.isValid())
			actions.put(d.getType(), d);
		else
			actions.remove(d.getType());
	}

	public Destination removeAction(DestinationType type) {
		return (Destination) actions.remove(type);
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public boolean hasAiPrompt() {
		// Any id above zero counts as a prompt in use.
		return aiPrompt > 0;
	}

	public long getAiPrompt() {
		return aiPrompt;
	}

	public void setAiPrompt(long aiPrompt) {
		this.aiPrompt = aiPrompt;
	}

	@Override
	public Object clone() {
		// Delegates to copy, so a clone also gets a new creation id and the "(copy)" name.
		return copy();
	}
}
