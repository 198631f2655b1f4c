/*
 * Protects the group's not-yet-protected VMs and reports the work as one task reference. run asks
 * for the unprotected VM specs, issues a single protectVms call for all of them, collects the
 * per-VM task references and wraps them into a multi-task built from the servers view.
 * getUnprotectedVmSpecs is the hook subclasses override to choose which VMs are considered.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.tasks;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.util.GroupVmsRetriever;
import com.vmware.srm.client.infrastructure.tasks.ComposableTask;
import com.vmware.srm.client.infrastructure.tasks.TasksFacade;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task which protects all vms associated with the group.
 */
public class ProtectVmsTask implements ComposableTask {
   private static final Logger LOGGER = LoggerFactory.getLogger(ProtectVmsTask.class);

   /**
    * Package-visible so subclasses in this package can read the group reference.
    */
   VmProtectionGroup _group;

   protected SrmServersView _view;

   /**
    * Task which protects all vms associated with the group.
    *
    * @param group the VmProtectionGroup to be used for vm information
    * @param view the SrmServersView in order to be created multiTask
    */
   public ProtectVmsTask(VmProtectionGroup group, SrmServersView view) {
      _group = group;
      _view = view;
   }

   @Override
   public Promise<ManagedObjectReference> run() {
      return protectVms().thenApply(tasks -> {
         // Copies each returned VmTask's task reference in order; with no specs the array is empty
         // and the multi-task is still created from it.
         ManagedObjectReference[] protectVmTasks = new ManagedObjectReference[tasks.length];
         for (int i = 0; i < tasks.length; i++) {
            protectVmTasks[i] = tasks[i].task;
         }
         return TasksFacade.createSrmOrVcMultiTask(_view, protectVmTasks);
      });
   }

   private Promise<VmProtectionGroup.VmTask[]> protectVms() {
      return getUnprotectedVmSpecs()
            .thenCompose(specs -> {
               LOGGER.info("Protect {} Vms from group '{}'.", specs.length, _group._getRef().getValue());
               // Skips the server call when nothing needs protecting and resolves with an empty
               // array.
               if (specs.length == 0) {
                  return Promises.resolve(new VmProtectionGroup.VmTask[0]);
               }
               FuturePromise<VmProtectionGroup.VmTask[]> futurePromise = new FuturePromise<>();
               // The call reports its result through the FuturePromise callback, which is returned
               // as this step's promise.
               _group.protectVms(specs, futurePromise);
               return futurePromise;
            });
   }

   protected Promise<VmProtectionGroup.VmProtectionSpec[]> getUnprotectedVmSpecs() {
      GroupVmsRetriever groupVmsRetriever = new GroupVmsRetriever();
      return groupVmsRetriever.getUnprotectedVmSpecs(_group._getRef(), _view);
   }
}
