/*
 * Works out which of four VM actions (remove protection, remove VM, configure protection, recreate
 * placeholder) are available for objects selected inside a protection group. handleImpl takes the
 * servers view from the request context and hands it to getActionsList. getActionsList validates
 * the group and the selection, then fetches partner connectivity and group status together and
 * builds one stream per action. Each action is checked in order: the requested action IDs and
 * selected object types, then the group status, then asynchronous per-VM protection info and
 * vCenter privileges. The configure protection check waits on the recreate placeholder result, so
 * both actions share one promise.
 */
package com.vmware.srm.client.groups.vms.actions;

import com.vmware.dr.client.shared.data.groups.GroupStatus;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.srm.client.groups.providers.GroupStatusProvider;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.vms.protection.ProtectedVmProtectionInfo;
import com.vmware.srm.client.groups.vms.protection.ProtectedVmStatus;
import com.vmware.srm.client.groups.vms.protection.VmProtectionInfo;
import com.vmware.srm.client.groups.vms.protectionstatus.VmProtectionInfoFactory;
import com.vmware.srm.client.infrastructure.actions.ActionsUtil;
import com.vmware.srm.client.infrastructure.actions.SrmActionsRequestHandler;
import com.vmware.srm.client.infrastructure.actions.data.ActionAvailabilityData;
import com.vmware.srm.client.infrastructure.actions.data.ActionsRequestData;
import com.vmware.srm.client.infrastructure.authorization.PrivilegeCheckHelper;
import com.vmware.srm.client.infrastructure.authorization.data.EntityPrivilege;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.connectivity.data.SrmConnectedData;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.exceptions.PartialResult;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.reactive.impl.request.RequestContext;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

/**
 * Actions provider for Protection Groups VM action
 */
public class ProtectionGroupVmActionsProvider extends SrmActionsRequestHandler {

   /**
    * Privilege needed to configure protection on a VM; isConfigureProtectionAvailableByVmPrivilege
    * reads only the first availability entry, which matches this one-element array.
    */
   private static final String[] CP_PRIVILEGES_PER_VM =
         { "VirtualMachine.Replication.com.vmware.vcDr.Protect" };

   /**
    * Privilege needed to remove protection; isRemoveProtectionPermissionAvailableForVm checks it
    * only when exactly one VM info is resolved.
    */
   private static final String[] UNPROTECT_PRIVILEGES_PER_VM =
         { "VirtualMachine.Replication.com.vmware.vcDr.Unprotect" };

   /**
    * Requires the context view to be an SrmServersView; any other view type makes the cast throw.
    */
   @Override
   protected Promise<DrDataList<ActionAvailabilityData>> handleImpl(
         ActionsRequestData request, SrmRequestContext context) {
      SrmServersView serversView = (SrmServersView) context.view();
      // Folds the merged action stream into a single mutable DrDataList by adding each item to the
      // same instance; an empty stream yields an empty list.
      return getActionsList(request, serversView)
            .thenCompose(actionsList -> actionsList
                  .reduce(new DrDataList<ActionAvailabilityData>(),
                        (list, action) -> {
                           list.add(action);
                           return list;
                        }));
   }

