/*
 * Removes a protection group given either side of a protected pair. It first reads the group's
 * state and peer group through the property collector. If the given group is in the protected-site
 * state it is removed, otherwise its peer is. The result reports which group was removed and the
 * task that removes it.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.wizard.addEditGroup.tasks.RemoveGroupTask;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler for removing a protection group.
 */
@DrInputType(MoRefData.class)
public class DeleteGroupDataHandler implements FreeRequestHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(DeleteGroupDataHandler.class);

   @Override
   public Promise<OperationResult> handle(DrData input, FreeRequestContext context) {
      MoRefData groupMoRef = (MoRefData) input;
      // Both properties are fetched in one call so the side decision can be made without a second
      // round trip.
      return PCUtil.retrieveProperties(context.view(), groupMoRef,
            new String[] {"state", VM_PROTECTION_GROUP.PEER_.GROUP})
            .thenCompose(pcResult -> {
               ProtectionGroup.State state = (ProtectionGroup.State) pcResult
                     .getProperty(groupMoRef, "state");
               ManagedObjectReference peerGroup = (ManagedObjectReference) pcResult
                     .getProperty(groupMoRef, VM_PROTECTION_GROUP.PEER_.GROUP);

               // For example, if the given group is on the recovery side, its state is not
               // protected-site and the peer reference is removed instead. The removal is always
               // issued against the protected-site group.
               MoRefData correctGroup = ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(
                     state) ? groupMoRef : new MoRefData(peerGroup);

               LOGGER.info("Remove Protection Group '{}'.", correctGroup.getValue());

               // The entity is set now, and the task is set only when the removal task's promise
               // resolves.
               OperationResult result = new OperationResult();
               result.setEntity(correctGroup);

               // run() yields the task reference, and the same result object is completed and
               // returned once it is known.
               return new RemoveGroupTask(correctGroup, (SrmServersView) context.view()).run()
                     .thenApply(taskResult -> {
                        result.setTask(new MoRefData(taskResult));
                        return result;
                     });
            });
   }
}
