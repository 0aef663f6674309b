/*
 * Streams log events into a BigQuery table named lfs_log through a JSON stream writer over gRPC.
 * start builds a bounded pool for append tasks and a scheduler whose threads serve the gRPC
 * client, then createWriter opens the client and the writer. write hands each batch to the pool as
 * an AppendTask, and appendBatch sends JSON arrays and attaches an AppendCallback to each append.
 * The lock, pendingError, pendingEvents and reconnectAttempts carry error state between those
 * steps, and the phaser counts outstanding appends so shutdown can wait for them. When the pool
 * keeps rejecting work, the events are parked in pendingEvents and a database recovery request is
 * posted.
 */
package com.braterio.logfaces.server.database;

import com.google.api.core.ApiFuture;
import com.google.api.core.ApiFutures;
import com.google.api.gax.core.FixedExecutorProvider;
import com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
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
import com.braterio.logfaces.server.conf.BigQuerySettings;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.core.DatabaseStats;
import com.braterio.logfaces.server.core.DatabaseWriter;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.Metric;
import com.braterio.logfaces.server.util.LfsEventBus;
import com.braterio.logfaces.server.util.LogEventConverter;
import com.braterio.logfaces.server.util.MiscUtils;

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
 * Google BQ writer
 * implements async writer using a java thread pool w/backpressure
 * 
 */
public class BigQueryStreamWriter implements DatabaseStats, DatabaseWriter {

	Logger log = LogManager.getLogger(getClass());

	LogEventConverter converter;

	private TableName tableName;
	private JsonStreamWriter streamWriter;
	private BigQueryWriteClient writeClient;

	// for error processing
	Object lock = new Object();
	/**
	 * Starts with one party, which shutdown uses; appendBatch registers one more per append, and
	 * arriveAndAwaitAdvance in shutdown returns only once every registered party has arrived or
	 * deregistered.
	 */
	Phaser phaser = new Phaser(1);
	/**
	 * Counts writer recreations in appendBatch; stop, start and resetStatistics do not reset it,
	 * so the maxRetries cap spans restarts.
	 */
	AtomicInteger reconnectAttempts = new AtomicInteger(0);

	// stats counters
	AtomicLong commits = new AtomicLong(0);
	AtomicLong writeTime = new AtomicLong(0);
	AtomicDouble throughput = new AtomicDouble(0.0);

	// async thread pool
	private ExecutorService executor;
	private ScheduledExecutorService scheduler;

	// events left over after a failed write
	Collection pendingEvents;

	// settings
	private int maxRetries = 3; // max reconnects and retries
	/**
	 * Replaced in start by the configured maximum request size; 10 applies only before start.
	 */
	long maxRequestSize = 10;

	// status
	private boolean started;
	/**
	 * Volatile so getLastEventTime sees the latest value without taking the lock.
	 */
	volatile long lastEventTime;

	/**
	 * appendBatch clears it only after recreating the writer; while it is set, every appendBatch
	 * call throws it before appending anything.
	 */
	@GuardedBy("lock")
	RuntimeException pendingError = null;

	/**
	 * start HTTP/GRPC channel and intialize threadpool
	 */
	@Override
	public void start() {

		// A second start is a no-op, so pools and the writer are created once per start/stop
		// cycle.
		if (started) return;

		// setup retries and converter
		this.maxRetries = ConfigManager.getInstance().getDbMaxNofFailures();
		this.converter = new LogEventConverter();

		// get config
		BigQuerySettings config = ((BigQueryDatabase) DatabaseManager.getInstance().getDatabase()).getConfig();
		this.maxRequestSize = config.getMaxRequestSize();
		// The project and dataset come from configuration; the table name is fixed.
		this.tableName = TableName.of(config.getProject(), config.getDataset(), "lfs_log");

		// thread pool size
		int threadPoolSize = config.getThreadPool();

		// create thread pools for appends and grpc I/O
		ArrayBlockingQueue queue = new ArrayBlockingQueue(50, true);
		// With a bounded queue of 50, the pool runs one core thread, adds threads up to
		// threadPoolSize only when the queue is full, and then rejects tasks with
		// RejectedExecutionException, the backpressure that write retries on. Example with a pool
		// size of 4: one task runs, 50 wait, the next three start new threads, and the 55th
		// outstanding task is rejected. Extra threads idle out after one minute.
		executor = new ThreadPoolExecutor(1, threadPoolSize, 1, TimeUnit.MINUTES, queue);
		// These threads become the executor of the gRPC client and writer in createWriter, so they
		// must outlive the writer; shutdown stops them last.
		scheduler = Executors.newScheduledThreadPool(threadPoolSize);

		// create GRPC streaming writer
		createWriter();

		// Set only after createWriter returns; createWriter checks it to know it was called from
		// start.
		started = true;
		log.info("initialized BQ stream writer with a thread pool of {}", threadPoolSize);

	}

