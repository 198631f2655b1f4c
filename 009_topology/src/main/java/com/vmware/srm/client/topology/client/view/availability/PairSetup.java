package com.vmware.srm.client.topology.client.view.availability;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.topology.client.Topology;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

/**
 * A pairing between an {@link ExtensionServer} and its pair server.
 * Communication with a pair is of special interest, because it can mean "communication with
 * Remote-VC".
 */
public interface PairSetup<T extends ExtensionServer<?>> {

   /**
    * Gets the server of this {@link PairSetup}.
    */
   T server();

   /** Returns the name of the remote pair. */
   String pairServerName();

   /** Returns the Vmomi reference of the remote pair. */
   ManagedObjectReference pairServerVmomiRef();

   /** Gets the guid of the pair service. */
   String pairServerGuid();

   /** Gets the guid of the pair VC. */
   String pairVcGuid();

   /** Gets the name of the pair VC. */
   String pairVcName();

   /** Resolves the pair of the server. */
   Promise<T> getPairServer();


   /**
    * Login on the pair server.
    */
   Promise<Void> remoteLogin();


   /**
    * Retrieve the VMODL version common to both sides of the pair.
    */
   Promise<VmodlVersion> getCommonVmodlVersion();

   /** Pair setup exception holder. */
   public class PairSetupException extends Topology.TopologyException {
      private static final long serialVersionUID = 226436467532459630L;

      /**
       * Message and cause come from the wrapped exception, which must not be null.
       */
      public PairSetupException(Exception cause) {
         super(cause);
      }
   }

   /** Exception used to notify when the remote login has failed. */
   public class RemoteLoginFailed extends PairSetupException {
      private static final long serialVersionUID = 9015782512724168439L;

      /**
       * Extends PairSetupException, so handlers for PairSetupException or TopologyException also
       * catch remote login failures.
       */
      public RemoteLoginFailed(Exception cause) {
         super(cause);
      }
   }

}
