/*
 * Serves log-event queries against one BigQuery table, the "lfs_log" table in the dataset named by
 * the active database's config, as an EventCursor. Statistic queries run a BigQuery job and feed
 * each row the access filter accepts into a Distribution. Paged queries run a job and keep its row
 * iterator in the rows field, which nextBatch() then drains in batches. Streaming hands work to a
 * BigQueryStreamTask on its own thread through a pipe. Each query method overwrites the shared
 * queryParams field, and the timer is started per operation and stopped in query() or close().
 */
package com.braterio.logfaces.server.database;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.FieldValueList;
import com.google.cloud.bigquery.Job;
import com.google.cloud.bigquery.JobId;
import com.google.cloud.bigquery.JobInfo;
import com.google.cloud.bigquery.QueryJobConfiguration;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.TableResult;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.healthmarketscience.sqlbuilder.BinaryCondition;
import com.healthmarketscience.sqlbuilder.CustomSql;
import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.stats.Distribution;
import com.braterio.logfaces.server.stats.StatFactory;
import com.braterio.logfaces.server.util.LogEventConverter;
import com.braterio.logfaces.server.util.SafeStopWatch;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BigQueryDataSource implements EventCursor {
	
	/**
	 * Shared by every instance; used to log the generated SQL and the timer summaries.
	 */
	static Logger logger = LogManager.getLogger(BigQueryDataSource.class.getName());
	
	SafeStopWatch timer = new SafeStopWatch("BQCrawler");
	
	BigQuery bigQuery;
	
	TableId tableId;

	QueryParams queryParams;
	
	protected String sourceName;
	
	protected AccessFilter filter;

	/**
	 * Result iterator left by queryPage(); null before any page query, once drained by
	 * nextBatch(), or after close().
	 */
	private Iterator rows;
	
	LogEventConverter rowConverter = new LogEventConverter();

	public BigQueryDataSource(String name) {
		sourceName = name;
		// The active database must be a BigQueryDatabase, or this cast throws ClassCastException.
		BigQueryDatabase db = (BigQueryDatabase) DatabaseManager.getInstance().getDatabase();
		this.bigQuery = db.getBigQuery();
		this.tableId = TableId.of(db.getConfig().getDataset(), "lfs_log");
	}

	@Override
	public String getName() {
		return sourceName;
	}

	@SuppressWarnings("rawtypes")
    @Override
	@SneakyThrows
	public List query(Map queryMap) {
		
		// Rebuilt on each call, so a later nextBatch() limit comes from whichever query method ran
		// last.
		queryParams = new QueryParams(queryMap);			
		Distribution dist = StatFactory.create(queryParams);
		if (dist == null) {
			throw new Exception("stat category not supported");		
		}
		
		timer.start("distribution count");

		try {			
			// Selects the distribution's columns plus the filter's attributes, so acceptsRow()
			// below can see every attribute it tests.
			List forSelect = selectColumns(dist);
			
			EventQuery qbuilder = new EventQuery(tableId).addColumnNames(forSelect).applyOptions(queryParams);
	
			String query = qbuilder.toSql();					
			logger.info(query);
			
			QueryJobConfiguration qconfig = QueryJobConfiguration.newBuilder(query).setUseLegacySql(false).build();
			
			// A fresh random job id per call keeps separate queries from colliding on the same
			// job.
			JobId jobId = JobId.of(UUID.randomUUID().toString());
			Job job = bigQuery.create(JobInfo.newBuilder(qconfig).setJobId(jobId).build());

			// waitFor() blocks until the job finishes; it returns null when the job no longer
			// exists.
			job = job.waitFor();			
			if (job == null) {
				throw new Exception("bigquery job no longer exists");
			}
			if (job.getStatus().getError() != null) {
				throw new Exception(job.getStatus().getError().toString());
			}

			TableResult response = job.getQueryResults();
			// iterateAll() walks every result page, so the whole result passes through the
			// distribution before getStats() is called.
			Iterator iterator = response.iterateAll().iterator();			
			while (iterator.hasNext()) {
				FieldValueList row = (FieldValueList) iterator.next();
				if (filter == null || filter.acceptsRow(row)) {
					dist.recordRow(row);	
				}
			}

			
			return dist.getStats();
		
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
			// The same Throwable is rethrown after logging; @SneakyThrows lets checked exceptions
			// leave a method that declares none.
			throw e;
			
		} finally {	
			timer.stop();
			logger.info(String.format("%s query distribution%n%s", sourceName, timer.prettyPrint()));
		}	
	}

	@Override
	@SneakyThrows
	public InputStream openStream(Map queryMap) {
		queryParams = new QueryParams(queryMap);

		timer.start("turbo-fetch");
		PipedInputStream pipeInputStream = new PipedInputStream();
		PipedOutputStream pipeOutputStream = new PipedOutputStream(pipeInputStream);

		// BigQueryStreamTask runs on a separate thread and writes into the pipe while the caller reads the
		// returned end.
		Runnable delegate = new BigQueryStreamTask(this, pipeOutputStream);

		// The pipe is returned while the task may still be writing; reads block until data arrives
		// or the task closes its end.
		new Thread(delegate).start();
		
		return pipeInputStream;
	}

	@Override
	public int count() {
		return 0;
	}


	@Override
	@SneakyThrows
	public Object queryOne(Object id, String column) {
		
		logger.info(String.format("query one '%s' in '%s'", column, id));
		
		// A restricted filter also selects its attributes, after the asked column, so acceptsRow()
		// can test the row; a refused row is answered as a missing one.
		boolean restricted = filter != null && !filter.isUnrestricted();
		Collection forFilter = Sets.newTreeSet();
		if (restricted) {
			for (String s : filter.getFilterAttributes()) {
				forFilter.add(EventAttribute.toBQColumnName(s));
			}
			forFilter.remove(EventAttribute.fromString(column).toMongoColumn());
		}
		
		// The asked column is added first, so get(0) on a result row is its value whatever filter
		// columns follow.
		String query = new EventQuery(tableId)
				.addColumn(EventAttribute.fromString(column))
				.addColumnNames(Lists.newArrayList(forFilter))
				.addCondition(BinaryCondition.equalTo(new CustomSql("_id"), id))
				.toSql();
						
		QueryJobConfiguration qconfig = QueryJobConfiguration.newBuilder(query).setUseLegacySql(false).build();
		
		// Runs synchronously through bigQuery.query() instead of an explicit job as the other
		// query methods do.
		TableResult qresult = bigQuery.query(qconfig);
		
		Iterator rows = qresult.iterateAll().iterator();
		if (restricted) {
			rows = Iterators.filter(rows, row -> filter.acceptsRow((FieldValueList) row));
		}
		
		// With no matching row, or with every row refused by the filter, next() throws
		// NoSuchElementException.
		return ((FieldValueList) rows.next()).get(0).getValue();
	}

	@Override
	@SneakyThrows
	public List queryPage(Map queryMap, int offset, int limit) {
		queryParams = new QueryParams(queryMap);			
		
		timer.start("fetch");

		String query = new EventQuery(tableId, queryParams).toSql();			
		QueryJobConfiguration qconfig = QueryJobConfiguration.newBuilder(query).setUseLegacySql(false).build();
		logger.info(String.format("%s paging query: %s", sourceName, query));
		
		JobId jobId = JobId.of(UUID.randomUUID().toString());
		Job job = bigQuery.create(JobInfo.newBuilder(qconfig).setJobId(jobId).build());

		job = job.waitFor();			
		if (job == null) {
			throw new Exception("bigquery job no longer exists");
		}
		if (job.getStatus().getError() != null) {
			throw new Exception(job.getStatus().getError().toString());
		}

		TableResult response = job.getQueryResults();
		// Kept in the field so nextBatch() can continue from where this first batch stops.
		rows = response.iterateAll().iterator();
		
		return nextBatch();						
	}
	
	
	@Override
	public List nextBatch() {		
		List list;
	
		if (rows != null && rows.hasNext()) {			
						
			list = Lists.newArrayList();
			
			int limit = queryParams.getLimitOrDefault(100);
	
			LoggingEventVO vo;
			FieldValueList row;
			while (rows.hasNext()) {
				row = (FieldValueList) rows.next();
	
				vo = rowConverter.toLoggingEvent(row);
				if (filter == null) {
					list.add(vo);
					
				} else if (filter.acceptsEvent(vo)) {
					list.add(vo);				
				}						
	
				if (list.size() == limit) {
					break;
				}
			}
			
			// Dropping the iterator at the end makes isExhausted() and the next call report
			// completion.
			if (!rows.hasNext()) {
				rows = null;
			}
			
		} else {
			list = null;			
		}		
		
		return list;
	}

	@Override
	@SneakyThrows
	public List previous() {
		throw new Exception("backward scrolling not supported");
	}
	
	@Override
	@SneakyThrows
	public List first(int pages) {
		throw new Exception("backward scrolling not supported");
	}	

	@Override
	@SneakyThrows
	public List last() {
		throw new Exception("backward scrolling not supported");
	}

	@Override
	public void close() {
		// Stops the timer left running by queryPage() or openStream().
		timer.stop();
		logger.info(String.format("%s query ends%n%s", sourceName, timer.prettyPrint()));
		rows = null;
	}

	@Override
	public void setAccessFilter(AccessFilter filter) {
		this.filter = filter;
	}
	
	@Override
	public boolean isExhausted() {
		return rows == null || !rows.hasNext();
	}
	
	/**
	 * The TreeSet sorts the attribute names and removes duplicates before they are mapped to
	 * BigQuery column names. Example: distribution columns {level, host} with filter attribute
	 * host yield two columns, host then level, each converted by toBQColumnName().
	 */
	protected List selectColumns(Distribution dist) {
		
		Collection otherColumns = Sets.newTreeSet(dist.columns());
		if (filter != null) {
			otherColumns.addAll(filter.getFilterAttributes());			
		}		
				
		List forSelect = Lists.newArrayList();
		for (String s : (Collection<String>) otherColumns) {
			forSelect.add(EventAttribute.toBQColumnName(s));
		}
		
		return forSelect;
		
	}

}
