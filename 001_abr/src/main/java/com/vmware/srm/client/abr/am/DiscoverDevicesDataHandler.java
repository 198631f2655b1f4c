/*
 * Starts device discovery on a replicated array pair and reports the started task. Two promises
 * run in parallel: one checks whether the remote site is connected, and the other creates an array
 * pair stub from the SRM service that owns the given reference. Once both resolve, discovery is
 * invoked, and its task reference is wrapped in an OperationResult keyed by the array pair
 * reference.
 */
package com.vmware.srm.client.abr.am;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.storage.ReplicatedArrayPair;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Handler for DiscoverDevices command
 */
@DrInputType(MoRefData.class)
public class DiscoverDevicesDataHandler implements SrmRequestHandler {

   @Override
   public Promise<OperationResult> handle(DrData input, SrmRequestContext context) {
      MoRefData arrayPairRef = (MoRefData) input;
      SrmServersView view = (SrmServersView) context.view();

      // In case remote site is unreachable,
      // rescanning of all arrays (including remote) will cause timeout
      Promise<Boolean> srmServersConnectedPromise = ConnectivityUtil.getRemoteSiteConnected(arrayPairRef, view);
      // we need both ArrayPair and SRM connected object
      Promise<ReplicatedArrayPair> arrayPairPromise = TopologyUtil.getSrmService(view, arrayPairRef, false)
            .thenApply(srmService -> (ReplicatedArrayPair) srmService.createStub(arrayPairRef));

      return arrayPairPromise
            .thenCombineCompose(srmServersConnectedPromise, (arrayPair, srmServersConnected) -> {
         FuturePromise<ManagedObjectReference> discoverDevicesTask = new FuturePromise<>();
         // The flag is the negation of connectivity, so it is true when the remote site is
         // unreachable; this keeps discovery away from the remote rescan that would time out.
         arrayPair.discoverDevices(!srmServersConnected, discoverDevicesTask);

         // The result pairs the input array pair reference with the discovery task reference.
         return discoverDevicesTask
               .thenApply(taskResult -> new OperationResult(arrayPairRef, new MoRefData(taskResult)));
      });
   }

}
