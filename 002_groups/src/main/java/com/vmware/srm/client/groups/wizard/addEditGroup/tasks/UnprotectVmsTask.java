/*
 * Unprotects the selected VMs of a VM protection group and returns one task reference that covers
 * the per-VM unprotect tasks. run first maps the given VMs to the group's protected-VM objects by
 * reading, through the property collector, the VM property of each object reached from the group's
 * "protectedVm" property. Only the matching protected-VM references are passed to unprotectVms,
 * and the per-VM tasks it returns are combined by generateMultiTask. When nothing matches, no
 * unprotect call is made and an empty task array still goes to the combining step.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.tasks;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.tasks.ComposableTask;
import com.vmware.srm.client.infrastructure.tasks.TasksFacade;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnprotectVmsTask implements ComposableTask {
   private static final Logger LOGGER = LoggerFactory.getLogger(UnprotectVmsTask.class);

   // dependencies
   private VmProtectionGroup _group;
   private List<MoRefData> _vmsToUnprotect;
   private SrmServersView _view;

   UnprotectVmsTask(VmProtectionGroup group, List<MoRefData> vmsToUnprotect, SrmServersView view) {
      _group = group;
      _vmsToUnprotect = vmsToUnprotect;
      _view = view;
   }

   @Override
   public Promise<ManagedObjectReference> run() {
      return getProtectedVmsFromVms().thenCompose(protectedVms -> {
         LOGGER.info("Unprotect {} Vms from group '{}'.", protectedVms.length, _group._getRef().getValue());
         // Skips the server call for an empty match, but generateMultiTask still runs and receives
         // an empty array.
         if (protectedVms.length == 0) {
            return Promises.resolve(new VmProtectionGroup.ProtectedVmTask[0]);
         }

         FuturePromise<VmProtectionGroup.ProtectedVmTask[]> fp = new FuturePromise<>();
         _group.unprotectVms(protectedVms, fp);
         return fp;
      }).thenApply(this::generateMultiTask);

   }

   /**
    * Collects each ProtectedVmTask's task reference in order and lets TasksFacade wrap them in a
    * single multi-task for the view.
    */
   private ManagedObjectReference generateMultiTask(VmProtectionGroup.ProtectedVmTask[] tasks) {
      ArrayList<ManagedObjectReference> unprotectVmTasks = new ArrayList<>();
      for (VmProtectionGroup.ProtectedVmTask protectVmTask: tasks) {
         unprotectVmTasks.add(protectVmTask.task);
      }
      return TasksFacade.createSrmOrVcMultiTask(
            _view,
            unprotectVmTasks.toArray(new ManagedObjectReference[0]));
   }

   /**
    * Get list of protected Vms from list of Regular Vms
    */
   private Promise<ManagedObjectReference[]> getProtectedVmsFromVms() {
      // An empty or null VM list, or a null group, resolves to an empty array without querying the
      // property collector.
      if (CollectionUtils.isEmpty(_vmsToUnprotect) ||
            _group == null) {
         return Promises.resolve(new ManagedObjectReference[0]);
      }

      // build object spec
      ObjectSpecBuilder builder = new ObjectSpecBuilder(
            _group._getRef(),
            true);
      // The spec starts at the group itself and follows its "protectedVm" property, so the objects
      // found there are read as DrReplicationProtectedVm with their VM property.
      builder.traverseTo("protectedVm");
      PropertyCollector.FilterSpec spec = PCUtil.createFilterSpec(
            builder.build(),
            new PropertyCollector.PropertySpec[]{
                  PCUtil.createPropertySpec(
                        "DrReplicationProtectedVm",
                        new String[]{PROTECTED_VM.VM_INFO_.VM}
                  )
            }
      );

      return PCUtil.retrieveProperties(_view, new PropertyCollector.FilterSpec[]{spec}).thenApply(
            pcResult -> {
               List<ManagedObjectReference> protectedVms = new LinkedList<>();
               // Each object the collector returned is checked, and its VM property decides
               // whether it is kept.
               for (ManagedObjectReference moref : pcResult.getMoRefs()) {

                  ManagedObjectReference vmRef  = (ManagedObjectReference) pcResult
                        .getProperty(moref, PROTECTED_VM.VM_INFO_.VM);

                  // The set is rebuilt from the requested list on each pass, and an object is kept
                  // only when the set contains its VM value.
                  Set<ManagedObjectReference> readOnly = new HashSet<>(_vmsToUnprotect);
                  if (readOnly.contains(vmRef)) {
                     protectedVms.add(moref);
                  }
               }

               // The result holds the protected-VM object references rather than the VM values, in
               // the order the collector returned them.
               return protectedVms.toArray(new ManagedObjectReference[0]);
            }
      );
   }
}
