/*
 * Starts the configure-all-VMs operation for a VM protection group and returns the resulting task
 * as an OperationResult. It fetches the group's state, peer and peer group reference in one
 * property read, and throws IllegalStateException inside the promise chain unless the combined
 * status is Ready. It then acts on this group when it is in protected-site state, otherwise on its
 * peer group. Logging in to the remote site and obtaining a service stub for that group run
 * concurrently, and once both complete ProtectVmsTask runs; its returned task reference becomes
 * the result.
 */
package com.vmware.srm.client.groups.actions;

import com.vmware.dr.client.shared.data.groups.GroupStatus;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.util.GroupStatusUtil;
import com.vmware.srm.client.groups.wizard.addEditGroup.tasks.ProtectVmsTask;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

/**
 * Handles the mutations for SRM groups.
 */
@DrInputType(MoRefData.class)
public class ProtectionGroupMutationDataHandler implements SrmRequestHandler {
   @Override
   public Promise<OperationResult> handle(DrData input, SrmRequestContext context) {
      MoRefData groupMoRef = (MoRefData)input;

      String[] properties = new String[]{ "DrReplicationVmProtectionGroup", "state", "peer",
         VM_PROTECTION_GROUP.PEER_.GROUP };
      return PCUtil.retrieveProperties(context.view(), groupMoRef, properties)
         .thenCompose(pcResult -> {
            ProtectionGroup.State state = (ProtectionGroup.State)pcResult.getProperty(groupMoRef,
               "state");
            ManagedObjectReference peerGroup = (ManagedObjectReference)pcResult.getProperty(
               groupMoRef, VM_PROTECTION_GROUP.PEER_.GROUP);
            ProtectionGroup.Peer peer = (ProtectionGroup.Peer)pcResult.getProperty(groupMoRef, "peer");
            boolean isInProtectedSiteState = ProtectionGroupUtil
               .isProtectionGroupInProtectedSiteState(state);
            // The check runs before any login or stub creation, so a rejected group triggers no
            // remote work.
            throwIfConfigureNotAllowed(groupMoRef, peer, state, isInProtectedSiteState);
            // When this group is not on the protected side, the peer's group is the one whose VMs
            // get configured.
            ManagedObjectReference correctGroup = isInProtectedSiteState ?
               groupMoRef :
               peerGroup;
            Promise<Void> logInRemoterSitePromise = TopologyUtil
               .loginRemoteSite((SrmServersView)context.view(), correctGroup);
            Promise<VmProtectionGroup> getGroupPromise = getGroup(correctGroup, context,
               isInProtectedSiteState);
            // thenCombineCompose waits for both the login and the stub before the task starts, so
            // the task never runs on a site that hasn't been logged into.
            return logInRemoterSitePromise.thenCombineCompose(getGroupPromise,
               (loginResult, group) -> {
                  ProtectVmsTask task = new ProtectVmsTask(group,
                     (SrmServersView)(context.view()));
                  return task.run();
               });
         }).thenApply(this::applyToResult);
   }

   /**
    * Throws an {@link IllegalStateException} if configuring all VMs isn't allowed in the
    * current group status.
    */
   private void throwIfConfigureNotAllowed(MoRefData groupMoRef, ProtectionGroup.Peer peer,
         ProtectionGroup.State state, boolean isInProtectedSiteState) {
      if (!isConfigureAllowed(state, isInProtectedSiteState, peer)) {
         throw new IllegalStateException("Configure all Vms on Protection Group "
            + groupMoRef.getValue() + " is not allowed.(Protection Group status != 'Ready'.)");
      }
   }

   private boolean isConfigureAllowed(
         ProtectionGroup.State state, boolean isInProtectedSiteState, ProtectionGroup.Peer peer) {

      // The ternary swaps the arguments so the protected side's state is always passed first,
      // whichever side this group is on.
      GroupStatus status = isInProtectedSiteState ?
         GroupStatusUtil.extractStatusByStates(state, peer.state) :
         GroupStatusUtil.extractStatusByStates(peer.state, state);

      return GroupStatus.Ready == status;
   }

   private Promise<VmProtectionGroup> getGroup(ManagedObjectReference group,
         SrmRequestContext context, boolean isInProtectedSiteState) {
      // The flag is true exactly when the peer group is targeted, so the stub comes from the
      // service of the side that owns the chosen group.
      return TopologyUtil.getSrmService(context, !isInProtectedSiteState).thenApply(
         service -> (VmProtectionGroup)service.createStub(group));
   }

   private OperationResult applyToResult(ManagedObjectReference taskResult) {
      OperationResult result = new OperationResult();
      // The task reference returned by ProtectVmsTask is wrapped so the caller can track the
      // running operation.
      result.setTask(new MoRefData(taskResult));
      return result;
   }
}
