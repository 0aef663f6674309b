/*
 * Serves event queries for one named source against a BigQuery table named "lfs_log" in the
 * configured dataset. Each instance gets its client from the storage held by DatabaseManager2,
 * which must be a BigQueryConfig. query runs an aggregate job and feeds each allowed row to a
 * StatAccumulator. queryPage runs a paging job and keeps its result iterator, which getFieldNames
 * drains one page per call until the rows run out or reset clears it. export hands the work to
 * BigQueryStreamTask on its own thread behind a pipe. Each new query replaces the shared params
 * and iterator fields.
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
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.healthmarketscience.sqlbuilder.BinaryCondition;
import com.healthmarketscience.sqlbuilder.CustomSql;
import com.braterio.logfaces.server.access.Authorization;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.stats.StatAccumulator;
import com.braterio.logfaces.server.stats.StatFactory;
import com.braterio.logfaces.server.util.DocumentConverter;
import com.braterio.logfaces.server.util.RestartingStopWatch;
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

import lombok.Lombok;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BigQueryDataSource implements EventDataSource {

	static Logger log = LogManager.getLogger(BigQueryDataSource.class.getName());

	/**
	 * Started by query, queryPage and export, and stopped in query's finally block or by reset;
	 * each start opens a new timed section for the log.
	 */
	RestartingStopWatch profiler = new RestartingStopWatch("BQCrawler");

	BigQuery bigQuery;
	TableId tableId;
	QueryParams params;

	protected String sourceName;
	protected Authorization restriction;

	/**
	 * Result cursor left by queryPage; null means no page is pending, which both isEmpty and
	 * getFieldNames depend on.
	 */
	private Iterator<FieldValueList> iterator;

	DocumentConverter converter = new DocumentConverter();

	{
		// This instance initializer runs before the constructor body; the cast throws
		// ClassCastException if the configured storage is not a BigQueryConfig.
		BigQueryConfig bq = (BigQueryConfig) DatabaseManager2.getInstance().getStorage();
		this.bigQuery = bq.getBigQuery();
		this.tableId = TableId.of(bq.getSettings().getDataset(), "lfs_log");
	}

	public BigQueryDataSource(String sourceName) {
		this.sourceName = sourceName;
	}

	@Override
	public String getName() {
		return this.sourceName;
	}

	@Override
	public List query(Map map) {
		try {
			// Replaces the shared params, which getFieldNames and the export task read later.
			this.params = new QueryParams(map);
			// StatFactory returns null for an unsupported category, and this is turned into an
			// exception before any job is created.
			StatAccumulator accumulator = StatFactory.create(this.params);
			if (accumulator == null) {
				throw new Exception("stat category not supported");
			}

			profiler.start("distribution count");

			try {
				// Selects only the columns the accumulator and the access filter need, so the
				// restriction check on each row can see its attributes.
				List columns = selectedColumns(accumulator);

				String sql = new EventQuery(tableId).addColumnNames(columns).applyOptions(this.params).toSql();
				log.info(sql);

				QueryJobConfiguration job = QueryJobConfiguration.newBuilder(sql).setUseLegacySql(false).build();
				// A random UUID gives each submitted job its own id.
				JobId jobId = JobId.of(UUID.randomUUID().toString());
				// waitFor blocks until the job finishes and returns null if the job no longer
				// exists; both outcomes are checked below.
				Job queryJob = bigQuery.create(JobInfo.newBuilder(job).setJobId(jobId).build()).waitFor();

				if (queryJob == null) {
					throw new Exception("bigquery job no longer exists");
				} else if (queryJob.getStatus().getError() != null) {
					throw new Exception(queryJob.getStatus().getError().toString());
				} else {
					for (FieldValueList row : queryJob.getQueryResults().iterateAll()) {
						// Rows are filtered after they are fetched, so a restricted caller's
						// statistics count only the rows it may see.
						if (restriction == null || restriction.isFieldValuesAllowed(row)) {
							accumulator.accumulate(row);
						}
					}
				}

				return accumulator.stats();
			} catch (Throwable e) {
				log.error(e.getMessage(), e);
				throw e;
			} finally {
				profiler.stop();
				log.info(String.format("%s query distribution%n%s", sourceName, profiler.prettyPrint()));
			}
		} catch (Throwable e) {
			// sneakyThrow rethrows checked exceptions unchanged even though query declares none.
			throw Lombok.sneakyThrow(e);
		}
	}

	@Override
	public InputStream export(Map map) throws IOException {
		this.params = new QueryParams(map);

		profiler.start("turbo-fetch");
		// The pipe is connected before the thread starts, so the task can write at once; it blocks
		// whenever the pipe buffer fills, until the caller reads from in.
		PipedInputStream in = new PipedInputStream();
		PipedOutputStream out = new PipedOutputStream(in);

		new Thread(new BigQueryStreamTask(this, out)).start();

		return in;
	}

	@Override
	public int count() {
		// Always reports 0 for this source.
		return 0;
	}

	@Override
	public Object getValue2(Object id, String field) {
		log.info(String.format("query one '%s' in '%s'", field, id));
		// Builds a query that selects one attribute of the event whose _id equals id.
		String sql = new EventQuery(tableId).addColumn(EventAttribute.fromString(field)).addWhere(BinaryCondition.equalTo(new CustomSql("_id"), id))
				.toSql();
		QueryJobConfiguration job = QueryJobConfiguration.newBuilder(sql).setUseLegacySql(false).build();
		TableResult result = bigQuery.query(job);
		// next() throws NoSuchElementException when no event matches; otherwise the result is the
		// first and only selected column.
		FieldValueList row = result.iterateAll().iterator().next();
		return row.get(0).getValue();
	}

	@Override
	public List queryPage(Map map, int skip, int limit) {
		try {
			this.params = new QueryParams(map);

			// Not stopped here; reset ends this section once the caller has finished paging.
			profiler.start("fetch");
			String sql = new EventQuery(tableId, this.params).toSql();
			QueryJobConfiguration job = QueryJobConfiguration.newBuilder(sql).setUseLegacySql(false).build();

			log.info(String.format("%s paging query: %s", sourceName, sql));

			JobId jobId = JobId.of(UUID.randomUUID().toString());
			Job queryJob = bigQuery.create(JobInfo.newBuilder(job).setJobId(jobId).build()).waitFor();

			if (queryJob == null) {
				throw new Exception("bigquery job no longer exists");
			} else if (queryJob.getStatus().getError() != null) {
				throw new Exception(queryJob.getStatus().getError().toString());
			} else {
				// iterateAll fetches further result pages from BigQuery as the iterator advances.
				this.iterator = queryJob.getQueryResults().iterateAll().iterator();
				// Returns the first page now; later pages come from further getFieldNames calls on
				// the same iterator.
				return getFieldNames();
			}

		} catch (Throwable t) {
			throw Lombok.sneakyThrow(t);
		}
	}

	@Override
	public List getFieldNames() {

		// null means there are no more pages.
		if (iterator == null || !iterator.hasNext()) {
			return null;
		}

		List page = Lists.newArrayList();

		int pageSize = params.getPageSize(100);

		// Rows the access filter denies are consumed but not counted, so one page may read more
		// rows than pageSize. For example, with a page size of 100 and every other row denied,
		// about 200 rows are read.
		while (iterator.hasNext()) {
			FieldValueList row = iterator.next();
			LoggingEventVO vo = converter.convert(row);

			if (restriction == null) {
				page.add(vo);
			} else if (restriction.isEntryAllowed(vo)) {
				page.add(vo);
			}

			// When the page size is 0 or less, the size never matches, so the loop reads every
			// remaining row.
			if (page.size() == pageSize) {
				break;
			}
		}

		// Clearing the drained iterator makes the next call return null and makes isEmpty true.
		if (!iterator.hasNext()) {
			this.iterator = null;
		}

		return page;
	}

	@Override
	public List getColumnNames() {
		try {
			// This operation and the next two always throw for this source.
			throw new Exception("backward scrolling not supported");
		} catch (Throwable t) {
			throw Lombok.sneakyThrow(t);
		}
	}

	@Override
	public List getTopValues(int max) {
		try {
			throw new Exception("backward scrolling not supported");
		} catch (Throwable t) {
			throw Lombok.sneakyThrow(t);
		}
	}

	@Override
	public List getSummary() {
		try {
			throw new Exception("backward scrolling not supported");
		} catch (Throwable t) {
			throw Lombok.sneakyThrow(t);
		}
	}

	@Override
	public void reset() {
		// Ends the profiler's open section and logs it, then drops any unread rows.
		this.profiler.stop();
		log.info(String.format("%s query ends%n%s", this.sourceName, this.profiler.prettyPrint()));

		this.iterator = null;
	}

	@Override
	public void setAccessFilter(Authorization restriction) {
		this.restriction = restriction;
	}

	@Override
	public boolean isEmpty() {
		// True before the first queryPage call and after the last page has been taken.
		return (this.iterator == null || (!this.iterator.hasNext()));
	}

	protected List selectedColumns(StatAccumulator accumulator) {
		// The TreeSet removes duplicates and sorts the names, so columns come out in alphabetical
		// order. For example, {level, host} plus {host} gives host, level.
		Collection<String> attributes = Sets.newTreeSet(accumulator.attributeNames());
		if (restriction != null) {
			attributes.addAll(restriction.getAttributeNames());
		}

		List<String> columns = Lists.newArrayList();

		for (String attr : attributes) {
			columns.add(EventAttribute.toBQColumnName(attr));
		}

		return columns;
	}

}
