/*
 * Base for reconfiguring an existing group in two asynchronous calls: fetch the current settings,
 * let the subclass change them through updateSettings, then send them back with reconfigure. The
 * promise from run completes with the reference that reconfigure reports.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.tasks;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.tasks.ComposableTask;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Base class for tasks that reconfigure (update settings of) existing group
 */
public abstract class ReconfigureVmGroupTask implements ComposableTask {
   protected VmProtectionGroup _group;

   public ReconfigureVmGroupTask(VmProtectionGroup group) {
      _group = group;
   }

   @Override
   public Promise<ManagedObjectReference> run() {
      // Reconfigure must wait for the settings fetch, since subclasses edit the fetched object
      // rather than building settings from scratch.
      return getUpdatedSettings().thenCompose(settings -> {
         FuturePromise<ManagedObjectReference> futurePromise = new FuturePromise<>();
         _group.reconfigure(settings, futurePromise);
         return futurePromise;
      });
   }

   protected abstract VmProtectionGroup.Settings updateSettings(VmProtectionGroup.Settings currentSettings);

   protected Promise<VmProtectionGroup.Settings> getUpdatedSettings() {
      FuturePromise<VmProtectionGroup.Settings> fp = new FuturePromise<>();
      _group.getSettings(fp);
      return fp.thenApply(this::updateSettings);
   }
}
