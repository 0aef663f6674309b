/*
 * Manages the Hibernate-backed database that stores log events and repository entries, as a single
 * shared instance. initialize must run first: it loads the Hibernate properties file and the two
 * mapping resources, then builds the session factory, which every later method uses. It then
 * either creates the schema from an SQL script or reads the existing database's metadata. That
 * metadata fills the info map shown by describe and registers each column's size with
 * ColumnSizeRegistry. Other methods drop tables, drop and recreate indexes from the same script,
 * and copy the configuration elsewhere.
 */
package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.license.Feature;
import com.braterio.logfaces.server.license.LicenseManager;
import com.braterio.logfaces.server.util.Password;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.query.Query;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

public class DatabaseSchemaHandler
{
	/**
	 * Created on first getInstance call and shared from then on.
	 */
	private static DatabaseSchemaHandler instance;
	private Logger logger = LogManager.getLogger(getClass().getName());
	private SessionFactory sessionFactory;
	private Configuration configuration;
	private boolean embedded;
	/**
	 * Holds "Database product", "Database version" and "Database driver" after
	 * collectDatabaseInfo; close empties it.
	 */
	private Map info = new HashMap();

	private DatabaseSchemaHandler()
	{
	}

	public static DatabaseSchemaHandler getInstance()
	{
		if (instance == null)
			instance = new DatabaseSchemaHandler();
		return instance;
	}

