/*
 * Translates log events and repository entries between value objects and the shapes used for
 * storage and display: MongoDB documents, plain maps, JSON text, size-bounded JSON batches, and
 * BigQuery result rows read back into events. Event conversions share one ID generator, chosen at
 * construction, and a message size limit that refreshLimits reads from the configuration, so a
 * configuration change applies only after that method runs again. Custom properties travel under
 * keys prefixed with p_, while BigQuery rows carry mapped MDC properties in numbered columns
 * resolved through MdcMapping. The criteria methods turn filter rules into nested lists of
 * condition documents and back, and list the attributes and operations a console may filter on.
 */
package com.braterio.logfaces.server.util;

import com.google.cloud.bigquery.FieldValue;
import com.google.cloud.bigquery.FieldValueList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.MdcMapping;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.ObjectIdGenerator;
import com.braterio.logfaces.server.criteria.Condition;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.criteria.Rule;
import com.braterio.logfaces.server.database.ColumnSizeRegistry;
import com.braterio.logfaces.server.database.DefaultIdGenerator;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Strings;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts LoggingEvent and RepositoryEntry objects into a format that can be serialized for storage and
 * also transformed, as needed, for displaying.
 */
public class LogEventConverter {
	/**
	 * Serializes the plain maps built by fieldValuesToJson.
	 */
	private Gson gson = new Gson();
	/**
	 * Supplies the _id values for event documents, maps and repository entries; set once by the
	 * constructor and never null afterwards, since any loading failure falls back to the default
	 * generator.
	 */
	private ObjectIdGenerator idGenerator;
	private ColumnSizeRegistry truncator = ColumnSizeRegistry.getInstance();

	/**
	 * Prints epoch milliseconds as ISO-8601 text with milliseconds, always in UTC, for toMap2 and
	 * toJson.
	 */
	private DateTimeFormatter dateFormatter = ISODateTimeFormat.dateTime().withZoneUTC();

	/**
	 * Message length cap handed to the truncator; zero means messages are stored whole.
	 */
	private int messageLimit = 0;

	public LogEventConverter() {
		// Limits are read first, so they are set even when the generator lookup below fails.
		refreshLimits();
		try {
			// The generator class name comes from a system property, defaulting to
			// DefaultIdGenerator; the class needs a no-argument constructor.
			Class c = Class.forName(System.getProperty("com.braterio.logfaces.resources.mongoIdGenerator",
				DefaultIdGenerator.class.getName()));
			Object obj = c.getDeclaredConstructor().newInstance();
			// A loaded class that is not an ObjectIdGenerator is rejected here and, like a missing
			// class or a failing constructor, drops into the catch below.
			if(!(obj instanceof ObjectIdGenerator)) {
				throw new Exception("object ID generators must implement OIDGenerator interface");
			}
			this.idGenerator = (ObjectIdGenerator) obj;
		}
		catch (Throwable e) {
			// could not load custom ID gen, use the default one
			idGenerator = new DefaultIdGenerator();
		}
	}

	public void refreshLimits() {
		ConfigManager config = ConfigManager.getInstance();
		// Unlimited storage types disable truncation; otherwise the configured cap is multiplied
		// by 1024, so a cap of 64 yields a limit of 65536.
		messageLimit = config.getStorageType().isUnlimited() ? 0 : (1024 * config.getDbMessageCap());
	}

	/**
	 * Converts each event with toDbObject in order; a null or empty list gives an empty list,
	 * never null, and a null element gives a null entry.
	 */
	public List toDbObjects(List list, boolean makeId) {
		List dbObjects = Lists.newArrayList();
		if((list == null) || list.isEmpty()) {
			return dbObjects;
		}

		for(LogEvent obj : (List<LogEvent>) list) {
			dbObjects.add(toDbObject(obj, makeId));
		}
		return dbObjects;
	}

