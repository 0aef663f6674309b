/*
 * Runs a saved query against the server and fills a log data model with the matching events. It
 * either reads a streamed, optionally gzipped JSON response line by line, or pulls pages of events
 * until the server has no more or the limit is reached. The constructors copy the query's criteria
 * and resolve its parameters; if that resolution returns null, the fetcher is marked done and run
 * only cancels the monitor. Both fetch paths end by recording the elapsed time, setting the drill
 * event, selecting the first visible event and firing a FINALIZED update. Failures are stored for
 * getError instead of being thrown. With rapid set, Utils.displayQueryResults is called once,
 * after the first data arrives.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.model.data.Log4jModel;
import com.braterio.logfaces.client.model.data.LogDataModel;
import com.braterio.logfaces.client.model.data.LogModelEvent;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.utils.Compatibility;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.util.JsonEventParser;
import com.braterio.logfaces.server.vo.AlertVO;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Job in charge of retrieving events from server.
 * 
 * Will do so either streamed or in a paging manner.
 */
public class QueryDataFetcher implements Fetcher {

	private LogDataModel model;
	private LogEvent drillEvent;
	/**
	 * Failure of the last run; when the caught exception has a cause, the cause is stored instead
	 * so getError reports the underlying failure.
	 */
	private Throwable returnEx;
	
	private QueryVO query;
	private CriteriaFilter criteria;
	/**
	 * Parameter values picked for the criteria copy, null when selection was cancelled; getName
	 * shows them and setQuery reapplies them.
	 */
	private Map<String, String> params;
	private int pageSize;
	private long startTime, queryTime;
	/**
	 * rapid is cleared after the first display; pin enables bookmarking of pinned sequence
	 * numbers; done makes getQueryTime return the recorded queryTime and, when set before run,
	 * makes run cancel at once.
	 */
	private boolean rapid, pin, done;
	
	private final static Logger log = LogManager.getLogger(QueryDataFetcher.class);
	
	public QueryDataFetcher(QueryVO query, boolean rapid) {

		this.query = query;
		this.rapid = rapid;
		this.pin = query.isPin();
		
		model = new Log4jModel();
		
		//criteria filter might contain parameterized params.
		//work on a copy with the values picked by user.
		criteria = query.getCriteria().clone();
		params = Utils.parameterizeCriteria(criteria);
		
		//void fetcher if user cancelled parameter selection dialog.
		if(params == null) done = true;
	}
	
	public QueryDataFetcher(QueryVO query, LogEvent drillEvent, boolean rapid) {

		this(query, rapid);
		
		this.drillEvent = drillEvent;
		
		model = new Log4jModel();
	}

	public QueryDataFetcher(QueryVO query, LogDataModel reuseModel, boolean rapid) {

		this(query, rapid);

		//clear the reused model
		if(reuseModel != null) {
			
			reuseModel.clear();
			System.gc();
		}

		// A null reuseModel falls back to a new model, replacing the one the chained constructor
		// built.
		model = reuseModel != null ? reuseModel : new Log4jModel();
	}

	//use in alerts.
	public QueryDataFetcher(AlertVO alert) {

		// Alert queries use rapid mode, so results are displayed as soon as data first arrives.
		this(new QueryVO(alert.getQuery()), true);
	}
	
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		if(done) {
			monitor.setCanceled(true);
			return;
		}

		// Streaming is used only when Compatibility allows the turbo query and the
		// lfs_query_stream preference (default true) is on; otherwise paging runs with
		// lfs_query_page events per page (default 100).
		boolean stream = Compatibility.canUseTurboQuery() && Application.getPrefs().getBoolean("lfs_query_stream", true),
			compress = Application.getPrefs().getBoolean("lfs_query_compress", true);
		pageSize = Application.getPrefs().getInt("lfs_query_page", 100);
		
