/*
 * Starts a reload of storage adapters on the local or the paired server. handle picks the server
 * guid from the boolean input, obtains that server's storage manager, and calls reloadAdapters.
 * The returned task reference is wrapped in an OperationResult together with the service instance
 * reference of the same server.
 */
package com.vmware.srm.client.abr.storage;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.abr.utils.AbrUtils;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(BooleanDrData.class)
public class RescanSraDataHandler implements SrmRequestHandler {
   private static final Logger LOGGER = LoggerFactory.getLogger(RescanSraDataHandler.class);

   @Override
   public Promise<OperationResult> handle(DrData input, SrmRequestContext context) {
      BooleanDrData localData = (BooleanDrData) input;
      // True selects the local server's guid and false selects the paired server's guid. The same
      // guid is used both to find the storage manager and to build the result's service instance
      // reference.
      final String serverGuid = localData.getValue()
         ? ((SrmServer) context.extServer()).guid()
         : ((SrmPairSetup) context.pairSetup()).pairServerGuid();

      return AbrUtils.getStorageManager((SrmServersView) context.view(), serverGuid)
         .thenCompose(storageManager -> {
               LOGGER.trace("Starting rescan of SRAs for SRM server with guid [{}].", serverGuid);

               // reloadAdapters completes this promise with a task reference rather than a final
               // outcome, so the handler resolves with that task reference.
               final FuturePromise<ManagedObjectReference> taskPromise = new FuturePromise<>();
               storageManager.reloadAdapters(taskPromise);
               // The first reference names the service instance ("DrServiceInstance" type and
               // value, keyed by guid) that owns the task, and the second is the task itself.
               return taskPromise.thenApply(taskResult -> new OperationResult(
                  new MoRefData("DrServiceInstance", "DrServiceInstance", serverGuid),
                  new MoRefData(taskResult)));
            }
         );
   }
}