	/**
	 * Create a MongoDB JSON object from a log data record, optionally with a generated id.
	 */
	public BasicDBObject toDbObject(LogEvent event, boolean makeId) {
		// Null in, null out; an event that is not a LoggingEventVO yields a document holding at
		// most the _id.
		if(event == null) {
			return null;
		}
		BasicDBObject data = new BasicDBObject();

		// optionally generate an id for this object
		if(makeId) {
			data.put("_id", idGenerator.generateId(event));
		}

		// create a document to store in MongoDB
		if(event instanceof LoggingEventVO) {
			LoggingEventVO e = (LoggingEventVO) event;
			// Timestamp, sequence number and level are always written, the timestamp as a Date so
			// the driver stores it as a date value; the remaining fields go through putIfPresent
			// and are left out when null or blank.
			data.put(EventAttribute.loggerTimeStamp.toMongoColumn(), new Date(e.getLoggerTimeStamp()));
			data.put(EventAttribute.sequenceNumber.toMongoColumn(), e.getSequenceNumber());
			data.put(EventAttribute.loggerLevel.toMongoColumn(), e.getLoggerLevel());

			this.putIfPresent(data, EventAttribute.threadName.toMongoColumn(), e.getThreadName());
			this.putIfPresent(data, EventAttribute.hostName.toMongoColumn(), e.getHostName());
			this.putIfPresent(data, EventAttribute.domainName.toMongoColumn(), e.getDomainName());
			this.putIfPresent(data, EventAttribute.thrown.toMongoColumn(), e.isThrown());
			this.putIfPresent(data, EventAttribute.ndc.toMongoColumn(), e.getNdc());
			this.putIfPresent(data, EventAttribute.loggerName.toMongoColumn(), e.getLoggerName());
			this.putIfPresent(data, EventAttribute.throwableInfo.toMongoColumn(), e.getThrowableInfo());
			this.putIfPresent(data, EventAttribute.locFileName.toMongoColumn(), e.getLocFileName());
			this.putIfPresent(data, EventAttribute.locMethodName.toMongoColumn(), e.getLocMethodName());
			this.putIfPresent(data, EventAttribute.locLineNumber.toMongoColumn(), e.getLocLineNumber());
			this.putIfPresent(data, EventAttribute.locClassName.toMongoColumn(), e.getLocClassName());
			// With a cap of 64 the message goes to the truncator with a limit of 65536; with zero
			// it is stored unchanged.
			if(messageLimit > 0) {
				// truncate log entry data if needed
				this.putIfPresent(data, EventAttribute.message.toMongoColumn(), this.truncator.truncate(e.getMessage(), messageLimit));
			}
			else {
				this.putIfPresent(data, EventAttribute.message.toMongoColumn(), e.getMessage());
			}
			// Custom properties are added last as p_ fields; see putProperties for the skipped
			// keys and the renaming.
			this.putProperties(data, e.getProperties());
		}
		return data;
	}

	/**
	 * Create a document with a generated id for the given LoggingEventVO voEvent.
	 */
	public BasicDBObject toDbObject(LogEvent voEvent) {
		// Same as toDbObject(voEvent, true), so the document always carries a freshly generated
		// _id.
		return toDbObject(voEvent, true);
	}

	/**
	 * Convert a LoggingEventVO into a Document that contains its database Id.
	 *
	 * @param voEvent the log event
	 * @param includeThrowableInfo whether the throwable info is kept
	 * @return the document
	 */
	public DBObject toDbObjectWithId(LogEvent voEvent, boolean includeThrowableInfo) {
		// Built without a generated id because the event's existing id is reused; the event must
		// be non-null, since a null event gives a null document here.
		DBObject doc = toDbObject(voEvent, false);

		// keep the original ID of this log event
		doc.put("_id", new BasicDBObject("$oid", "" + voEvent.getId()));
		if(!includeThrowableInfo) {
			// The stack trace field is dropped when the caller passes false.
			doc.removeField(EventAttribute.throwableInfo.toMongoColumn());
		}
		return doc;
	}

