package com.vmware.srm.client.groups.vms.protectionstatus;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.vms.protection.ProtectedVmStatus;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.tasks.TaskMonitor;
import com.vmware.srm.client.infrastructure.utils.MorefPartiallyEquals;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.replication.ProtectionGroup.ReplicationProviderGroupDetails;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup.ProtectedVmTask;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup.VmMirrorOption.MirrorDeviceOption;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup.VmMirrorOptionResult;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup.VmTask;
import com.vmware.vim.binding.dr.replication.fault.InventoryConflict;
import com.vmware.vim.binding.dr.replication.fault.MissingFolderAndResourcePoolMapping;
import com.vmware.vim.binding.dr.replication.fault.MissingFolderMapping;
import com.vmware.vim.binding.dr.replication.fault.MissingInventoryMapping;
import com.vmware.vim.binding.dr.replication.fault.MissingNetworkMapping;
import com.vmware.vim.binding.dr.replication.fault.MissingResourcePoolMapping;
import com.vmware.vim.binding.dr.storageProvider.GroupProtectionDetails;
import com.vmware.vim.binding.dr.storageProvider.fault.VmProtectionIssue;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Common static helper methods for the vm protection component.
 */
class ProtectionStatusUtil {
   /**
    * This is a localization key; the separator text is looked up through GroupL10N.
    */
   private static final String COMMA = "comma";

   // Localized device not found error
   private static final String DEVICE_NOT_FOUND = "groups.vms.deviceNotFound";

   // Localized mapping missing error
   private static final String FOLDER_MAPPING_MISSING = "groups.vms.folderMappingMissing";
   private static final String MAPPING_MISSING = "groups.vms.mappingMissing";
   private static final String NETWORK_MAPPING_MISSING = "groups.vms.networkMappingMissing";
   private static final String RESOURCE_POOL_MAPPING_MISSING = "groups.vms.resourcePoolMappingMissing";

   // Localized error details
   private static final String GROUPS_VMS_ERROR_DETAILS_PLACEHOLDER_CREATE_ERROR_STATUS =
         "groups.vms.errorDetails.placeholderCreateErrorStatus";
   private static final String GROUPS_VMS_ERROR_DETAILS_INVALID_STATUS =
         "groups.vms.errorDetails.invalidStatus";

   // Localized card status
   private static final String PROTECTED_STATUS_UNKNOWN = "vmStatus.unknown";
   private static final String PROTECTED_STATUS_OK = "vmStatus.ok";
   private static final String PROTECTED_STATUS_INVALID = "vmStatus.invalid";
   private static final String PROTECTED_STATUS_MAPPING_CONFLICT = "vmStatus.mappingConflict";
   private static final String PROTECTED_STATUS_PLACEHOLDER_ERROR = "vmStatus.placeholderCreationError";
   private static final String PROTECTED_STATUS_ABR_ERROR = "vmStatus.abrConfigurationError";
   private static final String PROTECTED_STATUS_NOT_CONFIGURED = "vmStatus.notConfigured";
   private static final String PROTECTED_STATUS_CONFIGURING_PROTECTION = "vmStatus.configuringProtection";
   private static final String PROTECTED_STATUS_REMOVING_PROTECTION = "vmStatus.removingProtection";
   private static final String PROTECTED_STATUS_DEVICE_NOT_FOUND = "vmStatus.deviceNotFound";
   private static final String PROTECTED_STATUS_RESTORING_PLACEHOLDER = "vmStatus.restoringPlaceholder";
   private static final String PROTECTED_STATUS_PLACEHOLDER_DELETED = "vmStatus.placeholderVmDeleted";
   private static final String PROTECTED_STATUS_LOADING = "vmStatus.loading";
   private static final String PROTECTED_STATUS_MISSING_MAPPING = "vmStatus.missingMapping";
   private static final String PROTECTED_STATUS_REPLICATION_ERROR = "vmStatus.replicationError";
   private static final String PROTECTED_STATUS_REPLICATION_WARNING = "vmStatus.replicationWarning";
   private static final String PROTECTED_STATUS_MISSING_VM = "vmStatus.missingUnprotectedVm";
   private static final String PROTECTED_STATUS_VVOL_ERROR = "vmStatus.vvolConfigurationError";
   private static final String PROTECTED_STATUS_VVOL_WARNING = "vmStatus.vvolConfigurationWarning";

