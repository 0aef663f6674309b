/*
 * Parses a local text file into an in-memory log model, using the pattern, extended pattern and
 * date-time format from a parser description. run clears the model and feeds the file to the
 * Parser class, which reports each parsed or failed line to the inner listener. The listener adds
 * events to the model and reports progress on the monitor that was given to run. A parse failure
 * cancels that monitor and keeps the throwable for getError. getResults, getQuery and getQueryTime
 * are meant to be read after run returns.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.model.ParserVO;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.model.data.Log4jModel;
import com.braterio.logfaces.client.model.data.LogDataModel;
import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.receivers.Parser;
import com.braterio.logfaces.server.ingest2.ParserListener;
import com.braterio.logfaces.server.receivers.Patterns;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Parses file into LogModel instance, given LFS format specification
 * to interpret the text file.
 *
 */
public class LogFileParser implements Fetcher {

	private IProgressMonitor monitor;
	private LogDataModel model;
	private File file;
	private ParserVO parserVO;
	private Throwable error;
	private long parseTime;
	
	public LogFileParser(File file, ParserVO parserVO) {
		
		this.file = file;
		this.parserVO = parserVO;
		
		model = new Log4jModel();
	}
	
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		long start = System.currentTimeMillis();
		
		this.monitor = monitor;
		// Clearing first lets run be repeated on the same instance without duplicating events.
		model.clear();
		
		Parser parser = new Parser(new ThisListener(), Patterns.getInstance().getFileName());

		Options options = new Options();
		options.setProperty("pattern", parserVO.getPattern());
		options.setProperty("xpattern", parserVO.getPatternEx());
		options.setProperty("dtf", parserVO.getDtf());
		// Parsing starts at offset 0, so the whole file is read, and parseTime covers this entire
		// call.
		parser.parse(file, options, 0L);
		
		parseTime = System.currentTimeMillis() - start;
	}
	
	class ThisListener implements ParserListener {

		/**
		 * Wall-clock time at listener creation, used as a base for sequence numbers. An event with
		 * sequence number 0 gets start+1, the next such event gets start+2, so these numbers stay
		 * unique and increasing within one run.
		 */
		private long start = System.currentTimeMillis();
		
		private int failed, total;
		
		@Override
		public void parsingStarted() {

			monitor.beginTask("Parsing file", 100);
		}

		@Override
		public void lineParsed(LogEvent event) {
			
			if(event instanceof LoggingEventVO) {

				if(event.getSequenceNumber() == 0) {

					((LoggingEventVO) event).setSequenceNumber(++start);
				}
			}
			
			model.add(event);
			total++;
			
			monitor.subTask(String.format("Processed %d events, failed: %d lines", total, failed));
			monitor.worked(1);
		}

		@Override
		public void lineFailed(String line) {

			// Failed lines count toward the total shown in progress but are not added to the
			// model.
			failed++;
			total++;
		}

		@Override
		public void parsingEnded(long seek) { }

		@Override
		public void parsingFailed(Throwable e, long seek) {

			// Cancelling the monitor tells the caller that parsing stopped, and the cause is kept
			// for getError.
			monitor.setCanceled(true);
			
			error = e;
		}
	}
	
	@Override
	public void dispose() {

		model.clear();
	}

	@Override
	public Throwable getError() {

		return error;
	}

	@Override
	public LogDataModel getResults() {

		return model;
	}

	@Override
	public String getName() {

		return file.getName();
	}

	@Override
	public QueryVO getQuery() {

		QueryVO vo = new QueryVO();
		vo.setName(file.getName());
		vo.setHeaders(parserVO.getHeaders());
		
		return vo;
	}

	@Override
	public void setQuery(QueryVO query) { }

	@Override
	public long getQueryTime() {

		return parseTime;
	}
}
