/*
 * Streams the results of a server query page by page into a log4j-format log file and reports
 * progress as it goes. run opens the query, writes each page and asks the server for the next page
 * until the server returns null or the user cancels. At the end it closes the file and the server
 * query. Errors are stored rather than thrown and the monitor is marked canceled, so callers read
 * the outcome through getError and getNofFetched.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.types.FileFormat;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.ReceiverType;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.util.LogFile;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * saving query to a file in text format
 */
public class TextQuerySaver implements Saver {
	/**
	 * Volatile, so another thread polling getNofFetched sees the count as run updates it.
	 */
	private volatile long nofFetched = 0;
	private QueryVO query;
	private String fileName;
	private FileFormat format;
	private Throwable error;

	/**
	 * @param query
	 * @param fileName
	 * @param format
	 */
	public TextQuerySaver(QueryVO query, String fileName, FileFormat format) {
		this.query = query;
		this.fileName = fileName;
		this.format = format;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException {
		LfsRemote lfs = LfsConnector.getInstance().getConnection();
		LogFile out = Utils.makeLogFile(ReceiverType.log4j, fileName);
		String sid = LfsConnector.getInstance().getSid();
		// The current time in milliseconds serves as the query id shared by queryBegin, queryNext
		// and queryEnd.
		String qid = "" + System.currentTimeMillis();
		long start = System.currentTimeMillis();
		monitor.beginTask("Retrieving data..", query.getLimit());
		try {
			List<LogEvent> response = lfs.queryBegin(sid, qid, query.toMap(), 500, -1);
			// A null first page cancels the monitor and returns; the finally block still runs.
			if (response == null) {
				monitor.setCanceled(true);
				return;
			}
			out.initialize();
			while (true) {
				out.write(response);
				nofFetched += response.size();
				// Average speed is records times 1000 divided by elapsed milliseconds: 1500
				// records after 3000 ms gives 500 rec/sec. Math.max keeps the divisor at least 1
				// when no time has passed.
				monitor.subTask("fetched: " + nofFetched + " records, avg. speed: " + (nofFetched * 1000 / Math.max(1L, System.currentTimeMillis() - start))
						+ " rec/sec");
				monitor.worked(response.size());
				response = lfs.queryNext(sid, qid);
				if (monitor.isCanceled() || response == null) {
					break;
				}
			}
		} catch (Exception ex) {
			error = ex;
			monitor.setCanceled(true);
		} finally {
			// Always closes the file and ends the server query, even after a failure. An error
			// raised here is kept only when the loop raised none.
			try {
				out.terminate();
				lfs.queryEnd(sid, qid);
			} catch (Exception ex) {
				if (error == null)
					error = ex;
				monitor.setCanceled(true);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.braterio.logfaces.client.jobs.Saver#getError()
	 */
	@Override
	public Throwable getError() {
		return error;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.braterio.logfaces.client.jobs.Saver#getFileName()
	 */
	@Override
	public String getFileName() {
		return fileName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.braterio.logfaces.client.jobs.Saver#getFormat()
	 */
	@Override
	public FileFormat getFormat() {
		return format;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.braterio.logfaces.client.jobs.Saver#getName()
	 */
	@Override
	public String getName() {
		return query.getName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.braterio.logfaces.client.jobs.Saver#getNofFetched()
	 */
	@Override
	public long getNofFetched() {
		return nofFetched;
	}
}
