/*
 * Manages the relational event store behind a Hibernate session factory that DatabaseManager
 * supplies. init connects once and restores the last record count from user preferences; if that
 * count is zero and counting is enabled, it counts the rows on a background StartupCounter thread.
 * Inserts, deletes, counting, compression and purging all take the shared DatabaseLock, and those
 * that open a session begin and commit a transaction explicitly, because both session openers
 * switch autocommit off. insertEvents forwards stored events to the event-store perspective, while
 * compact, rebuildIndexes and insertBatch clear or restart it.
 */
package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.conf.PathConfig;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.perspective.Perspective;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.RecentErrors;
import com.braterio.logfaces.server.util.Util;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.CacheMode;
import org.hibernate.FlushMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;

public class DerbyDatabaseHandler implements DatabaseStorage {

	Logger log = LogManager.getLogger(getClass());
	ServerConfig config = ServerConfig.getInstance();

	private DatabaseManager connector = DatabaseManager.getInstance();

	private DatabaseLock lock;
	/**
	 * Cached row count of the event table, saved in user preferences under "count" so it survives
	 * restarts; countEvents(false) returns it directly.
	 */
	long recordCount;
	private String errorMessage;
	/**
	 * Makes init return early once connected and makes shutdown do nothing when already
	 * disconnected; isReadOnly and getProperties also read it.
	 */
	private boolean connected;
	private SessionFactory sessionFactory;

	@Override
	public void init() {

		if (connected) {
			return;
		}

		// Clears any previously stored error message.
		setLocation(null);

		// The connector is initialized with the flag saying whether this server manages the
		// schema.
		connector.initialize(isClosed());

		sessionFactory = connector.getSessionFactory();
		lock = DatabaseLock.getInstance();
		// A stored count of 0 looks the same as a missing one, so either case starts the
		// background count below when counting is enabled.
		recordCount = (Preferences.userNodeForPackage(getClass()).getLong("count", 0));
		connected = true;
		log.info(String.format("connected to the following database:%n%s%n", connector.getDatabaseInfoText()));

		if (recordCount == 0 && config.isCountEnabled()) {

			// do the count in the background not to hold the lock
			new Thread(new StartupCounter(this)).start();
		} else {
			log.info(String.format("database size is: %d, capacity set: %s", recordCount, config.getDbCapacity()));
		}
	}

	@Override
	public void close() {

		log.info("initializing for backup");
		connector.initialize(false);

		lock = DatabaseLock.getInstance();
		sessionFactory = connector.getSessionFactory();

		log.info(String.format("connected to the following database:%n%s%n", connector.getDatabaseInfoText()));
		connected = true;
	}

	@Override
	public void shutdown(boolean emb) {

		if (connected) {
			connector.close();
			if (emb) {
				shutdownDerby();
			}
			connected = false;
			log.info("terminated");
		}
	}

	@Override
	public void flush() {
		log.info("restarting database handler");
		shutdown(false);
		init();
	}

	private void shutdownDerby() {
		if (!isAvailable()) {
			return;
		}

		try {
			// Derby signals a completed system shutdown by throwing an SQLException, so returning
			// normally from this call is logged as a warning.
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
			log.warn("Derby database did not shut down normally");
		} catch (SQLException e) {
			log.info(e.getMessage());
			System.gc();
		}
	}

	@Override
	public void stopMaintenance() {
		log.info("starting database maintenance task");
		try {
			startMaintenance();
		} catch (Throwable t) {
			RecentErrors.getInstance().addError(ErrorType.DB_COMPRESS_FAILED);
		}

		try {
			String path = PathConfig.getMaintenanceScriptPath();
			if (!new File(path).exists()) {
				log.warn(String.format("maintenance file not found at %s, nothing to do", path));
				return;
			}

			connector.runSqlScript(path, true);

		} catch (Throwable t) {
			RecentErrors.getInstance().addError(ErrorType.DB_MAINTENANCE_FAILED);
		}
		log.info("done database maintenance");
	}

