/*
 * Builds and owns the Hibernate session factory for the log server. It loads a properties file and
 * two mapping resources into a Configuration, builds the factory, then checks or creates the
 * schema. initialize must run before any method that touches sessionFactory. After setup,
 * collectDatabaseInfo fills databaseInfo and the ColumnLengthMapper column sizes from JDBC
 * metadata. Schema scripts, index rebuilds and table drops run one statement at a time on
 * stateless sessions, each statement in its own transaction, and failures are logged. The
 * configuration, embedded flag and info map are shared state that each initialize rebuilds.
 */
package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.conf.PathConfig;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.features.LicenseFeature;
import com.braterio.logfaces.server.features.LicenseService;
import com.braterio.logfaces.server.util.Password;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.exception.JDBCConnectionException;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

/**
 * hibernate related stuff here
 */
public class DatabaseManager {
	/**
	 * Created lazily on the first getInstance call and reused after that.
	 */
	private static DatabaseManager instance;

	private Logger logger = LogManager.getLogger(getClass().getName());
	
	private SessionFactory sessionFactory;
	
	private Configuration configuration;
	
	/**
	 * True when the configured driver class is Derby's embedded driver. It is set in initialize
	 * and decides the license check, derby.system.home and whether schema management is forced.
	 */
	private boolean embedded;
	
	/**
	 * Label-to-value pairs filled by collectDatabaseInfo and cleared by close. Being a HashMap,
	 * its iteration order in getDatabaseInfoText need not match insertion order.
	 */
	private Map databaseInfo = new HashMap();
	
	/**
	 * a singleton
	 */
	private DatabaseManager() {
	}

	public static DatabaseManager getInstance() {
		if (instance == null) {
			instance = new DatabaseManager();
		}
		return instance;
	}
	
	/**
	 * @param createSchema
	 *            if true creates and populates table if not exists.
	 */
	@SneakyThrows
	public void initialize(boolean createSchema) {
		// Re-initializing closes the previous factory first, and that close also clears
		// databaseInfo.
		if (sessionFactory != null) {
			close();
		}
		loadConfiguration();
		embedded = "org.apache.derby.jdbc.EmbeddedDriver". //$NON-NLS-1$
				equals(configuration.getProperty("hibernate.connection.driver_class")); //$NON-NLS-1$

		// Any non-embedded driver needs the EXTERNAL_DATABASE license feature. The check runs
		// before the factory is built, so a rejected configuration opens no connections.
		// SneakyThrows lets this checked Exception propagate undeclared.
		if (!embedded && !LicenseService.getInstance().isFeatureEnabled(LicenseFeature.EXTERNAL_DATABASE)) {
			throw new Exception(
					"External database can not be used with this license type. Consider upgrading or using embedded database."); //$NON-NLS-1$
		}
		if (embedded) {
			// Derby resolves its database directory against derby.system.home, so the property
			// must be set before buildSessionFactory opens connections.
			System.setProperty("derby.system.home", PathConfig.getDatabaseHome()); //$NON-NLS-1$
		}

		sessionFactory = configuration.buildSessionFactory();
		sessionFactory.getStatistics().setStatisticsEnabled(false);
		logger.info("database session factory constructed"); //$NON-NLS-1$

		// An embedded database always manages its own schema: a false createSchema is overridden,
		// and ServerConfig is updated to record that.
		if (embedded && !createSchema) {
			// override schemaManagement setting
			createSchema = true;
			ServerConfig.getInstance().setSchemaManaged(createSchema);
		}

		// setupSchema(true) runs the DDL only when the existing tables cannot be queried. Both
		// branches end in collectDatabaseInfo.
		if (createSchema) {
			setupSchema(true);
		} else {
			collectDatabaseInfo();
		}
	}
	
	/**
	 * closes session factory
	 */
	public void close() {
		databaseInfo.clear();
		if (sessionFactory != null) {
			sessionFactory.close();
		}
		logger.info("terminated"); //$NON-NLS-1$
	}
	