	/**
	 * Convert a LoggingEventVO into a Map that contains its database Id.
	 *
	 * @param event the log event
	 * @return the map
	 */
	public Map toMap2(LogEvent event) {
		// Mirrors toDbObject for a JSON-ready map: a generated id as a string, the timestamp as
		// ISO text in UTC, and only mapped MDC properties; an event that is not a LoggingEventVO
		// gives an empty map.
		Map doc = Maps.newHashMap();

		if(event instanceof LoggingEventVO) {
			LoggingEventVO e = (LoggingEventVO) event;

			// A new id is generated on every call and stored as its string form rather than the
			// generator's own type.
			doc.put("_id", idGenerator.generateId(event).toString());

			doc.put(EventAttribute.loggerTimeStamp.toMongoColumn(), dateFormatter.print(e.getLoggerTimeStamp()));
			doc.put(EventAttribute.sequenceNumber.toMongoColumn(), e.getSequenceNumber());
			doc.put(EventAttribute.loggerLevel.toMongoColumn(), e.getLoggerLevel());

			this.putIfPresent(doc, EventAttribute.threadName.toMongoColumn(), e.getThreadName());
			this.putIfPresent(doc, EventAttribute.hostName.toMongoColumn(), e.getHostName());
			this.putIfPresent(doc, EventAttribute.domainName.toMongoColumn(), e.getDomainName());
			this.putIfPresent(doc, EventAttribute.thrown.toMongoColumn(), e.isThrown());
			this.putIfPresent(doc, EventAttribute.ndc.toMongoColumn(), e.getNdc());
			this.putIfPresent(doc, EventAttribute.loggerName.toMongoColumn(), e.getLoggerName());
			this.putIfPresent(doc, EventAttribute.throwableInfo.toMongoColumn(), e.getThrowableInfo());
			this.putIfPresent(doc, EventAttribute.locFileName.toMongoColumn(), e.getLocFileName());
			this.putIfPresent(doc, EventAttribute.locMethodName.toMongoColumn(), e.getLocMethodName());
			this.putIfPresent(doc, EventAttribute.locLineNumber.toMongoColumn(), e.getLocLineNumber());
			this.putIfPresent(doc, EventAttribute.locClassName.toMongoColumn(), e.getLocClassName());
			if(messageLimit > 0) {
				this.putIfPresent(doc, EventAttribute.message.toMongoColumn(), this.truncator.truncate(e.getMessage(), messageLimit));
			}
			else {
				this.putIfPresent(doc, EventAttribute.message.toMongoColumn(), e.getMessage());
			}

			// mapped MDC properties go into numbered columns
			String fieldName;
			String key = EventAttribute.mdc.toMongoColumn();
			// Unmapped properties, with an index below zero, are dropped; mapped ones are numbered
			// from one, so an index of 2 gives the mdc column name followed by 3, matching the
			// columns read back by fieldValuesToJson and toLoggingEvent.
			for(String attr : e.getProperties().keySet()) {
				int i = MdcMapping.getIndex(attr);
				if(i >= 0) {
					fieldName = key + (i + 1);
					this.putIfPresent(doc, fieldName, e.getProperty(attr));
				}
			}
		}
		return doc;
	}

	/**
	 * Break a bunch of log data into smaller chunks so that each one is just under the given byte limit. Events larger
	 * than the limit are skipped.
	 *
	 * @param data List<LoggingEventVO>
	 * @return List<JSONArray>
	 */
	public List splitIntoJsonBatches(Collection data, long byteLimit) {
		// Running byte total of the current batch.
		long size = 0;
		Map objMap = null;
		byte[] rowAsBytes;
		JSONObject jsonObj;
		List objs = Lists.newArrayList();
		if(data == null) {
			return objs;
		}

		// An empty first batch is added up front so the first rows have a home; it is stripped at
		// the end if it stays empty.
		JSONArray jsonArray = new JSONArray();
		objs.add(jsonArray);
		for(LogEvent voEvent : (Collection<LogEvent>) data) {
			objMap = this.toMap2(voEvent);
			jsonObj = new JSONObject(objMap);

			// count the bytes
			rowAsBytes = jsonObj.toString().getBytes(StandardCharsets.UTF_8);
			// A row that alone exceeds the limit is dropped without notice, so the output may hold
			// fewer events than the input.
			if(rowAsBytes.length > byteLimit) {
				continue;
			}
			size += rowAsBytes.length;

			// Example with a limit of 100 and rows of 40, 50 and 30 bytes: totals of 40 and 90
			// stay in the first batch, 120 reaches the limit, so the third row opens a second
			// batch and the total restarts at 30. Because the test is >=, any batch of two or more
			// rows sums below the limit.
			if(size >= byteLimit) {
				// jump to next list
				if(jsonArray.isEmpty()) {
					objs.remove(jsonArray);
				}
				jsonArray = new JSONArray();
				jsonArray.put(jsonObj);
				objs.add(jsonArray);

				// reset the counter
				size = rowAsBytes.length;
			}
			else {
				jsonArray.put(jsonObj);
			}
		}
		// if the first batch is empty then strip it off
		if((!objs.isEmpty()) && ((JSONArray) objs.get(0)).isEmpty()) {
			objs.remove(0);
		}
		return objs;
	}

	public Map repositoryEntryToMap(RepositoryEntryVO entry) {
		// Builds the document without a generated id and returns it as a map, so only the
		// non-blank name fields appear.
		return this.repositoryEntryToDbObject(entry, false).toMap();
	}

	/**
	 * Convert the log event data into a String so that it can be sent to the GUI common. Make sure to wrap date fields
	 * up the right way.
	 * 
	 * @param obj BasicDBObject
	 * @return String
	 */
	public String toJson(DBObject obj) {
		// Rewrites the passed object in place before serializing, so the caller's document is
		// changed too.
		Object tmpobj;

		// create Mongodb date
		tmpobj = obj.get(EventAttribute.loggerTimeStamp.toMongoColumn());
		if(tmpobj != null) {
			if(tmpobj instanceof Date) {
				// Dates and raw epoch-millisecond longs both become {"$date": ISO text in UTC}; a
				// timestamp of any other type is left as it is.
				obj.put(EventAttribute.loggerTimeStamp.toMongoColumn(), new BasicDBObject("$date", dateFormatter.print(((Date) tmpobj).getTime())));
			}
			else if(tmpobj instanceof Long) {
				obj.put(EventAttribute.loggerTimeStamp.toMongoColumn(), new BasicDBObject("$date", dateFormatter.print(((Long) tmpobj).longValue())));
			}
		}

		tmpobj = obj.get(EventAttribute.sequenceNumber.toMongoColumn());
		if(tmpobj != null) {
			if(tmpobj instanceof Long) {
				obj.put(EventAttribute.sequenceNumber.toMongoColumn(), ((Long) tmpobj).longValue());
			}
		}
		return obj.toString();
	}

