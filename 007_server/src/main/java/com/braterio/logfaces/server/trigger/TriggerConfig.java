/*
 * Holds the settings of one alerting trigger and round-trips them to XML. These settings are the
 * mode, thresholds, message texts, criteria filter, and at most one action per action type. save
 * writes a "trigger" element with attributes and child elements. load reads the same layout back
 * and sets the mode last, because an absent type attribute is inferred from the split fields. copy
 * builds a new instance with its own creation id, clones of the criteria and actions, and a
 * "(copy)" description, and clone delegates to it. setEnabled refuses to enable a trigger that has
 * no actions, and getWindow derives the look-back interval from counter and timespan.
 */
package com.braterio.logfaces.server.trigger;

import com.google.common.collect.Maps;
import com.braterio.logfaces.server.conf.TriggerXmlIO;
import com.braterio.logfaces.server.core.Action;
import com.braterio.logfaces.server.core.ActionType;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.util.Util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.joda.time.Interval;

public class TriggerConfig implements Serializable, Cloneable {
    /**
     * Taken from Util.nextTempId rather than the clock. TriggerFilter builds its name from it, so
     * each instance, copies included, gets its own value.
     */
    private long creationTime;
    private TriggerType mode = TriggerType.simple;
    /**
     * Keyed by ActionType, which caps the map at one action per type.
     */
    private Map actions = Maps.newHashMap();
    private String description = "My trigger";
    private String split = "";
    private String splitEx = "";
    private String varEx = "";
    private String message = "";
    private String subject = "";
    private int counter = 10;
    /**
     * getWindow counts this in minutes. isUnlimited treats zero here together with a zero
     * frequency as unlimited.
     */
    private long timespan = 1;
    private long frequency = 1;
    private long lastFireTime;
    private CriteriaFilter criteria;
    private boolean enabled = true;
    private String dnd = "";
    /**
     * Not saved, loaded or copied, so it is runtime state only and starts as false.
     */
    private boolean fired;

    public TriggerConfig() {
        this.creationTime = Util.nextTempId();
    }

    /**
     * Requires criteria to be non-null, because it is cloned unconditionally. The copy's creation
     * id comes from its own constructor, and fired is not carried over.
     */
    public TriggerConfig copy() {
        TriggerConfig cpy = new TriggerConfig();

        cpy.counter = counter;
        cpy.mode = mode;
        cpy.criteria = criteria.clone();
        cpy.enabled = enabled;
        cpy.lastFireTime = lastFireTime;
        cpy.frequency = frequency;
        cpy.description = String.format("%s (copy)", description);
        cpy.timespan = timespan;
        cpy.split = split;
        cpy.splitEx = splitEx;
        cpy.varEx = varEx;
        cpy.dnd = dnd;
        cpy.message = message;
        cpy.subject = subject;
        cpy.actions = Maps.newHashMap();

        // Each action is cloned and re-keyed by its own type, so changing the copy's actions
        // leaves this instance unaffected.
        for (Action a : (Collection<Action>) this.actions.values()) {
            cpy.actions.put(a.getType(), a.clone());
        }

        return cpy;
    }

    /**
     * The attribute and element names here must match those read in load. splitex and varex are
     * escaped here and unescaped there, so the two methods must change together.
     */
    public void save(Element node) {
        Element n1 = node.addElement("trigger")
                .addAttribute("type", this.mode.name())
                .addAttribute("enabled", Boolean.toString(this.enabled))
                .addAttribute("dnd", this.dnd)
                .addAttribute("description", this.description)
                .addAttribute("subject", this.subject)
                .addAttribute("counter", Integer.toString(this.counter))
                .addAttribute("timespan", Long.toString(this.timespan))
                .addAttribute("frequency", Long.toString(this.frequency))
                .addAttribute("split", this.split);

        // CDATA keeps the message text as written in the file, without entity escaping.
        n1.addElement("message").addCDATA(this.message);
        n1.addElement("splitex").addText(StringEscapeUtils.escapeXml(this.splitEx));
        n1.addElement("varex").addText(StringEscapeUtils.escapeXml(this.varEx));

        TriggerXmlIO.saveActions(this.actions.values(), n1);
        this.criteria.save(n1);
    }

