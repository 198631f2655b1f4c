/*
 * Turns storage-provider datastore groups into the DatastoreGroupData specs that the add/edit
 * group wizard shows: each group gets datastore and RDM children and two lists of VM entries. The
 * two public builders fetch datastore names and capacities and RDM display names as two separate
 * property retrievals, wait for both with thenCombine, and then build every group synchronously
 * through createDatastoreGroup. Issues held in AssignedDsGroupData set each child's issue type,
 * each conflict group name and each VM's faults. getNotReplicatedDsGroupSpec builds a placeholder
 * group for datastores flagged as not replicated. fillVmInfo works on specs that already exist and
 * writes VM names and template flags into their VM data.
 */
package com.vmware.srm.client.groups.datastores;

import com.vmware.dr.client.shared.utils.UnitFormatUtil;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups.ConfigurationIssueType;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups.DatastoreCapacityData;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups.DatastoreGroupData;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups.DatastoreGroupEntityData;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups.DatastoreGroupEntityType;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups.DatastoreVmData;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups.DatastoreVmProtectionStatus;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups.VmToDatastoreNameData;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.server.AssignedDsGroupData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.tuple.Tuple2;
import com.vmware.srm.client.infrastructure.utils.L10N;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.storageProvider.DatastoreGroup;
import com.vmware.vim.binding.dr.storageProvider.DatastoreGroupStatus;
import com.vmware.vim.binding.dr.storageProvider.fault.DatastoreMissingProtection;
import com.vmware.vim.binding.dr.storageProvider.fault.DatastoreNotReplicated;
import com.vmware.vim.binding.dr.storageProvider.fault.DatastoreProtectionConflict;
import com.vmware.vim.binding.dr.storageProvider.fault.ProtectionIssue;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.constants.vim.DATASTORE;
import com.vmware.vim.constants.vim.VIRTUAL_MACHINE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper used to construct datastore group specs.
 */
public class DatastoreGroupSpecHelper {

   private static final Logger LOGGER = LoggerFactory.getLogger(DatastoreGroupSpecHelper.class);

   /**
    * Builds specs for groups that are not yet in a protection group. It passes a null protected
    * map, false for inProtection and null assigned data, so every VM lands in the
    * VmIdsToDatastoreName list, every child has issue type None and an empty conflict name, each
    * VM gets an empty fault list, and the VM protection status comes out null.
    */
   public static Promise<List<DatastoreGroupData>> createUnassignedDsGroups(
            DatastoreGroup[] dsGroups,
            ServersView view) {

      // ArrayUtils.isEmpty is true for both null and empty arrays, so neither case starts a
      // property retrieval.
      if (ArrayUtils.isEmpty(dsGroups)) {
         return Promises.resolve(Collections.emptyList());
      }

      Promise<Map<ManagedObjectReference, Tuple2<String, DatastoreCapacityData>>> datastoresToDataPromise
               = getDatastoresData(dsGroups, view);

      Promise<Map<String, String>> rdmNamesPromise = getRdmNames(dsGroups, view);

      // The combined promise completes only after both retrievals finish, and the resulting list
      // keeps the order of dsGroups.
      return datastoresToDataPromise.thenCombine(rdmNamesPromise, (datastoreToData, rdmNames) -> Arrays.stream(
               dsGroups).map(
                        dsGroup -> createDatastoreGroup(
                                 dsGroup,
                                 datastoreToData,
                                 rdmNames,
                                 null,
                                 false,
                                 null)).collect(Collectors.toList()));
   }

