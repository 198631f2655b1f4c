/*
 * Removes a replicated array pair through its array manager and reports the started task. The
 * array manager reference from the input locates the owning SRM service, which creates an
 * ArrayManager stub. removeArrayPair is then called with the pair reference from the input, and
 * the task reference it yields is wrapped in an OperationResult.
 */
package com.vmware.srm.client.abr.am;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.abr.am.data.RemoveArrayPairData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.storage.ArrayManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Handler for RemoveArrayPair command
 */
@DrInputType(RemoveArrayPairData.class)
public class RemoveArrayPairDataHandler implements SrmRequestHandler {

   @Override
   public Promise<OperationResult> handle(DrData input, SrmRequestContext context) {
      RemoveArrayPairData inputData = (RemoveArrayPairData) input;
      MoRefData amMoRef = inputData.getArrayManagerRef();
      SrmServersView view = (SrmServersView) context.view();
      // The stub comes from whichever SRM service owns the array manager reference, so removal
      // runs on that manager's site.
      Promise<ArrayManager> amPromise = TopologyUtil.getSrmService(view, amMoRef, false)
            .thenApply(srmService -> (ArrayManager)srmService.createStub(amMoRef));

      return amPromise.thenCompose(arrayManager -> {
         FuturePromise<ManagedObjectReference> taskPromise = new FuturePromise<>();
         arrayManager.removeArrayPair(inputData.getReplicatedArrayPairMoRef(), taskPromise);
         // The result is keyed by the array manager reference, not by the removed pair, and
         // carries the removal task reference.
         return taskPromise.thenApply(taskResult -> new OperationResult(amMoRef, new MoRefData(taskResult)));
      });
   }
}
