package com.braterio.logfaces.server.database;

import com.google.api.core.ApiFutureCallback;
import com.google.cloud.bigquery.storage.v1.AppendRowsResponse;

import org.json.JSONArray;

/**
 * Completion of one appended batch: counts the committed rows and the time since the append, or
 * records the failure so that the next append fails with it. Either way the append's party leaves
 * the writer's phaser, so a shutdown does not wait for it any longer.
 */
class AppendCallback implements ApiFutureCallback<AppendRowsResponse> {

	private final BigQueryStreamWriter writer;
	private final JSONArray batch;
	private final long started = System.currentTimeMillis();

	AppendCallback(BigQueryStreamWriter writer, JSONArray batch) {
		this.writer = writer;
		this.batch = batch;
	}

	@Override
	public void onSuccess(AppendRowsResponse response) {
		long time = System.currentTimeMillis() - started;
		writer.commits.addAndGet(batch.length());
		writer.writeTime.addAndGet(time);
		if (time > 0) {
			writer.throughput.set(batch.length() * 1000.0 / time);
		}
		writer.phaser.arriveAndDeregister();
	}

	@Override
	public void onFailure(Throwable t) {
		writer.log.error("append of {} rows failed: {}", batch.length(), t.getMessage());
		synchronized (writer.lock) {
			if (writer.pendingError == null) {
				writer.pendingError = (t instanceof RuntimeException) ? (RuntimeException) t : new RuntimeException(t);
			}
		}
		writer.phaser.arriveAndDeregister();
	}
}
