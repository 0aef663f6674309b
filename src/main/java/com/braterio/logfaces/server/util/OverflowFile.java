package com.braterio.logfaces.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Used for overflowing when in-memory buffers are full to keep the remote
 * clients with "old" data. Overflow files discarded after use. That does not
 * provides a durability feature of the the data.
 */

public class OverflowFile<T> {

	/** pointer to file */
	private File file;

	/** file is opened? */
	private boolean opened;

	/** store events in the file */
	private ObjectOutputStream outputStream;

	/** fetch events from file */
	private ObjectInputStream inputStream;

	/** current size */
	private int size;

	/** maximum buffer size */
	private int maxSize = Integer.MAX_VALUE;

	/** full notification message */
	private boolean fullNotified;

	public OverflowFile(String name) throws Exception {
		// The path is relative to the working directory. A file left by an earlier run is reopened
		// here so its events can be read back, but size still starts at 0.
		String fileName = "overflow-" + name;
		file = new File(fileName);

		if (file.exists()) {
			open();
		}

	}

	/**
	 * get event from buffer.
	 * 
	 * @return log event or null if buffer is empty.
	 * @throws Exception
	 *             if fails
	 */
	@SuppressWarnings("unchecked")
	public synchronized T get() throws Exception {
		if (!opened) {
			return null;
		}

		try {
			// Any read failure closes and deletes the file, including running past the last
			// written object. One get() too many therefore empties and resets the buffer.
			return (T) inputStream.readObject();
		} catch (Throwable e) {
			close();
			return null;
		}
	}

	private void open() throws Exception {
		if (!opened) {
			// The output stream must be created first. Its constructor writes the stream header
			// that the ObjectInputStream constructor reads; with the order swapped, a new empty
			// file fails to open.
			// A file that already holds data has its header, so appending writes none.
			if (file.length() > 0) {
				outputStream = new ObjectOutputStream(new FileOutputStream(file, true)) {
					@Override
					protected void writeStreamHeader() throws IOException {
						reset();
					}
				};
			} else {
				outputStream = new ObjectOutputStream(new FileOutputStream(file, true));
			}
			inputStream = new ObjectInputStream(new FileInputStream(file));
			opened = true;
		}
	}

	/**
	 * store event to the buffer.
	 * 
	 * @param object
	 *            event to store
	 * @throws Exception
	 *             if the buffer is full or low level IO error occurs
	 */
	public synchronized void put(T object) throws Exception {

		// The test is size > maxSize, so maxSize + 1 objects fit (maxSize 10 accepts 11). Only the
		// first rejected put throws; later ones return silently until close() clears fullNotified.
		if (size > maxSize) {

			if (!fullNotified) {
				fullNotified = true;
				throw new Exception("overflow buffer is full: " + file.getName());
			}

			return;
		}

		open();
		outputStream.writeObject(object);
		outputStream.flush();
		// reset() clears the back-reference table, so each object is written in full and memory
		// does not grow with every put. flush() makes the object readable by get().
		outputStream.reset();
		++size;
	}

	/**
	 * release resources and discard file.
	 * 
	 * @throws Exception
	 *             if unable to delete the file
	 */
	public synchronized void close() throws Exception {

		if (opened) {
			outputStream.flush();
			outputStream.close();
			inputStream.close();

			outputStream = null;
			inputStream = null;

			// close() removes the file; close2() keeps it, so a later OverflowFile with the same
			// name reopens it.
			if (!file.delete()) {
				throw new Exception("unable to delete " + file.getPath());
			}

			opened = false;
			size = 0;
			fullNotified = false;
		}
	}

	/**
	 * release resources, do not delete.
	 * 
	 * @throws Exception
	 *             if unable to close the streams
	 */
	public synchronized void close2() throws Exception {

		if (opened) {
			outputStream.flush();
			outputStream.close();
			inputStream.close();

			outputStream = null;
			inputStream = null;

			// The file stays on disk, and size and fullNotified keep their values.
			opened = false;
		}
	}

	public String getFileName() {
		return file.getPath();
	}

	public synchronized int getSize() {
		return size;
	}

	public synchronized int getMaxSize() {
		return maxSize;
	}

	public synchronized void setMaxSize(int size) {
		this.maxSize = size;
	}

	public synchronized boolean isFull() {
		return size > maxSize;
	}
}
