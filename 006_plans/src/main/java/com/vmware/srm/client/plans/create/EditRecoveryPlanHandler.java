/*
 * Reconfigures an existing recovery plan, choosing the path from the plan's current recovery
 * state. The plan's state and peer plan are read while the optional remote site login runs. A plan
 * in sync conflict is first force-synchronized and then edited, as one sequential task run. A plan
 * whose peer reprotect is incomplete has its spec rewritten from the peer side and its peer plan
 * reconfigured. Any other plan is reconfigured directly. Every path ends in an OperationResult
 * with the plan and a task reference.
 */
package com.vmware.srm.client.plans.create;

import com.vmware.dr.client.shared.data.plans.CreatePlanData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.tasks.ComposableTask;
import com.vmware.srm.client.infrastructure.tasks.SequentialTasksExecutor;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.recovery.RecoveryManager;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.dr.recovery.RecoveryPlanSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;
import com.vmware.vim.constants.dr.replication.PROTECTION_GROUP;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(CreatePlanData.class)
public class EditRecoveryPlanHandler implements FreeRequestHandler {
   private static final Logger LOGGER = LoggerFactory
         .getLogger(EditRecoveryPlanHandler.class);

   @Override
   public Promise<OperationResult> handle(final DrData input,
         final FreeRequestContext context) {

      final CreatePlanData editPlanData = (CreatePlanData) input;

      final ManagedObjectReference planMoRef = editPlanData.getContextObject();

      LOGGER.trace("Modifying recovery plan [{}]", planMoRef);
      final SrmServersView view = (SrmServersView) context.view();

      // The spec is built once and shared by every branch; updateSpec changes this same object in
      // place.
      final RecoveryPlanSpec planSpec = PlanUtil.toRecoveryPlanSpec(editPlanData);

      Promise<Void> loginRemoteSitePromise = Promises.resolve(null);

      if (!editPlanData.isRecoverySiteLocal()) {
         loginRemoteSitePromise = TopologyUtil.loginRemoteSite(view, planMoRef);
      }

      // Both properties are requested in a single retrieval, and it runs while the login is still
      // in progress.
      Promise<PcResult> pcResultPromise = PCUtil.retrieveProperties(
            view, planMoRef,
            RECOVERY_PLAN.INFO_.STATE_INFO_.STATE,
            RECOVERY_PLAN.PEER_.PLAN);

      return loginRemoteSitePromise.thenCombineCompose(pcResultPromise, (loginResult, pcResult) -> {
         final RecoveryPlan.RecoveryState state = (RecoveryPlan.RecoveryState) pcResult.getProperty(planMoRef,
               RECOVERY_PLAN.INFO_.STATE_INFO_.STATE);

         LOGGER.trace(
               "RecoveryPlan moId={},serverGuid={}, state={}, isRecoverySiteLocal={}.",
               planMoRef.getValue(),
               planMoRef.getServerGuid(), state, editPlanData.isRecoverySiteLocal());

         // A sync conflict is resolved synchronously: forceSynchronization hands its work to the
         // executor and returns a result at once.
         if (state == RecoveryPlan.RecoveryState.syncConflict) {

            return TopologyUtil.getSrmService(view, planMoRef, false).thenApply(
                  service -> forceSynchronization(view, service, planMoRef, planSpec));
         } else if (state == RecoveryPlan.RecoveryState.peerReprotectIncomplete) {

            ManagedObjectReference peerPlanMoRef = (ManagedObjectReference) pcResult.getProperty(planMoRef,
                  RECOVERY_PLAN.PEER_.PLAN);

            LOGGER.trace("Peer.plan={} will be used for reconfigure.", peerPlanMoRef.getValue());

            // The spec has to be rewritten for the peer side before the peer plan is reconfigured,
            // so the edit is chained after updateSpec.
            final Promise<Void> updatedSpecPromise = updateSpec(planSpec, view);

            return updatedSpecPromise.thenCompose(
                  aVoid -> editRecoveryPlan(
                        new MoRefData(peerPlanMoRef), view, planSpec));
         } else {

            return editRecoveryPlan(planMoRef, view, planSpec);
         }
      });

   }

   /**
    * Used by both the direct path and the peer path, and also from the deferred edit task. The
    * result records the plan that was actually reconfigured, so for the peer path that is the peer
    * plan, not the requested one.
    */
   private Promise<OperationResult> editRecoveryPlan(
         ManagedObjectReference planMoRef, final SrmServersView view,
         final RecoveryPlanSpec planSpec) {

      OperationResult result = new OperationResult();
      result.setEntity(new MoRefData(planMoRef));

      Promise<RecoveryManager> recoveryManagerPromise = PlanUtil
            .getRecoveryManager(view, planMoRef.getServerGuid());

      final Promise<ManagedObjectReference> task = recoveryManagerPromise.thenCompose(recoveryManager -> {
         final FuturePromise<ManagedObjectReference> futurePromise = new FuturePromise<>();
         recoveryManager.reconfigurePlan(planMoRef, planSpec,
               futurePromise);
         return futurePromise;
      });
      return task.thenApply(ref -> {
         LOGGER.trace("Started task [{}] for editing plan", ref);
         result.setTask(new MoRefData(ref));

         return result;
      });
   }

