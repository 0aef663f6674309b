/*
 * Works as the consumer half of a producer-consumer pair. append queues XML strings under the
 * list's monitor. run drains them in batches, decodes each one into logging events and posts those
 * events unless the receiver is paused. close only wakes the waiting loop so that it can see the
 * receiver's closed flag.
 */
package com.braterio.logfaces.server.net;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.spi.LoggingEvent;

// decodes queued datagrams and posts their events
class UDPHandlerThread extends Thread {
	private List list = new ArrayList();
	final LfsLog4netReceiver receiver;

	public UDPHandlerThread(LfsLog4netReceiver receiver) {
		super();
		this.receiver = receiver;
		setDaemon(true);
	}

	public void append(String xml) {
		synchronized (this.list) {
			this.list.add(xml);
			this.list.notify();
		}
	}

	void close() {
		synchronized (this.list) {
			this.list.notify();
		}
	}

	public void run() {
		ArrayList targetList = new ArrayList();

		while (!receiver.closed) {
			synchronized (this.list) {
				try {
					while (!receiver.closed && this.list.size() == 0) {
						// The wait is timed, so the closed flag is checked again every 300 ms even
						// when nothing calls notify.
						this.list.wait(300);
					}

					if (this.list.size() > 0) {
						// The batch is copied and the queue cleared inside the lock, so decoding
						// and posting never block append.
						targetList.addAll(this.list);
						this.list.clear();
					}
				} catch (InterruptedException ex) {
					// ignore
				}
			}

			if (targetList.size() > 0) {
				Iterator iter = targetList.iterator();
				while (iter.hasNext()) {
					List events = receiver.decoder.decodeEvents((String) iter.next());

					if (events != null) {
						Iterator eventIter = events.iterator();
						while (eventIter.hasNext()) {
							LoggingEvent event = (LoggingEvent) eventIter.next();
							// Events decoded while the receiver is paused are dropped, not held
							// back.
							if (!receiver.isPaused()) {
								receiver.doPost(event);
							}
						}
					}
				}

				targetList.clear();
			} else {
				try {
					synchronized (this) {
						this.wait(1000);
					}
				} catch (InterruptedException ex) {
					// ignore;
				}
			}
		}
	}
}
