package com.braterio.logfaces.server.ingest2;

import java.io.File;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.util.EnumSet;

/**
 * Polling loop of a drop-zone receiver: every polling period it visits the files directly inside
 * the drop directory and imports each one. The checksum cache tells files already imported
 * (skipped) from files seen before with more lines added (imported from where the last import
 * stopped). An imported file is deleted; a file that cannot be read is moved to "unprocessed".
 */
class FileProcessor {

	final DropZoneReceiver receiver;

	FileProcessor(DropZoneReceiver receiver) {
		this.receiver = receiver;
	}

	void poll() {
		FileScanner scanner = new FileScanner(this, receiver.getDirectory().toPath());
		// stop interrupts the worker thread, which ends the loop
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Files.walkFileTree(receiver.getDirectory().toPath(), EnumSet.noneOf(FileVisitOption.class), 1, scanner);
				Thread.sleep(receiver.getPollingRate());
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				receiver.logger.error(String.format("%s failed to scan %s", receiver, receiver.getDirectory()), e);
			}
		}
	}

	void processFile(File file) {
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		receiver.currentFile = file;
		try {
			TimeWindow checksums = receiver.readChecksums(file);
			TimeWindow record = receiver.cache.findRecord(checksums.getStart(), checksums.getEnd());
			// an exact match of both checksums is a file imported before
			if (record.getElapsed() < 0) {
				receiver.skippedCount++;
				receiver.logger.info(String.format("%s skipped %s, imported before", receiver, file.getName()));
				receiver.deleteFile();
				return;
			}
			// a new file starts at 0, a file that grew at the position its last import reached
			record.setEnd(checksums.getEnd());
			receiver.currentRecord = record;
			receiver.watcher.parse(file, receiver.getConfig(), record.getElapsed());
		} catch (Exception e) {
			receiver.logger.error(String.format("%s failed to process %s: %s", receiver, file.getName(), e.getMessage()));
			receiver.moveToFailed();
		} finally {
			receiver.closeErrorStream();
		}
	}
}
