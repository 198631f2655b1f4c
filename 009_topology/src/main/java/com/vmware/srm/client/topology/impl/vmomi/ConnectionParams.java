/*
 * Holds connection timeouts and pool limits read once, during class initialisation, from Config;
 * if loading Config reports an error, the Config defaults are used instead. The getters return
 * these cached values, so later Config changes are not seen.
 */
package com.vmware.srm.client.topology.impl.vmomi;

import com.vmware.dr.ui.tools.utilities.OperationWaiter;
import com.vmware.srm.client.topology.impl.init.Config;

public class ConnectionParams {

   private static int CONNECT_TIMEOUT;
   private static int SOCKET_TIMEOUT;
   private static int MAX_CONNECTIONS;
   private static int MAX_CONNECTIONS_PER_ROUTE;

   static {
      OperationWaiter<?> waiter = Config.get().ensureLoaded();
      if (waiter.getError() == null) {
         // Timeouts are narrowed to int with intValue, so a value beyond the int range wraps
         // instead of being clamped.
         CONNECT_TIMEOUT = Long.valueOf(Config.get().getConnectTimeout()).intValue();
         SOCKET_TIMEOUT = Long.valueOf(Config.get().getSocketTimeout()).intValue();
         MAX_CONNECTIONS = Config.get().getMaxConnections();
         MAX_CONNECTIONS_PER_ROUTE = Config.get().getMaxConnectionsPerRoute();
      } else {
         // Fallback path: every field takes its Config default when loading reported an error.
         CONNECT_TIMEOUT = Config.DEFAULT_CONNECT_TIMEOUT.intValue();
         SOCKET_TIMEOUT = Config.DEFAULT_SOCKET_TIMEOUT.intValue();
         MAX_CONNECTIONS = Config.DEFAULT_MAX_CONNECTIONS;
         MAX_CONNECTIONS_PER_ROUTE = Config.DEFAULT_MAX_CONNECTIONS_PER_ROUTE;
      }
   }

   static public int getConnectTimeout() {
      // Returns the value fixed at class initialisation.
      return CONNECT_TIMEOUT;
   }

   static public int getSocketTimeout() {
      return SOCKET_TIMEOUT;
   }

   static public int getMaxConnections() {
      return MAX_CONNECTIONS;
   }

   static public int getMaxConnectionsPerRoute() {
      return MAX_CONNECTIONS_PER_ROUTE;
   }

}
