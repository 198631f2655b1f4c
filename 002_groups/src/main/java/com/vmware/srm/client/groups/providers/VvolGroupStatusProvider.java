/*
 * Specializes the VM group status for vVol-replicated groups using the provider's group details
 * from both sites. Unprotected VMs are the ones the provider lists whose keys match no protected
 * VM's source VM, and provider issues are any faults or errors in the local or peer details. Both
 * feed the base-class hooks, so either can turn an otherwise OK group into NotConfigured.
 */
package com.vmware.srm.client.groups.providers;

import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.dr.vvolProvider.GroupDetails;
import com.vmware.vim.binding.dr.vvolProvider.VmInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

public class VvolGroupStatusProvider extends VmGroupStatusProvider<GroupDetails> {

   /**
    * Details from the other site; may be null, which hasProviderIssues checks before reading it.
    */
   private final GroupDetails _peerProviderDetails;

   public VvolGroupStatusProvider(
         ManagedObjectReference groupMoRef, PcResult pcResult,
         GroupDetails providerDetails, GroupDetails peerProviderDetails) {
      super(groupMoRef, pcResult, providerDetails);
      _peerProviderDetails = peerProviderDetails;
   }

   @Override
   protected int getUnprotectedVmsCount(int protectedVmsCount) {
      // With no VMs listed as unprotected the result is 0, and protected VMs are not read.
      if (ArrayUtils.isEmpty(_providerDetails.unprotectedVms)) {
         return 0;
      }

      ManagedObjectReference[] protectedVmRefs = (ManagedObjectReference[]) _pcResult.getProperty(
            _groupMoRef, "protectedVm");

      if (ArrayUtils.isEmpty(protectedVmRefs)) {
         // With no protected VMs every listed VM counts, so 4 listed gives 4.
         return _providerDetails.unprotectedVms.length;
      }

      // Source VM reference of each protected VM, read from the VM_INFO_.VM property fetched with
      // the group.
      Set<ManagedObjectReference> sourceVmRefs = Arrays.stream(protectedVmRefs)
            .map(protectedVmRef -> (ManagedObjectReference) _pcResult.getProperty(
                  protectedVmRef, PROTECTED_VM.VM_INFO_.VM))
            .collect(Collectors.toSet());

      // Sets drop duplicate keys, and listed VMs that are already protected are subtracted using
      // ManagedObjectReference equality; keys {a, b, c} minus sources {b} gives 2.
      Set<ManagedObjectReference> unprotectedVms = Arrays.stream(_providerDetails.unprotectedVms)
            .map(VmInfo::getKey)
            .collect(Collectors.toSet());
      unprotectedVms.removeAll(sourceVmRefs);

      return unprotectedVms.size();
   }

   @Override
   protected boolean hasProviderIssues() {
      // Local details are checked for faults, VM errors and replication group errors;
      // peer details, if present, for faults and replication group errors.
      return hasProviderFaults(_providerDetails) || hasVmErrors(_providerDetails)
            || hasReplicationGroupErrors(_providerDetails)
            || (_peerProviderDetails != null
                && (hasProviderFaults(_peerProviderDetails)
                    || hasReplicationGroupErrors(_peerProviderDetails)));
   }

   private boolean hasProviderFaults(GroupDetails providerDetails) {
      // True only when a faults object exists and its errors array is non-empty.
      return providerDetails.faults != null && ArrayUtils.isNotEmpty(providerDetails.faults.errors);
   }

   private boolean hasVmErrors(GroupDetails providerDetails) {
      // True if any VM's source info carries errors; entries with no source info are skipped.
      return ArrayUtils.isNotEmpty(providerDetails.vmDetails)
            && Arrays.stream(providerDetails.vmDetails)
                  .anyMatch(vmDetails -> vmDetails.sourceVmInfo != null
                                          && ArrayUtils.isNotEmpty(vmDetails.sourceVmInfo.errors));
   }

   private boolean hasReplicationGroupErrors(GroupDetails providerDetails) {
      // True if any replication group has a non-empty errors array.
      return ArrayUtils.isNotEmpty(providerDetails.replicationGroups)
            && Arrays.stream(providerDetails.replicationGroups)
                  .anyMatch(replicationGroupInfo -> ArrayUtils.isNotEmpty(replicationGroupInfo.errors));
   }
}
