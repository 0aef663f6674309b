/*
 * Runs event queries over a store split into time partitions, using the partitions
 * store.getPartitions returns for the query interval built by QueryParams. A paged read sets the
 * first partition's collection and lets the inherited paging read it; nextBatch then moves on to
 * each following partition as its cursor runs dry. Streaming hands the whole partition list to a
 * QueryStreamer, distribution queries scan every selected partition into a stat accumulator, and
 * single-field lookups search collections by event id. The entry points overwrite the shared
 * params field, which nextBatch reads later, so another query started between queryPage and its
 * nextBatch calls changes the filter used for later partitions.
 */
package com.braterio.logfaces.server.database;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.braterio.logfaces.server.conf.DatabaseConfig;
import com.braterio.logfaces.server.core.Order;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.stats.Distribution;
import com.braterio.logfaces.server.stats.StatFactory;

import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

public class PartitionedLogStore extends MongoCrawler {
	private static Logger logger2 = LogManager.getLogger(PartitionedLogStore.class.getName());
	/**
	 * Remaining partitions of the current paged query, consumed by nextBatch; null until queryPage
	 * runs.
	 */
	private Iterator partitionIterator;
	private QueryParams params;

	public PartitionedLogStore(String name) {
		super(name);
	}

	@Override
	public List queryPage(Map params, int page, int pageSize) {
		this.params = new QueryParams(params);
		Order order = this.params.getOrder();
		List<Partition> selectedPartitions = this.store.getPartitions(this.params.getInterval());
		// With no matching partition, null is returned rather than an empty page.
		if (selectedPartitions.isEmpty()) {
			logger2.warn(String.format("no partition found for time range: %s", this.params.getInterval()));
			return null;
		}
		// Descending order walks the partitions in reverse of the order getPartitions returns
		// them.
		if (order.isDecsending()) {
			Collections.reverse(selectedPartitions);
		}
		this.partitionIterator = selectedPartitions.iterator();
		// The first partition's collection must be set before the inherited paging runs, because
		// nextBatch only advances on exhaustion.
		this.collection = ((Partition) this.partitionIterator.next()).getCollection(DatabaseConfig.EVENTS_COLLECTION);
		return super.queryPage(params, page, pageSize);
	}

	@Override
	public InputStream openStream(Map params) {
		this.params = new QueryParams(params);
		Bson filter = buildFilter(this.params);
		BasicDBObject fields = buildProjection(this.params);

		QueryStreamer streamer = new QueryStreamer(this.name, this.accessFilter);
		// Without a limit the streamer gets -1.
		streamer.setLimit(this.params.getLimitOrDefault(-1));
		streamer.setQuery(filter);
		streamer.setProjection(fields);
		streamer.setPartitions(this.store.getPartitions(this.params.getInterval()));
		streamer.setCompressed(this.params.isCompress());
		streamer.setOrder(this.params.getOrder());
		// The streamer is asked to sort only when the store reports an indexed timestamp.
		streamer.setSorted(this.store.isTimestampIndexed());
		streamer.setTimer(this.timer);
		streamer.start();
		return streamer.getInputStream();
	}

	@Override
	@SneakyThrows
	public synchronized List query(Map params) {
		this.params = new QueryParams(params);

		Distribution statAccumulator = StatFactory.create(this.params);
		if (statAccumulator == null) {
			throw new Exception("stat category not supported");
		}
		logger2.info(String.format("%s (%s) distribution query starts", new Object[] { this.name,
				this.accessFilter != null ? this.accessFilter.getUserName() : "anonimous" }));
		List<Partition> selectedPartitions = this.store.getPartitions(this.params.getInterval());

		Bson filter = buildFilter(this.params);
		// Projects only the fields the accumulator records.
		BasicDBObject fields = buildStatProjection(statAccumulator);
		logger2.trace(filter.toString());

		this.timer.start("distribution query");
		for (Partition p : selectedPartitions) {
			MongoCursor cursor = p.getCollection("log").find(filter).projection(fields).iterator();
			while (cursor.hasNext()) {
				DBObject eventObject = (DBObject) cursor.next();
				// With no access filter every event counts; otherwise rejected events are skipped
				// without error.
				if ((this.accessFilter == null) || (this.accessFilter.accepts(eventObject))) {
					statAccumulator.recordDbObject(eventObject);
				}
			}
			cursor.close();
		}
		this.timer.stop();
		logger2.info(String.format("%s query ends%n%s", new Object[] { this.name, this.timer.prettyPrint() }));
		return statAccumulator.getStats();
	}

	@Override
	public Object queryOne(Object eventId, String field) {
		try {
			// A missing id or field, or a field name EventAttribute does not know, returns null
			// without querying.
			if ((eventId == null) || (field == null)) {
				return null;
			}
			EventAttribute att = EventAttribute.fromString(field);
			if (att == null) {
				return null;
			}
			String key = att.toMongoColumn();

			BasicDBObject projection = new BasicDBObject();
			projection.put(key, Integer.valueOf(1));

			BasicDBObject filter = new BasicDBObject();
			// A string that is not a valid ObjectId makes this constructor throw; the catch logs
			// it and null is returned.
			filter.put("_id", new ObjectId(eventId.toString()));

			List<MongoCollection<DBObject>> collections = this.store.getCollections();
			// Collections are searched in reverse of the order getCollections returns, and the
			// first one holding the id supplies the value.
			Collections.reverse(collections);
			for (MongoCollection c : collections) {
				MongoCursor it = c.find(filter).projection(projection).limit(1).iterator();
				if (it.hasNext()) {
					return ((DBObject) it.next()).get(key);
				}
			}
			return null;
		} catch (Exception e) {
			logger2.error(e.getMessage(), e);
		}
		return null;
	}

	@Override
	public List nextBatch() {
		// Stops once the running event count reaches a positive limit: limit 100 with eventCount
		// 100 gives null. A limit of 0 or below never stops here.
		if ((this.limit > 0) && (this.eventCount >= this.limit)) {
			return null;
		}
		List fields = super.nextBatch();
		// A null from the current cursor means that partition is exhausted; the next one is
		// queried with the same filter and sort, and so on past partitions without matches.
		if ((fields == null) && (this.partitionIterator != null) && (this.partitionIterator.hasNext())) {
			logger2.trace(String.format("hitting next partition %s", new Object[] { this.collection.getNamespace() }));
			this.collection = ((Partition) this.partitionIterator.next()).getCollection(DatabaseConfig.EVENTS_COLLECTION);

			Bson filter = buildFilter(this.params);
			FindIterable iterable = this.collection.find(filter);
			applySort(iterable, this.params.getOrder());
			// In the MongoDB driver a limit of 0 means no limit.
			this.cursor = iterable.limit(this.limit).iterator();

			// The recursive call repeats the limit check before reading the new cursor. Each level
			// uses up one partition, so the depth is bounded by the partitions left.
			return nextBatch();
		}
		return fields;
	}

	/**
	 * Always throws; this store gives no event count.
	 */
	@Override
	@SneakyThrows
	public int count() {
		throw new Exception("counting not supported with partitioned store");
	}
}
