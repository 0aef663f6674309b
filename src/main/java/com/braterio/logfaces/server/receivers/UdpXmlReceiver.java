/*
 * Receives log4j XML events over UDP and passes them to registered consumers through two daemon
 * threads. The receiver thread, which runs this object, binds a datagram socket, sets active and
 * queues the text of each packet with the Dispatcher. The Dispatcher drains that queue in batches,
 * decodes the XML into log4j events, fills in host and application properties and forwards each
 * converted event to every consumer. activateOptions starts the receiver, waits for the bind and
 * then starts the Dispatcher; shutdown clears active, closes the socket and joins both threads,
 * with the volatile active flag serving as the stop signal for both loops.
 */
package com.braterio.logfaces.server.receivers;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventConsumer;
import com.braterio.logfaces.server.core.LogEventFactory;
import com.braterio.logfaces.server.core.LogEventProducer;
import com.braterio.logfaces.server.core.LogReceiver;
import com.braterio.logfaces.server.core.Protocol;
import com.braterio.logfaces.server.core.ReceiverType;
import org.apache.log4j.receivers.xml.XMLDecoder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.apache.log4j.receivers.spi.Decoder;
import org.apache.log4j.spi.LoggingEvent;

/**
 * XML/UDP Log receiver.
 *
 * Implementation notes:
 * <pre>
 * dispatcher thread attempts each 300ms to dispatch the local queue
 * whatever is in the local queue is dispatched to all listeners in batch (all at once)
 * </pre>
 */
public class UdpXmlReceiver implements LogReceiver, LogEventProducer {

    private final Logger log = Logger.getLogger(getClass().getName());

    private Object id;

    /**
     * Receive buffer size; receive discards any bytes of a longer datagram beyond 16384.
     */
    private static final int PACKET_LENGTH = 16384;

    /**
     * Written by the receiver thread and by shutdown and read by both worker loops, hence
     * volatile.
     */
    private volatile boolean active;

    private Thread receiver;
    private DatagramSocket socket;
    private Dispatcher dispatcher;

    // might change while running
    private Options options;
    /**
     * Cached from the options at activation; true only for a "time" option of "server".
     */
    private boolean serverTime;

    /**
     * Used only from the Dispatcher thread.
     */
    private Decoder decoder;
    private LogEventFactory factory;
    private List<LogEventConsumer> listeners;

    public UdpXmlReceiver()
    {
        id = UUID.randomUUID().toString();
        decoder = new XMLDecoder();
        factory = LogEventFactory.getInstance();
        listeners = new CopyOnWriteArrayList<LogEventConsumer>();
    }

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public String toString()
    {
        return String.format("%s %s (%s) receiver", getType(), getProtocol(), options.getString("description"));
    }

    @Override
    public void setOptions(Options o) throws Exception
    {
        if (o == null)
        {
            return;
        }
        // keep our own copy of the options
        options = o.clone();

        // Three cases: active but now disabled stops; inactive but enabled starts; active and
        // still enabled restarts so that the new host, port and time setting take effect.
        if (isActive() && !options.getBoolean("enabled"))
        {
            shutdown(false);
            return;
        }
        if (!isActive() && options.getBoolean("enabled"))
        {
            activateOptions();
            return;
        }

        if (isActive())
        {
            shutdown(false);
            activateOptions();
        }
    }

    @Override
    public Options getOptions()
    {
        return options;
    }

    @Override
    public ReceiverType getType() {
        return ReceiverType.valueOf(options.getString("type"));
    }

    @Override
    public Protocol getProtocol() {
        return Protocol.valueOf(options.getString("protocol"));
    }

    @Override
    public void addListener(LogEventConsumer consumer) {
        if (consumer != null && !listeners.contains(consumer))
        {
            listeners.add(consumer);
        }
    }

    @Override
    public void removeListener(LogEventConsumer consumer) {
        if (consumer != null)
        {
            listeners.remove(consumer);
        }
    }

    @Override
    public void dispatchEvent(LogEvent event)
    {
        // udp does not send events itself
    }

