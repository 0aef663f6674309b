/*
 * Connects to one paired node over Hessian at http(s)://host:port/remote. It checks that the peer
 * has the same license uid and minor version, pairs to get a session id, and starts a watchdog
 * that pings and reconnects. A null remote means offline. The closed flag and the generation
 * counter keep a session that finishes setting up during or after disconnect from being installed.
 */
package com.braterio.logfaces.server.edition;

import com.caucho.hessian.client.HessianProxyFactory;
import com.braterio.logfaces.server.NodeAddress;
import com.braterio.logfaces.server.license.LicenseManager;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.util.MiscUtils;
import com.braterio.logfaces.server.util.Revision;

import java.util.Map;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PairedNodeConnection implements PairedNode
{
	private static Logger log = LogManager.getLogger(PairedNodeConnection.class);

	NodeAddress address;
	String sessionId;
	/**
	 * Default until a session is set up; establishSession then sets it to a third of the remote
	 * session timeout.
	 */
	long pingInterval = 10000;
	long retryInterval = 5000;		// time to wait between connection attempts
	/**
	 * Initializers run in order, so this starts at 10000 ms, the default ping interval.
	 */
	private long sessionTimeout = pingInterval;
	LfsRemote remote; // null if offline
	private NodeWatchdog watchdog;
	private boolean warnedDown;
	/**
	 * Read without the lock in establishSession and compared again under it.
	 */
	private volatile long generation;	// bumped on each disconnect, guarded by this
	private boolean closed;				// guarded by this

	@Override
	public void connect(NodeAddress address)
	{
		this.address = address;
		synchronized (this) { closed = false; }

		// let's try first time - but will not complain
		try { log.info(String.format("starting paired connection %s", address)); establishSession(); } catch (Throwable ignore) {}

		watchdog = new NodeWatchdog(this);
		watchdog.start();

		log.info(String.format("paired connection started %s", address));
	}

	@Override
	public void disconnect()
	{
		if (watchdog != null) watchdog.stop();

		LfsRemote current;
		synchronized (this)
		{
			closed = true;
			// A session set up concurrently read the old value, so it will see the change and
			// release itself.
			generation++;
			current = remote;
			// make node unavailable during disconnect
			setRemote(null);
		}

		// With no remote set, current is null, and the resulting exception is swallowed like any
		// remote failure.
		try { current.disconnect(sessionId); } catch (Exception ignored) {}

		log.info("paired connection closed: " +address.toString());
	}

	@Override
	public void reconnect()
	{
		log.info("restarting conection with " +address);
		disconnect();
		// connect clears closed again, so the watchdog can install a fresh session.
		connect(address);
	}


	@Override
	public synchronized LfsRemote getRemote()
	{
		return remote;
	}

	@Override
	public String getSessionId()
	{
		// Returns null while offline, so callers never get the id of a dropped session.
		return remote != null ? sessionId : null;
	}


	@Override
	public NodeAddress getAddress()
	{
		return address;
	}

	@Override
	public boolean isConnected()
	{
		return remote != null;
	}


	@Override
	public long getPingInterval()
	{
		return pingInterval;
	}

	@Override
	public long getRetryInterval()
	{
		return retryInterval;
	}


	/**
	 * warnedDown lets an outage log one warning until the node is set alive again.
	 */
	protected synchronized void setRemote(LfsRemote remote)
	{
		this.remote = remote;

		if (this.remote == null)
		{
			if (!warnedDown)
			{
				log.warn(String.format("paired connection %s is down", address));
				warnedDown = true;
			}
		}
		else
		{
			log.info(String.format("paired connection %s is alive", address));
			warnedDown = false;
		}
	}


	@SneakyThrows
	protected void establishSession()
	{
		// Returns at once when connected, so the watchdog's call on each cycle goes to the network
		// only while the node is down.
		if (getRemote() != null) return;
		// Snapshot taken before the network calls; a disconnect meanwhile increments generation.
		long gen = generation;

		String protocol = address.isSecure() ? "https" : "http";
		String url = String.format("%s://%s:%d/remote", protocol, address.getHost(), address.getPort());

		try
		{
			HessianProxyFactory factory = new HessianProxyFactory();
			LfsRemote remote = (LfsRemote) factory.create(LfsRemote.class, url);
			verifyRemote(remote);

			String sessionId = remote.pair(MiscUtils.getLocalAddress().getHostAddress());
			this.sessionTimeout = remote.getSessionTimeout();
			// For example, a 30000 ms session timeout gives a 10000 ms ping and a 35000 ms read
			// timeout.
			this.pingInterval = this.sessionTimeout / 3;
			factory.setReadTimeout(this.sessionTimeout + 5000);
			synchronized (this)
			{
				// Installs the session only if no disconnect happened since the snapshot.
				if (!closed && gen == generation)
				{
					this.sessionId = sessionId;
					setRemote(remote);
					return;
				}
			}
			// Reached only after a disconnect raced this setup, so the new remote session is
			// released.
			try { remote.disconnect(sessionId); } catch (Exception ignored) {}
		}
		catch (Throwable e)
		{
			// The error is logged only until the node has been marked down, so retries during an
			// outage stay quiet.
			if (!warnedDown)
			{
				log.error(String.format("unable to connect to %s, error: %s",
						url, e.getMessage()));
			}
			// @SneakyThrows lets this checked exception propagate without a throws clause.
			throw new Exception(e);
		}
	}

	/** Verifies remote node is valid for pairing - same license uid, same minor version. */
	@SneakyThrows
	protected void verifyRemote(LfsRemote remote)
	{
		try
		{
			// same UID?
			LicenseManager lic = LicenseManager.getInstance();
			// Any failure here, including a null own uid or a failed remote call, is reported as a
			// license mismatch.
			String ownID = (String) lic.getLicenseAttributes().get("uid");
			Map<String,Object> info = remote.getLicenseInfo();
			String remoteID = (String) info.get("uid");
			if (!ownID.equals(remoteID)) throw new Exception();
		}
		catch (Exception e)
		{
			throw new Exception("remote node license must be identical to the " +
					"master node license");
		}

		// same minor version?
		Revision ownVersion = Revision.getUnknown();
		// Both start as unknown so the error message can be built even if reading or parsing a
		// revision fails.
		Revision peerVersion = Revision.getUnknown();
		try
		{
			ownVersion = Revision.getRevision();
			peerVersion = Revision.parse(remote.getRevision());
			// The empty message is replaced by the descriptive one in the catch.
			if (ownVersion.compareMinorTo(peerVersion) != 0) throw new Exception("");
		}
		catch (Exception e)
		{
			throw new Exception(String.format("remote node version %s must be of the " +
					"same minor release as the master version %s",
					peerVersion.toShortString(), ownVersion.toShortString()));
		}
	}
}