	/**
	 * Convert a BigQuery row of log event data into a JSON String.
	 * 
	 * @param row FieldValueList
	 * @return String
	 */
	public String fieldValuesToJson(FieldValueList row) {
		// Reads one BigQuery row into a map keyed by the same column names as the Mongo documents,
		// filling null or unreadable columns with defaults: empty strings, zero, false, and the
		// TRACE level for the level.
		Map doc = Maps.newHashMap();

		String key = "_id";
		doc.put(key, getFieldValue(row, key, String.class, ""));

		key = EventAttribute.domainName.toMongoColumn();
		doc.put(key, getFieldValue(row, key, String.class, ""));

		key = EventAttribute.hostName.toMongoColumn();
		doc.put(key, getFieldValue(row, key, String.class, ""));

		key = EventAttribute.loggerName.toMongoColumn();
		doc.put(key, getFieldValue(row, key, String.class, ""));

		key = EventAttribute.loggerTimeStamp.toMongoColumn();
		// The row holds the timestamp in microseconds; getTimestampMillis scales it down to
		// milliseconds.
		doc.put(key, getTimestampMillis(row, key, 0L));

		key = EventAttribute.sequenceNumber.toMongoColumn();
		doc.put(key, getFieldValue(row, key, Long.class, 0));

		key = EventAttribute.loggerLevel.toMongoColumn();
		doc.put(key, getFieldValue(row, key, Integer.class, LfsLevel.TRACE.intLevel()));

		key = EventAttribute.message.toMongoColumn();
		doc.put(key, getFieldValue(row, key, String.class, ""));

		key = EventAttribute.threadName.toMongoColumn();
		doc.put(key, getFieldValue(row, key, String.class, ""));

		key = EventAttribute.throwableInfo.toMongoColumn();
		doc.put(key, getFieldValue(row, key, String.class, ""));

		key = EventAttribute.thrown.toMongoColumn();
		doc.put(key, getFieldValue(row, key, Boolean.class, false));

		key = EventAttribute.locLineNumber.toMongoColumn();
		doc.put(key, getFieldValue(row, key, String.class, ""));

		key = EventAttribute.locFileName.toMongoColumn();
		doc.put(key, getFieldValue(row, key, String.class, ""));

		key = EventAttribute.locClassName.toMongoColumn();
		doc.put(key, getFieldValue(row, key, String.class, ""));

		key = EventAttribute.locMethodName.toMongoColumn();
		doc.put(key, getFieldValue(row, key, String.class, ""));

		key = EventAttribute.ndc.toMongoColumn();
		doc.put(key, getFieldValue(row, key, String.class, ""));

		String tmp;
		key = EventAttribute.mdc.toMongoColumn();
		// Each mapped MDC column, numbered from one, is emitted as p_ plus its mapped name, and
		// only when it holds text, giving the same property keys that readProperties recognizes.
		for(int index : MdcMapping.getIndices()) {
			tmp = (String) getFieldValue(row, key + (index + 1), String.class, "");
			if(!tmp.isEmpty()) {
				doc.put("p_" + MdcMapping.getName(index), tmp);
			}
		}
		return gson.toJson(doc);
	}

