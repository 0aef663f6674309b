/*
 * Maps a configured dialect string to a storage kind: full Hibernate dialect class names for SQL
 * databases, and short names for the two others.
 */
package com.braterio.logfaces.server.database;

public enum DbDialect
{
	UNKNOWN,
	DERBY,
	HSQLDB,
	ORACLE,
	MYSQL,
	SQLSERVER,
	DB2,
	POSTGREE,
	MONGO,
	BQ;

	public static DbDialect fromDialect(String dialect)
	{
		// null, or any string not listed below, gives UNKNOWN.
		if (dialect == null)
		{
			return UNKNOWN;
		}
		// Matching is exact and case-sensitive, so other Hibernate dialect subclasses also fall
		// through to UNKNOWN.
		if (dialect.equals("org.hibernate.dialect.DerbyDialect"))
		{
			return DERBY;
		}
		if (dialect.equals("org.hibernate.dialect.HSQLDialect"))
		{
			return HSQLDB;
		}
		if (dialect.equals("org.hibernate.dialect.OracleDialect"))
		{
			return ORACLE;
		}
		if (dialect.equals("org.hibernate.dialect.MySQLDialect"))
		{
			return MYSQL;
		}
		if (dialect.equals("org.hibernate.dialect.SQLServerDialect"))
		{
			return SQLSERVER;
		}
		if (dialect.equals("org.hibernate.dialect.DB2Dialect"))
		{
			return DB2;
		}
		if (dialect.equals("org.hibernate.dialect.PostgreSQLDialect"))
		{
			return POSTGREE;
		}
		if (dialect.equals("mongodb"))
		{
			return MONGO;
		}
		if (dialect.equals("bq"))
		{
			return BQ;
		}
		return UNKNOWN;
	}

	public boolean isMongo()
	{
		return this.equals(MONGO);
	}

	public boolean isBq()
	{
		return this.equals(BQ);
	}
}
