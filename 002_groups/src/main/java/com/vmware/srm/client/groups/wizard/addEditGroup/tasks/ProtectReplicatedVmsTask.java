/*
 * Narrows ProtectVmsTask to a given set of replicated VMs: only the unprotected VM specs computed
 * for those references are protected, while empty-result handling and multi-task creation stay in
 * the parent.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.tasks;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.util.GroupVmsRetriever;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Set;

public class ProtectReplicatedVmsTask extends ProtectVmsTask {

   private Set<ManagedObjectReference> _replicatedVms;

   public ProtectReplicatedVmsTask(VmProtectionGroup group, SrmServersView view, Set<ManagedObjectReference> replicatedVms) {
      super(group, view);
      _replicatedVms = replicatedVms;
   }

   @Override
   protected Promise<VmProtectionGroup.VmProtectionSpec[]> getUnprotectedVmSpecs() {
      // Reads the parent's package-visible group field to pass the group reference along with the
      // VM set.
      GroupVmsRetriever groupVmsRetriever = new GroupVmsRetriever();
      return groupVmsRetriever.getUnprotectedVmSpecs(_group._getRef(), _replicatedVms, _view);
   }
}
