/*
 * Looks up the display names for one replicated array pair. It decides from the pair reference's
 * server guid whether the pair lives on the local server, then runs ArrayPairsDataHandler for that
 * side. From that list it takes the first entry whose replicated array pair reference equals the
 * input. An empty ArrayPairInfoData comes back when the list is empty or nothing matches.
 */
package com.vmware.srm.client.abr.am;

import com.vmware.dr.client.shared.data.abr.ArrayPairInfoData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.abr.am.data.ArrayPairData;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;

@DrInputType(MoRefData.class)
public class ArrayPairInfoDataHandler implements SrmRequestHandler {

   @Override
   public Promise<ArrayPairInfoData> handle(DrData input, SrmRequestContext context) {
      MoRefData arrayPair = (MoRefData) input;
      // A guid equal to this server's means local; any other guid makes ArrayPairsDataHandler
      // query the paired server's guid instead.
      boolean isLocal = ((SrmServer) context.extServer()).guid().equals(arrayPair.getServerGuid());
      // The handler is created and called directly rather than dispatched, so it uses the same
      // request context.
      ArrayPairsDataHandler arrayPairsDataHandler = new ArrayPairsDataHandler();
      return arrayPairsDataHandler
            .handle(new BooleanDrData(isLocal), context)
            .thenApply(arrayPairData -> {
               if (arrayPairData.isEmpty()) {
                  return new ArrayPairInfoData();
               }

               // Entries without a replicated array pair reference are skipped, and matching uses
               // MoRefData equality against the input reference.
               ArrayPairData pairData = arrayPairData.stream()
                     .filter(data -> data.getReplicatedArrayPairMoRef() != null &&
                           data.getReplicatedArrayPairMoRef().equals(arrayPair))
                     .findFirst()
                     .orElse(null);

               if (pairData == null) {
                  return new ArrayPairInfoData();
               }

               // Only the pair name and the two array manager names are copied; no other
               // ArrayPairData fields go into the result.
               ArrayPairInfoData result = new ArrayPairInfoData();
               result.setArrayPairName(pairData.getArrayPairName());
               result.setLocalArrayManagerName(pairData.getLocalArrayManagerName());
               result.setRemoteArrayManagerName(pairData.getRemoteArrayManagerName());

               return result;
            });
   }
}