   /**
    * Returns the merged availability stream, or an empty stream when the request does not point at
    * a supported group with a selection.
    */
   private Promise<Stream<ActionAvailabilityData>> getActionsList(
         ActionsRequestData request, SrmServersView serversView) {
      ManagedObjectReference groupMoRef = getGroup(request.getContext());
      // With no supported group or no selected objects, nothing is reported at all, rather than a
      // list of disabled actions.
      if (groupMoRef == null || ArrayUtils.isEmpty(request.getSecondaryContext())) {
         return Promises.resolve(Streams.empty());
      }

      // Used only for membership checks against the fixed action IDs below.
      List<String> actionIds = Arrays.asList(request.getActionIds());

      // Fetch connected (authenticated?) partner
      Promise<SrmConnectedData> connectedDataPromise =
            ConnectivityUtil.getSrmConnectedData(groupMoRef, serversView);

      // Fetch group status
      Promise<GroupStatus> groupStatusPromise =
            GroupStatusProvider.getStatus(groupMoRef, serversView);

      // First wait for the group status and partner to resolve and after that it get all allowed actions
      return connectedDataPromise.thenCombine(groupStatusPromise, (connectedData, groupStatus) -> {
         // Built synchronously; this stream is empty when removeProtection was not requested or
         // the selection holds anything other than protected VMs.
         Stream<ActionAvailabilityData> removeProtectionAvailability =
               getRemoveProtectionAvailability(actionIds, groupMoRef, groupStatus,
                     request.getSecondaryContext(), serversView, connectedData);
         // Also synchronous; empty when removeVm was not requested, the group is not a VM
         // protection group, or the selection holds unsupported types.
         Stream<ActionAvailabilityData> removeVmAvailability =
               getRemoveVmAvailability(actionIds, groupMoRef, groupStatus, request.getSecondaryContext(),
                     serversView);

         // Computed once here and shared by the configureProtection and recreatePlaceholder tasks,
         // so the placeholder check is not run twice.
         Promise<ActionAvailabilityData> recreatePlaceholderAvailabilityPromise;
         try {
            // A fixed list containing only recreatePlaceholder is passed instead of actionIds, so
            // the placeholder check runs even when only configureProtection was requested, because
            // configureProtection depends on its result. The promise resolves to null when the
            // group type or selection does not qualify.
            recreatePlaceholderAvailabilityPromise =
                  RequestContext.noContext(() -> getRecreatePlaceholderAvailabilityPromise(
                        Collections.singletonList("recreatePlaceholder"),
                        groupMoRef, groupStatus, request.getSecondaryContext(), serversView));
         } catch (Exception e) {
            // Any checked exception from the wrapped call is rethrown unchecked, which fails the
            // combine step for the whole request.
            throw Exceptions.getRuntimeException(e);
         }

         // Configure Protection is enabled only when Recreate Placeholder is NOT available
         Stream<ActionAvailabilityData> configureProtectionAvailability = Streams
               .just(ActionsUtil.useTask("configureProtection", () -> recreatePlaceholderAvailabilityPromise
                     .thenCompose(repairPlaceholderAvailability -> getConfigureProtectionAvailability(
                           actionIds, groupMoRef, groupStatus, request.getSecondaryContext(),
                           serversView,
                           repairPlaceholderAvailability))));

         // Reuses the shared promise as is, so this action's result is exactly what the
         // configureProtection task saw.
         Stream<ActionAvailabilityData> recreatePlaceholderAvailability = Streams.just(
               ActionsUtil.useTask("recreatePlaceholder", () -> recreatePlaceholderAvailabilityPromise));

         // Combines the four per-action streams into the single stream that handleImpl reduces.
         return removeProtectionAvailability.merge(removeVmAvailability,
               configureProtectionAvailability, recreatePlaceholderAvailability);
      });
   }

   /**
    * Only the two protection group types count as a group; any other context type gives null,
    * which getActionsList treats as "no actions".
    */
   private ManagedObjectReference getGroup(ManagedObjectReference context) {
      if ("DrReplicationVmProtectionGroup"
            .equals(context.getType()) || "DrReplicationStorageProfileProtectionGroup"
                  .equals(context.getType())) {
         return context;
      }

      return null;
   }

   private Stream<ActionAvailabilityData> getRemoveProtectionAvailability(
         List<String> actionIds, ManagedObjectReference groupMoRef, GroupStatus groupStatus,
         ManagedObjectReference[] secondaryContext, SrmServersView serversView,
         SrmConnectedData connectedData) {

      // Not requested means no entry for this action, which is different from a disabled entry.
      if (!actionIds.contains("removeProtection")) {
         return Streams.empty();
      }
      // One selected object that is not a protected VM drops the whole action, so a mixed
      // selection never reports removeProtection.
      for (ManagedObjectReference vm : secondaryContext) {
         if (!"DrReplicationProtectedVm".equals(vm.getType())) {
            return Streams.empty();
         }
      }

      return Streams
            .just(ActionsUtil.useTask("removeProtection", () -> {
               // The group's state is read from the server inside the task, so the lookup only
               // happens when this action is actually evaluated.
               Promise<ProtectionGroup.State> statePromise =
                     PCUtil.retrieveProperty(serversView, groupMoRef, "state");
               return statePromise.thenCompose(state -> {
                  // Group-level checks come first; when they fail the per-VM info and privilege
                  // lookups are skipped entirely.
                  if (!isRemoveProtectionAvailableByPg(
                        state,
                        groupStatus,
                        connectedData)) {
                     return Promises.resolve(new ActionAvailabilityData(
                           "removeProtection", false));
                  }

                  return isRemoveProtectionAvailableByVms(groupMoRef,
                        new VmProtectionInfoFactory(serversView),
                        secondaryContext,
                        isRemoveProtectionAvailableByVm(),
                        serversView)
                              .thenApply(isRemoveAvailable -> new ActionAvailabilityData(
                                    "removeProtection",
                                    isRemoveAvailable));
               });
            }));
   }

