/*
 * A Hibernate Work that, on the connection it is given, runs the dialect's delete-all statement
 * for the lfs_repo table, logging and swallowing any failure.
 */
package com.braterio.logfaces.server.perspective;

import com.braterio.logfaces.server.database.SqlDialect;

import java.sql.Connection;
import java.sql.Statement;

import org.hibernate.jdbc.Work;

class RepositoryTableCreator implements Work {

    final RepositoryPerspective service;


    RepositoryTableCreator(RepositoryPerspective service) {
        this.service = service;
        }

    @Override
    public void execute(Connection connection) {
        // Try-with-resources closes only the statement; the connection belongs to Hibernate.
        try (Statement statement = connection.createStatement()) {
            String sql = SqlDialect.deleteAllSql("lfs_repo");
            statement.execute(sql);
            }
        catch (Exception e) {
            service.logger.error(e.getMessage(), e);
            }
        }
    }
