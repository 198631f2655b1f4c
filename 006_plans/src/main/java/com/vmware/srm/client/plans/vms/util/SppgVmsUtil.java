/*
 * Reads a recovery plan's storage-profile protection groups through the property collector and
 * turns their VM protection info into plan VM data. Each query traverses from the plan to its
 * protection groups and requests properties only for that group type. For every group, the group's
 * state decides whether its own or its peer's protection info is read. A group whose properties
 * fail to load is logged and skipped, so the other groups still contribute. All results arrive
 * asynchronously through Promise.thenApply.
 */
package com.vmware.srm.client.plans.vms.util;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.plans.inventory.data.ProtectedVmData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;
import com.vmware.vim.constants.dr.replication.STORAGE_PROFILE_PROTECTION_GROUP;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SppgVmsUtil {

   private static final Logger LOGGER = LoggerFactory.getLogger(SppgVmsUtil.class);


   /**
    * First collects plan VM data. It then builds one VmData per VM, keyed by VM identity, and
    * passes it with the mappings and recovery statuses to Util.constructProtectedVmsData.
    */
   public static Promise<List<ProtectedVmData>> getSppgProtectedVmProperties(
      ManagedObjectReference planRef, SrmServersView view,
      RecoverySettingsRepository.VmSettingsMapping[] vmSettingsMappings,
      Map<String, RecoveryPlan.VmRecoveryStatus> vmKeyToRecoveryStatusMap,
      boolean recoveryServerConnected) {

      Promise<RecoveryPlanVmsData> planVmsDataPromise = getRecoveryPlanVmsDataForSPPlan(planRef, view);
      return planVmsDataPromise.thenApply(planVmsData -> {
         Map<String, ManagedObjectReference> vmIdentityToPvmMap = planVmsData.vmIdentityToPvm;

         RecoveryPlanProtectedVmsData vmsData = new RecoveryPlanProtectedVmsData();
         vmsData.remoteConnected = recoveryServerConnected;
         vmsData.groupsToNames = planVmsData.groupToName;

         // If two groups report the same VM ref, the later entry has already replaced the earlier
         // one in vmRefToVmInfo, so only one VmData is created for it.
         for (PlanVmInfo planVmInfo : planVmsData.vmRefToVmInfo.values()) {
            VmData vmData = new VmData();
            vmData.vmRef = planVmInfo.vmRef;
            vmData.name = planVmInfo.vmName;
            vmData.protectedVmParentRef = planVmInfo.groupRef;
            // Every VM from a storage-profile group is marked as not a template here.
            vmData.isTemplate = false;

            vmsData.vmIdsToProtectedVmData.put(planVmInfo.vmIdentity, vmData);
         }
         return Util.constructProtectedVmsData(vmSettingsMappings, vmIdentityToPvmMap,
            vmsData, vmKeyToRecoveryStatusMap, recoveryServerConnected);
      });
   }

   public static Promise<RecoveryPlanVmsData> getRecoveryPlanVmsDataForSPPlan(ManagedObjectReference planMoRef, SrmServersView view) {
      RecoveryPlanVmsData planVmData = new RecoveryPlanVmsData();

      // "state" is needed to choose between the local and peer protection info, so both variants
      // are requested up front. The name is read only by processSppg.
      PropertyCollector.FilterSpec spec = createRelatedSPPGsFilterSpec(planMoRef, "state",
         STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.VM_PROTECTION_INFO,
         STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.VM_PROTECTION_INFO,
         STORAGE_PROFILE_PROTECTION_GROUP.BASIC_SETTINGS_.NAME);

      Promise<PcResult> pcResultPromise = PCUtil.retrieveProperties(view, new PropertyCollector.FilterSpec[]{spec});
      return getDataFromPcResult(planVmData, pcResultPromise);
   }

   /**
    * Returns keys only for the given refs found in the plan's groups. Unknown refs are dropped, so
    * the array can be shorter than vmRefs, and its order follows the set's iteration.
    */
   public static Promise<String[]> getVmIdentitiesForSPPlan(ManagedObjectReference planMoRef, Set<ManagedObjectReference> vmRefs, SrmServersView view) {
      PropertyCollector.FilterSpec spec = createRelatedSPPGsFilterSpec(planMoRef, "state",
         STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.VM_PROTECTION_INFO,
         STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.VM_PROTECTION_INFO);
      Promise<PcResult> pcResultPromise = PCUtil.retrieveProperties(view, new PropertyCollector.FilterSpec[]{spec});

      // The map is keyed by MoRefData, so each ref is wrapped before the lookup.
      return pcResultPromise
         .thenApply(SppgVmsUtil::getVmRefToIdentityFromPcResult)
         .thenApply(vmMoRefToIdentity -> vmRefs
            .stream()
            .map(MoRefData::new)
            .filter(vmMoRefToIdentity::containsKey)
            .map(vmMoRefToIdentity::get)
            .toArray(String[]::new));
   }

   private static PropertyCollector.FilterSpec createRelatedSPPGsFilterSpec(ManagedObjectReference plan, String... props) {
      ObjectSpecBuilder builder = new ObjectSpecBuilder(plan, true);
      // Traversal follows the plan's local settings to its protection groups.
      builder.traverseTo(RECOVERY_PLAN.LOCAL_SETTINGS_.PROTECTION_GROUPS);

      return PCUtil.createFilterSpec(builder.build(),
         new PropertyCollector.PropertySpec[]{PCUtil.createPropertySpec("DrReplicationStorageProfileProtectionGroup", props)});
   }

   private static Promise<RecoveryPlanVmsData> getDataFromPcResult(RecoveryPlanVmsData planVmData,
                                                                   Promise<PcResult> pcResultPromise) {
      // The callback fills the planVmData instance passed in and returns that same instance.
      return pcResultPromise
         .thenApply(pcResult -> {
            pcResult.getMoRefs()
               .stream()
               .forEach(sppg -> processSppg(planVmData, pcResult, sppg));

            return planVmData;
         });
   }

   private static void processSppg(RecoveryPlanVmsData planVmData,
                                   PcResult pcResult,
                                   ManagedObjectReference sppg) {
      try {
         // The name is stored before state is read, so a group whose later properties fail still
         // keeps its name entry.
         planVmData.groupToName
            .put(sppg, (String) pcResult.getProperty(sppg, STORAGE_PROFILE_PROTECTION_GROUP.BASIC_SETTINGS_.NAME));

         ProtectionGroup.State state = (ProtectionGroup.State) pcResult.getProperty(sppg, "state");
         boolean isProtectedSiteLocal = ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state);

         // When the protected site is local, the group's own protection info is used; otherwise
         // the peer's is used.
         StorageProfileProtectionGroup.VmInfo[] vmInfos =
            (StorageProfileProtectionGroup.VmInfo[]) pcResult.getProperty(sppg,
               isProtectedSiteLocal
                  ? STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.VM_PROTECTION_INFO
                  : STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.VM_PROTECTION_INFO);

         // A group with no VM info contributes only its name.
         if (vmInfos == null) {
            return;
         }

         for (StorageProfileProtectionGroup.VmInfo vmInfo : vmInfos) {
            PlanVmInfo planVmInfo = new PlanVmInfo();
            planVmInfo.vmRef = vmInfo.vcMoRef;
            planVmInfo.vmIdentity = vmInfo.key;
            planVmInfo.vmName = vmInfo.name;
            planVmInfo.groupRef = sppg;
            // The Boolean is unboxed only after the null checks, so a missing flag or missing
            // details mean false.
            planVmInfo.migrationSupported = vmInfo.providerDetails != null
                  && vmInfo.providerDetails.migrationSupported != null
                  && vmInfo.providerDetails.migrationSupported;

            // Both maps are updated together so VM key and VM ref stay paired. A repeated ref or
            // key overwrites the earlier entry.
            planVmData.vmRefToVmInfo.put(vmInfo.vcMoRef, planVmInfo);
            planVmData.vmIdentityToPvm.put(vmInfo.key, vmInfo.vcMoRef);
         }
      } catch (PcResult.PcResultException ex) {
         // The exception carries the ref of the object that failed. After logging, processing
         // moves on to the next group.
         LOGGER.warn("Failed to retrieve properties for '{}'.", ex.moRef, ex);
      }
   }

   /**
    * Uses the same local-or-peer choice as processSppg but records only VM ref to VM key, skipping
    * names and group details.
    */
   private static Map<MoRefData, String> getVmRefToIdentityFromPcResult(PcResult pcResult) {
      Map<MoRefData, String> vmRefToIdentity = new HashMap<>();

      pcResult.getMoRefs()
         .stream()
         .forEach(sppg -> {
            try {
               ProtectionGroup.State state = (ProtectionGroup.State) pcResult.getProperty(sppg, "state");
               boolean isProtectedSiteLocal = ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state);

               StorageProfileProtectionGroup.VmInfo[] vmInfos =
                  (StorageProfileProtectionGroup.VmInfo[]) pcResult.getProperty(sppg,
                     isProtectedSiteLocal
                        ? STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.VM_PROTECTION_INFO
                        : STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.VM_PROTECTION_INFO);

               if (vmInfos != null) {
                  Arrays
                     .stream(vmInfos)
                     .forEach(vmInfo -> {
                        vmRefToIdentity.put(new MoRefData(vmInfo.vcMoRef), vmInfo.key);
                     });
               }
            } catch (PcResult.PcResultException ex) {
               LOGGER.warn("Failed to retrieve properties for '{}'.", ex.moRef, ex);
            }
         });

      return vmRefToIdentity;
   }
}