   /**
    * Builds specs for groups that already belong to a protection group: inProtection is true, so
    * each group is also marked selected. pgToProtectedMap sorts each VM into the protected list or
    * the to-add list, and a VM that is missing from a non-null map is left out of both lists.
    */
   public static Promise<List<DatastoreGroupData>> createAssignedDsGroups(DatastoreGroup[] dsGroups,
            ServersView view,
            AssignedDsGroupData assignedDsGroupData,
            Map<ManagedObjectReference, Boolean> pgToProtectedMap) {
      if (ArrayUtils.isEmpty(dsGroups)) {
         return Promises.resolve(Collections.emptyList());
      }

      Promise<Map<ManagedObjectReference, Tuple2<String, DatastoreCapacityData>>> datastoresToDataPromise
               = getDatastoresData(dsGroups, view);

      Promise<Map<String, String>> rdmNamesPromise = getRdmNames(dsGroups, view);

      return datastoresToDataPromise.thenCombine(rdmNamesPromise, (datastoresToData, rdmNames) -> Arrays
               .stream(dsGroups).map(
                        dsGroup -> createDatastoreGroup(
                                 dsGroup,
                                 datastoresToData,
                                 rdmNames,
                                 pgToProtectedMap,
                                 true,
                                 assignedDsGroupData)).collect(Collectors.toList()));

   }

   /**
    * Returns null when the assigned data has no group issues, or when none of them is
    * DatastoreNotReplicated. For example, issues {ds1: DatastoreNotReplicated, ds2:
    * DatastoreProtectionConflict} give a placeholder group that holds only ds1.
    */
   public static DatastoreGroupData getNotReplicatedDsGroupSpec(
                                       AssignedDsGroupData assignedDsGroupData,
                                       ManagedObjectReference array) {

      DatastoreGroupData dsGroupSpec = null;

      if (!assignedDsGroupData.getGroupIssues().isEmpty()) {
         List<ManagedObjectReference> notReplicatedDs = new LinkedList();
         // The order of datastores in the placeholder group follows the iteration order of the
         // issue map.
         for (Map.Entry<ManagedObjectReference, ProtectionIssue> entry :
                                                assignedDsGroupData.getGroupIssues().entrySet()) {
            if (entry.getValue() instanceof DatastoreNotReplicated) {
               notReplicatedDs.add(entry.getKey());
            }
         }

         if (!notReplicatedDs.isEmpty()) {
            dsGroupSpec = createNotReplicatedDatastoreGroup(notReplicatedDs, array,
                                                            assignedDsGroupData);
         }
      }
      return dsGroupSpec;
   }

   /**
    * Gathers the VM refs from both VM lists of every group into one set, so each VM is requested
    * once even if several groups share it. The retrieved names and template flags are written into
    * the existing DatastoreVmData objects, and the promise resolves with the same list instance.
    */
   public static  Promise<List<DatastoreGroupData>>  fillVmInfo(List<DatastoreGroupData> dsGroups,
                                                                SrmServersView view) {
      Set<ManagedObjectReference> vms = dsGroups.stream()
               .map(gr -> {
                  List<ManagedObjectReference> vmRefs = new ArrayList<>();
                  if (!CollectionUtils.isEmpty(gr.getVmIdsToDatastoreName())) {
                     vmRefs.addAll(gr.getVmIdsToDatastoreName().stream().map(
                              VmToDatastoreNameData::getVmRef)
                              .collect(Collectors.toList()));
                  }
                  if (!CollectionUtils.isEmpty(gr.getVmToAddIdsToDatastoreName())) {
                     vmRefs.addAll(gr.getVmToAddIdsToDatastoreName().stream().map(
                              VmToDatastoreNameData::getVmRef)
                              .collect(Collectors.toList()));
                  }
                  return vmRefs;
               })
               .flatMap(Collection::stream)
               .collect(Collectors.toSet());
      // With no VMs at all, the list resolves unchanged and no property retrieval is made.
      if (vms.isEmpty()) {
         return Promises.resolve(dsGroups);
      }

      Promise<PcResult> vmPropsPromise = PCUtil.retrieveProperties(
               view,
               vms,
               "name",
               VIRTUAL_MACHINE.CONFIG_.TEMPLATE);

      return vmPropsPromise.thenApply(vmProps -> {
         dsGroups.forEach(gr -> {
            // The same setter serves both the protected list and the to-add list, so both get
            // identical fallback handling.
            Consumer<VmToDatastoreNameData> applyNameAndTemplate = vmId -> {
               String vmName = vmProps.tryGetProperty(vmId.getVmRef(), "name");
               Boolean isTemplate = vmProps.tryGetProperty(
                        vmId.getVmRef(),
                        VIRTUAL_MACHINE.CONFIG_.TEMPLATE);
               // A missing name becomes a localized placeholder built from the VM's ref value and
               // is logged as a warning. A missing template flag is stored as false.
               if (vmName == null ) {
                  vmName = GroupL10N.localize("nameNotFoundFormat", vmId.getVmRef().getValue());
                  LOGGER.warn("Unable to get the name of vm : " + vmId.getVmRef().getValue());
               }
               vmId.getVmData().setName(vmName);
               vmId.getVmData().setTemplate(isTemplate != null ? isTemplate : false);
            };
            gr.getVmIdsToDatastoreName().forEach(applyNameAndTemplate);
            gr.getVmToAddIdsToDatastoreName().forEach(applyNameAndTemplate);
         });
         return dsGroups;
      });
   }

