/*
 * Gathers shared constants used across the server: environment and home names, directory and file
 * names, database table and Hibernate dialect class names, scheduler job names, and the capacity
 * labels that Configurator.setDbCapacity turns into milliseconds. Interface fields are implicitly
 * public, static and final, so the written modifiers add nothing. The dtf pattern gives
 * day-month-year with a 24-hour clock. It is a single SimpleDateFormat object, which is not
 * thread-safe, so threads that share it must coordinate.
 */
package com.braterio.logfaces.server.conf;

import java.text.SimpleDateFormat;

/**
 * Centralized configuration constants.
 * 
 */
public interface CfgConstants {

  //-----------------------------------------------------------
  //
  // Environment properties
  //
  //-----------------------------------------------------------

  static public final String ENV_LFS_HOME          = "LFS_HOME";
  static public final String LFS_HOME   = "lfs.home";

  static public final String 
                             INTERNAL_DOMAIN        = "LFS";
  /**
   * Backup.init passes this name to Environment.makeLoger for the utility's own log.
   */
  static public final String INTERNAL_LOG_FILE_NAME = "lfs_server.log";

  /**
   * Class name of Derby's embedded JDBC driver, which runs the database inside the calling JVM.
   */
  static public final String 
                             EMBEDDED_DB_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

  //-----------------------------------------------------------
  //
  // File structure
  //
  //-----------------------------------------------------------

  static public final String DIR_DB      = "/db";
  static public final String DIR_CONF    = "/conf";
  static public final String DIR_LOG      = "/log";
  static public final String DIR_TEMP     = "/temp";

  static public final String
                             FILE_ENVIRONMENT    = "environment.properties";
  static public final String FILE_SERVER     = "lfs.xml";
  static public final String FILE_REPOSITORY = "repository";
  static public final String FILE_STATISTICS = "dbstat";
  static public final String FILE_LOG4J_PROPS = "log4j.properties";

  //-----------------------------------------------------------
  //
  // Runtime properties
  //
  //-----------------------------------------------------------

  static public final String PROP_DOMAIN = "application";
  static public final String PROP_HOST    = "hostname";

  //-----------------------------------------------------------
  //
  // Database structure
  //
  //-----------------------------------------------------------

  static public final String DB_LFS_TABLE_NAME   = "LFS_LOG";
  static public final String DB_LFS_ACCOUNT_NAME = "lfsdb";
  /**
   * Hibernate dialect class names, spelled as the fully qualified names of classes in the
   * Hibernate dialect package.
   */
  static public final String DIALECT_POSTGREE    = "org.hibernate.dialect.PostgreSQLDialect";
  static public final String DIALECT_DERBY       = "org.hibernate.dialect.DerbyDialect";
  static public final String DIALECT_HSQLDB      = "org.hibernate.dialect.HSQLDialect";
  static public final String DIALECT_ORACLE      = "org.hibernate.dialect.OracleDialect";
  static public final String DIALECT_MYSQL       = "org.hibernate.dialect.MySQLDialect";

  //-----------------------------------------------------------
  //
  // Standard formatting
  //
  //-----------------------------------------------------------

  static public final SimpleDateFormat
                             dtf = new SimpleDateFormat( "dd-MM-yyyy HH:mm:ss" );

  //-----------------------------------------------------------
  //
  // Scheduler-related constants
  //
  //-----------------------------------------------------------

  static public final String JOB_GROUP_LFS      = "lfs";
  static public final String JOB_GROUP_REPORTS  = "reports";

  static public final String JOB_NAME_DBMAINT   = "DatabaseMaintenance";
  static public final String JOB_NAME_MEM_MON   = "MemoryMonitor";
  static public final String JOB_NAME_SES_MON   = "SessionMonitor";
  static public final String JOB_NAME_DB_COMMIT = "DatabaseCommit";

  //-----------------------------------------------------------
  //
  // Capacity constants
  //
  //-----------------------------------------------------------

  static public final String CAPACITY_1_DAY     = "1 Day";
  /**
   * Matched with equals in Configurator.setDbCapacity, so case and spacing must be exact: "2 days"
   * is rejected with IllegalArgumentException.
   */
  static public final String CAPACITY_2_DAY     = "2 Days";
  static public final String CAPACITY_3_DAY     = "3 Days";
  static public final String CAPACITY_4_DAY     = "4 Days";
  static public final String CAPACITY_5_DAY     = "5 Days";
  static public final String CAPACITY_6_DAY     = "6 Days";
  static public final String CAPACITY_1_WEEK    = "1 Week";
  static public final String CAPACITY_2_WEEK    = "2 Weeks";
  static public final String CAPACITY_3_WEEK    = "3 Weeks";
  /**
   * The month labels map to 31, 62, 93 and 186 days in setDbCapacity.
   */
  static public final String CAPACITY_1_MONTH   = "1 Month";
  static public final String CAPACITY_2_MONTH   = "2 Months";
  static public final String CAPACITY_3_MONTH   = "3 Months";
  static public final String CAPACITY_6_MONTH   = "6 Months";
  /**
   * Maps to 365 days, or 31536000000 ms.
   */
  static public final String CAPACITY_1_YEAR    = "1 Year";
  /**
   * Maps to a capacity of -1, which commit writes to the file as dayCapacity "-1".
   */
  static public final String CAPACITY_UNLIMITED = "Unlimited";
}
