package com.braterio.logfaces.server.receivers;

import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventConsumer;
import com.braterio.logfaces.server.core.LogEventProducer;
import com.braterio.logfaces.server.core.LogReceiver;
import com.braterio.logfaces.server.core.Protocol;
import com.braterio.logfaces.server.core.ReceiverType;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Implementation of the XML TCP log event receiver.
 * <p/>
 * Option values are accessed from the options container, which is cloned into
 * local storage in {@link #setOptions(com.braterio.logfaces.server.conf.Options)}
 * method.
 * <p/>
 * Implementation details: <ul>
 * <li>one local (daemon) server socket thread accepts client
 * connections</li>
 * <li>each node (accepted connection) is implemented by a local thread
 * (instance of {@link TcpXmlReceiver.NodeThread})</li>
 * <li>stopping the receiver stops the acceptor thread, closes the server
 * socket and closes all accepted sockets</li>
 * </ul>
 * Node thread does the following:
 * <ul>
 * <li> registration with up-level (this) receiver as a living node, close of
 * the socket resulted with removal from the list of living nodes</li>
 * <li> log-event reading from socket, deserialization and dispatching to all up-level
 * receiver's listeners</li>
 * </ul>
 */
public class TcpXmlReceiver implements LogReceiver, LogEventProducer
{
    private final Logger log = Logger.getLogger(getClass());
    private Object id;
    private int connectionCounter; // number of established connections
    private int acceptCounter; // total number of accepted connections for all time
    private int maxConnections;
    private ServerSocket serverSocket; // listener
    private List<Socket> socketList;
    private List<LogEventConsumer> listeners;
    private volatile Thread rxThread;
    private int nofAcceptRetries; // number of consecutive server socket accept failures before an error is reported
    private int acceptRetryRate; // number of seconds to wait between consecutive server socket failures
    private boolean active;
    private Options options;

    public TcpXmlReceiver()
    {
        this.id = UUID.randomUUID().toString();
        // By default there is no connection limit.
        this.maxConnections = Integer.MAX_VALUE;
        // Vector is used because node threads add and remove sockets concurrently.
        this.socketList = new Vector<Socket>();
        this.listeners = new CopyOnWriteArrayList<LogEventConsumer>();
        this.nofAcceptRetries = 30;
        this.acceptRetryRate = 2; // number of seconds to sleep before consecutive socket accept attempts
    }

    @Override
    public Object getId()
    {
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
    public ReceiverType getType()
    {
        return ReceiverType.valueOf(options.getString("type"));
    }

    @Override
    public Protocol getProtocol()
    {
        return Protocol.valueOf(options.getString("protocol"));
    }

    @Override
    public synchronized int getNumberOfConnections()
    {
        return connectionCounter;
    }

    @Override
    public boolean isActive()
    {
        return active;
    }

    private synchronized int countConnection(int count)
    {
        connectionCounter += count;
        return connectionCounter;
    }

    @Override
    public void activateOptions() throws Exception
    {
        if (!active)
        {
            // The daemon thread executes run(), which binds the server socket and sets active.
            rxThread = new Thread(this, "lfs-tcp-receiver");
            rxThread.setDaemon(true);
            rxThread.start();

            int count = 0;
            // Polls every 100 ms for up to 51 polls (about 5.1 s). A failed bind returns from
            // run() with active still false, so the caller sees this timeout.
            while (!active)
            {
                count++;
                Thread.sleep(100);
                if (count > 50)
                {
                    throw new Exception(String.format("%s failed to bind, check port and permissions to bind", this));
                }
            }
        }
    }

    @Override
    public synchronized void shutdown(boolean permanent)
    {
        // Cleared first, so the accept loop treats the exception caused by closing the server
        // socket as a stop and does not retry.
        active = false;
        if (rxThread != null)
        {
            // Interrupting also ends a pending retry sleep in the accept loop.
            rxThread.interrupt();
            rxThread = null;
        }
        doShutdown();
    }

    private synchronized void doShutdown()
    {
        log.trace(String.format("%s shutting down", this));
        active = false;
        // The Router is re-added by run() on the next activation.
        listeners.clear();
        closeServerSocket();
        closeAllAcceptedSockets();
    }

    @Override
    public int getMaxConnections()
    {
        return maxConnections;
    }

    @Override
    public void setMaxConnections(int maxConnections)
    {
        this.maxConnections = maxConnections;
    }

    @Override
    public void addListener(LogEventConsumer consumer)
    {
        if (consumer != null && !listeners.contains(consumer))
        {
            listeners.add(consumer);
        }
    }

    @Override
    public void removeListener(LogEventConsumer consumer)
    {
        if (consumer != null)
        {
            listeners.remove(consumer);
        }
    }

    @Override
    public void dispatchEvent(LogEvent event)
    {
        // tcp does not send events itself
    }

    /**
     * Closes the server socket
     */
    private void closeServerSocket()
    {
        try
        {
            if (serverSocket != null)
            {
                serverSocket.close();
            }
        }
        catch (Exception e) // any exception things.
        {
            log.error(e.getMessage(), e);
        }
        // The reference is dropped even when close failed, so the next run binds a new socket.
        serverSocket = null;
        log.trace("socket server closed");
    }

    private synchronized void closeAllAcceptedSockets()
    {
        for (Socket socket : socketList)
        {
            try
            {
                socket.close();
            }
            catch (Exception e) // any exception things.
            {
                log.error(e.getMessage(), e);
            }
        }
        socketList.clear();
        log.trace("all connections dumped");
    }

    @Override
    public void run()
    {
        log.trace(String.format("%s thread is up", this));

        // Clears whatever an earlier run left behind before binding again.
        closeServerSocket();
        closeAllAcceptedSockets();

        String host = options.getString("host");
        int port = options.getInt("port");

        if ("any-address".equals(host))
        {
            host = null;
        }

        try
        {
            /*
            The interfaceAddress argument can be used on a multi-homed host for a ServerSocket that will only accept connect requests to one of its addresses.
            If interfaceAddress is null, the server socket will accept connections on any/all local addresses.
             */
            serverSocket = new ServerSocket(port, 0, host != null ? InetAddress.getByName(host) : null);
            // "localhost" here only labels the all-addresses case.
            log.info(String.format("%s is bound to %s:%d", this, host == null ? "localhost" : host, port));
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
            // active stays false, and activateOptions then times out.
            active = false;
            doShutdown();
            return;
        }
        // This is the flag activateOptions waits for, and it is set only after a successful bind.
        active = true;
        addListener(Router.getInstance());
        Socket socket = null;
        int failCount = 0;
        // The loop ends when shutdown nulls or interrupts rxThread from another thread.
        while (isReceiverThreadRunning())
        {
            try
            {
                socket = serverSocket.accept(); // Listening for a connection to be made to this socket and accept it
                // Only consecutive failures are counted.
                failCount = 0;
                // Node numbers start at 1 and keep growing for the receiver's lifetime.
                new NodeThread(socket, ++acceptCounter).start();
            }
            catch (Exception e)
            {
                // Once inactive, the failure came from shutdown closing the socket.
                if (! active)
                {
                    break; // exit the loop
                }
                // Only the first failure in a run is logged, to avoid flooding the log.
                if (++failCount == 1)
                {
                    log.error("server socket accept failed", e);
                }
                // The limit is reached on the 31st consecutive failure, reported as 30 × 2 = 60
                // seconds; the counter resets, so the error repeats after every further 31
                // failures.
                if (failCount > nofAcceptRetries)
                {
                    failCount = 0;
                    log.fatal(String.format("%s network error, unable to accept socket connections during %d seconds, giving up", this, nofAcceptRetries * acceptRetryRate));
                    ErrorReporter.getInstance().report(ErrorCode.NET_SOCK_ACCEPT_FAILED);
                }
                try
                {
                    Thread.sleep(acceptRetryRate * 1000);
                }
                catch (InterruptedException ie)
                {
                    log.trace("interrupted while recovering");
                    break;
                }
            }
        }
        log.info(String.format("%s is down", this));
    }

    private boolean isReceiverThreadRunning()
    {
        Thread t = rxThread;
        return t != null && !t.isInterrupted();
    }

    private class NodeThread extends Thread
    {
        private XMLSocketNode node;
        private Socket socket;

        NodeThread(Socket socket, int number)
        {
            String nodeName = String.format("lfs-node-%d", number);
            // Read for each connection, so a node uses the time setting current when it was
            // accepted.
            boolean useServerTime = options.getString("time", "source").equalsIgnoreCase("server");
            this.socket = socket;
            this.node = new XMLSocketNode(socket, nodeName, useServerTime, listeners);
            this.setName(nodeName);
        }

        @Override
        public void run()
        {
            // The connection is counted before the limit check, so the logged total includes it; a
            // rejected one is decremented again.
            TcpXmlReceiver.this.countConnection(1);
            // The size excludes this socket, so with maxConnections N the socket accepted while N
            // are already held is rejected.
            if (socketList.size() >= maxConnections)
            {
                log.warn("There are " + socketList.size() + " connected applications - maximum allowed by this license. New connection is rejected.");
                try
                {
                    socket.close();
                }
                catch (IOException ie)
                {
                }
                countConnection(-1);
                return;
            }

            log.info(String.format("connection [%s] accepted from %s, total: %d", node.getNodeName(), socket.getInetAddress().getHostName(), getNumberOfConnections()));

            socketList.add(socket);
            // Runs the node on this thread and returns when the node finishes.
            node.run();
            try
            {
                // Close errors are ignored because shutdown may already have closed the socket.
                socket.close();
            }
            catch (IOException ie)
            {
            }
            countConnection(-1);
            // Removal after closeAllAcceptedSockets has cleared the list has no effect.
            socketList.remove(socket);
            log.info(String.format("connection [%s] removed, total: %d", node.getNodeName(), getNumberOfConnections()));
        }
    }

}