	/**
	 * Passing true always runs the schema script, but createSchema(true) still skips it when both
	 * tables already answer the probe.
	 */
	public void initialize(boolean recreateSchema)
	{
		try
		{
			// Calling initialize again closes the previous factory before building a new one from
			// a fresh read of the file.
			if (sessionFactory != null)
			{
				close();
			}
			loadConfiguration();
			// Only the Derby embedded driver class counts as embedded; any other driver is treated
			// as an external database and needs the license feature.
			embedded = "org.apache.derby.jdbc.EmbeddedDriver".equals(configuration.getProperty("hibernate.connection.driver_class"));
			if (!embedded && !LicenseManager.getInstance().supportsFeature(Feature.EXTERNAL_DATABASE))
				throw new Exception("External database can not be used with this license type. Consider upgrading or using embedded database.");
			// Derby reads derby.system.home when it starts, so this must be set before the factory
			// is built, which puts its databases under the db directory.
			if (embedded)
				System.setProperty("derby.system.home", EnvironmentPaths.getDbDir());
			sessionFactory = configuration.buildSessionFactory();
			sessionFactory.getStatistics().setStatisticsEnabled(false);
			logger.info("database session factory constructed");
			// An embedded database always goes through the schema check, and that choice is
			// written back to ConfigManager.
			if (embedded && !recreateSchema)
			{
				recreateSchema = true;
				ConfigManager.getInstance().setDbSchemaManaged(recreateSchema);
			}
			if (recreateSchema)
				createSchema(true);
			else
				collectDatabaseInfo();
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	public void close()
	{
		try
		{
			info.clear();
			if (sessionFactory != null)
				sessionFactory.close();
			logger.info("schema handler terminated");
		}
		catch (Throwable e)
		{
			logger.error(e.getMessage(), e);
		}
	}

	private void loadConfiguration()
	{
		try
		{
			File f = new File(System.getProperty("com.braterio.logfaces.config.hibernate", EnvironmentPaths.getHibernateFile()));
			if (!f.exists())
				throw new FileNotFoundException(String.format("hierbanate configuration '%s' is not found", f.getPath()));
			PropertiesConfiguration config = new PropertiesConfiguration();
			try (FileReader reader = new FileReader(f))
			{
				config.read(reader);
			}
			String pwd = config.getString("hibernate.connection.password");
			if (!(StringUtils.isBlank(pwd) || Password.isObfuscated(pwd)))
			{
				pwd = Password.obfuscate(pwd);
				config.setProperty("hibernate.connection.password", pwd);
				try (FileWriter writer = new FileWriter(f))
				{
					config.write(writer);
				}
				logger.info("hibernate password obfuscated");
			}
			Properties props = new Properties();
			try (FileInputStream fin = new FileInputStream(f))
			{
				props.load(fin);
			}
			if (props.containsKey("hibernate.connection.password"))
			{
				String p = props.get("hibernate.connection.password").toString();
				if (Password.isObfuscated(p))
					props.put("hibernate.connection.password", Password.deobfuscate(p));
			}
			configuration = new Configuration();
			// Each mapping is added as an input stream before the properties are set.
			for (Resource r : (List<Resource>) loadMappings())
			{
			    configuration.addInputStream(r.getInputStream());
			}

			configuration.setProperties(props);
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}



	/**
	 * Each mapping location can be overridden by a system property and otherwise defaults to a
	 * classpath resource. A location that does not resolve to an existing resource fails
	 * initialization instead of being skipped.
	 */
	private List loadMappings()
	{
		try
		{
			List list = new ArrayList();
			DefaultResourceLoader loader = new DefaultResourceLoader();			
			String r = System.getProperty("com.braterio.logfaces.resources.eventMapping",
					"classpath:/com/braterio/logfaces/server/database/Event.hbm.xml");
			Resource res = loader.getResource(r);
			if (res == null || !res.exists())
				throw new Exception(String.format("resource '%s' doesn't exist, unable to setup hibernate mapping", r));
			list.add(loader.getResource(r));

			logger.info(String.format("using hibernate mapping %s", r));

			r = System.getProperty("com.braterio.logfaces.resources.repoMapping",
					"classpath:/com/braterio/logfaces/server/database/Repository.hbm.xml");
			res = loader.getResource(r);
			if (res == null || !res.exists())
				throw new Exception(String.format("resource '%s' doesn't exist, unable to setup hibernate mapping", r));
			list.add(loader.getResource(r));
			logger.info(String.format("using hibernate mapping %s", r));
			return list;
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	// returns true when the tables are missing and the schema has to be created
	private boolean schemaExists()
	{
		try
		{
			logger.info("checking database schema");
			// try to probe tables using native queries
			probeTable("lfs_log");
			probeTable("lfs_repo");
			logger.info("using existing database schema");
			return false;
		}
		catch (Exception e)
		{
			logger.info("database schema needs to be created");
			return true;
		}
	}

	public void probeTable(final String table) {
		Session session = sessionFactory.getCurrentSession();
		org.hibernate.Transaction tx = null;

		try {
			tx = session.beginTransaction();
			// WHERE 1=0 returns no rows, so the query only fails when the table cannot be read.
			Query query = session.createNativeQuery("SELECT 1 FROM " + table + " WHERE 1=0", Object.class);
			query.list(); // Execute the query to check if the table exists
		} catch (Exception e) {
			throw e; // rethrow the exception to signal an issue with the database or table
		} finally {
			// Commits even when the query failed, so the current-session transaction ends before
			// the exception propagates.
			if (tx != null && tx.isActive())
				tx.commit();
		}
	}

	/**
	 * Drops the tables and runs the schema script without probing first.
	 */
	public void restart()
	{
		dropTables();
		createSchema(false);
	}

	public void createSchema(boolean checkExists)
	{
		try
		{
			// With checkExists set and both tables present, only the metadata is read and the
			// script is not run.
			if (checkExists)
				if (!schemaExists())
				{
					collectDatabaseInfo();
					return;
				}
			String sql = System.getProperty("com.braterio.logfaces.config.schema", EnvironmentPaths.getLfsSqlFile());
			// Individual statement errors are only logged here; the probe that follows decides
			// whether the script worked.
			executeScript(sql, false);
			try
			{
				// If a table is still missing after the script, initialization fails instead of
				// continuing with an unusable schema.
				if (schemaExists())
					throw new Exception("created schema can't be used");
			}
			catch (Throwable e)
			{
				throw new Exception(e);
			}
			collectDatabaseInfo();
			logger.info("schema is created and ready to use");
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * Runs each statement from the file in its own transaction on a stateless session, so one
	 * failure does not stop the rest. When throwErrors is set, a single exception is raised after
	 * the whole file has run. An empty file returns before any session is opened.
	 */
	public void executeScript(String file, boolean throwErrors)
	{
		try
		{
			boolean success = true;
			List sqlList = QueryUtils.readLines(file);
			logger.info(String.format("executing %d statements from %s", sqlList.size(), file));
			if (sqlList.isEmpty())
				return;
			StatelessSession session = sessionFactory.openStatelessSession();
			org.hibernate.Transaction tx = null;
			for (String sql : (List<String>) sqlList)
			{
				try
				{
					logger.info(sql);
					tx = session.beginTransaction();
					Query<Void> q = session.createNativeQuery(sql, Void.class);
					q.executeUpdate();
				}
				catch (Throwable e)
				{
					success = false;
					logger.error(e.getMessage());
				}
				finally
				{
					try
					{
						tx.commit();
					}
					catch (Exception e)
					{
						success = false;
						logger.error(e.getMessage());
					}
				}
			}
			session.close();
			if (!success && throwErrors)
				throw new Exception("there were errors executing the batch file, see log for more details");
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	public void dropTables()
	{
		// An existing drop script replaces the built-in drops, and its errors are raised.
		String sql = EnvironmentPaths.getDropSqlFile();
		if (new File(sql).exists())
		{
			executeScript(sql, true);
			return;
		}
		// Without a script, each table is dropped in its own transaction. A failure, such as a
		// table that does not exist, is logged as a warning and the next drop still runs.
		StatelessSession session = sessionFactory.openStatelessSession();
		logger.info("dropping tables");
		try
		{
			session.beginTransaction();
			Query<Void> q = session.createNativeQuery("drop table lfs_log", Void.class);
			q.executeUpdate();
		}
		catch (Throwable e)
		{
			logger.warn(e.getMessage());
		}
		finally
		{
			session.getTransaction().commit();
		}
		try
		{
			session.beginTransaction();
			Query<Void> q = session.createNativeQuery("drop table lfs_repo", Void.class);
			q.executeUpdate();
		}
		catch (Throwable e)
		{
			logger.warn(e.getMessage());
		}
		finally
		{
			session.getTransaction().commit();
		}

		session.close();
		logger.info("database is dropped");
	}

	/**
	 * Drops every index named by a create-index line in the schema script, then runs each of those
	 * create statements, so the indexes are rebuilt from the script. A script with no such lines
	 * returns before any session is opened. The map is a TreeMap, so both passes go in index-name
	 * order.
	 */
	public void dropIndexes()
	{
		try
		{
			Map idxs = null;
			try
			{
				idxs = collectIndexes();
				if (idxs.isEmpty())
					return;
			}
			catch (Throwable e)
			{
				logger.error(e.getMessage());
				throw new Exception(e);
			}
			StatelessSession session = sessionFactory.openStatelessSession();
			org.hibernate.Transaction tx = null;
			for (String idx : (Set<String>) idxs.keySet())
			{
				try
				{
					logger.info("dropping index " + idx);
					tx = session.beginTransaction();
					// SqlDialect builds the drop statement for the index on lfs_log.
					Query<Void> q = session.createNativeQuery(SqlDialect.dropIndexSql(idx, "lfs_log"), Void.class);
					q.executeUpdate();
				}
				catch (Throwable e)
				{
					logger.warn(e.getMessage());
				}
				finally
				{
					if (tx != null)
						tx.commit();
				}
			}
			for (String sql : (Collection<String>) idxs.values())
			{
				try
				{
					logger.info(sql);
					tx = session.beginTransaction();
					Query<Void> q = session.createNativeQuery(sql, Void.class);
					q.executeUpdate();
				}
				catch (Throwable e)
				{
					logger.error(e.getMessage());
				}
				finally
				{
					if (tx != null)
						tx.commit();
				}
			}
			if (session != null)
				session.close();
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * Splits each line on spaces and keeps lines whose first two words are create and index and
	 * that have more than three words, keyed by the third word. For example, "create index idx_a
	 * on lfs_log (x)" maps idx_a to that whole line. "create unique index ..." is not matched,
	 * because its second word is unique.
	 */
	private Map collectIndexes()
	{
		String sql = System.getProperty("com.braterio.logfaces.config.schema", EnvironmentPaths.getLfsSqlFile());
		List sqlList = QueryUtils.readLines(sql);
		Map m = new TreeMap();
		for (String s : (List<String>) sqlList)
		{
			String[] t = StringUtils.split(s, " ");
			if (t.length <= 3)
				continue;
			if (!(t[0].trim().equalsIgnoreCase("create") && t[1].trim().equalsIgnoreCase("index")))
				continue;
			m.put(t[2], s);
		}
		return m;
	}

	public void exportConfig(File targetDir, boolean exportPassword)
	{
		try
		{
			String sql = System.getProperty("com.braterio.logfaces.config.schema", EnvironmentPaths.getLfsSqlFile());
			FileUtils.copyFileToDirectory(new File(sql), targetDir);
			File cfg = new File(System.getProperty("com.braterio.logfaces.config.hibernate", EnvironmentPaths.getHibernateFile()));
			PropertiesConfiguration props = new PropertiesConfiguration();
			try (FileReader reader = new FileReader(cfg))
			{
				props.read(reader);
			}
			if (!exportPassword)
				props.setProperty("hibernate.connection.password", "");
			cfg = new File(String.format("%s%s%s", targetDir.getCanonicalPath(), File.separator, cfg.getName()));
			try (FileWriter writer = new FileWriter(cfg))
			{
				props.write(writer);
			}
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}

	}

	/**
	 * Registers every column of the table under lower-case table and column names. It returns true
	 * only if the metadata listed at least one column, which lets the caller retry with another
	 * letter case.
	 */
	private boolean readColumnSizes(DatabaseMetaData dbMeta, String tableName, boolean useMax)
	{
		try
		{
			boolean yes = false;
			ColumnSizeRegistry registry = ColumnSizeRegistry.getInstance();
			String schemaPattern = getSchemaUserName(dbMeta);
			logger.info(String.format("getting columns info for '%s', '%s'", schemaPattern, tableName));
			// A null schema pattern means the schema is not used to narrow the search.
			ResultSet rs = dbMeta.getColumns(null, schemaPattern, tableName, null);
			while (rs.next())
			{
				yes = true;
				String columnName = rs.getString("COLUMN_NAME");
				int columnSize = rs.getInt("COLUMN_SIZE");
				int javaType = rs.getInt("DATA_TYPE");
				if (useMax) columnSize = adjustColumnSize(javaType, columnSize);
				registry.register(tableName.toLowerCase(), columnName.toLowerCase(), columnSize);
				logger.trace(columnName + " size " + columnSize);
			}
			rs.close();
			return yes;
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	private int adjustColumnSize(int javaType, int columnSize)
	{
		// With useMax set, CLOB and LONGVARCHAR columns are registered as 512000 instead of the
		// size the driver reports.
		if (javaType == Types.CLOB || javaType == Types.LONGVARCHAR)
			columnSize = 512000;
		return columnSize;
	}

	private String getSchemaUserName(DatabaseMetaData dbMeta)
	{
		try
		{
			String metdataName = dbMeta.getDatabaseProductName();
			// Only Oracle gets a schema filter, the trimmed login user name; other databases get
			// null.
			if (metdataName == null || !metdataName.toLowerCase().contains("oracle"))
				return null;
			String userName = dbMeta.getUserName();
			return (userName != null) ? userName.trim() : userName;
		}
		catch (SQLException e)
		{
			logger.warn("getSchemaPattern failed", e);
			return null;
		}
	}

	public void collectDatabaseInfo()
	{
		try
		{
			Session session = sessionFactory.getCurrentSession();
			session.beginTransaction();
			// The metadata is taken from the connection held by the transaction begun above and is
			// read before that transaction commits.
			DatabaseMetaData dbMeta = session.doReturningWork(connection ->
			{
				try
				{
					return connection.getMetaData();
				}
				catch (Throwable e)
				{
					throw sneakyThrow(e);
				}
			});
			boolean isOracle = false;
			String productName = dbMeta.getDatabaseProductName();
			if (productName != null)
				isOracle = productName.toLowerCase().contains("oracle");
			info.put("Database product", productName);
			info.put("Database version", dbMeta.getDatabaseProductVersion());
			info.put("Database driver", String.format("%s, %s", dbMeta.getDriverName(), dbMeta.getDriverVersion()));
			// Table names are looked up in upper case first and then lower case, since the catalog
			// may store either; if neither lists any column, initialization fails.
			if (!(readColumnSizes(dbMeta, "lfs_log".toUpperCase(), isOracle) || readColumnSizes(dbMeta, "lfs_log".toLowerCase(), isOracle)))
				throw new Exception("unable to get size constrains from database metadata");
			if (!(readColumnSizes(dbMeta, "lfs_repo".toUpperCase(), false) || readColumnSizes(dbMeta, "lfs_repo".toLowerCase(), isOracle)))
				throw new Exception("unable to get size constrains from database metadata");
			session.getTransaction().commit();
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	public SessionFactory getSessionFactory()
	{
		return sessionFactory;
	}

	public String describe()
	{
		// Each entry starts on a new line with the key left-aligned in 25 characters, for example
		// "Database product          : Apache Derby". Entries follow HashMap order.
		StringBuffer sb = new StringBuffer();
		for (String v : (Set<String>) info.keySet())
			sb.append(String.format("%n%1$-25s : %2$s", v, info.get(v)));
		sb.append(System.getProperty("line.separator"));
		return sb.toString();
	}

	public String getProperty(String key)
	{
		// Returns an empty string before any configuration is loaded, but afterwards a missing key
		// gives null.
		if (configuration == null)
			return "";
		Properties props = configuration.getProperties();
		return props.getProperty(key);
	}

	public boolean isEmbedded()
	{
		return embedded;
	}

	public Map getInfo()
	{
		return info;
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
