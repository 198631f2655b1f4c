/* Stand-in for the monitoring host's adapter SDK: the loggers the host hands its adapters. */
package com.integrien.alive.common.adapter3;

public class AdapterLoggerFactory {

   public Logger getLogger(Class<?> type) {
      return Logger.getDefaultLogger(type);
   }
}