		if(stream) runTurbo(monitor, compress); else runPaging(monitor);
	}

	public void runTurbo(IProgressMonitor monitor, boolean compress) throws InvocationTargetException, InterruptedException {

		returnEx = null;
		
		LfsRemote connection = LfsConnector.getInstance().getConnection();
		
		if(connection == null) {

			monitor.setCanceled(true);
			return;
		}

		log.info("turbo query starts for '{}'", getName());
		
		startTime = System.currentTimeMillis();
		
		// The start time in milliseconds doubles as the query id sent along with the session id.
		String sid = LfsConnector.getInstance().getSid(), qid = Long.toString(startTime);
		
		BufferedReader decoder = null;
		
		try {
			
			Map<String, Object> params = query.toMap();
			params.put("criteria", criteria);
			params.put("compress", compress);

			//get InputStream, parse read data as JSON at client-side
			InputStream is = connection.queryTurbo(sid, qid, params);
			JsonEventParser parser = new JsonEventParser();
			
			// The query limit is the progress total, and progress advances in steps of 1000 below.
			monitor.beginTask("Streaming logs from database", query.getLimit());

			// Both branches decode UTF-8; the gzip choice must match the compress flag sent to the
			// server in params.
			decoder = compress ? new BufferedReader(new InputStreamReader(new GZIPInputStream(is), "UTF-8")) : 
				new BufferedReader(new InputStreamReader(is, "UTF-8"));
			
			//read lines from InputStream, until done or user cancels.
			while(!monitor.isCanceled()) {
				
				String line = decoder.readLine();
				if(line == null) break;
				
				//skip irrelevant lines (usually empty)
				LoggingEventVO event = parser.parseEvent(line);
				if(event == null) continue;
				
				model.add(event);
				
				if(pin && query.isPinned(event.getSequenceNumber())) 
					model.addBookmark(event);
				
				if(rapid) { 
					
					Utils.displayQueryResults(this);
					rapid = false;
				}

				//every 1k of records, update status and flush edt
				if(model.getSize() % 1000 == 0) {

					// Runs only when the size is an exact multiple of 1000, e.g. at 1000, 2000 or
					// 3000; events after the last multiple reach listeners through the FINALIZED
					// update in finally.
					monitor.subTask("" + model.getSize());
					monitor.worked(1000);
					
					model.fireUpdate(LogModelEvent.ADDED);
				}
			}
			
		} catch(Exception ex) {
			
			returnEx = ex;
			
			Throwable cause = ex.getCause();
			if(cause != null) returnEx = cause;
			
		} finally {

			log.info("turbo query ends");

			// Set even on failure or cancel, so getQueryTime switches from a running count to the
			// recorded queryTime.
			done = true;
			
			IOUtils.closeQuietly(decoder);
			
			try {
				
				queryTime = System.currentTimeMillis() - startTime;
				
				//feed drill event, if applicable
				model.setDrillEvent(drillEvent);
				
				//see that first record is selected as default 
				model.setSelectedEvent(model.getViewItem(0));
				
				// Waits 200 ms before firing FINALIZED; an InterruptedException here is stored as
				// the error like any other failure.
				Thread.sleep(200);
				model.fireUpdate(LogModelEvent.FINALIZED);
				
			} catch(Exception ex) { returnEx = ex; }
		}
	}
	
	public void runPaging(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		// Unlike the turbo path, paging clears the model first, so a reused model starts empty.
		model.clear();
		
		returnEx = null;
		
		LfsRemote connection = LfsConnector.getInstance().getConnection();
		
		if(connection == null) {

			monitor.setCanceled(true);
			return;
		}

		log.info("paging query starts for '{}'", query.getName());
		
		startTime = System.currentTimeMillis();
		
		String sid = LfsConnector.getInstance().getSid(), qid = Long.toString(startTime);
		
		// Counts events already added and is checked against the limit after each page is fetched.
		int got = 0;
		
		try {
			
			int maxResults = query.getLimit();
			
			Map<String, Object> params = query.toMap();
			
			//many criteria instances may exist because of parameterization 
			params.put("criteria", criteria);
			
			// Opens the query under sid and qid and returns the first page; queryEnd in finally is
			// called with the same ids, even on failure.
			List<LogEvent> fetched = connection.queryBegin(sid, qid, params, pageSize, maxResults);
			monitor.beginTask("Retrieving log from database..", maxResults);
			
			// A null first page returns at once, but the finally block still ends the query and
			// fires FINALIZED on the empty model.
			if(fetched == null) return;
			
			//feed first page
			model.addAll(fetched);			
			
			if(rapid) { 
				
				Utils.displayQueryResults(this);
				rapid = false;
			}
			
			do {
				
				got += fetched.size();
				
				monitor.subTask("getting results " + got);
				fetched = connection.queryNext(sid, qid);
			
				// A limit of 0 or less means no limit. With limit 250 and full pages of 100, got
				// is 100, 200 and then 300 at the checks, so the fourth page is dropped and the
				// model holds 300 events.
				if(fetched == null || (got >= maxResults && maxResults > 0)) 
					break;
				
				monitor.worked(fetched.size());
				
				model.addAll(fetched);

				//stop when running out of heap
				if(!Utils.gotHeap()) {

					// Cancelling ends the do-while after this page, and the memory message becomes
					// the error returned by getError.
					monitor.setCanceled(true);

					String s = "There is not enough memory to contain all query results. " + 
							"Please adjust -Xmx variables in logfaces.ini file to allow larger data allocations, or close unused windows.";
					returnEx = new Exception(s);
				}
				
			} while(!monitor.isCanceled());
			
		} catch(Exception ex) {
			
			returnEx = ex;
			
			Throwable cause = ex.getCause();
			if(cause != null) returnEx = cause;
			
		} finally {

			log.info("paging query ends");

			done = true;
			
			try {
				
				// If queryEnd throws a RemoteException, the remaining steps below are skipped and
				// that exception is kept only when no earlier error exists.
				connection.queryEnd(sid, qid);
				
				queryTime = System.currentTimeMillis() - startTime;
				
				//feed drill event, if applicable
				model.setDrillEvent(drillEvent);
				
				//see that first record is selected as default 
				model.setSelectedEvent(model.getViewItem(0));
				
				//pin events, if applicable
				if(pin) {
					
					// Pinned events are bookmarked after all pages are in, whereas streaming
					// bookmarks them as they arrive.
					for(LogEvent event : model.getStorageData())
						if(query.isPinned(event.getSequenceNumber())) 
							model.addBookmark(event);
				}
				
				model.fireUpdate(LogModelEvent.FINALIZED);
			} catch(RemoteException e) { if(returnEx == null) returnEx = e; }
		}
	}
	
	@Override
	public void dispose() {

		model.clear();
		
		// Resetting done makes getQueryTime count from startTime again and lets run proceed on the
		// next call.
		done = false;
		
		returnEx = null;
	}

	@Override
	public Throwable getError() {

		return returnEx;
	}

	@Override
	public LogDataModel getResults() {

		return model;
	}

	@Override
	public String getName() {

		// A query named errors with picked values a and b is named "errors (a,b)".
		if(params != null && !params.isEmpty()) {
		
			String values = StringUtils.collectionToCommaDelimitedString(params.values());
			
			return String.format("%s (%s)", query.getName(), values);
		}
		else 
			
			return query.getName();
	}

	@Override
	public QueryVO getQuery() {

		return query;
	}

	/**
	 * Sets a new query, applying the parameter values already picked.
	 */
	@Override
	public void setQuery(QueryVO query) {

		// The new query's criteria are cloned and filled with the values already in params; when
		// that yields null, query and criteria stay unchanged.
		CriteriaFilter criteria = query.getCriteria().clone();
		
		//check if parameterized values matches the one we already got
		if(Utils.parameterizeCriteria(criteria, params) != null) {
			
			this.query = query;
			this.criteria = criteria;
		}
	}

	@Override
	public long getQueryTime() {

		// While a run is in progress, this is the time elapsed since startTime; once done, it is
		// the recorded duration.
		return done ? queryTime : System.currentTimeMillis() - startTime;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
