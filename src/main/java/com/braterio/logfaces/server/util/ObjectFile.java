package com.braterio.logfaces.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 
 * Emulates FIFO queue, reading head and writing tail 
 * 
 */
public class ObjectFile {

	private File file;
	private ObjectOutputStream writer;
	private ObjectInputStream reader;

	public ObjectFile(File file) {
		this.file = file;
	}

	/**
	 * Reads top object.
	 * 
	 * @return
	 * 		- top object or null if object could not be read (EOF or file is not opened for reading)
	 */
	public synchronized Object read() {
		try {
			// Returns null on end of file and on any read error, so null alone cannot tell the two
			// apart.
			return reader.readObject();
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * Opens reader. Should be called after all data is written.
	 * 
	 * @throws IOException
	 */
	public synchronized void openReader() throws IOException {
		if(reader != null) reader.close();
		// Must come after writing is finished, because the stream header and objects are read from
		// the file as it is on disk.
		reader = new ObjectInputStream(new FileInputStream(file));
	}

	/**
	 * Appends object.
	 * 
	 * @param o
	 * 		- appended object
	 * @throws IOException
	 */
	public synchronized void write(Object o) throws IOException {
		// The file is truncated on the first write of this instance.
		if(writer == null) writer = new ObjectOutputStream(new FileOutputStream(file));

		writer.writeObject(o);
		writer.flush();
		// Reset drops back-references, so each object is written in full and earlier objects can
		// be garbage collected.
		writer.reset();
	}

	/**
	 * Closes streams and deletes file.
	 * 
	 * @throws IOException
	 */
	public synchronized void destroy() throws IOException {
		if(writer != null) {
			writer.flush();
			writer.close();
		}
		if(reader != null) reader.close();
		writer = null;
		reader = null;
		// The delete result is ignored.
		file.delete();
	}

	/**
	 * @return
	 * 			the path of the underlying file
	 */
	public String getPath() {
		return file.getPath();
	}
}
