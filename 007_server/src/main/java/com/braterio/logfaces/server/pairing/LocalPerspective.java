/*
 * A perspective that also feeds from every paired node. start opens one PerspectiveNode per
 * pairing present at that moment, and filter, pause and resume calls go to the base class first
 * and then to each node. Node failures in those calls are logged and skipped, so one unreachable
 * node does not block the rest.
 */
package com.braterio.logfaces.server.pairing;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.access.Authorization;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.c.Perspective;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalPerspective extends Perspective {

  private Logger logger = LogManager.getLogger(getClass());

  /**
   * Filled only by start; stays empty for a perspective never started.
   */
  private List nodes = Lists.newArrayList();

  public LocalPerspective(String pId, CriteriaFilter cf, Authorization auz) {
    super(pId, cf, auz);
    logger.trace("created: " + pId);
  }

  @Override
  public void start() {
    for (Object p : PairingManager.getInstance().getPairings()) {
      PerspectiveNode pn = new PerspectiveNode((Pairing) p, this);
      pn.open();
      nodes.add(pn);
    }
  }

  @Override
  public void stop() {
    // Base class stops first, then each node is terminated.
    super.stop();
    for (Object n : nodes) {
      ((PerspectiveNode) n).terminate();
    }
    logger.trace("terminated: " + name);
  }

  @Override
  public void setFilter(CriteriaFilter cf) {
    super.setFilter(cf);
    // Field initializers run after the superclass constructor, so nodes is null only when this
    // runs from that constructor.
    if (nodes == null) {
      return;
    }

    for (Object n : nodes) {
      try {
        ((PerspectiveNode) n).applyFilter();
      }
      catch (Exception e) {
        logger.warn("failed setting up node: " + ((PerspectiveNode) n).getPairing().getNode());
      }
    }
  }


  @Override
  public void pause() {
    super.pause();

    for (Object n : nodes) {
      try {
        ((PerspectiveNode) n).setRunning(false);
      }
      catch (Exception e) {
        logger.warn(String.format("failed pausing [%s[ %s, %s", getName(), ((PerspectiveNode) n).getPairing().getNode(), e.getMessage()));
      }
    }
  }


  @Override
  public void resume() {
    super.resume();

    for (Object n : nodes) {
      try {
        ((PerspectiveNode) n).setRunning(true);
      }
      catch (Exception e) {
        logger.warn(String.format("failed resuming [%s[ %s, %s", getName(), ((PerspectiveNode) n).getPairing().getNode(), e.getMessage()));
      }
    }

  }

}
