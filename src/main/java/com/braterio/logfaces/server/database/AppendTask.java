package com.braterio.logfaces.server.database;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.util.LfsEventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * One write of a stream writer, run on its thread pool: splits the events into JSON batches under
 * the request size limit and appends them. When the append fails, the events are kept as pending
 * and database recovery is requested, as a rejected write does.
 */
class AppendTask implements Runnable {

	final BigQueryStreamWriter writer;
	final ArrayList events;

	AppendTask(BigQueryStreamWriter writer, ArrayList events) {
		this.writer = writer;
		this.events = events;
	}

	@Override
	public void run() {
		try {
			List batches = writer.converter.splitIntoJsonBatches(events, writer.maxRequestSize);
			writer.appendBatch(batches);
			if (!events.isEmpty()) {
				writer.lastEventTime = ((LogEvent) events.get(events.size() - 1)).getLoggerTimeStamp();
			}
		} catch (Throwable t) {
			writer.log.error("append failed with error '{}', triggering recovery sequence", t.getMessage());
			synchronized (writer.lock) {
				writer.pendingEvents = Lists.newArrayList(Iterables.concat(writer.getPendingEvents(), events));
			}
			LfsEventBus.getInstance().post(LfsEvent.databaseRecoveryRequest());
		}
	}
}
