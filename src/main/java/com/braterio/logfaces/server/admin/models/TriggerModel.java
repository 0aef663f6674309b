/*
 * Turns a TriggerConfig into display strings for the trigger list: a rule sentence, a frequency
 * limit, the last fired time and a row of destination icons. Durations in the config are minutes
 * and are converted to milliseconds before formatting. alerts stays false unless set through the
 * two-argument constructor or setAlerts.
 */
package com.braterio.logfaces.server.admin.models;

import com.braterio.logfaces.server.core.Destination;
import com.braterio.logfaces.server.trigger.TriggerConfig;
import com.braterio.logfaces.server.util.HumanDuration;
import com.braterio.logfaces.server.util.MiscUtils;

import java.util.Collection;

public class TriggerModel {
	private boolean enabled;
	private boolean destinations;
	private boolean alerts;
	private long id;
	private String name;
	private String rule;
	private String frequency;
	private String lastFiredTime;
	private String destinationsHtml;

	public TriggerModel(TriggerConfig trigger, boolean alerts) {
		this(trigger);
		this.alerts = alerts;
	}
	
	public TriggerModel(TriggerConfig trigger) {
		// The creation timestamp doubles as the id.
		this.id = trigger.getCreatedAt();
		this.name = trigger.getName();
		this.enabled = trigger.isEnabled();
		this.destinations = !trigger.getActions().isEmpty();
		// A last-fired value of 0 or less is shown as "never fired".
		this.lastFiredTime = trigger.getLastFired() > 0 ? MiscUtils.formatDate(trigger.getLastFired()) : "never fired";
		// The long constant keeps the product in long arithmetic; 5 minutes become 300000 ms
		// before compact formatting.
		this.frequency = String.format("no more than once in %s", HumanDuration.formatCompact(trigger.getFrequency() * 60000L));
		
		switch (trigger.getMode()) {
			case simple:
			case split:
				// simple and split share one sentence: counter 3 with timespan 10 gives "detect at
				// least 3 events during" plus 10 minutes in compact form; counter 1 gives "event",
				// and a timespan of 0 drops the during part, leaving a trailing space.
				rule = String.format("detect at least %d event%s %s",
					trigger.getCounter(),  trigger					.getCounter() > 1 ? "s" : "",
					trigger.getTimespan() > 0 ?
						"during " + HumanDuration.formatCompact(trigger.getTimespan() * 60000L) : ""
				);
				break;
			// For silence rules the timespan is the quiet period that must pass without events.
			case silence:
				rule = String.format("no events for longer than %s",
					HumanDuration.formatCompact(trigger.getTimespan() * 60000L)
				);
				break;
		}
	
		// generate destination indicators 
		this.destinationsHtml = "";
		// One icon per action in action order; email and slack icons carry a trailing non-breaking
		// space, the other three do not.
		for (Destination destination: (Collection<Destination>) trigger.getActions()) {
			switch (destination.getType()) {
				case email:
					destinationsHtml += "<i class='fa fa-send text-gray'>&nbsp;</i>"; 
					 break;
				case slack:
					destinationsHtml += "<i class='fa fa-slack text-gray'>&nbsp;</i>"; 
					 break;
				case webhook:
					destinationsHtml += "<i class='fa fa-cloud-upload text-gray'></i>"; 
					 break;
				case plugin:
					destinationsHtml += "<i class='fa fa-plug text-gray'></i>"; 
					 break;
				case alert:
					destinationsHtml += "<i class='fa fa-bell text-gray'></i>"; 
					 break;
			}
		}
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getRule() {
		return rule;
	}
	
	public String getFrequencyLimitation() {
		return frequency;
	}
	
	public String getLastFiredTime() {
		return lastFiredTime;
	}
	
	public boolean isDestinations() {
		return destinations;
	}
	
	public String getDestinationsHtml() {
		return destinationsHtml;
	}
	
	public boolean isAlerts() {
		return alerts;
	}
	
	public void setAlerts(boolean alerts) {
		this.alerts = alerts;
	}
}
