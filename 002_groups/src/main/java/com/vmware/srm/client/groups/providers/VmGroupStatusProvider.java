/*
 * Computes one GroupStatus for a single VM protection group from properties already fetched into a
 * PcResult. getVmGroupStatus reads the local and peer states and task counts, picks which site
 * supplies each count, and passes them to calculateGroupStatus. That method calls the overridable
 * getUnprotectedVmsCount and hasProviderIssues hooks around getStatus, which applies a fixed
 * priority order. Only an OK result then gets a per-VM check from calculateProtectedVmStatus.
 * Subclasses supply provider-specific details through the type parameter and override the two
 * hooks; the base versions report no unprotected VMs and no issues.
 */
package com.vmware.srm.client.groups.providers;

import com.vmware.dr.client.shared.data.groups.GroupStatus;
import com.vmware.srm.client.groups.util.GroupStatusUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one group's reference, the shared property result and that group's provider details; all
 * three are fixed at construction and are read again by subclasses.
 */
public class VmGroupStatusProvider<T extends ProtectionGroup.ReplicationProviderGroupDetails> {

   private static final Logger LOGGER = LoggerFactory.getLogger(VmGroupStatusProvider.class);

   protected final ManagedObjectReference _groupMoRef;
   protected final PcResult _pcResult;
   protected final T _providerDetails;

   public VmGroupStatusProvider(ManagedObjectReference groupMoRef, PcResult pcResult, T providerDetails) {
      _groupMoRef = groupMoRef;
      _pcResult = pcResult;
      _providerDetails = providerDetails;
   }

   public GroupStatusProvider.GroupToStatus getVmGroupStatus() {
      LOGGER.trace("Processing results for [{}].", _groupMoRef.getValue());

      // These casts assume the PcResult was filled with the group properties under these exact
      // names and types.
      ProtectionGroup.State state = (ProtectionGroup.State) _pcResult.getProperty(_groupMoRef, "state");
      ProtectionGroup.State peerState = (ProtectionGroup.State) _pcResult.getProperty(_groupMoRef, VM_PROTECTION_GROUP.PEER_.STATE);
      ManagedObjectReference[] protectedVmRefs = (ManagedObjectReference[]) _pcResult.getProperty(
            _groupMoRef, "protectedVm");
      // A null protectedVm array counts as zero VMs; three references give a count of three.
      int protectedVmsCount = protectedVmRefs != null ? protectedVmRefs.length : 0;

      // Local task counts; any of them may be null and is replaced by 0 before the status is
      // computed.
      Integer protectingVmsCount = (Integer) _pcResult.getProperty(_groupMoRef, "protectVmsTaskList.length");
      Integer unprotectingVmsCount = (Integer) _pcResult.getProperty(_groupMoRef, "unprotectVmsTaskList.length");
      Integer repairingVMsCount = (Integer) _pcResult.getProperty(_groupMoRef, "repairVmsTaskList.length");

      Integer peerProtectingVmsCount = (Integer) _pcResult.getProperty(_groupMoRef, VM_PROTECTION_GROUP.PEER_.PROTECT_VMS_TASK_COUNT);
      Integer peerUnprotectingVmsCount= (Integer) _pcResult.getProperty(_groupMoRef, VM_PROTECTION_GROUP.PEER_.UNPROTECT_VMS_TASK_COUNT);
      Integer peerRepairingVMsCount = (Integer) _pcResult.getProperty(_groupMoRef, VM_PROTECTION_GROUP.PEER_.REPAIR_VMS_TASK_COUNT);

      // Get protect, unprotect and repair tasks from the site, which is running the tasks
      if (ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)) {
         // In this branch only the repair count is taken from the peer, while the protect and
         // unprotect counts stay local.
         repairingVMsCount = peerRepairingVMsCount;
      } else {
         // Otherwise the protect and unprotect counts come from the peer and the local repair
         // count is kept.
         protectingVmsCount = peerProtectingVmsCount;
         unprotectingVmsCount = peerUnprotectingVmsCount;
      }

      // A null count becomes 0, so a site that reported no task list counts as having no tasks
      // running.
      GroupStatus groupStatus = calculateGroupStatus(
            state, peerState,
            protectedVmsCount,
            (protectingVmsCount == null) ? 0 : protectingVmsCount,
            (unprotectingVmsCount == null) ? 0 : unprotectingVmsCount,
            (repairingVMsCount == null) ? 0 : repairingVMsCount);

      // Per-VM checks run only on an OK result with at least one VM, so VM problems never replace
      // an in-progress or state-derived status.
      if (groupStatus == GroupStatus.OK && ArrayUtils.isNotEmpty(protectedVmRefs)) {
         groupStatus = calculateProtectedVmStatus(_pcResult, protectedVmRefs);
      }

      LOGGER.trace("Status: {}.", groupStatus);

