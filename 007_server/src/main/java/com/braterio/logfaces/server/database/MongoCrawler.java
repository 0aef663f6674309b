/*
 * Serves stored logging events from a MongoDB collection in three ways: paged forward-only
 * reading, a full statistics scan, and a streamed export. queryPage builds a time-range and
 * criteria filter, opens a cursor and returns the first page. Later getFieldNames calls read
 * further pages from that same cursor until they return null, and reset closes the cursor and logs
 * the timing. The cursor, results list, pageSize, limit, converter and stopwatch are shared
 * fields, so queryPage must run before paging, and query also replaces the cursor field.
 */
package com.braterio.logfaces.server.database;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.braterio.logfaces.server.access.Authorization;
import com.braterio.logfaces.server.conf.ConfigKeys;
import com.braterio.logfaces.server.core.Order;
import com.braterio.logfaces.server.criteria.Condition;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Rule;
import com.braterio.logfaces.server.stats.StatAccumulator;
import com.braterio.logfaces.server.stats.StatFactory;
import com.braterio.logfaces.server.util.DocumentConverter;
import com.braterio.logfaces.server.util.RestartingStopWatch;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.joda.time.Interval;

/**
 * Scrolls through events as records
 */
public class MongoCrawler implements EventDataSource {

	private static Logger logger = LogManager.getLogger(MongoCrawler.class.getName());

	/**
	 * Cast from the DatabaseManager2 storage; it supplies the collection, the sort flag,
	 * partitions and read preference.
	 */
	protected ConnectionSettings database;

	protected MongoCollection collection;
	protected MongoCursor cursor;
	protected String name;
	/**
	 * pageSize caps accepted events per page, limit caps documents the cursor reads, and
	 * servedCount grows with each non-empty page and is reported by reset.
	 */
	protected int pageSize, limit, servedCount;
	protected List results;
	protected RestartingStopWatch stopwatch = new RestartingStopWatch("MongoCrowler");
	protected Authorization accessControl;
	protected DocumentConverter converter;

	public MongoCrawler(String name) {
		this.name = name;
		database = (ConnectionSettings) DatabaseManager2.getInstance().getStorage();
		collection = database.getCollection();
	}

	/**
	 * A negative limit becomes 0, which MongoDB's limit treats as no limit; for example -1 gives
	 * 0, so all matches are read.
	 */
	private void clampLimit() {
		limit = limit > 0 ? limit : 0;
	}

	//
	// IMPLEMENTED INTERFACE
	//
	@Override
	public void setAccessFilter(Authorization accessFilter) {
		this.accessControl = accessFilter;
	}

	@Override
	public String getName() {
		return name;
	}

	// forward only scroll: no going back and no total count
	@Override
	public List queryPage(Map params, int page, int limitMax) {
		QueryParams query = new QueryParams(params);
		this.pageSize = query.getPageSize(page);
		limit = query.getLimitOrDefault(limitMax);
		// Each page handed back is this same list, cleared and refilled by the next getFieldNames
		// call.
		results = Lists.newArrayList();
		// Clamping must happen before applySort and iterable.limit below, because both read the
		// limit field.
		clampLimit();

		stopwatch.start("execution");

		converter = new DocumentConverter();
		Bson filter = buildFilter(query);
		logger.info("{} ({}) query starts (limit = {}): {}", name, (accessControl != null ? accessControl.getUsername2() : "anon"), limit, filter.toBsonDocument().toJson());

		FindIterable iterable = collection.find(filter);
		applySort(iterable, query.getOrder());
		cursor = iterable.limit(limit).iterator();

		// Switches the stopwatch from the execution phase to the fetch phase; reset stops it and
		// logs both.
		stopwatch.restart("fetch");

		// The first page is fetched here, so the caller receives data or null right away.
		return getFieldNames();
	}

	@Override
	public InputStream export(Map params) {
		QueryParams query = new QueryParams(params);

		// STEP 1: construct query
		Bson filter = buildFilter(query);
		BasicDBObject projection = buildProjection(query);

		// STEP 2: create export helper (cursor open)
		EventStreamer streamer = new EventStreamer(name, accessControl);
		streamer.setLimit(query.getLimitOrDefault(-1));
		streamer.setFilter(filter);
		streamer.setProjection(projection);
		streamer.setReadPreference(database.getConfig().getReadPreference());
		streamer.setPartitions(database.getPartitions(new Interval(0L, 0L)));
		streamer.setGzip(query.isCompress());
		streamer.setOrder(query.getOrder());
		streamer.setSorted(database.isSortEnabled());
		streamer.setProfiler(stopwatch);
		streamer.start5();

		// STEP 3: return input stream
		return streamer.getInputStream();
	}

