/*
 * Keeps one shared hub that builds log receivers from the current connection details and keeps
 * them in a list for queries and shutdown. initialize reads a ConnectionDetails and, for each of
 * the four listeners it reports as enabled (TCP and UDP, XML and syslog), creates a receiver,
 * gives it enabled, type, protocol and port options, and appends it to the list. terminate shuts
 * every receiver down, empties the list and clears the flag, so restart rebuilds the list from
 * fresh details. Connection counts, limits and lookups all walk that same list.
 */
package com.braterio.logfaces.client.embedded;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.net.ConnectionDetails;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.core.LogReceiver;
import com.braterio.logfaces.server.core.Protocol;
import com.braterio.logfaces.server.core.ReceiverHub;
import com.braterio.logfaces.server.core.ReceiverType;
import com.braterio.logfaces.server.receivers.SyslogReceiver;
import com.braterio.logfaces.server.receivers.TcpXmlReceiver;
import com.braterio.logfaces.server.receivers.UdpXmlReceiver;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EmbeddedHub implements ReceiverHub {

	private static final Logger log = LogManager.getLogger(EmbeddedHub.class);

	private static EmbeddedHub instance;
	private List<LogReceiver> receivers;
	private boolean initialized;
	
	/**
	 * Created on the first call; the private constructor leaves this as the only way to get a hub.
	 */
	public static EmbeddedHub getInstance() {
		if (instance==null) 
			instance = new EmbeddedHub();
		return instance;
	}
	
	private EmbeddedHub() {
		receivers = Lists.newArrayList();
	}

	@Override
	public void initialize() throws Exception {
		// A second call is a no-op until terminate resets the flag; without this check, each
		// repeated call would append duplicate receivers.
		if( initialized )
			return;
		
		// Built anew on each call, so a restart uses whatever ports and switches the details
		// report at that moment.
		ConnectionDetails details = new ConnectionDetails();
		if( details.isTcpEnabled() ) {
			LogReceiver receiver = new TcpXmlReceiver();
			Options options = new Options();
			options.setProperty( "enabled", true );
			options.setProperty( "type", ReceiverType.log4j.name() );
			options.setProperty( "protocol", Protocol.tcp.name() );
			options.setProperty( "port", details.getTcpPort() );
			receiver.setOptions( options );
			receivers.add( receiver );
		}
		if( details.isTcpSysEnabled() ) {
			// The same SyslogReceiver class serves both TCP and UDP syslog; only the protocol
			// option differs.
			LogReceiver receiver = new SyslogReceiver();
			Options options = new Options();
			options.setProperty( "enabled", true );
			options.setProperty( "type", ReceiverType.syslog.name() );
			options.setProperty( "protocol", Protocol.tcp.name() );
			options.setProperty( "port", details.getTcpSysPort() );
			receiver.setOptions( options );
			receivers.add( receiver );
		}
		if( details.isUdpEnabled() ) {
			LogReceiver receiver = new UdpXmlReceiver();
			Options options = new Options();
			options.setProperty( "enabled", true );
			options.setProperty( "type", ReceiverType.log4j.name() );
			options.setProperty( "protocol", Protocol.udp.name() );
			options.setProperty( "port", details.getUdpPort() );
			receiver.setOptions( options );
			receivers.add( receiver );
		}
		if( details.isUdpSysEnabled() ) {
			LogReceiver receiver = new SyslogReceiver();
			Options options = new Options();
			options.setProperty( "enabled", true );
			options.setProperty( "type", ReceiverType.syslog.name() );
			options.setProperty( "protocol", Protocol.udp.name() );
			options.setProperty( "port", details.getUdpSysPort() );
			receiver.setOptions( options );
			receivers.add( receiver );
		}
		
		initialized = true;
	}

	@Override
	public void terminate() {
		for( LogReceiver receiver: receivers ) {
			// Each shutdown is caught on its own, so one failing receiver does not stop the rest,
			// and the list is still cleared.
			try {
				receiver.shutdown( false ); 
			}
			catch( RuntimeException e ) {
				log.error(e.getMessage(), e);
			} 
		}
		receivers.clear();
		initialized = false;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void restart() throws Exception {
		terminate();
		initialize();
	}

	@Override
	public int getTotalConnections() {
		int count = 0;
		for( LogReceiver receiver: receivers ) {
			// Sums across all receivers, e.g. 3 and 2 open connections give 5.
			count += receiver.getNumberOfConnections();
		}
		return count;
	}

	@Override
	public void setMaxConnections( int maxConnections ) {
		for( LogReceiver receiver: receivers ) {
			// Each receiver gets the same limit, not a share of a total; receivers built by a
			// later initialize do not get it.
			receiver.setMaxConnections( maxConnections );
		}
	}

	@Override
	public List<LogReceiver> getReceivers() {
		// Returns a copy, so callers cannot add to or remove from the hub's own list.
		return Lists.newArrayList( receivers );
	}

	@Override
	public LogReceiver getReceiver( Object id ) {
		for( LogReceiver receiver: receivers ) {
			// Returns the first receiver whose id matches, or null after the loop if none does.
			if( receiver.getId().equals( id ) ) 
				return receiver;
		}
		return null;
	}

	@Override
	public LogReceiver addReceiver( Options options ) throws Exception {
		return null;
	}

	@Override
	public LogReceiver removeReceiver( Object id ) {
		return null;
	}

	@Override
	public void save() throws Exception {
	}
}
