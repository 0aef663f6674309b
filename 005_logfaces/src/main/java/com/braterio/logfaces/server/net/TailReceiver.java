/*
 * Follows a growing text file and turns each newly appended line into logging events.
 * activateOptions loads the decoder class by name, records the file's current length as the start
 * offset and starts a thread running run. That thread wakes every updateInterval milliseconds,
 * reads the lines past filePointer, decodes them and passes the events to processEvents, which
 * stamps and posts each one. The active flag, cleared by shutdown, ends the loop after the current
 * sleep.
 */
package com.braterio.logfaces.server.net;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.ULogger;
import org.apache.log4j.plugins.Pauseable;
import org.apache.log4j.plugins.Receiver;
import org.apache.log4j.spi.Decoder;
import org.apache.log4j.spi.LoggingEvent;

public class TailReceiver extends Receiver implements Runnable, Pauseable {

	private String fileName;
	private String decoder = "org.apache.log4j.xml.XMLDecoder";
	private long updateInterval = 2000L;
	private Decoder decoderInstance;
	private File file;
	/**
	 * Byte offset just past the last line consumed; it moves forward after each read and goes back
	 * to zero only when the file shrinks.
	 */
	private long filePointer;
	private String application; // the property set on every posted LoggingEvent
	private boolean paused;

	public String getDecoder() {
		return decoder;
	}

	public void setDecoder(String _decoder) {
		this.decoder = _decoder;
	}

	public void shutdown() {
		active = false;
	}

	public void activateOptions() {
		try {
			Class c = Class.forName(decoder);
			Object o = c.newInstance();
			if (o instanceof Decoder) {
				decoderInstance = (Decoder) o;
			}
			active = true;

			file = new File(fileName);
			// Starting at the current length skips text already in the file; File.length gives 0
			// for a missing file, so a file that appears later is read from its start.
			filePointer = file.length();

			Thread thread = new Thread(this, getName());
			thread.start();
		} catch (Exception e) {
			getLogger().warn(e.getMessage() + " - " + fileName);
		}

	}

	public void run() {
		ULogger logger = getLogger();
		try {
			while (active) {
				Thread.sleep(updateInterval);

				long len = file.length();
				// detect log file reset!
				if (len < filePointer) {
					logger.warn("Log file was reset. Restarting logging from start of " + fileName);
					// The continue skips this pass, so the rewritten file is read from offset 0
					// after the next sleep.
					filePointer = 0;
					continue;
				}

				if (len > filePointer) {
					// file grown, bring in the new data
					RandomAccessFile raf = new RandomAccessFile(file, "r");
					try {
						raf.seek(filePointer);
						String line = null;
						while ((line = raf.readLine()) != null) {
							// RandomAccessFile.readLine maps each byte to one char, so re-encoding
							// as ISO-8859-1 recovers the raw bytes and decoding them as UTF-8
							// restores multi-byte characters.
							processEvents(decoderInstance.decodeEvents(new String(line.getBytes("ISO-8859-1"), "UTF-8")));
						}

						// Saving the offset after the read loop makes the next pass resume where
						// this one ended.
						filePointer = raf.getFilePointer();
					} finally {
						raf.close();
					}
				}
			}
		} catch (Exception e) {
			// Any exception, including one from the decoder, stops tailing for good through
			// shutdown.
			getLogger().warn("Fatal error reading log file, log tailing has stopped to " + fileName);
			shutdown();
		}
	}

	private void processEvents(Collection c) {
		// Lines read while paused are still consumed, since filePointer advances anyway, so their
		// events are dropped rather than delivered later.
		if (c == null || isPaused()) {
			return;
		}

		Iterator iter = c.iterator();
		while (iter.hasNext()) {
			LoggingEvent event = (LoggingEvent) iter.next();
			// add in the app/source name now
			event.setProperty("application", application);
			doPost(event);
		}
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Decoder getDecoderInstance() {
		return decoderInstance;
	}

	public void setDecoderInstance(Decoder decoderInstance) {
		this.decoderInstance = decoderInstance;
	}

	public long getUpdateInterval() {
		return updateInterval;
	}

	public void setUpdateInterval(long updateInterval) {
		this.updateInterval = updateInterval;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

}
