/*
 * Turns off auto-commit on the JDBC connection behind a stateless session, so its statements wait
 * for an explicit commit. Any SQLException escapes unchecked.
 */
package com.braterio.logfaces.server.database;

import java.sql.Connection;

import lombok.SneakyThrows;

import org.hibernate.jdbc.Work;

class AutoCommitOffWork implements Work {
  final DatabaseHandler database;

  AutoCommitOffWork(DatabaseHandler database) {
    this.database = database;
  }

  @SneakyThrows
  public void execute(Connection connection) {
    connection.setAutoCommit(false);
  }
}
