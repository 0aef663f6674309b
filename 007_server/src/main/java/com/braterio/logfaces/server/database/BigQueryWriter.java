/*
 * Streams log events into a BigQuery table named lfs_log through a JsonStreamWriter, and runs each
 * submitted batch as an EventBatchTask on a bounded thread pool. start3 reads the storage
 * configuration, builds the task pool and the scheduler, then creates the client and the writer.
 * stop3 waits for in-flight appends, closes the writer and the client, and shuts both pools down.
 * The lock guards pendingError and writer recreation. When a batch cannot be submitted, its events
 * go to failedEvents, a recovery request is posted on the EventBus, and drain hands the events
 * back.
 */
package com.braterio.logfaces.server.database;

import com.google.api.core.ApiFutures;
import com.google.api.gax.core.FixedExecutorProvider;
import com.google.api.gax.retrying.RetrySettings;
import com.google.cloud.bigquery.storage.v1.AppendRowsRequest;
import com.google.cloud.bigquery.storage.v1.BigQueryWriteClient;
import com.google.cloud.bigquery.storage.v1.BigQueryWriteSettings;
import com.google.cloud.bigquery.storage.v1.JsonStreamWriter;
import com.google.cloud.bigquery.storage.v1.TableName;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AtomicDouble;
import com.google.common.util.concurrent.MoreExecutors;
import com.braterio.logfaces.server.conf.ComponentConfig;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventBuffer;
import com.braterio.logfaces.server.core.StatsMetric;
import com.braterio.logfaces.server.core.StatsSource;
import com.braterio.logfaces.server.util.DocumentConverter;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.Util;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Phaser;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.concurrent.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.threeten.bp.Duration;

/**
 * Writer for buffered data, using the BQ stream writer
 */
public class BigQueryWriter implements StatsSource, LogEventBuffer {
	
	Logger logger = LogManager.getLogger(getClass());
	DocumentConverter writeStats;
	private TableName tableName;
	private JsonStreamWriter writer;
	private BigQueryWriteClient client;
	Object lock = new Object();
	/**
	 * Starts with one party, the writer itself; appendRows registers one more party per appended
	 * row, and shutdown's arriveAndAwaitAdvance waits for all registered parties to arrive before
	 * the writer is closed.
	 */
	Phaser inFlight = new Phaser(1);
	/**
	 * Checked and incremented only when appendRows finds the writer closed by something other than
	 * a user close, so it caps how many times the writer is rebuilt.
	 */
	AtomicInteger retryCount = new AtomicInteger(0);
	AtomicLong commitCount = new AtomicLong(0);
	AtomicLong throughputCount = new AtomicLong(0);
	AtomicDouble throughputActual = new AtomicDouble(0);
	private ExecutorService executor;
	private ScheduledExecutorService scheduler;
	Collection<LogEvent> failedEvents;
	/**
	 * Default used until start3 or setConfig replaces it with the configured failure count.
	 */
	private int maxRetries = 3;
	long timeoutMs = 10;
	private boolean started;
	@GuardedBy("lock")
	RuntimeException pendingError = null;

	@Override
	public void start3() {
		// Makes repeated starts harmless; restart relies on stop3 clearing this flag first.
		if (started)
			return;
		maxRetries = ServerConfig.getInstance().getMaxNofFailures();
		writeStats = new DocumentConverter();
		var s = DatabaseManager2.getInstance().getStorage();
		var config = ((BigQueryConfig) s).getBigQueryParams();
		timeoutMs = config.getTimeoutMs();
		tableName = TableName.of(config.getProjectId(), config.getDatasetName(), "lfs_log");
		var bufferSize = config.getThreadCount();
		// A fair queue of 50. With bufferSize 4, the single core thread takes the first task, the
		// next 50 wait here, three more threads start, and the next execute is rejected, which
		// enqueueAll retries.
		var bq = new ArrayBlockingQueue<Runnable>(50, true);
		executor = new ThreadPoolExecutor(1, bufferSize, 1, TimeUnit.MINUTES, bq);
		// Must exist before createWriter, which hands this scheduler to the stream writer as its
		// executor provider.
		scheduler = Executors.newScheduledThreadPool(bufferSize);
		createWriter();
		started = true;
		logger.info("initialized BQ stream writer with a thread pool of {}", bufferSize);
	}
	
