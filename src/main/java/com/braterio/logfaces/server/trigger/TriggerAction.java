package com.braterio.logfaces.server.trigger;

/**
 * When trigger events are captured by trigger engine, it needs to inform user.
 * In general, trigger can use one or more actions, such as sending emails or
 * notifying plugin destinations.
 * 
 */
public interface TriggerAction {

    /**
     * Execute this action, given optional context information.
     */
    public void fire(String context);

    /**
     * Return last time, when said trigger fired an action notification. For example,
     * a simple trigger would use just a single timestamp but a split trigger would map
     * its lanes (one per context).
     * 
     */
    public long getLastFiredTime(String context);

    /**
     * Reset state to allow for reload.
     */
    public void reset();

}
