package com.braterio.logfaces.server.util;

import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.perspective.LogSink;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lombok.SneakyThrows;

/**
 * Events kept in a file as serialized objects. Appending after close starts the file anew; open
 * rewinds reading to the first event, and read returns null past the last one.
 */
public class FileEventStore implements LogSink {

	private final File file;
	private ObjectOutputStream out;
	private ObjectInputStream in;
	private long size;

	public FileEventStore(File file) {
		this.file = file;
	}

	@Override
	@SneakyThrows
	public synchronized void open() {
		closeReader();
		if (out != null) {
			out.flush();
		}
		if (file.length() > 0) {
			in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
		}
	}

	@SneakyThrows
	public synchronized Object read() {
		if (in == null) {
			return null;
		}
		try {
			return in.readObject();
		} catch (EOFException end) {
			closeReader();
			return null;
		}
	}

	@Override
	@SneakyThrows
	public synchronized void append(LogEvent event) {
		if (out == null) {
			out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			size = 0;
		}
		out.writeObject(event);
		// forget written objects, so each event is written whole and not kept in memory
		out.reset();
		size++;
	}

	@Override
	@SneakyThrows
	public synchronized void close() {
		closeReader();
		if (out != null) {
			out.close();
			out = null;
		}
		file.delete();
		size = 0;
	}

	@Override
	public synchronized long size() {
		return size;
	}

	private void closeReader() throws IOException {
		if (in != null) {
			in.close();
			in = null;
		}
	}
}
