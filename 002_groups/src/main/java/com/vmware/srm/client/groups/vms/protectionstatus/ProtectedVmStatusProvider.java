package com.vmware.srm.client.groups.vms.protectionstatus;

import com.vmware.srm.client.groups.util.VmUtil;
import com.vmware.srm.client.groups.vms.protection.ProtectedVmStatus;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.dr.hbrProvider.ProtectedVmDetails;
import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.dr.replication.fault.MissingInventoryMapping;
import com.vmware.vim.binding.dr.storageProvider.VmProtectionDetails;
import com.vmware.vim.binding.dr.vvolProvider.VmDetails;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * Works out the status of a protected VM's row from site references, VM and placeholder info,
 * provider-specific details and pending task lists. Missing VM, placeholder or recovery location
 * data reports loading.
 */
public class ProtectedVmStatusProvider extends ProtectionStatusProvider {

   // These items represent the data needed to decide how to show
   // the status fields of a protected VM`s row.
   private final ManagedObjectReference _protectedSitePvm;
   private final ManagedObjectReference _recoverySitePvm;
   private final ProtectedVm.VmInfo _vmInfo;
   private final ProtectedVm.PlaceholderVmInfo _placeholderVmInfo;
   private final ProtectedVm.ReplicationProviderVmDetails _providerDetails;
   private final ProtectedVm.RecoveryLocationDetails _recoveryLocationDetails;
   private final VmProtectionGroup.ProtectedVmTask[] _unprotectVmsTaskList;
   private final VmProtectionGroup.ProtectedVmTask[] _repairVmsTaskList;
   private final PcResult _mappingMissingItems;

   ProtectedVmStatusProvider(
         ManagedObjectReference protectedSitePvm,
         ManagedObjectReference recoverySitePvm,
         ProtectedVm.VmInfo vmInfo,
         ProtectedVm.PlaceholderVmInfo placeholderVmInfo,
         ProtectedVm.ReplicationProviderVmDetails providerDetails,
         ProtectedVm.RecoveryLocationDetails recoveryLocationDetails,
         VmProtectionGroup.ProtectedVmTask[] unprotectVmsTaskList,
         VmProtectionGroup.ProtectedVmTask[] repairVmsTaskList,
         PcResult mappingMissingItems) {
      _protectedSitePvm = protectedSitePvm;
      _recoverySitePvm = recoverySitePvm;
      _vmInfo = vmInfo;
      _placeholderVmInfo = placeholderVmInfo;
      _providerDetails = providerDetails;
      _recoveryLocationDetails = recoveryLocationDetails;
      _unprotectVmsTaskList = unprotectVmsTaskList;
      _repairVmsTaskList = repairVmsTaskList;
      _mappingMissingItems = mappingMissingItems;
   }

   @Override
   public ProtectedVmStatus getStatus() {
      // The statuses are checked in a strict priority order
      if (loading()) {
         return ProtectedVmStatus.loading;
      }
      // Loading is checked first, so every later check and every case in getErrorDetails can rely
      // on _vmInfo, _placeholderVmInfo and _recoveryLocationDetails being non-null.
      if (removingProtection()) {
         return ProtectedVmStatus.removingProtection;
      }
      if (repairingPlaceholder()) {
         return ProtectedVmStatus.restoringPlaceholder;
      }
      if (productionVmInvalid()) {
         return ProtectedVmStatus.invalid;
      }
      if (abrConfigurationError()) {
         return ProtectedVmStatus.abrConfigurationError;
      }
      // The HBR error check must run before the warning check. The error check returns true when
      // replicationInfo is null, so the warning check only runs with replicationInfo present and
      // reads it without a null check.
      if (hbrReplicationError()) {
         return ProtectedVmStatus.replicationError;
      }
      if (hbrReplicationWarning()) {
         return ProtectedVmStatus.replicationWarning;
      }
      if (vvolConfigurationError()) {
         return ProtectedVmStatus.vvolConfigurationError;
      }
      if (vvolConfigurationWarning()) {
         return ProtectedVmStatus.vvolConfigurationWarning;
      }
      if (deviceNotFound()) {
         return ProtectedVmStatus.deviceNotFound;
      }
      // A missing mapping is a narrower kind of placeholder creation failure and must be checked
      // first. Otherwise such faults would show as a generic creation error.
      if (missingMapping()) {
         return ProtectedVmStatus.missingMapping;
      }
      if (placeholderCreationError()) {
         return ProtectedVmStatus.placeholderCreationError;
      }
      if (placeholderRepairNeeded()) {
         return ProtectedVmStatus.placeholderVmDeleted;
      }
      return ProtectedVmStatus.ok;
   }

