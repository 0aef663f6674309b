package com.braterio.logfaces.server.net;

import org.apache.log4j.receivers.net.SocketReceiver;
import org.apache.log4j.spi.LoggingEvent;

/**
 * This is a special version of SocketReceiver that does not perform event
 * processing but sends all events to given dispatcher.
 * 
 */
public class LfsSocketReceiver extends SocketReceiver implements Portable {

    LogEventDispatcher dispatcher;

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.log4j.spi.OptionHandler#activateOptions()
     */
    public void activateOptions() {
        super.activateOptions();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.log4j.plugins.Plugin#shutdown()
     */
    public void shutdown() {
        super.shutdown();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.braterio.logfaces.server.net.Portable#setPort(int)
     */
    public void setPort(int port) {
        super.setPort(port);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.braterio.logfaces.server.net.Portable#setDispatcher(com.braterio.logfaces
     * .server.net.LogEventDispatcher)
     */
    public synchronized void setDispatcher(LogEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.apache.log4j.plugins.Receiver#doPost(org.apache.log4j.
     * spi.LoggingEvent)
     */
    public synchronized void doPost(LoggingEvent le) {
        if (isPaused()) {
            return;
        }
        if (dispatcher == null) {
            return;
        }
        dispatcher.handleLogEvent(le);
    }

}
