/*
 * Reclaims space in the lfs_log table of an embedded Derby database. It first takes an exclusive
 * table lock, then calls the SYSCS_UTIL.SYSCS_COMPRESS_TABLE procedure with the schema name, the
 * table name and a sequential flag of 1. The schema comes from the Hibernate user property, or
 * from the connection's user name when that is missing. Both names are upper-cased because Derby
 * stores unquoted identifiers that way. execute hands off to compressTable, which returns null.
 */
package com.braterio.logfaces.server.database;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;

import lombok.SneakyThrows;

import org.hibernate.cfg.Environment;
import org.hibernate.jdbc.ReturningWork;

class CompressTableWork implements ReturningWork {
  final DatabaseHandler database;

  CompressTableWork(DatabaseHandler database) {
    this.database = database;
  }

  @SneakyThrows
  public Void compressTable(Connection connection) {
    // lock table first
    try (PreparedStatement lock = connection.
      prepareStatement("LOCK TABLE " + "lfs_log".toUpperCase() + " IN EXCLUSIVE MODE")) {
    lock.executeUpdate();
    }
    String SYSCS_COMPRESS_TABLE_SQL = "CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)";
    try (CallableStatement call = connection.prepareCall(SYSCS_COMPRESS_TABLE_SQL)) {
      String schema = database.dbManager.getProperty(Environment.USER);
      if (schema == null)
        schema = connection.getMetaData().getUserName();
      call.setString(1, schema.toUpperCase());
      call.setString(2, "lfs_log".toUpperCase());
      call.setShort(3, (short) 1);
      call.execute();
      database.log.info("compression complete");
    }

    return null;
  }

  @Override
  public Object execute(Connection connection) {
    return this.compressTable(connection);
  }
}
