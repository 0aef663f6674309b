package com.braterio.logfaces.server.core;

import com.braterio.logfaces.server.conf.Options;

import java.util.List;

/**
 * Implementers of this interface should be responsible for managing log/event receiving
 * on specific array of receivers.
 */
public interface ReceiverHub extends Initializable
{
	/**
	 * Adds new receiver to this Receiver Hub. 
	 * @param options
	 * @return
	 * @throws Exception
	 */
	public LogReceiver addReceiver(Options options) throws Exception;
	
	/**
	 * Removes receiver by its id from this Receiver Hub. 
	 * @param id
	 * @return
	 */
	public LogReceiver removeReceiver(Object id);
	
	/**
	 * Returns receiver by its id.
	 * @param id
	 * @return
	 */
	public LogReceiver getReceiver(Object id);
	
	/**
	 * Returns list of receivers associated with this Receiver Hub.
	 * @return
	 */
	public List<LogReceiver> getReceivers();
	
	/**
	 * Saves Receiver Hub state.
	 * @throws Exception
	 */
	public void save() throws Exception;
	
	/**
	 * Returns total # of clients connected this receiver hub.
	 * @return
	 */
	public int getTotalConnections();
	
	/**
	 * Sets max number of connections managed by this Receiver Hub. 
	 * @param connections
	 */
	public void setMaxConnections(int connections);
}
