/*
 * Builds and manages log4j receivers from a map of ReceiverVO settings, keyed by name in a sorted
 * map. initialize() creates each configured class by reflection, sets its port and name, activates
 * enabled ones and stores them. shutdownAll() shuts every receiver down and empties the map;
 * restart() runs the two in that order. The other methods look receivers up by name to change
 * ports, report activity, count connections or toggle them.
 */
package com.braterio.logfaces.server;

import com.braterio.logfaces.server.net.LfsXMLSocketReceiver;
import com.braterio.logfaces.server.net.LogEventDispatcher;
import com.braterio.logfaces.server.net.Portable;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.vo.ReceiverVO;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.log4j.net.PortBased;
import org.apache.log4j.plugins.Pauseable;
import org.apache.log4j.plugins.Receiver;

/**
 * Encapsulates creation and lifecycle control of receivers.
 */
public class ReceiverHub
{

  private static Logger log = Logger.getLogger(ReceiverHub.class.getName());

  private static ReceiverHub instance;

  private TreeMap receivers = new TreeMap();

  private boolean running;

  private ReceiverHub()
  {
  }

  public static ReceiverHub getInstance()
  {
    if (instance == null)
    {
      instance = new ReceiverHub();
    }
    return instance;
  }

  public void initialize(Map vos)
  {
    try
    {
      createReceivers(vos);
    }
    catch (RuntimeException e)
    {
      // Receivers created before the failure stay in the map, and the running flag is not set.
      EngineService.getInstance().addLastError(ErrorType.NET_HUB_INIT);
      throw e;
    }
    setRunning(true);
    log.debug("hub initialized");
  }

  public void setDispatcher(LogEventDispatcher ped)
  {
    // Every stored receiver must implement Portable, or this cast fails.
    Iterator i = receivers.values().iterator();
    while (i.hasNext())
    {
      Receiver r = (Receiver) i.next();
      ((Portable) r).setDispatcher(ped);
    }
  }

  private synchronized void setRunning(boolean running)
  {
    this.running = running;
  }

  public synchronized boolean isRunning()
  {
    return this.running;
  }

  private TreeMap createReceivers(Map vos)
  {
    Iterator i = vos.values().iterator();
    while (i.hasNext())
    {
      ReceiverVO vo = (ReceiverVO) i.next();
      try
      {
        // getClas() must name a fully qualified class with a public no-argument constructor, which
        // newInstance() needs.
        Class c = Class.forName(vo.getClas());
        Object r = c.newInstance();
        if (!(r instanceof Receiver) || !(r instanceof Pauseable))
        {
          throw new Exception(vo.getClas() + " must be of Receiver & Pauseable type");
        }
        if (r instanceof Portable)
        {
          Method m = c.getMethod("setPort", new Class[] { int.class });
          Object[] args = new Object[] { new Integer(vo.getPort()) };
          m.invoke(r, args);
        }
        Receiver receiver = (Receiver)r;
        receiver.setName(vo.getName());
        // Disabled receivers are still stored without activation, so setReceiverEnabled can turn
        // them on later.
        if (vo.isEnabled())
        {
          ((Pauseable) r).setPaused(false);
          receiver.activateOptions();
          // The one-second pause comes before isActive() is checked, so each enabled receiver adds
          // at least a second to start-up. A receiver still inactive after the pause stops the
          // whole loop.
          Thread.sleep(1000);
          if (!receiver.isActive())
          {
            throw new Exception("Receiver [" + receiver.getName() + "] failed to initialize. Please verify that port " + vo.getPort() + " is available.");
          }
        }
        // A later VO whose name is already in the map replaces the earlier entry.
        receivers.put(vo.getName(), receiver);
        log.debug("constructed receiver " + receiver.getName() + " on port " + vo.getPort() + ", enabled = " + vo.isEnabled());
      }
      catch (Throwable t)
      {
        // Checked exceptions go out unchanged, so initialize() records NET_HUB_INIT only for
        // runtime exceptions, not for the type-check Exception above.
        throw rethrow(t);
      }
    }
    return this.receivers;
  }