   /**
    * Changes the given spec in place: it swaps the local and remote site settings and replaces
    * both group arrays with the matching peer groups. Both lookups run in parallel, and the fields
    * are assigned only when both have finished.
    */
   private Promise<Void> updateSpec(final RecoveryPlanSpec spec,
         final SrmServersView view) {

      RecoveryPlanSpec.SiteSpec localSettings = spec.localSettings;
      spec.localSettings = spec.remoteSettings;
      spec.remoteSettings = localSettings;

      final Promise<ManagedObjectReference[]> peerGroupsToAddPromise = getPeerGroups(
            spec.groupsToAdd, view);
      final Promise<ManagedObjectReference[]> peerGroupsToRemovePromise = getPeerGroups(
            spec.groupsToRemove, view);

      return peerGroupsToAddPromise.thenCombine(peerGroupsToRemovePromise, (toAdd, toRemove) -> {
         spec.groupsToAdd = toAdd;
         spec.groupsToRemove = toRemove;
         return null;
      });

   }

   private Promise<ManagedObjectReference[]> getPeerGroups(
         ManagedObjectReference[] groups, final SrmServersView view) {

      // A null or empty group list yields null, so an empty array in the spec comes back as null
      // after the rewrite.
      if (groups == null || groups.length == 0) {
         return Promises.resolve(null);
      }
      // The set removes duplicates from the property query. The mapping below walks the original
      // array, so the order and any duplicates are kept. For example, [g1, g2, g1] becomes
      // [peer(g1), peer(g2), peer(g1)].
      final Set<ManagedObjectReference> groupsSet = Arrays.stream(groups)
            .collect(Collectors.toSet());

      final Promise<PcResult> pcResultPromise = PCUtil
            .retrieveProperties(view, groupsSet,
                  PROTECTION_GROUP.PEER_BASIC_INFO_.GROUP);
      return pcResultPromise.thenApply(pcResult -> {

         final List<ManagedObjectReference> peerGroupsList = Arrays.stream(groups)
               .map(group -> {
                  ManagedObjectReference peerGroup = (ManagedObjectReference) pcResult.
                        getProperty(group, PROTECTION_GROUP.PEER_BASIC_INFO_.GROUP);
                  return peerGroup;
               }).collect(Collectors.toList());

         return peerGroupsList
               .toArray(new ManagedObjectReference[peerGroupsList.size()]);

      });
   }

   /**
    * The returned result pairs the plan with the reference that runTasks returns for the queued
    * sync-then-edit sequence.
    */
   private OperationResult forceSynchronization(final SrmServersView view,
         final SrmService service,
         final ManagedObjectReference planRef, final RecoveryPlanSpec planSpec) {

      LOGGER.trace("Force sync for [{}]", planRef);

      ManagedObjectReference fakeTaskRef = SequentialTasksExecutor.runTasks(
            createTasksQueue(view, service, planRef, planSpec), service);

      return new OperationResult(new MoRefData(planRef),new MoRefData(fakeTaskRef));
   }

   /**
    * A FIFO queue gives the order: synchronization first, then the reconfigure call using the
    * original spec.
    */
   private Queue<ComposableTask> createTasksQueue(final SrmServersView view,
   final SrmService service,
         final ManagedObjectReference planRef, final RecoveryPlanSpec planSpec) {

      Queue<ComposableTask> queue = new LinkedList<>();

      queue.add(getSyncTask(service, planRef));
      queue.add(getEditRpTask(view, planRef, planSpec));

      return queue;
   }

   /**
    * The body is a lambda, so nothing is sent to the server until the executor invokes the task;
    * it creates a fresh RecoveryManager stub from the service content each time it runs.
    */
   private ComposableTask getSyncTask(final SrmService service,
         final ManagedObjectReference planRef) {

      return () -> service.getContent()
            .thenApply(content -> (RecoveryManager) service
                  .createStub(content.recoveryManager))
            .thenCompose(recoveryManager -> {
               final FuturePromise<ManagedObjectReference> syncFuture = new FuturePromise<>();
               recoveryManager.forcePlanSynchronization(planRef,
                     syncFuture);
               return syncFuture;
            });
   }

   /**
    * Keeps only the task reference from the edit result, so this step yields a task reference like
    * the sync step does.
    */
   private ComposableTask getEditRpTask(final SrmServersView view,
         final ManagedObjectReference planRef, final RecoveryPlanSpec planSpec) {

      return () -> editRecoveryPlan(planRef, view, planSpec)
            .thenApply(OperationResult::getTask);
   }
}