	/**
	 * (re)create a new stream
	 */
	private void createWriter() {

		try {

			BigQueryDatabase database = (BigQueryDatabase) DatabaseManager.getInstance().getDatabase();

			// Leftover events are cleared, so getPendingEvents returns an empty list after each
			// (re)creation.
			this.pendingEvents = null;

			// retry settings:
			RetrySettings retrySettings = RetrySettings.newBuilder().setInitialRetryDelay(Duration.ofMillis(500))
					.setRetryDelayMultiplier(1.1).setMaxAttempts(5).setMaxRetryDelay(Duration.ofMinutes(1)).build();

			// wait writer creation to max 30sec
			long timeout = 30000;

			// thread pool and channel
			FixedExecutorProvider executor = FixedExecutorProvider.create(scheduler);
			// Keep-alive pings every minute, even with no active calls, keep the stream's channel
			// open while idle; two channels are opened per CPU.
			InstantiatingGrpcChannelProvider.Builder channelBuilder = BigQueryWriteSettings.defaultGrpcTransportProviderBuilder()
					.setKeepAliveTime(Duration.ofMinutes(1)).setKeepAliveTimeout(Duration.ofMinutes(1))
					.setKeepAliveWithoutCalls(true).setChannelsPerCpu(2);
			// The database object itself acts as the credentials provider.
			BigQueryWriteSettings.Builder settings = BigQueryWriteSettings.newBuilder().setCredentialsProvider(database);
			// a configured endpoint replaces the service's own
			String endpoint = database.getConfig().getWriteEndpoint();
			if (!endpoint.isEmpty()) {
				channelBuilder.setEndpoint(endpoint);
				settings.setEndpoint(endpoint);
			}
			InstantiatingGrpcChannelProvider channelProvider = channelBuilder.build();

			// create write client
			if (writeClient != null) {
				// The previous client is closed before its replacement is created, so each
				// recreation from appendBatch holds one client at a time.
				writeClient.close();
			}
			BigQueryWriteClient client = BigQueryWriteClient.create(settings.build());
			writeClient = client;

			// create writer
			while (true) {

				try {

					// Missing JSON fields take the column default rather than null; the writer
					// runs on the shared scheduler with connection pooling.
					streamWriter = JsonStreamWriter.newBuilder(this.tableName.toString(), client).setExecutorProvider(executor)
							.setChannelProvider(channelProvider).setEnableConnectionPool(true)
							.setDefaultMissingValueInterpretation(AppendRowsRequest.MissingValueInterpretation.DEFAULT_VALUE)
							.setRetrySettings(retrySettings).build();
					// Returns on the first successful build, leaving streamWriter and writeClient
					// pointing at the new pair.
					return;

				} catch (Throwable ex) {

					// The budget shrinks by 2000 per failed attempt and is checked before
					// sleeping: it goes 30000, 28000 ... 0, -2000, so the 17th failure throws
					// after 16 two-second sleeps, about 32 seconds in all.
					if (timeout < 0) {
						if (!started) {
							// pools created by start are released here, as stop does nothing yet
							this.executor.shutdownNow();
							this.scheduler.shutdownNow();
						}
						throw new Exception("timeout creating JsonStreamWriter, giving up");
					}

					log.warn("attempt creating writer failed: {}", ex.getMessage());

					MiscUtils.sleep(2000); // sleep 2sec
					timeout -= 2000;
				}
			}


		} catch(Throwable e) {
				// rethrow passes the checked timeout Exception, or any builder error, to the
				// caller unwrapped and undeclared.
				throw rethrow(e);
		}

	}

	@Override
	public void stop() {

		if (!started) return;
		// The pools and the writer are drained and closed before counters are cleared and started
		// is dropped.
		shutdown();
		resetStatistics();
		started = false;
		log.info("terminated BQ stream writer");

	}

	@Override
	public void restart() {
		stop();
		// A restart therefore discards pending events and resets statistics before building fresh
		// pools and a new writer.
		start();
	}

	@Override
	public boolean isRunning() {
		return this.started;
	}

	@Override
	public XmlProperties getConfig() {
		// No XML configuration is kept; settings come from BigQuerySettings in start.
		return null;
	}

	@Override
	public void setConfig(XmlProperties dbConfig) {
		// The given properties are not read; only the converter and the retry limit are refreshed.
		converter = new LogEventConverter();
		this.maxRetries = ConfigManager.getInstance().getDbMaxNofFailures();
	}

	@Override
	public void write(LogEvent event) {
		// Single events take the batch path as a one-element list.
		List list = Lists.newArrayList();
		list.add(event);
		write(list);
	}