	@Override
	@SneakyThrows
	public synchronized List query(Map params) {
		QueryParams query = new QueryParams(params);

		final StatAccumulator stats = StatFactory.create(query);
		if (stats == null) {
			// A null from StatFactory means the requested category has no accumulator.
			throw new Exception("stat category not supported");
		}
		stopwatch.start("execution");
		logger.info("{} ({}) distribution query starts", name, (accessControl != null ? accessControl.getUsername2() : "anonimous"));

		final Bson filter = buildFilter(query);
		// The projection keeps both the accumulator's attributes and the access-control
		// attributes, so isDbObjectAllowed sees the fields it checks.
		BasicDBObject projection = buildStatsProjection(stats);

		cursor = this.collection.find(filter).projection(projection).iterator();
		try {
		stopwatch.restart("fetch");

		while (cursor.hasNext()) {
			final DBObject dbo = (DBObject) cursor.next();
			// check if hidden
			if (accessControl != null) {
				if (!accessControl.isDbObjectAllowed(dbo)) {
					continue;
				}
			}
			stats.accumulate(dbo);
		}
		} finally {
			cursor.close();
		}
		stopwatch.stop();
		logger.info(String.format("%s query ends%n%s", name, stopwatch.prettyPrint()));
		return stats.stats();
	}

