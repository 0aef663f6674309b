/*
 * Keeps a BigQuery table named "lfs_repo" of distinct entries built from incoming log events, plus
 * one extra entry per exception class name, and answers lookups over that table. start4 registers
 * on the event bus, loads a hash of every stored row into an in-memory set and then marks the
 * repository ready. handleEvent writes an entry only when its hash is not yet in that set. Each
 * lookup runs its own BigQuery job and blocks until the job finishes. openStream hands
 * serveEntries to a RepositoryWriter thread that feeds a gzip stream through a pipe. Bus events
 * restart the repository, reread the host setting or trigger a periodic size check.
 */
package com.braterio.logfaces.server.perspective;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.FieldValueList;
import com.google.cloud.bigquery.InsertAllRequest;
import com.google.cloud.bigquery.InsertAllResponse;
import com.google.cloud.bigquery.Job;
import com.google.cloud.bigquery.JobId;
import com.google.cloud.bigquery.JobInfo;
import com.google.cloud.bigquery.QueryJobConfiguration;
import com.google.cloud.bigquery.TableId;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.healthmarketscience.sqlbuilder.BinaryCondition;
import com.healthmarketscience.sqlbuilder.CustomSql;
import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.database.BigQueryDatabase;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.database.EventQuery;
import com.braterio.logfaces.server.ingest2.EventRouter;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.LogEventConverter;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BigQueryRepository extends AbstractPerspective implements RepositoryService {
	Logger logger = LogManager.getLogger(getClass());
	/**
	 * Hashes of entries already stored, computed with or without the host name according to
	 * includeHostName. insertEntry adds a hash only after a successful insert, and clearRepository
	 * and stop empty the set.
	 */
	private Set entryHashes = Sets.newHashSet();
	/**
	 * Set only after the initial load succeeds. While it is false, accepts, handleEvent,
	 * getRepositoryData and openStream do nothing or return empty results, and stop returns at
	 * once.
	 */
	private boolean ready;
	private boolean includeHostName = true;
	private BigQuery bigQuery;
	private TableId table;
	private LogEventConverter converter;
	private long heartbeatCount;

	public BigQueryRepository() {
		super("repository");
		router = EventRouter.getInstance();
		converter = new LogEventConverter();
	}

	@Override
	public void start4() {
		EventBus.getInstance().register(this);
		includeHostName = ConfigManager.getInstance().isDbRepoHosts();
		BigQueryDatabase database = (BigQueryDatabase) DatabaseManager.getInstance().getDatabase();
		bigQuery = database.getBigQuery();
		// The table name is fixed; only the dataset comes from the database configuration.
		table = TableId.of(database.getConfig().getDataset(), "lfs_repo");

		try {
			// populate hashed entries from database and deserialize
			for (FieldValueList row : bigQuery.listTableData(table, BigQuery.TableDataListOption.pageSize(100)).iterateAll()) {
				entryHashes.add(converter.fieldValuesToRepositoryEntry(row).hashCode(includeHostName));
			}

			// Reached only if the whole load succeeded. On failure the repository stays not ready,
			// but resume below still runs.
			ready = true;
		} catch (Throwable e) {
			logger.warn("failed getting repository from database: " + e.getMessage());
			ErrorReporter.getInstance().report(ErrorCode.DB_REPO_GET_FAILED);
		}

		resume();
		logger.info(String.format("repo initialized with %d entries", entryHashes.size()));
	}

	@Override
	public void stop() {
		if (!ready) return;

		try {
			EventBus.getInstance().unregister(this);
			super.stop();
			entryHashes.clear();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		ready = false;
		logger.trace("repo terminated");
	}

	@Override
	public void restart() {
		// Running stop and then start4 rebuilds the hash set from the table, so hashes reflect the
		// current includeHostName.
		stop();
		start4();
	}

	@Subscribe
	public void onEvent(LfsEvent e) {
		if (e == null) return;

		switch (e.getType()) {
			case DB_HANDLER_RESTARTED:
				try {
					logger.info(String.format("%s event received, restarting repo", e.getType()));
					restart();
				} catch (Exception ex) {
					logger.fatal(ex.getMessage(), ex);
				}

				break;
			case HEARTBEAT:
				heartbeatCount++;

				// check repository size every 240th heartbeat
				if (heartbeatCount % 240 == 0) checkRepoSize();

				break;
			case ADMIN_DB_GEN:
				// Only the flag changes here. Hashes already in entryHashes keep the old setting
				// until a restart reloads them.
				this.includeHostName = ConfigManager.getInstance().isDbRepoHosts();
			default:
				break;
		}
	}

	@Override
	public void startRecovery() {
		// The repository stays stopped through recovery, and finishRecovery starts it again only
		// when recovery succeeded.
		stop();
	}

	@Override
	public void finishRecovery(boolean success) {
		if (success) {
			try {
				start4();
			} catch (Exception e) {
				logger.fatal("repo failed to initialize after recovery", e);
			}
		}
	}

	@Override
	public boolean accepts(LogEvent e) {
		return ready && e.getDomainName() != null;
	}

	@Override
	public List getRepositoryData() {
		List list = Lists.newArrayList();
		if (!ready) return list;

		// Reads domain, host and logger columns, capped at the configured repository limit.
		QueryJobConfiguration q = QueryJobConfiguration
				.newBuilder(
						new EventQuery(table, true)
								.addColumn(EventAttribute.domainName)
								.addColumn(EventAttribute.hostName)
								.addColumn(EventAttribute.loggerName)
								.setLimit(ConfigManager.getInstance().getDbRepoCap())
								.toSql()
				)
				.setUseLegacySql(false)
				.build();

		JobId jobId = JobId.of(UUID.randomUUID().toString());
		Job queryJob = bigQuery.create(JobInfo.newBuilder(q).setJobId(jobId).build());

		try {
			// waitFor blocks until the job ends. A vanished job or a job error becomes an
			// exception that is logged, so the caller gets whatever was collected, which is empty
			// in those cases.
			Job job = queryJob.waitFor();

			if (job == null) {
				throw new Exception("bigquery job no longer exists");
			} else if (job.getStatus().getError() != null) {
				throw new Exception(job.getStatus().getError().toString());
			}

			LogEventConverter converter = new LogEventConverter();

			for (FieldValueList row : job.getQueryResults().iterateAll()) {
				RepositoryEntryVO entry = converter.fieldValuesToRepositoryEntry(row);
				// Exception entries are left out, so the list holds only ordinary entries.
				if (!entry.isException()) list.add(entry);
			}


		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return list;
	}

	@Override
	public InputStream openStream(AccessFilter accessFilter) throws IOException {
		// Returns null while the repository is not ready, so callers must handle a null stream.
		if (!ready) return null;

		// The writer thread writes into one end of the pipe while the caller reads the other end.
		// Both ends on one thread could block once the pipe buffer fills.
		PipedInputStream pis = new PipedInputStream();
		PipedOutputStream pos = new PipedOutputStream(pis);
		new Thread(new RepositoryWriter(this, pos, accessFilter)).start();

		return pis;
	}

	@Override
	public List getDomainNames() {

		return queryColumn(EventAttribute.domainName);

	}

	@Override
	public List getHostNames() {
		// Host names are not stored when they are excluded, so the list is empty.
		if (!includeHostName) return Lists.newArrayList();

		return queryColumn(EventAttribute.hostName);
	}

	@Override
	public List getLoggerNames() {
		return queryColumn(EventAttribute.loggerName);
	}

	@Override
	public List getExceptionLoggerNames() {
		// throwableInfo makes queryColumn run the exception-logger query instead of a plain column
		// query.
		return queryColumn(EventAttribute.throwableInfo);
	}

	@Override
	public void submitEvent(LogEvent event) {
		this.handleEvent(event);
	}

	@Override
	public void clearRepository(boolean recreate) {
		// Clearing under the same lock as handleEvent keeps an insert from running in the middle.
		// Without recreate, the next occurrence of every entry misses the cache and is inserted
		// into the table again.
		synchronized (this) {
			entryHashes.clear();
		}

		if (recreate) {
			((BigQueryDatabase) DatabaseManager.getInstance().getDatabase()).resetRepoTable();
		}

		logger.info(String.format("repository %s", recreate ? "re-created" : "cache cleared"));
	}

	@Override
	public synchronized void handleEvent(LogEvent e) {
		if (!ready) return;
		insertEntry(new RepositoryEntryVO(e));

		if (e instanceof LoggingEventVO) {
			String exception = ((LoggingEventVO) e).getExceptionClass();
			// An event with an exception class produces two insertEntry calls: one for its own
			// entry and one for the class name. Each call is deduplicated on its own.
			if (!StringUtils.isEmpty(exception)) insertEntry(new RepositoryEntryVO(exception));
		}
	}

	/**
	 * Returns the string values of the first result column and skips nulls. A failed job is logged
	 * and yields the rows gathered so far.
	 */
	private List queryColumn(EventAttribute column) {
		List list = Lists.newArrayList();
		String query = null;

		if (column == EventAttribute.throwableInfo) {
			// Exception entries are told apart by their domain column matching the marker pattern,
			// and their logger column is returned.
			query = new EventQuery(table, true)
					.addColumn(EventAttribute.loggerName)
					.addCondition(BinaryCondition.like(new CustomSql(EventAttribute.domainName.toMongoColumn()), "_LFS_EXCEPTION_"))
					.toSql();
		} else {
			query = new EventQuery(table, true).addColumn(column).toSql();
		}

		QueryJobConfiguration q = QueryJobConfiguration.newBuilder(query).setUseLegacySql(false).build();
		JobId jobId = JobId.of(UUID.randomUUID().toString());
		Job queryJob = bigQuery.create(JobInfo.newBuilder(q).setJobId(jobId).build());

		try {
			Job job = queryJob.waitFor();

			if (job == null) {
				throw new Exception("bigquery job no longer exists");
			} else if (job.getStatus().getError() != null) {
				throw new Exception(job.getStatus().getError().toString());
			}

			for (FieldValueList row : job.getQueryResults().iterateAll()) {
				if (!row.get(0).isNull()) list.add(row.get(0).getStringValue());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return list;
	}

	/**
	 * Called on the RepositoryWriter thread. It writes one converted entry per line, skips entries
	 * the filter rejects, and always flushes and closes the writer so the reading end sees end of
	 * stream.
	 */
	final void serveEntries(Writer writer, AccessFilter filter) {
		QueryJobConfiguration q = QueryJobConfiguration
				.newBuilder(
						new EventQuery(table, true)
								.addColumn(EventAttribute.domainName)
								.addColumn(EventAttribute.loggerName)
								.setLimit(ConfigManager.getInstance().getDbRepoCap())
								.toSql()
				)
				.setUseLegacySql(false)
				.build();

		JobId jobId = JobId.of(UUID.randomUUID().toString());
		Job queryJob = bigQuery.create(JobInfo.newBuilder(q).setJobId(jobId).build());
		int counter = 0;
		Set entryHashSet = Sets.newHashSet();

		try {
			Job job = queryJob.waitFor();

			if (job == null) {
				throw new Exception("bigquery job no longer exists");
			} else if (job.getStatus().getError() != null) {
				throw new Exception(job.getStatus().getError().toString());
			}

			LogEventConverter converter = new LogEventConverter();

			for (FieldValueList row : job.getQueryResults().iterateAll()) {
				// The host column is not queried, so every entry gets an empty host.
				RepositoryEntryVO entry = new RepositoryEntryVO(row.get(0).getStringValue(), "", row.get(1).getStringValue());
				if (filter != null && !filter.accepts(entry)) continue;

				// The hash leaves out the host. For example, a second row with the same domain and
				// logger as an earlier row is skipped.
				if (includeHostName) {
					int hash = entry.hashCode(false); // no host
					if (entryHashSet.contains(hash)) continue;
					entryHashSet.add(hash);
				}

				writer.write(String.format("%s%n", converter.repositoryEntryToDbObject(entry)));
				counter++;
			}

			logger.info(String.format("served %d repo entries", counter));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				writer.flush();
				writer.close();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	private void insertEntry(RepositoryEntryVO entry) {
		// check if entry exists
		Integer hash = entry.hashCode(includeHostName);
		if (entryHashes.contains(hash)) return;

		if (!includeHostName) {
			// The host is blanked only after hashing, and that hash already ignores the host under
			// this setting.
			entry.setHostName("");
		}

		InsertAllRequest.Builder request = InsertAllRequest.newBuilder(table);
		request.addRow(converter.repositoryEntryToDbObject(entry, false));
		InsertAllResponse response = bigQuery.insertAll(request.build());

		if (response.hasErrors()) {
			logger.error(String.format("failed to insert repo entry, error: %s", response.toString()));
			return;
		}

		logger.trace("inserted " +  entry);
		// Added only after a successful insert, so a failed insert is tried again on the next
		// matching event.
		entryHashes.add(hash);
	}

	protected void checkRepoSize() {
		int cap = ConfigManager.getInstance().getDbRepoCap();
		// A cap of zero or less turns the size check off.
		if (cap <= 0) return;

		try {
			String query = new EventQuery(table).addCountColumn("*").toSql();
			QueryJobConfiguration config = QueryJobConfiguration.newBuilder(query).setUseLegacySql(false).build();
			// The first column of the first result row is the record count.
			long count = bigQuery.query(config).getValues().iterator().next().get(0).getLongValue();

			// For example, with a cap of 1000 a count of 1000 already triggers the warning.
			// reportOnce is used instead of report for this case.
			if (count >= cap) {
				logger.warn(String.format("repo size of %d reached configured threshold of %d records", count, cap));
				ErrorReporter.getInstance().reportOnce(ErrorCode.DB_REPO_CAPPED);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
