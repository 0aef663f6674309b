/*
 * Turns off auto-commit on the JDBC connection of a regular session opened by openSession. Commits
 * are left to the session's transaction.
 */
package com.braterio.logfaces.server.database;

import java.sql.Connection;

import lombok.SneakyThrows;

import org.hibernate.jdbc.Work;

class SessionAutoCommitWork implements Work {
  final DatabaseHandler database;

  SessionAutoCommitWork(DatabaseHandler database) {
    this.database = database;
  }

  @SneakyThrows
  public void execute(Connection connection) {
    connection.setAutoCommit(false);
  }
}
