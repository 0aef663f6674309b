/*
 * Reads a character stream, cuts it into frames whose bounds subclasses find with findFrame, and
 * passes each frame to a FragmentParser whose events go to an EventSink. parse adds each read to a
 * string, lets processFragments consume every complete frame, and carries the unfinished tail into
 * the next read. A tail longer than maxSize is written to the malformed log and discarded. Reading
 * ends at end of stream or on an I/O or other error, but read timeouts are retried.
 */
package com.braterio.logfaces.server.ingest;

import com.braterio.logfaces.server.core.EventSink;
import com.braterio.logfaces.server.core.FragmentParser;
import com.braterio.logfaces.server.core.InputHandler;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base implementation of delimited-frames stream handler
 * Subclasses must implement findFrame to locate
 * delimited strings individually
 */

public abstract class DelimitedStreamHandler implements InputHandler {

	private static final Logger log = LogManager.getLogger(DelimitedStreamHandler.class);
	/**
	 * Logger named MF receives the raw malformed input, apart from the class log.
	 */
	private static Logger malformedLog = LogManager.getLogger("MF");

	protected static final int NO_MATCH = -1;
	protected static int bufferSize = 8192;
	/**
	 * Limit on unconsumed characters, set by property com.braterio.logfaces.so.maxSize with
	 * default 262144; GelfMessageBuffer also derives its decompression cap from it.
	 */
	protected static int maxSize = EnvironmentPaths.getIntProperty("com.braterio.logfaces.so.maxSize", 262144);

	protected Charset charset = Charset.defaultCharset();
	protected String delimiter;
	protected FragmentParser parser;
	
	public DelimitedStreamHandler(FragmentParser fp, String delimiter) {
		this.delimiter = delimiter;
		parser = fp;
	}

	/**
	 * Returns {start, end} of the first frame at or after index, with end where the delimiter
	 * begins; a negative start or an end of 0 or less means no complete frame yet.
	 */
	protected abstract int[] findFrame(String src, int index);

	@Override
	public void parse(InputStream ins, EventSink eventSink) {
		
		char[] buffer = new char[bufferSize];
		Reader reader = new InputStreamReader(ins, charset);
		String data = "";
		while (true) {
			try {
				int nread = reader.read(buffer);
				if (nread == -1) {
					break;
				}
				// New characters are appended to the leftover tail, so a frame split across two
				// reads is completed.
				data = data + new String(buffer, 0, nread);
				
				data = processFragments(data, eventSink);
	            // Checked after frames are consumed, so only an incomplete tail can trip it: with
	            // 262144, a 262145-character tail is dropped.
	            if (data.length() > maxSize) {
					malformedLog.error(String.format("oversized fragment, first chunk: %n%s",
							data.substring(0, bufferSize)));
					log.warn("oversized fragment dropped, check '/log/malformed.log' for details");
					ErrorReporter.getInstance().report(ErrorCode.NET_EVENT_PARSE_FAILED);
	            	data = "";
	            }
				continue;
			} catch (SocketTimeoutException e) {
				// keep reading after a read timeout
				continue;
			} catch (EOFException eof) {
				// End of stream and socket or I/O errors end parsing, logged only at trace level.
				log.trace(eof.getMessage());
			} catch (SocketException se) {
				log.trace(se.getMessage());
			} catch (IOException se) {
				log.trace(se.getMessage());
            } catch (Exception ex) {
				// Any other failure, such as from the parser or sink, is logged and also ends the
				// loop.
				log.error(ex.getMessage(), ex);
            }
			break;
		}
	
	}
	
    private String processFragments(String src, EventSink eventSink) {
    	String ret = "";
        int startIndex = 0;
        do {
            int[] frame = findFrame(src, startIndex);
            if (frame[0] < 0) {
                ret = src.substring(startIndex);
                break;
            }
			int pivot = frame[1];
            if(pivot > 0) {
				// The next search starts just past the delimiter. For src "{a}{b" with delimiter
				// "}", the frame is {0,2}, startIndex becomes 3 and msg is "{a}"; the next search
				// finds no close after 3, so "{b" is returned as the tail.
				startIndex = pivot +delimiter.length();             
                String msg = null;
                try {
                    msg = src.substring(frame[0], startIndex);
                } catch (Exception ex) {
                    // startIndex has already moved past the delimiter, so the retry goes on from
                    // there and does not repeat the same frame.
                    continue;
                }
    			// All events parsed from one frame reach the sink in parser order.
    			List events = parser.parse(msg);
                Iterator it = events.iterator();
                while(it.hasNext()) {
                	LogEvent e = (LogEvent)it.next();
                    eventSink.handleEvent(e);
                }
            } else {
                ret = src.substring(startIndex);
                break;
            }
        } while (true);
        return ret;
    }

}
