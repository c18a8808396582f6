/*
 * Routes log4j loggers to rolling files in the directory named by the LOG_DIR system property.
 * getLogger detaches a logger from its parents, sets its level and gives it one file appender;
 * appenders are cached by file name, so loggers that share a file share one appender. init reads
 * size and retention settings, attaches agent.log and error.log to the root logger, drops the
 * console appender and sends the SNMP and Kafka library loggers to their own files. When LOG_DIR
 * is unset, no files are touched and loggers only get their level and additivity set. A separate
 * counter map throttles repeated messages per category.
 */
package net.nordarel.agent.logger;

import com.google.common.collect.Sets;
import com.typesafe.config.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.nordarel.agent.common.Utils;

import org.apache.log4j.Appender;
import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.net.SyslogAppender;

public class LoggerFactory {

    private static final String INFO_PATTERN =  "%d{ISO8601} %-5p %-20.20t [%25.25C{1.}]: %m%n";
    private static final String ERROR_PATTERN = "%d{ISO8601} %-5p %-20.20t [%-20C{1}:%-3L]: %m%n";

    /**
     * Read once when the class loads, so setting LOG_DIR later has no effect.
     */
    @Nullable private static final String logsDir = findLogDir();

    private static final Map<String, RollingFileAppender> appenders = new ConcurrentHashMap<>();
    /**
     * Set by init. Appenders built before init use the values present at that time, which are null
     * and 0.
     */
    private static String maxFileSize;
    private static int keep;
    private static final Map<String, Long> throttledLogging = new ConcurrentHashMap<>();
    private static final Object lock = new Object();

    public static void init(Config config) {
        if (logsDir == null)
            return;
        maxFileSize = config.getString("logs.maxFileSize");
        keep = config.getInt("logs.keep");

        redirectRootLogger();

        Logger.getRootLogger().info("LOGS_DIR=" + logsDir + ", maxBackupIndex=" + keep + ", maxFileSize=" + maxFileSize);

        switchAppenders("org.snmp4j.Snmp", Level.INFO, "snmp.log");

        // These library loggers all map to kafka.log, so the cache gives them one shared appender
        // and one file.
        switchAppenders("kafka", Level.INFO, "kafka.log");
        switchAppenders("org.apache.kafka", Level.INFO, "kafka.log");
        switchAppenders("kafka.controller", Level.INFO, "kafka.log");
        switchAppenders("state.change.logger", Level.INFO, "kafka.log");
        switchAppenders("kafka.request.logger", Level.INFO, "kafka.log");
        switchAppenders("kafka.authorizer.logger", Level.INFO, "kafka.log");
        switchAppenders("org.org.apache.kafka.clients.consumer.ConsumerConfig", Level.INFO, "kafka.log");
    }

    public static Logger getLogger(String loggerName) {
        return getLogger(loggerName, Level.INFO, "agent.log");
    }

    public static Logger getLogger(String loggerName, String fileName) {
        return getLogger(loggerName, Level.INFO, fileName);
    }

    public static Logger getLogger(String loggerName, Level level, String fileName) {
        return switchAppenders(loggerName, level, fileName);
    }

    private static Logger switchAppenders(String loggerName, Level level, String fileName) {
        synchronized (lock) {
            Logger log = Logger.getLogger(loggerName);
            // Additivity is switched off even without a log directory, so this logger's messages
            // no longer propagate to the root logger's appenders.
            log.setAdditivity(false);
            log.setLevel(level);
            return switchAppenders(log, level, fileName);
        }
    }

    private static Logger switchAppenders(Logger log, Level level, String fileName) {
        if (logsDir == null)
            return log;

        Enumeration allAppenders = log.getAllAppenders();
        while (allAppenders.hasMoreElements()) {
            Appender app = (Appender) allAppenders.nextElement();
            // A logger that already has an appender named after the file is left as it is, so
            // repeated getLogger calls for the same name keep its setup.
            if (app.getName().equals(fileName))
                return log;
        }

        RollingFileAppender appender = appender(fileName, INFO_PATTERN, level);
        switchAppenders(log, appender);
        return log;
    }

    @Nullable
    private static RollingFileAppender appender(String fileName, String pattern, Level level) {
        // The first request for a file fixes its pattern and threshold. For example, once "a.log"
        // exists at INFO, a later DEBUG request for "a.log" still gets the INFO threshold. A null
        // result is not stored, so creation is tried again on the next request.
        return appenders.computeIfAbsent(fileName, k -> makeAppenderAndRoll(fileName, pattern, level));
    }