   /**
    * The children of this group are named from the DatastoreNotReplicated issue and get no
    * capacity, because these datastores never go through getDatastoresData. getIssueType marks
    * each child NotReplicated. The VM list comes straight from the assigned data, and the to-add
    * list is always empty.
    */
   private static DatastoreGroupData createNotReplicatedDatastoreGroup(
                                       List<ManagedObjectReference> notReplicatedDs,
                                       ManagedObjectReference array,
                                       AssignedDsGroupData assignedDsGroupData) {

      List<VmToDatastoreNameData> vmToDatastoreNames = assignedDsGroupData.getNotReplicatedVms();

      DatastoreGroupData dsSpec = createDummyDatastoreGroupData(notReplicatedDs,
                                                                array);
      dsSpec.setChildren(notReplicatedDs
               .stream()
               .map(datastore -> createDatastoreSpec(
                        datastore,
                        getNameForIssueDatastore(datastore, assignedDsGroupData),
                        null,
                        assignedDsGroupData))
               .collect(Collectors.toList()));
      dsSpec.setVmIdsToDatastoreName(vmToDatastoreNames);
      dsSpec.setVmToAddIdsToDatastoreName(Collections.emptyList());
      return dsSpec;
   }

   /**
    * The map keys are the union of each group's datastores and every VM's datastores. That union
    * is what lets setVmsDatastoresToSpec resolve each VM datastore name. All names, free-space
    * values and capacities come from one retrieval.
    */
   private static  Promise<Map<ManagedObjectReference, Tuple2<String, DatastoreCapacityData>>> getDatastoresData(
            DatastoreGroup[] dsGroups,
            ServersView view) {

      // A set removes datastores shared by several groups or VMs. Collectors.toMap would throw on
      // a duplicate key, so the stream below depends on this.
      Set<ManagedObjectReference> datastores = new HashSet();

      for (DatastoreGroup dsGroup : dsGroups) {
         datastores.addAll(Arrays.asList(dsGroup.datastore));
         if (dsGroup.vm != null) {
            for (DatastoreGroup.VmInfo vm : dsGroup.vm) {
               datastores.addAll(Arrays.asList(vm.datastore));
            }
         }
      }

      Promise<PcResult> pcResultPromise = PCUtil.retrieveProperties(
               view,
               datastores,
               "name",
               DATASTORE.SUMMARY_.FREE_SPACE,
               DATASTORE.SUMMARY_.CAPACITY);

      return pcResultPromise.thenApply(pcResult -> datastores.stream()
               .collect(
                        Collectors.toMap(
                                 Function.identity(),
                                 ref -> {
                                    // A missing name is replaced by a localized placeholder built
                                    // from the ref value. Capacity is null unless both free space
                                    // and capacity were returned.
                                    String name = pcResult.tryGetProperty(ref, "name");
                                    return new Tuple2<String, DatastoreCapacityData>(
                                             name != null ? name
                                                      : L10N.localize("nameNotFound",
                                                               ref.getValue()),
                                             getDatastoreCapacity(pcResult, ref));
                                 })));
   }

