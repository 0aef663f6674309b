/*
 * Reads a log4j XML log file, parses each event and sends the events to the connected server in
 * batches. run scans the file line by line and gathers the lines of each event element into one
 * string. It parses that string, optionally tags the event with an application name, reformats its
 * stack trace text through fixException and then buffers it. Counts of imported and failed events
 * accumulate in fields. An error that stops the import, or that error's cause, is kept for
 * getLastError instead of being thrown.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.ingest.XmlLogParser;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * imports xml log data
 * 
 */
public class XmlImporter implements Importer {
	private File file;
	private String domain;
	private Throwable lastError;
	private long imported = 0;
	private long failed = 0;

	/**
	 * @param file
	 * @param domain
	 */
	public XmlImporter(File file, String domain) {
		this.file = file;
		this.domain = domain;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.braterio.logfaces.client.jobs.Importer#getImported()
	 */
	@Override
	public long getImported() {
		return imported;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.braterio.logfaces.client.jobs.Importer#getFailed()
	 */
	@Override
	public long getFailed() {
		return failed;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.braterio.logfaces.client.jobs.Importer#getLastError()
	 */
	@Override
	public Throwable getLastError() {
		return lastError;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		monitor.beginTask("Importing xml data..", IProgressMonitor.UNKNOWN);
		List<LogEvent> buffer = new ArrayList<LogEvent>();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(file));
			LfsRemote lfs = LfsConnector.getInstance().getConnection();
			String sid = LfsConnector.getInstance().getSid();
			long start = System.currentTimeMillis();
			XmlLogParser dec = new XmlLogParser();
			String line = null;
			StringBuffer event = new StringBuffer();
			while ((line = in.readLine()) != null && !monitor.isCanceled()) {
				// An event starts on a line beginning with the opening tag and runs through a line
				// beginning with the closing tag. Its lines are joined without separators, and
				// lines outside events are skipped.
				if (line.startsWith("<log4j:event ")) {
					event.delete(0, event.length());
					event.append(line);
					while ((line = in.readLine()) != null) {
						event.append(line);
						if (line.startsWith("</log4j:event>")) {
							break;
						}
					}
				} else {
					continue;
				}
				List<LogEvent> msgs = dec.parse(event.toString());
				// An event the parser cannot read counts as failed and is skipped without stopping
				// the import.
				if (msgs.isEmpty()) {
					failed++;
				} else {
					LoggingEventVO msg = (LoggingEventVO) msgs.get(0);
					if (domain != null) {
						msg.getProperties().put("application", domain);
					}
					if (msg.isThrown()) {
						fixException(msg);
					}
					buffer.add(msg);
					// A batch is sent once the buffer exceeds 100 events, so each full batch holds
					// 101.
					if (buffer.size() > 100) {
						lfs.importData(sid, buffer);
						imported += buffer.size();
						buffer.clear();
						monitor.subTask("imported: " + imported + " records, avg. speed: "
								+ (imported * 1000 / Math.max(1L, System.currentTimeMillis() - start)) + " rec/sec");
						monitor.worked((int) imported);
					}
				}
			}
			// Events left after the last full batch are sent here, including when the loop ended
			// through a cancel.
			if (buffer.size() > 0) {
				lfs.importData(sid, buffer);
				imported += buffer.size();
				buffer.clear();
				monitor.subTask("imported so far: " + imported + " records");
				monitor.worked((int) imported);
			}
		} catch (Throwable e) {
			lastError = e;
			Throwable cause = e.getCause();
			if (cause != null) {
				lastError = cause;
			}
			return;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * @param msg
	 */
	void fixException(LoggingEventVO msg) {
		if (msg.getThrowableInfo() == null) {
			return;
		}

		// Each tab-separated piece is followed by a line separator and a tab. For example, "A\tB"
		// becomes "A", separator, tab, "B", separator, tab.
		String[] lines = msg.getThrowableInfo().split("\t");
		StringBuffer text = new StringBuffer();
		for (String line : lines) {
			text.append(line);
			text.append(Utils.LINE_SEPARATOR);
			text.append("\t");
		}
		msg.setThrowableInfo(text.toString());
	}
}
