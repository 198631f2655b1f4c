/*
 * Builds the list of dependent-VM candidates for a plan whose VMs are protected by VMPG groups. It
 * starts two server reads together: the plan's protected VM properties via VmpgVmsUtil, and the VM
 * setting mappings from the inherited getVmSettingsPromise. When both resolve, it collects the
 * protection groups of those VMs and fetches each group's name. It then hands everything to the
 * inherited buildDependentVmsList.
 */
package com.vmware.srm.client.plans.vms.settings;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.plans.vms.settings.data.DependentVm;
import com.vmware.srm.client.plans.vms.util.PlanVmInfo;
import com.vmware.srm.client.plans.vms.util.VmpgVmsUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository.VmSettingsMapping;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.PROTECTION_GROUP;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DependentVmsVmpgDataRetriever extends DependentVmsDataRetriever {

   public DependentVmsVmpgDataRetriever(SrmServersView view,
           RecoverySettingsRepository recoverySettingsRepository,
           MoRefData planRef) {
      super(view, recoverySettingsRepository, planRef);
   }

   /**
    * The parameters pass through unchanged: dependentVmsSet and allPlanVms go to
    * getVmSettingsPromise, and the rest go to buildDependentVmsList together with the group-name
    * map.
    */
   @Override
   protected Promise<List<DependentVm>> getDependentVmsInt(String selectedIdentity,
                                                           int selectedVmPriority,
                                                           Set<String> vmsInPlanSet,
                                                           Set<String> dependentVmsSet,
                                                           boolean allPlanVms) {

      //Get VMPG VM properties and VM setting mappings
      Promise<Map<String, PlanVmInfo>> vmInfoPromise = VmpgVmsUtil
              .getProtectedVmsProperties(getPlanRef(), getSrmServersView());
      Promise<VmSettingsMapping[]> vmSettingsPromise = getVmSettingsPromise(dependentVmsSet, allPlanVms);

      //Retrieve names of the groups where VMs belong to
      return vmInfoPromise.thenCombineCompose(vmSettingsPromise, (vmInfoMap, vmSettingMappings) -> {
         // Collecting into a set means a group shared by many VMs is requested once; for example,
         // ten VMs spread over two groups give two lookups.
         Set<ManagedObjectReference> groupRefs = vmInfoMap.values()
                 .stream().map(vmInfo -> vmInfo.groupRef)
                 .collect(Collectors.toSet());

         Promise<Map<ManagedObjectReference, String>> groupNamesPromise = retrieveProtectionGroupData(groupRefs);

         return groupNamesPromise.thenApply(groupNamesMap ->
                 buildDependentVmsList(vmSettingMappings, vmInfoMap, vmsInPlanSet, dependentVmsSet,
                         groupNamesMap, selectedVmPriority, selectedIdentity));
      });
   }

   /**
    * Reads only the name property of each group in a single PCUtil.retrieveProperties call, and
    * maps each returned group reference to its name.
    */
   private Promise<Map<ManagedObjectReference, String>> retrieveProtectionGroupData(
           Set<ManagedObjectReference> protectionGroupsSet) {

      Promise<PcResult> planResultPromise = PCUtil.retrieveProperties(
              getSrmServersView(), protectionGroupsSet, new String[] {PROTECTION_GROUP.BASIC_SETTINGS_.NAME});

      // Keys come from pcResult.getMoRefs(), so a group the call does not return is absent from
      // the map rather than mapped to null.
      return planResultPromise.thenApply(pcResult -> pcResult.getMoRefs().stream().collect(Collectors.toMap(
              moRef -> moRef, moRef -> (String) pcResult.getProperty(moRef, PROTECTION_GROUP.BASIC_SETTINGS_.NAME))));
   }
}
