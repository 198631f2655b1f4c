/*
 * Adds or removes placeholder datastores on the local SRM server or on its paired server, as the
 * request's local flag selects. It works as a promise chain: resolve the SRM service, read its
 * content to make a stub for the placeholder datastore manager, start the add or remove call with
 * a FuturePromise as its callback, and wrap the returned task reference in an OperationResult. The
 * result's entity is the DrServiceInstance of the chosen server.
 */
package com.vmware.srm.client.sites.configure;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.configure.data.PlaceholderDatastoreMutationData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.dr.PlaceholderDatastoreManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The handler is bound to PlaceholderDatastoreMutationData, and handle casts its input to that
 * type without checking it first.
 */
@DrInputType(PlaceholderDatastoreMutationData.class)
public class PlaceholderDatastoresMutationDataHandler implements SrmRequestHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(PlaceholderDatastoresMutationDataHandler.class);

   @Override
   public Promise<OperationResult> handle(DrData input, SrmRequestContext context) {
      PlaceholderDatastoreMutationData data = (PlaceholderDatastoreMutationData)input;

      // Used only for tracing, but it picks the guid by the same rule as the result entity: the
      // extension server's own guid when local, the pair's server guid otherwise.
      LOGGER.trace("Add Placeholder Datastores for server with guid: [{}], local:[{}]",
               data.isLocal() ? ((SrmServer)context.extServer()).guid() : ((SrmPairSetup)context.pairSetup()).pairServerGuid(),
               data.isLocal());

      // The flag passed is true exactly when the request is not local.
      return TopologyUtil.getSrmService(context, !data.isLocal())
            .thenCompose(this::getPlaceholderDatastoreManager)
            .thenCompose(manager -> executeMutationOp(data, manager))
            .thenApply((ManagedObjectReference taskRef) -> {
               OperationResult result = new OperationResult();
               // The entity is the DrServiceInstance reference of the server the operation
               // targeted, with its guid chosen by the same local or pair rule as the log line.
               result.setEntity(new MoRefData(ClientUtils.createMoRef("DrServiceInstance",
                     "DrServiceInstance",
                     data.isLocal() ? ((SrmServer) context.extServer()).guid() : ((SrmPairSetup)context.pairSetup()).pairServerGuid())));
               // The task reference is whatever the manager call completed the FuturePromise with.
               result.setTask(new MoRefData(taskRef));
               return result;
            });
   }

   /**
    * The content must be fetched before the stub can be made, because the manager's reference is
    * read from content.placeholderDatastoreManager.
    */
   private Promise<PlaceholderDatastoreManager> getPlaceholderDatastoreManager(SrmService srmService) {
      return srmService
            .getContent()
            .thenApply(content -> (PlaceholderDatastoreManager) srmService.createStub(
                  content.placeholderDatastoreManager));
   }

   private Promise<? extends ManagedObjectReference> executeMutationOp(
         PlaceholderDatastoreMutationData data,
         PlaceholderDatastoreManager placeholderDatastoreManager) {
      // The FuturePromise is both the manager's completion callback and the return value, so it
      // resolves with the task reference when the server answers.
      FuturePromise<ManagedObjectReference> futurePromise = new FuturePromise<>();
      switch (data.getMutationType()) {
         case Modify:
            placeholderDatastoreManager.addDatastore(data.getPlaceholderDatastores(), futurePromise);
            break;
         case Delete:
            placeholderDatastoreManager.removeDatastore(data.getPlaceholderDatastores(), futurePromise);
            break;
         // Any mutation type other than Modify or Delete is rejected before any server call, so
         // handle's chain fails with this IllegalArgumentException.
         default:
            return Promises.reject(new IllegalArgumentException("Illegal enum value: " + data.getMutationType()));
      }
      return futurePromise;
   }
}