      return new GroupStatusProvider.GroupToStatus(_groupMoRef, groupStatus);
   }

   /**
    * Hook for subclasses: any value above zero makes getStatus return NotConfigured when no task
    * is running; the base version ignores its argument.
    */
   protected int getUnprotectedVmsCount(int protectedVmsCount) {
      // By default no VMs are reported as unprotected.
      return 0;
   }

   /**
    * Hook for subclasses: returning true turns an otherwise OK group into NotConfigured in
    * calculateGroupStatus.
    */
   protected boolean hasProviderIssues() {
      // By default no provider issues are reported.
      return false;
   }

   /**
    * Scans the VMs in order and returns NotConfigured at the first one that needs repair, is
    * marked invalid or has unresolved devices, and OK if none does; for VMs [a, b] where b has 2
    * unresolved devices, the result is NotConfigured after checking b.
    */
   private static GroupStatus calculateProtectedVmStatus(
         PcResult pcResult, ManagedObjectReference[] vmRefs) {
      LOGGER.trace("calculateProtectedVmStatus.");

      GroupStatus result = GroupStatus.OK;

      for (ManagedObjectReference vmRef : vmRefs) {
         Boolean repairNeeded = (Boolean) pcResult.getProperty(
               vmRef, PROTECTED_VM.PLACEHOLDER_VM_INFO_.REPAIR_NEEDED);
         Boolean invalid = (Boolean) pcResult.getProperty(vmRef, PROTECTED_VM.VM_INFO_.PRODUCTION_VM_INVALID);
         // A null unresolved-device count is treated as zero.
         Integer unresolvedDevices = (Integer) pcResult.getProperty(
               vmRef, PROTECTED_VM.RECOVERY_LOCATION_DETAILS_.UNRESOLVED_DEVICE_KEY_LENGTH_PC);

         // A missing repairNeeded or invalid property is treated as false.
         if (Boolean.TRUE.equals(repairNeeded) || Boolean.TRUE.equals(invalid)
               || (unresolvedDevices != null && unresolvedDevices > 0)) {
            result = GroupStatus.NotConfigured;
            LOGGER.trace(
                  "Protected vms status is Not Configured due to {}."
                  + "Repair Needed: {}. Invalid: {}. Unresolved Devices: {}.",
                  vmRef.getValue(), repairNeeded, invalid, unresolvedDevices);
            // One failing VM decides the result, so the remaining VMs are not read.
            break;
         }
      }

      return result;
   }

   /**
    * The unprotected-VM hook runs before getStatus because getStatus needs it, while the
    * provider-issue hook runs after and can only downgrade an OK result.
    */
   private GroupStatus calculateGroupStatus(
         ProtectionGroup.State state, ProtectionGroup.State peerState,
         int protectedVmsCount, int protectingVmsCount,
         int unprotectingVmsCount, int repairingVMsCount) {

      LOGGER.trace(
            "Calc status: [State: {}, PeerState: {}, protectedVms: {}, protectingVms: {}, unprotectingVms: {}, repairingVms: {}]",
            state, peerState, protectedVmsCount, protectingVmsCount, unprotectingVmsCount, repairingVMsCount);

      int unprotectedVmsCount = getUnprotectedVmsCount(protectedVmsCount);

      LOGGER.trace("Unprotected VMs: {}", unprotectedVmsCount);

      GroupStatus result = getStatus(state, peerState, protectingVmsCount,
            unprotectingVmsCount, repairingVMsCount, unprotectedVmsCount > 0);

      if (result == GroupStatus.OK && hasProviderIssues()) {
         LOGGER.trace("Protection group [{}] has provider issues", _groupMoRef);
         // If the group is expected to be in OK state,
         // but there are errors in the provider details,
         // the group should be treated as "Not Configured".
         result = GroupStatus.NotConfigured;
      }

      LOGGER.trace("Status: {}", result);

      return result;
   }

   /**
    * Priority after a Ready state: protect tasks, then unprotect tasks, then repair tasks, then
    * unconfigured VMs; for example protecting 2, unprotecting 0, repairing 1 gives
    * OperationsInProgress, and protecting 0, unprotecting 1, repairing 0 gives RemovingProtection.
    */
   private static GroupStatus getStatus(
         ProtectionGroup.State state, ProtectionGroup.State peerState,
         int protectingVmsCount,
         int unprotectingVmsCount,
         int repairingVmsCount, boolean hasUnconfiguredVms) {
      GroupStatus result = GroupStatusUtil.extractStatusByStates(state, peerState);

      // Any status other than Ready derived from the two states is final; the counts are consulted
      // only when the states give Ready.
      if (result != GroupStatus.Ready) {
         return result;
      }

      if (protectingVmsCount > 0) {
         result = (unprotectingVmsCount <= 0 && repairingVmsCount <= 0)
            ? GroupStatus.ConfiguringProtection
            : GroupStatus.OperationsInProgress;
      } else if (unprotectingVmsCount > 0) {
         result = (repairingVmsCount > 0)
            ? GroupStatus.OperationsInProgress
            : GroupStatus.RemovingProtection;
      } else if (repairingVmsCount > 0) {
         result = GroupStatus.RestoringPlaceholders;
      } else if (hasUnconfiguredVms) {
         // Unconfigured VMs matter only when no task of any kind is running.
         result = GroupStatus.NotConfigured;
      } else {
         result = GroupStatus.OK;
      }

      return result;
   }

}
