/*
 * Thread that serves one accepted socket: it counts the connection when constructed, rejects it if
 * the receiver's tracked socket list has reached the limit, and otherwise registers the socket,
 * runs an XMLSocketNode on it, then closes and unregisters it. The shared counter is incremented
 * once in the constructor and decremented once on either exit path.
 */
package com.braterio.logfaces.server.net;

import java.io.IOException;
import java.net.Socket;

class NodeThread extends Thread {

	private XMLSocketNode node;

	private Socket socket;

	private int counter;

	private final LfsXMLSocketReceiver outer;

	NodeThread(LfsXMLSocketReceiver outer, Socket socket) {
		this.outer = outer;
		// counter is the running total after this connection is added and also numbers the names;
		// for example, a third connection gives "lfs-node-3".
		counter = outer.countConnection(1);
		this.socket = socket;
		node = new XMLSocketNode(socket, outer.dispatcher, "lfs-node-" + counter);
		super.setName("lfs-appender-connection-" + counter);
	}

	public void run() {
		// reject the connection when the limit is reached
		if (outer.socketList.size() >= outer.limit) {

			outer.log.warn("There are "
					+ outer.socketList.size()
					+ " connected applications - maximum allowed by this license. New connection is rejected.");
			try {
				socket.close();
			} catch (IOException ex1) {
			}
			// Undoes the constructor's increment, because this socket was never added to the list.
			outer.countConnection(-1);
			return;
		}

		outer.log.trace("connection accepted, total: " + counter);
		outer.socketList.add(socket);

		// Runs the node on this thread and blocks until it returns, so cleanup happens only
		// afterwards.
		node.run();

		try {
			socket.close();
		} catch (IOException ex1) {
		}

		// counter now holds the total after removal, for the trace message.
		this.counter = outer.countConnection(-1);
		outer.socketList.remove(socket);
		outer.log.trace("connection removed, total: " + counter);
	}

}
