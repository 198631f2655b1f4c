package com.vmware.srm.client.topology.client.view.availability.hms;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServer;
import com.vmware.srm.client.topology.client.vmomi.availability.hms.HmsService;
import com.vmware.vim.binding.hms.ServiceInstanceContent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** An HMS server abstraction. */
public interface HmsServer extends ExtensionServer<HmsService> {

   static final Logger LOGGER = LoggerFactory.getLogger(HmsServer.class);

   @Override
   default Promise<String> getName() {
      // Resolves the service instance, then fetches its content, and resolves with the site name
      // taken from that content.
      return service().getServiceInstance().thenCompose(si -> {
         // getContent takes the FuturePromise as its callback; the promise returned below settles
         // when that call completes.
         FuturePromise<ServiceInstanceContent> contentPromise = new FuturePromise<>();
         si.getContent(contentPromise);
         return contentPromise;
      }).thenApply(ServiceInstanceContent::getSiteName);
   }

   /** All pairs may contain 2 kind of HMS paring:
    * <ul>
    * <li> 1 - the real pair
    * <li> 2 - the same/local HMS
    * </ul>
    */
   @Override
   Stream<HmsPairSetup> getPairs();

   /**
    * Gets the pair with the given server guid. If no such pair exists rejects with
    * {@link ExtensionServer.GetPairFailedException}.
    *
    * @param pairServerGuid the pair guid
    */
   default Promise<HmsPairSetup> getPairByGuid(String pairServerGuid) {
      // This matches on the pair server guid, not the pair VC guid as getPairBy does, and does not
      // validate the argument; a null argument simply matches nothing.
      return getPairs()
         .filter(hmsPair -> hmsPair.pairServerGuid().equals(pairServerGuid))
         .next()
         .materialize()
         .thenCompose(
            pairsPromise -> {
               if (pairsPromise.isSuccessful()) {
                  return Promises.resolve(pairsPromise.getResult());
               }

               Exception cause = pairsPromise.getError();
               // A stream that ends without a match becomes GetPairFailedException. Any other
               // error is logged at warn level and passed on unchanged.
               if (cause instanceof Stream.StreamCompleteException) {
                  return Promises.reject(new ExtensionServer.GetPairFailedException(pairServerGuid));
               } else {
                  LOGGER.warn(
                     "Error occurred trying to get pair HMS with guid: {}",
                     pairServerGuid,
                     cause);
                  return Promises.reject(cause);
               }
            }
         );
   }
}
