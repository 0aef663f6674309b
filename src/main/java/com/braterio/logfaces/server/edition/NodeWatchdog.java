/*
 * Keeps one paired connection alive on a background thread. Each cycle sets up a session if there
 * is none, pings the remote, and sleeps the ping interval. Any failure clears the remote, which
 * marks the node down, and waits the retry interval before trying again.
 */
package com.braterio.logfaces.server.edition;

import com.braterio.logfaces.server.remoting.LfsRemote;

class NodeWatchdog implements Runnable
{
	final PairedNodeConnection connection;
	private boolean stopped;
	private Thread thread;

	NodeWatchdog(PairedNodeConnection connection)
	{
		this.connection = connection;
	}


	void start()
	{
		stopped = false;
		thread = new Thread(this);
		thread.setName("lfs-node-watchdog-" + connection.address);
		thread.start();
	}

	void stop()
	{
		if (stopped) return;
		stopped = true;
		// Interrupting ends a sleep at once, and run breaks out on InterruptedException.
		thread.interrupt();
		thread = null;
	}

	public void run()
	{
		while (!stopped)
		{
			try
			{
				// ensure we have a connection
				connection.establishSession();

				// check connection
				connection.remote.isAlive(connection.sessionId);
				Thread.sleep(connection.pingInterval);
			}
			catch (InterruptedException e)
			{
				break;
			}
			catch (Exception e)
			{
				connection.setRemote((LfsRemote) null);

				try
				{
					Thread.sleep(connection.retryInterval);
				}
				catch (InterruptedException ex)
				{
					break;
				}
			}
		}
	}
}
