/*
 * Base class for building DependentVm entries for a recovery plan. Both public methods go through
 * retrieveDependentVmsList, which reads the plan's vmRecoveryStatus to find the set of VM keys in
 * the plan and turns the requested dependent ids into a set. It then calls the subclass's
 * getDependentVmsInt. A subclass fetches settings with getVmSettingsPromise and turns them into
 * DependentVm objects with buildDependentVmsList, which excludes the selected VM and sets each
 * entry's priority, status and selected flag. The view, settings repository and plan reference are
 * set once in the constructor and shared by every call.
 */
package com.vmware.srm.client.plans.vms.settings;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.plans.data.PriorityGroup;
import com.vmware.srm.client.plans.util.PlanL10N;
import com.vmware.srm.client.plans.vms.settings.data.DependentVm;
import com.vmware.srm.client.plans.vms.settings.data.DependentVmStatus;
import com.vmware.srm.client.plans.vms.util.PlanVmInfo;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

/**
 * Base class to receive information about Dependent VMs.
 */
public abstract class DependentVmsDataRetriever {

   /**
    * These final fields are used by the property reads and repository calls of every operation on
    * this instance.
    */
   private final SrmServersView _view;
   private final RecoverySettingsRepository _recoverySettingsRepository;
   private final MoRefData _planRef;

   public DependentVmsDataRetriever(final SrmServersView view,
         final RecoverySettingsRepository recoverySettingsRepository,
         final MoRefData planRef) {
      _view = view;
      _recoverySettingsRepository = recoverySettingsRepository;
      _planRef = planRef;
   }

   /**
    * Retrieve all VMs which are associated with the plan but excluding the VM identified by
    * selectedIdentity parameter and mark as selected those VMs which are identified by passed
    * dependentVmIds array.
    * @param selectedIdentity - VM Identity to be excluded from the VMs in the plan.
    * @param selectedVmPriority - VM Priority of the VM to be excluded.
    * @param dependentVmIds - array of VM Identity to be marked as selected in the final list.
    * @return a promise of a list of dependent VMs
    */
   public Promise<List<DependentVm>> getAllPlanVms(
         final String selectedIdentity,
         final int selectedVmPriority,
         final String[] dependentVmIds) {

      // Passing true makes the subclass load settings for every VM in the plan, not only the
      // listed dependents.
      return retrieveDependentVmsList(selectedIdentity, selectedVmPriority, dependentVmIds, true);
   }

   /**
    * Retrieve dependent VMs of the VM identified by selectedIdentity parameter.
    * @param selectedIdentity - VM Identity of the VM to be excluded from the VMs in the plan.
    * @param selectedVmPriority - VM Priority of the VM to be excluded.
    * @param dependentVmIds - array of VM Identity to be marked as selected in the final list.
    * @return a promise of a list of dependent VMs
    */
   public Promise<List<DependentVm>> getDependentVms(
         final String selectedIdentity,
         final int selectedVmPriority,
         final String[] dependentVmIds) {

      // Passing false limits the settings lookup to the identities in dependentVmIds.
      return retrieveDependentVmsList(selectedIdentity, selectedVmPriority, dependentVmIds, false);
   }

   protected MoRefData getPlanRef() {
      return _planRef;
   }

   protected SrmServersView getSrmServersView() {
      return _view;
   }

   /**
    * Settings for all plan VMs are returned when allPlanVms is true. Otherwise, an empty id set
    * resolves to null rather than making a remote call, and buildDependentVmsList treats that null
    * as an empty result.
    */
   protected Promise<RecoverySettingsRepository.VmSettingsMapping[]> getVmSettingsPromise(
         Set<String> dependentVmIds, boolean allPlanVms) {
      if (allPlanVms) {
         return getPlanVmSettings();
      } else if (dependentVmIds.isEmpty()) {
         return Promises.resolve(null);
      }

      // The repository lookup takes an array, so the set is copied into one of the same size.
      String[] vmIdentities = dependentVmIds.toArray(new String[dependentVmIds.size()]);
      return getVmSettingsByIdentity(vmIdentities);
   }

   protected Promise<RecoverySettingsRepository.VmSettingsMapping[]> getPlanVmSettings() {
      FuturePromise<RecoverySettingsRepository.VmSettingsMapping[]> vmSettingsPromise =
            new FuturePromise<RecoverySettingsRepository.VmSettingsMapping[]>();
      _recoverySettingsRepository.retrievePlanRecoverySettings(_planRef, null, vmSettingsPromise);
      // Each returned mapping is copied into a new VmSettingsMapping with the same key and
      // settings objects, so the array keeps the plan's order and length.
      return vmSettingsPromise.thenApply(planVmMappings -> {
         return Arrays.stream(planVmMappings)
               .map(planVmMapping -> new RecoverySettingsRepository.VmSettingsMapping(planVmMapping.key,
                     planVmMapping.settings))
               .collect(Collectors.toList())
               .toArray(new RecoverySettingsRepository.VmSettingsMapping[planVmMappings.length]);
      });
   }

   protected Promise<RecoverySettingsRepository.VmSettingsMapping[]> getVmSettingsByIdentity(
         String[] dependentVmIds) {
      FuturePromise<RecoverySettingsRepository.VmSettingsMapping[]> vmSettingsPromise =
            new FuturePromise<RecoverySettingsRepository.VmSettingsMapping[]>();
      _recoverySettingsRepository.retrieveRecoverySettingsByIdentity(
            dependentVmIds,
            vmSettingsPromise);
      return vmSettingsPromise;
   }