	/**
	 * write events to database
	 */
	@Override
	public void write(Collection logEvents) {

		// The collection is copied, so later changes by the caller do not affect the queued task.
		AppendTask r = new AppendTask(this, Lists.newArrayList(logEvents));

		Throwable error = null;
			// Each rejected attempt is followed by a 5 second pause; with maxRetries of 3 the
			// caller blocks up to 15 seconds before the events fall back to pendingEvents.
			for (int i = 0; i < this.maxRetries; i++) {
				try {
					executor.execute(r);
					// Acceptance by the pool counts as success; errors raised while the task
					// appends are not seen by this loop.
					return;
				} catch (Throwable t) {
					error = t;
					MiscUtils.sleep(5000);
				}
		}

		// database write failed after n retries
		log.error("write failed with error '{}', triggering recovery sequence", error.getMessage());

		// Unsent events are added to those still pending, so recovery collects them all through
		// getPendingEvents.
		synchronized (lock) {
			this.pendingEvents = Lists.newArrayList(Iterables.concat(getPendingEvents(), r.events));
		}

		// request database recovery
		LfsEventBus.getInstance().post(LfsEvent.databaseRecoveryRequest());

	}

	@Override
	public Collection getPendingEvents() {
		// A fresh empty list is returned when nothing is pending, so this never returns null.
		return (this.pendingEvents != null) ? this.pendingEvents : Lists.newArrayList();
	}

	/**
	 * append json batch
	 */
	void appendBatch(List list) throws Exception {

		// check writer here and recreate if needed
		synchronized(lock) {
			// A writer closed other than by the user is recreated under the lock, so one task
			// rebuilds it while other tasks wait.
			if (!streamWriter.isUserClosed() && streamWriter.isClosed()) {
				// Example with maxRetries 3: counts 0, 1 and 2 recreate the writer; the fourth
				// closed state sees 3 and leaves it closed, so a set pendingError keeps being
				// thrown.
				if (reconnectAttempts.getAndIncrement() < maxRetries) {
					createWriter();
					pendingError = null;
				}
			}
			if (pendingError != null) {
				throw pendingError;
			}
		}

		// append batch
		for(JSONArray batch: (List<JSONArray>)list) {

			// Each list element is one JSON array sent as one append request; the returned future
			// completes when the append finishes.
			ApiFuture future = streamWriter.append(batch);

			// directExecutor runs the callback on whichever thread completes the future, with no
			// extra hand-off.
			ApiFutures.addCallback(future, new AppendCallback(this, batch), MoreExecutors.directExecutor());
			// One phaser party per append; shutdown cannot pass its barrier until that party
			// arrives or deregisters.
			phaser.register();
		}

	}

	private void shutdown() {

		// Leftover events are discarded on shutdown.
		this.pendingEvents = null;

		// the append tasks still queued run first, so their batches are appended too
		shutdownExecutor(executor);

		/**
		 * wait for queued futures to finish processing 
		 */
		phaser.arriveAndAwaitAdvance();

		// The writer is closed only after the phaser barrier, then the client it uses.
		if (streamWriter != null) {
			streamWriter.close();
			streamWriter = null;
			log.trace("stream writer is closed");
		}
		if (writeClient != null) {
			writeClient.close();
			writeClient = null;
		}

		synchronized (lock) {
			if (pendingError != null) {
				log.error("pending error during cleanup: {}", pendingError.getMessage());
			}
		}

		// The scheduler goes last because the gRPC client and writer ran on it.
		shutdownExecutor(scheduler);

		// With the pools nulled, write cannot be used again until start runs.
		executor = null;
		scheduler = null;

	}

	private void shutdownExecutor(ExecutorService pool) {

		log.trace("thread pool is being shut down");

		// Graceful shutdown lets queued tasks finish; after 30 seconds running tasks are
		// interrupted and given 30 more, so this can block for about a minute.
		pool.shutdown();
		try {

			if (!pool.awaitTermination(30, TimeUnit.SECONDS)) {
				pool.shutdownNow();
				if (!pool.awaitTermination(30, TimeUnit.SECONDS)) {
					log.error("thread pool did not terminate, gave up on timeout");
				}
			}

		} catch (InterruptedException ie) {
			// If the waiting thread is interrupted, the pool is forced down at once.
			pool.shutdownNow();
		}

		log.trace("thread pool is down");

	}

	@Override
	public long getEventCount() {
		return this.commits.get();
	}

	/**
	 * get statistics for website
	 */
	@Override
	public float getMetric(Metric metric) {
		switch (metric) {
			case COMMITS:
				return commits.floatValue();

			case DB_THROUGHPUT_ACT:
				return throughput.floatValue();

			case DB_THROUGHPUT_AVG:
				// Average throughput is commits times 1000 divided by writeTime in whole numbers:
				// 5000 commits with writeTime 2000 gives 2500; a writeTime of zero yields 0
				// instead of dividing by zero.
				return (writeTime.get() == 0) ? 0 : (commits.get() * 1000l) / writeTime.get();

			default:
				return 0;
		}

	}

	/**
	 * reset db performance counters
	 */
	@Override
	public void resetStatistics() {
		// Only commits and writeTime are cleared; throughput keeps its last value.
		this.commits.set(0);
		this.writeTime.set(0);
	}

	@Override
	public long getLastEventTime() {
		return lastEventTime;
	}

	@Override
	public synchronized void flush() {
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception leave a method that does not declare it;
		// callers write throw rethrow(e) so the compiler sees the path end.
		throw (T) thrown;
	}

}
