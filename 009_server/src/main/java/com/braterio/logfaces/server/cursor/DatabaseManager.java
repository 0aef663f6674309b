/*
 * Sets up Hibernate from a properties file named by a system property, checks or builds the
 * LFS_LOG and LFS_REPO tables, and reads database metadata. initialize must run first because the
 * other database methods use the session factory it builds. createSchema either verifies the
 * existing schema or runs the statements from the schema file, and on success both paths end in
 * readDatabaseMetadata. That method records product and driver details and loads column sizes into
 * ColumnSizeLimits. Failures are rethrown unwrapped through sneakyThrow, so no public method
 * declares a checked exception.
 */
package com.braterio.logfaces.server.cursor;

import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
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

import org.apache.log4j.Logger;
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
 * Class responsible for initialization/termination of a database connection and its schema.
 */
public class DatabaseManager {

    private static DatabaseManager instance;
    private Logger logger = Logger.getLogger(this.getClass().getName());
    private SessionFactory sessionFactory;
    private Configuration configuration;
    /**
     * Set by initialize, and true only when the configured driver class is exactly Derby's
     * embedded driver.
     */
    private boolean embeddedDerby;
    /**
     * Holds the product and driver names and versions filled in by readDatabaseMetadata; shutdown
     * clears it and describeDatabase prints it.
     */
    private Map databaseInfo = new HashMap();


    private DatabaseManager() {
    }


    public static DatabaseManager getInstance() {
        if (instance == null)
            instance = new DatabaseManager();
        return instance;
    }


    /**
     * Initializes hibernate from the configured properties file.
     */
    public void initialize() {
        try {
            Properties hibernateProperties = new Properties();
            // The path comes only from this system property; when the property is absent,
            // initialization fails before any file is read.
            String propertiesFile = System.getProperty("com.braterio.logfaces.config.hibernate");
            if (propertiesFile == null)
                throw new Exception("com.braterio.logfaces.config.hibernate property is not specifed");

            // On re-initialization the existing factory is closed first, which also clears
            // databaseInfo.
            if (this.sessionFactory != null) {
                shutdown();
            }
            FileInputStream propertiesStream = new FileInputStream(propertiesFile);
            try {
                hibernateProperties.load(propertiesStream);
            } finally {
                propertiesStream.close();
            }
            this.configuration = new Configuration();

            // Both mapping files are added before the properties are set and the factory is built.
            for (Resource res : (List<Resource>) getSchemaResources())
                configuration.addInputStream(res.getInputStream());

            configuration.setProperties(hibernateProperties);
            this.sessionFactory = configuration.buildSessionFactory();
            sessionFactory.getStatistics().setStatisticsEnabled(false);

            // Embedded Derby is detected by exact equality with the driver class name; any other
            // driver leaves the flag false.
            String driver_class = (String) configuration.getProperty("hibernate.connection.driver_class");
            if (driver_class != null)
                this.embeddedDerby = driver_class.equals("org.apache.derby.jdbc.EmbeddedDriver");

            this.logger.info("hibernate is initialized");
        } catch (Throwable e) {
            // Any failure, including the missing-property Exception, propagates as the original
            // throwable.
            throw sneakyThrow(e);
        }
    }


    public void shutdown() {
        this.databaseInfo.clear();

        if (this.sessionFactory != null) {
            this.sessionFactory.close();
        }
        this.logger.info("terminated");
    }


    private List getSchemaResources() {
        ArrayList resources = new ArrayList();

        DefaultResourceLoader loader = new DefaultResourceLoader();

        resources.add(loader.getResource("classpath:/com/braterio/logfaces/server/database/Event.hbm.xml"));
        resources.add(loader.getResource("classpath:/com/braterio/logfaces/server/database/Repository.hbm.xml"));

        return resources;
    }


    /**
     * Treats the schema as missing when a one-row query against either mapped entity fails.
     * Connection failures are logged and rethrown instead, so an unreachable database is not taken
     * for an empty one. The method uses getCurrentSession, so it depends on the configured
     * current-session context.
     */
    private boolean isSchemaMissing() {
        boolean missing = false;
        Session session = this.sessionFactory.getCurrentSession();
        Transaction tx = null;

        try {
            this.logger.info("checking database schema");
            tx = session.beginTransaction();

            Criteria criteria = session.createCriteria(LoggingEventVO.class);
            criteria.setMaxResults(1);
            criteria.list();

            criteria = session.createCriteria(RepositoryEntryVO.class);
            criteria.setMaxResults(1);
            criteria.list();

            this.logger.info("using existing schema");
        } catch (JDBCConnectionException e) {
            logger.error(e.getMessage());
            throw e;
        }
        catch (Exception e) {
            missing = true;
            this.logger.info("schema needs to be created");
        } finally {
            // Commits only when beginTransaction succeeded, and it commits even after a failed
            // query to end the transaction.
            if (tx != null) {
                session.getTransaction().commit();
            }
        }

        return missing;
    }


