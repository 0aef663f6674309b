/*
 * Tails a file on a thread of its own. activateOptions builds the decoder by reflection from a
 * class name, records the file's current length as the starting offset and starts the thread. The
 * run loop then checks the file length once per interval. It decodes each appended line and gives
 * every event to doPost, unless the receiver is paused. The active flag is shared between the
 * threads: activateOptions sets it, and shutdown or any failure in run clears it. When the file
 * shrinks, reading starts again from offset 0.
 */
package com.braterio.logfaces.server.net;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.component.ULogger;
import org.apache.log4j.component.plugins.Pauseable;
import org.apache.log4j.component.plugins.Receiver;
import org.apache.log4j.receivers.spi.Decoder;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Tails a log file and posts the decoded events of every new line.
 */
public class TailReceiver extends Receiver implements Runnable, Pauseable {

	private String fileName;

	/**
	 * Class name that activateOptions loads with its no-arg constructor, so a new value must be
	 * set before activateOptions.
	 */
	private String decoder = "org.apache.log4j.receivers.xml.XMLDecoder";

	/**
	 * Milliseconds slept before each length check; 2000 is 2 seconds.
	 */
	private long updateInterval = 2000;

	/**
	 * Left as it was when the named class does not implement Decoder; setDecoderInstance can
	 * supply one directly.
	 */
	private Decoder decoderInstance;

	private File file;

	/**
	 * Byte offset of the next unread byte; only the run thread changes it after activation.
	 */
	private long filePointer;

	/**
	 * Written into the "application" property of every posted event.
	 */
	private String application;

	private boolean paused;

	public TailReceiver() {
	}

	public String getDecoder() {
		return decoder;
	}

	public void setDecoder(String decoder) {
		this.decoder = decoder;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.log4j.plugins.Plugin#shutdown()
	 */
	public void shutdown() {
		// run checks active once per loop, so the thread stops only after its current sleep and
		// read.
		active = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.apache.log4j.spi.OptionHandler#activateOptions()
	 */
	public void activateOptions() {
		try {
			Object o = Class.forName(decoder).newInstance();
			if (o instanceof Decoder) {
				this.decoderInstance = (Decoder) o;
			}
			active = true;
			file = new File(fileName);
			// Starting at the current length skips existing content; if the file does not exist
			// yet, length is 0 and the whole file is read once it appears.
			filePointer = file.length();
			new Thread(this, getName()).start();
		} catch (Exception ex) {
			getLogger().warn(ex.getMessage() + " - " + fileName);
		}
	}

	public void run() {
		ULogger logger = getLogger();
		try {
			while (active) {
				Thread.sleep(updateInterval);
				long len = file.length();

				// Example: offset 5000, file truncated to 120 bytes, so the offset becomes 0;
				// continue delays the reread until after the next sleep.
				if (len < filePointer) {
					logger.warn("Log file was reset. Restarting logging from start of "
							+ fileName);
					filePointer = 0;
					continue;
				}

				if (len > filePointer) {
					// There is new data, read it
					RandomAccessFile raf = new RandomAccessFile(file, "r");
					try {
						raf.seek(filePointer);
						String line = null;
						// readLine maps each byte to one char, so encoding back with ISO_8859_1
						// restores the raw bytes, which are then read as UTF-8; bytes C3 A9 become
						// "é". A last line without a terminator is returned too.
						while ((line = raf.readLine()) != null) {
							processEvents(decoderInstance.decodeEvents(new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
						}
						// Taken after the loop, so the next cycle resumes exactly where this read
						// stopped.
						filePointer = raf.getFilePointer();
					} finally {
						raf.close();
					}
				}

			}
		} catch (Exception ex) {
			// Any exception ends the loop, including InterruptedException from sleep, and shutdown
			// then clears active.
			getLogger().warn(
					"Fatal error reading log file, log tailing has stopped to "
							+ fileName);
			shutdown();
		}
	}

	private void processEvents(Collection events) {
		// Events decoded while paused are dropped, not kept; the offset still advances past their
		// lines.
		if (events == null || isPaused()) {
			return;
		}

		Iterator iter = events.iterator();
		while (iter.hasNext()) {
			LoggingEvent le = (LoggingEvent) iter.next();
			le.setProperty("application", application);
			// Subclasses can override doPost, as LfsXMLTailReceiver does, to send events somewhere
			// other than the base Receiver.
			doPost(le);
		}
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName
	 *            the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the decoder instance
	 */
	public Decoder getDecoderInstance() {
		return decoderInstance;
	}

	/**
	 * @param decoderInstance
	 *            the decoder instance to set
	 */
	public void setDecoderInstance(Decoder decoderInstance) {
		this.decoderInstance = decoderInstance;
	}

	/**
	 * @return the updateInterval
	 */
	public long getUpdateInterval() {
		return updateInterval;
	}

	/**
	 * @param updateInterval
	 *            the updateInterval to set
	 */
	public void setUpdateInterval(long updateInterval) {
		this.updateInterval = updateInterval;
	}

	/**
	 * @return the application
	 */
	public String getApplication() {
		return application;
	}

	/**
	 * @param application
	 *            the application to set
	 */
	public void setApplication(String application) {
		this.application = application;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.log4j.plugins.Pauseable#isPaused()
	 */
	public boolean isPaused() {
		return paused;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.log4j.plugins.Pauseable#setPaused(boolean)
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

}
