/*
 * Runs a syslog4j threaded server as a receiver and hands its messages to a SyslogReceiver event
 * handler. configure stores the new properties and then starts, stops or restarts the server
 * according to the "enabled" flag. start builds a TCP, SSL or UDP server config with that handler
 * attached, creates the server, and waits for the handler to report that it is initialized. Only
 * then does it register EventRouter as a listener and mark the receiver running. stop detaches the
 * handler and destroys the server, and the running flag makes repeated start or stop calls do
 * nothing.
 */
package com.braterio.logfaces.server.ingest2;

import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.core.Detector;
import com.braterio.logfaces.server.core.EventSink;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.Protocol;
import com.braterio.logfaces.server.core.Receiver;
import com.braterio.logfaces.server.core.ReceiverType;
import org.graylog2.syslog4j.server.SyslogServerConfigIF;
import org.graylog2.syslog4j.server.SyslogServer;
import org.graylog2.syslog4j.server.SyslogServerIF;
import org.graylog2.syslog4j.server.impl.net.tcp.TCPNetSyslogServerConfig;
import org.graylog2.syslog4j.server.impl.net.tcp.ssl.SSLTCPNetSyslogServerConfig;
import org.graylog2.syslog4j.server.impl.net.udp.UDPNetSyslogServerConfig;

