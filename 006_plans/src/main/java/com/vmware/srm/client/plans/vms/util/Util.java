/*
 * Turns recovery-plan settings for each VM into ProtectedVmData rows for a VM list, and adds small
 * helpers for array lookup, IPv4 mask text and null-tolerant sizes. constructProtectedVmsData
 * walks the settings mappings and uses each mapping key to look up the VM's recovery status and
 * its collected VmData. It then fills one row per mapping, using private helpers that render
 * callouts, sync status and dependencies as text. Connection flags decide whether live status and
 * plan names are shown or replaced by unknown values. The helpers keep no state besides the
 * logger.
 */
package com.vmware.srm.client.plans.vms.util;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.plans.data.PriorityGroup;
import com.vmware.srm.client.plans.data.RecoveryPlanVmRecoveryStatus;
import com.vmware.srm.client.plans.data.RecoveryPlanVmSyncStatus;
import com.vmware.srm.client.plans.inventory.data.ProtectedVmData;
import com.vmware.srm.client.plans.util.PlanL10N;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.vim.binding.dr.recovery.Callout;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.dr.recovery.RecoverySettings;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {
   private static final Logger LOGGER = LoggerFactory.getLogger(Util.class);

   /**
    * Construct Protected VM data from raw data gathered from the recovery API, needed for displaying the list of the VMs.
    */
   public static List<ProtectedVmData> constructProtectedVmsData(
         RecoverySettingsRepository.VmSettingsMapping vmSettingMappings[], Map<String, ManagedObjectReference> vmIdentityToPvmMap,
         RecoveryPlanProtectedVmsData vmsData, Map<String, RecoveryPlan.VmRecoveryStatus> vmKeyToRecoveryStatusMap,
         boolean recoveryServerConnected) {

      List<ProtectedVmData> protectedVmProperties = new ArrayList<>();

      // A null mappings array yields an empty list, not null.
      if (vmSettingMappings != null) {
         for (RecoverySettingsRepository.VmSettingsMapping settingMapping : vmSettingMappings) {
            String planVmSettingsKey = settingMapping.key;
            // Mappings whose key has no recovery status entry are left out, so the result can be
            // shorter than the input; vmKeyToRecoveryStatusMap must not be null.
            RecoveryPlan.VmRecoveryStatus vmRecoveryStatus = vmKeyToRecoveryStatusMap.get(planVmSettingsKey);
            if (vmRecoveryStatus == null) {
               LOGGER.warn(
                     "Skip construction of ProtectedVmData for VM with not found VM Recovery Status entry. vmId: "
                           + planVmSettingsKey);
               continue;
            }

            // Init Recovery Status as Unknown to be used if server disconnected
            RecoveryPlanVmRecoveryStatus recoveryPlanVmStatus = RecoveryPlanVmRecoveryStatus.Unknown;

            // Translate the Vm Recovery status from the VC to the needed for displaying in the list status only
            // if recovery server is connected.
            if (recoveryServerConnected) {
               recoveryPlanVmStatus = PlanUtil.translateVmRecoveryStatus(vmRecoveryStatus);
            }

            ProtectedVmData data = new ProtectedVmData();
            data.setStatus(recoveryPlanVmStatus);

            // With a null key, the identity, VM reference, name, group and managing plan stay
            // unset, but the settings-based fields below are still filled.
            if (planVmSettingsKey != null) {
               // The protected VM reference is set only when the identity map holds the key; a
               // null map is tolerated here.
               if (vmIdentityToPvmMap != null && vmIdentityToPvmMap.containsKey(planVmSettingsKey)) {
                  data.setProtectedVm(new MoRefData(vmIdentityToPvmMap.get(planVmSettingsKey)));
               }
               data.setVmIdentity(planVmSettingsKey);

               VmData protectedVmData = vmsData.vmIdsToProtectedVmData
                     .get(planVmSettingsKey);

               if (protectedVmData != null) {
                  data.setVmRef(new MoRefData(protectedVmData.vmRef));
                  data.setName(protectedVmData.name);

                  ManagedObjectReference parent = protectedVmData.protectedVmParentRef;
                  // The group name is found in groupsToNames by the protected VM's parent
                  // reference.
                  data.setProtectionGroup(vmsData.groupsToNames.get(parent));
                  data.setTemplate(protectedVmData.isTemplate);
               } else {
                  LOGGER.warn("Protected VM data was not found for VM with vmId: {}", planVmSettingsKey);
               }

               // When the recovery server is disconnected, the plan name is replaced by the
               // localized unknown text, matching the Unknown status above.
               data.setManagingRecoveryPlan(recoveryServerConnected ? vmRecoveryStatus.planName
                     : PlanL10N.localize("statusUnknown"));
            }

            // These steps read settingMapping.settings without a null check, so every mapping must
            // carry settings.
            data.setPrePoweronSteps(getPowerOnSteps(settingMapping.settings.prePowerOnCallouts));
            data.setPostPoweronSteps(getPowerOnSteps(settingMapping.settings.postPowerOnCallouts));
            data.setSyncStatus(getSyncStatus(settingMapping, vmsData));
            data.setAllowMigration(PlanL10N.localize(settingMapping.settings.allowMigration ? "vm.vMotion.enabled"
                  : "vm.vMotion.disabled"));
            data.setPriority(PriorityGroup.getPriorityGroup(settingMapping.settings.recoveryPriority));
            data.setFinalPowerState(settingMapping.settings.finalPowerState);
            data.setDependencies(getDependentVms(settingMapping, vmsData.vmIdsToProtectedVmData));

            protectedVmProperties.add(data);
         }
      }

      return protectedVmProperties;
   }

   private static RecoveryPlanVmSyncStatus getSyncStatus(RecoverySettingsRepository.VmSettingsMapping settingsMapping, RecoveryPlanProtectedVmsData vmsData) {
      // Stays Unknown while the remote side is disconnected; once connected, only Status.ok maps
      // to Ok and every other status is shown as SyncConflict.
      RecoveryPlanVmSyncStatus result = RecoveryPlanVmSyncStatus.Unknown;
      if (vmsData.remoteConnected) {
         if (settingsMapping.settings.status == RecoverySettings.Status.ok) {
            result = RecoveryPlanVmSyncStatus.Ok;
         } else {
            result = RecoveryPlanVmSyncStatus.SyncConflict;
         }
      }

      return result;
   }

   /**
    * Joins callout descriptions in array order with the localized separator; a null or empty array
    * gives an empty string. For descriptions "stop app" and "flush" the result is "stop app", the
    * separator, then "flush".
    */
   private static String getPowerOnSteps(Callout[] callouts) {
      String result = "";
      if (callouts == null) {
         return result;
      }

      if (callouts.length > 0) {
         List<String> descriptions = new ArrayList<>();
         for (Callout callout : callouts) {
            descriptions.add(callout.description);
         }
         result = StringUtils.join(descriptions.iterator(),
               PlanL10N.localize("dependencyVmsSeparator"));
      }

      return result;
   }

   /**
    * Dependent ids found in vmToVmDataMap with a non-empty name contribute that name; the rest are
    * only counted and then shown as one localized not-in-plan entry, using the singular key for
    * one and the plural key with the count otherwise. Names go into a HashSet, so duplicate names
    * collapse and the output order is not the input order. Example: ids for "db", an unknown VM
    * and a nameless VM give "db" plus the plural entry with count 2.
    */
   private static String getDependentVms(RecoverySettingsRepository.VmSettingsMapping settingMapping,
         Map<String, VmData> vmToVmDataMap) {
      if (settingMapping.settings.dependentVmIds == null) {
         return "";
      }

      Set<String> dependentVmNames = new HashSet<>();
      int externalVMs = 0;
      for (String dependentVmId : settingMapping.settings.dependentVmIds) {
         VmData vmData = vmToVmDataMap.get(dependentVmId);
         // Dependent VMs which are not extracted at getAllPropertiesForVms.
         // The VMs may not protected by the SRM, so we cannot get the name only by
         // drVmIdentity.
         if (vmData == null || StringUtils.isEmpty(vmData.name)) {
            externalVMs++;
         } else {
            dependentVmNames.add(vmData.name);
         }
      }
      if (externalVMs > 0) {
         String externalVmNames = externalVMs == 1
               ? PlanL10N.localize("dependentVmList.notInPlan")
               : PlanL10N.localize(
                     "dependentVmsList.notInPlan",
                     Integer.toString(externalVMs));
         dependentVmNames.add(externalVmNames);
      }

      String result = StringUtils.join(dependentVmNames.iterator(), PlanL10N.localize("dependencyVmsSeparator"));
      return result;
   }

   /**
    * Returns the element at index, or an empty string when the array is null or too short.
    */
   public static String getItemIfExists(String[] array, int index) {
      return getItemIfExists(array, index, "");
   }

   public static <T> T getItemIfExists(T[] array, int index, T defaultValue) {
      // Only the upper bound is checked, so callers pass a non-negative index.
      if (array != null && array.length > index) {
         return array[index];
      }
      return defaultValue;
   }

   /**
    * Builds a dotted IPv4 mask from a prefix length; a zero or negative length gives an empty
    * string.
    */
   public static String calcIpv4SubnetMask(int subnetPrefixLength) {
      String result = "";
      if (subnetPrefixLength > 0) {
         int mask = 0xffffffff << (32 - subnetPrefixLength);
         // The top byte uses an unsigned shift and the others are masked to 8 bits; each cast
         // keeps the low byte.
         byte[] bytes = new byte[] { (byte) (mask >>> 24), (byte) (mask >> 16 & 0xff),
               (byte) (mask >> 8 & 0xff), (byte) (mask & 0xff) };

         try {
            // A four-byte array yields an IPv4 address, whose host address is the dotted text.
            InetAddress netAddr = InetAddress.getByAddress(bytes);
            result = netAddr.getHostAddress();
         } catch (UnknownHostException ex) {
            LOGGER.error("Unknown host: ", ex);
         }
      }
      return result;
   }

   /**
    * Null counts as zero before reaching CollectionUtils.size, which counts the elements of
    * collections, maps, arrays and iterators.
    */
   public static int size(Object obj) {
      if (obj == null) {
         return 0;
      }
      return CollectionUtils.size(obj);
   }
}
