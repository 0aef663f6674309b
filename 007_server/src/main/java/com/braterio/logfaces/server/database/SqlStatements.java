/*
 * Supplies per-dialect schema script files and MDC column definitions, plus the SQL and HQL
 * strings that the database handlers run. Dialects a method does not list yield null.
 */
package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.conf.PathConfig;

import java.io.File;

public class SqlStatements {

	public static File schemaFile(DbDialect dialect) {

		String folder = PathConfig.getSchemaScriptsFolder();

		switch (dialect) {
			case DERBY :
				// Scripts live in the schema scripts folder; for example, DERBY maps to lfs.sql
				// inside it, and a dialect without a script falls to the default and returns null.
				return new File(String.format("%s%slfs.sql", folder, File.separator));
			case ORACLE :
				return new File(String.format("%s%slfs-oracle.sql", folder, File.separator));
			case DB2 :
				return new File(String.format("%s%slfs-db2.sql", folder, File.separator));
			case POSTGREE :
				return new File(String.format("%s%slfs-postgree.sql", folder, File.separator));
			case SQLSERVER :
				return new File(String.format("%s%slfs-sqlserver.sql", folder, File.separator));
			case MYSQL :
				return new File(String.format("%s%slfs-mysql.sql", folder, File.separator));
			default :
				return null;
		}
	}

	public static String mdcColumnDefinition(int index, DbDialect type) {
		switch (type) {
			case DERBY :
			case DB2 :
			case POSTGREE :
			case SQLSERVER :
			case MYSQL :
				// Example: index 3 on Derby gives "mdc3 VARCHAR(100)", while Oracle columns are
				// declared as VARCHAR2(64).
				return String.format("mdc%d VARCHAR(100)", index);
			case ORACLE :
				return String.format("mdc%d VARCHAR2(64)", index);
			default :
				return null;
		}
	}

	public static String dropIndexSql(String indexName, String tableName) {

		// The syntax depends on the active storage's dialect rather than on a parameter: SQL
		// Server and MySQL also need the table name. The result is null when no storage is set or
		// the dialect is not listed.
		DatabaseStorage db = DatabaseManager2.getInstance().getStorage();
		if (db == null) {
			return null;
		}

		switch (db.getType()) {
			case DERBY :
			case ORACLE :
			case DB2 :
			case POSTGREE :
				return String.format("drop index %s", indexName);
			case SQLSERVER :
			case MYSQL :
				return String.format("drop index %s on %s", indexName, tableName);
		}
		return null;
	}

	public static String countSql(String tableName) {
		return String.format("select count(1) from %s", tableName);
	}

	public static String deleteAllSql(String tableName) {
		return String.format("delete from %s", tableName);
	}

	public static String deleteOldSql() {
		// HQL against the EventEntity mapping; :fromTime is a millisecond timestamp, and rows at
		// or before it are deleted.
		return "delete from EventEntity where loggerTimeStamp <= :fromTime";
	}

	public static String deleteMatchingSql(String tableName) {
		// HQL that takes an entity name. All three parameters are LIKE patterns, so callers pass
		// "%" to match any value, and insertBatch appends further conditions to the end.
		return String.format(
				"delete from %s where domainName like :domainName AND loggerName like :loggerName AND hostName like :hostName",
				tableName);
	}
}