   /**
    * Resolves to a map from RDM key to display name, built by GroupL10N.getRdmName from the owning
    * VM's name and the disk device's label. Null groups and groups without RDMs are skipped. When
    * no RDMs remain, it resolves to an empty map without a retrieval.
    */
   private static Promise<Map<String, String>> getRdmNames(DatastoreGroup[] dsGroups,
            ServersView view) {
      List<DatastoreGroup.RdmKey> rdms = Arrays.stream(dsGroups)
               .filter(Objects::nonNull)
               .map(DatastoreGroup::getRdm)
               .filter(Objects::nonNull)
               .map(Arrays::asList)
               .flatMap(Collection::stream)
               .collect(Collectors.toList());

      // Several RDMs can sit on one VM, so the VMs are de-duplicated before the device and name
      // retrieval.
      Set<ManagedObjectReference> rdmVms = rdms.stream()
               .map(DatastoreGroup.RdmKey::getVm)
               .collect(Collectors.toSet());

      if (rdmVms.isEmpty()) {
         return Promises.resolve(Collections.emptyMap());
      } else {
         Promise<PcResult> rdmPcResult = PCUtil.retrieveProperties(
                  view,
                  rdmVms,
                  VIRTUAL_MACHINE.CONFIG_.HARDWARE_.DEVICE,
                  "name");

         return rdmPcResult.thenApply(pcResult -> {
            Map<String, String> rdmIdToName = new HashMap(rdmVms.size());

            for (DatastoreGroup.RdmKey rdm : rdms) {
               // These defaults are used if the lookups below throw. For example, an RDM on a VM
               // whose ref value is vm-1 with device key 2000 is named from vm-1 and 2000. If the
               // name lookup succeeds but the device lookup fails, the retrieved name is kept
               // together with the key text.
               String vmName = rdm.vm.getValue();
               Integer deviceKey = rdm.deviceKey;
               String deviceLabel = deviceKey.toString();

               try {
                  vmName = pcResult.getProperty(rdm.vm, "name");
                  VirtualDevice[] vmDevices = pcResult.getProperty(
                           rdm.vm,
                           VIRTUAL_MACHINE.CONFIG_.HARDWARE_.DEVICE);
               // The label stays the key's digits when no device on the VM has a matching key.
               for (VirtualDevice device : vmDevices) {
                  if (device.key == deviceKey) {
                     deviceLabel = device.deviceInfo.label;
                     break;
                  }
               }
               } catch (PcResult.PcResultException ex) {
                  LOGGER.error("Failed to get rdmVm name or devices.", ex.getCause());
               }

               // If two RDM entries share a key, the later one overwrites the earlier one.
               rdmIdToName.put(
                        rdm.key,
                        GroupL10N.getRdmName(vmName, deviceLabel));
            }

            return rdmIdToName;
         });
      }
   }

   /**
    * The children must be set before setVmsDatastoresToSpec runs, because getVmProtectionStatus
    * reads the first child's issue type. Datastore children are added before RDM children, so the
    * first child is a datastore whenever the group has one.
    */
   private static DatastoreGroupData createDatastoreGroup(
                                       DatastoreGroup dsGroup,
                                       Map<ManagedObjectReference, Tuple2<String,
                                                            DatastoreCapacityData>> datastoresToData,
                                       Map<String, String> rdmNames,
                                       Map<ManagedObjectReference, Boolean> pgToProtectedMap,
                                       boolean inProtection,
                                       AssignedDsGroupData assignedDsGroupData) {
      DatastoreGroupData dsSpec = createDatastoreGroupData(dsGroup, inProtection);

      List<DatastoreGroupEntityData> children = new LinkedList();
      children.addAll(createDatastoreItems(dsGroup, datastoresToData, assignedDsGroupData));
      children.addAll(createRdmItems(dsGroup, rdmNames, assignedDsGroupData));
      dsSpec.setChildren(children);

      setVmsDatastoresToSpec(
               dsGroup,
               datastoresToData,
               pgToProtectedMap,
               assignedDsGroupData,
               dsSpec);

      return dsSpec;
   }

