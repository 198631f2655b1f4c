/*
 * Computes availability of the group-level actions (edit, delete, configure all VMs, restore all
 * placeholder VMs) for a protection group taken from the request's context or its first secondary
 * context. getActionsList starts the connectivity and group status lookups together, then builds
 * one stream per action from their results, and handleImpl folds the merged stream into a single
 * list. Each per-action helper returns an empty stream when the group type doesn't support the
 * action or the action wasn't requested, so the response holds only relevant entries. Delete and
 * restore also read the group's "state" property, and configure and restore wrap their VM-level
 * inspection in ActionsUtil.useTask.
 */
package com.vmware.srm.client.groups.actions;

import com.vmware.dr.client.shared.data.groups.GroupStatus;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.groups.providers.GroupStatusProvider;
import com.vmware.srm.client.groups.vms.protection.ProtectedVmStatus;
import com.vmware.srm.client.groups.vms.protection.VmProtectionInfo;
import com.vmware.srm.client.groups.vms.protectionstatus.VmProtectionInfoFactory;
import com.vmware.srm.client.infrastructure.actions.ActionsUtil;
import com.vmware.srm.client.infrastructure.actions.SrmActionsRequestHandler;
import com.vmware.srm.client.infrastructure.actions.data.ActionAvailabilityData;
import com.vmware.srm.client.infrastructure.actions.data.ActionsRequestData;
import com.vmware.srm.client.infrastructure.connectivity.data.SrmConnectedData;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.exceptions.PartialResult;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Handler providing the group actions availability.
 */
public class ProtectionGroupActionsProvider extends SrmActionsRequestHandler {
   @Override
   protected Promise<DrDataList<ActionAvailabilityData>> handleImpl(
         ActionsRequestData requestData, SrmRequestContext context) {

      // Starts from a fresh list and appends each item in the order the stream delivers it.
      return getActionsList(requestData, (SrmServersView) context.view()).reduce(
         new DrDataList<>(),
         (list, item) -> {
            list.add(item);
            return list;
         });
   }

   private Stream<ActionAvailabilityData> getActionsList(ActionsRequestData requestData,
         SrmServersView view) {
      List<String> actionIds = Arrays.asList(requestData.getActionIds());
      ManagedObjectReference groupMoRef = getGroup(requestData);
      // The resolved null default keeps thenCombine usable when no group was found; the lambda
      // returns before reading it in that case.
      Promise<PromiseResult<GroupStatus>> groupStatusPromise = Promises.resolve(null);
      Promise<SrmConnectedData> connectedDataPromise = ConnectivityUtil
            .getSrmConnectedData(requestData.getContext(), view);

      if (groupMoRef != null) {
         // materialize lets a failed status lookup reach the lambda as an unsuccessful result,
         // which becomes a null status instead of failing all actions.
         groupStatusPromise = GroupStatusProvider.getStatus(groupMoRef, view).materialize();
      }

      // The group status can be null if it is unapplicable for this object or if something went
      // wrong.
      return connectedDataPromise.thenCombine(groupStatusPromise,
         (connectedData, groupStatusPromiseResult) -> {
            Stream<ActionAvailabilityData> stream = Streams.empty();

            // Without a group every requested action is still reported, but as unavailable, rather
            // than omitted.
            if (groupMoRef == null) {
               List<ActionAvailabilityData> data = actionIds.stream()
                  .map((actionId) -> new ActionAvailabilityData(actionId, false))
                  .collect(Collectors.toList());
               return stream.merge(Streams.from(data));
            }

            GroupStatus groupStatus = null;
            if (groupStatusPromiseResult.isSuccessful()) {
               groupStatus = groupStatusPromiseResult.getResult();
            }

            Stream<ActionAvailabilityData> editAvailability = getEditGroupAction(actionIds,
               groupMoRef, groupStatus);
            Stream<ActionAvailabilityData> deleteAvailability = getDeleteGroupAction(actionIds,
               groupMoRef, view, groupStatus, connectedData);
            Stream<ActionAvailabilityData> configureAllVmsAvailability = getConfigureAllVmsAction(
               actionIds, groupMoRef, view, groupStatus);
            Stream<ActionAvailabilityData> restoreAllPlaceholderVms = getRestoreAllPlaceholderVmsAction(
               actionIds, groupMoRef, view, groupStatus, connectedData);

            // The helpers that skip their action return empty streams, so merging them adds
            // nothing for that action.
            return stream.merge(editAvailability, deleteAvailability, configureAllVmsAvailability,
               restoreAllPlaceholderVms);
         }).toStream().flatMap(Function.identity());
   }

   /**
    * Returns the context when it is a protection group, else the first secondary entry when that
    * is one, else null. Secondary entries after the first are never examined.
    */
   private ManagedObjectReference getGroup(ActionsRequestData requestData) {
      if (isProtectionGroup(requestData.getContext())) {
         return requestData.getContext();
      }

      ManagedObjectReference[] secondaryContext = requestData.getSecondaryContext();

      if (secondaryContext != null && requestData.getSecondaryContext().length > 0
            && isProtectionGroup(secondaryContext[0])) {
         return secondaryContext[0];
      }

      return null;
   }

