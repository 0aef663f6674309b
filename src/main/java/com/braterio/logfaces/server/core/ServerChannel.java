/*
 * Describes a runnable server input channel with a handle, port, buffer size, transport type and
 * running flag, configured through XmlProperties and closed with close.
 */
package com.braterio.logfaces.server.core;

import com.braterio.logfaces.server.conf.XmlProperties;

public interface ServerChannel extends Runnable {

    public Object getHandle();

    public void setConfig(XmlProperties config);

    public void close();

    public XmlProperties getConfig();

    public InputType getServer();

    public TransportType getType();

    public void setRunning(boolean r);

    public boolean isRunning();

    public int getPort();

    public int getBufferSize();

    public void setPort(int port);
}