	@SuppressWarnings("sonarqube:S2142")
	private void createWriter() {
		try {
			var s = DatabaseManager2.getInstance().getStorage();
			var BQ_config = (BigQueryConfig) s;
			// A fresh writer starts with no failed events, so drain returns an empty list until
			// the next submission failure.
			failedEvents = null;
			var settings = RetrySettings.newBuilder()
					.setInitialRetryDelay(Duration.ofMillis(500))
					.setRetryDelayMultiplier(1.1)
					.setMaxAttempts(5)
					.setMaxRetryDelay(Duration.ofMinutes(1))
					.build();
			// Millisecond budget for writer creation: each failure sleeps 2000 and subtracts 2000,
			// so the 17th consecutive failure finds -2000 and gives up after about 32 seconds of
			// sleeping.
			var maxRetryTime = 30000;
			var exec = FixedExecutorProvider.create(scheduler);
			var transportChannelProvider =
					  BigQueryWriteSettings.defaultGrpcTransportProviderBuilder()
							  .setKeepAliveTime(org.threeten.bp.Duration.ofMinutes(1))
							  .setKeepAliveTimeout(org.threeten.bp.Duration.ofMinutes(1))
							  .setKeepAliveWithoutCalls(true)
							  .setChannelsPerCpu(2)
							  .build();
			// When appendRows rebuilds the writer, the previous client is closed before the new
			// one replaces it.
			if (client != null)
				client.close();
			client = BigQueryWriteClient
						.create(BigQueryWriteSettings.newBuilder().setCredentialsProvider(BQ_config).build());
			while (true) {
				try {
					writer = JsonStreamWriter.newBuilder(tableName.toString(), client)
							.setExecutorProvider(exec)
							.setChannelProvider(transportChannelProvider)
							.setEnableConnectionPool(true)
							.setDefaultMissingValueInterpretation(AppendRowsRequest.MissingValueInterpretation.DEFAULT_VALUE)
							.setRetrySettings(settings)
							.build();
							break;
				} catch (Throwable t) {
					if (maxRetryTime < 0) {
						// Tears the component down before failing, so a later start3 builds
						// everything again.
						stop3();
						throw new Exception("timeout creating JsonStreamWriter, giving up");
					}
					logger.warn("attempt creating writer failed: {}", t.getMessage());
					Util.sleepQuietly(2000);
					maxRetryTime -= 2000;
				}
			}
		} catch (Throwable e) {
			// Rethrows the original throwable unwrapped, checked or not, so callers see the real
			// cause.
			throw sneakyThrow(e);
		}
	}

	@Override
	public void stop3() {
		if (!started)
			return;
		// Shutdown runs before reset, so the counters are cleared only after pending appends have
		// settled.
		shutdown();
		reset();
		started = false;
		logger.info("terminated BQ stream writer");
	}

	@Override
	public void restart() {
		stop3();
		start3();
	}

	@Override
	public boolean isActive() {
		return started;
	}

	@Override
	public ComponentConfig getConfig() {
		return null;
	}

	@Override
	public void setConfig(ComponentConfig newConfig) {
		// Ignores newConfig; it only rebuilds the converter and rereads the failure limit.
		writeStats = new DocumentConverter();
		this.maxRetries = ServerConfig.getInstance().getMaxNofFailures();
	}

	/**
	 * Offers the given event to the writer's thread pool, retrying the submission if necessary.
	 */
	@Override
	public void enqueue(LogEvent data) {
		// A single event takes the same path as a batch of one.
		var list = Lists.<LogEvent>newArrayList();
		list.add(data);
		enqueueAll(list);
	}

