/*
 * Lifecycle-managed queue of log events, configured by XmlProperties: events go in singly or in
 * bulk, are drained as a collection and can be counted.
 */
package com.braterio.logfaces.server.core;

import com.braterio.logfaces.server.conf.XmlProperties;

import java.util.Collection;

public interface LogEventBuffer extends Lifecycle {

    public XmlProperties getConfig();

    public void setConfig(XmlProperties config);

    public void enqueue(LogEvent e);

    public void enqueueAll(Collection events);

    public Collection drain();

    public long size();
}
