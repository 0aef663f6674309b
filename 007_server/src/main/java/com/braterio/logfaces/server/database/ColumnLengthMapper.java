package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.conf.ConfigKeys;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Singleton to hold the max length of the LFS columns. Used to cap the columns when inserting a row.
 *
 */
public class ColumnLengthMapper {

	private static ColumnLengthMapper instance;
	
	private Map<String, Map<String, Integer>> columnIndexes = new HashMap<>(); 
	private CharsetEncoder encoder;

	private ColumnLengthMapper() {
		columnIndexes = new HashMap<>();
		encoder = Charset.defaultCharset().newEncoder();
	}

	public static ColumnLengthMapper getInstance() {
		if (instance == null) {
			instance = new ColumnLengthMapper();
		}
		return instance;
	}	
	
	public void putIndex(String tableName, String column, int length) {
		Map<String, Integer> attribs = columnIndexes.get(tableName);
		if (attribs == null) {
			attribs = new HashMap<>();
			columnIndexes.put(tableName, attribs);
		}
		attribs.put(column, length);
	}

	public int getIndex(String tableName, String column) {
		Map<String, Integer> attribs = columnIndexes.get(tableName);
		if (attribs == null)
			return 0;
		else
			return attribs.get(column);
	}

	public LogEvent mapLogEvent(LogEvent logEvent) {
		if (!(logEvent instanceof LoggingEventVO))
			return logEvent;
		var event = (LoggingEventVO)logEvent;
		Map<String, Integer> indexes = columnIndexes.get("lfs_log".toLowerCase());
		if (indexes == null) 	// it is configured to not set max lengths
			return event;
		event.setDomainName(truncateToBytes(event.getDomainName(), indexes.get("domainname")));
		event.setHostName(truncateToBytes(event.getHostName(), indexes.get("hostname")));
		event.setLoggerName(truncateToBytes(event.getLoggerName(), indexes.get("loggername")));
		event.setLocLineNumber(truncateToBytes(event.getLocLineNumber(), indexes.get("loclinenumber")));
		event.setLocFileName(truncateToBytes(event.getLocFileName(), indexes.get("locfilename")));
		event.setLocClassName(truncateToBytes(event.getLocClassName(), indexes.get("locclassname")));
		event.setLocMethodName(truncateToBytes(event.getLocMethodName(), indexes.get("locmethodname")));
		event.setMessage(truncateToBytes(event.getMessage(), indexes.get("message")));
		event.setThreadName(truncateToBytes(event.getThreadName(), indexes.get("threadname")));
		event.setNdc(truncateToBytes(event.getNdc(), indexes.get("ndc")));
		event.setThrowableInfo(truncateToBytes(event.getThrowableInfo(), indexes.get("throwableinfo")));
		for (Integer i : (Collection<Integer>) ConfigKeys.getMdcIndexes()) {
			var propName = ConfigKeys.getMdcPropertyName(i);
			if (!StringUtils.isBlank(propName)) {
				var mdcColumn = String.format("mdc%d", i + 1);
				if (indexes.containsKey(mdcColumn)) {
					event.setProperty(propName, truncateToBytes(event.getProperty(propName), indexes.get(mdcColumn)));
				}	
			}
		}
		return event;
	}
	
	public RepositoryEntryVO mapRepositoryEntry(RepositoryEntryVO entry) {
		Map<String, Integer> indexes = columnIndexes.get("lfs_repo".toLowerCase());
		if (indexes == null) 	// it is configured to not set max lengths
			return entry;
		entry.setDomainName(truncateToBytes(entry.getDomainName(), indexes.get("domainname")));
		entry.setHostName(truncateToBytes(entry.getHostName(), indexes.get("hostname")));
		entry.setLoggerName(truncateToBytes(entry.getLoggerName(), indexes.get("loggername")));
		return entry;
	}

	public String truncateToBytes(String text, int maxBytes) {
		if (text == null || maxBytes == 0)
			return text;
		if (text.getBytes().length > maxBytes) {
			var bytes = ByteBuffer.wrap(new byte[maxBytes]);
			var chars = CharBuffer.wrap(text.toCharArray());
			encoder.encode(chars, bytes, true);
			return new String(bytes.array());
		} else
			return text;
	}

}