	/**
	 * Same row layout as fieldValuesToJson but filled into an event object; the defaults match, so
	 * a row with only an _id yields empty strings, sequence zero, the TRACE level, not thrown, and
	 * timestamp zero.
	 */
	public LoggingEventVO toLoggingEvent(FieldValueList row) {
		LoggingEventVO data = new LoggingEventVO();

		// The id is an empty string when the column is null or unreadable.
		data.setId(getFieldValue(row, "_id", String.class, ""));
		data.setDomainName((String) getFieldValue(row, EventAttribute.domainName.toMongoColumn(), String.class, ""));
		data.setHostName((String) getFieldValue(row, EventAttribute.hostName.toMongoColumn(), String.class, ""));
		data.setLoggerName((String) getFieldValue(row, EventAttribute.loggerName.toMongoColumn(), String.class, ""));
		data.setMessage((String) getFieldValue(row, EventAttribute.message.toMongoColumn(), String.class, ""));
		data.setThreadName((String) getFieldValue(row, EventAttribute.threadName.toMongoColumn(), String.class, ""));
		data.setThrowableInfo((String) getFieldValue(row, EventAttribute.throwableInfo.toMongoColumn(), String.class, ""));

		data.setLocLineNumber((String) getFieldValue(row, EventAttribute.locLineNumber.toMongoColumn(), String.class, ""));
		data.setLocFileName((String) getFieldValue(row, EventAttribute.locFileName.toMongoColumn(), String.class, ""));
		data.setLocClassName((String) getFieldValue(row, EventAttribute.locClassName.toMongoColumn(), String.class, ""));
		data.setLocMethodName((String) getFieldValue(row, EventAttribute.locMethodName.toMongoColumn(), String.class, ""));
		data.setNdc((String) getFieldValue(row, EventAttribute.ndc.toMongoColumn(), String.class, ""));

		data.setSequenceNumber((Long) getFieldValue(row, EventAttribute.sequenceNumber.toMongoColumn(), Long.class, 0L));

		data.setLoggerLevel((Integer) getFieldValue(row, EventAttribute.loggerLevel.toMongoColumn(), Integer.class, LfsLevel.TRACE.intLevel()));
		data.setThrown((Boolean) getFieldValue(row, EventAttribute.thrown.toMongoColumn(), Boolean.class, false));
		data.setLoggerTimeStamp(getTimestampMillis(row, EventAttribute.loggerTimeStamp.toMongoColumn(), 0L));

		// fill out the mapped MDC properties
		String tmp;
		String key = EventAttribute.mdc.toMongoColumn();
		for(int index : MdcMapping.getIndices()) {
			tmp = (String) getFieldValue(row, key + (index + 1), String.class, "");
			if(!tmp.isEmpty()) {
				data.setProperty(MdcMapping.getName(index), tmp);
			}
		}
		return data;
	}

	/**
	 * Convert the database document into a LoggingEvent object.
	 */
	public LoggingEventVO dbObjectToLoggingEvent(DBObject obj) {
		// Reverses toDbObject. Casts for timestamp, sequence number, level and thrown are each
		// guarded, so a value of another type leaves that field unset; the string fields below are
		// cast without a guard, so each must be a String or absent.
		LoggingEventVO data = new LoggingEventVO();
		Object tmp;

		tmp = obj.get("_id");
		// A missing _id is passed as the long 0, otherwise the id's text form.
		data.setId((tmp != null) ? tmp.toString() : 0L);

		try {
			tmp = obj.get(EventAttribute.loggerTimeStamp.toMongoColumn());
			// Accepts both raw epoch milliseconds and the Date written by toDbObject.
			if(tmp instanceof Long) {
				data.setLoggerTimeStamp((Long) tmp);
			}
			else if(tmp instanceof Date) {
				data.setLoggerTimeStamp(((Date) tmp).getTime());
			}
		}
		catch(Exception e) {
			// ignore
		}

		try {
			data.setSequenceNumber((Long) obj.get(EventAttribute.sequenceNumber.toMongoColumn()));
		}
		catch(Exception e) {
			// ignore
		}
		try {
			data.setLoggerLevel((Integer) obj.get(EventAttribute.loggerLevel.toMongoColumn()));
		}
		catch(Exception e) {
			// ignore
		}

		data.setThreadName((String) obj.get(EventAttribute.threadName.toMongoColumn()));
		data.setMessage((String) obj.get(EventAttribute.message.toMongoColumn()));
		data.setHostName((String) obj.get(EventAttribute.hostName.toMongoColumn()));
		data.setDomainName((String) obj.get(EventAttribute.domainName.toMongoColumn()));
		data.setLoggerName((String) obj.get(EventAttribute.loggerName.toMongoColumn()));
		data.setNdc((String) obj.get(EventAttribute.ndc.toMongoColumn()));
		data.setThrowableInfo((String) obj.get(EventAttribute.throwableInfo.toMongoColumn()));

		data.setLocFileName((String) obj.get(EventAttribute.locFileName.toMongoColumn()));
		data.setLocMethodName((String) obj.get(EventAttribute.locMethodName.toMongoColumn()));
		data.setLocLineNumber((String) obj.get(EventAttribute.locLineNumber.toMongoColumn()));
		data.setLocClassName((String) obj.get(EventAttribute.locClassName.toMongoColumn()));
		try {
			data.setThrown((Boolean) obj.get(EventAttribute.thrown.toMongoColumn()));
		}
		catch(Exception e) {
			// ignore
		}
		// Properties are read last, from every p_ field.
		this.readProperties(obj, data);
		return data;
	}