   @Override
   public Object getErrorDetails() {
      // The status is recomputed on every call. Each case casts or dereferences only what its own
      // status check has already verified, so this switch stays correct only while it matches
      // getStatus.
      ProtectedVmStatus status = getStatus();
      Object value = null;

      switch (status) {
      case invalid: {
         value = _vmInfo.productionVmFault;
         break;
      }
      case abrConfigurationError: {
         // This cast holds because abrConfigurationError only fires for VmProtectionDetails.
         VmProtectionDetails details = (VmProtectionDetails) _providerDetails;
         value = details.configurationIssue;
         break;
      }
      case replicationError: {
         ProtectedVmDetails hbrDetails = (ProtectedVmDetails) _providerDetails;
         if (hbrDetails.replicationInfo != null) {
            // A configuration error takes precedence over the last replication error. When
            // replication info is absent the fetch fault is used, and if both are null no details
            // are returned.
            value = hbrDetails.replicationInfo.configurationError != null ?
                  hbrDetails.replicationInfo.configurationError :
                  hbrDetails.replicationInfo.lastError;
         } else if (hbrDetails.replicationInfoFault != null) {
            value = hbrDetails.replicationInfoFault;
         }
         break;
      }
      case deviceNotFound: {
         value = ProtectionStatusUtil.processUnresolvedDevices(
               _recoveryLocationDetails.unresolvedDeviceKey,
               _vmInfo.replicableDevice);
         break;
      }
      case missingMapping: {
         Map<ManagedObjectReference, String> missingMappings =
               ProtectionStatusUtil.extractMissingMappings(new Exception[] {_placeholderVmInfo
                     .placeholderCreationFault});
         // Root entity names are applied only when extra mapping data was fetched and holds
         // references.
         if (_mappingMissingItems != null
               && CollectionUtils.isNotEmpty(_mappingMissingItems.getMoRefs())) {
            missingMappings =
                  ProtectionStatusUtil.processRootEntityNames(missingMappings, _mappingMissingItems);
         }
         value = ProtectionStatusUtil.processMissingMappings(missingMappings);
         break;
      }
      case placeholderCreationError: {
         value = _placeholderVmInfo.placeholderCreationFault;
         break;
      }
      case vvolConfigurationError: {
         // This cast and the sourceVmInfo read hold because the VVOL checks only fire for
         // VmDetails with non-null sourceVmInfo.
         VmDetails vmErrorDetails = (VmDetails) _providerDetails;
         value = vmErrorDetails.sourceVmInfo.errors;
         break;
      }
      case vvolConfigurationWarning: {
         VmDetails vmWarningDetails = (VmDetails) _providerDetails;
         value = vmWarningDetails.sourceVmInfo.warnings;
         break;
      }
      // Statuses without a case, such as replicationWarning or ok, return null details.
      default:
         break;
      }

      return value;
   }

   /**
    * Checks if given vm is in the list of vm`s in the same state
    */
   private boolean removingProtection() {
      // Unprotect tasks are matched against the protected-site VM reference.
      return ProtectionStatusUtil.isVmInTaskList(_unprotectVmsTaskList, _protectedSitePvm);
   }

   /**
    * Checks if given vm is in the list of vm`s in the same state
    */
   private boolean repairingPlaceholder() {
      // Repair tasks are matched against the recovery-site reference.
      return ProtectionStatusUtil.isVmInTaskList(_repairVmsTaskList, _recoverySitePvm);
   }

   /**
    * Checks if productionVmInvalid is set and a productionVmFault exists
    */
   private boolean productionVmInvalid() {
      if (_vmInfo == null) {
         return false;
      }
      // Both the flag and a fault are required, so an invalid row always has fault details to
      // show.
      return _vmInfo.productionVmInvalid
             && _vmInfo.productionVmFault != null;
   }

