/*
 * Builds one Triggers table row from a Trigger, turning its settings into display strings once, in
 * the constructor. These are a rule sentence, a frequency limit, the last fire time and a row of
 * icons with one per destination.
 */
package com.braterio.logfaces.server.admin.models;

import com.braterio.logfaces.server.core.Destination;
import com.braterio.logfaces.server.triggers.Trigger;
import com.braterio.logfaces.server.util.DurationFormatter;
import com.braterio.logfaces.server.util.TimeUtils;

/**
 * Represents a table row for Triggers tab
 */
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

    /**
     * Only this constructor sets the alerts flag; the single-argument one leaves it false.
     */
    public TriggerModel(Trigger t, boolean alerts) {
        this(t);
        this.alerts = alerts;
    }

    public TriggerModel(Trigger t) {
        this.id = t.getId();
        this.name = t.getName();
        this.enabled = t.isEnabled();
        this.destinations = !t.getDestinations().isEmpty();
        // A fire time of zero or less is shown as "never fired". Minute values are multiplied by
        // 60000 for milliseconds, e.g. a frequency of 5 gives 300000.
        this.lastFiredTime = t.getLastFiredTime() > 0 ? DurationFormatter.format(t.getLastFiredTime()) : "never fired";
        // frequency and period are kept in minutes
        this.frequency =  String.format("no more than once in %s", TimeUtils.formatDuration(t.getFrequency() * 60000L));
        // Simple and split triggers share one sentence. Count 3 with period 10 reads "detect at
        // least 3 events during " plus the formatted 600000 ms; with period 0 the time clause is
        // dropped, leaving a trailing space.
        switch (t.getType()) {
            case simple:
            case split:
                rule = String.format("detect at least %d event%s %s",
                        t.getCount(),
                        t.getCount() > 1 ? "s" : "",
                        t.getPeriod() > 0 ? "during " + TimeUtils.formatDuration(t.getPeriod() * 60000L) : "");
                break;
            // A silence rule uses only the period, not the count.
            case silence:
                rule = String.format("no events for longer than %s",
                        TimeUtils.formatDuration(t.getPeriod() * 60000L));
                break;
        }

        destinationsHtml = "";

        // Icons are appended in destination order, so two email destinations give two send icons.
        for (Destination d : t.getDestinations()) {
            switch (d.getType()) {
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
