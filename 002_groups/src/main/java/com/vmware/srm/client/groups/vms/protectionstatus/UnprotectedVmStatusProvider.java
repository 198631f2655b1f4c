/*
 * Decides which status an unprotected VM row shows and which error details go with it. getStatus
 * checks conditions in a fixed priority order: a running protect task first, then ABR, vVol and VR
 * configuration issues in the group's provider details, then faults in the mirror option result,
 * and finally notConfigured. getErrorDetails recomputes the status and chooses the details that
 * match it, so both methods read the same fields.
 */
package com.vmware.srm.client.groups.vms.protectionstatus;

import com.vmware.srm.client.groups.vms.protection.ProtectedVmStatus;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.dr.replication.fault.InventoryConflict;
import com.vmware.vim.binding.dr.storageProvider.fault.VmProtectionIssue;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class UnprotectedVmStatusProvider extends ProtectionStatusProvider {

   // These items represent the data needed to decide how to show
   // the status fields of an unprotected VM`s row.
   private final ManagedObjectReference _vm;
   /**
    * Group-level provider details. They are passed together with _vm to each configuration-issue
    * check and extractor.
    */
   private final ProtectionGroup.ReplicationProviderGroupDetails _providerDetails;
   /**
    * May be null. In that case the device, mapping, conflict and missing-VM checks are skipped and
    * the status falls through to notConfigured.
    */
   private final VmProtectionGroup.VmMirrorOptionResult _mirrorOptionResult;
   /**
    * Pending protect tasks; if one matches _vm, configuringProtection wins over every other
    * status.
    */
   private final DynamicData[] _protectVmsTaskList;
   /**
    * Read only when building missingMapping details, where getMoRefs is called on it directly, so
    * that case needs a non-null value.
    */
   private final PcResult _mappingMissingItems;

   /**
    * The constructor is package-private and checks no argument, so nulls are stored as given.
    */
   UnprotectedVmStatusProvider(
         ManagedObjectReference vm,
         ProtectionGroup.ReplicationProviderGroupDetails providerDetails,
         VmProtectionGroup.VmMirrorOptionResult mirrorOptionResult,
         DynamicData[] protectVmsTaskList,
         PcResult mappingMissingItems){
      _vm = vm;
      _providerDetails = providerDetails;
      _mirrorOptionResult = mirrorOptionResult;
      _protectVmsTaskList = protectVmsTaskList;
      _mappingMissingItems = mappingMissingItems;
   }

   @Override
   public ProtectedVmStatus getStatus() {
      // Order matters here. A VM with a running protect task shows configuringProtection even if
      // it also has issues or faults, and an ABR issue hides any vVol or VR issue.
      if (configuringProtection()) {
         return ProtectedVmStatus.configuringProtection;
      }
      if (ProtectionStatusUtil.containsConfigIssues(_vm, _providerDetails)) {
         return ProtectedVmStatus.abrConfigurationError;
      }
      if (ProtectionStatusUtil.containsVvolConfigIssues(_vm, _providerDetails)) {
         return ProtectedVmStatus.vvolConfigurationError;
      }
      if (ProtectionStatusUtil.containsVrConfigIssues(_vm, _providerDetails)) {
         return ProtectedVmStatus.replicationError;
      }

      // Mirror faults are checked only after all three provider checks come back clean. Among
      // them, unresolved devices take priority over missing mappings, then conflicts, then
      // not-found faults.
      if (_mirrorOptionResult != null) {
         if (ProtectionStatusUtil.containsUnresolvedDevices(_mirrorOptionResult)) {
            return  ProtectedVmStatus.deviceNotFound;
         }
         if (ProtectionStatusUtil.containsMissingMappings(_mirrorOptionResult.faults)) {
            return  ProtectedVmStatus.missingMapping;
         }
         if (ProtectionStatusUtil.containsMappingConflicts(_mirrorOptionResult.faults)) {
            return  ProtectedVmStatus.mappingConflict;
         }
         if (ProtectionStatusUtil.containsManagedObjectNotFound(_mirrorOptionResult.faults)) {
            return  ProtectedVmStatus.missingUnprotectedVm;
         }
      }
      // Reached when no task is running and no issue or fault was found.
      return ProtectedVmStatus.notConfigured;
   }

   @Override
   public Object getErrorDetails() {
      // The status is recomputed rather than passed in, so the details always match what getStatus
      // reports for the current fields.
      ProtectedVmStatus status = getStatus();
      Object value = null;

      switch (status) {
      case abrConfigurationError: {
         List<VmProtectionIssue> configIssues =
               ProtectionStatusUtil.extractConfigIssues(_vm, _providerDetails);
         // The issue list is copied into an Exception array of exactly its size.
         value = configIssues.toArray(
               new Exception[configIssues.size()]);
         break;
      }
      case vvolConfigurationError: {
         value = ProtectionStatusUtil.extractVvolConfigIssues(_vm, _providerDetails);
         break;
      }
      case replicationError: {
         value = ProtectionStatusUtil.extractVrConfigIssues(_vm, _providerDetails);
         break;
      }
      case deviceNotFound: {
         // _mirrorOptionResult is non-null here, because deviceNotFound and the three mirror
         // statuses below are only returned inside its null check.
         value = ProtectionStatusUtil.processUnresolvedDevices(_mirrorOptionResult);
         break;
      }
      case missingMapping: {
         Map<ManagedObjectReference, String> missingMappings =
               ProtectionStatusUtil.extractMissingMappings(_mirrorOptionResult.faults);
         // When the PcResult holds references, the extracted mappings go through
         // processRootEntityNames before formatting.
         if (CollectionUtils.isNotEmpty(_mappingMissingItems.getMoRefs())) {
            missingMappings =
                  ProtectionStatusUtil.processRootEntityNames(missingMappings, _mappingMissingItems);
         }
         value = ProtectionStatusUtil.processMissingMappings(missingMappings);
         break;
      }
      case mappingConflict: {
         List<InventoryConflict> mappingConflicts =
               ProtectionStatusUtil.extractMappingConflict(_mirrorOptionResult);
         value = ProtectionStatusUtil.processMappingConflicts(mappingConflicts);
         break;
      }
      case missingUnprotectedVm: {
         value = ProtectionStatusUtil.extractManagedObjectNotFound(_mirrorOptionResult.faults);
         break;
      }
      // configuringProtection and notConfigured have no details, so value stays null and the base
      // class shows the plain localized status.
      default:
         break;
      }

      return value;
   }

   /**
    * Checks if given vm is in the list of vm`s in the same state
    */
   private boolean configuringProtection() {
      // Matches tasks against the VM reference itself.
      return ProtectionStatusUtil.isVmInTaskList(_protectVmsTaskList, _vm);
   }
}