   /**
    * The spec id is a MoRefData of type DatastoreGroup, built from the group key and the array's
    * server GUID. The selected flag mirrors inProtection, so assigned groups start selected and
    * unassigned ones start unselected.
    */
   private static DatastoreGroupData createDatastoreGroupData(
            DatastoreGroup group,
            boolean inProtection
         ) {
      LOGGER.trace(
               "Creating datastore group {} containing {} datastores, and {} Rdms.",
               group.key,
               group.datastore != null ? group.datastore.length : 0,
               group.rdm != null ? group.rdm.length : 0);

      DatastoreGroupData dsSpec = new DatastoreGroupData();

      MoRefData datastoreGroupRef = new MoRefData(
               "DatastoreGroup",
               group.key,
               group.array.getServerGuid());

      dsSpec.setId(datastoreGroupRef);
      dsSpec.setInProtection(inProtection);
      dsSpec.setSelected(inProtection);

      dsSpec.setArray(new MoRefData(group.array));
      dsSpec.setDatastores(Arrays.stream(group.datastore)
               .map(MoRefData::new)
               .collect(Collectors.toList()));

      return dsSpec;
   }

   /**
    * Each datastore's name and capacity come from the map built by getDatastoresData, which
    * includes every datastore of every group passed in.
    */
   private static List<DatastoreGroupEntityData> createDatastoreItems(
                                       DatastoreGroup dsGroup,
                                       Map<ManagedObjectReference, Tuple2<String,
                                       DatastoreCapacityData>> datastoresToData,
                                       AssignedDsGroupData assignedDsGroupData) {
      return Arrays.stream(dsGroup.datastore)
               .map(
                        datastore -> createDatastoreSpec(
                                 datastore,
                                 datastoresToData.get(datastore).getFirst(),
                                 datastoresToData.get(datastore).getSecond(),
                                 assignedDsGroupData))
               .collect(Collectors.toList());
   }

   /**
    * A group without RDMs contributes no RDM children. Names come from the map that getRdmNames
    * built from the same groups.
    */
   private static List<DatastoreGroupEntityData> createRdmItems(
                                       DatastoreGroup dsGroup,
                                       Map<String, String> rdmNames,
                                       AssignedDsGroupData assignedDsGroupData) {
      if (dsGroup.rdm == null) {
         return Collections.emptyList();
      }
      return Arrays.stream(dsGroup.rdm)
               .map(
                        rdm -> createRdmSpec(
                                 rdm,
                                 rdmNames.get(rdm.key),
                                 assignedDsGroupData))
               .collect(Collectors.toList());
   }

