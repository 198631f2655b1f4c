package com.vmware.srm.client.topology.client.view.availability.srm;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServer;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.srm.client.topology.impl.utils.L10N;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.util.ArrayList;

import org.apache.commons.lang.Validate;

/**
 * Immutable representation of SRM server as entity in topology.
 */
public interface SrmServer extends ExtensionServer<SrmService> {

   @Override
   default Promise<String> getName() {
      // The name is the site name from the SRM service instance content, not the host from the
      // URL.
      return service().getServiceInstance()
         .thenCompose(si -> {
            // retrieveContent completes the passed FuturePromise, which lets the callback result
            // join the promise chain.
            FuturePromise<ServiceInstanceContent> contentPromise = new FuturePromise<>();
            si.retrieveContent(contentPromise);
            return contentPromise;
         }).thenApply(content -> content.getSiteName());
   }

   /**
    * Convenience method to provide the only SRM pair presented for this SRM server.
    * @return Promise that resolves to the {@link SrmPairSetup} or null if not found.
    */
   default Promise<SrmPairSetup> getPair() {
      // Collects every pair but returns only the first. An empty stream resolves to null rather
      // than failing. The list starts sized for one because a single pair is expected.
      return getPairs()
         .reduce(new ArrayList<SrmPairSetup>(1), (list, pair) -> {
         list.add(pair);
         return list;
      }).thenApply(list -> {
         if (list.isEmpty()) {
            return null;
         }
         return list.get(0);
      });
   }

   @Override
   Stream<SrmPairSetup> getPairs();


   /**
    * Runtime exception to denote that server need reconfigure to reflect changes in SRM server pair.
    */
   class ReconfigureNeededException extends ExtensionServer.GetPairFailedException {

      private static final long serialVersionUID = -796357042242052402L;

      private final ManagedObjectReference _rsRef;
      private final String _pairSrmUuid;

      /**
       * The message is localized before validation runs. A null remoteSiteRef or an empty
       * pairSrmUuid throws IllegalArgumentException from Validate.
       */
      public ReconfigureNeededException(URI url, ManagedObjectReference remoteSiteRef, String pairSrmUuid) {
         super(L10N.localize("srmServer.reconfigureNeeded", url));
         Validate.notNull(remoteSiteRef, "remoteSiteRef");
         Validate.notEmpty(pairSrmUuid, "pairSrmUuid");
         _rsRef = remoteSiteRef;
         _pairSrmUuid = pairSrmUuid;
      }

      public ManagedObjectReference getRemoteSiteRef() {
         return _rsRef;
      }

      public String getPairSrmUuid() {
         return _pairSrmUuid;
      }
   }
}
