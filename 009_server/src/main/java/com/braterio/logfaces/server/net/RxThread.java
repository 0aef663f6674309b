/*
 * A daemon thread reads UDP datagrams from the receiver's socket until the receiver's closed flag
 * is set. Each payload is turned into a string and handed to the receiver's handler thread for
 * decoding.
 */
package com.braterio.logfaces.server.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;

class RxThread extends Thread {
	final LfsLog4netReceiver receiver;

	public RxThread(LfsLog4netReceiver receiver) {
		super();
		this.receiver = receiver;
		setDaemon(true);
	}

	public void run() {
		receiver.log.info("ready to receive datagrams from UDP sources");
		// Datagrams longer than 16384 bytes are cut to this buffer's size.
		byte[] buf = new byte[16384];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		while (!receiver.closed) {
			try {
				// The length is reset on every pass, because receive shrinks it to the size of the
				// last datagram.
				packet.setLength(buf.length);
				receiver.socket.receive(packet);
				if (receiver.encoding != null) {
					receiver.handlerThread.append(new String(packet.getData(), 0, packet.getLength(), receiver.encoding));
				} else {
					// With no encoding set, the platform default charset is used.
					receiver.handlerThread.append(new String(packet.getData(), 0, packet.getLength()));
				}
			} catch (SocketException se) {
				// this will happen when socket closes
			} catch (IOException ioe) {
				receiver.log.error("", ioe);
			}
		}

		receiver.log.info("UDP receiver shuts down");
	}
}
