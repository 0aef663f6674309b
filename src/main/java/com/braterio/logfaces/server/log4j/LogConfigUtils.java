/*
 * Helpers that change the running Log4j setup or build file appenders and layouts for it.
 * toggleRootLogLevel flips the root logger between TRACE and INFO and re-attaches its appenders at
 * the new level. The create methods only build objects and leave attaching them to the caller.
 */
package com.braterio.logfaces.server.log4j;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.core.layout.XmlLayout;

public class LogConfigUtils {

  public static void toggleRootLogLevel() {
    LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    Configuration conf = ctx.getConfiguration();

    Map<String, LoggerConfig> loggers = conf.getLoggers();
    LoggerConfig rootLogger = loggers.get(LogManager.ROOT_LOGGER_NAME);
    // Any level other than TRACE switches to TRACE, so a root at WARN goes to TRACE and a second
    // call then gives INFO.
    Level level = ( rootLogger.getLevel().equals(Level.TRACE)) ? Level.INFO : Level.TRACE;
    rootLogger.setLevel(level);

    org.apache.logging.log4j.core.Logger root = (org.apache.logging.log4j.core.Logger) LogManager.getRootLogger();
    // The appenders are copied into a list before the loop changes the logger config.
    ArrayList<Appender> appenders = Lists.newArrayList(root.getAppenders().values());

    for (Appender item : appenders) {
      rootLogger.removeAppender(item.getName());
      // Re-adding sets the appender reference's level to the new level, so events below it are
      // filtered at this appender as well as by the logger.
      rootLogger.addAppender(item, level, null);
      ctx.updateLoggers();
    }
    org.apache.logging.log4j.Logger logger = LogManager.getLogger(LogConfigUtils.class);
    logger.info("logging level set to {}", level.toString());
  }

  public static FileAppender createXmlFileAppender(String path) {
    XmlLayout layout = XmlLayout.newBuilder()
            .setLocationInfo(true)
            .setIncludeStacktrace(true)
            .setIncludeTimeMillis(true)
            .setCompact(false)
            .setComplete(true)
            .build();

    // withAppend(false) truncates the file when it is opened, and setComplete(true) writes the
    // enclosing XML root so the file forms a whole document.
    return FileAppender.newBuilder()
            .setName("xml-appender")
            .withFileName(path)
            .withAppend(false)
            .setLayout(layout)
            .build();
  }

  public static FileAppender createPatternFileAppender(String path, String pattern) {
    PatternLayout layout = PatternLayout.newBuilder()
            .withPattern(pattern)
            .build();
    return FileAppender.newBuilder()
            .setName("FILE")
            .withFileName(path)
            .withAppend(false)
            .setLayout(layout)
            .build();
  }

  public static PatternLayout createPatternLayout(String pattern) {
    return PatternLayout.newBuilder()
            .withPattern(pattern)
            .build();
  }

}
