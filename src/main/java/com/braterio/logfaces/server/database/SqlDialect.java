/*
 * Supplies SQL and HQL text that varies by database type: LIKE escaping, schema script locations,
 * MDC column definitions, index drops, and the count and delete statements used by the handler. BQ
 * is recognised but gets null from the methods that switch on it.
 */
package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.conf.EnvironmentPaths;

import java.io.File;

public class SqlDialect {

    public static String escapeLikePattern(final String pattern) {
        // Types not listed fall through to return the pattern unchanged.
        switch (DatabaseManager.getInstance().getDatabaseType()) {
        case DERBY:
        case DB2:
        case ORACLE:
        case MYSQL:
        case POSTGREE:
        case BQ:
            // wildcards and backslashes get a backslash, the escape character EventQueryBuilder
            // gives the LIKE
            return pattern.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        case SQLSERVER:
            // wildcard and bracket characters are escaped by enclosing them in brackets
            final char[] chars = pattern.toCharArray();
            String newPattern = "";
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == '[' || chars[i] == ']' || chars[i] == '%' || chars[i] == '_')
                    newPattern += "[" + chars[i] + "]";
                else
                    newPattern += chars[i];
            }
            return newPattern;
        }
        return pattern;
    }

    public static File dialectScriptFile(DatabaseType type) {
        final String configDir = EnvironmentPaths.getConfDir();
        switch (type) {
        case DERBY:
            // Each script sits directly in the configuration directory, and BQ or any other type
            // yields null.
            return new File(String.format("%s%slfs.sql", configDir, File.separator));
        case DB2:
            return new File(String.format("%s%slfs-db2.sql", configDir, File.separator));
        case ORACLE:
            return new File(String.format("%s%slfs-oracle.sql", configDir, File.separator));
        case MYSQL:
            return new File(String.format("%s%slfs-mysql.sql", configDir, File.separator));
        case POSTGREE:
            return new File(String.format("%s%slfs-postgree.sql", configDir, File.separator));
        case SQLSERVER:
            return new File(String.format("%s%slfs-sqlserver.sql", configDir, File.separator));
        case BQ:
            break;
        default:
            break;
        }
        return null;
    }

    public static String mdcColumnDefinition(int index, DatabaseType type) {
        switch (type) {
        case DERBY:
        case DB2:
        case MYSQL:
        case POSTGREE:
        case SQLSERVER:
            // Example: index 3 gives "mdc3 VARCHAR(100)", while Oracle gives "mdc3 VARCHAR2(64)".
            return String.format("mdc%d VARCHAR(100)", index);
        case ORACLE:
            return String.format("mdc%d VARCHAR2(64)", index);
        case BQ:
            break;
        }
        return null;
    }

    public static String dropIndexSql(final String name, final String table) {
        final Database db = DatabaseManager.getInstance().getDatabase();
        // Null is returned when no database is set up, as it is for BQ.
        if (db == null) {
            return null;
        }
        switch (db.getDialect()) {
        case DERBY:
        case DB2:
        case ORACLE:
        case POSTGREE:
            return String.format("drop index %s", name);
        case MYSQL:
        case SQLSERVER:
            return String.format("drop index %s on %s", name, table);
        case BQ:
            break;
        }
        return null;
    }

    public static String countSql(final String table) {
        return String.format("select count(1) from %s", table);
    }

    public static String deleteAllSql(final String table) {
        return String.format("delete from %s", table);
    }

    public static String deleteOldEventsSql() {
        // The cutoff is inclusive, so an event stamped exactly at fromTime is deleted.
        // deleteRangeSql below excludes both of its bounds.
        return "delete from EventEntity where loggerTimeStamp <= :fromTime";
    }

    public static String deleteRangeSql() {
        return "delete from EventEntity where loggerTimeStamp > :fromTime AND loggerTimeStamp < :toTime";
    }

    public static String deleteByFilterSql(final String table) {
        // The named parameters domainName, loggerName and hostName are bound by
        // DatabaseHandler.removeEntries, which appends its own logger clause to this text.
        return String.format("delete from %s where domainName like :domainName AND loggerName like :loggerName AND hostName like :hostName", table);
    }
}
