/*
 * Builds a log search from filter settings held in fields, runs it against the connection it was
 * given, and hands the matching events to a listener. Setters only store values. toMap and
 * toCriteria read them when a query runs and turn the level, thrown, message, logger, application,
 * host and MDC filters into a rule list, sent with the time range, order, limit and compress flag.
 * getResultsAsync either streams JSON lines, optionally gzipped, and delivers them in pages of
 * pageSize, or pulls pages with queryBegin, queryNext and queryEnd. saveToFile has the server
 * produce a zip, stores it in the working directory, and extracts its first entry to the target
 * file.
 */
package com.braterio.logfaces.api.impl;

import com.braterio.logfaces.api.LogFacesConnection;
import com.braterio.logfaces.api.LogFacesException;
import com.braterio.logfaces.api.LogFacesQuery;
import com.braterio.logfaces.api.LogFacesQueryListener;
import com.braterio.logfaces.api.TimeRange;
import com.braterio.logfaces.api.utils.Utils;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.Order;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.JexlRule;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.criteria.Rule;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.util.JsonEventParser;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.spi.LoggingEvent;

public class Query implements LogFacesQuery {
	private LogFacesConnection connection;
	private String name = "";
	private Map<String,String> mdc = new HashMap<String,String>();
	private boolean mdcMatchAll = true;
	private String[] domains = new String[0];
	private String[] hosts = new String[0];
	private String[] loggers = new String[0];
	private String matchMessage = "";
	private String matchLoggers = "";
	private CriteriaFilter criteria;
	private int level;
	private boolean onlyThrown;
	private boolean regex;
	private Order order = Order.ASCENDING;
	private long fromTime = Long.MIN_VALUE;
	private long toTime = Long.MAX_VALUE;
	/**
	 * maxSize goes to the server as the limit; pageSize only sets how many events each listener
	 * call gets when streaming, or is passed to queryBegin.
	 */
	private int maxSize = 100;
	private int pageSize = 100;
	private boolean streamResults = true;
	private boolean compressResults = true;
	
	public Query(String name, LogFacesConnection connection) {
		this.name = name;
		this.connection = connection;
		// reset runs here, so the field initialisers above are overwritten and a new query starts
		// with a one-hour window ending at construction time.
		reset();
	}
	
	/**
	 * Restores the filter fields and maxSize and sets the window to the hour before now; pageSize
	 * and both streaming flags keep their values.
	 */
	@Override
	public void reset() {
		setTimeRange(TimeRange.HOUR_1);
		criteria =null;
		// A fresh map, so a map passed to setMdc earlier is no longer referenced.
		mdc = new HashMap<String,String>();
		mdcMatchAll = true;
		domains = new String[0];
		hosts = new String[0];
		loggers = new String[0];
		matchLoggers = "";
		matchMessage = "";
		level = 5000;
		onlyThrown = false;
		regex = false;
		order = Order.ASCENDING;
		maxSize = 100;		
	}
	
	/**
	 * The TreeMap keeps the keys sorted. "criteria" carries the filter settings, the server reads
	 * no other key for them. "limit" carries maxSize, while pageSize is not part of the map.
	 */
	protected Map<String,Object> toMap() {
		TreeMap<String, Object> ret = new TreeMap<String, Object>();
		ret.put("criteria", toCriteria());
		ret.put("fromTime", fromTime);
		ret.put("toTime", toTime);
		ret.put("regex", regex);
		ret.put("order", order);
		ret.put("compress", compressResults);
		ret.put("limit", maxSize);
		
		return ret;
	}
	
	
	/**
	 * The server ORs the rules and ANDs the conditions of each: every rule of the criteria given
	 * (or one empty rule) gets the level, thrown, message and logger conditions, and is copied once
	 * per application, host and logger asked for, and per MDC value unless all must match.
	 */
	private CriteriaFilter toCriteria() {
		// With no criteria or an empty one, a single empty JexlRule is the seed, so the conditions
		// below still have one rule to attach to.
		List<Rule> rules = criteria == null || criteria.isEmpty() ? List.<Rule>of(new JexlRule()) : criteria.getRules();
		// A single value keeps the rule count and adds the level condition to every rule, compared
		// with Operation.emore.
		rules = and(rules, EventAttribute.loggerLevel, Operation.emore, level);
		if (onlyThrown)
			rules = and(rules, EventAttribute.thrown, Operation.is, Boolean.TRUE);
		if (StringUtils.isNotEmpty(matchMessage))
			rules = and(rules, EventAttribute.message, Operation.regex, matchMessage);
		if (StringUtils.isNotEmpty(matchLoggers))
			rules = and(rules, EventAttribute.loggerName, Operation.regex, matchLoggers);
		// The casts pass each array as the varargs list itself, so every element gets its own copy
		// of the rules, and an empty array leaves them unchanged. Example: one rule, domains {a,
		// b} and hosts {h1, h2} give 2 and then 4 rules, each with one domain and one host.
		rules = and(rules, EventAttribute.domainName, Operation.is, (Object[]) domains);
		rules = and(rules, EventAttribute.hostName, Operation.is, (Object[]) hosts);
		rules = and(rules, EventAttribute.loggerName, Operation.contains, (Object[]) loggers);
		// Collects the per-entry copies when any one MDC entry may match; it stays empty in
		// match-all mode or when the map is empty or null.
		List<Rule> any = new ArrayList<Rule>();
		for (Map.Entry<String, String> property : mdc == null ? Map.<String, String>of().entrySet() : mdc.entrySet()) {
			List<Rule> matched = and(rules, property.getKey(), Operation.contains, property.getValue());
			// In match-all mode each entry narrows the same rules further; otherwise each entry
			// makes its own copies of the rules as they were before the MDC step, and the result
			// is their union. Example: two rules and MDC {k1, k2} give two rules with both
			// conditions, or four rules with one MDC condition each.
			if (mdcMatchAll)
				rules = matched;
			else
				any.addAll(matched);
		}
		// An empty list here means there were no MDC entries or match-all mode was on, so the
		// accumulated rules are used.
		return new JexlCriteria(any.isEmpty() ? rules : any);
	}