    /**
     * Both drops ignore failures, and the schema is then recreated without checking whether it
     * exists.
     */
    public void resetDatabase() {
        dropTables();
        createSchema(false);
    }


    /**
     * (Re)creates database tables.
     *
     * @param checkExisting if true schema is verified, schema is recreated only if missing
     */
    public void createSchema(boolean checkExisting) {
        try {
            if (checkExisting && !this.isSchemaMissing()) {
                this.readDatabaseMetadata();
                return;
            }
            // A stateless session supplies the raw JDBC connection used to run the schema
            // statements.
            StatelessSession session = this.sessionFactory.openStatelessSession();
            Statement stmt = null;
            List schemaStmts = null;

            try {
                stmt = session.connection().createStatement();
                schemaStmts = this.readSchemaStatements();
            } catch (Throwable e) {
                if (stmt != null)
                    stmt.close();
                session.close();
                logger.error(e.getMessage());
                throw new Exception(e);
            }

            this.logger.info("creating database schema as follows");

            try {
            for (String sql : (List<String>) schemaStmts) {
                // Each statement runs in its own transaction. A failing statement, such as one
                // creating a table that already exists, is logged and skipped, and the loop
                // continues.
                try {
                    this.logger.info(sql);
                    session.beginTransaction();
                    stmt.execute(sql);
                } catch (Throwable ex) {
                    this.logger.warn("create failed: " + ex.getMessage());
                } finally {
                    session.getTransaction().commit();
                }
            }
            } finally {
                stmt.close();
                session.close();
            }
            // Re-checks after creation and fails if the tables still cannot be queried, so
            // metadata is never read from an unusable schema.
            try {
                if (this.isSchemaMissing())
                    throw new Exception("created schema can't be used");
            } catch (Throwable ex) {
                throw new Exception(ex);
            }

            this.readDatabaseMetadata();
            this.logger.info("schema is created and ready to use");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }


    /**
     * Each drop has its own transaction, so failing to drop LFS_LOG (for example when it is
     * absent) does not stop the LFS_REPO drop.
     */
    public void dropTables() {
        try {
            StatelessSession session = this.sessionFactory.openStatelessSession();
            Statement stmt = session.connection().createStatement();
            try {
                session.beginTransaction();
                stmt.execute("drop table LFS_LOG");
            } catch (Throwable ex) {
                this.logger.warn(ex.getMessage());
            } finally {
                session.getTransaction().commit();
            }
            try {
                session.beginTransaction();
                stmt.execute("drop table LFS_REPO");
            } catch (Throwable ex) {
                this.logger.warn(ex.getMessage());
            } finally {
                session.getTransaction().commit();
            }
            stmt.close();
            session.close();
            this.logger.info("database is dropped");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }


    /**
     * Each non-blank line, after trimming, is one statement, so a statement cannot span lines. For
     * example, "  create table X (...)  " becomes "create table X (...)", and blank lines are
     * dropped.
     */
    private List readSchemaStatements() {
        try {
            String schemaFile = System.getProperty("com.braterio.logfaces.config.schema");
            if (schemaFile == null) {
                throw new Exception("com.braterio.logfaces.config.schema property is not specifed");
            }

            ArrayList list = new ArrayList();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(schemaFile)));
            String s;
            try {
                while ((s = reader.readLine()) != null) {
                    s = s.trim();
                    if (s.length() > 0)
                        list.add(s);
                }
            } finally {
                reader.close();
            }

            return list;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }


    /**
     * Returns whether the metadata listed any column for this exact table name, which lets the
     * caller retry with a lower-case name. Sizes are stored under lower-cased names to match the
     * lookups in ColumnSizeLimits.
     */
    private boolean loadColumnSizes(DatabaseMetaData metaData, String table, boolean oracle) {
        try {
            ResultSet columns;
            boolean found = false;
            ColumnSizeLimits sizeLimits = ColumnSizeLimits.getInstance();
            columns = metaData.getColumns(null, getSchemaPattern(metaData), table, null);
            while (columns.next()) {
                found = true;
                String columnName = columns.getString("COLUMN_NAME");
                int columnSize = columns.getInt("COLUMN_SIZE");
                int dataType = columns.getInt("DATA_TYPE");

                // Only Oracle columns get their size replaced through computeColumnSize.
                if (oracle)
                    columnSize = computeColumnSize(dataType, columnSize);

                sizeLimits.putColumnSize(table.toLowerCase(), columnName.toLowerCase(), columnSize);

                this.logger.trace(columnName + " size " + columnSize);
            }
            columns.close();
            return found;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }


    /*
     * Large text columns (CLOB, LONGVARCHAR) get a fixed size limit.
     */
    private int computeColumnSize(int JDBCType, int size) {
        // A CLOB or LONGVARCHAR column is limited to 512000 characters whatever size it reports;
        // other types keep their reported size.
        if (JDBCType == Types.CLOB || JDBCType == Types.LONGVARCHAR
        )
            return 512000;

        return size;
    }


    /*
    * Only Oracle gets a schema pattern, the connection's user name
    * */
    private String getSchemaPattern(DatabaseMetaData metaData) {
        // Returns null, meaning all schemas, for non-Oracle products or when reading the product
        // name fails. For Oracle, the user name limits getColumns to that user's schema, so
        // columns of same-named tables in other schemas are not read as well.
        String schema = null;
        try {
            String product = metaData.getDatabaseProductName();
            if (product == null || !product.toLowerCase().contains("oracle"))
                return null;

            schema = metaData.getUserName();
        } catch (SQLException e) {
            this.logger.warn("getSchemaPattern failed", e);
        }
        return schema;
    }


    /**
     * Runs inside a transaction on the current session, which is committed only when all steps
     * succeed.
     */
    public void readDatabaseMetadata() {
        try {
            Session session = this.sessionFactory.getCurrentSession();
            session.beginTransaction();
            DatabaseMetaData metaData = session.connection().getMetaData();

            boolean oracle = false;
            String product = metaData.getDatabaseProductName();
            if (product != null)
                oracle = product.toLowerCase().contains("oracle");
            this.databaseInfo.put("databaseProductName", product);
            this.databaseInfo.put("databaseProductVersion", metaData.getDatabaseProductVersion());
            this.databaseInfo.put("driverName", metaData.getDriverName());
            this.databaseInfo.put("driverVersion", metaData.getDriverVersion());

            // Tries the upper-case table name first, then the lower-case one, and fails if neither
            // returns any columns.
            if (!loadColumnSizes(metaData, "LFS_LOG", oracle))
                if (!loadColumnSizes(metaData, "LFS_LOG".toLowerCase(), oracle))
                    throw new Exception("unable to get size constrains from database metadata");

            if (!loadColumnSizes(metaData, "LFS_REPO", false))
                if (!loadColumnSizes(metaData, "LFS_REPO".toLowerCase(), oracle))
                    throw new Exception("unable to get size constrains from database metadata");

            session.getTransaction().commit();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }


    public SessionFactory getSessionFactory() {
        return this.sessionFactory;
    }


    /**
     * Writes one line per entry, each preceded by a line separator, with the key left-aligned in
     * 25 characters (for example "driverName                : X"). Entries follow HashMap
     * iteration order, and the text ends with a line separator.
     */
    public String describeDatabase() {
        StringBuffer buffer = new StringBuffer();

        String name;
        for (Iterator i = this.databaseInfo.keySet().iterator(); i.hasNext();) {
            name = (String) i.next();
            buffer.append(String.format("%n%1$-25s : %2$s", name, this.databaseInfo.get(name)));
        }
        buffer.append(System.getProperty("line.separator"));

        return buffer.toString();
    }


    /**
     * Returns "" before initialize has run; afterwards it returns the property, or null when the
     * property is not set.
     */
    public String getConfigProperty(String property) {
        if (this.configuration == null)
            return "";
        return this.configuration.getProperties().getProperty(property);
    }


    public boolean isEmbeddedDerby() {
        return embeddedDerby;
    }


    public Map getDatabaseInfo() {
        return databaseInfo;
    }


    /*
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged
        // whether or not it is checked. The RuntimeException return type lets callers write "throw
        // sneakyThrow(e)" so the compiler sees the method end.
        throw (T) thrown;
    }
}