	@Override
	public void startMaintenance() {
		// Compression runs only for an embedded database while connected, since isReadOnly returns
		// the connected flag.
		if (!isAvailable() || !isReadOnly()) {
			return;
		}

		StatelessSession session = null;

		try {

			lock.acquire();

			session = openStatelessSession();
			session.beginTransaction();

			log.info("compressing embedded database image");

			// stop the app from writting anything to the table
			PreparedStatement lockStmt = session.connection()
					.prepareStatement("LOCK TABLE " + "lfs_log".toUpperCase() + " IN EXCLUSIVE MODE");
			lockStmt.executeUpdate();
			lockStmt.close();

			CallableStatement stmt = session.connection().prepareCall("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)");

			// The schema argument is the connection user name, upper-cased like the table name to
			// match how Derby stores unquoted identifiers.
			stmt.setString(1, connector.getProperty2("hibernate.connection.username").toUpperCase());
			stmt.setString(2, "lfs_log".toUpperCase());
			stmt.setShort(3, (short) 1);

			stmt.execute();
			stmt.close();
			session.getTransaction().commit();

			log.info("compression complete");

		} catch (Throwable t) {
			log.error("compression failed: ", t);
			// The failure is wrapped in a checked Exception and rethrown undeclared;
			// stopMaintenance catches it and records it.
			throw sneakyThrow(new Exception(t));
		} finally {
			if (session != null) {
				session.close();
			}
			lock.release();
		}
	}

	@Override
	public boolean isAvailable() {
		return connector.isEmbedded();
	}

	@Override
	public boolean isBusy() {
		return false;
	}

	@Override
	public DbDialect getType() {
		return DbDialect.fromDialect(connector.getProperty2("hibernate.dialect"));
	}

	/**
	 * this stateless session AND the used objects should be closed in finally block
	 */
	public StatelessSession openStatelessSession() {
		// Autocommit is off, so every statement needs an explicit transaction. Throws the error if
		// the connection can't be set up.
		try {
			StatelessSession session = sessionFactory.openStatelessSession();
			session.connection().setAutoCommit(false);
			return session;
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw sneakyThrow(e);
		}
	}

	/**
	 * this session should be closed in finally block
	 */
	public Session openSession() {
		try {
			Session session = sessionFactory.openSession();
			// Entities bypass the cache, and flushing happens only on explicit flush calls, as
			// insertEvents and insertBatch make before committing.
			session.setCacheMode(CacheMode.IGNORE);
			session.setFlushMode(FlushMode.MANUAL);
			session.connection().setAutoCommit(false);
			return session;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw sneakyThrow(e);
		}
	}

