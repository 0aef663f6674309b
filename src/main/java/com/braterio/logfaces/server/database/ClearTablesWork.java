/*
 * Deletes every row of lfs_log and then of lfs_repo on one statement, using the delete text from
 * SqlDialect. The caller's transaction commits the result.
 */
package com.braterio.logfaces.server.database;

import java.sql.Connection;
import java.sql.Statement;

import lombok.SneakyThrows;

import org.hibernate.jdbc.Work;

class ClearTablesWork implements Work {
  final DatabaseHandler database;

  ClearTablesWork(DatabaseHandler database) {
    this.database = database;
  }

  @SneakyThrows
  public void execute(Connection connection) {
    try (Statement statement = connection.createStatement()) {
      statement.execute(SqlDialect.deleteAllSql("lfs_log"));
      statement.execute(SqlDialect.deleteAllSql("lfs_repo"));
    }
  }
}
