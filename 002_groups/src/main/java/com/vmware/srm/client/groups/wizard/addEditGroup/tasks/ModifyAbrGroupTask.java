/*
 * Binds the generic group modification flow to ABR groups: the reconfigure step in the task queue
 * is a ReconfigureAbrGroupTask, which sets name, description and datastores, while the unprotect
 * and protect steps come unchanged from ModifyGroupTask.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.tasks;

import com.vmware.srm.client.groups.wizard.addEditGroup.data.specs.AbrGroupReconfigureSpec;
import com.vmware.srm.client.infrastructure.tasks.ComposableTask;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;

public class ModifyAbrGroupTask extends ModifyGroupTask<AbrGroupReconfigureSpec> {

   public ModifyAbrGroupTask(AbrGroupReconfigureSpec reconfigureSpec, SrmServersView view) {
      super(reconfigureSpec, view);
   }

   @Override
   protected ComposableTask reconfigureGroupTask(VmProtectionGroup group, AbrGroupReconfigureSpec spec) {
      return new ReconfigureAbrGroupTask(group, spec);
   }

}
