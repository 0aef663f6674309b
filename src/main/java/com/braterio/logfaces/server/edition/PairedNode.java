/*
 * Contract for a connection to one paired node: its lifecycle, its remote proxy and session, its
 * state and its timing intervals.
 */
package com.braterio.logfaces.server.edition;

import com.braterio.logfaces.server.NodeAddress;
import com.braterio.logfaces.server.remoting.LfsRemote;

public interface PairedNode
{
	void connect(NodeAddress address);

	void disconnect();

	void reconnect();

	LfsRemote getRemote();

	String getSessionId();

	boolean isConnected();

	NodeAddress getAddress();

	long getPingInterval();

	long getRetryInterval();
}