	/**
	 * Each rule once per value, with the condition on that value added; no values leave the rules
	 * as they are.
	 */
	private static List<Rule> and(List<Rule> rules, Object attribute, Operation operation, Object... values) {
		if (values.length == 0)
			return rules;
		List<Rule> ret = new ArrayList<Rule>();
		// clone leaves the input rules unchanged, so the loop above can reuse the same pre-MDC
		// list for every entry.
		for (Rule rule : rules)
			for (Object value : values)
				ret.add(rule.clone().addCondition(attribute, operation, value));
		return ret;
	}

	@Override
	public void setCriteria(CriteriaFilter criteria) {
		this.criteria = criteria;	
	}
	
	@Override
	public void setStreaming(boolean streaming, boolean compress) {
		streamResults = streaming;
		compressResults = compress;
	}
	
	@Override
	public void setLevel(int level) {
		this.level = level;
	}
	
	@Override
	public void setApplications(String [] apps) {
		if (apps == null) {
			domains = new String[0];
			return;
		}
		domains = apps;
	}
	
	@Override
	public void setLoggers(String [] loggers) {
		if (loggers == null) {
			this.loggers = new String[0];
			return;
		}
		this.loggers = loggers;
	}
	
	@Override
	public void setMatchLoggers(String matchLoggers) {
		this.matchLoggers = matchLoggers;
	}
	
	@Override
	public void setHosts(String [] hosts) {
		if (hosts == null) {
			this.hosts = new String[0];
			return;
		}
		this.hosts = hosts;
	}
	
	@Override
	public void setOnlyThrown(boolean thrown) {
		this.onlyThrown = thrown;
	}
	
	@Override
	public void setTimeRange(long from, long until) {
		this.fromTime = from;
		this.toTime = until;
	}
	
	@Override
	public void setTimeRange(TimeRange timeRange) {
		// The window is fixed when this runs and does not slide; a query run later still covers
		// the span ending at this moment, with getLong subtracted from milliseconds.
		toTime = System.currentTimeMillis();
		fromTime = toTime - timeRange.getLong();
	}
		
	
	@Override
	public void setMaxSize(int size) {
		maxSize = size;
	}
	
	@Override
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	@Override
	public void setMessageMatcher(String match) {
		this.matchMessage = match;
	}
	
	@Override
	public void setDescendingOrder(boolean descending) {
		order = descending ? Order.DESCENDING : Order.ASCENDING;
	}
	
	@Override
	public void setOrder(Order order) {
		this.order = order;
	}
	
	public void setMdc(Map<String, String> mdc) {
		this.mdc = mdc;
	}
	
	public boolean isMdcMatchAll() {
		return mdcMatchAll;
	}
	public void setMdcMatchAll(boolean mdcMatchAll) {
		this.mdcMatchAll = mdcMatchAll;
	}
	
	@Override
	public List<LoggingEvent> getResults() throws LogFacesException {
		// Both paths of getResultsAsync call the listener on this thread, so results holds every
		// event when the call returns.
		InternalListener listener = new InternalListener();
		getResultsAsync(listener);
		return listener.results;
	}
	
	@Override
	public void getResultsAsync(LogFacesQueryListener listener) throws LogFacesException {
		LfsRemote remote = connection.getConnection();
		if (remote == null)
			throw new LogFacesException("not connected to server");
		String sid = connection.getSid();
		
		if (streamResults) {
			streamResults(remote,sid,listener);
			return;
		}
		
		try {
			// queryBegin returns the first page, and null means there are no results; queryEnd
			// still runs in the finally block.
			List<LogEvent> events = remote.queryBegin(sid, name, toMap(), pageSize, maxSize);
			if (events == null)
				return;
			
			listener.handleQueryResults(Utils.toLoggingEvents(events));
				
			// queryNext returns further pages until it gives null, and each page reaches the
			// listener as it arrives.
			while (true) {
				 events = remote.queryNext(sid, name);
				 if (events==null)
					break;
				listener.handleQueryResults(Utils.toLoggingEvents(events));				
			}
		} catch (Exception e) {			
			throw new LogFacesException(e);
		} finally {
			// queryEnd releases the server side of the query under this name on every exit; its
			// own errors are ignored so they do not replace the exception being thrown.
			try {
				remote.queryEnd(sid, name);
			} catch (Exception e) {}
		}
	}
	
