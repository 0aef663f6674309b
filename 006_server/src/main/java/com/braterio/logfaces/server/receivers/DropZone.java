/*
 * Watches one directory under the drop zone root and imports the files placed directly in it,
 * polling on a daemon thread. Each file is fingerprinted by CRC32 of its first and last crcLen
 * bytes. CrcCache then decides whether to skip it or from which offset to parse it. Parser reports
 * to Listener, which forwards events to Importer, writes unparsable lines to
 * unprocessed/<name>.failed, deletes the file and stores a checkpoint. currentFile, currentCrc and
 * errorStream are set per file in handleFile and read by the Listener callbacks and helpers.
 */
package com.braterio.logfaces.server.receivers;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.conf.Environment;
import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventConsumer;
import com.braterio.logfaces.server.core.LogReceiver;
import com.braterio.logfaces.server.core.Protocol;
import com.braterio.logfaces.server.core.ReceiverType;
import com.braterio.logfaces.server.database.Importer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class DropZone implements LogReceiver {
	
	private Object id = UUID.randomUUID().toString();
	private Logger log = Logger.getLogger(getClass());
	
	private boolean active;
	private Options options;
	private Importer importer;
	private Parser parser;
	private File location;
	private Thread thread;
	/**
	 * Milliseconds between scans; activateOptions reloads it from a system property.
	 */
	private long interval = 10000L;
	/**
	 * The singleton is shared by every drop zone, so checkpoints of all of them live in one store.
	 */
	private CrcCache cache = CrcCache.getInstance();
	
	private File currentFile;
	private Crc currentCrc;
	private Writer errorStream;
	/**
	 * Once set, the rest of the current file's failed lines are discarded; handleFile resets it
	 * for each file.
	 */
	private boolean errorStreamFailure;
	
	private long totalProcessed;
	private long totalFailed;

	@Override
	public Object getId() {
		return id;
	}
	
	@Override
	public String toString() {
		return String.format("%s (%s) receiver", getType(), options.getString("description"));
	}
	
	@Override
	public int getMaxConnections() {
		return 0;
	}

	@Override
	public int getNumberOfConnections() {
		return 0;
	}
	
	@Override
	public Protocol getProtocol() {
		return Protocol.file;
	}

	@Override
	public ReceiverType getType() {
		return ReceiverType.dropzone;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public void setMaxConnections(int i) { }

	public LogEventConsumer getConsumer() {
		return importer;
	}
	
	@Override
	public void setOptions(Options newOptions) throws Exception {
		if(newOptions == null) return;
		
		// For equal options the thread is left alone and only a fresh clone is kept.
		if(newOptions.equals(options)) {
			options = newOptions.clone();
			return;
		}
		
		this.options = newOptions.clone();
		// Active and now disabled means stop, inactive and enabled means start, and active and
		// still enabled means restart to apply the change. Inactive and disabled only stores the
		// options.
		if(isActive() && !options.getBoolean("enabled")) {
			shutdown(false);
			return;
		} else if(!isActive() && options.getBoolean("enabled")) {
			activateOptions();
			return;
		} else if(isActive()) {
			shutdown(false);
			activateOptions();
		}
	}
	
	@Override
	public Options getOptions() {
		return options;
	}

	@Override
	public void activateOptions() throws Exception {
		if(active) return;
		
		// For example, root "/dz" with location "app" gives "/dz/app"; without the option the last
		// part is "default".
		String dirname = String.format("%s%s%s", Environment.getDropzoneLocation(), File.separator, options.getString("location", "default"));
		location = new File(dirname);
		location.mkdirs();
		
		// The result of mkdirs is not checked, so this existence test is what catches a failed
		// creation.
		if(!location.exists()) {
			throw new Exception(String.format("unable to create directory %s, make sure to use relative paths", dirname));
		}
		
		cache.initialize();
		parser = new Parser(new Listener(), Environment.getPatternsFileName());
		importer = new Importer();
		importer.initialize();
		
		totalProcessed = 0;
		totalFailed = 0;
		
		try {
			// A non-numeric property keeps the previous interval.
			interval = Integer.parseInt(System.getProperty("com.braterio.logfaces.dzone.pollingRate", "10000"));
		} catch(Exception e) { }
		
		active = true;
		thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
		
		log.info(String.format("%s is bound to %s", this, location));
	}

	@Override
	public void shutdown(boolean removeFiles) {
		// Clearing active stops both the scan loop and any further handleFile work.
		active = false;
		if(thread != null) thread.interrupt();
		thread = null;
		importer.terminate();
		importer = null;
		
		if(removeFiles) {
			try {
				// Removes the whole watched directory, including unprocessed/.
				FileUtils.deleteDirectory(location);
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
		log.info(String.format("drop zone terminated%s: %s", removeFiles ? " and removed" : "", location));
	}
	
	@Override
	public void run() {
		new Scanner().run();
	}
	
	public class Scanner extends DirectoryWalker<File> {
		
		public void run() {
			log.info(String.format("monitoring starts: %s", location));
			while(active && !Thread.currentThread().isInterrupted()) {
				try {
					// handleFile never adds to the list; walk is used only for its callbacks.
					List<File> results = Lists.newArrayList();
				    walk(location, results);
					Thread.sleep(interval);
				} catch (IOException e) {
					log.error(e.getMessage());
				} catch (InterruptedException ie) {
					// An interrupt during sleep, as sent by shutdown, ends monitoring.
					break;
				}
			}
			log.info(String.format("monitoring ends: %s", location));
		}
		
		protected boolean handleDirectory(File file, int depth, Collection<File> results) {
			// Only the root is entered, so subdirectories such as unprocessed/ are never scanned.
			return file.equals(location);
		}
		
	    protected void handleFile(File file, int depth, Collection<File> results) {
	    	// Depth 1 means files directly inside location.
	    	if(!active || depth != 1) return;
	    	currentFile = file;
	    	errorStreamFailure = false;
	    	
	    	try {
	    		// fingerprint the file content
	    		currentCrc = calculateCrc(currentFile);
	    		// try to find the last fingerprint in cache
	    		currentCrc = cache.find(currentCrc.getHead(), currentCrc.getTail());
	    		
	    		// A negative seek is an exact fingerprint match. A seek equal to the length means
	    		// a file whose head matched and which has no bytes past the checkpoint. Either way
	    		// the file is deleted unparsed.
	    		if(currentCrc.getSeek() < 0 || currentFile.length() == currentCrc.getSeek()) {
	    			log.warn(String.format("content of %s was processed in the past, ignoring", currentFile));
	    			deleteCurrentFile();
	    			return;
	    		}
	    		
	    		// A new file starts at 0, and a grown file starts at the saved offset.
	    		parser.parse(currentFile, options, currentCrc.getSeek());
	    	} catch (Exception e) {
	    		log.error(e.getMessage(), e);
			}
	    }
	    
	}
	
	class Listener implements ParserListener {

		/**
		 * Per-file counts, reset in parsingStarted and added to the totals when parsing ends.
		 */
		private int processed;
		private int failed;
		
		@Override
		public void parsingStarted() {
			processed = 0;
			failed = 0;
			log.info(String.format("processing %s", currentFile.getPath()));
		}
		
		@Override
		public void lineParsed(LogEvent event) throws Exception {
			// After shutdown importer is null, so lines are dropped and not counted.
			if(importer == null) return;
			importer.handleLogEvent(event);
			processed++;
		}

		@Override
		public void lineFailed(String line) {
			writeErrorStream(line);
			failed++;
		}
		
		@Override
		public void parsingEnded(long pointer) {
			closeErrorStream();
			deleteCurrentFile();
			
			// No checkpoint is kept when nothing was imported, for example when every line failed.
			if(processed > 0) {
		    	currentCrc.setSeek(pointer);
				cache.add(currentCrc);
			}
			
			try {
				importer.flush();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			
			totalProcessed += processed;
			totalFailed += failed;
			
			log.info(String.format("done %s, processed: %d, failed: %d", currentFile.getPath(), processed, failed));
		}

		@Override
		public void parsingFailed(Throwable error, long pointer) {
			closeErrorStream();
			
			// keep a checkpoint of the part already processed
			if(pointer > 0 && processed > 0) {
		    	currentCrc.setSeek(pointer);
				cache.add(currentCrc);
			}
			
			totalProcessed += processed;
			totalFailed += failed;
			
			deleteCurrentFile();
			
			log.warn(String.format("failed processing %s", currentFile.getPath()), error);
		}
		
	} // listener implementation
	
	private void writeErrorStream(String line) {
		if(errorStreamFailure) return;
		
		if(errorStream == null) {
			try {
				// The file is opened lazily on the first failed line; for app.log it becomes
				// location/unprocessed/app.log.failed, and FileWriter overwrites any earlier one.
				File dir = new File(String.format("%s%sunprocessed", location.getCanonicalPath(), File.separator));
				dir.mkdirs();
				String fileName = String.format("%s%s%s.failed", dir.getCanonicalPath(), File.separator, currentFile.getName());
				errorStream = new FileWriter(new File(fileName));
			} catch(IOException e) {
				errorStreamFailure = true;
				log.error("unable to create error stream", e);
				return;
			}
		}
		
		try {
			errorStream.write(String.format("%s%n", line));
		} catch(Exception e) {
			errorStreamFailure = true;
			log.error("can't write to error stream: " + e.getMessage());
		}
	}
	
	private void closeErrorStream() {
		if(errorStream == null) return;
		try {
			errorStream.flush();
			errorStream.close();
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		// Cleared so the next file opens its own stream.
		errorStream = null;
	}
	
	private Crc calculateCrc(File file) throws Exception {
		// This also sets currentCrc, which handleFile immediately replaces with the cache result.
		currentCrc = new Crc();
		int len = options.getInt("crcLen", 512);
		
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		currentCrc.setHead(calculateCrc(raf, 0, len));
		// The tail starts at max(0, length - len). With length 2000 and len 512, it covers bytes
		// 1488 to 1999. A 300-byte file gives a start of 0, so head and tail cover the same bytes.
		currentCrc.setTail(calculateCrc(raf, Math.max(0L, raf.length() - len), len));
		raf.close();
		
		return currentCrc;
	}
	
	private long calculateCrc(RandomAccessFile raf, long pos, int len) throws Exception {
		int count = 0;
	    CRC32 crc = new CRC32();
	    raf.seek(pos);
	    // Reads byte by byte until len bytes or end of file, so a short file is hashed only as far
	    // as it goes.
	    while(raf.getFilePointer() < raf.length()) {
	        crc.update(raf.read());
	        if(++count >= len) break;
	    }
	    return crc.getValue();
	}
	
	private void deleteCurrentFile() {
		try {
			FileUtils.forceDelete(currentFile);
		} catch (IOException e) {
			log.error(e.getMessage());
		}
	}
	
	public File getLocation() {
		return location;
	}
	
	public long getTotalProcessed() {
		return totalProcessed;
	}
	
	public void setTotalProcessed(long totalProcessed) {
		this.totalProcessed = totalProcessed;
	}
	
	public long getTotalFailed() {
		return totalFailed;
	}
	
	public void setTotalFailed(long totalFailed) {
		this.totalFailed = totalFailed;
	}
	
	public long getInterval() {
		return interval;
	}
	
	public void setInterval(long interval) {
		this.interval = interval;
	}
	
}
