/*
 * Provides the dependent VM lookup for plans built from SPPG protection groups. Using the plan VM
 * data given at construction, it maps each VM identity to its PlanVmInfo. It then fetches settings
 * through the base class and builds the list with the base class's helper, passing this data's
 * group-to-name map for group names.
 */
package com.vmware.srm.client.plans.vms.settings;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.plans.vms.settings.data.DependentVm;
import com.vmware.srm.client.plans.vms.util.PlanVmInfo;
import com.vmware.srm.client.plans.vms.util.RecoveryPlanVmsData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Class to retrieve information about dependent VMs for SPPG protection group.
 */
public class DependentVmsSppgDataRetriever extends DependentVmsDataRetriever {

   /**
    * The VM info and group names of the plan come from this object and are not fetched again by
    * this class.
    */
   private final RecoveryPlanVmsData _spPlanVmsData;

   public DependentVmsSppgDataRetriever(
         final SrmServersView view,
         final RecoverySettingsRepository recoverySettingsRepository,
         final MoRefData planRef,
         final RecoveryPlanVmsData sppgPlanVmsData) {
      super(view, recoverySettingsRepository, planRef);
      _spPlanVmsData = sppgPlanVmsData;
   }

   @Override
   protected Promise<List<DependentVm>> getDependentVmsInt(
         final String selectedIdentity,
         final int selectedVmPriority,
         Set<String> vmsInPlanSet,
         Set<String> dependentVmsSet,
         boolean allPlanVms) {

      // This is either the settings of all plan VMs or those of the requested dependents only; it
      // resolves to null when no dependents are requested.
      final Promise<RecoverySettingsRepository.VmSettingsMapping[]> vmSettingsPromise =
            getVmSettingsPromise(dependentVmsSet, allPlanVms);

      return vmSettingsPromise.thenApply(vmSettingMappings -> {
         // The identity map is rebuilt on each call from vmRefToVmInfo. Two entries with the same
         // identity make Collectors.toMap throw an IllegalStateException.
         Map<String, PlanVmInfo> protectedVmsMap =
               _spPlanVmsData.vmRefToVmInfo.values().stream()
                     .collect(Collectors.toMap(vmInfo -> vmInfo.vmIdentity, vmInfo -> vmInfo));

         return buildDependentVmsList(
               vmSettingMappings,
               protectedVmsMap,
               vmsInPlanSet,
               dependentVmsSet,
               _spPlanVmsData.groupToName,
               selectedVmPriority,
               selectedIdentity);
      });
   }

}
