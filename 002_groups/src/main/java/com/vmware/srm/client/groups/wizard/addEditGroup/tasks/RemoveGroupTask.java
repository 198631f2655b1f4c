/*
 * Removes one protection group through its ReplicationManager and yields the reference of the
 * group removal task that the server starts. run wraps removeGroup, which resolves the SRM service
 * for the group, builds a ReplicationManager stub from that service's content, reads the group's
 * "state" property and passes it to handlePcResult. When the state is not the protected-site
 * state, handlePcResult logs in to the remote site first, and the unprotect-and-remove call is
 * made only after that login completes. Any failure along the chain reaches run, which logs it and
 * rethrows it as a RuntimeFault with a localized message.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.tasks;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.tasks.ComposableTask;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.ReplicationManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveGroupTask implements ComposableTask {
   private static final Logger LOGGER = LoggerFactory.getLogger(RemoveGroupTask.class);

   // dependencies
   private ManagedObjectReference _groupRef;
   private SrmServersView _view;

   public RemoveGroupTask(
         ManagedObjectReference groupRef,
         SrmServersView view
   ) {
      _groupRef = groupRef;
      _view = view;
   }

   @Override
   public Promise<ManagedObjectReference> run() {
      // materialize turns the outcome into a result object, so both success and failure pass
      // through thenApply; an error is logged with the group's value and rethrown as a fault whose
      // cause is the original exception.
      return removeGroup().materialize()
            .thenApply(result -> {
               if (result.getError() != null) {
                  LOGGER.error("Failed to remove Protection Group '{}':", _groupRef.getValue(), result.getError());
                  throw generateFault(result.getError());
               } else {
                  return result.getResult();
               }
            });
   }

   /**
    * Remove protection group
    * <p>
    * 1. retrieve additional protection group data
    * 2. check if log in paired site is required (pg is not in "protectedSite" state)
    * 3. unprotect and remove protection group
    */
   private Promise<ManagedObjectReference> removeGroup() {
      return TopologyUtil.getSrmService(_view, _groupRef, false)
            .thenCompose(this::getReplicationManager)
            .thenCompose((replicationManager) -> {
               // Fails the chain with an IllegalArgumentException if the stub came back null,
               // before any property is read.
               Validate.notNull(replicationManager, "replicationManager");

               return PCUtil.retrieveProperties(
                     _view,
                     _groupRef,
                     new String[]{"state"})
                     .thenCompose((pcResult) -> handlePcResult(replicationManager, pcResult));
            });
   }

   private Promise<ManagedObjectReference> handlePcResult( final ReplicationManager replicationManager,
         final PcResult pcResult) {

      // The state is read for _groupRef only, which matches the single property requested in
      // removeGroup.
      final ProtectionGroup.State state = (ProtectionGroup.State) pcResult
            .getProperty(_groupRef, "state");

      if (!ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)) {
         // thenCompose holds back the removal until the remote login resolves; a failed login
         // skips the removal, and its error reaches run.
         return TopologyUtil.loginRemoteSite(_view, _groupRef).thenCompose(
               aVoid -> unprotectAndRemovePG(_groupRef, replicationManager)
         );

      } else {
         return unprotectAndRemovePG(_groupRef, replicationManager);
      }
   }

   /**
    * Keeps the original exception as the fault cause, so the underlying error stays available
    * behind the generic localized message.
    */
   private RuntimeFault generateFault(Exception ex) {
      final RuntimeFault fault = new RuntimeFault();
      fault.setMessage(GroupL10N.localize("groups.remove.failedToRemoveGroup"));
      fault.setFaultCause(ex);
      return fault;
   }

   /**
    * Unprotect and remove protection group
    */
   private Promise<ManagedObjectReference> unprotectAndRemovePG(
         final ManagedObjectReference ref,
         final ReplicationManager replicationManager) {

      // The FuturePromise is handed to the server call as its result callback and resolves when
      // the server answers.
      FuturePromise<ReplicationManager.GroupAndVmsTasks> futurePromise = new FuturePromise<>();
      replicationManager.unprotectAndRemoveProtectionGroup(ref, futurePromise);
      // Only the group task reference is returned; the per-VM tasks in the same answer are
      // dropped.
      return futurePromise.thenApply((tasks) -> tasks.groupTask);
   }

   /**
    * Get "ReplicationManager" service
    */
   private Promise<ReplicationManager> getReplicationManager(SrmService service) {
      // The stub is built from the replicationManager reference in the service content, so the
      // content has to be fetched first.
      return service.getContent().thenApply(
            (ServiceInstanceContent content) ->
                  (ReplicationManager) service.createStub(content.replicationManager));
   }
}
