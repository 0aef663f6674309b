/*
 * Picks a crowler by the exact dialect string of the DatabaseManager singleton: Oracle and Derby
 * get ScrollableCrowler, and every other dialect, including "unknown" before initialization, gets
 * PrimaryKeyCrowler.
 */
package com.braterio.logfaces.server.database;

public class DatabaseCrowlerFactory {

    public static DatabaseCrowler createCrowler(String sessionID) {
        String dialect = DatabaseManager.getInstance().getDbDialect();
        if (dialect.equals("org.hibernate.dialect.OracleDialect")) {
            return new ScrollableCrowler(sessionID);
        } else if (dialect.equals("org.hibernate.dialect.DerbyDialect")) {
            return new ScrollableCrowler(sessionID);
        } else {
            return new PrimaryKeyCrowler(sessionID);
        }
    }

}