	/**
	 * Create a document with a generated id from the given RepositoryEntryVO object.
	 */
	public BasicDBObject repositoryEntryToDbObject(RepositoryEntryVO entry) {
		if(entry == null) {
			return null;
		}
		return repositoryEntryToDbObject(entry, true);
	}

	/**
	 * Create a document from the given RepositoryEntryVO object, optionally with a generated id.
	 */
	public BasicDBObject repositoryEntryToDbObject(RepositoryEntryVO entry, boolean makeId) {
		if(entry == null) {
			return null;
		}
		BasicDBObject data = new BasicDBObject();
		if(makeId) {
			// The id is derived from the current time together with the entry's domain, host and
			// logger names.
			data.put("_id", idGenerator.generateEntryId(System.currentTimeMillis(), entry.getDomainName(), entry.getHostName(), entry.getLoggerName()));
		}
		this.putIfPresent(data, EventAttribute.domainName.toMongoColumn(), entry.getDomainName());
		this.putIfPresent(data, EventAttribute.hostName.toMongoColumn(), entry.getHostName());
		this.putIfPresent(data, EventAttribute.loggerName.toMongoColumn(), entry.getLoggerName());
		return data;
	}

	/**
	 * Create a List of MongoDB documents from the given list of RepositoryEntryVO objects.
	 */
	public List repositoryEntriesToDbObjects(Collection entry) {
		// Entries are converted without ids; a null element gives a null item in the list.
		List objs = Lists.newArrayList();
		if(entry == null) {
			return objs;
		}
		for(RepositoryEntryVO ent : (Collection<RepositoryEntryVO>) entry) {
			objs.add(repositoryEntryToDbObject(ent, false));
		}
		return objs;
	}

	/**
	 * Convert a document into a RepositoryEntry object.
	 */
	public RepositoryEntryVO dbObjectToRepositoryEntry(DBObject obj) {
		RepositoryEntryVO data = new RepositoryEntryVO();
		// Only fields present in the document are copied; absent ones keep whatever the new entry
		// starts with.
		if(obj.containsField(EventAttribute.domainName.toMongoColumn())) {
			data.setDomainName((String) obj.get(EventAttribute.domainName.toMongoColumn()));
		}
		if(obj.containsField(EventAttribute.hostName.toMongoColumn())) {
			data.setHostName((String) obj.get(EventAttribute.hostName.toMongoColumn()));
		}
		if(obj.containsField(EventAttribute.loggerName.toMongoColumn())) {
			data.setLoggerName((String) obj.get(EventAttribute.loggerName.toMongoColumn()));
		}
		return data;
	}

	/**
	 * Convert row values (from a select * from repository) into a RepositoryEntry object.
	 */
	public RepositoryEntryVO fieldValuesToRepositoryEntry(FieldValueList row) {
		// Columns are read by position 0, 1 and 2 and passed in that order to the constructor, so
		// the query's column order must match its parameters; a null column becomes null.
		return new RepositoryEntryVO(
			row.get(0).isNull() ? null : row.get(0).getStringValue(),
			row.get(1).isNull() ? null : row.get(1).getStringValue(),
			row.get(2).isNull() ? null : row.get(2).getStringValue());
	}

	/**
	 * Convert a CriteriaFilter object into a JSON object that can be persisted.
	 */
	public DBObject criteriaFilterToDbObject(CriteriaFilter filter) {
		// Produces {"criteria": [[{attr, oper, expr}, ...], ...]}: one inner list per rule and one
		// document per condition, all values as text; a null filter yields an empty criteria list.
		// parseCriteriaFilter reads this same shape back.
		DBObject baseDoc = new BasicDBObject();
		BasicDBObject condDoc;
		BasicDBList rulesList = null;
		BasicDBList cond;
		rulesList = new BasicDBList();

		if(filter != null) {
			for(Rule r : filter.getRules()) {
				cond = new BasicDBList();
				for(Condition c : r.getConditions()) {
					condDoc = new BasicDBObject();
					condDoc.append("attr", c.getAttribute().toString()).append("oper", c.getOperation().toString()).append("expr", c.getValue()
						.toString());
					cond.add(condDoc);
				}
				rulesList.add(cond);
			}
		}
		baseDoc.put("criteria", rulesList);
		return baseDoc;
	}