    /**
     * A missing counter, timespan or frequency attribute throws NumberFormatException. A missing
     * enabled attribute parses as false.
     */
    public void load(Element node) {
        this.enabled = Boolean.parseBoolean(node.attributeValue("enabled"));
        this.dnd = node.attributeValue("dnd");
        this.description = node.attributeValue("description");
        this.subject = node.attributeValue("subject");
        this.counter = Integer.parseInt(node.attributeValue("counter"));
        this.timespan = Long.parseLong(node.attributeValue("timespan"));
        this.frequency = Long.parseLong(node.attributeValue("frequency"));

        String s = node.attributeValue("split");
        // Absent optional split fields become empty strings, which setModeByName treats as blank.
        this.split = s != null ? s : "";

        Element n = (Element) node.selectSingleNode("message");
        this.message = n != null ? n.getText() : "";

        n = (Element) node.selectSingleNode("splitex");
        this.splitEx = n != null ? StringEscapeUtils.unescapeXml(n.getText()) : "";

        n = (Element) node.selectSingleNode("varex");
        this.varEx = n != null ? StringEscapeUtils.unescapeXml(n.getText()) : "";

        // Criteria and actions are rebuilt from the same node, replacing any previous ones
        // entirely.
        this.criteria = new JexlCriteria(node);
        this.actions = TriggerXmlIO.loadActions(node);

        String m = node.attributeValue("type");
        // Must run after split and splitEx are loaded, because a node without a type attribute
        // picks its mode from them.
        this.setModeByName(m);
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCounter() {
        return this.counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public long getTimespan() {
        return this.timespan;
    }

    public void setTimespan(long timespan) {
        this.timespan = timespan;
    }

    public long getFrequency() {
        return this.frequency;
    }

    public void setFrequency(long frequency) {
        this.frequency = frequency;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        // a trigger without actions cannot be enabled
        if (enabled && this.actions.isEmpty()) {
            // The request is ignored without a signal, leaving the flag unchanged. Disabling is
            // always applied.
            return;
        }

        this.enabled = enabled;
    }

    public long getLastFireTime() {
        return this.lastFireTime;
    }

    public void setLastFireTime(long lastFireTime) {
        this.lastFireTime = lastFireTime;
    }

    /**
     * Gets its result as counter times timespan minutes back, plus one extra minute. With counter
     * 10 and timespan 1, the window starts 11 minutes before now. If either value is zero or
     * negative, the window is the last hour.
     */
    public Interval getWindow() {
        long now = System.currentTimeMillis();
        long winStart;

        if (this.timespan > 0 && this.counter > 0) {
            winStart = now - (this.counter * this.timespan * 60 * 1000) - 60 * 1000;
        }
        else {
            winStart = now - 60 * 60 * 1000;
        }

        return new Interval(winStart, now);
    }

    public long getCreationTime() {
        return this.creationTime;
    }

    public CriteriaFilter getCriteria() {
        return this.criteria;
    }

    public void setCriteria(CriteriaFilter criteria) {
        this.criteria = criteria;
    }

    public String getSplit() {
        return this.split;
    }

    public void setSplit(String value) {
        this.split = value;
    }

    public String getSplitEx() {
        return this.splitEx;
    }

    public void setSplitEx(String value) {
        this.splitEx = value;
    }

    public String getVarEx() {
        return this.varEx;
    }

    public void setVarEx(String value) {
        this.varEx = value;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDnd() {
        return this.dnd;
    }

    public void setDnd(String value) {
        // Null is stored as an empty string, so getDnd returns a non-null value after this setter.
        this.dnd = value != null ? value : "";
    }

    public TriggerType getMode() {
        return this.mode;
    }

    public void setMode(TriggerType mode) {
        this.mode = mode;
    }

    /**
     * Null infers the mode: split when both split and splitEx are non-blank, otherwise simple. A
     * name that is not a TriggerType constant makes valueOf throw IllegalArgumentException.
     */
    public void setModeByName(String s) {
        if (s == null) {
            this.mode = !StringUtils.isBlank(this.split) && !StringUtils
                    .isBlank(this.splitEx) ? TriggerType.split : TriggerType.simple;
        }
        else {
            this.mode = TriggerType.valueOf(s);
        }
    }

    public boolean isUnlimited() {
        return this.timespan == 0 && this.frequency == 0;
    }

    /**
     * Returns the map's live values view, so removals through it change this trigger's actions.
     */
    public Collection getActions() {
        return this.actions.values();
    }

    public Action getAction(ActionType t) {
        return (Action) this.actions.get(t);
    }

    /**
     * An invalid action is not stored and also removes any action of the same type. Submitting an
     * invalid action is therefore how a type is cleared.
     */
    public void putAction(Action a) {
        if (a.isValid()) {
            this.actions.put(a.getType(), a);
        }
        else {
            this.actions.remove(a.getType());
        }
    }

    public Action removeAction(ActionType type) {
        return (Action) this.actions.remove(type);
    }

    public String getSubject() {
        return this.subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public boolean isFired() {
        return this.fired;
    }

    public void setFired(boolean fired) {
        this.fired = fired;
    }

    @Override
    public Object clone() {
        return this.copy();
    }
}
