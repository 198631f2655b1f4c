/*
 * Handles a request to repair the placeholder VMs of one protection group as a single background
 * task. The caller gets back a managed task reference straight away. The task's promise chain then
 * reads the group's VM protection info and keeps VMs with a placeholder-related status. It reads
 * properties for those VMs and keeps the ones flagged as needing repair, picking each VM's stub on
 * the correct site. It starts repairPlaceholder on every chosen stub and waits for all of them.
 * Finally it folds the started tasks and any failures into one OperationResult that points at a
 * multi task. If no VM qualifies, the result holds only a localized error.
 */
package com.vmware.srm.client.groups.actions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.vms.protection.ProtectedVmStatus;
import com.vmware.srm.client.groups.vms.protection.VmProtectionInfo;
import com.vmware.srm.client.groups.vms.protectionstatus.VmProtectionInfoFactory;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrFault;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrFaultImpl;
import com.vmware.srm.client.infrastructure.tasks.TaskUtil;
import com.vmware.srm.client.infrastructure.tasks.TasksFacade;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The annotation declares the payload type, so handle can cast its input to MoRefData without a
 * check.
 */
@DrInputType(MoRefData.class)
public class RestoreAllPlaceholderVmsDataHandler implements SrmRequestHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(RestoreAllPlaceholderVmsDataHandler.class);

   /**
    * The promise chain built inside the supplier yields an OperationResult. The caller receives
    * only the reference returned by TaskUtil.toManagedTask, wrapped in MoRefData.
    */
   @Override
   public Promise<MoRefData> handle(DrData input, SrmRequestContext context) {
      // Input of any other type than the one declared by @DrInputType would fail here with a
      // ClassCastException.
      final MoRefData groupMoRef = (MoRefData)input;

      LOGGER.trace("Trying to restore placeholder VMs for PG [{}]", groupMoRef);

      // The three steps must run in this order, because each one needs the previous result: VM
      // references by status, then the stubs to repair, then the repair tasks.
      final ManagedObjectReference mtRef = TaskUtil.toManagedTask(
            () -> getPvmsFilteredByStatus(groupMoRef, context)
               .thenCompose(vmMoRefs -> getVmStubs(vmMoRefs, context))
               .thenCompose(vms -> {
                  // An empty set arrives either when no VM has a relevant status or when none of
                  // them has repairNeeded set to true.
                  if (vms.isEmpty()) {
                     // Report the error to the UI.
                     final OperationResult result = new OperationResult();
                     // No task is set on this result, so the UI sees only the error and has
                     // nothing to monitor.
                     final DrFault exception =
                           DrFaultImpl.from(GroupL10N.localize("groups.NoPlaceholderVmsToRestoreError"));
                     result.setError(exception);
                     LOGGER.warn("No placeholder VMs to restore!");
                     return Promises.resolve(result);
                  } else {
                     // Repair placeholders are async in nature, so we can start all of them and monitor all results.
                     final List<FuturePromise<ManagedObjectReference>> taskFPs = vms.stream()
                           .map(this::getRepairTaskMoRef)
                           .collect(Collectors.toList());

                     // Once all futures settle, handleResult reads each one through the accessor.
                     // The view cast assumes context.view() is an SrmServersView.
                     return Promises
                           .allWithException(taskFPs.toArray(new FuturePromise[0]))
                           .thenApply(
                                 resultAccessor ->
                                       handleResult(
                                             resultAccessor,
                                             taskFPs,
                                             (SrmServersView) context.view()));
                  }
               })
      );
      // This returns before any repair has finished; progress is followed through the managed
      // task.
      return Promises.resolve(new MoRefData(mtRef));
   }

   /**
    * Collecting into a Set means a VM listed twice in vmInfos is processed only once.
    */
   private Promise<Set<ManagedObjectReference>> getPvmsFilteredByStatus(
         MoRefData groupMoRef,
         SrmRequestContext context) {

      final VmProtectionInfoFactory factory =
            new VmProtectionInfoFactory((SrmServersView) context.view());

      return factory
            .getProtectedVmProtectionInfo(groupMoRef)
            .thenApply(
                  partialResult -> {
                     return partialResult.result.vmInfos.stream()
                           // Filter out all other VMs except for the ones with the following statuses:
                           // - placeholderVmDeleted
                           // - placeholderCreationError
                           // - missingMapping
                           .filter(isStatusRelevant())
                           .map(VmProtectionInfo::getVm)
                           .collect(Collectors.toSet());
                  });
   }

   /**
    * The empty check returns early, so no property retrieval or pair-server lookup is made for an
    * empty set.
    */
   private Promise<Set<ProtectedVm>> getVmStubs(Set<ManagedObjectReference> vmMoRefs,
         SrmRequestContext context) {
      if (vmMoRefs.isEmpty()) {
         LOGGER.trace("No VMs have relevant status.");
         return Promises.resolve(Collections.emptySet());
      }

      // The protected-VM peer, state and repairNeeded properties are fetched in one call for all
      // VMs. getProperVm and the repairNeeded filter below read them back per VM.
      final Promise<PcResult> pcResultPromise = PCUtil
            .retrieveProperties(
                  context.view(),
                  vmMoRefs,
                  new String[] {
                        PROTECTED_VM.PEER_.PROTECTED_VM,
                        "state",
                        PROTECTED_VM.PLACEHOLDER_VM_INFO_.REPAIR_NEEDED
                  });

      // The pair server is requested alongside the properties, and thenCombine waits for both.
      // Each repairNeeded value is cast to Boolean and unboxed in the filter, so it must be
      // present for every VM.
      final Promise<SrmServer> peerServerPromise = ((SrmPairSetup) context.pairSetup()).getPairServer();
      // For each VM, we will need:
      // - 'repairNeeded' flag to determine if it is in question or not
      // - 'state' to determine if we want to operate from the peer site
      // - 'protectedVm' to get the objectId to operate with on the peer site

      return pcResultPromise
            .thenCombine(
                  peerServerPromise,
                  (pcResult, peerServer) ->
                        vmMoRefs.stream()
                           .filter(vmMoRef ->
                                 (Boolean) pcResult.getProperty(vmMoRef, PROTECTED_VM.PLACEHOLDER_VM_INFO_.REPAIR_NEEDED))
                           .map(vmMoref ->
                                 getProperVm(
                                       vmMoref,
                                       pcResult,
                                       (SrmServer) context.extServer(),
                                       peerServer))
                           .collect(Collectors.toSet()));
   }

   /**
    * Depending on the 'state' of the input PVM, returns the proper Stub: placeholders are repaired
    * at the recovery site, so the peer VM when the state belongs to the protected site,
    * otherwise the VM on the current server.
    */
   private ProtectedVm getProperVm(
         ManagedObjectReference vmMoRef,
         PcResult pcResult,
         SrmServer server,
         SrmServer peerServer) {
      // The state is read from the batch already fetched, so no further remote call is made per
      // VM.
      final ProtectedVm.State state =
            (ProtectedVm.State) pcResult.getProperty(vmMoRef, "state");

      // For a state on the protected site, the repair is sent through the peer server. It uses the
      // peer ProtectedVm reference; otherwise it uses the context's own server and the original
      // reference.
      if (ProtectionGroupUtil.isProtectedVmInProtectedSiteState(state)) {
         final ManagedObjectReference peerVmMoRef =
               (ManagedObjectReference) pcResult.getProperty(vmMoRef, PROTECTED_VM.PEER_.PROTECTED_VM);
         return (ProtectedVm) peerServer.service().createStub(peerVmMoRef);
      } else {
         return (ProtectedVm) server.service().createStub(vmMoRef);
      }
   }

   /**
    * The FuturePromise is passed as the callback of repairPlaceholder and completes with that
    * call's task reference or its error. The four other arguments are passed as null.
    */
   private FuturePromise<ManagedObjectReference> getRepairTaskMoRef(ProtectedVm protectedVm) {
      LOGGER.trace("Starting repairPlaceholder for VM [{}]", protectedVm._getRef());

      final FuturePromise<ManagedObjectReference> repairPlaceholderTaskFP = new FuturePromise<>();
      protectedVm.repairPlaceholder(
            null,
            null,
            null,
            null,
            repairPlaceholderTaskFP
      );

      return repairPlaceholderTaskFP;
   }

   private OperationResult handleResult(
         Promises.PromiseResultAccessor resultAccessor,
         List<FuturePromise<ManagedObjectReference>> taskFPs,
         SrmServersView view) {

      // The results list follows the order of taskFPs, so index i belongs to the i-th started
      // repair.
      final List<PromiseResult<ManagedObjectReference>> allResults = taskFPs.stream()
            .map(resultAccessor::getResult)
            .collect(Collectors.toList());

      // For example, with three repairs of which two succeed, this array holds two task
      // references.
      final ManagedObjectReference[] successfulTasks = allResults.stream()
            .filter(PromiseResult::isSuccessful)
            .map(PromiseResult::getResult)
            .toArray(ManagedObjectReference[]::new);

      // After the successes are removed, only failed results remain, so the next step collects
      // exactly one error per failed repair, one in the example above.
      allResults.removeIf(PromiseResult::isSuccessful);

      final Exception[] exceptions = allResults.stream()
            .map(PromiseResult::getError)
            .toArray(Exception[]::new);

      return buildOperationResult(successfulTasks, exceptions, view);
   }

   /**
    * The multi task wraps only the successful task references; failed repairs appear only through
    * the combined error.
    */
   private OperationResult buildOperationResult(
         ManagedObjectReference[] successfulTasks,
         Exception[] exceptions,
         SrmServersView view) {

      // Create a fake multi task, in order to monitor the action as a whole.
      final ManagedObjectReference mtRef = TasksFacade.createSrmOrVcMultiTask(
            view,
            successfulTasks
      );

      // A null value is handled below as "no failures" and leaves the result without an error.
      final Exception combinedException = ExceptionUtil.combine(exceptions);
      final OperationResult result = new OperationResult();

      // The task is set in every case, even when some repairs failed.
      result.setTask(new MoRefData(mtRef));

      // Report the errors even when there are running tasks to monitor.
      if (combinedException != null) {
         result.setError(DrFaultImpl.from(combinedException));
         LOGGER.warn("Restore All Placeholder VMs has errors!", combinedException);
      }

      LOGGER.trace(
            "Created a fake multi task [{}] to monitor the restore operation as a whole.",
            mtRef);

      return result;
   }

   /**
    * Only these three statuses pass; every other VM is dropped before any property retrieval or
    * repair.
    */
   private static Predicate<VmProtectionInfo> isStatusRelevant() {
      return vmInfo -> {
         final ProtectedVmStatus status =
               vmInfo.getStatusProvider().getStatus();

         return
            status == ProtectedVmStatus.placeholderVmDeleted
            || status == ProtectedVmStatus.placeholderCreationError
            || status == ProtectedVmStatus.missingMapping;
      };
   }
}
