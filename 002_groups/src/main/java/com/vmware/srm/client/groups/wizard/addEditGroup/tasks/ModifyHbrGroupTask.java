/*
 * Binds the generic group modification flow to HBR groups: the reconfigure step in the task queue
 * is a ReconfigureHbrGroupTask, which merges added and removed VMs into the group's associated VM
 * list, while step order comes from ModifyGroupTask.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.tasks;

import com.vmware.srm.client.groups.wizard.addEditGroup.data.specs.HbrGroupReconfigureSpec;
import com.vmware.srm.client.infrastructure.tasks.ComposableTask;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;

public class ModifyHbrGroupTask extends ModifyGroupTask<HbrGroupReconfigureSpec> {

   public ModifyHbrGroupTask(HbrGroupReconfigureSpec reconfigureSpec, SrmServersView view) {
      super(reconfigureSpec, view);
   }

   @Override
   protected ComposableTask reconfigureGroupTask(VmProtectionGroup group, HbrGroupReconfigureSpec spec) {
      return new ReconfigureHbrGroupTask(group, spec);
   }

}
