package com.britelin.util.logging;

import java.util.HashMap;
import java.util.logging.Level;

/**
 * Named logger writing through java.util.logging under the same name, so its levels and handlers
 * are configured there. Every message has a source, a text and optional data; a Throwable as data
 * is logged with its stack trace. The logX() methods tell whether that level is enabled.
 */
public class Logger {

  private static final HashMap loggers = new HashMap();

  private final java.util.logging.Logger logger;

  private Logger(String name) {
    logger = java.util.logging.Logger.getLogger(name);
  }

  public static Logger getLogger(String name) {
    synchronized (loggers) {
      Logger l = (Logger) loggers.get(name);
      if (l == null)
        loggers.put(name, l = new Logger(name));
      return l;
    }
  }

  private void log(Level level, String source, String message, Object data) {
    if (!logger.isLoggable(level))
      return;
    if (data instanceof Throwable)
      logger.logp(level, source, null, message, (Throwable) data);
    else
      logger.logp(level, source, null, data == null ? message : message + " " + data);
  }

  public boolean logDebug() {
    return logger.isLoggable(Level.FINE);
  }

  public boolean logInfo() {
    return logger.isLoggable(Level.INFO);
  }

  public boolean logWarning() {
    return logger.isLoggable(Level.WARNING);
  }

  public void logDebug(String source, String message, Object data) {
    log(Level.FINE, source, message, data);
  }

  public void logInfo(String source, String message, Object data) {
    log(Level.INFO, source, message, data);
  }

  public void logWarning(String source, String message, Object data) {
    log(Level.WARNING, source, message, data);
  }

  public void logError(String source, String message, Object data) {
    log(Level.SEVERE, source, message, data);
  }

  public void debug(String source, String message, Object data) {
    logDebug(source, message, data);
  }

  public void info(String source, String message, Object data) {
    logInfo(source, message, data);
  }

  public void error(String source, String message, Object data) {
    logError(source, message, data);
  }
}
