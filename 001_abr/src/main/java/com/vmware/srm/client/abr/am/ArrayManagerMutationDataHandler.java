/*
 * Runs one of three asynchronous array manager mutations, chosen by the request's mutation type:
 * discover array pairs, delete, or edit. Each resolves to an OperationResult that pairs the array
 * manager reference with the reference of the server task the call started. Discover and edit
 * build an ArrayManager stub on the SRM service found for the reference. Delete instead goes
 * through the storage manager of the server named by the reference's guid. Discover first checks
 * storage privileges and can end early with an empty result.
 */
package com.vmware.srm.client.abr.am;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.abr.am.data.ArrayManagerMutationData;
import com.vmware.srm.client.abr.am.utils.ArrayManagerUtils;
import com.vmware.srm.client.abr.utils.AbrUtils;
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
import com.vmware.vim.binding.vmodl.RuntimeFault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * If the mutation operation is in local side, runs the mutation operation in local server. If it is
 * in remote side, runs the operation in remote server.
 */
@DrInputType(ArrayManagerMutationData.class)
public class ArrayManagerMutationDataHandler implements SrmRequestHandler {

   private static final Logger LOGGER = LoggerFactory
         .getLogger(ArrayManagerMutationDataHandler.class);

   @Override
   public Promise<OperationResult> handle(DrData input, SrmRequestContext context) {
      // The cast relies on callers passing the type declared in @DrInputType; the array manager
      // reference read here is shared by the discover and delete branches.
      ArrayManagerMutationData inputData = (ArrayManagerMutationData) input;
      MoRefData amMoRef = inputData.getArrayManagerRef();
      SrmServersView view = (SrmServersView) context.view();

      switch (inputData.getMutationType()) {
         case DiscoverArrayPairs:
            return discoverArrays(view, amMoRef);
         case Delete:
            return removeArrayManager(view, amMoRef);
         case Edit:
            return editArrayManager(view, inputData);
         default:
            // Thrown directly instead of returned as a rejected promise, so an unknown type fails
            // synchronously inside handle().
            throw new RuntimeFault(
                  "Unknown array manager mutation type: " + inputData.getMutationType());
      }

   }

   private Promise<OperationResult> discoverArrays(SrmServersView view, MoRefData amMoRef) {
      // users could perform the discoverArrayPairs operation for local and remote pair array
      // managers if they have the sufficient privileges
      return ArrayManagerUtils.getStoragePrivileges(view, amMoRef, null).thenCompose(map -> {
         // A missing map entry counts as no privilege, the same as false.
         Boolean hasPrivilege = map.get(amMoRef);
         if (hasPrivilege == null || !hasPrivilege) {
            LOGGER.trace(
                  "User does not have sufficient permissions to start discover array pairs for [{}].",
                  amMoRef);
            // Lacking privilege is not an error: the promise resolves with an empty
            // OperationResult that carries no array manager or task reference.
            return Promises.resolve(new OperationResult());
         }

         // Discovery runs against the stub for amMoRef on the SRM service resolved by
         // TopologyUtil, the same lookup editArrayManager uses.
         return TopologyUtil.getSrmService(view, amMoRef, false).thenApply(srmService -> {
            return (ArrayManager) srmService.createStub(amMoRef);
         }).thenCompose(arrayManager -> {
            LOGGER.trace("Starting discover array pairs for [{}].", amMoRef);
            // The FuturePromise is handed to the asynchronous call as its callback, and it
            // completes with the started task's reference; the chain continues only once that
            // happens.
            FuturePromise<ManagedObjectReference> futurePromise = new FuturePromise<>();
            arrayManager.discoverArrays(futurePromise);
            return futurePromise.thenApply(taskMoRef -> {
               return new OperationResult(amMoRef, new MoRefData(taskMoRef));
            });
         });
      });
   }

   private Promise<OperationResult> removeArrayManager(SrmServersView view,
         MoRefData amMoRef) {
      // Deletion is a call on the StorageManager of the server identified by the reference's guid,
      // passing the array manager reference, rather than a call on the array manager stub itself.
      return AbrUtils.getStorageManager(view, amMoRef.getServerGuid())
            .thenCompose(storageManager -> {
               LOGGER.trace("Starting remove of the array manager [{}].", amMoRef);
               FuturePromise<ManagedObjectReference> futurePromise = new FuturePromise<>();
               storageManager.deleteArrayManager(amMoRef, futurePromise);
               return futurePromise.thenApply(taskMoRef -> {
                  return new OperationResult(amMoRef, new MoRefData(taskMoRef));
               });
            });
   }

   private Promise<OperationResult> editArrayManager(SrmServersView view,
         ArrayManagerMutationData inputData) {
      MoRefData amMoRef = inputData.getArrayManagerRef();

      return TopologyUtil.getSrmService(view, amMoRef, false).thenApply(srmService -> {
         return (ArrayManager) srmService.createStub(amMoRef);
      }).thenCompose(arrayManager -> {
         LOGGER.trace("Starting reconfigure of the array manager [{}].", amMoRef);
         FuturePromise<ManagedObjectReference> futurePromise = new FuturePromise<>();
         // The new name and the adapter spec built from the connection parameters go in a single
         // reconfigure call, so both are applied by one server task.
         arrayManager.reconfigure(inputData.getArrayManagerName(),
               ArrayManagerUtils.prepareAdapterSpec(inputData.getConnectionParams()),
               futurePromise);
         return futurePromise.thenApply(taskMoRef -> {
            return new OperationResult(amMoRef, new MoRefData(taskMoRef));
         });
      });
   }
}
