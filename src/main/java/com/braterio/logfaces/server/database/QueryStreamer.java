/*
 * Streams MongoDB log events matching one query across a list of partitions as newline-separated
 * JSON, optionally gzip-compressed, through a pipe the caller reads. The caller sets the query,
 * projection, partitions, order, limit and flags, calls start(), then reads getInputStream().
 * start() builds the pipe and writer and launches run() on a new thread, which walks the
 * partitions in order, or reversed for a descending order, and writes each event the access filter
 * accepts. The served counter, shared across partitions, enforces the overall limit.
 */
package com.braterio.logfaces.server.database;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.ReadPreference;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.conf.LogfacesConfig;
import com.braterio.logfaces.server.core.Order;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.util.LogEventConverter;
import com.braterio.logfaces.server.util.SafeStopWatch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.conversions.Bson;

public class QueryStreamer implements Runnable {
	
	private static Logger logger = LogManager.getLogger(QueryStreamer.class);
	
	private String label;
	private AccessFilter filter;
	private int limit; // 0 means no limit
	private List partitions;
	private Bson query;
	private Bson projection;
	private Order order = Order.ASCENDING;
	/**
	 * When set, output passes through GZIPOutputStream before reaching the pipe.
	 */
	private boolean compressed;
	private boolean sorted; // when set, each partition is sorted by logger timestamp unless order is natural
	private ReadPreference readPreference;
	
	private PipedInputStream pipeInput;
	private Writer writer;
	private SafeStopWatch timer;
	/**
	 * Count of events written so far, across all partitions of one run.
	 */
	private int served;
	
	
	public QueryStreamer(String label, AccessFilter filter) {		
		this.label = label;
		this.filter = filter;		
	}
	
	@SneakyThrows
	public void start() {
		// query must already be set, since its BSON form is logged here.
		logger.info("{} ({}) streaming (limit: {}, order: {}): {}", label, filter != null ? filter.getUser() : "anon", limit, order.name().toLowerCase(), query.toBsonDocument().toJson());
		pipeInput = new PipedInputStream();
		PipedOutputStream pipeOutput = new PipedOutputStream(pipeInput);			
		// The writer wraps the output end; run() writes through it and closes it, which ends the
		// reader's stream.
		writer = compressed ? new OutputStreamWriter(new GZIPOutputStream(pipeOutput), "UTF-8") : new OutputStreamWriter(pipeOutput, "UTF-8"); 			
						
		new Thread(this).start();
	}
	
	@Override
	public void run() {

		if (order.isDecsending()) {
			// Reverses the caller's list in place, so getPartitions() afterwards returns the
			// reversed order.
			Collections.reverse(partitions);
		}

		served = 0;
		
		try {
			for (Partition p : (List<Partition>) partitions) {
				if (isLimitReached()) {
					break;
				}	
				streamPartition(p);
			}

		} catch (Exception e) {			
			// Failures are only logged; the reader simply sees the stream end early after the
			// finally block closes the writer.
			logger.error(e.getMessage(), e);
			
		} finally { // pipe must be closed to properly flush compressed stream
			try {
				writer.flush();
				writer.close();				
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
			if (timer != null) {
				logger.info(String.format("%s query ends, served %d events%n%s", label, served, timer.prettyPrint()));	
			}
		}
	}	
	
	@SneakyThrows
	private void streamPartition(Partition p) { 
		
		if (timer != null) {
			timer.start(String.format("partition %s", p.getDatabaseName()));
		}
		
		FindIterable iterable =
				p.getCollection(LogfacesConfig.EVENTS_COLLECTION)
				.find(query) 
				.projection(projection)
				.limit(this.limit);
	
		if (sorted && !order.isNatural()) {
			// Sorts on the logger timestamp column in the direction order.toMongo() gives.
			iterable.sort(new BasicDBObject(EventAttribute.loggerTimeStamp.toMongoColumn(), order.toMongo()));	
		}
		
		LogEventConverter converter = new LogEventConverter();
		MongoCursor cursor = iterable.iterator();
		DBObject row;
		try {
		
		while (cursor.hasNext() && !isLimitReached()) {
			row = (DBObject) cursor.next();
			if (row == null) {
				break; // no more rows
			}
		
			if (filter == null || filter.acceptsDocument(row)) {
				writer.write(converter.toJson(row) + "\n");						
				// Only accepted events count toward the limit, so refused documents do not use it
				// up.
				served++;
			}
		}	
		} finally {
			// The cursor is closed even when a write to the pipe fails.
			cursor.close();
		}
		
		if (timer != null) {
			timer.stop();
		}
	}
	
	private boolean isLimitReached() {
		// A limit of 0 never stops the stream; with limit 500 it stops once served reaches 500.
		return limit > 0 && served >= limit;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		// Negative values are stored as 0, meaning unlimited.
		this.limit = limit > 0 ? limit : 0;
	}

	public List getPartitions() {
		return partitions;
	}

	public void setPartitions(List partitions) {
		this.partitions = partitions;
	}

	public Bson getQuery() {
		return query;
	}

	public void setQuery(Bson query) {
		this.query = query;
	}

	public Bson getProjection() {
		return projection;
	}

	public void setProjection(Bson projection) {
		this.projection = projection;
	}

	public Order getOrder() {
		return order;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public ReadPreference getReadPreference() {
		return readPreference;
	}

	public void setReadPreference(ReadPreference readPreference) {
		this.readPreference = readPreference;
	}

	public InputStream getInputStream() {
		return pipeInput;
	}

	public boolean isSorted() {
		return sorted;
	}

	public void setSorted(boolean sorted) {
		this.sorted = sorted;
	}

	public void setTimer(SafeStopWatch timer) {
		this.timer = timer;		
	}
}
