/*
 * Lets the server configure any receiver alike: give it a port, then a listener for its events.
 */
package com.braterio.logfaces.server.net;

public interface Portable {
  
  void setPort(int port);
  
  void setListener(LogEventListener listener);
  
}