   /**
    * Shared zero-length result for the VVol extractors, so callers get an empty array and never
    * null. A zero-length array has no elements to change, so one instance can be returned to every
    * caller.
    */
   private static final Exception[] EMPTY_EXCEPTION_ARRAY = new Exception[0];

   /**
    * Checks whether there are config issues for the given VM in the provider VM group details.
    *
    * @param vm the MoRef of the VM to check.
    * @param providerDetails a {@linkplain ReplicationProviderGroupDetails} containing fault data.
    * @return {@code true} if there are faults for the given VM, {@code false} otherwise.
    */
   static boolean containsConfigIssues(ManagedObjectReference vm,
         ReplicationProviderGroupDetails providerDetails) {
      // providerDetails is checked explicitly here. The VVol and VR variants rely on instanceof
      // rejecting null.
      if (vm == null || providerDetails == null) {
         return false;
      }

      // Only GroupProtectionDetails carries configurationIssue. Other provider detail types report
      // no issues.
      if (!(providerDetails instanceof GroupProtectionDetails)) {
         return false;
      }

      GroupProtectionDetails details = (GroupProtectionDetails)providerDetails;

      if (ArrayUtils.isEmpty(details.configurationIssue)) {
         return false;
      }

      for (Exception exception : details.configurationIssue) {
         // The VM is matched with MorefPartiallyEquals here. The VVol and VR lookups below use
         // exact equals on the MoRef.
         if (exception instanceof VmProtectionIssue &&
               MorefPartiallyEquals.partiallyEquals(((VmProtectionIssue)exception).getVm(), vm)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Checks whether there are VVol config issues for the given VM in the provider VM group details.
    *
    * @param vmRef the MoRef of the VM to check.
    * @param providerDetails a {@linkplain ReplicationProviderGroupDetails} containing fault data.
    * @return {@code true} if there are faults for the given VM, {@code false} otherwise.
    */
   static boolean containsVvolConfigIssues(ManagedObjectReference vmRef,
         ReplicationProviderGroupDetails providerDetails) {
      if (vmRef == null) {
         return false;
      }

      if (!(providerDetails instanceof com.vmware.vim.binding.dr.vvolProvider.GroupDetails)) {
         return false;
      }

      com.vmware.vim.binding.dr.vvolProvider.GroupDetails details =
            (com.vmware.vim.binding.dr.vvolProvider.GroupDetails)providerDetails;

      if (ArrayUtils.isEmpty(details.unprotectedVms)) {
         return false;
      }

      // Only the first entry with this key is examined. A null or empty errors array counts as no
      // issue.
      return Arrays.stream(details.unprotectedVms)
            .filter(vmInfo -> vmRef.equals((vmInfo.key))).findFirst()
            .map(vmInfo -> ArrayUtils.isNotEmpty(vmInfo.errors))
            .orElse(false);
   }

   /**
    * Checks whether there are VR config issues for the given VM in the provider VM group details.
    *
    * @param vmRef the MoRef of the VM to check.
    * @param providerDetails a {@linkplain ReplicationProviderGroupDetails} containing fault data.
    * @return {@code true} if there are faults for the given VM, {@code false} otherwise.
    */
   static boolean containsVrConfigIssues(ManagedObjectReference vmRef,
         ReplicationProviderGroupDetails providerDetails) {
      if (vmRef == null) {
         return false;
      }

      if (!(providerDetails instanceof com.vmware.vim.binding.dr.hbrProvider.GroupDetails)) {
         return false;
      }

      com.vmware.vim.binding.dr.hbrProvider.GroupDetails details =
            (com.vmware.vim.binding.dr.hbrProvider.GroupDetails) providerDetails;

      if (ArrayUtils.isEmpty(details.associatedVm)) {
         return false;
      }

      // Every entry with this key is examined. One counts as an issue only when it has no
      // replicationInfo but does carry a replicationInfoFault.
      return Arrays.stream(details.associatedVm)
            .filter(vmInfo -> vmRef.equals(vmInfo.key))
            .anyMatch(vmInfo -> vmInfo.replicationInfo == null && vmInfo.replicationInfoFault != null);
   }

   /**
    * Checks for inventory conflicts between source and remote inventory mappings.
    *
    * @param faults an array of faults.
    * @return {@code true} if at least one mapping conflict is found for the current VM, {@code false}
    *         otherwise.
    */
   static boolean containsMappingConflicts(Exception[] faults) {
      if (ArrayUtils.isEmpty(faults)) {
         return false;
      }

      for (Exception exception : faults) {
         if (exception instanceof InventoryConflict) {
            return true;
         }
      }

      return false;
   }

   /**
    * Checks for missing inventory mappings.
    *
    * @param faults an array of faults.
    * @return {@code true} if at least one missing mapping is found for the current VM, {@code false}
    *         otherwise.
    */
   static boolean containsMissingMappings(Exception[] faults) {
      if (ArrayUtils.isEmpty(faults)) {
         return false;
      }

      for (Exception exception : faults) {
         if (exception instanceof MissingInventoryMapping) {
            return true;
         }
      }

      return false;
   }

   /**
    * Checks whether there are devices that were not resolved by the mirror options.
    *
    * @param mirrorOption the mirror options for the VM.
    * @return {@code true} if there are devices that were not resolved by the mirror options, {@code false}
    *         otherwise.
    */
   static boolean containsUnresolvedDevices(VmMirrorOptionResult mirrorOption) {
      if (mirrorOption == null) {
         return false;
      }

      // A result with no value or no mirror devices has nothing to resolve.
      if (mirrorOption.value == null || ArrayUtils.isEmpty(mirrorOption.value.mirrorDevices)) {
         return false;
      }

      for (MirrorDeviceOption option : mirrorOption.value.mirrorDevices) {
         // A device counts as unresolved when its option is not the default and is still
         // selectable. processUnresolvedDevices(VmMirrorOptionResult) applies the same test, so
         // the two must change together.
         if (!option.option.defaultValue && option.option.selectable) {
            return true;
         }
      }

      return false;
   }

   /**
    * Extracts config issues for the given VM from the provider VM group details.
    *
    * @param vm the MoRef of the VM to check.
    * @param providerDetails a {@linkplain ReplicationProviderGroupDetails} containing fault data.
    * @return all found config issues or an empty list.
    */
   static List<VmProtectionIssue> extractConfigIssues(ManagedObjectReference vm,
         ReplicationProviderGroupDetails providerDetails) {
      if (vm == null || providerDetails == null) {
         return Collections.emptyList();
      }

      if (!(providerDetails instanceof GroupProtectionDetails)) {
         return Collections.emptyList();
      }

      GroupProtectionDetails details = (GroupProtectionDetails)providerDetails;

      if (ArrayUtils.isEmpty(details.configurationIssue)) {
         return Collections.emptyList();
      }

      List<VmProtectionIssue> result = new LinkedList<VmProtectionIssue>();

      for (Exception exception : details.configurationIssue) {
         if (exception instanceof VmProtectionIssue &&
               MorefPartiallyEquals.partiallyEquals(((VmProtectionIssue)exception).getVm(), vm)) {
            result.add((VmProtectionIssue)exception);
         }
      }

      return result;
   }

   /**
    * Extract VVol faults for the given VM from the provider VM group details.
    *
    * @param vmRef the MoRef of the VM to check.
    * @param providerDetails a {@linkplain ReplicationProviderGroupDetails} containing fault data.
    * @return the found VVol faults or an empty array.
    */
   static Exception[] extractVvolConfigIssues(ManagedObjectReference vmRef,
         ReplicationProviderGroupDetails providerDetails) {

      if (vmRef == null) {
         return EMPTY_EXCEPTION_ARRAY;
      }

      if (!(providerDetails instanceof com.vmware.vim.binding.dr.vvolProvider.GroupDetails)) {
         return EMPTY_EXCEPTION_ARRAY;
      }

      com.vmware.vim.binding.dr.vvolProvider.GroupDetails details =
            (com.vmware.vim.binding.dr.vvolProvider.GroupDetails)providerDetails;

      if (ArrayUtils.isEmpty(details.unprotectedVms)) {
         return EMPTY_EXCEPTION_ARRAY;
      }

      // Only the first matching entry is used. A null errors array makes the Optional empty, so
      // the result is EMPTY_EXCEPTION_ARRAY and never null.
      return Arrays.stream(details.unprotectedVms)
            .filter(vmInfo -> vmRef.equals(vmInfo.key))
            .findFirst()
            .map(vmInfo -> vmInfo.errors)
            .orElse(EMPTY_EXCEPTION_ARRAY);
   }

   /**
    * Extract VR fault for the given VM from the provider VM group details.
    *
    * @param vmRef the MoRef of the VM to check.
    * @param providerDetails a {@linkplain ReplicationProviderGroupDetails} containing fault data.
    * @return the found VR fault or {@code null}.
    */
   static Exception extractVrConfigIssues(ManagedObjectReference vmRef,
         ReplicationProviderGroupDetails providerDetails) {

      // A null vmRef, null details or another provider type all give null, the same as "no fault".
      if (vmRef == null || !(providerDetails instanceof com.vmware.vim.binding.dr.hbrProvider.GroupDetails)) {
         return null;
      }

      com.vmware.vim.binding.dr.hbrProvider.GroupDetails details =
            (com.vmware.vim.binding.dr.hbrProvider.GroupDetails) providerDetails;

      if (ArrayUtils.isEmpty(details.associatedVm)) {
         return null;
      }

      // Reads only the first entry with this key. A null fault on that entry yields null, the same
      // as no entry at all.
      return Arrays.stream(details.associatedVm)
            .filter(vmInfo -> vmRef.equals(vmInfo.key))
            .findFirst()
            .map(vmInfo -> vmInfo.replicationInfoFault)
            .orElse(null);
   }

   /**
    * Find all inventory mapping conflict messages.
    *
    * @param mirrorOption the mirror options for the VM.
    * @return a list of inventory mapping conflicts.
    */
   static List<InventoryConflict> extractMappingConflict(VmMirrorOptionResult mirrorOption) {
      if (mirrorOption == null) {
         return Collections.emptyList();
      }

      // Only InventoryConflict faults are kept. The result is a new list that the caller may
      // change.
      List<InventoryConflict> result = new LinkedList<InventoryConflict>();

      if (ArrayUtils.isNotEmpty(mirrorOption.faults)) {
         for (Exception fault : mirrorOption.faults) {
            if (fault instanceof InventoryConflict) {
               result.add((InventoryConflict)fault);
            }
         }
      }

      return result;
   }

   /**
    * Extracts all missing mappings.
    *
    * @param faults an array of faults.
    * @return Map of missing mappings. Key: Managed object reference of the root managed entity,
    *         Value: name of the managed entity (folder,network or resource pool)
    */
   static Map<ManagedObjectReference, String> extractMissingMappings(Exception[] faults) {
      // Faults naming the same MoRef collapse into one entry, and the last name wins. HashMap
      // order is unspecified, so the order of the joined message is not stable.
      Map<ManagedObjectReference, String> result = new HashMap<ManagedObjectReference, String>();

      if (ArrayUtils.isEmpty(faults)) {
         return result;
      }

      for (Exception fault : faults) {
         // MissingInventoryMapping subtypes other than the four handled below are skipped and add
         // nothing.
         if (!(fault instanceof MissingInventoryMapping)) {
            continue;
         }

         if (fault instanceof MissingFolderMapping) {
            MissingFolderMapping missingMapping = (MissingFolderMapping)fault;
            result.put(missingMapping.getFolder(), missingMapping.getFolderName());
         } else if (fault instanceof MissingNetworkMapping) {
            MissingNetworkMapping missingMapping = (MissingNetworkMapping)fault;
            result.put(missingMapping.getNetwork(), missingMapping.getNetworkName());
         } else if (fault instanceof MissingResourcePoolMapping) {
            MissingResourcePoolMapping missingMapping = (MissingResourcePoolMapping)fault;
            result.put(missingMapping.getResourcePool(), missingMapping.getResourcePoolName());
         } else if (fault instanceof MissingFolderAndResourcePoolMapping) {
            // The combined fault contributes two entries, one for the folder and one for the
            // resource pool.
            MissingFolderAndResourcePoolMapping missingMapping = (MissingFolderAndResourcePoolMapping)fault;
            result.put(missingMapping.getFolder(), missingMapping.getFolderName());
            result.put(missingMapping.getResourcePool(), missingMapping.getResourcePoolName());
         }
      }

      return result;
   }

   /**
    * Verifies the presence of the VM by its moRef in the given task entries.
    *
    * @param tasks the array with all vm tasks.
    * @param vm the moRef of the VM to look for.
    * @return {@code true} if found, {@code false} (including null arguments) otherwise.
    */
   static <T extends DynamicData> boolean isVmInTaskList(T[] tasks, ManagedObjectReference vm) {
      if (vm == null) {
         return false;
      }

      if (ArrayUtils.isEmpty(tasks)) {
         return false;
      }

      // Only VmTask and ProtectedVmTask entries can match. Any other DynamicData in the array is
      // passed over.
      for (T task : tasks) {
         boolean result = false;

         if (task instanceof VmTask) {
            result = MorefPartiallyEquals.partiallyEquals(vm, ((VmTask)task).key);
         } else if (task instanceof ProtectedVmTask) {
            result = MorefPartiallyEquals.partiallyEquals(vm, ((ProtectedVmTask)task).key);
         }

         if (result) {
            return true;
         }
      }

      return false;
   }

   /**
    * Process inventory mapping conflict messages.
    *
    * @param mappingConflict a list of inventory mapping conflicts.
    * @return a single string with all inventory mapping conflicts.
    */
   static String processMappingConflicts(List<InventoryConflict> mappingConflict) {
      if (CollectionUtils.isEmpty(mappingConflict)) {
         return "";
      }

      List<String> messages = new LinkedList<>();
      for (InventoryConflict conflict : mappingConflict) {
         messages.add(conflict.getMessage());
      }

      // Messages keep the list's order, joined with the localized separator.
      return StringUtils.join(messages, GroupL10N.localize(COMMA));
   }

   /**
    * Checks managed object not found.
    *
    * @param faults an array of faults.
    * @return True if managed object not found.
    */
   static boolean containsManagedObjectNotFound(Exception[] faults) {
      if (ArrayUtils.isEmpty(faults)) {
         return false;
      }

      for (Exception exception : faults) {
         if (exception instanceof ManagedObjectNotFound) {
            return true;
         }
      }

      return false;
   }

   /**
    * Extracts managed object not found.
    *
    * @param faults an array of faults.
    * @return Managed object not found.
    */
   static ManagedObjectNotFound extractManagedObjectNotFound(Exception[] faults) {
      if (ArrayUtils.isEmpty(faults)) {
         return null;
      }

      for (Exception exception : faults) {
         if (exception instanceof ManagedObjectNotFound) {
            return (ManagedObjectNotFound)exception;
         }
      }

      return null;
   }

   /**
    * Process missing mappings messages.
    *
    * @param missingMappings Map of missing mappings. Key: Managed object reference of the root
    *           managed entity, Value: name of the managed entity (folder,network or resource pool)
    * @return a single string with all missing mappings.
    */
   static String processMissingMappings(Map<ManagedObjectReference, String> missingMappings) {
      if (MapUtils.isEmpty(missingMappings)) {
         return "";
      }

      List<String> messages = new LinkedList<String>();
      for (Entry<ManagedObjectReference, String> entry : missingMappings.entrySet()) {
         String name = entry.getValue();
         // Entries with a null name are dropped. If all are dropped, the result is "" without the
         // header.
         if (name != null) {
            messages.add(getLocalizedMissingMapping(entry.getKey(), name));
         }
      }

      String message = "";

      // The header is added only when at least one entry is present. For example, {folder to "F",
      // network to null} gives the header followed by the folder message alone.
      if (CollectionUtils.isNotEmpty(messages)) {
         message = String.format("%s %s", GroupL10N.localize(MAPPING_MISSING),
               StringUtils.join(messages, GroupL10N.localize(COMMA)));
      }

      return message;
   }

   /**
    * Replaces the names of the root entities with their parent's name.
    *
    * @param nameByMoref - the map of the entities with their names.
    * @param items - the {@linkplain PcResult} containing request and response values for the properties.
    * @return the given map with the names of root folders and resource pools replaced.
    */
   static Map<ManagedObjectReference, String> processRootEntityNames(
         Map<ManagedObjectReference, String> nameByMoref, PcResult items) {
      // items must not be null, because getMoRefs() is called on it without a check. The map
      // passed in is changed in place and returned, not copied.
      if (MapUtils.isEmpty(nameByMoref) || CollectionUtils.isEmpty(items.getMoRefs())) {
         return nameByMoref;
      }

      VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      // Only values of keys already in the map are replaced. That is not a structural change, so
      // iterating keySet while calling put is allowed. Adding a new key inside this loop would
      // break the iteration.
      for (ManagedObjectReference moref : nameByMoref.keySet()) {
         Class<?> morefClass = typeMap.getVmodlType(moref.getType()).getTypeClass();
         if (!Folder.class.isAssignableFrom(morefClass)
               && !ResourcePool.class.isAssignableFrom(morefClass)) {
            continue;
         }

         // The PcResult must already hold the "parent" property of each folder and resource pool
         // key. Otherwise the entry is left unchanged.
         ManagedObjectReference parent = (ManagedObjectReference)items.getProperty(moref, "parent");
         if (parent == null) {
            continue;
         }

         Class<?> parentClass = typeMap.getVmodlType(parent.getType()).getTypeClass();
         // An entity whose parent is neither a Folder nor a ResourcePool counts as a root and
         // takes its parent's name. For example, a root folder under a parent named "X" is listed
         // as "X". Nested folders and pools keep their own names.
         if (!Folder.class.isAssignableFrom(parentClass)
               && !ResourcePool.class.isAssignableFrom(parentClass)) {
            // This is null when the PcResult holds no "name" for the parent. The null value then
            // goes into the map, and processMissingMappings skips it.
            String parentName = (String)items.getProperty(parent, "name");
            nameByMoref.put(moref, parentName);
         }
      }

      return nameByMoref;
   }

   /**
    * Process unresolved devices messages.
    *
    * @return a single string with all devices that were not resolved correctly.
    */
   static String processUnresolvedDevices(int[] unresolvedDevices, VirtualDevice[] devices) {
      if (ArrayUtils.isEmpty(unresolvedDevices) || ArrayUtils.isEmpty(devices)) {
         return "";
      }

      List<String> deviceNames = new LinkedList<>();
      for (VirtualDevice device : devices) {
         // Matches device keys against the unresolved keys. Labels follow the order of the devices
         // array, not the order of unresolvedDevices.
         if (ArrayUtils.contains(unresolvedDevices, device.key)) {
            deviceNames.add(device.deviceInfo.label);
         }
      }

      String message = "";

      // Without a matching label, "" is returned rather than the header alone.
      if (CollectionUtils.isNotEmpty(deviceNames)) {
         message = String.format("%s %s", GroupL10N.localize(DEVICE_NOT_FOUND),
               StringUtils.join(deviceNames, GroupL10N.localize(COMMA)));
      }

      return message;
   }

   /**
    * Process mirror options messages.
    *
    * @param mirrorOption the mirror options for the VM.
    * @return a single string with all devices that were not resolved correctly.
    */
   static String processUnresolvedDevices(VmMirrorOptionResult mirrorOption) {
      if (mirrorOption == null) {
         return "";
      }

      if (mirrorOption.value == null || ArrayUtils.isEmpty(mirrorOption.value.mirrorDevices)) {
         return "";
      }

      List<String> deviceNames = new ArrayList<>();
      for (MirrorDeviceOption option : mirrorOption.value.mirrorDevices) {
         // Same unresolved-device test as containsUnresolvedDevices. Keep them identical, or the
         // flag and the message will disagree.
         if (!option.option.defaultValue && option.option.selectable) {
            deviceNames.add(option.label);
         }
      }

      String message = "";

      if (CollectionUtils.isNotEmpty(deviceNames)) {
         message = String.format("%s %s", GroupL10N.localize(DEVICE_NOT_FOUND),
               StringUtils.join(deviceNames, GroupL10N.localize(COMMA)));
      }

      return message;
   }

   /**
    * Retrieves all mirror options for the unprotected VMs.
    *
    * @param pgMoref a moRef pointing to the current protection group object.
    * @param unprotectedMorefs the collection of unprotected VM moRefs.
    * @param srmService a reference to the remote SRM service.
    * @return a promise for fetching the mirror options.
    */
   static Promise<List<VmMirrorOptionResult>> retrieveMirrorOptions(ManagedObjectReference pgMoref,
         Collection<ManagedObjectReference> unprotectedMorefs, SrmService srmService) {
      // Empty input resolves at once without any server call.
      if (CollectionUtils.isEmpty(unprotectedMorefs)) {
         return Promises.resolve(new ArrayList<>());
      }

      // Two-step call: queryVmMirrorOptions returns a Task MoRef, and the options come from that
      // task's result once TaskMonitor completes.
      VmProtectionGroup pg = (VmProtectionGroup)srmService.createStub(pgMoref);

      FuturePromise<ManagedObjectReference> queryVmMirrorOptionsPromise = new FuturePromise<>();
      pg.queryVmMirrorOptions(
            unprotectedMorefs.toArray(new ManagedObjectReference[unprotectedMorefs.size()]),
            queryVmMirrorOptionsPromise);

      return queryVmMirrorOptionsPromise.thenCompose(taskMoref -> {
         Task task = (Task)srmService.createStub(taskMoref);
         TaskMonitor<VmMirrorOptionResult[]> taskMonitor = new TaskMonitor<>(task);
         return taskMonitor.start().thenApply(mirrorOptions -> {
            // A non-empty request must return at least one option. An empty or null result fails
            // the returned promise with IllegalStateException.
            if (ArrayUtils.isEmpty(mirrorOptions)) {
               throw new IllegalStateException("SRM server returned an empty mirror options set");
            }

            // A fixed-size list backed by the array, unlike the ArrayList returned for empty
            // input.
            return Arrays.asList(mirrorOptions);
         });
      });
   }

   private static String getLocalizedMissingMapping(ManagedObjectReference moref, String name) {
      VmodlType type = VmodlTypeMap.Factory.getTypeMap().getVmodlType(moref.getType());

      Class<?> clazz = type.getTypeClass();

      if (Folder.class.isAssignableFrom(clazz)) {
         return GroupL10N.localize(FOLDER_MAPPING_MISSING, name);
      }
      if (Network.class.isAssignableFrom(clazz)) {
         return GroupL10N.localize(NETWORK_MAPPING_MISSING, name);
      }
      if (ResourcePool.class.isAssignableFrom(clazz)) {
         return GroupL10N.localize(RESOURCE_POOL_MAPPING_MISSING, name);
      }

      // Types other than folder, network and resource pool give an empty string, with no localized
      // text.
      return "";
   }

   /**
    * The type of obj depends on vmStatus. It is an Exception for invalid, placeholderCreationError
    * and missingUnprotectedVm, and an Object[] of Exceptions for the ABR and VVol statuses. It is
    * a String for deviceNotFound, missingMapping and mappingConflict, and it is ignored for the
    * rest. A mismatched type throws ClassCastException, and a null vmStatus throws
    * NullPointerException at the switch.
    */
   static String getErrorDetails(ProtectedVmStatus vmStatus, Object obj) {
      String result = "";
      switch (vmStatus) {
         case invalid:
            result = GroupL10N.localize(GROUPS_VMS_ERROR_DETAILS_INVALID_STATUS,
                  ((Exception)obj).getMessage());
            break;
         case placeholderCreationError:
            result = GroupL10N.localize(
                  GROUPS_VMS_ERROR_DETAILS_PLACEHOLDER_CREATE_ERROR_STATUS,
                  ((Exception)obj).getMessage());
            break;
         case missingUnprotectedVm:
            result = ((Exception)obj).getMessage();
            break;
         case abrConfigurationError:
         case vvolConfigurationError:
         case vvolConfigurationWarning:
            // Each element must be an Exception, or the cast fails.
            Object[] faults = (Object[])obj;
            StringBuilder resultBuilder = new StringBuilder();
            // The separator goes between messages only. For example, three faults give two
            // separators.
            for (int i = 0; i < faults.length; i++) {
               resultBuilder.append(((Exception)faults[i]).getMessage());
               if (i < faults.length - 1) {
                  resultBuilder.append(GroupL10N.localize(COMMA));
               }
            }
            result = resultBuilder.toString();
            break;
         case replicationError:
            // Any other object, including null, leaves the details as "".
            if (obj instanceof Exception) {
               result = ((Exception) obj).getMessage();
            }
            break;
         case deviceNotFound:
         case missingMapping:
         case mappingConflict:
            // A null String passes through as null rather than "".
            result = (String)obj;
            break;
         default:
            break;
      }
      return result;
   }

   static String getLocalizedProtectionStatus(ProtectedVmStatus status) {
      // A null status gives the "unknown" text.
      String result = GroupL10N.localize(PROTECTED_STATUS_UNKNOWN);
      if (status == null) {
         return result;
      }

      switch (status) {
         case invalid:
            result = GroupL10N.localize(PROTECTED_STATUS_INVALID);
            break;
         case placeholderCreationError:
            result = GroupL10N.localize(PROTECTED_STATUS_PLACEHOLDER_ERROR);
            break;
         case missingUnprotectedVm:
            result = GroupL10N.localize(PROTECTED_STATUS_MISSING_VM);
            break;
         case abrConfigurationError:
            result = GroupL10N.localize(PROTECTED_STATUS_ABR_ERROR);
            break;
         case vvolConfigurationError:
            result = GroupL10N.localize(PROTECTED_STATUS_VVOL_ERROR);
            break;
         case vvolConfigurationWarning:
            result = GroupL10N.localize(PROTECTED_STATUS_VVOL_WARNING);
            break;
         case replicationError:
            result = GroupL10N.localize(PROTECTED_STATUS_REPLICATION_ERROR);
            break;
         case deviceNotFound:
            result = GroupL10N.localize(PROTECTED_STATUS_DEVICE_NOT_FOUND);
            break;
         case missingMapping:
            result = GroupL10N.localize(PROTECTED_STATUS_MISSING_MAPPING);
            break;
         case mappingConflict:
            result = GroupL10N.localize(PROTECTED_STATUS_MAPPING_CONFLICT);
            break;
         case ok:
            result = GroupL10N.localize(PROTECTED_STATUS_OK);
            break;
         case notConfigured:
            result = GroupL10N.localize(PROTECTED_STATUS_NOT_CONFIGURED);
            break;
         case configuringProtection:
            result = GroupL10N.localize(PROTECTED_STATUS_CONFIGURING_PROTECTION);
            break;
         case removingProtection:
            result = GroupL10N.localize(PROTECTED_STATUS_REMOVING_PROTECTION);
            break;
         case restoringPlaceholder:
            result = GroupL10N.localize(PROTECTED_STATUS_RESTORING_PLACEHOLDER);
            break;
         case placeholderVmDeleted:
            result = GroupL10N.localize(PROTECTED_STATUS_PLACEHOLDER_DELETED);
            break;
         case loading:
            result = GroupL10N.localize(PROTECTED_STATUS_LOADING);
            break;
         case replicationWarning:
            result = GroupL10N.localize(PROTECTED_STATUS_REPLICATION_WARNING);
            break;
         // Any ProtectedVmStatus constant without a case here throws. A new constant needs a case
         // here, while getErrorDetails just returns "" for it.
         default:
            throw new IllegalArgumentException("Unknown VM protection status: " + status.toString());
      }

      return result;
   }
}
