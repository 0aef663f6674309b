/*
 * Holds a trigger's settings: description, recipients, mail priority, layout, counter, time span,
 * frequency, enabled flag and the time it last fired. The name is a random UUID assigned at
 * construction and has no setter, so clone is how a second instance gets the same name.
 */
package com.braterio.logfaces.server.vo;

import com.braterio.logfaces.server.util.Utils;

import java.util.UUID;

/**
 * <p>Describes a trigger.</p>
 */
public class TriggerVO {
    /**
     * Each new instance gets a fresh random UUID, and clone() overwrites it with the source's
     * name.
     */
    private String name = UUID.randomUUID().toString();
    private String description;

    private String recipients;
    private String mailPriority;
    private String layout;

    /**
     * Zero stands for never fired, as getLastFiredTimeStr shows.
     */
    private long lastFiredTime;

    private int counter;
    private long timeSpan;
    private long frequency;

    private boolean enabled;

    /**
     * Copies every field, name included, so the copy keeps the source's identity instead of the
     * UUID its own construction generated. super.clone() is not used.
     */
    public TriggerVO clone() {
        TriggerVO res = new TriggerVO();
        res.enabled = enabled;
        res.name = name;
        res.description = description;
        res.recipients = recipients;
        res.mailPriority = mailPriority;
        res.layout = layout;
        res.counter = counter;
        res.timeSpan = timeSpan;
        res.frequency = frequency;
        res.lastFiredTime = lastFiredTime;
        return res;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public long getTimeSpan() {
        return timeSpan;
    }

    public void setTimeSpan(long timeSpan) {
        this.timeSpan = timeSpan;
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
        this.enabled = enabled;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public long getLastFiredTime() {
        return lastFiredTime;
    }

    /**
     * Returns "never fired" for zero. Any other value, including a negative one, is formatted by
     * Utils.timeStamp.
     */
    public String getLastFiredTimeStr() {
        if (lastFiredTime == 0) {
            return "never fired";
        } else {
            return Utils.timeStamp(lastFiredTime);
        }
    }

    public void setLastFiredTime(long lastFiredTime) {
        this.lastFiredTime = lastFiredTime;
    }

    public String getMailPriority() {
        return mailPriority;
    }

    public void setMailPriority(String mailPriority) {
        // Replaces null with "normal". The field itself stays null until this setter is first
        // called.
        if (mailPriority == null) {
            mailPriority = "normal";
        }
        this.mailPriority = mailPriority;
    }
}
