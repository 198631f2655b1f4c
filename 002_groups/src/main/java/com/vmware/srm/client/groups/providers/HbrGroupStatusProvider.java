/*
 * HBR specialization of VmGroupStatusProvider that derives unprotected VMs from the group's
 * associatedVm array and flags a provider issue when replication errors are reported.
 */
package com.vmware.srm.client.groups.providers;

import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.dr.hbrProvider.GroupDetails;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class HbrGroupStatusProvider extends VmGroupStatusProvider<GroupDetails> {

   public HbrGroupStatusProvider(
         ManagedObjectReference groupMoRef, PcResult pcResult, GroupDetails providerDetails) {
      super(groupMoRef, pcResult, providerDetails);

   }

   @Override
   protected int getUnprotectedVmsCount(int protectedVmsCount) {
      // Null associatedVm yields 0; otherwise e.g. 5 associated and 3 protected give 2.
      return _providerDetails.associatedVm == null ?
            0 : _providerDetails.associatedVm.length - protectedVmsCount;
   }

   @Override
   protected boolean hasProviderIssues() {
      return _providerDetails.replicationErrors > 0;
   }
}