   /**
    * Splits the group's VMs into two lists. With a null map, every VM goes into
    * VmIdsToDatastoreName. With a map, a true value puts the VM in that list, a false value puts
    * it in VmToAddIdsToDatastoreName, and a VM without an entry is dropped. A group with no VM
    * array gets two empty lists, so neither list is left unset.
    */
   private static void setVmsDatastoresToSpec(DatastoreGroup dsGroup,
         Map<ManagedObjectReference, Tuple2<String, DatastoreCapacityData>> datastoresToData,
         Map<ManagedObjectReference, Boolean> pgToProtectedMap,
         AssignedDsGroupData assignedDsGroupData,
         DatastoreGroupData dsSpec) {
      if (dsGroup.vm == null) {
         dsSpec.setVmIdsToDatastoreName(Collections.emptyList());
         dsSpec.setVmToAddIdsToDatastoreName(Collections.emptyList());
         return;
      }

      List<VmToDatastoreNameData> vmIdsToDatastoreName = new ArrayList(dsGroup.vm.length);
      List<VmToDatastoreNameData> vmToAddIdsToDatastoreName = new ArrayList();

      for (DatastoreGroup.VmInfo vmInfo : dsGroup.vm) {
         // getOrDefault(true) means only an explicit false counts as not protected. A VM missing
         // from the map is not flagged, although it is dropped below anyway.
         boolean vmNotProtected = pgToProtectedMap != null &&
                                      !pgToProtectedMap.getOrDefault(
                                               vmInfo.vm, true);
         DatastoreVmProtectionStatus protectionStatus = getVmProtectionStatus(
                                                            dsSpec,
                                                            vmNotProtected);
         // Every VM datastore is in datastoresToData because getDatastoresData collected the VM
         // datastores too.
         List<String> datastoreNames = Arrays.stream(vmInfo.datastore)
                                             .map(datastoresToData::get)
                                             .map(Tuple2::getFirst)
                                             .collect(Collectors.toList());
         DatastoreVmData vmSpec = createVmSpec(
                                                vmInfo.vm,
                                                assignedDsGroupData,
                                                protectionStatus);
         VmToDatastoreNameData spec = new VmToDatastoreNameData(
                  new MoRefData(vmInfo.vm),
                  datastoreNames,
                  vmSpec);

         if (pgToProtectedMap == null) {
            vmIdsToDatastoreName.add(spec);
         } else if (pgToProtectedMap.containsKey(vmInfo.vm)) {
            if (pgToProtectedMap.get(vmInfo.vm)) {
               vmIdsToDatastoreName.add(spec);
            } else {
               vmToAddIdsToDatastoreName.add(spec);
            }
         }
      }

      dsSpec.setVmIdsToDatastoreName(vmIdsToDatastoreName);
      dsSpec.setVmToAddIdsToDatastoreName(vmToAddIdsToDatastoreName);
   }

   /**
    * Precedence, checked in this order: NotReplicated if the group's first child has that issue
    * type, then NotProtected, then Protected if the group is in protection, otherwise null. Only
    * the first child is checked. For example, an assigned group whose first datastore is fine,
    * holding a VM that maps to false, yields NotProtected.
    */
   private static DatastoreVmProtectionStatus getVmProtectionStatus(
            DatastoreGroupData dsGroup, boolean vmNotProtected) {
      boolean isNotReplicatedIssueType = false;

      if (CollectionUtils.isNotEmpty(dsGroup.getChildren())) {
         DatastoreGroupEntityData child = dsGroup.getChildren().get(0);
         if (child.getIssueType() == ConfigurationIssueType.NotReplicated) {
            isNotReplicatedIssueType = true;
         }
      }

      if (isNotReplicatedIssueType) {
         return DatastoreVmProtectionStatus.NotReplicated;
      } else if (vmNotProtected) {
         return DatastoreVmProtectionStatus.NotProtected;
      } else if (dsGroup.isInProtection()) {
         return DatastoreVmProtectionStatus.Protected;
      }

      return null;
   }

   /**
    * Without assigned data the VM gets an empty fault list, and the flag passed to DatastoreVmData
    * is false. Otherwise the faults are whatever the assigned data records for this VM.
    */
   private static DatastoreVmData createVmSpec(ManagedObjectReference vmRef,
            AssignedDsGroupData assignedDsGroupData,
            DatastoreVmProtectionStatus protectionStatus) {
      List<MethodFault> faults = new ArrayList();

      if (assignedDsGroupData != null) {
         faults = assignedDsGroupData.getVmIssues(vmRef);
      }
      DatastoreVmData spec = new DatastoreVmData(
               faults,
               assignedDsGroupData != null,
               protectionStatus);
      spec.setId(vmRef.getValue());
      return spec;
   }

