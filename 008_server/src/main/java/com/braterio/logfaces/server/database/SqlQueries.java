/*
 * Builds SQL and entity-query text for the database type in use: it escapes LIKE wildcards, finds
 * the schema script, writes MDC column definitions and the syntax for dropping an index, and
 * supplies fixed count and delete statements. escapeLike and getDropIndexSql read the current type
 * from the DatabaseManager singleton, while getSchemaFile and getMdcColumnDefinition take the type
 * as an argument. The caller must bind the :name placeholders in the delete statements before
 * running them.
 */
package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.conf.FilePaths;

import java.io.File;

public class SqlQueries {

  /**
   * Escapes wildcard characters in the given string.
   *
   * @param str the string to escape.
   * @return the escaped string.
   */
  public static String escapeLike(String str) {
    // The first group escapes with a backslash, so "a_b%" becomes "a\_b\%". SQL Server wraps each
    // of [ ] % _ in brackets, so "a_b[" becomes "a[_]b[[]". Any other type gets the input back
    // unchanged.
    switch (DatabaseManager.getInstance().getStorageType()) {
      case DERBY:
      case DB2:
      case ORACLE:
      case MYSQL:
      case POSTGREE:
      case BQ:
        return str.replace("%", "\\%").replace("_", "\\_");
      case SQLSERVER:
        char c[] = str.toCharArray();
        String result = "";
        for (int i = 0; i < c.length; i++) {
          switch (c[i]) {
            case '[':
            case ']':
            case '%':
            case '_':
              result += "[";
              result += c[i];
              result += "]";
              break;
            default:
              result += c[i];
          }
        }
        return result;
    }
    return str;
  }

  /**
   * Returns the script in the scripts directory for the given type, for example lfs-oracle.sql for
   * ORACLE. A type with no script, such as BQ, gives null.
   */
  public static File getSchemaFile(StorageType type) {
    String dir = FilePaths.getScriptsDir();
    String sqlFile = null;
    switch (type) {
      case DERBY:
        sqlFile = String.format("%s%slfs.sql", dir, File.separator);
        break;
      case DB2:
        sqlFile = String.format("%s%slfs-db2.sql", dir, File.separator);
        break;
      case ORACLE:
        sqlFile = String.format("%s%slfs-oracle.sql", dir, File.separator);
        break;
      case MYSQL:
        sqlFile = String.format("%s%slfs-mysql.sql", dir, File.separator);
        break;
      case POSTGREE:
        sqlFile = String.format("%s%slfs-postgree.sql", dir, File.separator);
        break;
      case SQLSERVER:
        sqlFile = String.format("%s%slfs-sqlserver.sql", dir, File.separator);
        break;
      default:
        return null;
    }
    return new File(sqlFile);
  }

  /**
   * returns a SQL code to create a MDC column.
   *
   * @param column MDC column ordinal
   * @param type   storage type
   * @return SQL code or null if storage type is not compatible with
   * MDC.
   */
  public static String getMdcColumnDefinition(int column, StorageType type) {
    // For column 3, Oracle yields "mdc3 VARCHAR2(64)" and the other listed types yield "mdc3
    // VARCHAR(100)". BQ or any unlisted type gives null.
    switch (type) {
      case DERBY:
      case DB2:
      case MYSQL:
      case POSTGREE:
      case SQLSERVER:
        return String.format("mdc%d VARCHAR(100)", column);
      case ORACLE:
        return String.format("mdc%d VARCHAR2(64)", column);
    }
    return null;
  }

  public static String getDropIndexSql(String index, String table) {
    DatabaseHandler storage = DatabaseManager.getInstance().getStorage();
    if (storage == null) return null;
    // MySQL and SQL Server need the owning table in the statement, while the others name only the
    // index. Null means there is no storage yet or the dialect is not listed.
    switch (storage.getDialect()) {
      case DERBY:
      case DB2:
      case ORACLE:
      case POSTGREE:
        return String.format("drop index %s", index);
      case MYSQL:
      case SQLSERVER:
        return String.format("drop index %s on %s", index, table);
    }
    return null;
  }

  public static String getCountSql(String table) {
    return String.format("select count(1) from %s", table);
  }

  public static String getDeleteAllSql(String table) {
    return String.format("delete from %s", table);
  }

  public static String getDeleteOlderThanSql() {
    // The bound :fromTime is inclusive here, while the between-delete below excludes both ends.
    return "delete from EventEntity where loggerTimeStamp <= :fromTime";
  }

  public static String getDeleteBetweenSql() {
    return "delete from EventEntity where loggerTimeStamp > :fromTime AND " +
      "loggerTimeStamp < :toTime";
  }

  public static String getDeleteByLoggerSql(String table) {
    return String.format("delete from %s where domainName like :domainName AND " +
      "loggerName like :loggerName AND hostName like :hostName", table);
  }

}
