/*
 * Perspective built from the nodes of all current pairings, which keeps its node list in step with
 * pairing changes. start registers on the event bus and starts one PerspectiveNode per pairing. A
 * PAIRING_CHANGED event then adds nodes for new pairings and terminates nodes whose address is no
 * longer paired, both matched by getNode equality. Filter, pause and resume go to the base class
 * and then to each node, logging node failures. stop unregisters before terminating nodes, so
 * later pairing changes no longer add nodes.
 */
package com.braterio.logfaces.server.pairing;

import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.access.Authorization;
import com.braterio.logfaces.server.core.EventType;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.c.AbstractPerspective;
import com.braterio.logfaces.server.util.EventBus;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PairedPerspective extends AbstractPerspective {

  private Logger logger = LogManager.getLogger(getClass());

  private List nodes = Lists.newArrayList();
  /**
   * Singleton captured once at construction.
   */
  private PairingManager pairings = PairingManager.getInstance();

  public PairedPerspective(String id, CriteriaFilter cf, Authorization auz) {
    super(id);
    setAccess(auz);
    // Fields are initialized by now, so nodes is empty and only the base filter is set.
    setFilter(cf);

    logger.info("paired perspective created: " + id);
  }

  @Override
  public void start() {
    EventBus.getInstance().register(this);
    for (Object p : pairings.getPairings()) {
      PerspectiveNode pn = new PerspectiveNode((Pairing) p, this);
      pn.start();
      nodes.add(pn);
    }
  }

  @Override
  public void stop() {
    EventBus.getInstance().unregister(this);
    super.stop();
    for (Object n : nodes) {
      ((PerspectiveNode) n).terminate();
    }
    logger.info("paired perspective terminated: " + name);
  }

  @Subscribe
  public void onEvent(LfsEvent e) {
    if (!e.is(EventType.PAIRING_CHANGED)) {
      return;
    }
    logger.info("re-pairing perspective nodes: " + name);

    for (Object p : pairings.getPairings()) {
      if (!hasNodeFor((Pairing) p)) {
        PerspectiveNode pn = new PerspectiveNode((Pairing) p, this);
        pn.start();
        nodes.add(pn);
      }
    }

    // Loops over a copy because removing from nodes while iterating it would throw
    // ConcurrentModificationException.
    for (Object n : Lists.newArrayList(nodes)) {
      if (!isPaired((PerspectiveNode) n)) {
        ((PerspectiveNode) n).terminate();
        nodes.remove(n);
      }
    }
  }


  private boolean isPaired(PerspectiveNode pn) {
    for (Object p : pairings.getPairings()) {
      // Matching is by NodeAddress equality, so two pairings to the same node count as one.
      if (((Pairing) p).getNode().equals(pn.getPairing().getNode())) {
        return true;
      }
    }
    return false;
  }


  private boolean hasNodeFor(Pairing p) {
    for (Object n : nodes) {
      if (((PerspectiveNode) n).getPairing().getNode().equals(p.getNode())) {
        return true;
      }
    }
    return false;
  }


  @Override
  public void setFilter(CriteriaFilter cf) {
    super.setFilter(cf);
    // Null only if the AbstractPerspective constructor calls setFilter, before this class's field
    // initializers run.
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
        logger.warn(String.format("failed pausing node '%s' at %s, error: %s",
            getName(), ((PerspectiveNode) n).getPairing().getNode(), e.getMessage()));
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
        logger.warn(String.format("failed resuming node '%s' at %s, error: %s",
            getName(), ((PerspectiveNode) n).getPairing().getNode(), e.getMessage()));
      }
    }

  }

}