	@Override
	public Object getValue2(Object id, String fieldName) {
		try {
			if (id == null || fieldName == null) {
				return null;
			}
			EventAttribute attr = EventAttribute.fromString(fieldName);
			if (attr == null) {
				return null;
			}
			String mongoName = attr.toMongoColumn();

			BasicDBObject keys = new BasicDBObject();
			keys.put(mongoName, 1);

			BasicDBObject query = new BasicDBObject();
			query.put("_id", new ObjectId(id.toString()));

			// build cursor options
			MongoCursor it = collection.find(query).projection(keys).limit(1).iterator();
			if (it.hasNext()) {
				return it.next();
			}
			return null;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	@Override
	public List getFieldNames() {
		if (cursor == null) {
			return null;
		}
		results.clear();
		while (cursor.hasNext() && results.size() < pageSize) {
			final DBObject dbo = (DBObject) cursor.next();
			LoggingEventVO vo = converter.toEvent(dbo);
			// access control
			if (accessControl != null) {
				if (!accessControl.isEntryAllowed(vo)) {
					continue;
				}
			}
			results.add(vo);
		}
		if (results.isEmpty()) {
			return null;
		}
		servedCount += results.size();
		return results;
	}

	@Override
	public void reset() {
		// Closing releases the server-side cursor; nulling the field makes isEmpty and
		// getFieldNames report no data.
		if (cursor != null) {
			cursor.close();
		}
		cursor = null;
		// query stops the stopwatch itself, so this summary is logged only for paged reads.
		if (stopwatch.isRunning()) {
			stopwatch.stop();
			logger.info(String.format("%s query ends, served %d events%n%s", name, servedCount, stopwatch.prettyPrint()));
		}
	}

	@Override
	public boolean isEmpty() {
		// Also true before any query has opened a cursor.
		return cursor == null || !cursor.hasNext();
	}

	//
	// UNSUPPORTED METHODS
	//
	@Override
	public int count() {
		// A forward-only cursor gives no total, so the count is always 0.
		return 0;
	}

	@Override
	@SneakyThrows
	public List getTopValues(int count) {
		throw new Exception("only forward scrolling supported");
	}

	@Override
	@SneakyThrows
	public List getSummary() {
		throw new Exception("backward scrolling not supported");
	}

	@Override
	@SneakyThrows
	public List getColumnNames() {
		throw new Exception("backward scrolling not supported");
	}

	//
	// HELPERS
	//
	protected void applySort(FindIterable iterable, Order order) {
		// sort only when
		// 1. database has sorting enabled, or
		// 2. a limit below threshold is set
		if (!database.isSortEnabled() &&
				(!(limit > 0 && limit < 20000))) {
			// skip
			return;
		}
		// check natural order
		if (order.isNatural()) {
			// Natural order leaves MongoDB's own document order in place.
			return;
		}
		// Sorts on the logger timestamp column; for example, with sorting disabled and limit 500
		// the sort still applies, but limit 0 or 20000 skips it.
		iterable.sort(new BasicDBObject(EventAttribute.loggerTimeStamp.toMongoColumn(), order.toMongo()));
	}

	protected BasicDBObject buildStatsProjection(StatAccumulator accumulator) {
		// The TreeSet removes duplicates between the accumulator's names and the access-control
		// names.
		Collection attributeNames = Sets.newTreeSet(accumulator.attributeNames());
		if (accessControl != null) {
			attributeNames.addAll(accessControl.getAttributeNames());
		}
		BasicDBObject keys = new BasicDBObject();
		for (String attributeName : (Collection<String>) attributeNames) {
			keys.put(EventAttribute.toMongoColumn(attributeName), 1);
		}
		return keys;
	}

	protected BasicDBObject buildProjection(QueryParams query) {
		boolean fetchThrowable = query.isFetchThrowable();
		BasicDBObject keys = new BasicDBObject();

		for (EventAttribute attribute : EventAttribute.values()) {
			// skip MDC themselves
			if (attribute.isMDC()) {
				continue;
			}
			// throwable info is fetched only on request
			if (!attribute.equals(EventAttribute.throwableInfo) || fetchThrowable) {
				// throwableInfo is left out unless fetchThrowable is set; every other non-MDC
				// attribute is always included.
				keys.put(attribute.toMongoColumn(), 1);
			}
		}
		// property columns
		for (String key : (Collection<String>) ConfigKeys.getPropertyNames()) {
			if (key == null || key.isEmpty()) {
				continue;
			}
			// A configured property name such as "host" maps to column "p_host".
			keys.put(String.format("p_%s", key), 1);
		}

		// access control
		if (accessControl != null) {
			for (String attributeName : (Collection<String>) accessControl.getAttributeNames()) {
				keys.put(EventAttribute.toMongoColumn(attributeName), 1);
			}
		}

		return keys;
	}

	protected Bson buildFilter(QueryParams query) {
		CriteriaFilter criteria = query.getCriteria();
		if (criteria == null) {
			// Without criteria, a new JexlCriteria supplies the rule list.
			criteria = new JexlCriteria();
		}

		List rules = criteria.getRules();

		// Both bounds are inclusive, so events exactly at fromTime or toTime match.
		Bson start = Filters.gte(EventAttribute.loggerTimeStamp.toMongoColumn(), new Date(query.getFromTime()));
		Bson stop = Filters.lte(EventAttribute.loggerTimeStamp.toMongoColumn(), new Date(query.getToTime()));

		if (rules.isEmpty()) {
			// With no rules, only the time range filters.
			return Filters.and(start, stop);
		} else if (rules.size() == 1) {
			// simple AND
			List filters = Lists.newArrayList(start, stop);
			for (Condition condition : (List<Condition>) ((Rule) rules.get(0)).getConditions()) {
				filters.add(buildCondition(condition));
			}
			return Filters.and(filters);
		} else {
			// OR of the rules, each rule an AND of its conditions
			List collectors = Lists.newArrayList();
			for (Rule rule : (List<Rule>) rules) {
				List filters = Lists.newArrayList(start, stop);
				for (Condition condition : (List<Condition>) rule.getConditions()) {
					filters.add(buildCondition(condition));
				}
				collectors.add(Filters.and(filters));
			}
			return Filters.or(collectors);
		}
	}

	private Bson buildCondition(Condition condition) {
		String key = EventAttribute.toMongoColumn(condition.getAttribute());
		Object value = QueryUtils.toCriteriaValue(condition);

		switch (condition.getOperation()) {

			case is:
				return Filters.eq(key, value);
			case isnot:
				return Filters.ne(key, value);
			case contains:
				// Quoting makes the value literal, so "a.b" matches only the text "a.b" and not
				// "axb"; matching is case-sensitive because no flags are set.
				return Filters.regex(key, compileRegex(Pattern.quote(value.toString())));
			case notcontains:
				return Filters.not(Filters.regex(key, compileRegex(Pattern.quote(value.toString()))));
			case regex:
				// The value is used as a raw pattern, so invalid syntax throws
				// PatternSyntaxException while the filter is being built.
				return Filters.regex(key, compileRegex(value.toString()));
			case noregex:
				return Filters.not(Filters.regex(key, compileRegex(value.toString())));
			case more:
				return Filters.gt(key, value);
			case emore:
				return Filters.gte(key, value);
			case less:
				return Filters.lt(key, value);
			case eless:
				return Filters.lte(key, value);
			default:
				// Reached for any operation not listed above, which aborts the whole filter build.
				throw new IllegalArgumentException(String.format("not supported operation '%s' in criteria condition", condition.getOperation().name()));
		}
	}

	private Pattern compileRegex(String regex) {
		return Pattern.compile(regex);
	}
}
