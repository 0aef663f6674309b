package com.braterio.logfaces.server.ingest2;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.core.LogEvent;

import java.util.List;

/**
 * Receives what LogFileParser reads from a drop-zone file: events are imported in batches, lines
 * that match no pattern go to the file's error log, and the position reached is kept in the
 * checksum cache before the file is deleted.
 */
class ReceiverHandler implements ParserListener {

	private static final int BATCH_SIZE = 200;

	final DropZoneReceiver receiver;
	private List<LogEvent> batch = Lists.newArrayList();
	private long failedLines;
	private boolean failed;

	ReceiverHandler(DropZoneReceiver receiver) {
		this.receiver = receiver;
	}

	public void parsingStarted() {
		batch.clear();
		failedLines = 0;
		failed = false;
	}

	public void lineParsed(LogEvent event) {
		batch.add(event);
		if (batch.size() >= BATCH_SIZE) {
			flush();
		}
	}

	public void lineFailed(String line) {
		failedLines++;
		receiver.logError(line);
	}

	public void parsingEnded(long exitPos) {
		flush();
		if (failed) {
			return;
		}
		TimeWindow record = receiver.currentRecord;
		record.setElapsed(exitPos);
		receiver.cache.addRecord(record);
		receiver.logger.info(String.format("%s imported %s up to %d, %d lines not matching", receiver,
				receiver.currentFile.getName(), exitPos, failedLines));
		receiver.deleteFile();
	}

	public void parsingFailed(Throwable e, long exitPos) {
		failed = true;
		batch.clear();
		receiver.logger.error(String.format("%s failed to parse %s at %d: %s", receiver, receiver.currentFile.getName(),
				exitPos, e.getMessage()));
		receiver.moveToFailed();
	}

	private void flush() {
		if (batch.isEmpty() || receiver.store == null) {
			return;
		}
		receiver.store.importRecords(Lists.newArrayList(batch));
		receiver.processedCount += batch.size();
		batch.clear();
	}
}
