package com.vmware.srm.client.topology.client.view;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.srm.client.topology.client.Topology;

/**
 * Provides information for the topology servers.
 */
public interface ServersView {

   /**
    * Get stream of all local servers.
    */
   Stream<Server<?>> getLocalServers();

   /**
    * Gets all servers.
    */
   Stream<Server<?>> getAllServers();

   /** Gets a server for a given GUID.
    * @throws ServerNotFoundException if server is not found.
    */
   <T extends Server<?>> Promise<T> getServerBy(String serverGuid);

   /** Server not found exception. */
   public class ServerNotFoundException extends Topology.TopologyException {
      private static final long serialVersionUID = -8285441162061164101L;
      public final String guid;

      /**
       * A null guid shows as "null" in the message. The guid is also kept in a public field, so
       * callers can read it without parsing the text.
       */
      public ServerNotFoundException(String guid) {
         super("Server with UUID '" + guid + "' not found.");
         this.guid = guid;
      }
   }

   public class ViewInitException extends Topology.TopologyException {
      private static final long serialVersionUID = 7589929798279676081L;

      /**
       * Message and cause are both taken from the wrapped exception.
       */
      public ViewInitException(Exception cause) {
         super(cause);
      }
   }
}
