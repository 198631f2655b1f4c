/*
 * Binds the group modification flow to VVol groups and changes the step order. The reconfigure
 * task, which replaces the group's replication groups, runs first, followed by unprotecting
 * removed VMs and then protecting the rest.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.tasks;

import com.vmware.srm.client.groups.wizard.addEditGroup.data.specs.VvolGroupReconfigureSpec;
import com.vmware.srm.client.infrastructure.tasks.ComposableTask;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;

import java.util.LinkedList;
import java.util.Queue;

public class ModifyVvolGroupTask extends ModifyGroupTask<VvolGroupReconfigureSpec> {

   public ModifyVvolGroupTask(VvolGroupReconfigureSpec reconfigureSpec, SrmServersView view) {
      super(reconfigureSpec, view);
   }

   @Override
   protected ComposableTask reconfigureGroupTask(VmProtectionGroup group, VvolGroupReconfigureSpec spec) {
      return new ReconfigureVvolGroupTask(group, spec);
   }

   @Override
   protected Queue<ComposableTask> getComposableTasksReconfigure(VmProtectionGroup group) {
      // Unlike the base order (unprotect, reconfigure, protect), reconfiguration comes first here;
      // reordering these additions changes what the group holds when each later step runs.
      Queue<ComposableTask> result = new LinkedList<>();
      result.add(reconfigureGroupTask(group, _reconfigureSpec));
      if (_reconfigureSpec.getVmsToUnprotect() != null
         && _reconfigureSpec.getVmsToUnprotect().size() > 0) {
         result.add(new UnprotectVmsTask(group, _reconfigureSpec.getVmsToUnprotect(), _view));
      }
      if (_reconfigureSpec.getProtectVms()) {
         result.add(new ProtectVmsTask(group, _view));
      }
      return result;
   }
}