	/**
	 * Returns a list of all the event attributes that can be filtered to display in the GUI console. The event
	 * attributes are based off the following format:
	 * 
	 * <pre>
	 *	{
	 * 		"attributes": [ 
	 * 			{ 
	 * 				"name":"domain", 
	 * 				"operations": [ "is", "isnot", "contains", "notcontains" ] 
	 * 				}, ... 
	 * 			} ]
	 * 	}
	 * </pre>
	 * 
	 * @return BasicDBList
	 */
	public DBObject getFilterAttributes(boolean isMongo) {
		// Builds one entry per event attribute except mdc, sequenceNumber and loggerTimeStamp,
		// then one per non-empty MDC mapping name, and returns them as a BasicDBList.
		DBObject attr;
		BasicDBList ops;
		BasicDBList attrs = new BasicDBList();

		for(EventAttribute e : EventAttribute.values()) {
			switch(e) {
				case mdc: // Skip
				case sequenceNumber:
				case loggerTimeStamp:
					continue;
				default:
					break;
			}
			// Every listed attribute supports is and isnot; the second switch adds more by
			// attribute type.
			ops = new BasicDBList();
			ops.add(Operation.is.toString());
			ops.add(Operation.isnot.toString());
			switch(e) {
				case thrown: // Boolean
					break;
				// The level is numeric, so it gets the four ordering comparisons instead of text
				// matching.
				case loggerLevel: // Int
					// add comparator operations
					ops.add(Operation.more.toString());
					ops.add(Operation.emore.toString());
					ops.add(Operation.less.toString());
					ops.add(Operation.eless.toString());
					break;
				case domainName:
				case hostName:
				case loggerName:
				case throwableInfo:
					// add all of the String operations
					ops.add(Operation.contains.toString());
					ops.add(Operation.notcontains.toString());
					// Regex matching is offered only when isMongo is true.
					if(isMongo) {
						// add regex operation
						ops.add(Operation.regex.toString());
						ops.add(Operation.noregex.toString());
					}
					break;
				default: // Strings
					// add all of the String operations
					ops.add(Operation.contains.toString());
					ops.add(Operation.notcontains.toString());
					if(isMongo) {
						// add regex operation
						ops.add(Operation.regex.toString());
						ops.add(Operation.noregex.toString());
					}
					break;
			}

			// Each entry has the form {"name": attribute, "operations": [...]}, the same form the
			// MDC entries below use.
			attr = new BasicDBObject().append("name", e.toString()).append("operations", ops);
			attrs.add(attr);
		}
		String key;
		// MDC names are treated as text; null or empty mapping slots are skipped.
		for(Object obj : MdcMapping.getNames()) {
			key = (String) obj;
			if((key == null) || key.isEmpty()) {
				continue;
			}
			ops = new BasicDBList();
			ops.add(Operation.is.toString());
			ops.add(Operation.isnot.toString());
			// add string operations only
			ops.add(Operation.contains.toString());
			ops.add(Operation.notcontains.toString());
			if(isMongo) {
				// add regex operation
				ops.add(Operation.regex.toString());
				ops.add(Operation.noregex.toString());
			}
			attr = new BasicDBObject().append("name", key).append("operations", ops);
			attrs.add(attr);
		}
		return attrs;
	}

	/**
	 * Parse the JSON filter document into a crietria object that can be used to filter log events. A filter can be of
	 * the form:
	 * 
	 * <pre>
	 * 
	 * criteria: [
	 * {
	 * "attr": "domain",
	 * "oper": "is"
	 * "expr": "DOMAIN_1"
	 * },
	 * ],
	 * []
	 * 
	 * </pre>
	 * 
	 * @param json String
	 * @return Criteria
	 */
	public CriteriaFilter parseCriteriaFilter(String json) {
		// Expects the shape written by criteriaFilterToDbObject; a missing criteria list or an
		// element of another shape makes the casts below fail with an exception.
		JexlCriteria criteria = new JexlCriteria();
		DBObject baseDoc = (DBObject) BasicDBObject.parse(json);

		DBObject condDoc;
		BasicDBList rule;
		BasicDBList rules = (BasicDBList) baseDoc.get("criteria");
		for(int i = 0; i < rules.size(); i++) {
			// Each inner list becomes one rule, with its documents added as conditions in order.
			Rule r = criteria.addRule();
			rule = (BasicDBList) rules.get(i);
			for(int j = 0; j < rule.size(); j++) {
				condDoc = (DBObject) rule.get(j);
				r.addCondition((String) condDoc.get("attr"), Operation.fromString((String) condDoc.get("oper")), (String) condDoc.get("expr"));
			}
		}
		return criteria;
	}

