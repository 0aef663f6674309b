package com.braterio.logfaces.server.receivers;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.google.common.collect.Lists;
import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.ingest2.ParserListener;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Parses log lines based on a log pattern expression. The <tt>parse</tt>
 * method is used to do the actual line-by-line parsing work. After a line has been 
 * successfully parsed, it is wrapped into a LogEvent and an event will be dispatched to
 * the instance of {@link ParserListener} which must be passed to the constructor.
 * This listener can e.g. be the {@link EndPoint} for which this parser worked.
 *
 */
public class Parser {

	private static final String EOL = System.getProperty("line.separator");
	
	public static void main(String[] args) throws Exception {
		
	}
	
	private Logger log = Logger.getLogger(getClass());	
	
	private Options options;
	private ParserListener listener;	
	private SimpleDateFormat dtf;
	private Pattern logPattern;
	private Pattern exPattern;
	private String plibFile;
	
	private long startTime;
	
	private long filePointer;
	
	/**
	 * Constructor. A parser works for only
	 * one listener, typically an {@link EndPoint}.
	 * @param listener
	 * @param plibFile
	 */
	public Parser(ParserListener listener, String plibFile) {
		
		this.listener = listener;
		this.plibFile = plibFile;
		
	}
	
	/**
	 * Initializes this parser by probing the <tt>options</tt> argument.
	 * An expression property must be part of the options. It can be
	 * a simple regular expression or an UNIX type grok expression.
	 * If the latter, the <tt>plibFile</tt> which has been passed to the constructor
	 * is used to translate the UNIX type into java friendly notation. A prepared 
	 * expression is then compiled to and stored the {@link #logPattern} property.
	 * <br>
	 * The "dtf" option is optional and must be a valid SimpleDateFormat pattern. If the
	 * options do not provide a value for "dtf" then Parser will use an increasing running
	 * number as the logging time.
	 * <br>
	 * The options clone, the logPattern and the dtf (DateTimeFormat) become available to subsequent
	 * operations like {@link #parse(File, Options, long)} or {@link #dispatch(String)}.
	 * @param options
	 * @throws Exception
	 */
	protected void init(Options options) throws Exception {
		
		this.options = options.clone();
		// Reset so a pattern or format from an earlier parse never carries over when the new
		// options omit it.
		this.dtf = null;
		this.logPattern = null;
		this.exPattern = null;
		
		String exp = options.getString("pattern");
		
		if (StringUtils.isBlank(exp)) {
			throw new Exception("missing pattern expression");
		}
		
		Patterns plib = new Patterns(plibFile);
		
		exp = plib.buildExpression(exp);
		// DOTALL lets '.' cross line breaks in multi-line events; MULTILINE makes ^ and $ match at
		// each line.
		logPattern = Pattern.compile(exp, java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.MULTILINE);
				
		exp = options.getString("xpattern");
		
		if (!StringUtils.isBlank(exp)) {
			exp = plib.buildExpression(exp);
			exPattern = Pattern.compile(exp, java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.MULTILINE);
		}
		
		exp = options.getString("dtf");
		
		if (exp != null) {
			dtf = new SimpleDateFormat(exp);
		}
		
		// Seed for running timestamps. Three events without a parsable time after init at T get
		// T+1, T+2, T+3.
		startTime = System.currentTimeMillis();
		
	}
	