import java.net.InetAddress;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyslogReceiver2 implements EventSink, Receiver {

    private static final Logger LOG = LogManager.getLogger(SyslogReceiver2.class);

    //~ Instance fields ······································································

    private Object uuid = UUID.randomUUID().toString();

    private int limit;

    private SyslogServerIF syslogServer;

    private SyslogServerConfigIF serverConfig;

    /**
     * Created anew on each start by initServer and null before the first one, so addListener,
     * removeListener and handleEvent calls made earlier are dropped.
     */
    private SyslogReceiver eventHandler;

    private XmlProperties config;

    /**
     * Set only after the handler reports initialized, and cleared by stop or by the bind timeout
     * in start.
     */
    private boolean running;

    //~ Methods ··············································································

    @Override
    public Object getId()
    {
        return uuid;
    }

    @Override
    public String toString()
    {
        // Reads type, protocol and description from config, so configure must have been given
        // non-null properties before this is called.
        return String.format("%s %s (%s) receiver",
                this.getType(),
                this.getProtocol(),
                this.config.getString("description"));
    }

    @Override
    public void configure(XmlProperties c)
    {
        // Null properties leave the current config and server state untouched.
        if (c == null) {
            return;
        }

        // Stored before the checks below because start and initServer read host, port and protocol
        // from this field.
        this.config = c.copy();
        // Running and now disabled: shut the server down.
        if (this.isRunning() && !this.config.getBoolean("enabled")) {
            this.stop(false);
            return;
        }

        // Stopped and now enabled: bring the server up.
        if (!this.isRunning() && this.config.getBoolean("enabled")) {
            this.start();
            return;
        }

        // Running and still enabled: restart so a changed host, port or protocol is bound. Stopped
        // and disabled falls through with nothing to do.
        if (this.isRunning()) {
            this.stop(false);
            this.start();
        }
    }

    @Override
    public XmlProperties getConfig()
    {
        return config;
    }

    @Override
    public ReceiverType getType()
    {
        // Enum.valueOf throws IllegalArgumentException when the "type" string names no constant.
        return ReceiverType.valueOf(this.config.getString("type"));
    }

    @Override
    public Protocol getProtocol()
    {
        return Protocol.valueOf(this.config.getString("protocol"));
    }

    /**
     * Left empty because the threaded syslog4j instance does the listening, not a thread running
     * this method.
     */
    @Override
    public void run()
    {

    }

    @Override
    public void addListener(Detector listener)
    {
        if (this.eventHandler != null) {
            this.eventHandler.addListener(listener);
        }
    }

    @Override
    public void removeListener(Detector listener)
    {
        if (this.eventHandler != null) {
            this.eventHandler.removeListener(listener);
        }
    }

    @Override
    public void handleEvent(LogEvent e)
    {
        if (this.eventHandler != null) {
            this.eventHandler.handleEvent(e);
        }
    }

    @Override
    public void start()
    {
        try {
            // A second start while running would otherwise create another server under the same
            // id.
            if (this.running) {
                return;
            }

            this.initServer();

            // Polls every 100 ms. attempts is checked after each sleep, so the 51st sleep ends
            // with attempts at 51 and the teardown runs after about 5.1 s.
            int attempts = 0;
            while (!this.eventHandler.isInitialized()) {
                attempts++;
                Thread.sleep(100);
                if (attempts > 50) {
                    // Same teardown order as stop: detach the handler, then destroy the named
                    // instance.
                    this.serverConfig.removeEventHandler(this.eventHandler);
                    SyslogServer.destroyInstance(this.syslogServer);
                    this.syslogServer = null;
                    this.serverConfig = null;
                    this.running = false;
                    throw new Exception(String.format("%s failed to bind, see internal log for details", this));
                }
            }
            // EventRouter is attached only once the handler is ready, so a failed bind leaves no
            // listener behind.
            this.addListener(EventRouter.getInstance());
            this.running = true;
        }
        catch (Throwable exception) {
            // Lets the checked exceptions here (InterruptedException and the bind-timeout
            // Exception) leave start unchanged, although its signature declares none.
            throw rethrowUnchecked(exception);
        }
    }

    private void initServer()
    {
        try {
            Protocol protocol = this.getProtocol();
            // Defaults to null when no host is set, which has the same effect as "any-address"
            // below.
            String host = this.config.getString("host", null);
            int port = this.config.getInt("port");

            // "any-address" binds to all local interfaces
            if ("any-address".equals(host)) {
                host = null;
            }

            // Any protocol constant other than tcp, ssl or udp ends in the "protocol not
            // supported" exception, which is rethrown unchecked.
            switch (protocol) {
                case tcp:
                    this.serverConfig = new TCPNetSyslogServerConfig();
                    break;
                case ssl:
                    // Keystore path and password come from JVM system properties and default to an
                    // empty string when those are unset.
                    this.serverConfig = new SSLTCPNetSyslogServerConfig();
                    ((SSLTCPNetSyslogServerConfig) this.serverConfig)
                            .setKeyStore(System.getProperty("com.braterio.logfaces.security.keyStore",""));
                    ((SSLTCPNetSyslogServerConfig) this.serverConfig)
                            .setKeyStorePassword(System.getProperty("com.braterio.logfaces.security.keyPass",""));
                    break;
                case udp:
                    this.serverConfig = new UDPNetSyslogServerConfig();
                    break;
                default:
                    throw new Exception("protocol not supported");
            }

            // Built from the same config, so the handler sees the same properties as this
            // receiver.
            this.eventHandler = new SyslogReceiver(this.config);
            
            this.serverConfig.addEventHandler(this.eventHandler);
            this.serverConfig.setHost(host);
            this.serverConfig.setPort(port);
            // Asks syslog4j to parse structured-data sections of incoming messages.
            this.serverConfig.setUseStructuredData(true);

            // -1 means the socket buffer size is left at its default, and it is logged as
            // "default". The syslog server takes no buffer size, so the value is only reported.
            int rcvBufSize = -1;

            try {
                rcvBufSize = Integer.parseInt(System.getProperty("com.braterio.logfaces.so.rcvbuf", "-1"));
            }
            catch (Exception e) {
                // On an unparsable value, rcvBufSize stays -1.
                LOG.warn(String.format("expecting valid integer at %s", "com.braterio.logfaces.so.rcvbuf"));
            }

            // Instances are registered by name, so each receiver's server goes under its own id.
            this.syslogServer = SyslogServer.createThreadedInstance(this.uuid.toString(), this.serverConfig);
            // With no host given, the address logged is the local host's address, not the wildcard
            // address actually bound.
            LOG.info(String.format("%s bound to %s:%d, rxbufsize: %s",
                    this,
                    (host == null ? InetAddress.getLocalHost().getHostAddress() : host),
                    port,
                    (rcvBufSize < 0 ? "default" : rcvBufSize)));
        }
        catch (Throwable exception) {
            throw rethrowUnchecked(exception);
        }
    }

    @Override
    public void stop(boolean force)
    {
        // Stopping a receiver that is not running is a no-op. The force argument is not read
        // anywhere in this method.
        if (!this.running) {
            return;
        }

        this.serverConfig.removeEventHandler(this.eventHandler);
        SyslogServer.destroyInstance(this.syslogServer);

        this.syslogServer = null;
        this.serverConfig = null;
        this.running = false;
        LOG.info(String.format("%s is down", this));
    }

    @Override
    public boolean isRunning()
    {
        return this.running;
    }

    @Override
    public int getBacklog()
    {
        // Always 0 because this class keeps no queue of its own.
        return 0;
    }

    public int getLimit()
    {
        return limit;
    }

    @Override
    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    /**
     * Unchecked cast to the type parameter T: at the call sites T is inferred as RuntimeException,
     * and the cast is erased, so the original throwable is thrown as it is. The RuntimeException
     * return type exists only so callers can write "throw".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T {
        throw (T) exception;
    }
}
