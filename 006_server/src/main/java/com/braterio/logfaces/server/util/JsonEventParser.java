/*
 * Turns one line of text holding a JSON object, in a form that uses "$date" and "$oid" wrappers,
 * into a LoggingEventVO or a RepositoryEntryVO, returning null when the line cannot be used. Both
 * parse methods reject null or brace-less lines, then hand the trimmed text to the injected
 * JsonParser. For events the _id is required and the timestamp is read when present, while every
 * other field is read in its own try block, so a missing or mistyped field leaves that field unset
 * instead of dropping the event. Keys starting with p_ become event properties.
 */
package com.braterio.logfaces.server.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class JsonEventParser {

	private JsonParser jsonParser;
	/**
	 * The 'Z' is matched as a literal letter, so it is the UTC zone set in the constructor that
	 * makes the text read as UTC.
	 */
	private SimpleDateFormat isoFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	public JsonEventParser(JsonParser jsonParser) {
		this.jsonParser = jsonParser;
		isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public LoggingEventVO parse(String line) {

		if (line == null || !line.contains("{")) {
			return null;
		}

		JsonObject json = null;
		try {
			// getAsJsonObject throws when the top-level value is an array or a primitive, and that
			// case also yields null.
			json = jsonParser.parse(line.trim()).getAsJsonObject();
		} catch (Exception e) {
			return null;
		}

		LoggingEventVO event = new LoggingEventVO();

		try {
			JsonElement element = json.get(EventAttribute.loggerTimeStamp
					.toMongoColumn());
			// A missing key gives null, which matches neither branch, so the event keeps its
			// default timestamp rather than being rejected.
			if (element instanceof JsonPrimitive) {
				event.setLoggerTimeStamp(element.getAsLong());
			} else if (element instanceof JsonObject) {
				String stamp = ((JsonObject) element).get("$date")
						.getAsString();
				event.setLoggerTimeStamp(isoFormat.parse(stamp).getTime());
			}
			// A missing _id, or one that is not an object holding $oid, throws here and rejects
			// the whole line.
			JsonObject oid = json.get("_id").getAsJsonObject();
			event.setId(oid.get("$oid").getAsString());
		} catch (Exception e) {
			return null;
		}
		try {
			// For this and each following field, an absent key makes the call on null throw, and a
			// JSON null or wrong type makes the getter throw; either way only that field is
			// skipped.
			event.setSequenceNumber(json.get(
					EventAttribute.sequenceNumber.toMongoColumn()).getAsLong());
		} catch (Exception e) {
		}
		try {
			event.setLoggerLevel(json.get(EventAttribute.loggerLevel.toMongoColumn())
					.getAsInt());
		} catch (Exception e) {
		}
		try {
			event.setThreadName(json.get(EventAttribute.threadName.toMongoColumn())
					.getAsString());
		} catch (Exception e) {
		}
		try {
			event.setMessage(json.get(EventAttribute.message.toMongoColumn())
					.getAsString());
		} catch (Exception e) {
		}
		try {
			event.setHostName(json.get(EventAttribute.hostName.toMongoColumn())
					.getAsString());
		} catch (Exception e) {
		}
		try {
			event.setDomainName(json.get(EventAttribute.domainName.toMongoColumn())
					.getAsString());
		} catch (Exception e) {
		}
		try {
			event.setLoggerName(json.get(EventAttribute.loggerName.toMongoColumn())
					.getAsString());
		} catch (Exception e) {
		}
		try {
			event.setNdc(json.get(EventAttribute.ndc.toMongoColumn())
					.getAsString());
		} catch (Exception e) {
		}
		try {
			event.setThrowableInfo(json
					.get(EventAttribute.throwableInfo.toMongoColumn())
					.getAsString());
		} catch (Exception e) {
		}
		try {
			event.setThrown(json.get(EventAttribute.thrown.toMongoColumn())
					.getAsBoolean());
		} catch (Exception e) {
		}
		try {
			event.setLocFileName(json.get(EventAttribute.locFileName.toMongoColumn())
					.getAsString());
		} catch (Exception e) {
		}
		try {
			event.setLocMethodName(json
					.get(EventAttribute.locMethodName.toMongoColumn())
					.getAsString());
		} catch (Exception e) {
		}
		try {
			event.setLocLineNumber(json
					.get(EventAttribute.locLineNumber.toMongoColumn())
					.getAsString());
		} catch (Exception e) {
		}
		try {
			event.setLocClassName(json
					.get(EventAttribute.locClassName.toMongoColumn())
					.getAsString());
		} catch (Exception e) {
		}
		// A key such as p_user becomes property user; because the catch sits outside the loop, one
		// p_ value that getAsString rejects stops the reading of any p_ keys after it.
		try {
			Iterator<Map.Entry<String, JsonElement>> it = json.entrySet()
					.iterator();
			while (it.hasNext()) {
				String key = it.next().getKey();
				if (key.startsWith("p_")) {
					String name = key.substring(2, key.length());
					event.setProperty(name, json.get(key).getAsString());
				}
			}
		} catch (Exception e) {

		}

		return event;
	}

	public RepositoryEntryVO parseRepo(String line) {

		if (line == null || !line.contains("{")) {
			return null;
		}

		JsonObject json = null;
		try {
			json = jsonParser.parse(line.trim()).getAsJsonObject();
		} catch (Exception e) {
			return null;
		}

		RepositoryEntryVO entry = new RepositoryEntryVO();

		// No field is required here, so any JSON object yields an entry, with absent fields left
		// unset.
		try {
			entry.setHostName(json.get(EventAttribute.hostName.toMongoColumn())
					.getAsString());
		} catch (Exception e) {
		}
		try {
			entry.setDomainName(json.get(EventAttribute.domainName.toMongoColumn())
					.getAsString());
		} catch (Exception e) {
		}
		try {
			entry.setLoggerName(json.get(EventAttribute.loggerName.toMongoColumn())
					.getAsString());
		} catch (Exception e) {
		}

		return entry;
	}
}
