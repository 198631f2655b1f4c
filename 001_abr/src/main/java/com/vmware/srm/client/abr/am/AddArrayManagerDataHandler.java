/*
 * Starts creation of an array manager on the local or paired SRM server and returns the resulting
 * task reference. The request's local flag picks the server, AbrUtils resolves that server's
 * storage manager, and createArrayManager reports the task through a FuturePromise callback whose
 * value is wrapped in an OperationResult.
 */
package com.vmware.srm.client.abr.am;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.abr.am.data.AddArrayManagerData;
import com.vmware.srm.client.abr.am.utils.ArrayManagerUtils;
import com.vmware.srm.client.abr.utils.AbrUtils;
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

/**
 * Resolves {@link AddArrayManagerData}.
 *
 */
@DrInputType(AddArrayManagerData.class)
public class AddArrayManagerDataHandler implements SrmRequestHandler {

   @Override
   public Promise<OperationResult> handle(
         DrData input, SrmRequestContext context) {
      AddArrayManagerData addArrayManagerData = (AddArrayManagerData) input;
      // Local requests use the extension server's guid and others the pair server's guid, so the
      // context must hold an SrmServer or an SrmPairSetup accordingly.
      String serverGuid = addArrayManagerData.isLocal()
            ? ((SrmServer) context.extServer()).guid()
            : ((SrmPairSetup) context.pairSetup()).pairServerGuid();
      SrmServersView view = (SrmServersView) context.view();
      MoRefData storageAdapter = addArrayManagerData.getStorageAdapterRef();
      return AbrUtils
            .getStorageManager(view, serverGuid)
            .thenCompose(manager -> {
               // Completed by the createArrayManager callback; returning it chains the
               // OperationResult step onto the server's reply.
               FuturePromise<ManagedObjectReference> taskPromise = new FuturePromise<>();
               manager.createArrayManager(
                     addArrayManagerData.getArrayManagerName(),
                     storageAdapter,
                     ArrayManagerUtils.prepareAdapterSpec(
                           addArrayManagerData.getConnectionParams()),
                     taskPromise);
               return taskPromise;
            })
            .thenApply(taskResult -> {
               OperationResult opResult = new OperationResult();
               opResult.setTask(new MoRefData(taskResult));
               return opResult;
            });
   }
}