	@SneakyThrows
	private void loadConfiguration() {
		// A system property can replace the default configuration path; a missing file stops
		// initialization with FileNotFoundException.
		File file = new File(System.getProperty("com.braterio.logfaces.config.hibernate", PathConfig.getHibernateConfigPath())); //$NON-NLS-1$
		if (!file.exists()) {
			throw new FileNotFoundException(String.format(
					"hierbanate configuration '%s' is not found", file.getPath())); //$NON-NLS-1$
		}

		// must obfuscate password inside hibernate properties file
		PropertiesConfiguration configuration = new PropertiesConfiguration();
		try (FileReader reader = new FileReader(file)) {
			configuration.read(reader);
		}
		String value = configuration.getString("hibernate.connection.password"); //$NON-NLS-1$
		// A non-blank password not yet in the form Password recognizes is replaced on disk, so
		// later starts find it already converted. Blank values are left as they are.
		if (!StringUtils.isBlank(value) && !Password.isObfuscated(value)) {
			configuration.setProperty("hibernate.connection.password", Password.obfuscate(value)); //$NON-NLS-1$
			configuration.write(new FileWriter(file));
			logger.info("hibernate password obfuscated"); //$NON-NLS-1$
		}

		// The file is read a second time, after any rewrite, so props holds the password exactly
		// as it is now stored.
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			props.load(in);
		}

		// deobfuscate password just for hibernate
		if (props.containsKey("hibernate.connection.password")) { //$NON-NLS-1$
			String passwd = props.get("hibernate.connection.password").toString(); //$NON-NLS-1$
			// The password is converted back only in the in-memory props given to Hibernate. As a
			// result, getConfigProperty returns the converted value for this key, not the stored
			// one.
			if (Password.isObfuscated(passwd)) {
				props.put("hibernate.connection.password", Password.deobfuscate(passwd)); //$NON-NLS-1$
			}
		}