   private boolean isProtectionGroup(ManagedObjectReference moref) {
      // Accepts both VM and storage profile protection groups; of the action helpers only delete
      // accepts the storage profile type, the others require the VM type.
      return "DrReplicationVmProtectionGroup".equals(moref.getType())
            || "DrReplicationStorageProfileProtectionGroup".equals(moref.getType());
   }

   private Stream<ActionAvailabilityData> getEditGroupAction(List<String> actionIds,
         ManagedObjectReference moref, GroupStatus groupStatus) {
      // return an empty list for non PG objects
      if (!"DrReplicationVmProtectionGroup".equals(moref.getType())) {
         return Streams.empty();
      }

      // check if the action is among allowed actions
      if (!actionIds.contains("editProtectionGroup")) {
         return Streams.empty();
      }

      // A null status, from a failed or unavailable lookup, makes editing unavailable.
      return Streams.just(new ActionAvailabilityData("editProtectionGroup",
         groupStatus != null && getEditGroupAvailability(groupStatus)));
   }

   private boolean getEditGroupAvailability(GroupStatus status) {
      switch (status) {
      case OK:
      case NotConfigured:
         return true;
      default:
         return false;
      }
   }

   private Stream<ActionAvailabilityData> getDeleteGroupAction(List<String> actionIds,
         ManagedObjectReference moref, SrmServersView view, GroupStatus groupStatus,
         SrmConnectedData connectedData) {
      // return an empty list for non PG objects
      if (!"DrReplicationVmProtectionGroup".equals(moref.getType())
            && !"DrReplicationStorageProfileProtectionGroup".equals(moref.getType())) {
         return Streams.empty();
      }

      // check if the action is among allowed actions
      if (!actionIds.contains("deleteProtectionGroup")) {
         return Streams.empty();
      }

      // The state is read separately from the group status; a failed read leaves state null below.
      Promise<ProtectionGroup.State> statePromise = PCUtil.retrieveProperty(view, moref, "state");

      return statePromise.materialize().thenApply((stateResult) -> {
         ProtectionGroup.State state = null;
         if (stateResult.isSuccessful()) {
            state = stateResult.getResult();
         }
         // Example: status Recovered with a protected-site state is available whatever the
         // connectivity; Recovered with any other or unknown state follows isAuthenticated(); a
         // status outside the allowed set, such as Testing, is always false.
         boolean isAvailableAtState = groupStatus != null && getDeleteGroupAvailability(groupStatus);

         // a group in protected site state, or one not available by its status,
         // doesn't depend on the connectivity
         if ((state != null && ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state))
            || !isAvailableAtState) {
            return new ActionAvailabilityData("deleteProtectionGroup", isAvailableAtState);
         }

         // group in recovery site, needs connectivity to both sites
         return new ActionAvailabilityData("deleteProtectionGroup",
            connectedData.isAuthenticated());
      }).toStream();
   }

   private boolean getDeleteGroupAvailability(GroupStatus status) {
      switch (status) {
      case OK:
      case NotConfigured:
      case Recovered:
      case PartiallyRecovered:
      case Reprotecting:
      case PartiallyReprotected:
         return true;
      default:
         return false;
      }
   }

   private Stream<ActionAvailabilityData> getConfigureAllVmsAction(List<String> actionIds,
         ManagedObjectReference moRef, SrmServersView view, GroupStatus groupStatus) {
      // return an empty list for non PG objects
      if (!"DrReplicationVmProtectionGroup".equals(moRef.getType())) {
         return Streams.empty();
      }

      // check if the action is among allowed actions
      if (!actionIds.contains("configureAllVms")) {
         return Streams.empty();
      }

      // The status gate is checked first so the VM-level query runs only for groups whose status
      // could allow it.
      if (groupStatus != null && isConfigAllAvailByPgStatus(groupStatus)) {
         return Streams.just(
            ActionsUtil.useTask("configureAllVms", () -> getHasNotConfiguredVms(moRef, view)
               .thenApply(result -> new ActionAvailabilityData("configureAllVms", result))));
      } else {
         return Streams.just(new ActionAvailabilityData("configureAllVms", false));
      }
   }

   // Group statuses in which configuring all VMs is allowed.
   private boolean isConfigAllAvailByPgStatus(GroupStatus groupStatus) {
      switch (groupStatus) {
      case NotConfigured:
      case ConfiguringProtection:
      case RemovingProtection:
      case RestoringPlaceholders:
      case OperationsInProgress:
         return true;
      default:
         return false;
      }
   }

   private Promise<Boolean> getHasNotConfiguredVms(ManagedObjectReference groupMoRef,
         SrmServersView view) {
      VmProtectionInfoFactory factory = new VmProtectionInfoFactory(view);
      // True when at least one VM in the unprotected info has status notConfigured; an empty VM
      // list gives false.
      return factory.getUnprotectedVmProtectionInfo(groupMoRef).thenApply(
         partialResult -> partialResult.result.vmInfos.stream()
            .anyMatch(vmInfo -> vmInfo.getStatusProvider().getStatus()
               == ProtectedVmStatus.notConfigured));
   }

   private Stream<ActionAvailabilityData> getRestoreAllPlaceholderVmsAction(List<String> actionIds,
         ManagedObjectReference pgMoRef, SrmServersView view, GroupStatus groupStatus,
         SrmConnectedData connectedData) {
      // return an empty list for non PG objects
      if (!"DrReplicationVmProtectionGroup".equals(pgMoRef.getType())) {
         return Streams.empty();
      }

      // check if the action is among allowed actions
      if (!actionIds.contains("restoreAllPlaceholderVms")) {
         return Streams.empty();
      }

      Promise<ProtectionGroup.State> statePromise = PCUtil.retrieveProperty(view, pgMoRef, "state");

      return statePromise.materialize().thenApply((stateResult) -> {
         // All group-level conditions are checked before any per-VM query is started.
         boolean isAvailableByPg = isRestoreAllAvailableByPg(groupStatus, connectedData,
            stateResult);

         if (!isAvailableByPg) {
            return new ActionAvailabilityData("restoreAllPlaceholderVms", false);
         }

         // The per-VM check fetches protected VM info, keeps the restorable ones and asks whether
         // any of them needs a placeholder repair.
         return ActionsUtil.useTask("restoreAllPlaceholderVms", () -> {
            VmProtectionInfoFactory factory = new VmProtectionInfoFactory(view);
            return factory.getProtectedVmProtectionInfo(pgMoRef)
               .thenCompose(partialResult -> handlePartialResult(view, partialResult))
               .thenApply(result -> new ActionAvailabilityData("restoreAllPlaceholderVms",
                  result));
         });
      }).toStream();
   }

   private boolean isRestoreAllAvailableByPg(GroupStatus groupStatus,
         SrmConnectedData connectedData, PromiseResult<ProtectionGroup.State> stateResult) {
      ProtectionGroup.State state = null;
      if (stateResult.isSuccessful()) {
         state = stateResult.getResult();
      }
      // Example: status OK with an authenticated connection gives true; without authentication it
      // is true only when the state is known and not a protected-site state. A null status always
      // gives false.
      return groupStatus != null
         && isRestorePlaceholderAvailableByPg(groupStatus) && (connectedData.isAuthenticated() || (
         state != null && !ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)));
   }

   // Checks whether any of the VMs with a restorable status needs a placeholder repair.
   private Promise<Boolean> handlePartialResult(SrmServersView view,
         PartialResult<VmProtectionInfoFactory.Result, Exception> partialResult) {
      // Keeps only VMs whose status allows a placeholder restore; collecting to a set drops
      // duplicate references.
      Set<ManagedObjectReference> vmMoRefs = partialResult.result.vmInfos.stream()
         .filter(isRestorePlaceholderAvailableByVm()).map(VmProtectionInfo::getVm).collect(
            Collectors.toSet());

      // With no restorable VM the property fetch is skipped and the action is unavailable.
      if (vmMoRefs.isEmpty()) {
         return Promises.resolve(Boolean.FALSE);
      }

      return PCUtil
         .retrieveProperties(view, vmMoRefs, PROTECTED_VM.PLACEHOLDER_VM_INFO_.REPAIR_NEEDED)
         .thenApply(pcResult -> (vmMoRefs.stream()
            .anyMatch((vmMoRef) -> (Boolean) pcResult.getProperty(vmMoRef,
               PROTECTED_VM.PLACEHOLDER_VM_INFO_.REPAIR_NEEDED))));
   }

   // Group statuses in which restoring placeholders is not allowed.
   private static boolean isRestorePlaceholderAvailableByPg(GroupStatus groupStatus) {
      // Any status not listed here, for example OK, passes; a null status is rejected by the
      // caller before this is reached.
      return groupStatus != GroupStatus.CleaningUp
         && groupStatus != GroupStatus.Loading
         && groupStatus != GroupStatus.Recovering
         && groupStatus != GroupStatus.Reprotecting
         && groupStatus != GroupStatus.TestComplete
         && groupStatus != GroupStatus.Testing;
   }

   // VM statuses in which the placeholder can be restored.
   private static Predicate<VmProtectionInfo> isRestorePlaceholderAvailableByVm() {
      return vm -> {
         ProtectedVmStatus vmStatus = vm.getStatusProvider().getStatus();
         return vmStatus == ProtectedVmStatus.placeholderVmDeleted
            || vmStatus == ProtectedVmStatus.abrConfigurationError
            || vmStatus == ProtectedVmStatus.placeholderCreationError
            || vmStatus == ProtectedVmStatus.missingMapping;
      };
   }
}
