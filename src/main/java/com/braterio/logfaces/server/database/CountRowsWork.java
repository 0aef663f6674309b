/*
 * Counts the rows of lfs_log with the count text from SqlDialect and returns the first column of
 * the first row, or 0 when no row comes back. Failures while closing the result set and statement
 * are logged rather than thrown, so they do not replace the count or an earlier error.
 */
package com.braterio.logfaces.server.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lombok.SneakyThrows;

import org.hibernate.jdbc.ReturningWork;

class CountRowsWork implements ReturningWork {
  final DatabaseHandler database;

  CountRowsWork(DatabaseHandler database) {
    this.database = database;
  }

  @SneakyThrows
  public Long countRows(Connection connection) {
    Statement statement = null;
    ResultSet rs = null;
    try {
      statement = connection.createStatement();
      rs = statement.executeQuery(SqlDialect.countSql("lfs_log"));
      if (rs.next()) {
        return rs.getLong(1);
      }
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
          database.log.error(e.getMessage(), e);
        }
      }
      if (statement != null) {
        try {
          statement.close();
        } catch (SQLException e) {
          database.log.error(e.getMessage(), e);
        }
      }

    }
    return 0L;
  }

  @Override
  public Object execute(Connection connection) {
    return this.countRows(connection);
  }
}