   /**
    * Returns false when any input is null, so a missing status, state or connectivity result
    * disables the action instead of failing.
    */
   private boolean isRemoveProtectionAvailableByPg(ProtectionGroup.State state,
         GroupStatus groupStatus,
         SrmConnectedData connectedData) {
      if (groupStatus == null || connectedData == null || state == null) {
         return false;
      }
      // Check group
      if (!isRemoveProtectionAvailableByPg(groupStatus)) {
         return false;
      }

      // Checks for Protection group Stopping is available even when protected site is down,
      // therefore graying out the feature in such case. 
      if (!ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state) &&
            !connectedData.isAuthenticated()) {
         return false;
      }
      return true;
   }

   /**
    * Resolves to false when no protected VM info comes back. Otherwise it requires both the
    * privilege check and the predicate to pass for every selected VM.
    */
   private Promise<Boolean> isRemoveProtectionAvailableByVms(
         ManagedObjectReference groupMoRef,
         VmProtectionInfoFactory factory,
         ManagedObjectReference[] selectedVms,
         Predicate<VmProtectionInfo> isActionAvailablePredicate,
         SrmServersView serversView) {

      return factory.getProtectedVmProtectionInfo(groupMoRef, selectedVms)
            .thenCompose(protectedVmsInfo -> {
               if (protectedVmsInfo.result == null ||
                     protectedVmsInfo.result.vmInfos.size() < 1) {
                  return Promises.resolve(false);
               }
               // The privilege result is ANDed with the per-VM status check, so either one failing
               // disables the action.
               return isRemoveProtectionPermissionAvailableForVm(serversView, protectedVmsInfo)
                     .thenApply(unprotectPrivilegeForSingleVm -> unprotectPrivilegeForSingleVm &&
                           isActionAvailableForVms(selectedVms, isActionAvailablePredicate,
                                 protectedVmsInfo));

            });
   }

   /**
    * Precondition: the caller has already checked that vmInfos holds at least one entry. With more
    * than one entry the check is skipped and the result is true.
    */
   private Promise<Boolean> isRemoveProtectionPermissionAvailableForVm(SrmServersView serversView,
         PartialResult<VmProtectionInfoFactory.Result, Exception> partialResult) {

      // Remove protection action is applicable to multiple VM selections also.
      // The permission is checked only for a single VM selection; multiple VM selections return true.
      if (partialResult.result.vmInfos.size() > 1) {
         return Promises.resolve(true);
      }

      // For a protected VM the privilege is checked on its production VM; for other info types it
      // is checked on the VM itself.
      VmProtectionInfo vmInfo = partialResult.result.vmInfos.get(0);
      MoRefData vmMoRef = (vmInfo instanceof ProtectedVmProtectionInfo) ?
            ((ProtectedVmProtectionInfo) vmInfo).getProductionVm() : vmInfo.getVm();
      // The server found by the VM's server GUID is cast to VcServer, so the GUID must resolve to
      // a vCenter server.
      return serversView.getServerBy(vmMoRef.getServerGuid())
            .thenCompose(server -> PrivilegeCheckHelper
                  .hasVcPrivilegeOnEntity((VcServer) server, UNPROTECT_PRIVILEGES_PER_VM, vmMoRef)
                  .materialize()
                  .thenApply(res -> {
                     // materialize turns a failed privilege lookup into a result value; a failure
                     // here counts as permitted, so an error does not block the action.
                     if (!res.isSuccessful()) {
                        return true;
                     }
                     EntityPrivilege stopProtectionPrivilegeEntity = res.getResult();

                     // An empty availability array means permitted; a single entry must be
                     // granted. Example: one entry with granted false gives false, and two entries
                     // give false regardless of their values.
                     return stopProtectionPrivilegeEntity.getPrivilegeAvailabilities().length == 0
                           || (stopProtectionPrivilegeEntity.getPrivilegeAvailabilities().length == 1
                           && stopProtectionPrivilegeEntity.getPrivilegeAvailabilities()[0]
                           .isGranted());
                  }));
   }

   /**
    * When group is loading, testing, test complete, cleaning up, recovering or reprotecting,
    * Remove VMs action is disabled.
    */
   private Stream<ActionAvailabilityData> getRemoveVmAvailability(
         List<String> actionIds, ManagedObjectReference groupMoRef, GroupStatus groupStatus,
         ManagedObjectReference[] secondaryContext, SrmServersView serversView) {

      // Only VM protection groups qualify, so storage profile groups never report removeVm.
      // Selected objects may be protected VMs or plain virtual machines.
      if (!actionIds.contains("removeVm") ||
            !"DrReplicationVmProtectionGroup".equals(groupMoRef.getType())) {
         return Streams.empty();
      }
      for (ManagedObjectReference vm : secondaryContext) {
         if (!"DrReplicationProtectedVm".equals(vm.getType()) &&
               !"VirtualMachine".equals(vm.getType())) {
            return Streams.empty();
         }
      }

      // A blocking group status gives an explicit disabled entry rather than no entry.
      if (!isRemoveVmAvailableByPg(groupStatus)) {
         return Streams
               .just(new ActionAvailabilityData("removeVm", false));
      }

      // The action is disabled when any selected object is a protected vm
      boolean hasProtectedVms = Arrays.stream(secondaryContext)
            .anyMatch(vm -> "DrReplicationProtectedVm"
                  .equals(vm.getType()));
      // Because any protected VM disables the action, only selections made up entirely of plain
      // VirtualMachine objects reach the provider lookup.
      if (hasProtectedVms) {
         return Streams
               .just(new ActionAvailabilityData("removeVm", false));
      } else {
         return Streams
               .just(ActionsUtil.useTask("removeVm", () ->
                     PCUtil.<ManagedObjectReference>retrieveProperty(serversView, groupMoRef, "provider")
                           .thenCompose(providerMoRef -> {
                              // The group's provider reference must be of type
                              // DrReplicationHbrProvider; any other provider type disables
                              // removeVm.
                              if (!providerMoRef.getType().equals("DrReplicationHbrProvider")) {
                                 return Promises.resolve(
                                       new ActionAvailabilityData("removeVm", false));
                              }
                              return isRemoveVmsAvailable(groupMoRef, new VmProtectionInfoFactory(
                                          serversView),
                                    secondaryContext, isRemoveVmAvailableByVm())
                                    .thenApply(isRemoveAvailable ->
                                          new ActionAvailabilityData("removeVm",
                                                isRemoveAvailable));

                           })
               ));
      }
   }

   /**
    * The selection is turned into a set for the lookup, so duplicate references are queried once.
    * The availability test still checks every entry of the original array.
    */
   private Promise<Boolean> isRemoveVmsAvailable(ManagedObjectReference groupMoRef,
         VmProtectionInfoFactory factory,
         ManagedObjectReference[] selectedVms,
         Predicate<VmProtectionInfo> isActionAvailablePredicate) {
      return factory.getUnprotectedVmProtectionInfo(groupMoRef,
            new HashSet<>(Arrays.asList(selectedVms)))
            .thenApply(unprotectedVmsInfo ->
                  isActionAvailableForVms(selectedVms, isActionAvailablePredicate,
                        unprotectedVmsInfo));
   }

   /**
    * Resolves to null (no entry) when the action was not requested, the group is not a VM
    * protection group, the selection is not exactly one object, or that object is neither a
    * protected VM nor a virtual machine.
    */
   private Promise<ActionAvailabilityData> getConfigureProtectionAvailability(
         List<String> actionIds, ManagedObjectReference groupMoRef,
         GroupStatus groupStatus, ManagedObjectReference[] secondaryContext, SrmServersView view,
         ActionAvailabilityData repairPlaceholderAvailability) {

      // Action configure protection is enabled only when group type is VmProtectionGroup
      // and only one VM is selected which is either a ProtectedVm or UnprotectedVm
      if (!actionIds.contains("configureProtection")
            || !"DrReplicationVmProtectionGroup".equals(groupMoRef.getType())) {
         return Promises.resolve(null);
      }

      // Covers both an empty selection and a multiple selection; configureProtection applies to
      // exactly one object.
      if (ArrayUtils.isEmpty(secondaryContext) || secondaryContext.length > 1) {
         return Promises.resolve(null);
      }

      ManagedObjectReference vmRef = secondaryContext[0];
      if (!"DrReplicationProtectedVm".equals(vmRef.getType())
            && !"VirtualMachine".equals(vmRef.getType())) {
         return Promises.resolve(null);
      }

      if (!isConfigureProtectionAvailableByPg(groupStatus)) {
         return Promises.resolve(new ActionAvailabilityData("configureProtection", false));
      }

      // A null placeholder result, meaning the placeholder action did not apply, counts as not
      // available and does not block configureProtection.
      boolean isRepairPlaceholderAvailable =
            repairPlaceholderAvailability != null
                  && repairPlaceholderAvailability.isAvailable();
      if (isRepairPlaceholderAvailable) {
         return Promises.resolve(new ActionAvailabilityData("configureProtection", false));
      }

      VmProtectionInfoFactory factory = new VmProtectionInfoFactory(view);
      Promise<PartialResult<VmProtectionInfoFactory.Result, Exception>> protectedVmInfoPromise;
      // The kind of info lookup follows the selected type: protected VM info for
      // DrReplicationProtectedVm, unprotected VM info for a plain virtual machine.
      if ("DrReplicationProtectedVm".equals(vmRef.getType())) {
         protectedVmInfoPromise = factory.getProtectedVmProtectionInfo(groupMoRef, vmRef);
      } else {
         protectedVmInfoPromise = factory.getUnprotectedVmProtectionInfo(groupMoRef,
               new HashSet<>(Arrays.asList(vmRef)));
      }

      return protectedVmInfoPromise.thenCompose(partialResult -> {
         // Anything other than exactly one resolved info, including a null result, disables the
         // action.
         if (partialResult.result == null || partialResult.result.vmInfos.size() != 1) {
            return Promises.resolve(new ActionAvailabilityData("configureProtection", false));
         }

         VmProtectionInfo vmInfo = partialResult.result.vmInfos.get(0);

         if (!isConfigureProtectionAvailableByVm(vmInfo)) {
            return Promises.resolve(new ActionAvailabilityData("configureProtection", false));
         }

         // As with remove protection, a protected VM's privilege is checked on its production VM.
         MoRefData vmMoRef = (vmInfo instanceof ProtectedVmProtectionInfo) ?
               ((ProtectedVmProtectionInfo) vmInfo).getProductionVm() : vmInfo.getVm();
         return isConfigureProtectionAvailableByVmPrivilege(view, vmMoRef);
      });
   }

   /**
    * The privilege lookup runs on the vCenter found by the VM's server GUID. Unlike remove
    * protection, a failed lookup or an error reported in the entity privilege counts as not
    * granted. The notEnoughPrivileges text is attached whether or not access is granted.
    */
   private Promise<ActionAvailabilityData> isConfigureProtectionAvailableByVmPrivilege(
         SrmServersView view, ManagedObjectReference vmRef) {
      return view.getVcBy(vmRef.getServerGuid())
            .thenCompose(vcServer ->
                  PrivilegeCheckHelper.hasVcPrivilegeOnEntity(vcServer, CP_PRIVILEGES_PER_VM,
                        vmRef))
            .materialize()
            .thenApply(privileges -> {
               if (!privileges.isSuccessful()) {
                  return false;
               }
               EntityPrivilege entityPrivilege = privileges.getResult();
               if (entityPrivilege.getError() != null) {
                  return false;
               }
               // Reads only the first availability, relying on the single privilege requested in
               // CP_PRIVILEGES_PER_VM.
               return entityPrivilege.getPrivilegeAvailabilities()[0].isGranted();
            })
            .thenApply(isGranted -> new ActionAvailabilityData("configureProtection",
                     isGranted, GroupL10N.localize("notEnoughPrivileges")));
   }

   /**
    * Resolves to null unless the group is a VM protection group and exactly one protected VM is
    * selected. A blocking group status gives a disabled entry, and otherwise the result depends on
    * the VM's repair flag and status.
    */
   private Promise<ActionAvailabilityData> getRecreatePlaceholderAvailabilityPromise(
         List<String> actionIds, ManagedObjectReference groupMoRef,
         GroupStatus groupStatus, ManagedObjectReference[] secondaryContext,
         SrmServersView view) {

      if (!actionIds.contains("recreatePlaceholder")
            || !"DrReplicationVmProtectionGroup".equals(groupMoRef.getType())) {
         return Promises.resolve(null);
      }

      if (ArrayUtils.isEmpty(secondaryContext) || secondaryContext.length > 1) {
         return Promises.resolve(null);
      }

      ManagedObjectReference vmRef = secondaryContext[0];
      if (!"DrReplicationProtectedVm".equals(vmRef.getType())) {
         return Promises.resolve(null);
      }

      // Uses a stricter group check than remove VM: Recovered is also blocking.
      if (!isRecreatePlaceholderAvailableByPg(groupStatus)) {
         return Promises
               .resolve(new ActionAvailabilityData("recreatePlaceholder", false));
      }

      VmProtectionInfoFactory factory = new VmProtectionInfoFactory(view);

      Promise<PartialResult<VmProtectionInfoFactory.Result, Exception>> protectedVmInfoPromise = factory
            .getProtectedVmProtectionInfo(groupMoRef, vmRef);

      return protectedVmInfoPromise.thenApply(partialResult -> {

         // The lookup must resolve to exactly one info; a null or different-sized result disables
         // the action.
         if (partialResult.result == null || partialResult.result.vmInfos.size() != 1) {
            return new ActionAvailabilityData("recreatePlaceholder", false);
         }

         VmProtectionInfo vmInfo = partialResult.result.vmInfos.get(0);

         // A protected VM info that reports no repair needed is disabled whatever its status.
         // Other info types skip this test and go straight to the status check.
         if (vmInfo instanceof ProtectedVmProtectionInfo &&
               !((ProtectedVmProtectionInfo) vmInfo).isRepairNeeded()) {
            return new ActionAvailabilityData("recreatePlaceholder", false);
         }

         return new ActionAvailabilityData("recreatePlaceholder",
               isRecreatePlaceholderAvailableByVm(vmInfo));
      });
   }

   /**
    * Collects the VM reference of every info that passes the predicate and requires every selected
    * reference to appear among them. Example: with A and B selected and only A passing, the list
    * is [A] and the result is false. Matching relies on ManagedObjectReference equality and uses
    * getVm, not the production VM.
    */
   private Boolean isActionAvailableForVms(ManagedObjectReference[] selectedVms,
         Predicate<VmProtectionInfo> isActionAvailablePredicate,
         PartialResult<VmProtectionInfoFactory.Result, Exception> vmsInfos) {
      List<ManagedObjectReference> availableVms = vmsInfos.result.vmInfos.stream()
            .filter(isActionAvailablePredicate)
            .map(VmProtectionInfo::getVm)
            .collect(Collectors.toList());
      return availableVms.containsAll(Arrays.asList(selectedVms));
   }

   /**
    * Protected VM statuses that allow remove protection; any status not listed, for example
    * notConfigured, makes that VM block the action.
    */
   private static Predicate<VmProtectionInfo> isRemoveProtectionAvailableByVm() {
      return vm -> {
         ProtectedVmStatus vmStatus = vm.getStatusProvider().getStatus();
         return vmStatus == ProtectedVmStatus.deviceNotFound ||
               vmStatus == ProtectedVmStatus.ok ||
               vmStatus == ProtectedVmStatus.abrConfigurationError ||
               vmStatus == ProtectedVmStatus.invalid ||
               vmStatus == ProtectedVmStatus.missingMapping ||
               vmStatus == ProtectedVmStatus.placeholderVmDeleted ||
               vmStatus == ProtectedVmStatus.placeholderCreationError ||
               vmStatus == ProtectedVmStatus.replicationError ||
               vmStatus == ProtectedVmStatus.replicationWarning ||
               vmStatus == ProtectedVmStatus.vvolConfigurationWarning ||
               vmStatus == ProtectedVmStatus.vvolConfigurationError;
      };
   }

   /**
    * Blocks loading, testing, test complete, cleaning up and recovering; Reprotecting is not in
    * this list.
    */
   private static boolean isRemoveProtectionAvailableByPg(GroupStatus groupStatus) {
      return groupStatus != GroupStatus.Loading && groupStatus != GroupStatus.Testing
            && groupStatus != GroupStatus.TestComplete && groupStatus != GroupStatus.CleaningUp
            && groupStatus != GroupStatus.Recovering;
   }

   /**
    * Statuses that allow remove VM; unlike remove protection they include notConfigured and
    * missingUnprotectedVm, and they do not include ok.
    */
   private static Predicate<VmProtectionInfo> isRemoveVmAvailableByVm() {
      return vm -> {
         ProtectedVmStatus vmStatus = vm.getStatusProvider().getStatus();
         return vmStatus == ProtectedVmStatus.notConfigured ||
               vmStatus == ProtectedVmStatus.missingMapping ||
               vmStatus == ProtectedVmStatus.deviceNotFound ||
               vmStatus == ProtectedVmStatus.replicationError ||
               vmStatus == ProtectedVmStatus.replicationWarning ||
               vmStatus == ProtectedVmStatus.missingUnprotectedVm;
      };
   }

   /**
    * Same blocking statuses as remove protection, plus Reprotecting.
    */
   private static boolean isRemoveVmAvailableByPg(GroupStatus groupStatus) {
      return groupStatus != GroupStatus.Loading && groupStatus != GroupStatus.Testing
            && groupStatus != GroupStatus.TestComplete && groupStatus != GroupStatus.CleaningUp
            && groupStatus != GroupStatus.Recovering && groupStatus != GroupStatus.Reprotecting;
   }

   /**
    * Only a deleted placeholder, a placeholder creation error or a missing mapping allows the
    * placeholder to be recreated.
    */
   private static boolean isRecreatePlaceholderAvailableByVm(VmProtectionInfo vmInfo) {
      ProtectedVmStatus vmStatus = vmInfo.getStatusProvider().getStatus();
      return vmStatus == ProtectedVmStatus.placeholderVmDeleted ||
            vmStatus == ProtectedVmStatus.placeholderCreationError ||
            vmStatus == ProtectedVmStatus.missingMapping;
   }

   /**
    * Same as the remove VM group check, plus Recovered.
    */
   private static boolean isRecreatePlaceholderAvailableByPg(GroupStatus groupStatus) {
      return groupStatus != GroupStatus.Loading &&
            groupStatus != GroupStatus.Testing && groupStatus != GroupStatus.TestComplete &&
            groupStatus != GroupStatus.CleaningUp && groupStatus != GroupStatus.Recovered &&
            groupStatus != GroupStatus.Recovering && groupStatus != GroupStatus.Reprotecting;
   }

   /**
    * Statuses that allow configure protection; mappingConflict appears only in this list.
    */
   private static boolean isConfigureProtectionAvailableByVm(VmProtectionInfo vmProtectionInfo) {
      ProtectedVmStatus vmStatus = vmProtectionInfo.getStatusProvider().getStatus();
      return vmStatus == ProtectedVmStatus.deviceNotFound ||
            vmStatus == ProtectedVmStatus.ok ||
            vmStatus == ProtectedVmStatus.missingMapping ||
            vmStatus == ProtectedVmStatus.notConfigured ||
            vmStatus == ProtectedVmStatus.mappingConflict ||
            vmStatus == ProtectedVmStatus.replicationError ||
            vmStatus == ProtectedVmStatus.replicationWarning;
   }

   /**
    * The strictest group check in this class: it adds PartiallyRecovered and PartiallyReprotected
    * to the recreate placeholder list.
    */
   private static boolean isConfigureProtectionAvailableByPg(GroupStatus groupStatus) {
      return groupStatus != GroupStatus.Loading &&
            groupStatus != GroupStatus.Testing && groupStatus != GroupStatus.TestComplete &&
            groupStatus != GroupStatus.CleaningUp && groupStatus != GroupStatus.Recovered &&
            groupStatus != GroupStatus.Recovering && groupStatus != GroupStatus.Reprotecting &&
            groupStatus != GroupStatus.PartiallyRecovered &&
            groupStatus != GroupStatus.PartiallyReprotected;
   }

}
