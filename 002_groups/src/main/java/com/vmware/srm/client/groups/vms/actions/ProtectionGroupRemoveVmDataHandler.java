/*
 * Removes VMs from a protection group by rewriting the group's associated-VM list instead of
 * unprotecting each VM. One property fetch returns the state and provider details of the group and
 * of its peer. getVmsToReconfigure uses the state to choose either the local group or the peer
 * group on the paired server, and it computes the VMs to keep. handlePcResult then reads that
 * group's settings, sets the kept VMs and calls reconfigure; its single task becomes the result.
 */
package com.vmware.srm.client.groups.vms.actions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.util.GroupVmsRetriever;
import com.vmware.srm.client.groups.vms.actions.data.ProtectionGroupRemoveVmActionData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.vim.binding.dr.hbrProvider.GroupSettings;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import java.util.HashSet;
import java.util.Set;

/**
 * Removes VMs from a protection group by reconfiguring its associated VMs.
 */
@DrInputType(ProtectionGroupRemoveVmActionData.class)
public class ProtectionGroupRemoveVmDataHandler implements SrmRequestHandler {
   @Override
   public Promise<OperationResult> handle(DrData input, SrmRequestContext context) {
      ProtectionGroupRemoveVmActionData inputData = (ProtectionGroupRemoveVmActionData) input;

      ProtectionGroupOperationalData data = new ProtectionGroupOperationalData(
            inputData.getGroupMoRef(), inputData.getVmMoRefs());

      // Local and peer properties are fetched up front, so either branch can proceed without
      // another lookup on the original group.
      return PCUtil.retrieveProperties(context.view(), data.groupMoRef,
            new String[] {"state", "providerDetails", VM_PROTECTION_GROUP.PEER_.GROUP,
                  VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS})
            .thenCompose(pcResult -> handlePcResult(context, data, pcResult))
            .thenApply(this::applyToResult);
   }

   private Promise<ManagedObjectReference> handlePcResult(SrmRequestContext context, ProtectionGroupOperationalData data, PcResult pcResult) {
      // Settings are read only after getVmsToReconfigure finishes, because that step may have
      // replaced data.groupMoRef with the peer group and set data.group. Reading them earlier
      // would target the wrong group.
      return getVmsToReconfigure(context, data, pcResult).thenCompose(vmsToReconfigure -> {
         return PCUtil.<VmProtectionGroup.Settings>retrieveProperty(context.view(), data.groupMoRef, "settings").thenCompose(settings -> {
            GroupSettings providerSettings = (GroupSettings) settings.providerSettings;
            // associatedVm is replaced with the kept set, so any VM left out is removed. For
            // example, a group with VMs a, b and c and a request to remove b yields [a, c].
            providerSettings.associatedVm = vmsToReconfigure.toArray(new ManagedObjectReference[0]);

            FuturePromise<ManagedObjectReference> reconfigureTaskFP = new FuturePromise<>();
            // The same settings object is sent back with only providerSettings.associatedVm
            // changed. reconfigure reports its task through the FuturePromise.
            data.group.reconfigure(settings, reconfigureTaskFP);

            return reconfigureTaskFP;
         });
      });
   }

   private Promise<Set<ManagedObjectReference>> getVmsToReconfigure(SrmRequestContext context, ProtectionGroupOperationalData data, PcResult pcResult) {
      ProtectionGroup.State pgState = pcResult.getProperty(data.groupMoRef, "state");
      if (ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(pgState)) {
         // In the protected-site case, the stub comes from the request's own server and the local
         // providerDetails supply the VM list.
         data.group = (VmProtectionGroup) ((SrmServer) context.extServer()).service()
               .createStub(data.groupMoRef);
         return Promises.resolve(getProperVmsToReconfigure(data,
                  pcResult.getProperty(data.groupMoRef, "providerDetails")));
      } else {
         return getVmsToReconfigureFromRecovery(context, data, pcResult);
      }
   }

   private Promise<Set<ManagedObjectReference>> getVmsToReconfigureFromRecovery(
         SrmRequestContext context, ProtectionGroupOperationalData data, PcResult pcResult) {
      final Promise<SrmServer> pairSrmServerPromise = ((SrmPairSetup) context.pairSetup()).getPairServer();

      return pairSrmServerPromise.thenApply(pairSrmServer -> {
         // The peer provider details are read with the original moRef, so this read must happen
         // before groupMoRef is overwritten two lines below.
         ProtectionGroup.ReplicationProviderGroupDetails providerDetails = pcResult
               .getProperty(data.groupMoRef, VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS);
         data.groupMoRef = new MoRefData(pcResult
               .getProperty(data.groupMoRef, VM_PROTECTION_GROUP.PEER_.GROUP));
         // The peer group's stub is created on the pair server, so the later reconfigure call runs
         // there.
         data.group = (VmProtectionGroup) pairSrmServer.service().createStub(data.groupMoRef);
         return getProperVmsToReconfigure(data, providerDetails);
      });
   }

   /**
    * Starts from every VM that GroupVmsRetriever finds in the provider details and drops the VMs
    * requested for removal. A requested VM that is not in the group has no effect, and removing
    * all of them gives an empty set.
    */
   private Set<ManagedObjectReference> getProperVmsToReconfigure(ProtectionGroupOperationalData data,
         ProtectionGroup.ReplicationProviderGroupDetails providerDetails) {
      GroupVmsRetriever groupVmsRetriever = new GroupVmsRetriever();
      Set<ManagedObjectReference> allVms = groupVmsRetriever.getAssociatedVms(providerDetails);
      Set<ManagedObjectReference> toRemove = new HashSet<>(data.vmMoRefs);
      allVms.removeAll(toRemove);
      return allVms;
   }

   /**
    * Wraps the single reconfigure task; unlike the unprotect handler, no multi-task is needed.
    */
   private OperationResult applyToResult(ManagedObjectReference task) {
      OperationResult result = new OperationResult();
      result.setTask(new MoRefData(task));

      return result;
   }
}