	protected void streamResults(LfsRemote remote, String sid, LogFacesQueryListener listener) throws LogFacesException {
		BufferedReader decoder = null;
		InputStream is = null;
		List<LoggingEvent> page = new ArrayList<LoggingEvent>();
		Map<String,Object> params = toMap();
		
		try {			
			is =remote.queryTurbo(sid, name, params);
			// Each line of the response is one JSON event; when compress is set the stream is gzip
			// and is unpacked before it is decoded as UTF-8.
			decoder =  compressResults ?
					new BufferedReader(new InputStreamReader(new GZIPInputStream(is), "UTF-8")) :
				    new BufferedReader(new InputStreamReader(is,"UTF-8"));
			
			JsonEventParser parser = new JsonEventParser();
			
			while (true) {
				String line = decoder.readLine();
				if (line == null) break;
				LoggingEventVO event = parser.parseEvent(line);
				// Lines for which the parser returns null are skipped.
				if (event == null) continue;
				page.add(Utils.toLoggingEvent(event));
				// A page is handed over once it reaches pageSize. Example: pageSize 100 and 250
				// events give calls with 100, 100, then 50 after the loop. The same list is
				// cleared after each call, so a listener must copy what it keeps, as
				// InternalListener does with addAll.
				if (page.size() < pageSize) continue;
				listener.handleQueryResults(page);
				page.clear();
			}
			
			// send remaining events
			if (!page.isEmpty())
				listener.handleQueryResults(page);
		} catch (Exception e) {
			throw new LogFacesException(e);
		} finally {
			// Closing the reader also closes the stream it wraps; the raw stream is closed
			// directly only when the reader was never built.
			try {
				if (decoder != null)
					decoder.close();
				else if (is != null)
					is.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Gathers every page into one list for getResults.
	 */
	class InternalListener implements LogFacesQueryListener {
		List<LoggingEvent> results = new ArrayList<LoggingEvent>();
		
		@Override
		public void handleQueryResults(List<LoggingEvent> events) {
			results.addAll(events);
			
		}
	}
	
	/**
	 * Copies only the first entry of the archive at inFile to outFile in 4096-byte blocks. An
	 * archive with no entry raises a LogFacesException, which the catch below wraps in another
	 * one.
	 */
	protected void unzip(String inFile, String outFile) throws LogFacesException {
		int BUFF_LEN = 4096; 
		BufferedOutputStream dest = null;
		ZipInputStream zis = null;
		try {
			FileInputStream fis = new FileInputStream(inFile);
			zis = new ZipInputStream(
					new BufferedInputStream(fis));

			// only the first entry of the archive is extracted
			ZipEntry entry = zis.getNextEntry();
			if (entry == null) {
				zis.close();
				throw new LogFacesException("corrupted zip file");
			}
			int count;
			byte data[] = new byte[BUFF_LEN];
			// write the entry to the disk
			FileOutputStream fos = new FileOutputStream(outFile);
			dest = new BufferedOutputStream(fos, BUFF_LEN);
			while ((count = zis.read(data, 0, BUFF_LEN)) != -1) {
				dest.write(data, 0, count);
			}
			dest.flush();
			dest.close();
			zis.close();
		} catch (Exception e) {
			throw new LogFacesException(e);
		} finally {
			// Closing again here releases the streams when a read or write fails partway.
			try {
				if (dest != null)
					dest.close();
			} catch (Exception e) {}
			try {
				if (zis != null)
					zis.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Streams the server's zip export to temp.zip in the working directory, extracts its first
	 * entry to fileName, then deletes the zip; the finally block deletes it again so it is also
	 * removed on failure.
	 */
	@Override
	public void saveToFile(String fileName, String layoutPattern) throws LogFacesException {
		LfsRemote remote = connection.getConnection();
		if (remote == null)
			throw new LogFacesException("not connected to server");
		File zip = new File(System.getProperty("user.dir") + File.separator + "temp.zip");
		InputStream is = null;
		OutputStream os = null;
		try {
			is = remote.saveQueryToFile(connection.getSid(),toMap(),layoutPattern);
		    os = new DataOutputStream(new FileOutputStream(zip));
		    byte[] chunk = new byte[4096];
			int read = 0;
			while ((read = is.read(chunk)) != -1) {
				os.write(chunk, 0, read);
			}
			os.close();
			is.close();
			
			// unzip
			unzip(zip.getPath(), fileName);
			// delete zip file
			zip.delete();
		} catch (Exception e) {
			throw new LogFacesException(e);
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (Exception e) {}
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {}
			zip.delete();
		}
	}
}
