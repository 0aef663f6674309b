package com.braterio.logfaces.server.database;

public enum DatabaseType {
    UNKNOWN, DERBY, HSQLDB, ORACLE, MYSQL, SQLSERVER, DB2, POSTGREE, MONGO, BQ;

    /**
     * matches the exact Hibernate dialect class name, or "mongodb" or "bq". Null or any other
     * text, including dialect subclasses, gives UNKNOWN.
     */
    public static DatabaseType fromDialect(String dialect) {

        if (dialect == null) {
            return UNKNOWN;
        }

        if (dialect.equals("org.hibernate.dialect.DerbyDialect")) {
            return DERBY;
        }

        if (dialect.equals("org.hibernate.dialect.HSQLDialect")) {
            return HSQLDB;
        }

        if (dialect.equals("org.hibernate.dialect.OracleDialect")) {
            return ORACLE;
        }

        if (dialect.equals("org.hibernate.dialect.MySQLDialect") || dialect.equals("org.hibernate.dialect.MariaDBDialect")) {
            return MYSQL;
        }

        if (dialect.equals("org.hibernate.dialect.SQLServerDialect")) {
            return SQLSERVER;
        }

        if (dialect.equals("org.hibernate.dialect.DB2Dialect")) {
            return DB2;
        }

        if (dialect.equals("org.hibernate.dialect.PostgreSQLDialect")) {
            return POSTGREE;
        }

        if (dialect.equals("mongodb")) {
            return MONGO;
        }

        if (dialect.equals("bq")) {
            return BQ;
        }

        return UNKNOWN;
    }

    public boolean isMongo() {
        return equals(MONGO);
    }

    public boolean isBq() {
        return equals(BQ);
    }

    public boolean isSqlServer() {
        return equals(SQLSERVER);
    }

    /** a storage is configured */
    public boolean isEnabled() {
        return !equals(UNKNOWN);
    }

    public boolean isDocumentBased() {
        return isMongo();
    }

    /** columns for new MDC names are added as they come */
    public boolean isDynamicSchema() {
        return isBq();
    }

    /** the storage counts its events itself, cheaply */
    public boolean hasNativeCount() {
        return isMongo() || isBq();
    }
}
