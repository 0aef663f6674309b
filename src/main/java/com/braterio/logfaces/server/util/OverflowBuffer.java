/*
 * Keeps a FIFO of serialized objects in a file named overflow-<name> in the working directory,
 * appending with offer and reading from the front with poll through separate streams on the same
 * file. A file left from an earlier run is reopened at construction so its objects can be polled.
 * clear deletes the file and resets the counters, while close only releases the streams.
 */
package com.braterio.logfaces.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lombok.Lombok;

/**
 * 
 * Emulates FIFO buffer, overflows to file
 * 
 */
public class OverflowBuffer {

	private File file;
	private boolean open;
	private ObjectOutputStream writer;
	private ObjectInputStream reader;
	private int size;
	private int limit = Integer.MAX_VALUE;
	private boolean overflowed;
	
	public OverflowBuffer(String name) throws IOException {
		name = "overflow-" + name;
		file = new File(name);
		if(file.exists()) {
			openStreams();
		}
	}

	public synchronized Object poll() {
		if(!open) return null;

		try {
			return reader.readObject();
		} catch (Throwable e) {
		}
		// Reaching the end of the data, like any other read failure, deletes the file, so the next
		// offer starts a fresh file with a new stream header.
		clear();
		return null;
	}
	
	private void openStreams() throws IOException {
		if(!open) {
			// The writer is opened first so its stream header is on disk before the reader's
			// constructor reads it from the file. A file that already has content keeps its
			// header, so appending to it writes no second one.
			if(file.length() > 0) {
				writer = new ObjectOutputStream(new FileOutputStream(file, true)) {
					@Override
					protected void writeStreamHeader() throws IOException {
					}
				};
			} else {
				writer = new ObjectOutputStream(new FileOutputStream(file, true));
			}
			reader = new ObjectInputStream(new FileInputStream(file));
			open = true;
		} 		
	}

	public synchronized void offer(Object o) {
		try {
			// The check is strict, so limit 2 accepts three objects (at sizes 0, 1 and 2); the
			// fourth offer throws once, and later offers are dropped silently until clear.
			if(size > limit) {
				if(!overflowed) {
					overflowed = true;
					throw new Exception("overflow buffer is full: " + file.getName());
				} else {
					return;
				}
			}
			openStreams();
			writer.writeObject(o);
			writer.flush();
			// reset clears the stream's back-reference table, so every object is written in full
			// and the stream keeps no reference to it.
			writer.reset();
			size++;
		} catch (Throwable e) {
			// Rethrows checked exceptions unchanged without declaring them.
			throw Lombok.sneakyThrow(e);
		}
	}

	public synchronized void clear() {
		try {
			if(open) {
				writer.flush();
				writer.close();
				reader.close();
				writer = null;
				reader = null;
				if(!file.delete()) {
					throw new Exception("unable to delete " + file.getPath());
				}
				open = false;
				size = 0;
				overflowed = false;
			}
		} catch (Throwable e) {
			throw Lombok.sneakyThrow(e);
		}
	}

	public synchronized void close() throws IOException {
		if(open) {
			writer.flush();
			writer.close();
			reader.close();
			writer = null;
			reader = null;
			open = false;
		}
	}

	public String getPath() {
		return file.getPath();
	}

	public synchronized int getSize() {
		return size;
	}

	public synchronized int getLimit() {
		return limit;
	}

	public synchronized void setLimit(int limit) {
		this.limit = limit;
	}
	
	public synchronized boolean isOverflowed() {
		return size > limit;
	}
}
