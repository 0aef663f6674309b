package com.braterio.logfaces.server;

import com.braterio.logfaces.server.net.LfsReceiver;
import com.braterio.logfaces.server.net.LogEventDispatcher;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.Errors;
import com.braterio.logfaces.server.vo.ReceiverVO;

import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Application Hub(s) knows what is running. It instantiate components and manage them at high level.
 */
public class Hub {

    /**
     * Lazily created single instance, shared by every caller of getInstance().
     */
    private static Logger log = Logger.getLogger(Hub.class.getName());
    private static Hub instance = null;

    private TreeMap<String, LfsReceiver> receivers;
    private boolean initialized;
    private String binding = "localhost";
    private boolean ssl;

    private Hub() {
        receivers = new TreeMap<String, LfsReceiver>();
    }

    /**
     * Getting instance of Application Hub
     * 
     * @return instance of Application Hub
     */
    public static synchronized Hub getInstance() {
        // Synchronized, so concurrent first calls still create only one Hub.
        if (instance == null) {
            instance = new Hub();
        }
        return instance;
    }

    /**
     * Initialize Hub
     * @param binding local IP address to bind receivers to
     * @param ssl use SSL/TLS or not
     * @throws Exception
     */
    public void initialize(Map<String, ReceiverVO> cfg, String binding, boolean ssl) throws Exception {
        try {
            // Stored before constructReceivers because it applies these values to every receiver
            // it builds.
            this.binding = binding;
            this.ssl = ssl;
            constructReceivers(cfg);
        } catch (Exception e) {
            // Any failure, checked or unchecked, records NET_HUB_INIT before it propagates.
            Errors.getInstance().add(ErrorType.NET_HUB_INIT);
            throw e;
        }
        // Reached only if every receiver was built, so any failure leaves the Hub marked
        // uninitialized.
        setInitialized(true);
        log.info("hub initialized");
    }

    /**
     * Get binding address for receivers
     * @return IP address receivers are bound to
     */
    public String getBinding() {
        return binding;
    }

    /**
     * Sets LogEventDispatcher in each receiver
     * 
     * @param dispatcher event dispatcher that dispatches events further in application
     */
    public void setDispatcher(LogEventDispatcher dispatcher) {
        // Applies only to receivers now in the map; restart replaces them with new instances, so
        // the dispatcher must be set again afterwards.
        for (LfsReceiver receiver : receivers.values()) {
            receiver.setDispatcher(dispatcher);
        }
    }

    private synchronized void setInitialized(boolean value) {
        this.initialized = value;
    }

    /**
     * Returns status whether Hub is initialized or not
     * 
     * @return true if Hub is ready to be used
     */
    public synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Instantiates receivers
     * 
     * @throws Exception problem during construction of receivers
     */
    private void constructReceivers(Map<String, ReceiverVO> cfg) throws Exception {

        for (ReceiverVO vo : cfg.values()) {
            // The configured class must have a public no-argument constructor and implement
            // LfsReceiver.
            Class<?> cls = Class.forName(vo.getClas());
            Object obj = cls.newInstance();
            if (!(obj instanceof LfsReceiver)) {
                throw new Exception(vo.getClas() + " must be of LfsReceiver type"); 
            }
            LfsReceiver receiver = (LfsReceiver)obj;
            receiver.setName(vo.getName());
            receiver.setHost(binding);
            receiver.setPort(vo.getPort());
            receiver.setSsl(ssl);
            // Disabled receivers are still configured and kept in the map, so enableReceiver can
            // start them later by name.
            if (vo.isEnabled()) {
                receiver.setPaused(false);
                receiver.activateOptions();
                // Each enabled receiver adds about one second to initialization, e.g. three
                // enabled receivers take at least three seconds.
                Thread.sleep(1000); // give the receiver time to start before checking it
                if (receiver.isActive() == false) {
                    throw new Exception("Receiver [" + receiver.getName() + "] failed to initialize. Please verify that port " + vo.getPort() +
                            " is available.");
                }
            }
            // Keyed by name; the TreeMap keeps receivers in name order, which is the order used
            // for shutdown and the other loops.
            receivers.put(vo.getName(), receiver);
            log.trace("constructed receiver " + receiver.getName() + " on port " + vo.getPort() + ", enabled = " + vo.isEnabled());
        }
    }

