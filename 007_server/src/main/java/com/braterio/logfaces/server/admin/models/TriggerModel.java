/*
 * Builds read-only display text for one trigger from its TriggerConfig: name, id, enabled flag, a
 * sentence for its rule, a sentence for its firing limit, the last fired time and a string of icon
 * tags with one tag per action. The constructor computes all of these values. Only the alerts flag
 * can change later, either through the two-argument constructor or through setAlerts.
 */
package com.braterio.logfaces.server.admin.models;

import com.braterio.logfaces.server.core.Action;
import com.braterio.logfaces.server.trigger.TriggerConfig;
import com.braterio.logfaces.server.util.TimeSpan;
import com.braterio.logfaces.server.util.Util;

import java.util.Collection;

public class TriggerModel
{
    private boolean enabled;
    /**
     * True when the trigger has at least one action.
     */
    private boolean destinations;
    private boolean alerts;

    private long id;
    private String name;
    private String rule;
    private String frequency;
    private String lastFiredTime;
    private String destinationsHtml;

    /**
     * Delegates to the one-argument constructor first, which leaves alerts false, and then sets
     * it.
     */
    public TriggerModel(TriggerConfig trigger, boolean alerts)
    {
        this(trigger);
        this.alerts = alerts;
    }

    public TriggerModel(TriggerConfig trigger)
    {
        id = trigger.getId();
        name = trigger.getName();
        enabled = trigger.isEnabled();
        destinations = !trigger.getActions().isEmpty();
        // A last fired value of zero or below is shown as "never fired".
        lastFiredTime = trigger.getLastFired() > 0 ? Util.formatTime(trigger.getLastFired()) : "never fired";

        // frequency and period are kept in minutes
        frequency = String.format("no more than once in %s",
                TimeSpan.format(trigger.getFrequency() * 60000L));

        // Trigger types other than simple, split and silence leave rule null.
        switch(trigger.getType())
        {
            case simple:
            case split:
            {
                // A count of 1 gives "event" and higher counts give "events". The period clause is
                // added only for a positive period, so count 3 with period 10 reads "detect at
                // least 3 events during " followed by TimeSpan's text for 600000 ms.
                rule = String.format("detect at least %d event%s %s",
                        trigger.getCount(),
                        trigger.getCount() > 1 ? "s" : "",
                        trigger.getPeriod() > 0 ?
                        "during " + TimeSpan.format(trigger.getPeriod() * 60000L)
                                        : "");

                break;
            }

            case silence:
                rule = String.format("no events for longer than %s",
                        TimeSpan.format(trigger.getPeriod() * 60000L));
                break;
		}

        // Starts empty, so a trigger without actions yields an empty string, which matches
        // destinations being false.
        destinationsHtml = "";

        // Each action adds one icon, in action order, and repeated types repeat the icon. Only the
        // email and slack icons carry a trailing &nbsp;. Types not listed add nothing.
        for(Action action : (Collection<Action>)trigger.getActions())
        {
            switch(action.getType())
            {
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

    public boolean isEnabled()
    {
        return enabled;
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getRule()
    {
        return rule;
    }

    public String getFrequencyLimitation()
    {
        return frequency;
    }

    public String getLastFiredTime()
    {
        return lastFiredTime;
    }

    public boolean isDestinations()
    {
        return destinations;
    }

    public String getDestinationsHtml()
    {
        return destinationsHtml;
    }

    public boolean isAlerts()
    {
        return alerts;
    }

    public void setAlerts(boolean alerts)
    {
        this.alerts = alerts;
    }
}
