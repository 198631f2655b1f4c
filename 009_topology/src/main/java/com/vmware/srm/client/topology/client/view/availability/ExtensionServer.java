package com.vmware.srm.client.topology.client.view.availability;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.topology.client.Topology;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.impl.utils.L10N;

import java.net.URI;

import org.apache.commons.lang.Validate;

/**
 * Extension services, such as HMS, which can be paired.
 * Read the doc of {@link PairSetup}.
 */
public interface ExtensionServer<T extends Service<?, ?>> extends Server<T> {

   /** Gives the VC the service is available at. */
   VcServer vc();

   /**
    * A stream of resolved {@link PairSetup pairings} that are re-emitted every time the state change
    * in the backend.
    */
   Stream<? extends PairSetup<? extends ExtensionServer<T>>> getPairs();

   /**
    * Gets the pair of that server for the given pair VC.
    * Rejects with {@link GetPairFailedException} if no pair is found.
    * @param pairVcGuid the guid of the pair VC
    *
    * @throws IllegalArgumentException if the provided GUID is empty
    */
   default Promise<? extends PairSetup<? extends ExtensionServer<T>>> getPairBy(String pairVcGuid) {
      // A null or empty guid throws IllegalArgumentException straight away, before any promise
      // exists, instead of rejecting.
      Validate.notEmpty(pairVcGuid, "pairVcGuid");
      // Takes the first emitted pairing whose pair VC guid matches. materialize turns a failure
      // into a result, so a stream that ends without a match can be told apart from a real error.
      return getPairs().filter(pairSetup -> pairVcGuid.equals(pairSetup.pairVcGuid())).next()
         .materialize().thenCompose(promiseResult -> {
            if (promiseResult.isSuccessful()) {
               return Promises.resolve(promiseResult.getResult());
            }

            Exception cause = promiseResult.getError();
            // The stream completing without a match is reported as GetPairFailedException with the
            // guid as its message. Any other error is passed on unchanged.
            if (cause instanceof Stream.StreamCompleteException) {
               return Promises.reject(new GetPairFailedException(pairVcGuid));
            }

            return Promises.reject(cause);
         });
   }

   /** Exception that notifies the caller that pair(s) for
    * a given server failed to return.*/
   @SuppressWarnings("serial")
   class GetPairFailedException extends Topology.TopologyException {
      private static final String MSG_KEY = "extServer.retrievePairsFailed";

      public GetPairFailedException(URI extUrl, Exception cause) {
         // The localized text and the cause's message are joined with no separator between them.
         super(L10N.localize(MSG_KEY, extUrl) + cause.getLocalizedMessage(), cause);
      }

      public GetPairFailedException(String msg) {
         super(msg);
      }

      public GetPairFailedException(Exception cause) {
         super(cause);
      }
   }

}