	/**
	 * This method performs the line-by-line parsing work for a given <tt>file</tt>.
	 * As the first step, it initializes this Parser instance, based on the recipe
	 * supplied by <tt>options</tt>. Then it opens and reads the file line by line. If
	 * a line conforms to the logFormat the actual pattern matching described above is 
	 * started and results in an event. The event gets distributed to the attached listener.
	 * <br>
	 * In normal circumstances it is possible to keep on parsing
	 * a growing file by using <tt>filePointer</tt> again and again.
	 *  
	 * @param file
	 * @param options
	 * @param filePointer
	 */
	public void parse(File file, Options options, long filePointer) {
		
		long fp = filePointer;
		
		try {
			init(options);
		} catch (Exception e) {
			this.filePointer = fp;
			listener.parsingFailed(e, fp);
			return;
		}
		
		RandomAccessFile raf = null;
		
		try {
			
			raf = new RandomAccessFile(file, "r");
			raf.seek(filePointer);
			
			//make sure the thread can be terminated gracefully
			//by checking thread interrupts
			
			listener.parsingStarted();
			
			String line = null;
			
			while (raf.getFilePointer() < raf.length() && ! Thread.interrupted()) {
				
				line = new String(raf.readLine().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				// fp always points past the last consumed line. It is reported to the listener on
				// end or failure so parsing can resume there.
				fp = raf.getFilePointer();
				
				// Lines before the first matching line can't start an event; non-blank ones are
				// reported as failed and skipped.
				if (! logPattern.matcher(line).matches()) {					
					if (! StringUtils.isBlank(line)) {
						listener.lineFailed(line);
					}
					continue;
				}
				
				StringBuffer event = new StringBuffer();
				event.append(line);
				
				// Non-matching lines, such as stack trace lines, belong to the current event and
				// are joined with the platform separator.
				while (raf.getFilePointer() < raf.length()) {
					
					long lineStart = raf.getFilePointer();
					line = new String(raf.readLine().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
					fp = raf.getFilePointer();
					
					if (! logPattern.matcher(line).matches()) {
						event.append(String.format("%n%s", line));
						continue;
					}
					
					//multi-line ends here
					//reverse the line pointer, so it is before the last line
					raf.seek(lineStart);
					fp = raf.getFilePointer();
					dispatch(event.toString());
					//release memory
					event = null;
					break;
					
				}
				
				// A non-null event means the file ended while collecting continuation lines; that
				// last event is dispatched here.
				if (event != null) {
					dispatch(event.toString());
				}
				
			}
			
		} catch (Exception e) {
			// The finally block still runs after this return, so the listener gets parsingFailed
			// and then parsingEnded. An init failure returns before the try and gets only
			// parsingFailed.
			safeClose(raf);
			listener.parsingFailed(e, fp);
			return;
		} finally {
			safeClose(raf);
			this.filePointer = fp;
			listener.parsingEnded(fp);
		}
		
	}
	
	private void safeClose(RandomAccessFile raf) {
	
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
		
	}
	
	/**
	 * Is called with a log string as the <tt>parameter</tt> after that
	 * string gets recognized to be a valid logging event. It then performs
	 * the actual pattern matching, according to the {@link #logPattern}.
	 * The resulting parameter/value map is then used to build a LogEvent. If
	 * one of the interesting parameters could not be found in the map, e.g. because
	 * optional, then this method will gracefully deal with that fact by defaulting it.
	 * @param event The multi-line log string for which pattern gets matched
	 * @throws Exception
	 */
	protected void dispatch(String event) throws Exception {
		
		Matcher matcher = logPattern.matcher(event);
		
		if (!matcher.find()) {
			return;
		}
		
		LoggingEventVO e = new LoggingEventVO();
		
		try {
			
			// Each attribute is read in its own try, so a group the pattern lacks or an
			// unconvertible value only defaults that one field. Unknown level text becomes INFO.
			org.apache.log4j.Level lev = org.apache.log4j.Level.toLevel(matcher.group(EventAttribute.loggerLevel.name()), org.apache.log4j.Level.INFO);
			e.setLoggerLevel(lev.toInt());
			
		} catch (Exception x) {
			e.setLoggerLevel(org.apache.log4j.Level.INFO_INT);
		}
		
		try {
			
			long ts;
			String time = matcher.group(EventAttribute.loggerTimeStamp.name());
			
			if (dtf != null) {			
				ts = dtf.parse(time).getTime();
			} else {				
				//make sure each received line gets a different (increasing) time stamp
				startTime += 1;
				ts = startTime;
			}			
			e.setLoggerTimeStamp(ts);
			
		} catch (Exception x) {
			//if no timestamp then use the running number
			startTime += 1;			
			e.setLoggerTimeStamp(startTime);
		}
		
		try {

			String t = matcher.group(EventAttribute.domainName.name());
			// Domain and host fall back to the option of the same name, then to "unknown".
			e.setDomainName(t != null ? t : options.getString(EventAttribute.domainName.name(), "unknown"));
			
		} catch (Exception x) {
			e.setDomainName(options.getString(EventAttribute.domainName.name(), "unknown"));
		}
		
		try {

			String t = matcher.group(EventAttribute.hostName.name());
			e.setHostName(t != null ? t : options.getString(EventAttribute.hostName.name(), "unknown"));
			
		} catch (Exception x) {
			e.setHostName(options.getString(EventAttribute.hostName.name(), "unknown"));
		}
		
		try {

			String t = matcher.group(EventAttribute.loggerName.name());
			// An unmatched group gives an empty name, but a failed read takes the option value or
			// "unknown".
			e.setLoggerName(t != null ? t : "");
			
		} catch (Exception x) {
			e.setLoggerName(options.getString(EventAttribute.loggerName.name(), "unknown"));
		}
		
		try {

			String t = matcher.group(EventAttribute.threadName.name());
			e.setThreadName(t != null ? t : "");
			
		} catch (Exception x) {
		}
		
		try {

			String t = matcher.group(EventAttribute.ndc.name());
			e.setNdc(t != null ? t : "");
			
		} catch (Exception x) {
		}
		
		try {

			String t = matcher.group(EventAttribute.locFileName.name());
			e.setLocFileName(t != null ? t : "");
			
		} catch (Exception x) {
		}
		
		try {

			String t = matcher.group(EventAttribute.locClassName.name());
			e.setLocClassName(t != null ? t : "");
			
		} catch (Exception x) {
		}
		
		try {

			String t = matcher.group(EventAttribute.locMethodName.name());
			e.setLocMethodName(t != null ? t : "");
			
		} catch (Exception x) {
		}
		
		try {

			String t = matcher.group(EventAttribute.locLineNumber.name());
			e.setLocLineNumber(t != null ? t : "");
			
		} catch (Exception x) {
		}
		
		// Every known MDC name is tried; a name the pattern lacks leaves that property unset.
		for (String mdcName : MdcMap.getNames()) {
			try {
				String mdcValue = matcher.group(mdcName);
				e.setProperty(mdcName, mdcValue);		
			} catch (Exception x) {
			}			
		}
		
		try {

			String msg = matcher.group(EventAttribute.message.name());
			e.setMessage(msg);
			
			// The first line stays the message and the rest becomes throwable info, with "at "
			// lines tab-indented. "Boom", "at a.B.c(B.java:1)" gives message "Boom" and throwable
			// "\tat a.B.c(B.java:1)".
			if (isJavaException(msg)) {
				
				// Each character of EOL counts as a separator here, and empty lines are dropped.
				String[] lines = StringUtils.split(msg, EOL);
				List<String> lineList = Lists.newArrayList(lines);
				
				msg = lineList.remove(0);
				
				for (int i = 0; i < lineList.size(); i++) {
					String s = lineList.get(i);
					if (s.startsWith("at ")) {
						lineList.set(i, '\t' + s);
					}
				}
				
				e.setMessage(msg);
				e.setThrowableInfo(StringUtils.join(lineList, EOL));
				e.setThrown(true);
				
			}
			
		} catch (Exception x) {
		}
		
		listener.lineParsed(e);
		
	}
	
	/**
	 * True only when xpattern is set, the text has more than one line, and every line after the
	 * first matches it.
	 */
	protected boolean isJavaException(String text) {
		
		if (exPattern == null) {
			return false;
		}
		
		if (!text.contains(EOL)) {
			return false;
		}
		
		text = text.substring(text.indexOf(EOL) + EOL.length());
		String[] lines = text.split(EOL);
		
		for (String line : lines) {			
			if (! exPattern.matcher(line).matches()) {
				return false;
			}					
		}
		
		return true;
		
	}
	
	
	public long getFilePointer() {
		return filePointer;
	}
	
}
