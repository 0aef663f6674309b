/*
 * Feeds the server's own log4j events into the same handling as received ones: append tags each
 * event with application and hostname properties and the current NDC, then passes it to
 * handleLogEvent on the object f.a() returns.
 */
package com.braterio.logfaces.server.net;

import com.braterio.logfaces.server.f;

import java.net.InetAddress;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.NDC;
import org.apache.log4j.spi.LoggingEvent;

public class LfsInternalAppender extends AppenderSkeleton {
  
  /**
   * The no-argument form passes true, which the boolean constructor hands unchanged to
   * AppenderSkeleton.
   */
  public LfsInternalAppender() {
    this(true);
  }
  
  public LfsInternalAppender(boolean immediateFlush) {
    super(immediateFlush);
  }

  public void activateOptions() {
  }

  /**
   * Creates and process internal event
   */
  public synchronized void append(LoggingEvent event) {
    try {
      // Any exception here, including a failing local host lookup, is caught and the event is
      // dropped, so append never throws back to the logging call.
      event.setProperty("application", "LFS");
      event.setProperty("hostname", InetAddress.getLocalHost().getHostName());
      event.setNDC(NDC.peek());
      f.a().handleLogEvent(event);
    } catch (Exception e) {
    }
  }

  public synchronized void close() {
  }

  /**
   * No layout is needed because events are passed on as objects, not formatted text.
   */
  public boolean requiresLayout() {
    return false;
  }

}