   /**
    * The child's id is the datastore ref value. The issue type and conflict group name both come
    * from the group protection issue that the assigned data records for this datastore. The
    * capacity may be null.
    */
   private static DatastoreGroupEntityData createDatastoreSpec(
                                       ManagedObjectReference datastore,
                                       String name,
                                       DatastoreCapacityData datastoreCapacityData,
                                       AssignedDsGroupData assignedDsGroupData) {
      DatastoreGroupEntityData datastoreSpec = new DatastoreGroupEntityData();
      datastoreSpec.setId(datastore.getValue());
      datastoreSpec.setMoRef(new MoRefData(datastore));
      datastoreSpec.setType(DatastoreGroupEntityType.Datastore);
      datastoreSpec.setName(name);
      datastoreSpec.setIssueType(getIssueType(datastore, assignedDsGroupData));
      datastoreSpec.setConflictGroupName(getConflictGroupName(
                                                datastore,
                                                assignedDsGroupData));
      datastoreSpec.setDatastoreCapacity(datastoreCapacityData);
      return datastoreSpec;
   }

   /**
    * Maps the recorded issue subtype to a ConfigurationIssueType. No assigned data, no issue, or
    * any other ProtectionIssue subtype all give None.
    */
   private static ConfigurationIssueType getIssueType(ManagedObjectReference datastore,
                                       AssignedDsGroupData assignedDsGroupData) {
      if (assignedDsGroupData == null) {
         return ConfigurationIssueType.None;
      }
      ProtectionIssue issue = assignedDsGroupData.getGroupProtectionIssue(datastore);
      if (issue == null) {
         return ConfigurationIssueType.None;
      }

      if (issue instanceof DatastoreNotReplicated) {
         return ConfigurationIssueType.NotReplicated;
      } else if (issue instanceof DatastoreMissingProtection) {
         return ConfigurationIssueType.MissingProtection;
      } else if (issue instanceof DatastoreProtectionConflict) {
         return ConfigurationIssueType.Conflict;
      } else {
         return ConfigurationIssueType.None;
      }
   }

   /**
    * The result is empty unless the datastore's issue is a DatastoreProtectionConflict, in which
    * case the conflicting group's name is returned.
    */
   private static String getConflictGroupName(ManagedObjectReference datastore,
                                              AssignedDsGroupData assignedDsGroupData) {
      if (assignedDsGroupData == null) {
         return "";
      }
      ProtectionIssue issue = assignedDsGroupData.getGroupProtectionIssue(datastore);
      if (issue instanceof DatastoreProtectionConflict) {
         DatastoreProtectionConflict conflict = (DatastoreProtectionConflict) issue;
         return conflict.getGroupName();
      }
      return "";
   }

   /**
    * The RDM child's id is its RDM key, and its moRef is the VM that owns the disk. No conflict
    * name and no capacity are set for RDM children.
    */
   private static DatastoreGroupEntityData createRdmSpec(DatastoreGroup.RdmKey rdm, String name,
            AssignedDsGroupData assignedDsGroupData) {
      DatastoreGroupEntityData rdmSpec = new DatastoreGroupEntityData();
      rdmSpec.setId(rdm.key);
      rdmSpec.setMoRef(new MoRefData(rdm.vm));
      rdmSpec.setType(DatastoreGroupEntityType.Rdm);
      rdmSpec.setName(name);
      rdmSpec.setIssueType(getRdmIssueType(rdm, assignedDsGroupData));
      return rdmSpec;
   }

