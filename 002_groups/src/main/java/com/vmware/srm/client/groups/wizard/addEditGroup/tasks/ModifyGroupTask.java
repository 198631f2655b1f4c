/*
 * Modifies an existing protection group as a chain of asynchronous steps. run reads the group's
 * state and peer group, picks which site's group to act on, logs in to that site and runs a queue
 * of composable tasks one after another against that site's SRM service. Subclasses supply the
 * provider-specific reconfigure task and may reorder the queue. Failures anywhere in the chain
 * surface as a RuntimeFault with a localized message and the original cause.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.tasks;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.specs.BaseGroupReconfigureSpec;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.tasks.ComposableTask;
import com.vmware.srm.client.infrastructure.tasks.SequentialTasksExecutor;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import java.util.LinkedList;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task which modifies a group (reconfigures and remove/add vms)
 */
public abstract class ModifyGroupTask<T extends BaseGroupReconfigureSpec> implements ComposableTask {
   private static final Logger LOGGER = LoggerFactory.getLogger(ModifyGroupTask.class);
   /**
    * Group taken from the spec; it is used to look up state and peer, and the group actually
    * modified may be its peer.
    */
   private ManagedObjectReference _group;
   protected SrmServersView _view;
   protected T _reconfigureSpec;

   /**
    * Task which modifies a group (reconfigures and remove/add vms)
    *
    * @param spec contains the options for configuration and unprotect/protect of vms
    * @param view the SrmServersView used to reach the SRM servers
    */
   protected ModifyGroupTask(T spec, SrmServersView view) {
      _group = spec.getGroupRef();
      _reconfigureSpec = spec;
      _view = view;
   }

   @Override
   public Promise<ManagedObjectReference> run() {
      // materialize exposes success or failure as a value, so the error is logged with the group
      // name and rethrown as a RuntimeFault.
      return modifyGroup().materialize()
         .thenApply(taskResult -> {
            if (taskResult.getError() != null) {
               LOGGER.error("Failed to modify PG with name '{}':", _reconfigureSpec.getName(),
                  taskResult.getError());
               throw generateFault(taskResult.getError());
            }
            return taskResult.getResult();
         });
   }

   protected abstract ComposableTask reconfigureGroupTask(VmProtectionGroup group, T spec);

   protected Queue<ComposableTask> getComposableTasksReconfigure(VmProtectionGroup group) {
      // Default order is unprotect removed VMs, reconfigure, then protect if requested; a null or
      // empty unprotect list adds no step, so the queue holds one to three tasks.
      Queue<ComposableTask> result = new LinkedList<>();
      if (_reconfigureSpec.getVmsToUnprotect() != null
            && _reconfigureSpec.getVmsToUnprotect().size() > 0) {
         result.add(new UnprotectVmsTask(group, _reconfigureSpec.getVmsToUnprotect(), _view));
      }
      result.add(reconfigureGroupTask(group, _reconfigureSpec));
      if (_reconfigureSpec.getProtectVms()) {
         result.add(new ProtectVmsTask(group, _view));
      }
      return result;
   }

   private Promise<ManagedObjectReference> modifyGroup() {
      return PCUtil
            .retrieveProperties(_view, _group, new String[]{VM_PROTECTION_GROUP.PEER_.GROUP, "state"})
            .thenCompose(this::handlePcResult);
   }

   private Promise<? extends ManagedObjectReference> handlePcResult(final PcResult pcResult) {
      final ManagedObjectReference groupRef = getGroupMoRefFromProtectedSite(pcResult, _group);
      // The chosen group may be on the remote site, so login completes before its SRM service is
      // requested and a stub is created.
      return TopologyUtil.loginRemoteSite(_view, groupRef).thenCompose(aVoid ->
            TopologyUtil.getSrmService(_view, groupRef, false).thenApply(service -> {
               final VmProtectionGroup protectionGroup = (VmProtectionGroup) service.createStub(groupRef);
               final Queue<ComposableTask> tasks = getComposableTasksReconfigure(protectionGroup);
               return SequentialTasksExecutor.runTasks(tasks, service);
            }));
   }

   private RuntimeFault generateFault(Exception ex) {
      final RuntimeFault fault = new RuntimeFault();
      fault.setMessage(GroupL10N.localize("groups.modify.failedToModifyGroup"));
      fault.setFaultCause(ex);
      return fault;
   }

   private ManagedObjectReference getGroupMoRefFromProtectedSite(PcResult pcResult, ManagedObjectReference moref) {
      ProtectionGroup.State state = (ProtectionGroup.State) pcResult.getProperty(moref, "state");

      // A group not in the protected-site state is swapped for its peer, so the modification goes
      // to the peer; otherwise the group is used as is.
      return !ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)
             ? (ManagedObjectReference) pcResult.getProperty(moref, VM_PROTECTION_GROUP.PEER_.GROUP)
             : moref;
   }
}
