package com.vmware.srm.client.topology.client.view;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.topology.client.view.certificate.CertificateValidityInfo;
import com.vmware.srm.client.topology.client.vmomi.Service;

import java.net.URI;
import java.util.List;

/** Composite of servers that provides misc information.
 * @param <T> Type of the service available at the server.
 */
public interface Server<T extends Service<?, ?>> {
   /**
    * If the server AND the service are available, returns
    * {@link Status#ok} otherwise returns the reason they're not available.
    */
   enum Status {
      unknown,
      no_connection,
      ssl_error,
      not_authenticated,
      login_failed,
      /**
       * This is the only value meaning both the server and its service are available; every other
       * constant names why they are not.
       */
      ok,
      internal_error
   }
   /** Service of the Server. */
   T service();

   /** URI of the server. */
   URI url();

   /** The Guid of the server. */
   String guid();

   /** Whether the server is local. */
   boolean isLocal();

   /**
    * Retrieves the name of the server.
    */
   Promise<String> getName();

   /** Gets the Servers's status. */
   Promise<Status> getStatus();

   /** The certificate issues generated while performing the connection. */
   List<CertificateValidityInfo> certificateIssues();

}
