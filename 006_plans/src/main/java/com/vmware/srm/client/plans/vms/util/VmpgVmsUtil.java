/*
 * Loads the protected VMs reachable from a recovery plan through its protection groups in one
 * property-collector query, then shapes the result for display. getAllPropertiesForVms builds the
 * traversal and property specs and returns a promise of the raw PcResult, and both public methods
 * chain on it with thenApply. getVmpgProtectedVmProperties indexes protected VMs by drVmIdentity,
 * copies their properties and group names into a RecoveryPlanProtectedVmsData, and hands
 * everything to Util.constructProtectedVmsData to build list rows. getProtectedVmsProperties
 * instead returns a map from drVmIdentity to PlanVmInfo. Nothing is cached, so each call issues a
 * new query.
 */
package com.vmware.srm.client.plans.vms.util;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.plans.inventory.data.ProtectedVmData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;
import com.vmware.vim.constants.dr.replication.PROTECTION_GROUP;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class VmpgVmsUtil {
   /**
    * Properties requested for each protected VM. Every property read back below through
    * getProperty must be listed here, and drVmIdentity is the key that joins query results to the
    * plan's VM settings.
    */
   private static final String[] PROTECTED_VM_PROPERTIES = {
      "drVmIdentity",
      PROTECTED_VM.VM_INFO_.NAME,
      PROTECTED_VM.VM_INFO_.VM,
      "parent",
      PROTECTED_VM.PRODUCTION_VM_INFO_.TEMPLATE
   };

   /**
    * Runs asynchronously: the settings, the status map and the flag are captured and used only
    * when the query promise completes. remoteConnected is passed on as the recovery-server flag
    * for row construction.
    */
   public static Promise<List<ProtectedVmData>> getVmpgProtectedVmProperties(
         ManagedObjectReference planRef, SrmServersView view,
         RecoverySettingsRepository.VmSettingsMapping[] vmSettingMappings,
         Map<String, RecoveryPlan.VmRecoveryStatus> vmKeyToRecoveryStatusMap,
         boolean remoteConnected) {
      Promise<PcResult> allPropertiesForVmsPromise = getAllPropertiesForVms(
            planRef, view);

      return allPropertiesForVmsPromise.thenApply(
            (allVmsPropsResult) -> {
               // Build a collection mapping between the Plan VM setting keys and corresponding Protected VM OID
               Map<String, ManagedObjectReference> protectedVmToIdentity = new HashMap<>();
               // Only objects of type DrReplicationProtectedVm are indexed; group objects in the
               // same result are skipped here.
               allVmsPropsResult.getMoRefs().stream()
                     .filter(
                           (moref) -> "DrReplicationProtectedVm".equals(moref.getType()))
                     .forEach(
                           (moref) -> {
                              // HashMap.put replaces an earlier entry, so when two protected VMs
                              // share a drVmIdentity the one seen later wins; the previous value
                              // it returns is not used.
                              ManagedObjectReference reference = protectedVmToIdentity
                                                                                      .put(
                                                                                           allVmsPropsResult
                                                                                                            .getProperty(
                                                                                                                         moref,
                                                                                                                         "drVmIdentity"),
                                                                                           moref);
                           });

               return getResultProtectedVmProperties(
                     allVmsPropsResult, vmSettingMappings,
                     vmKeyToRecoveryStatusMap, remoteConnected,
                     protectedVmToIdentity);
            });
   }

   /**
    * Returns, for each drVmIdentity, the protected VM reference, the VM reference, the name, the
    * parent group and the template flag.
    */
   public static Promise<Map<String, PlanVmInfo>> getProtectedVmsProperties(
         ManagedObjectReference planMoRef, SrmServersView view) {
      Promise<PcResult> allPropertiesForVmsPromise = getAllPropertiesForVms(
            planMoRef, view);

      // Collectors.toMap throws IllegalStateException when two protected VMs report the same
      // drVmIdentity, so this mapping function fails where getVmpgProtectedVmProperties would keep
      // the later entry.
      return allPropertiesForVmsPromise.thenApply(
            (allVmsPropsResult) -> allVmsPropsResult.getMoRefs().stream()
                  .filter(
                        (moref) -> "DrReplicationProtectedVm"
                                                    .equals(moref.getType()))
                  .collect(Collectors.toMap(
                                            moRef -> allVmsPropsResult
                                                                       .getProperty(
                                                                                    moRef,
                                                                                    "drVmIdentity"),
                                            moRef -> {
                                               PlanVmInfo vmInfo = new PlanVmInfo();
                                               vmInfo.protectedVmRef = moRef;
                                               vmInfo.vmRef = (ManagedObjectReference) allVmsPropsResult
                                                                                                        .getProperty(
                                                                                                                     moRef,
                                                                                                                     PROTECTED_VM.VM_INFO_.VM);
                                               vmInfo.vmIdentity = (String) allVmsPropsResult
                                                                                             .getProperty(
                                                                                                          moRef,
                                                                                                          "drVmIdentity");
                                               vmInfo.vmName = (String) allVmsPropsResult
                                                                                         .getProperty(
                                                                                                      moRef,
                                                                                                      PROTECTED_VM.VM_INFO_.NAME);
                                               vmInfo.groupRef = (ManagedObjectReference) allVmsPropsResult
                                                                                                           .getProperty(
                                                                                                                        moRef,
                                                                                                                        "parent");
                                               // The template value is cast to Boolean as returned
                                               // and is not defaulted here, unlike in
                                               // getResultProtectedVmProperties.
                                               vmInfo.isTemplate = (Boolean) allVmsPropsResult
                                                                                               .getProperty(
                                                                                                            moRef,
                                                                                                            PROTECTED_VM.PRODUCTION_VM_INFO_.TEMPLATE);

                                               return vmInfo;
                                            })));
   }

   private static Promise<PcResult> getAllPropertiesForVms(
         ManagedObjectReference planMoRef, SrmServersView view) {

      // The traversal goes from the plan to its protection groups, then from each
      // DrReplicationVmProtectionGroup to its protectedVm objects. The specs below choose which
      // properties are read for the objects found along the way.
      ObjectSpecBuilder builder = new ObjectSpecBuilder(planMoRef, true);
      builder
             .traverseTo(
                         RECOVERY_PLAN.LOCAL_SETTINGS_.PROTECTION_GROUPS)
             .traverseTo(
                         "DrReplicationVmProtectionGroup", "protectedVm");
      // Two property specs: the protected VM fields listed above, and the basic-settings name for
      // DrReplicationProtectionGroup objects.
      PropertyCollector.PropertySpec[] propSpecs = new PropertyCollector.PropertySpec[] {
         PCUtil.createPropertySpec(
                                   "DrReplicationProtectedVm",
                                   PROTECTED_VM_PROPERTIES),
         PCUtil.createPropertySpec(
                                   "DrReplicationProtectionGroup",
                                   new String[] { PROTECTION_GROUP.BASIC_SETTINGS_.NAME })
      };
      PropertyCollector.FilterSpec filter = PCUtil.createFilterSpec(
            builder.build(),
            propSpecs);
      // One filter spec covers the whole traversal, so VMs and groups arrive together in a single
      // PcResult.
      Promise<PcResult> groupsResultPromise = PCUtil.retrieveProperties(
            view, new PropertyCollector.FilterSpec[] { filter });

      return groupsResultPromise;
   }

   /**
    * Copies the properties of each indexed protected VM into VmData, collects group names, and
    * delegates row building; vmIdentityToPvmMap must not be null.
    */
   private static List<ProtectedVmData> getResultProtectedVmProperties(PcResult vmProps,
         RecoverySettingsRepository.VmSettingsMapping vmSettingMappings[],
         Map<String, RecoveryPlan.VmRecoveryStatus> vmKeyToRecoveryStatusMap, boolean recoveryServerConnected, Map<String, ManagedObjectReference> vmIdentityToPvmMap) {

      RecoveryPlanProtectedVmsData vmsData = new RecoveryPlanProtectedVmsData();
      vmsData.remoteConnected = recoveryServerConnected;

      for (Map.Entry<String, ManagedObjectReference> entry : vmIdentityToPvmMap.entrySet()) {
         ManagedObjectReference mor = entry.getValue();
         String identity = entry.getKey();
         VmData vmData = new VmData();

         vmData.vmRef = (ManagedObjectReference) vmProps.getProperty(mor,
               PROTECTED_VM.VM_INFO_.VM);
         vmData.name = (String) vmProps.getProperty(mor,
               PROTECTED_VM.VM_INFO_.NAME);
         vmData.protectedVmParentRef = (ManagedObjectReference) vmProps
               .getProperty(mor, "parent");
         Boolean isTemplate = (Boolean) vmProps.getProperty(mor, PROTECTED_VM.PRODUCTION_VM_INFO_.TEMPLATE);
         // A missing template property counts as not a template instead of failing on unboxing.
         vmData.isTemplate = isTemplate == null ? false : isTemplate.booleanValue();

         vmsData.vmIdsToProtectedVmData.put(identity, vmData);
      }

      Map<ManagedObjectReference, String> groupToNameMap = new HashMap<>();
      // Group names are keyed by group reference, so each row finds its group through the VM's
      // parent reference.
      for (ManagedObjectReference moRef : vmProps.getMoRefs()) {
         // Only result objects whose type is DrReplicationVmProtectionGroup contribute names.
         if (moRef.getType().equals("DrReplicationVmProtectionGroup")) {
            groupToNameMap.put(moRef, vmProps.getProperty(moRef, PROTECTION_GROUP.BASIC_SETTINGS_.NAME));
         }
      }
      vmsData.groupsToNames = groupToNameMap;

      // The same identity map is passed on so that rows can also carry the protected VM reference.
      return Util.constructProtectedVmsData(
            vmSettingMappings, vmIdentityToPvmMap, vmsData,
            vmKeyToRecoveryStatusMap, recoveryServerConnected);
   }
}
