/*
 * Contract for a link to a remote node: start and stop it, reach its LfsRemote, and read the pair
 * id and timing intervals.
 */
package com.braterio.logfaces.server.pairing;

import com.braterio.logfaces.server.NodeAddress;
import com.braterio.logfaces.server.remoting.LfsRemote;

/**
 * Logfaces Server pairing interface.
 */
public interface Pairing {

  void start(NodeAddress node);

  void stop();
  
  void restart();
  
  LfsRemote getRemote();
  
  String getPairId();
  
  NodeAddress getNode();
  
  boolean isConnected();
  
  long getPollInterval();
  
  long getRetryInterval();
  
}