		this.configuration = new Configuration();
		// Mappings are added in the order getMappingResources returns them, event first and
		// repository second, before the properties are applied.
		for (Iterator i = getMappingResources().iterator(); i.hasNext();) {
			this.configuration.addInputStream(((Resource) i.next()).getInputStream());
		}
		this.configuration.setProperties(props);
	}
	
	@SneakyThrows
	private List getMappingResources() {
		List result = new ArrayList();
		DefaultResourceLoader loader = new DefaultResourceLoader();
		final String EVENT_RES = "classpath:/com/braterio/logfaces/server/database/Event.hbm.xml"; //$NON-NLS-1$

		// Each mapping location can be redirected by a system property. The event mapping is
		// checked first, and a missing one throws before the repository mapping is examined. On a
		// normal return the list holds exactly two resources.
		String e = System.getProperty("com.braterio.logfaces.resources.eventMapping", EVENT_RES); //$NON-NLS-1$
		Resource resource = loader.getResource(e);
		if (resource != null && resource.exists()) {
			result.add(loader.getResource(e));
			logger.info(String.format("using hibernate mapping %s", e)); //$NON-NLS-1$

			final String REPOSITORY_RES = "classpath:/com/braterio/logfaces/server/database/Repository.hbm.xml"; //$NON-NLS-1$
			e = System.getProperty("com.braterio.logfaces.resources.repoMapping", REPOSITORY_RES); //$NON-NLS-1$
			resource = loader.getResource(e);
			if (resource != null && resource.exists()) {
				result.add(loader.getResource(e));
				logger.info(String.format("using hibernate mapping %s", e)); //$NON-NLS-1$
			} else {
				throw new Exception(
						String.format("resource '%s' doesn't exist, unable to setup hibernate mapping", e)); //$NON-NLS-1$
			}

		} else {
			throw new Exception(
					String.format("resource '%s' doesn't exist, unable to setup hibernate mapping", e)); //$NON-NLS-1$
		}
		return result;
	}
	
	/**
	 * Probes the schema by querying at most one row of each mapped entity. Any failure other than
	 * a lost connection is taken to mean the schema must be created. Connection errors are
	 * rethrown so that an unreachable database is not mistaken for an empty one. It relies on
	 * getCurrentSession, so a current-session context must be configured.
	 */
	private boolean schemaNeedsCreation() {
		Session session = sessionFactory.getCurrentSession();
		Transaction transaction = null;
		
		try {
			logger.info("checking database schema"); //$NON-NLS-1$
			transaction = session.beginTransaction();
			
			Criteria c = session.createCriteria(EventEntity.class);
			c.setMaxResults(1);
			c.list();
			
			Criteria r = session.createCriteria(RepositoryEntryVO.class);
			r.setMaxResults(1);
			r.list();
			
			logger.info("using existing database schema"); //$NON-NLS-1$
			return false;

		} catch (JDBCConnectionException e) {
            logger.error(e.getMessage());
            throw e;

        } catch (Exception e) {
            logger.info("database schema needs to be created"); //$NON-NLS-1$
            return true;

        } finally {
			// The transaction is committed on every path where it was begun, including after a
			// failed probe, so the next probe or collectDatabaseInfo starts fresh.
			if (transaction != null) {
				transaction.commit();
			}
		}
	}
	
	/**
	 * drops current schema and creates a new one.
	 */
	public void recreateSchema() {
		// setupSchema(false) skips the existence probe, so the DDL always runs after the drop.
		dropSchema();
		setupSchema(false);
	}
	
	/**
	 * setup database schema and collects database info
	 * 
	 * @param checkExisting
	 *            if true the schema is created only when the existing one can't be used
	 */
	@SneakyThrows
	public void setupSchema(boolean checkExisting) {
		// When the existing schema is usable, only the metadata is refreshed and no DDL is run.
		if (checkExisting && !schemaNeedsCreation()) {
			collectDatabaseInfo();
			return;
		}
		
		// run ddl script
		String f = System.getProperty("com.braterio.logfaces.config.schema", PathConfig.getSchemaPath()); //$NON-NLS-1$
		// haltOnFailure is false, so individual DDL errors (for example, an object that already
		// exists) are only logged. Whether setup succeeded is decided by the probe that follows.
		runSqlScript(f, false);
		
		// The schema is probed again; any failure, including a connection exception, is wrapped in
		// a new Exception.
		try {
			if (schemaNeedsCreation()) {
				throw new Exception("created schema can't be used"); //$NON-NLS-1$
			}
		} catch (Throwable e) {
			throw new Exception(e);
		}
		collectDatabaseInfo();
		logger.info("schema is created and ready to use"); //$NON-NLS-1$
	}
	
	/**
	 * executes sql statements found in the given file.
	 * 
	 * @param path
	 *            name of the file with statements
	 * @param haltOnFailure
	 *            throws exception if failed
	 */
	@SneakyThrows
	public void runSqlScript(String path, boolean haltOnFailure) {
		// An empty statement list returns before any session is opened.
		List commands = QueryUtils.readLines(path);
		logger.info(String.format("executing %d statements from %s",	commands.size(), path)); //$NON-NLS-1$
		if (commands.isEmpty()) {
			return;
		}
		// Collects failures across all statements: execution continues after an error and throws
		// only at the end, and only when haltOnFailure is set. Example: with three statements
		// where the second fails, the first and third still run, success ends false, and the call
		// throws only if halting was requested.
		boolean success = true;

		StatelessSession session = sessionFactory.openStatelessSession();
		Statement statement = null;
		Transaction tx = null;
		// iterate and execute statements
		for (Iterator i = commands.iterator(); i.hasNext();) {
			String command = (String) i.next();
			try {
				logger.info(command);
				// Each statement gets a new Statement and transaction, closed and committed in the
				// finally block, so one failed statement does not block the ones after it.
				statement = session.connection().createStatement();
				tx = session.beginTransaction();
				statement.execute(command);
			} catch (Throwable e) {
				success = false;
				logger.error(e.getMessage());
			} finally {
				try {
					statement.close();
				} catch (Exception e) {
					success = false;
					logger.error(e.getMessage());
				}
				try {
					tx.commit();
				} catch (Exception e) {
					success = false;
					logger.error(e.getMessage());
				}
			}
		}
		session.close();
		
		if (!success && haltOnFailure) {
			throw new Exception("there were errors executing the batch file, see log for more details"); //$NON-NLS-1$
		}
	}
	
	/**
	 * deletes db objects (e.g. tables), for selected database driver.
	 */
	public void dropSchema() {
		// Reads only the PathConfig drop-script path, with no system property override. If that
		// file exists it takes precedence, and any failed statement in it throws.
		String fromFile = PathConfig.getDropSchemaPath(); 
		
		File file = new File(fromFile);
		if (file.exists()) {
			runSqlScript(fromFile, true);
			return;
		}

		// else drop the tables directly
		StatelessSession session = sessionFactory.openStatelessSession();
		Statement statement = null;
		// drop tables, it is ok if there are errors.
		logger.info("dropping tables"); //$NON-NLS-1$
		try {
			statement = session.connection().createStatement();
			session.beginTransaction();
			statement.execute("drop table lfs_log"); //$NON-NLS-1$
			statement.close();
		} catch (Throwable e) {
			// nop, expected
			logger.warn(e.getMessage());
		} finally {
			closeQuietly(statement);
			session.getTransaction().commit();
		}

		try {
			statement = session.connection().createStatement();
			session.beginTransaction();
			statement.execute("drop table lfs_repo"); //$NON-NLS-1$
			statement.close();
		} catch (Throwable e) {
			// nop, expected
			logger.warn(e.getMessage());
		} finally {
			closeQuietly(statement);
			session.getTransaction().commit();
		}
		session.close();
		logger.info("database is dropped"); //$NON-NLS-1$
	}

	private void closeQuietly(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				logger.warn(e.getMessage());
			}
		}
	}
	
	@SneakyThrows
	public void rebuildIndexes() {
		// Index definitions come from the schema script. Each index is dropped on lfs_log and then
		// re-created from its original line. Because the map is a TreeMap, both passes run in
		// index-name order.
		Map createStatements = null;
		try {
			// gets create statements of all indexes
			createStatements = getIndexStatements();
			if (createStatements.isEmpty()) {
				return; // nothing to do
			}
		} catch (Throwable e) {
			logger.error(e.getMessage());
			throw new Exception(e);
		}

		Statement statement = null;
		Transaction tx = null;
		StatelessSession session = sessionFactory.openStatelessSession();

		// iterate and drop all found indexes
		for (Iterator i = createStatements.keySet().iterator(); i.hasNext();) {
			String indexName = (String) i.next();
				// note: not checking for errors, it is ok if there are any
				try {
					logger.info("dropping index " + indexName); //$NON-NLS-1$
					statement = session.connection().createStatement();
					tx = session.beginTransaction();
					statement.execute(SqlStatements.dropIndexStatement(indexName, "lfs_log")); //$NON-NLS-1$
				}
				catch (Throwable e) {
					logger.warn(e.getMessage());
				}
				finally {
					if (statement != null) {
						statement.close();
					}
					if (tx != null) {
						tx.commit();
					}
				}
		}

		// rebuilt indexes
		for (Iterator i = createStatements.values().iterator(); i.hasNext();) {
			String sql = (String) i.next();
				try {
					logger.info(sql);
					statement = session.connection().createStatement();
					tx = session.beginTransaction();
					statement.execute(sql);
				}
				catch (Throwable e) {
					logger.error(e.getMessage());
				}
				finally {
					if (statement != null) {
						statement.close();
					}
					if (tx != null) {
						tx.commit();
					}
				}
		}
		if (session != null) {
			session.close();
		}
	}
	
	private Map getIndexStatements() {
		List create = QueryUtils.readLines(System.getProperty("com.braterio.logfaces.config.schema", PathConfig.getSchemaPath())); //$NON-NLS-1$
		// A line counts as an index definition when it splits on spaces into more than three
		// tokens and the first two are create and index. The third token becomes the key. Example:
		// "create index idx_a on lfs_log (x)" is stored under idx_a. StringUtils.split treats
		// repeated spaces as one, tabs are not separators, and a repeated index name keeps the
		// later line.
		Map indexes = new TreeMap();
		for (Iterator i = create.iterator(); i.hasNext();) {
			String line = (String) i.next();
			String[] parts = StringUtils.split(line, " "); //$NON-NLS-1$
			if (parts.length > 3 &&
						parts[0].trim().equalsIgnoreCase("create") && //$NON-NLS-1$
						parts[1].trim().equalsIgnoreCase("index")) { //$NON-NLS-1$
				indexes.put(parts[2], line);
			}
		}
		return indexes;
	}
	
	/**
	 * Copies the schema file and rewrites the Hibernate properties into the target directory under
	 * the same file name. The password is blanked unless copyPassword is set; otherwise it is
	 * copied in its stored form. Errors are logged, never thrown.
	 */
	public void copyConfigTo(File path, boolean copyPassword) {
		try {
			// just copy schema file
			FileUtils.copyFileToDirectory(new File(System.getProperty("com.braterio.logfaces.config.schema", PathConfig.getSchemaPath())), path); //$NON-NLS-1$
			// and hibernate property file, optionally clearing the password
			File file = new File(System.getProperty("com.braterio.logfaces.config.hibernate", PathConfig.getHibernateConfigPath())); //$NON-NLS-1$
			PropertiesConfiguration configuration = new PropertiesConfiguration();
			try (FileReader reader = new FileReader(file)) {
				configuration.read(reader);
			}

			if (!copyPassword) {
				configuration.setProperty("hibernate.connection.password", ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
			File newFile = new File(String.format("%s%s%s",  //$NON-NLS-1$
					path.getCanonicalPath(), File.separator, file.getName()));
			try (FileWriter writer = new FileWriter(newFile)) {
				configuration.write(writer);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * loads column names and sizes for table and stores in a cache
	 * 
	 * @param meta
	 * @param table
	 * @return true if columns found
	 */
	@SneakyThrows
	private boolean loadColumnSizes(DatabaseMetaData meta, String table, boolean oracle) {
		// For Oracle the schema pattern is the connection user; otherwise it is null, so columns
		// are not filtered by schema. Returns true if at least one column row came back, which
		// lets the caller retry with a different case. Table and column keys are lowercased before
		// being stored in the mapper.
		boolean result = false;
		ColumnLengthMapper mapper = ColumnLengthMapper.getInstance();
		String schemaPattern = getSchemaName(meta);
		ResultSet rs;

		logger.info(String.format("getting columns info for '%s', '%s'", schemaPattern, table)); //$NON-NLS-1$
		rs = meta.getColumns(null, schemaPattern, table, null);
		while (rs.next()) {
			result = true;
			String name = rs.getString("COLUMN_NAME"); //$NON-NLS-1$
			int size = rs.getInt("COLUMN_SIZE"); //$NON-NLS-1$
			int type = rs.getInt("DATA_TYPE"); //$NON-NLS-1$
			if (oracle) {
				size = adjustColumnSize(type, size);
			}
			mapper.putIndex(table.toLowerCase(), name.toLowerCase(), size);
			logger.trace(name + " size " + size); //$NON-NLS-1$
		}
		rs.close();
		return result;
	}
	
	/*
	 * for oracle workaround
	 */
	private int adjustColumnSize(int type, int size) {
		// -1 is the value of Types.LONGVARCHAR. For Oracle, CLOB and LONGVARCHAR columns get the
		// size 4 * 1000 * 128 = 512000 in place of the reported one.
		final int LONGVARCHAR = -1;
		final int ORACLE_WORKAROUND = 4 * 1000 * 128;

		if (type == Types.CLOB || type == LONGVARCHAR) {
			return ORACLE_WORKAROUND;
		}
		return size;
	}
	
	/**
	 * Returns the trimmed user name when the product name contains "oracle", and null otherwise. A
	 * metadata failure is logged and also yields null.
	 */
	private String getSchemaName(DatabaseMetaData meta) {
		try {
			// this is all we need = oracle
			String schema = meta.getDatabaseProductName();
			if (schema != null && schema.toLowerCase().contains("oracle")) { //$NON-NLS-1$
				schema = meta.getUserName();
				return schema != null ? schema.trim() : schema;
			}
		} catch (SQLException e) {
			logger.warn("getSchemaPattern failed", e); //$NON-NLS-1$
		}
		return null;
	}
	
	/**
	 * collects database product version and driver version and puts to local map.
	 */
	@SneakyThrows
	public void collectDatabaseInfo() {
		// Uses the current session and commits at the end. The product name sets the oracle flag,
		// which controls how column sizes are read.
		Session session = sessionFactory.getCurrentSession();
		session.beginTransaction();
		DatabaseMetaData meta = session.connection().getMetaData();

		boolean oracle = false;
		String s = meta.getDatabaseProductName();
		if (s != null) {
			oracle = s.toLowerCase().contains("oracle"); //$NON-NLS-1$
		}

		databaseInfo.put("Database product", s); //$NON-NLS-1$
		databaseInfo.put("Database version", meta.getDatabaseProductVersion()); //$NON-NLS-1$
		databaseInfo.put("Database driver", String.format("%s, %s", meta.getDriverName(), meta.getDriverVersion())); //$NON-NLS-1$ //$NON-NLS-2$

		// lower- and upper-case and oracle variations
		if (!loadColumnSizes(meta, "lfs_log".toUpperCase(), oracle) && //$NON-NLS-1$
				!loadColumnSizes(meta, "lfs_log".toLowerCase(), oracle)) { //$NON-NLS-1$
			throw new Exception("unable to get size constrains from database metadata"); //$NON-NLS-1$
		}
		
		if (!loadColumnSizes(meta, "lfs_repo".toUpperCase(), false) && //$NON-NLS-1$
				!loadColumnSizes(meta, "lfs_repo".toLowerCase(), oracle)) { //$NON-NLS-1$
			throw new Exception("unable to get size constrains from database metadata"); //$NON-NLS-1$
		}

		session.getTransaction().commit();
	}
	
	/**
	 * @return the sessionFactory
	 */
	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}
	
	public String getDatabaseInfoText() {
		// Each entry starts with a line break and its key is left-aligned in 25 characters. For
		// example, "Database version" is padded with 9 spaces before " : ". The text ends with the
		// platform line separator.
		StringBuffer buffer = new StringBuffer();
		for (Iterator i = databaseInfo.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			buffer.append(String.format("%n%1$-25s : %2$s", key, databaseInfo.get(key))); //$NON-NLS-1$
		}
		buffer.append(System.getProperty("line.separator")); //$NON-NLS-1$
		return buffer.toString();
	}
	
	public String getConfigProperty(String name) {
		// Returns an empty string before any configuration is loaded, and null for a key that is
		// absent.
		if (configuration == null) {
			return ""; //$NON-NLS-1$
		}
		return configuration.getProperties().getProperty(name);
	}
	
	public boolean isEmbedded() {
		return embedded;
	}
	
	public Map getDatabaseInfo() {
		return databaseInfo;
	}

}
