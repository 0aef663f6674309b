/*
 * Streams the events matching a Mongo filter from a list of partitions into a pipe, one converted
 * document per line, with optional gzip. The setters set the filter, projection, limit, order,
 * partitions and sorting. start5 then opens the pipe and starts a thread that runs run, and the
 * caller reads the other end through getInputStream. run walks the partitions in order, reversed
 * for descending, and stops once the overall limit is reached. It always flushes and closes the
 * writer at the end, so the reader sees the end of the stream.
 */
package com.braterio.logfaces.server.database;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.ReadPreference;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.braterio.logfaces.server.access.Authorization;
import com.braterio.logfaces.server.conf.MongoSettings;
import com.braterio.logfaces.server.core.Order;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.util.DocumentConverter;
import com.braterio.logfaces.server.util.RestartingStopWatch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import lombok.Setter;
import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.conversions.Bson;

public class EventStreamer implements Runnable {

	private static Logger log = LogManager.getLogger(EventStreamer.class);

	private String streamName;
	private Authorization restriction;
	/**
	 * 0 means unlimited; setLimit stores negative values as 0.
	 */
	private int limit;
	private List partitions;
	private Bson filter;
	private Bson projection;
	private Order order = Order.ASCENDING;
	private boolean gzip;
	private boolean sorted;
	@SuppressWarnings("unused")
	private ReadPreference readPreference;

	private PipedInputStream pipeIn;
	private Writer writer;

	@Setter
	private RestartingStopWatch profiler;

	/**
	 * Count of events written across all partitions; only the streaming thread reads and updates
	 * it.
	 */
	private int served;

	public EventStreamer(String streamName, Authorization restriction) {
		this.streamName = streamName;
		this.restriction = restriction;
	}

	// events are written by a background thread into a pipe read through getInputStream()
	@SneakyThrows
	public void start5() {
		// filter must be set before start5, because it is rendered to JSON here for the log.
		log.info("{} ({}) streaming (limit: {}, order: {}): {}", streamName, (restriction != null) ? restriction.getUsername2() : "anon",
				this.limit, order.name().toLowerCase(), this.filter.toBsonDocument().toJson());

		// The pipe and writer are created before the thread starts; getInputStream returns null
		// until start5 has run.
		this.pipeIn = new PipedInputStream();
		PipedOutputStream out = new PipedOutputStream(pipeIn);
		// With gzip, the reader receives compressed bytes; closing the writer in run writes the
		// gzip trailer.
		this.writer = gzip ? new OutputStreamWriter(new GZIPOutputStream(out), "UTF-8") : new OutputStreamWriter(out, "UTF-8");
		new Thread(this).start();
	}

	public void run() {
		if (order.isDecsending()) {
			// The reversal changes the caller's list in place.
			Collections.reverse(partitions);
		}

		try {
			served = 0;
			for (Partition part : (List<Partition>) partitions) {
				// The limit is checked before each partition and again for each document inside
				// streamPartition.
				if (limitReached()) {
					return;
				}
				streamPartition(part);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				writer.flush();
				// Closing the writer also closes the pipe, so the reader sees the end of the
				// stream, even after an error.
				writer.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
			if (profiler != null) {
				log.info(String.format("%s query ends, served %d events%n%s", this.streamName, served, profiler.prettyPrint()));
			}
		}
	}

	@SneakyThrows
	private void streamPartition(Partition part) {

		if (profiler != null) {
			profiler.start(String.format("partition %s", part.getDatabaseName()));
		}

		// Each partition's cursor is capped at the overall limit; Mongo treats a limit of 0 as no
		// limit.
		FindIterable<DBObject> cursor = part.getCollection(MongoSettings.EVENT_COLLECTION).find(filter).projection(projection).limit(limit);

		// Sorts by logger timestamp only when sorting is requested and the order is not natural;
		// otherwise documents come in cursor order.
		if (sorted && !order.isNatural()) {
			cursor.sort(new BasicDBObject(EventAttribute.loggerTimeStamp.toMongoColumn(), order.toMongo()));
		}

		DocumentConverter converter = new DocumentConverter();

		// try-with-resources closes the cursor even when a write fails or the loop stops early at
		// the limit.
		try (MongoCursor<DBObject> iterator = cursor.iterator()) {
			while (iterator.hasNext() && !limitReached()) {
				DBObject obj = iterator.next();
				if (obj == null) {
					break;
				}
				// Denied documents are skipped and do not count toward the limit, so a limit of 10
				// with half the documents denied reads about 20.
				if (restriction == null || restriction.isDbObjectAllowed(obj)) {
					writer.write(converter.convert(obj) + "\n");
					++served;
				}
			}
		}

		if (profiler != null) {
			profiler.stop();
		}
	}

	private boolean limitReached() {
		// A limit of 0 is never reached; a limit of 5 is reached once 5 events have been served.
		return (limit > 0 && served >= limit);
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = (limit > 0) ? limit : 0;
	}

	public List getPartitions() {
		return partitions;
	}

	public void setPartitions(List partitions) {
		this.partitions = partitions;
	}

	public Bson getFilter() {
		return filter;
	}

	public void setFilter(Bson filter) {
		this.filter = filter;
	}

	public Order getOrder() {
		return order;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

	public boolean isGzip() {
		return gzip;
	}

	public void setGzip(boolean gzip) {
		this.gzip = gzip;
	}

	public ReadPreference getReadPreference() {
		return readPreference;
	}

	public void setReadPreference(ReadPreference readPreference) {
		this.readPreference = readPreference;
	}

	public InputStream getInputStream() {
		return this.pipeIn;
	}

	public Bson getProjection() {
		return projection;
	}

	public void setProjection(Bson projection) {
		this.projection = projection;
	}

	public boolean isSorted() {
		return sorted;
	}

	public void setSorted(boolean sorted) {
		this.sorted = sorted;
	}

}