  public void shutdownAll()
  {
    Iterator i = receivers.values().iterator();
    while (i.hasNext())
    {
      Receiver r = (Receiver) i.next();
      try
      {
        // A failure in one receiver is logged and the loop goes on, so every receiver gets a
        // shutdown call before the map is cleared.
        r.shutdown();
      }
      catch (RuntimeException e)
      {
        log.warn(r.getName() + " receiver didn't shut down properly: " + e.getMessage());
      }
    }
    this.receivers.clear();
    setRunning(false);
    log.debug("terminated");
  }

  public void restart(Map vos)
  {
    shutdownAll();
    initialize(vos);
  }

  /**
   * @return Port number, if PortBased receiver exists and 0 otherwise
   */
  public int getPort(String receiverName)
  {
    Receiver r = (Receiver) this.receivers.get(receiverName);
    if (r == null)
    {
      return 0;
    }
    if (!(r instanceof PortBased))
    {
      return 0;
    }
    return ((PortBased) r).getPort();
  }

  /**
   * @param receiverName
   *          Receiver name, throws exception if it doesn't exist
   * @param port
   *          Port number, set only on a port-based receiver; throws
   *          exception if out of range
   */
  public void setPort(String receiverName, int port)
  {
    Receiver r = (Receiver) this.receivers.get(receiverName);
    if (r == null)
    {
      throw new IllegalArgumentException(receiverName + " is not available");
    }
    if (!(r instanceof PortBased))
    {
      return;
    }
    // Checked only after the PortBased test, so for a receiver that is not port-based any value is
    // ignored without error.
    if (port <= 0 || port > 65000)
    {
      throw new IllegalArgumentException("port number must be in range 1 - 65000");
    }
    ((Portable) r).setPort(port);
  }

  /**
   * @param receiverName
   *          Receiver name
   * @return True if receiver is active and false otherwise
   */
  public boolean isReceiverActive(String receiverName)
  {
    Receiver r = (Receiver) this.receivers.get(receiverName);
    if (r == null)
    {
      return false;
    }
    return r.isActive();
  }

  /**
   * Returns total number of all sockets connected.
   * 
   */
  public int getConnectionCount()
  {
    int conns = 0;
    Iterator i = receivers.values().iterator();
    while (i.hasNext())
    {
      Receiver r = (Receiver) i.next();
      // Only LfsXMLSocketReceiver instances add to the count; an empty map gives 0.
      if (r instanceof LfsXMLSocketReceiver)
      {
        conns = conns + ((LfsXMLSocketReceiver) r).getConnectionCounter();
      }
    }
    return conns;
  }

  /**
   * @param receiverName
   *          Receiver name
   * @param enabled
   *          true will enable receiver with given name and false will disable
   *          it.
   * @throws if
   *           receiver with given name doesn't exist
   */
  public void setReceiverEnabled(String receiverName, boolean enabled)
  {
    try
    {
      try
      {
        Receiver r = (Receiver) this.receivers.get(receiverName);
        if (r == null)
        {
          throw new Exception(receiverName + " doesn't exist");
        }
        // Enabling an active receiver or disabling an inactive one does nothing.
        if (enabled && !r.isActive())
        {
          ((Pauseable) r).setPaused(false);
          r.activateOptions();
          log.info(receiverName + " is enabled");
        }
        else
          if (!enabled && r.isActive())
          {
            r.shutdown();
            log.info(receiverName + " is disabled");
          }
      }
      catch (RuntimeException e)
      {
        // Only runtime exceptions are recorded as NET_RECEIVER_INIT. The checked "doesn't exist"
        // Exception skips this catch and leaves through the outer rethrow.
        EngineService.getInstance().addLastError(ErrorType.NET_RECEIVER_INIT);
        throw e;
      }
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  // rethrows any throwable unchanged, without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

}