	@Override
	public void enqueueAll(Collection<LogEvent> data) {
		var tries = 0;
		// The task gets its own copy, so later changes to the caller's collection do not reach it.
		var task = new EventBatchTask(this, Lists.<LogEvent>newArrayList(data));
		Throwable lastException = null;
		// Each rejected submission sleeps 5 seconds. With maxRetries 3 the caller can block for
		// about 15 seconds before recovery starts.
		while (tries < maxRetries) {
			try {
				executor.execute(task);
				return;
			} catch (Throwable e) {
				lastException = e;
				Util.sleepQuietly(5000);
				tries++;
			}
		}
		logger.error("write failed with error '{}', triggering recovery sequence", lastException.getMessage());
		synchronized (lock) {
			// Merges any events already waiting in failedEvents with this batch, so events from
			// successive failures accumulate under the lock.
			failedEvents = Lists.newArrayList(Iterables.concat(drain(), task.events));
		}
		// Posted after failedEvents is set, so anything acting on the request finds the events
		// through drain.
		EventBus.getInstance().post(LfsEvent.databaseRecoveryRequest());
	}

	@Override
	public Collection<LogEvent> drain() {
		// Returns the stored list itself and does not clear it; when nothing has failed, a new
		// empty list is returned.
		return failedEvents != null ? failedEvents : Lists.<LogEvent>newArrayList();
		
	}
	
	private void appendRows(List<JSONArray> rows) {
		synchronized (lock) {
			// The writer is rebuilt only if it was closed without a user close and the rebuild
			// budget is not spent; a rebuilt writer clears any earlier pending error.
			if (!writer.isUserClosed()
					&& writer.isClosed()	// Recreate the stream writer if it was closed.
					&& retryCount.getAndIncrement() < maxRetries) {
				createWriter();
				pendingError = null;
			}
			// A recorded error stops further appends by failing this call.
			if (pendingError != null)
				throw pendingError;
		}
		for (var row : rows) {
			// The direct executor runs the result callback on whichever thread completes the
			// append future.
			ApiFutures.addCallback(writer.append(row), new AppendResultCallback(this, row), MoreExecutors.directExecutor());
			inFlight.register();
		}
	}

	private void shutdown() {
		failedEvents = null;
		// The writer's own party arrives here and blocks until every row registered by appendRows
		// has arrived.
		inFlight.arriveAndAwaitAdvance();
		if (writer != null) {
			writer.close();
			writer = null;
			logger.trace("stream writer is closed");
		}
		if (client != null) {
			client.close();
			client = null;
		}
		synchronized (lock) {
			if (pendingError != null) {
				logger.error("pending error during cleanup: {}", pendingError.getMessage());
			}
		}	
		// The pools shut down after the writer and client are closed, so no pool thread outlives
		// the stream.
		awaitShutdown(executor);
		awaitShutdown(scheduler);
		executor = null;
		scheduler = null;
	}
	
	private void awaitShutdown(ExecutorService executor) {
		logger.trace("thread pool is being shut down");
		executor.shutdown();
		try {
			// Waits 30 seconds for a graceful stop, then interrupts the tasks and waits up to 30
			// more, so this can take about a minute.
			if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
				executor.shutdownNow();
				if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
					logger.error("thread pool did not terminate, gave up on timeout");
				}
			}
		} catch (InterruptedException ie) {
			executor.shutdownNow();
		}
		logger.trace("thread pool is down");
	}
	
	@Override
	public long size() {
		return commitCount.get();
	}

	@Override
	public float getValue(StatsMetric metric) {
		switch (metric) {
		case COMMITS: 
			return commitCount.floatValue();
		case DB_THROUGHPUT_ACT:
			return throughputActual.floatValue();
		case DB_THROUGHPUT_AVG:
			// Computed in long arithmetic and truncated before the float conversion; for example,
			// 500 commits with throughputCount 2000 gives 500*1000/2000 = 250, and a zero count
			// gives 0.
			return throughputCount.get() == 0 ? 0 : commitCount.get() * 1000l / throughputCount.get();
		default:
			return 0f;
		}
	}

	@Override
	public void reset() {
		commitCount.set(0);
		throughputCount.set(0);
	}

	@Override
	public synchronized void update() {
	}

	// rethrows a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so nothing is checked at runtime; the RuntimeException return
		// type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}

}