   /**
    * Indicates that some of the VM data is not available yet
    */
   private boolean loading() {
      return _vmInfo == null
             || _placeholderVmInfo == null
             || _recoveryLocationDetails == null;
   }

   /**
    * Checks if creation of placeholder failed
    */
   private boolean placeholderCreationError() {
      return _placeholderVmInfo != null && _placeholderVmInfo.placeholderCreationFault != null;
   }

   /**
    * if there is a fault related to MissingInventoryMapping - we show the missing mapping error
    * rather than the regular placeholder creation error
    */
   private boolean missingMapping() {
      if (!placeholderCreationError()) {
         return false;
      }

      Exception creationFault = _placeholderVmInfo.placeholderCreationFault;
      // Only subclasses of MissingInventoryMapping count, not the base class itself
      return creationFault instanceof MissingInventoryMapping &&
            creationFault.getClass() != MissingInventoryMapping.class;
   }

   /**
    * Checks if the placeholder VM needs to be repaired
    */
   private boolean placeholderRepairNeeded() {
      return _placeholderVmInfo != null && _placeholderVmInfo.repairNeeded;
   }

   /**
    * Checks if a VM has configuration issues in the ABR provider
    */
   private boolean abrConfigurationError() {
      if (!(_providerDetails instanceof VmProtectionDetails)) {
         return false;
      }

      VmProtectionDetails details = (VmProtectionDetails) _providerDetails;
      return ArrayUtils.isNotEmpty(details.configurationIssue);
   }

   /**
    * Checks if a VM has a replication warning in the HBR provider
    */
   private boolean hbrReplicationWarning() {
      if (!hbrDetails(_providerDetails)) {
         return false;
      }

      ProtectedVmDetails details = (ProtectedVmDetails) _providerDetails;
      // Any positive RPO violation counts.
      boolean rpoViolation = details.replicationInfo.currentRpoViolation > 0;
      Group.Status status = VmUtil.parseStatus(details.replicationInfo.replicationStatus);
      // notActive and paused always warn, while sync and OK warn only with an RPO violation.
      // Because && binds tighter than ||, each of those two statuses is paired with its own
      // violation check.
      return Group.Status.notActive.equals(status) ||
             Group.Status.paused.equals(status) ||
             Group.Status.sync.equals(status) && rpoViolation ||
             Group.Status.OK.equals(status) && rpoViolation;
   }

   /**
    * Checks if a VM has replication errors in the HBR provider
    */
   private boolean hbrReplicationError() {
      if (!hbrDetails(_providerDetails)) {
         return false;
      }

      ProtectedVmDetails details = (ProtectedVmDetails) _providerDetails;

      // Missing replication info is treated as an error
      if (details.replicationInfo == null) {
         return true;
      }

      Group.Status status = VmUtil.parseStatus(details.replicationInfo.replicationStatus);
      return Group.Status.error.equals(status);
   }

   /**
    * Checks if there are unresolved devices for the recovery location
    */
   private boolean deviceNotFound() {
      if (_recoveryLocationDetails == null) {
         return false;
      }
      return ArrayUtils.isNotEmpty(_recoveryLocationDetails.unresolvedDeviceKey);
   }

   /**
    * Checks if the replication provider is HBR
    */
   private boolean hbrDetails(ProtectedVm.ReplicationProviderVmDetails details) {
      return details instanceof ProtectedVmDetails;
   }

   /**
    * Checks if a VM has configuration errors in the VVOL provider
    */
   private boolean vvolConfigurationError() {
      if (!(_providerDetails instanceof VmDetails)) {
         return false;
      }

      VmDetails vmDetails = (VmDetails) _providerDetails;
      return vmDetails.sourceVmInfo != null
             && ArrayUtils.isNotEmpty(vmDetails.sourceVmInfo.errors);
   }

   /**
    * Checks if a VM has configuration warnings in the VVOL provider
    */
   private boolean vvolConfigurationWarning() {
      if (!(_providerDetails instanceof VmDetails)) {
         return false;
      }

      VmDetails vmDetails = (VmDetails) _providerDetails;
      return vmDetails.sourceVmInfo != null
             && ArrayUtils.isNotEmpty(vmDetails.sourceVmInfo.warnings);
   }
}
