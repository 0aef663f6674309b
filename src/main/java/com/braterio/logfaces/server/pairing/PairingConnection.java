/*
 * Connects to a remote server over Hessian, pairs with it, and keeps the link alive with a
 * PairingWatchdog thread. start attempts a first connection and then starts the watchdog, which
 * reconnects and pings on its own. remote is null while the link is down, and setRemote logs each
 * down transition once. The remote's session timeout sets the ping interval and read timeout.
 */
package com.braterio.logfaces.server.pairing;

import com.caucho.hessian.client.HessianProxyFactory;
import com.braterio.logfaces.server.NodeAddress;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.util.Util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logfaces Server pairing with remote LFS Server.
 */
public class PairingConnection implements Pairing {

  private static Logger logger = LogManager.getLogger(PairingConnection.class);
  
  NodeAddress node;
  String pairId;
  long pollInterval = 10000L;
  long retryInterval = 5000L;
  /**
   * Replaced in connect by the timeout the remote reports.
   */
  private long sessionTimeout = pollInterval;
  LfsRemote remote;
  
  private PairingWatchdog watchdog;
  /**
   * Set once a down message is logged, so repeated failures log only once until the link returns.
   */
  private boolean downLogged;

  @Override
  public void start(NodeAddress sa) {
    this.node = sa;
    
    try {
      logger.info(String.format("starting paired connection %s", sa));
      connect();
    }
    catch (Throwable e) {
    }
    
    // A failed first connect is ignored; the watchdog keeps retrying it.
    watchdog = new PairingWatchdog(this);
    watchdog.start();
    logger.info(String.format("paired connection started %s", sa));
  }
  
  @Override
  public void stop() {
    if(watchdog != null) {
      watchdog.stop();
    }
    
    try {
      // Errors are ignored, including a null remote when the connection never came up.
      remote.disconnect(pairId);
    }
    catch (Exception e) {
    }
    
    setRemote(null);
    
    logger.info("paired connection closed: " + node.toString());
  }
  
  @Override
  public void restart() {
    logger.info("restarting conection with " + node);
    stop();
    start(node);
  }

  @Override
  public synchronized LfsRemote getRemote() {
    return remote; 
  }

  @Override
  public String getPairId() {
    // Pair id is reported only while connected.
    return remote != null ? pairId : null;
  }

  @Override
  public NodeAddress getNode() {
    return node;
  }
  
  @Override
  public boolean isConnected() {
    return remote != null;
  }
  
  @Override
  public long getPollInterval() {
    return pollInterval;
  }
  
  @Override
  public long getRetryInterval() {
    return retryInterval;
  }

  /**
   * Updates remote and logs if node down/up.
   */
  protected synchronized void setRemote(LfsRemote rn) {
    remote = rn;
    if(remote == null) {
      if(!downLogged) {
        logger.warn(String.format("paired connection %s is down", node));
        downLogged = true;
      }
    }
    else {
      logger.info(String.format("paired connection %s is alive", node));
      downLogged = false;
    }
  }
  
  protected void connect() throws Exception {
    // The watchdog calls this every cycle, so an existing link makes it a no-op.
    if(getRemote() != null) {
      return;
    }

    String url = String.format("%s://%s:%d/remote", node.isSecure() ? "https" : "http", node.getHost(), node.getPort());
    try {
      HessianProxyFactory factory = new HessianProxyFactory();
      LfsRemote remote = (LfsRemote) factory.create(LfsRemote.class, url);
      this.pairId = remote.pair(Util.getLocalAddress().getHostAddress());
      sessionTimeout = remote.getSessionTimeout();
      // A 30000 ms session timeout gives a ping every 10000 ms and a 35000 ms read timeout.
      pollInterval = sessionTimeout / 3;
      factory.setReadTimeout(sessionTimeout + 5000);
      setRemote(remote);
    }
    catch (Throwable e) {
      if(!downLogged) {
        logger.error(String.format("unable to connect %s, %s", url, e.getMessage()));
      }
      // Any Throwable is wrapped as an Exception so the watchdog's catch handles it.
      throw new Exception(e);
    }
  }
  
}