    @Override
    public synchronized void shutdown(boolean permanent) {
        log.trace(String.format("%s shutting down", this));

        // Returns early when never activated or already stopped, so a second call neither closes
        // nor joins again.
        if (!active) // don't shut it down twice
        {
            return;
        }

        // Consumers are dropped first, so events still queued are decoded but delivered to nobody.
        listeners.clear();
        active = false;

        if (socket != null)
        {
            // Closing the socket makes a blocked receive throw SocketException, which the receiver
            // loop swallows before it sees active is false and exits.
            socket.close();
        }

        // wake the dispatcher and wait for both threads to finish
        try
        {
            if (dispatcher != null)
            {
                // close wakes the Dispatcher from its wait on the queue so it notices active is
                // false; join then blocks until its run returns.
                dispatcher.close();
                dispatcher.join();
            }
            if (receiver != null)
            {
                receiver.join();
            }
        }
        catch (InterruptedException ie)
        {
            // do nothing
        }
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void activateOptions() throws Exception
    {
        if (!active)
        {
            // Read before the threads start; a later change takes effect only through shutdown and
            // reactivation.
            serverTime = options.getString("time", "source").equalsIgnoreCase("server");

            // Created before the receiver starts because run appends to it as soon as packets
            // arrive.
            dispatcher = new Dispatcher();
            receiver = new Thread(this, "lfs-udp-receiver");
            receiver.setDaemon(true);
            receiver.start();

            int count = 0;
            // active is set by run after binding. Polling every 100 ms, this gives up when count
            // reaches 51, about 5.1 seconds; by then the receiver thread has already returned, and
            // the Dispatcher is never started.
            while (!active)
            {
                count++;
                Thread.sleep(100);
                if (count > 50)
                {
                    throw new Exception(String.format("%s failed to bind, check port and permissions to bind", this));
                }
            }

            // Created before the receiver starts, started only after binding, and stopped by shutdown through close().
            dispatcher.start();
        }
    }

    @Override
    public int getNumberOfConnections() {
        // Datagram receiving has no connections, so this count and the maximum both report zero.
        return 0;
    }

    @Override
    public int getMaxConnections() {
        return 0;
    }

    @Override
    public void setMaxConnections(int maxConnections) {
        // do nothing
    }

    class Dispatcher extends Thread {

        /**
         * Queue shared by the receiver thread, which appends to it, and this thread, which drains
         * it; every access holds its monitor.
         */
        private List<String> list = new ArrayList<String>();

        public Dispatcher() {
            setDaemon(true);
        }

        public void append(String data) {
            synchronized (list) {
                list.add(data);
                // Wakes the Dispatcher if it is waiting for an empty queue to fill.
                list.notify();
            }
        }

        void close() {
            synchronized (list) {
                list.notify();
            }
        }

        @Override
        public void run() {
            // Local batch buffer, so decoding and delivery run without holding the queue lock and
            // the receiver can keep appending.
            List<String> list2 = Lists.newArrayList();

            while (active) {
                // Grab current queue
                synchronized (list) {
                    try {
                        // The 300 ms timed wait rechecks active even if no notify arrives, and the
                        // loop absorbs wakeups that find the queue still empty.
                        while (active && list.size() == 0) {
                            list.wait(300);
                        }
                        // The whole queue moves in one step: with three packets queued, all three
                        // are copied to list2 and the queue is emptied, then they are decoded
                        // outside the lock.
                        if (list.size() > 0) {
                            list2.addAll(list);
                            list.clear();
                        }
                    } catch (InterruptedException ie) {
                        // do nothing
                    }
                }
                // Process the events in queue
                if (list2.size() > 0) {
                    Iterator<?> iter = list2.iterator();
                    while (iter.hasNext()) {
                        String data = (String) iter.next();
                        // One packet may carry several XML events, which decodeEvents returns as a
                        // list; a null result skips the packet.
                        List<?> v = decoder.decodeEvents(data);
                        if (v != null) {
                            Iterator<?> eventIter = v.iterator();
                            while (eventIter.hasNext()) {
                                safeDispatch((LoggingEvent) eventIter.next());
                            }
                        }
                    }
                    // The batch buffer is emptied for reuse in the next round.
                    list2.clear();
                } else {
                    try {
                        synchronized (this) {
                            wait(1000);
                        }
                    } catch (InterruptedException ie) {
                        // do nothing
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        // Read on the receiver thread from the options stored when activation began.
        String host = options.getString("host");
        int port = options.getInt("port");

        // "any-address" becomes a null address, so the datagram socket binds to the wildcard
        // address.
        if ("any-address".equals(host))
        {
            host = null;
        }

        try
        {
            socket = new DatagramSocket(port, host != null ? InetAddress.getByName(host) : null);
        }
        catch (Exception e)
        {
            // On bind failure active stays false, which makes activateOptions time out and throw.
            log.fatal(e.getMessage(), e);
            return;
        }
        active = true;
        // Attached on each activation; shutdown clears the listeners, and addListener skips
        // duplicates.
        addListener(Router.getInstance());

        log.info(String.format("%s is bound to %s:%d", this, host == null ? "localhost" : host, port));

        byte[] b = new byte[PACKET_LENGTH];
        // One buffer and packet are reused for every receive; getLength limits the decoded text to
        // the bytes actually received, and new String copies them out before the next receive
        // overwrites the buffer.
        DatagramPacket p = new DatagramPacket(b, b.length);
        while (active) {
            try {
                socket.receive(p);
                dispatcher.append(new String(p.getData(), 0, p.getLength(), "UTF-8"));
            } catch (SocketException se) {
                // do nothing
            } catch (IOException ioe) {
                log.error("", ioe); // hopefully never seen
            }
        }

        log.info(String.format("%s is down", this));
    }

    /**
     * Runs on the Dispatcher thread and sets missing properties on the log4j event before it is
     * converted.
     */
    private void safeDispatch(LoggingEvent event) {
        // assign machine name
        if (event.getProperty("hostname") == null) {
            // A missing hostname falls back to the log4jmachinename property, or to "unknown" when
            // that is absent as well.
            String hst = event.getProperty("log4jmachinename");
            event.setProperty("hostname", hst != null ? hst : "unknown");
        }
        // assign application name
        if (event.getProperty("application") == null) {
            String app = event.getProperty("log4japp");
            // A missing application falls back to log4japp and then to the hostname set above, so
            // it is never left null.
            event.setProperty("application", app != null ? app : event.getProperty("hostname"));
        }

        for (LogEventConsumer listener : listeners)
        {
            try
            {
                // make is called once for each consumer; an exception from one consumer is
                // swallowed so the others still receive the event.
                listener.handleLogEvent(factory.make(event, serverTime));
            }
            catch (Exception ie)
            {
                // whatever happened to listener, we should ignore it
            }
        }
    }
}