	/**
	 * Replaces the criteria entry of the given map in place with a JexlCriteria object; a map
	 * without that key is left untouched.
	 */
	public void restoreCriteria(Map doc) {
		if(doc.containsKey("criteria") == false) {
			return;
		}

		List conds;
		Object obj = doc.get("criteria");
		JexlCriteria criteria = new JexlCriteria();

		// Two stored shapes are accepted: a map whose rules each hold conditions keyed attribute,
		// operation and value, or the list-of-lists shape with the attr, oper and expr keys that
		// criteriaFilterToDbObject writes. Any other value is replaced by a criteria with no
		// rules.
		if(obj instanceof Map) {
			for(Object condDoc : (List) ((Map)obj).get("rules")) {
				Rule r = criteria.addRule();
				conds = (List) ((Map)condDoc).get("conditions");
				for(Map c : (List<Map>) conds) {
					r.addCondition( //
						c.get("attribute"), //
						Operation.fromString(c.get("operation").toString()), //
						c.get("value"));
				}
			}
		}
		else if(obj instanceof List) {
			for(List rule : (List<List>) doc.get("criteria")) {
				Rule r = criteria.addRule();
				for(Map c : (List<Map>) rule) {
					r.addCondition( //
						c.get("attr"), //
						Operation.fromString(c.get("oper").toString()), //
						c.get("expr"));
				}
			}
		}
		doc.put("criteria", criteria);
	}

	/**
	 * Skips four fixed keys, then stores each remaining property as p_ plus its name with dots
	 * replaced by underscores, so user.id becomes p_user_id. Values are stored as their toString
	 * text, so each must be non-null.
	 */
	protected void putProperties(BasicDBObject data, Map props) {
		for(String p : (Set<String>) props.keySet()) {
			if(p.equals("hostname") || p.equals("application") || p.equals("log4j.remoteSourceInfo") || p.equals("log4jmachinename")) {
				continue;
			}
			this.putIfPresent(data, "p_" + Strings.CS.replace(p, ".", "_"), props.get(p).toString());
		}
	}

	/**
	 * Read the "p_" prefixed properties from the given object.
	 * 
	 * @param obj the source document
	 * @param data the event receiving the properties
	 */
	protected void readProperties(DBObject obj, LoggingEventVO data) {
		String key;
		for(String field : obj.keySet()) {
			// Only the two-character prefix is removed; dots changed to underscores by
			// putProperties are not restored, so p_user_id comes back as user_id. Values must be
			// Strings.
			if(field.startsWith("p_")) {
				key = field.substring(2, field.length());
				data.setProperty(key, (String) obj.get(field));
			}
		}
	}

	/**
	 * Leaves the key out for null values and for strings that are empty or only whitespace; other
	 * values, including false and zero, are stored. The Map and JSONObject overloads below apply
	 * the same rule.
	 */
	protected void putIfPresent(BasicDBObject doc, String key, Object attr) {
		if(attr == null) {
			return;
		}
		if(attr instanceof String) {
			if(((String) attr).trim().length() > 0) {
				doc.put(key, attr);
			}
		}
		else {
			doc.put(key, attr);
		}
	}

	@SuppressWarnings("rawtypes")
	protected void putIfPresent(Map doc, String key, Object attr) {
		if(attr == null) {
			return;
		}
		if(attr instanceof String) {
			if(((String) attr).trim().length() > 0) {
				doc.put(key, attr);
			}
		}
		else {
			doc.put(key, attr);
		}
	}

	protected void putIfPresent(JSONObject doc, String key, Object attr) {
		if(attr == null) {
			return;
		}
		if(attr instanceof String) {
			if(((String) attr).trim().length() > 0) {
				doc.put(key, attr);
			}
		}
		else {
			doc.put(key, attr);
		}
	}

	@SuppressWarnings("rawtypes")
	protected Object getFieldValue(FieldValueList row, String key, Class cls, Object defaultValue) {
		Object value = defaultValue;
		try {
			FieldValue tmp = row.get(key);

			if(tmp.isNull()) {
				return value;
			}

			if(Integer.class.equals(cls)) {
				value = tmp.getNumericValue().intValue();
			}
			else if(Long.class.equals(cls)) {
				value = tmp.getNumericValue().longValue();
			}
			else if(String.class.equals(cls)) {
				value = tmp.getStringValue();
			}
			else if(Boolean.class.equals(cls)) {
				value = tmp.getBooleanValue();
			}
			else {
				value = "";
			}
		}
		catch(Exception e) {
			// nothing to do
		}
		return value;
	}

	/**
	 * Convert the timestamp from microseconds to milliseconds.
	 * 
	 * @param row FieldValueList
	 * @param key String
	 * @param defaultValue long
	 * @return long
	 */
	protected long getTimestampMillis(FieldValueList row, String key, long defaultValue) {
		// BigQuery gives timestamps as microseconds since the epoch; integer division by 1000
		// drops the sub-millisecond part, so 1234567 becomes 1234. Any failure returns the
		// default.
		long value = defaultValue;
		try {
			value = row.get(key).getTimestampValue() / 1000;
		}
		catch(Exception e) {
			// nothing to do
		}
		return value;
	}

}