   /**
    * An issue is reported only when the assigned data holds an explicit false for this RDM key; a
    * null or true value gives None. The status of the group that owns the RDM then decides the
    * result: incomplete gives MissingProtection, split gives Conflict, and any other status or an
    * unknown group gives None.
    */
   private static ConfigurationIssueType getRdmIssueType(DatastoreGroup.RdmKey rdm,
                                       AssignedDsGroupData assignedDsGroupData) {
      if (assignedDsGroupData == null) {
         return ConfigurationIssueType.None;
      }

      Boolean isAssignedRdmInProtection = assignedDsGroupData
               .getAssignedRdmsValue(rdm.key);

      if (isAssignedRdmInProtection != null && !isAssignedRdmInProtection) {
         DatastoreGroup dsGroup = assignedDsGroupData.getDatastoreGroupFromRdm(rdm.key);
         if (dsGroup == null) {
            return ConfigurationIssueType.None;
         }

         if (dsGroup.status.equals(DatastoreGroupStatus.incomplete)) {
            return ConfigurationIssueType.MissingProtection;
         } else if (dsGroup.status.equals(DatastoreGroupStatus.split)) {
            return ConfigurationIssueType.Conflict;
         } else {
            return ConfigurationIssueType.None;
         }
      }
      return ConfigurationIssueType.None;
   }

   /**
    * Every placeholder group uses the same fixed key, so all placeholders for one server share one
    * id. The group is created in protection and selected, so its VMs are treated as part of the
    * group.
    */
   private static DatastoreGroupData createDummyDatastoreGroupData(
            List<ManagedObjectReference> datastores,
            ManagedObjectReference array) {
      DatastoreGroupData dsSpec = new DatastoreGroupData();

      MoRefData datastoreGroupRef = new MoRefData(
               "DatastoreGroup",
               "dummy-dsGroup-id",
               array.getServerGuid());

      dsSpec.setId(datastoreGroupRef);
      dsSpec.setInProtection(true);
      dsSpec.setSelected(true);
      dsSpec.setArray(new MoRefData(array));
      dsSpec.setDatastores(datastores.stream()
               .map(MoRefData::new)
               .collect(Collectors.toList()));

      return dsSpec;
   }

   /**
    * The caller has already dereferenced the assigned data, so it is never null here. Any issue
    * other than DatastoreNotReplicated gives an empty name.
    */
   private static String getNameForIssueDatastore(ManagedObjectReference datastore,
                                       AssignedDsGroupData assignedDsGroupData) {
      ProtectionIssue issue = assignedDsGroupData.getGroupProtectionIssue(datastore);
      if (issue instanceof DatastoreNotReplicated) {
         DatastoreNotReplicated dsNotReplicatedIssue = (DatastoreNotReplicated) issue;
         return dsNotReplicatedIssue.getDsName();
      }
      return "";
   }

   /**
    * Returns null unless both free space and capacity were retrieved. Used space is capacity minus
    * free space. For example, capacity 1000 and free space 250 give used space 750 and a
    * percentage of 75.0, which rounds to 75. A zero capacity gives 0 percent instead of dividing
    * by zero.
    */
   private static DatastoreCapacityData getDatastoreCapacity(PcResult pcResult,
            ManagedObjectReference datastore) {
      Long freeSpace = pcResult.tryGetProperty(datastore, DATASTORE.SUMMARY_.FREE_SPACE);
      Long capacity = pcResult.tryGetProperty(datastore, DATASTORE.SUMMARY_.CAPACITY);
      if (freeSpace != null && capacity != null) {
         Long usedSpace = capacity - freeSpace;

         double usedSpacePercent = capacity == 0
                  ? 0
                  : (usedSpace * 100.0) / capacity;

         // Both labels use the same formatting arguments, so the capacity and used-space labels
         // are shown in the same style.
         String capacityLabel = UnitFormatUtil.formatStorage(
                  capacity,
                  2,
                  1L,
                  -1L,
                  true);
         String usedSpaceLabel = UnitFormatUtil.formatStorage(
                  usedSpace,
                  2,
                  1L,
                  -1L,
                  true);

         DatastoreCapacityData capacityData = new DatastoreCapacityData();
         capacityData.setTotalCapacityLabel(capacityLabel);
         capacityData.setUsedSpaceLabel(usedSpaceLabel);
         capacityData.setUsedSpacePercent(Math.toIntExact(Math.round(usedSpacePercent)));
         return capacityData;
      }
      return null;
   }
}