   protected abstract Promise<List<DependentVm>> getDependentVmsInt(
         String selectedIdentity,
         int selectedVmPriority,
         Set<String> vmsInPlanSet,
         Set<String> dependentVmsSet,
         boolean allPlanVms);

   /**
    * Builds one DependentVm per settings mapping, skipping the mapping whose key equals
    * selectedIdentity, because a VM can't depend on itself. A null or empty mappings array gives
    * an empty list.
    */
   protected List<DependentVm> buildDependentVmsList(
         RecoverySettingsRepository.VmSettingsMapping[] vmSettingMappings,
         Map<String, PlanVmInfo> protectedVmsMap,
         Set<String> vmsInPlanSet,
         Set<String> dependentVmsSet,
         Map<ManagedObjectReference, String> groupNamesMap,
         int selectedVmPriority,
         String selectedIdentity) {

      if (ArrayUtils.isEmpty(vmSettingMappings)) {
         return Collections.emptyList();
      }

      return Arrays.stream(vmSettingMappings)
            .filter(mapping -> !mapping.key.equals(selectedIdentity))
            .map(mapping -> (buildDependentVm(
                  mapping,
                  protectedVmsMap.get(mapping.key),
                  vmsInPlanSet,
                  dependentVmsSet,
                  groupNamesMap,
                  selectedVmPriority)))
            .collect(Collectors.toList());
   }

   /**
    * The plan's vmRecoveryStatus keys define which VMs count as in the plan when each dependent's
    * status is computed.
    */
   private Promise<List<DependentVm>> retrieveDependentVmsList(
         final String selectedIdentity,
         final int selectedVmPriority,
         final String[] dependentVmIds,
         boolean allPlanVms) {
      Promise<PcResult> planResultPromise = PCUtil.retrieveProperties(_view, _planRef,
            new String[] {"vmRecoveryStatus"});

      return planResultPromise.thenCompose(planResult -> {
         RecoveryPlan.VmRecoveryStatus[] vmRecoveryStatuses = planResult.getProperty(_planRef,
               "vmRecoveryStatus");

         Set<String> vmsInPlanSet;
         if (ArrayUtils.isEmpty(vmRecoveryStatuses)) {
            vmsInPlanSet = Collections.emptySet();
         } else {
            vmsInPlanSet =
                  Arrays.stream(vmRecoveryStatuses).map(vmRecoveryStatus -> vmRecoveryStatus.key)
                        .collect(Collectors.toSet());
         }

         Set<String> dependentVmsSet;
         // Duplicate ids in dependentVmIds collapse into one set entry, and a null or empty array
         // gives an empty set.
         if (ArrayUtils.isEmpty(dependentVmIds)) {
            dependentVmsSet = Collections.emptySet();
         } else {
            dependentVmsSet =
                  Arrays.stream(dependentVmIds).collect(Collectors.toSet());
         }

         return getDependentVmsInt(
               selectedIdentity,
               selectedVmPriority,
               vmsInPlanSet,
               dependentVmsSet,
               allPlanVms);
      });
   }

   /**
    * The display name, group and template flag come from vmInfo, while the status comes from
    * vmsInPlanSet. Because these are separate sources, a VM can be found in one and not in the
    * other. A missing vmInfo gives the localized not-in-plan name, a null group, an empty group
    * name and a template flag of false.
    */
   private DependentVm buildDependentVm(
         RecoverySettingsRepository.VmSettingsMapping mapping,
         PlanVmInfo vmInfo,
         Set<String> vmsInPlanSet,
         Set<String> dependentVmsSet,
         Map<ManagedObjectReference, String> groupNamesMap,
         int selectedVmPriority) {

      String vmIdentity = mapping.key;
      PriorityGroup priority =
            PriorityGroup.getPriorityGroup(mapping.settings.recoveryPriority);

      DependentVmStatus status = calculateDependentVmStatus(
            vmsInPlanSet,
            vmIdentity,
            selectedVmPriority,
            mapping.settings.recoveryPriority);

      boolean isSelected = dependentVmsSet.contains(vmIdentity);

      if (vmInfo != null) {
         return new DependentVm(vmIdentity, vmInfo.vmName, vmInfo.groupRef,
               groupNamesMap.get(vmInfo.groupRef), priority, status, isSelected,
               vmInfo.isTemplate);
      } else {
         return new DependentVm(vmIdentity, PlanL10N.localize("dependentVm.notInPlan"),
               null, "", priority, status, isSelected, false);
      }
   }

   /**
    * Compares raw priority numbers for VMs in the plan. With selected 2 and dependent 3, the
    * result is LowerPriority. With selected 3 and dependent 2, it is HigherPriority. Equal numbers
    * leave Ok. A VM not in vmsInPlanSet is NotInPlan whatever its priority.
    */
   private DependentVmStatus calculateDependentVmStatus(
         final Set<String> vmsInPlanSet,
         final String dependentVmIdentity,
         final int selectedVmPriority,
         final int dependentVmPriority) {

      DependentVmStatus result = DependentVmStatus.Ok;

      if (vmsInPlanSet.contains(dependentVmIdentity)) {
         if (selectedVmPriority < dependentVmPriority) {
            result = DependentVmStatus.LowerPriority;
         } else if (selectedVmPriority > dependentVmPriority) {
            result = DependentVmStatus.HigherPriority;
         }
      } else {
         result = DependentVmStatus.NotInPlan;
      }

      return result;
   }
}
