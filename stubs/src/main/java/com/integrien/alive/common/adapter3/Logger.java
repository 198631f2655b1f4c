/* Stand-in for the monitoring host's adapter SDK: the adapter log, written through slf4j under the class's name. */
package com.integrien.alive.common.adapter3;

import org.slf4j.LoggerFactory;

/**
 * Passes each call to an slf4j logger named after the class; error(Object) also logs a Throwable's
 * stack trace.
 */
public class Logger {

   private final org.slf4j.Logger _log;

   private Logger(Class<?> type) {
      _log = LoggerFactory.getLogger(type);
   }

   public static Logger getDefaultLogger(Class<?> type) {
      return new Logger(type);
   }

   public boolean isInfoEnabled() {
      return _log.isInfoEnabled();
   }

   public void trace(String message) {
      _log.trace(message);
   }

   public void debug(String message) {
      _log.debug(message);
   }

   public void info(String message) {
      _log.info(message);
   }

   public void warn(String message) {
      _log.warn(message);
   }

   public void warn(String message, Throwable error) {
      _log.warn(message, error);
   }

   public void error(String message) {
      _log.error(message);
   }

   public void error(Object message) {
      _log.error(String.valueOf(message), message instanceof Throwable ? (Throwable) message : null);
   }

   public void error(String message, Throwable error) {
      _log.error(message, error);
   }
}