    @Nullable
    private static RollingFileAppender makeAppenderAndRoll(String fileName, String pattern, Level level) {
        try {

            EnhancedPatternLayout layout = new EnhancedPatternLayout(pattern);
            RollingFileAppender appender = new RollingFileAppender(layout, logsDir + File.separator + fileName, true);
            appender.setName(fileName);
            appender.setMaxBackupIndex(keep);
            appender.setMaxFileSize(maxFileSize);
            appender.setThreshold(level);
            // Rolling at creation moves the previous file to a numbered backup, keeping at most
            // keep backups, so each new appender starts on an empty file.
            appender.rollOver();

            return appender;
        } catch (IOException e) {
            Logger.getRootLogger().error("Can not create log file '" + fileName + "': " + e);
        }
        return null;
    }

    /**
     * Removes every current appender that is not among added, then attaches the non-null ones. A
     * logger moved from one file to another therefore stops writing to the first file.
     */
    private static void switchAppenders(Logger logger, Appender... added) {
        ArrayList<Appender> list = Collections.list(logger.getAllAppenders());
        Set<Appender> oldAppenders = Sets.newHashSet(list);
        Set<Appender> newAppenders = Sets.newHashSet(Arrays.asList(added));
        Set<Appender> toRemove = Sets.difference(oldAppenders, newAppenders);
        toRemove.forEach(logger::removeAppender);
        for (Appender appender : added) {
            if (appender != null) {
                logger.addAppender(appender);
                if (appender instanceof RollingFileAppender) {
                    RollingFileAppender ra = (RollingFileAppender) appender;
                    // Redirects are reported only when the common debug level is above 1.
                    if (Utils.getDebugLevel() > 1)
                        Logger.getLogger(LoggerFactory.class).info("Redirecting log: " + logger.getName() + " -> " + ra.getFile() + "; level=" + ra.getThreshold());
                }
                if (appender instanceof SyslogAppender) {
                    SyslogAppender sa = (SyslogAppender) appender;
                    if (Utils.getDebugLevel() > 1)
                        Logger.getLogger(LoggerFactory.class).info("Redirecting log: " + logger.getName() + " -> syslog on " + sa.getSyslogHost() + "; level=" + sa.getThreshold());
                }
            }
        }
    }

    private static void redirectRootLogger() {
        if (logsDir == null)
            return;
        // Built directly rather than through appender(). The puts below replace any cached
        // appender for these names, so later getLogger calls for agent.log reuse the root logger's
        // instance.
        RollingFileAppender fileInfo = makeAppenderAndRoll("agent.log", INFO_PATTERN, Level.INFO);
        RollingFileAppender fileError = makeAppenderAndRoll("error.log", ERROR_PATTERN, Level.ERROR);

        // A file that could not be created is left out of the cache, so a later call tries again.
        if (fileInfo != null)
            appenders.put("agent.log", fileInfo);
        if (fileError != null)
            appenders.put("error.log", fileError);

        Logger rl = Logger.getRootLogger();
        rl.addAppender(fileInfo);
        rl.addAppender(fileError);

        removeConsoleLog();
    }

    private static void removeConsoleLog() {
        Logger rl = Logger.getRootLogger();
        rl.removeAppender("CONSOLE");
    }

    public static String findLogDir() {
        return System.getProperty("LOG_DIR");
    }

    /**
     * Resets every category, so each starts again at count 0 and logs freely.
     */
    public static void clearThrottledLogCounters() {
        throttledLogging.clear();
    }

    /**
     * Per-category throttle. The message is logged while the category's call count is at most
     * suppressAfter, and after that only on counts divisible by reminderCount, with the count
     * appended. For example, with suppressAfter 2 and reminderCount 5, calls at counts 0, 1 and 2
     * log, counts 3 and 4 are silent, and count 5 logs "msg (5 suppressed)". reminderCount must be
     * non-zero, or the modulo throws ArithmeticException.
     */
    public static void log(Logger log, Level level, String category, int suppressAfter, int reminderCount, String message) {
        Long count = throttledLogging.computeIfAbsent(category, k -> 0L);

        if (count <= suppressAfter) {
            log.log(level, message);
        }

        // A count that is at most suppressAfter and divisible by reminderCount logs twice, once
        // plain and once with the count.
        if (count > 0 && count % reminderCount == 0) {
            log.log(level, message + " (" + count + " suppressed)");
        }

        throttledLogging.put(category, count + 1);
    }
}