    /**
     * Finalize all resources during termination 
     */
    public void terminate() {
        // A failed shutdown is only logged, so one receiver cannot keep the rest from shutting
        // down.
        for (LfsReceiver receiver : receivers.values()) {
            try {
                receiver.shutdown();
            } catch (RuntimeException e) {
                log.warn(receiver.getName() + " receiver didn't shut down properly: " + e.getMessage());
            }
        }
        // Cleared even if some shutdowns failed, so initialize always starts from an empty map.
        receivers.clear();
        setInitialized(false);
        log.info("hub terminated");
    }

    /**
     * Restart whole Hub with new configuration
     * @param binding local IP address to bind receivers to
     * @param ssl use SSL/TLS or not
     * @throws Exception under any kind of problem
     */
    public void restart(Map<String, ReceiverVO> cfg, String binding, boolean ssl) throws Exception {
        // Old receivers are shut down before new ones are created, so their ports can be bound
        // again.
        terminate();
        initialize(cfg, binding, ssl);
    }

    /**
     * Retrieves port of receiver with given name. Returns 0 if receiver with given name is not available.
     * 
     * @param name name of receiver
     * @return port of receiver
     */
    public int getReceiverPort(String name) {
        LfsReceiver rx = receivers.get(name);
        // 0 means no receiver with that name.
        return rx == null ? 0 : rx.getPort();
    }

    /**
     * Changes binding port of receiver with given name.
     * 
     * @param name name of receiver
     * @param port port to set
     */
    public void setReceiverPort(String name, int port) throws IllegalArgumentException {
        LfsReceiver rx = receivers.get(name);
        if (rx == null) {
            throw new IllegalArgumentException(name + " is not available");
        }
        // Accepts 1 to 65534; both 0 and 65535 are rejected.
        if (port <= 0 || port >= 65535) {
            throw new IllegalArgumentException("port number must be in range 1 - 65534");
        }
        rx.setPort(port);
    }

    /**
     * Returns status whether receiver with given name is enabled or not
     * 
     * @param name name of receiver
     * @return true if receiver is enabled
     */
    public boolean isReceiverEnabled(String name) {
        LfsReceiver rx = receivers.get(name);
        // Reports the running state, not the configured enabled flag; an unknown name gives false.
        return rx == null ? false : rx.isActive();
    }

    /**
     * Returns number of currently active connections
     * 
     * @return number of active connections
     */
    public int getNumberOfActiveConnections() {
        int cnt = 0;
        for (LfsReceiver receiver : receivers.values()) {
            cnt += receiver.getNumberOfConnections();
        }
        return cnt;
    }

    /**
     * Changes maximal number of connections for each receiver
     * 
     * @param max number of connections to enable
     */
    public void setMaxConnections(int max) {
        for (LfsReceiver receiver : receivers.values()) {
            receiver.setMaxConnections(max);
        }
    }

    /**
     * Enable or disable specific receiver
     * 
     * @param name receiver's name to enable/disable
     * @param enable true for enabling, false for disabling receiver
     */
    public void enableReceiver(String name, boolean enable) throws Exception {
        try {
            LfsReceiver receiver = receivers.get(name);
            if (receiver == null) {
                throw new Exception(name + " doesn't exist");
            }
            // Enabling an active receiver or disabling an inactive one does nothing.
            if (enable && receiver.isActive() == false) {
                receiver.setPaused(false);
                receiver.activateOptions();
                log.info(name + " is enabled");
            } else if (!enable && receiver.isActive()) {
                receiver.shutdown();
                log.info(name + " is disabled");
            }
        } catch (RuntimeException e) {
            // Only unchecked failures are recorded; an unknown name throws a checked Exception
            // without recording NET_RECEIVER_INIT.
            Errors.getInstance().add(ErrorType.NET_RECEIVER_INIT);
            throw e;
        }
    }
}