	/*
	 * count the events and remember the count
	 */
	@Override
	public long countEvents(boolean fetch) {
		try {
			// When fetch is false, the cached count is returned without touching the database.
			if (!fetch) {
				return recordCount;
			}
			StatelessSession session = openStatelessSession();
			Transaction tr = null;
			try {
				lock.acquire();
				log.info("counting database records...");
				Statement statement = session.connection().createStatement();
				// A transaction is needed because autocommit is off; it is committed in finally
				// even when the query fails.
				tr = session.beginTransaction();
				ResultSet result = statement.executeQuery(SqlStatements.countSql("lfs_log"));

				result.next();
				recordCount = result.getLong(1);

				result.close();
				statement.close();

				// The new count is saved so that the next init can skip the startup count.
				Preferences.userNodeForPackage(getClass()).putLong("count", recordCount);

				log.info("there are '{}' records in '{}' table", recordCount, "lfs_log");

			} catch (Exception e) {
				log.error("", e);
				throw e;
			} finally {
				// The nested finally closes the session and releases the lock even if the commit
				// itself throws.
				try {
					if (tr != null) {
						tr.commit();
					}
				} finally {
					session.close();
					lock.release();
				}
			}

			return recordCount;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void compact() {
		try {
			StatelessSession session = openStatelessSession();
			try {
				lock.acquire();

				session.beginTransaction();

				Statement statement = session.connection().createStatement();

				statement.execute(SqlStatements.deleteAllSql("lfs_log"));
				statement.execute(SqlStatements.deleteAllSql("lfs_repo"));

				session.getTransaction().commit();

				Perspective perspective = DatabaseManager2.getInstance().getEventStore();
				perspective.clear(false);

				recordCount = 0;
				Preferences.userNodeForPackage(getClass()).putLong("count", recordCount);

				log.info("database is cleaned");

			} catch (Exception e) {
				log.error("", e);
				throw e;
			} finally {
				session.close();
				lock.release();
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * recreates the schema and clears the event store
	 */
	@Override
	public void rebuildIndexes() {
		try {
			// Runs only when this server manages the schema, which isClosed reports.
			if (!isClosed()) {
				throw new Exception("Database schema is not managed by this server instance.");
			}

			try {
				lock.acquire();
				connector.recreateSchema();
			} catch (Exception e) {
				log.error("", e);
				throw e;
			} finally {
				lock.release();
			}

			Perspective perspective = DatabaseManager2.getInstance().getEventStore();
			perspective.clear(false);

			// Unlike compact, the count is reset only in memory; the value saved in preferences is
			// left unchanged.
			recordCount = 0;

			log.info("schema recreated successfully");
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * @param entries
	 */
	@Override
	public void insertEvents(List entries) {

		Perspective perspective = DatabaseManager2.getInstance().getEventStore();

		ColumnLengthMapper mapper = ColumnLengthMapper.getInstance();
		Session session = null;

		try {
			lock.acquire();
			session = openSession();
			session.beginTransaction();

			for (Iterator it = entries.iterator(); it.hasNext();) {
				LogEvent event = (LogEvent) it.next();

				session.save(EventEntity.fromEvent(mapper.mapLogEvent(event)));
			}

			session.flush();
			session.getTransaction().commit();

		} catch (Exception e) {
			log.error("importData: ", e);
			if (session != null) {
				session.getTransaction().rollback();
			}
			throw e;

		} finally {
			if (session != null) {
				session.clear();
				session.close();
			}
			lock.release();
		}

		for (Iterator it = entries.iterator(); it.hasNext();) {
			LogEvent event = (LogEvent) it.next();
			perspective.dispatch(event);
		}
	}

	/*
	 * deletes the repository entries matching the given ones, if events is true, matching events are deleted too
	 *
	 * @param events
	 */
	@Override
	public int insertBatch(List entries, boolean events) {

		Session session = null;

		Perspective perspective = DatabaseManager2.getInstance().getEventStore();

		try {
			lock.acquire();
			session = openSession();
			session.beginTransaction();

			Iterator it = entries.iterator();

			int evtCount = 0;
			int repoCount = 0;

			// This clause is appended to the LIKE conditions of deleteMatchingSql; both queries
			// are built once and rebound for each entry.
			String byLogger = " AND (loggerName = :logger OR loggerName like :childLoggers)";
			Query evtQuery = session.createQuery(SqlStatements.deleteMatchingSql(EventEntity.class.getSimpleName()) + byLogger);
			Query repoQuery = session
					.createQuery(SqlStatements.deleteMatchingSql(RepositoryEntryVO.class.getSimpleName()) + byLogger);

			for (; it.hasNext();) {

				RepositoryEntryVO vo = (RepositoryEntryVO) it.next();

				String domain = vo.getDomainName();
				String host = vo.getHostName();
				String logger = vo.getLoggerName();
				// Example: logger "com.app" binds :loggerName to "com.app%", :logger to "com.app"
				// and :childLoggers to "com.app.%"; a blank logger binds both patterns to "%".
				String childLoggers = StringUtils.isBlank(logger) ? "%" : logger + ".%";

				host = StringUtils.isBlank(host) ? "%" : host;
				domain = StringUtils.isBlank(domain) ? "%" : domain;
				// A logger name matches itself and its child loggers: "com.app" matches "com.app"
				// and "com.app.db" but not "com.apple".
				logger = StringUtils.isBlank(logger) ? "%" : logger + "%";

				if (events) {
					evtQuery.setString("domainName", domain);
					evtQuery.setString("hostName", host);
					evtQuery.setString("loggerName", logger);
					evtQuery.setString("logger", vo.getLoggerName());
					evtQuery.setString("childLoggers", childLoggers);

					evtCount += evtQuery.executeUpdate();
				}

				repoQuery.setString("domainName", domain);
				repoQuery.setString("hostName", host);
				repoQuery.setString("loggerName", logger);
				repoQuery.setString("logger", vo.getLoggerName());
				repoQuery.setString("childLoggers", childLoggers);

				repoCount += repoQuery.executeUpdate();
			}

			session.flush();
			session.getTransaction().commit();

			// The perspective is restarted only when repository entries were actually removed.
			if (repoCount > 0) {
				perspective.restart();
			}

			log.trace("deleted " + evtCount + " events, " + repoCount + " repos");
			return evtCount;

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			if (session != null) {
				session.getTransaction().rollback();
			}
			throw e;

		} finally {
			if (session != null) {
				session.close();
			}
			lock.release();
		}
	}

	@Override
	public void deleteEvents(Collection collection) {
		// Only logs a warning; no rows are removed.
		log.warn("applying hosts mapping is not implemented with relational databases");
	}

	@Override
	public long sizeOf(boolean precise) {

		// Returns -1 when the database is not embedded; otherwise it sums the file sizes in the
		// database folder, whatever the value of precise.
		if (!isAvailable()) {
			return -1;
		}

		return FileUtils.sizeOfDirectory(new File(PathConfig.getDatabaseFolder()));
	}

	/*
	 * removes records older than the configured capacity age
	 */
	public void purgeOldRecords() {

		if (!isSupported()) {
			return;
		}

		long diff = config.getDbCapacity().getMaxAge();

		long timeStamp = System.currentTimeMillis() - diff;
		log.info("removing records older than: " + Util.formatTimestamp(timeStamp));

		StatelessSession session = null;

		try {
			lock.acquire();
			session = openStatelessSession();
			session.beginTransaction();

			Query sql = session.createQuery(SqlStatements.deleteOldSql());
			sql.setLong("fromTime", timeStamp);
			int c = sql.executeUpdate();

			session.getTransaction().commit();
			log.info("removed [" + c + "] records");

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			lock.release();
			if (session != null) {
				session.close();
			}
		}
	}

	@Override
	public boolean isReadOnly() {
		// Returns the connected flag, which startMaintenance uses as its guard.
		return connected;
	}

	@Override
	public boolean isConnectionLost() {
		return !isAvailable();
	}

	@Override
	public boolean isIndexed() {
		return true;
	}

	@Override
	public boolean isSupported() {
		return config.getDbCapacity().isPurgeEnabled();
	}

	@Override
	public boolean hasData() {
		return false;
	}

	@Override
	public boolean isEmptyStore() {
		return false;
	}

	@Override
	public Map getProperties() {
		if (connected) {
			return connector.getDatabaseInfo();
		}
		return new HashMap();
	}

	@Override
	public String getLocation() {
		// Returns the last message passed to setLocation, which init clears to null.
		return errorMessage;
	}

	@Override
	public void setLocation(String pErrorMessage) {
		if (pErrorMessage != null) {
			log.warn(pErrorMessage);
		}
		errorMessage = pErrorMessage;
	}

	@Override
	public boolean isClosed() {
		// Reports whether this server manages the schema; rebuildIndexes requires it, and init
		// passes it to the connector.
		return config.isSchemaManaged();
	}

	@Override
	public void setReadOnly(boolean b) {
		config.setSchemaManaged(b);
	}

	@Override
	public void importFile(File file, boolean restartRequired) {
		connector.copyConfigTo(file, restartRequired);
	}

	// lets checked exceptions pass through methods that do not declare them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
