/*
 * Collects routed log events in a buffer and hands them to a BigQuery DatabaseWriter once the
 * buffer reaches the configured commit size. An overflow queue takes events during recovery. start
 * needs a connected database; it then creates the writer and starts the overflow queue with this
 * perspective as its target. startRecovery points overflow at a null target, moves the writer's
 * pending events there and sends all new events there too. finishRecovery then stops, completes an
 * unfinished start, or creates a fresh writer and points overflow back here. Metrics combine
 * writer and overflow statistics.
 */
package com.braterio.logfaces.server.perspective;

import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.core.DatabaseStats;
import com.braterio.logfaces.server.core.DatabaseWriter;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LfsEventType;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.Metric;
import com.braterio.logfaces.server.core.RetentionPolicy;
import com.braterio.logfaces.server.database.BigQueryDatabase;
import com.braterio.logfaces.server.database.DatabaseBound;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.ingest2.EventRouter;
import com.braterio.logfaces.server.util.EventBus;

import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatabasePerspective extends AbstractPerspective implements DatabaseStats, DatabaseBound {
	private Logger logger = LogManager.getLogger(getClass());
	/**
	 * running is true only after a completed start. recovering sends handleEvent output to
	 * overflow and makes flush do nothing.
	 */
	private boolean running, recovering;
	private int bufferSize;
	/**
	 * Guarded by this object's lock in handleEvent and flush.
	 */
	private List buffer = Lists.newArrayList();
	private DatabaseWriter writer;
	private ConfigManager config = ConfigManager.getInstance();
	private EventBus eventBus;

	public DatabasePerspective() {
		super("dbq");
		router = EventRouter.getInstance();
		eventBus = EventBus.getInstance();
		setFilter(config.getCommitCriteria());
		overflow = new OverflowQueue("db-overflow", this);
	}

	@Override
	public void start() {
		if (running) return;

		eventBus.register(this);
		resetBufferSize();

		// start returns here after registering on the bus, with running still false.
		// finishRecovery later calls start again.
		if (!DatabaseManager.getInstance().getDatabase().isConnected()) {
			logger.warn("database is down, can't initialize");
			return;
		}

		createWriter();
		// For example, a commit buffer of 100 gives a batch size of 300.
		setBatchSize(bufferSize * 3);
		super.start();

		// This calls super.resume() directly, so the filter-rule check in resume() is skipped
		// here. With no retention (NONE), the perspective stays paused.
		if (!config.getDbCapacity().isDisabled()) {
			super.resume();
		}

		try {
			overflow.start();
		} catch (Exception e) {
			logger.error("failed to start overflow", e);
		}

		overflow.setTarget(this);
		running = true;

		logger.info("database perspective is " + (paused ? "paused" : "active") + ", buffer: " + bufferSize);
	}

	@Override
	public void stop() {
		if (!running) return;

		// running is cleared first, so any flush during shutdown returns without writing.
		running = false;
		recovering = false;
		writer.stop();
		eventBus.unregister(this);
		super.stop();
		overflow.stop();
		buffer.clear();

		logger.info("database perspective terminated");
	}

	@Override
	public void restart() {
		stop();
		start();
	}

	@Override
	public void resume() {
		if (config.getDbCapacity().isDisabled()) return;
		if (!hasFilterRules()) return;

		super.resume();
	}

	@Override
	public void startRecovery() {

		try {
			overflow.start();
			// A null target lets overflow hold events instead of handing them back here.
			// finishRecovery sets the target back to this.
			overflow.setTarget(null);
			recovering = true;

			if (writer == null) {
				logger.info("recovery started, rederecting data to overflow");
				return;
			} else {
				// Pending events are copied before the writer stops and are then requeued into
				// overflow.
				Collection pending = Lists.newArrayList(writer.getPendingEvents());

				logger.info("recovery started, rederecting data to overflow, losses: {} events", pending.size());
				writer.stop();

				for (LogEvent e : (Collection<LogEvent>) pending) overflow.enqueue(e);
			}

		} catch (Exception e) {
			logger.error("failed to start overflow", e);
		}

		// Routed events keep arriving, and handleEvent sends them to overflow while recovering is
		// set.
		super.resume();
	}

	@Override
	public void finishRecovery(boolean success) {
		recovering = false;

		if (!success) {
			logger.info("recovery failed, terminating database perspective");
			stop();
			return;
		}

		logger.info("recovery successful, resuming normal workflow");

		// Not running means start never finished. Pausing first lets start decide from the
		// capacity setting whether to resume.
		if (!running) {
			try {
				super.pause();
				start();
			} catch (Exception e) {
				logger.fatal(e.getMessage(), e);
			}

			return;
		}

		try {
			// createWriter stops any existing writer before building the new one.
			createWriter();
		} catch (Exception e) {
			logger.error("failed to create stream writer, recovery failed due to error:", e);
			stop();
			return;
		}

		resetBufferSize();
		overflow.setTarget(this);
	}

	@Subscribe
	public void onEvent(LfsEvent e) {
		if (e.is(LfsEventType.ADMIN_DB_GEN)) {
			if (writer != null) writer.setConfig(null);
			// Only bufferSize is reloaded here; the batch size set in start is not recomputed.
			bufferSize = config.getDbCommitBuffer();

			// A NONE policy pauses. Otherwise resume() still refuses when there are no filter
			// rules.
			if (config.getDbCapacity().equals(RetentionPolicy.NONE)) {
				pause();
			} else {
				resume();
			}
		}

	}

	public synchronized void onReady() {
	}

	private void resetBufferSize() {
		bufferSize = config.getDbCommitBuffer();
		resetStatistics();
	}

	private void createWriter() {
		if (writer != null) writer.stop();
		writer = ((BigQueryDatabase) DatabaseManager.getInstance().getDatabase()).createWriter();
		writer.start();
	}

	@Override
	public boolean isActive() {
		return !paused;
	}

	@Override
	public boolean isRunning() {
		return running;
	}


	@Override
	public void enqueue(LogEvent e) {
		// When the buffer is below 20, events logged under this class's own logger name are
		// dropped. Exceptions from super.enqueue are swallowed.
		if (bufferSize < 20 && logger.getName().equals(e.getLoggerName())) return;

		try {
			super.enqueue(e);
		} catch (Exception ex) {}
	}

	@Override
	public void handleEvent(LogEvent event) {

		synchronized (this) {
			if (recovering) {
				overflow.enqueue(event);
				return;
			}

			buffer.add(event);
			// For example, with bufferSize 100 the 100th buffered event triggers the flush.
			if (buffer.size() < bufferSize) return;
		}

		flush();
	}

	@Override
	public synchronized void flush() {
		if (buffer.isEmpty() || !running || recovering) return;

		try {
			writer.write(buffer);
			// The buffer is cleared only after a successful write. After a failure the events stay
			// and are written again with the next flush.
			buffer.clear();
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	@Override
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}


	@Override
	public float getMetric(Metric metric) {

		switch (metric) {
			case OVERFLOW_HIT:
			case OVERFLOW_COUNT:
				return overflow != null ? ((DatabaseStats) overflow).getMetric(metric) : 0;
			case OVERLOAD:
				float commits = writer != null ? ((DatabaseStats) writer).getMetric(Metric.COMMITS) : 0;

				if (commits != 0) {
					// Overload is overflowed events as a percentage of commits. For example, 5
					// overflowed events over 200 commits gives 2.5. With zero commits the result
					// is 0.
					return 100 * ((DatabaseStats) overflow).getMetric(Metric.OVERFLOW_COUNT) / commits;
				}

				break;
			case COMMITS:
			case DB_THROUGHPUT_ACT:
			case DB_THROUGHPUT_AVG:
				return writer != null ? ((DatabaseStats) writer).getMetric(metric) : 0;
		}

		return 0;
	}

	@Override
	public void resetStatistics() {
		if (writer != null) ((DatabaseStats) writer).resetStatistics();
		if (overflow != null) ((DatabaseStats) overflow).resetStatistics();
	}


}
