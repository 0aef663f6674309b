/*
 * Caps event and repository fields to per-column byte limits before rows are stored. register
 * fills a map of table to column to limit; adjust and trimEntry look up the "lfs_log" and
 * "lfs_repo" tables and pass each field through truncate. A table with no registered columns
 * leaves its objects unchanged, and a limit of 0 means no cap.
 */
package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.conf.MdcMapping;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Singleton to hold the max length of the LFS columns. Used to cap the columns when inserting a row.
 *
 */
public class ColumnSizeRegistry {

	/**
	 * Created on the first getInstance call and shared by every caller after that.
	 */
	private static ColumnSizeRegistry instance;
	
	/**
	 * Keys are the lowercase table names that adjust and trimEntry look up, then column names such
	 * as "message" or "mdc3"; the values are limits in bytes.
	 */
	private Map<String, Map<String, Integer>> columnIndexes = new HashMap<>(); 
	/**
	 * Uses the default charset, the same one text.getBytes measures with in truncate, so the
	 * measured size and the encoded size agree.
	 */
	private CharsetEncoder encoder;

	private ColumnSizeRegistry() {
		columnIndexes = new HashMap<>();
		encoder = Charset.defaultCharset().newEncoder();
	}

	public static ColumnSizeRegistry getInstance() {
		if (instance == null) {
			instance = new ColumnSizeRegistry();
		}
		return instance;
	}	
	
	/**
	 * A second call for the same table and column replaces the earlier length.
	 */
	public void register(String tableName, String column, int length) {
		Map<String, Integer> attribs = columnIndexes.get(tableName);
		if (attribs == null) {
			attribs = new HashMap<>();
			columnIndexes.put(tableName, attribs);
		}
		attribs.put(column, length);
	}

	/**
	 * Gives 0 when the table or the column is unknown, which truncate treats as no limit.
	 */
	public int getIndex(String tableName, String column) {
		Map<String, Integer> attribs = columnIndexes.get(tableName);
		if (attribs == null)
			return 0;
		else
			return attribs.getOrDefault(column, 0);
	}

	/**
	 * Other LogEvent types are returned untouched; a LoggingEventVO is changed in place and the
	 * same object is returned.
	 */
	public LogEvent adjust(LogEvent logEvent) {
		if (!(logEvent instanceof LoggingEventVO))
			return logEvent;
		var event = (LoggingEventVO)logEvent;
		Map<String, Integer> indexes = columnIndexes.get("lfs_log".toLowerCase());
		if (indexes == null) 	// it is configured to not set max lengths
			return event;
		event.setDomainName(truncate(event.getDomainName(), indexes.get("domainname")));
		event.setHostName(truncate(event.getHostName(), indexes.get("hostname")));
		event.setLoggerName(truncate(event.getLoggerName(), indexes.get("loggername")));
		event.setLocLineNumber(truncate(event.getLocLineNumber(), indexes.get("loclinenumber")));
		event.setLocFileName(truncate(event.getLocFileName(), indexes.get("locfilename")));
		event.setLocClassName(truncate(event.getLocClassName(), indexes.get("locclassname")));
		event.setLocMethodName(truncate(event.getLocMethodName(), indexes.get("locmethodname")));
		event.setMessage(truncate(event.getMessage(), indexes.get("message")));
		event.setThreadName(truncate(event.getThreadName(), indexes.get("threadname")));
		event.setNdc(truncate(event.getNdc(), indexes.get("ndc")));
		event.setThrowableInfo(truncate(event.getThrowableInfo(), indexes.get("throwableinfo")));
		for (Integer i : MdcMapping.getIndices()) {
			var propName = MdcMapping.getName(i);
			if (!StringUtils.isBlank(propName)) {
				// MDC columns count from 1, so mapping index 0 gives "mdc1" and index 2 gives
				// "mdc3".
				var mdcColumn = String.format("mdc%d", i + 1);
				// A property with no registered column keeps its full length.
				if (indexes.containsKey(mdcColumn)) {
					event.setProperty(propName, truncate(event.getProperty(propName), indexes.get(mdcColumn)));
				}	
			}
		}
		return event;
	}
	
	/**
	 * Changes the given entry in place and returns it.
	 */
	public RepositoryEntryVO trimEntry(RepositoryEntryVO entry) {
		Map<String, Integer> indexes = columnIndexes.get("lfs_repo".toLowerCase());
		if (indexes == null) 	// it is configured to not set max lengths
			return entry;
		entry.setDomainName(truncate(entry.getDomainName(), indexes.get("domainname")));
		entry.setHostName(truncate(entry.getHostName(), indexes.get("hostname")));
		entry.setLoggerName(truncate(entry.getLoggerName(), indexes.get("loggername")));
		return entry;
	}

	public String truncate(String text, int maxBytes) {
		if (text == null || maxBytes == 0)
			return text;
		// Text already within the limit is returned as is, without encoding.
		if (text.getBytes().length > maxBytes) {
			var bytes = ByteBuffer.wrap(new byte[maxBytes]);
			var chars = CharBuffer.wrap(text.toCharArray());
			// The output buffer holds exactly maxBytes, so the encoder stops before the first
			// character that would not fit whole and never splits a multibyte character; in UTF-8,
			// "héllo" (6 bytes) with maxBytes 2 gives "h", because "é" needs 2 bytes and only 1 is
			// left.
			encoder.encode(chars, bytes, true);
			// position is the number of bytes the encoder wrote.
			return new String(bytes.array(), 0, bytes.position());
		} else
			return text;
	}

}
