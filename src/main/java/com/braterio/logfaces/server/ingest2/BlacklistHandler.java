/*
 * Drops log events that match a configurable criteria filter, acting as a fixed pipeline node.
 * loadConfig reads a "blacklist" XML element into a JexlCriteria filter and marks the node
 * initialized. After that, handle returns false for any event the filter qualifies and true
 * otherwise, so true means the event passes on. Filtering happens only while enabled, initialized
 * and a filter are all present. setFilter can swap the filter at runtime, and saveConfig writes
 * the flag and filter back into a fresh "blacklist" element.
 */
package com.braterio.logfaces.server.ingest2;

import com.google.common.collect.Maps;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.JexlCriteria;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

public class BlacklistHandler implements com.braterio.logfaces.server.core.PivotNode {

  private static BlacklistHandler instance;
  private CriteriaFilter filter;
  private final Logger log = LogManager.getLogger(getClass());
  private boolean initialized;
  private boolean enabled;

  /**
   * Creates the shared instance lazily on the first call; later calls return the same object.
   */
  public static BlacklistHandler getInstance() {
    if (instance == null) {
      instance = new BlacklistHandler();
    }
    return instance;
  }

  @Override
  public boolean isFixed() {
    return true;
  }

  @Override
  public boolean handle(LogEvent event) {
    // If any condition is missing, every event passes; for example, before loadConfig runs,
    // initialized is false and handle returns true.
    if ((this.enabled) && (this.initialized) && (this.filter != null)) {
      return !this.filter.qualify(event);
    }
    return true;
  }

  @Override
  public void loadConfig(Element element) {
    // With no blacklist element, the filter and enabled flag keep their previous values, but the
    // node is still marked initialized.
    Element blackList = (Element)element.selectSingleNode("blacklist");
    if (blackList != null) {
      try {
        // parseBoolean yields false for a missing attribute, so an element without "enabled"
        // leaves the blacklist off.
        this.enabled = Boolean.parseBoolean(blackList.attributeValue("enabled"));
      } catch (Exception ex) {
        this.enabled = true;
      }
      this.filter = new JexlCriteria();
      this.filter.load(blackList);
      this.filter.prepare();
    }
    this.initialized = true;

    this.log.info(String.format("blacklist initialized with criteria: %s", new Object[] { this.filter }));
  }

  @Override
  public void saveConfig(Element element) {
    // Saving is skipped until loadConfig or setFilter has initialized the node, so an unloaded
    // node never overwrites stored config.
    if ((!this.initialized) || (ConfigManager.isReadOnly())) {
      return;
    }
    Element blackList = (Element)element.selectSingleNode("blacklist");
    // Removing the old element first leaves exactly one blacklist child after saving.
    if (blackList != null) {
      element.remove(blackList);
    }
    blackList = element.addElement("blacklist");
    blackList.addAttribute("enabled", Boolean.toString(this.enabled));
    if (this.filter != null) {
      this.filter.save(blackList);
    }
  }

  @Override
  public void stop() {
    // Only stops handle from filtering; the filter and enabled flag are kept.
    this.initialized = false;
    this.log.info("black list terminated");
  }

  @Override
  public boolean isEnabled() {
    return this.enabled;
  }

  @Override
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    this.log.info(String.format("blacklist is %s", new Object[] { enabled ? "enabled" : "disabled" }));
  }

  @Override
  public Map getArgs() {
    return Maps.newHashMap();
  }

  @Override
  public void setArgs(Map attributes) {}

  @Override
  public String getName() {
    return "Black list handler";
  }

  @Override
  public int getPid() {
    return -1;
  }

  @Override
  public void setPid(int priority) {}

  public CriteriaFilter getFilter() {
    return this.filter;
  }

  public void setFilter(CriteriaFilter filter) {
    this.filter = filter;
    // An empty rule list counts the same as no filter: the node is disabled, though the filter is
    // still stored and getFilter returns it.
    if ((this.filter == null) || (this.filter.getRules().isEmpty())) {
      this.enabled = false;
    } else {
      this.filter.prepare();this.initialized = true;this.enabled = true;
    }
  }
}
