/*
 * Turns one GroupProtectionDetails into an AssignedDsGroupData. create runs three steps in a fixed
 * order. It records the replicated RDMs, then sorts configuration faults into datastore and VM
 * issues and derives not-replicated VM entries. Last, it walks the datastore groups: protection
 * issues looked up per datastore decide which VMs enter the protection map, and each group's RDMs
 * are recorded. The protection map passed in is the caller's own object and is updated in place.
 */
package com.vmware.srm.client.groups.datastores;

import com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups.DatastoreVmData;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups.DatastoreVmProtectionStatus;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups.VmToDatastoreNameData;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.server.AssignedDsGroupData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.vim.binding.dr.storage.ReplicatedRdm;
import com.vmware.vim.binding.dr.storageProvider.DatastoreGroup;
import com.vmware.vim.binding.dr.storageProvider.GroupProtectionDetails;
import com.vmware.vim.binding.dr.storageProvider.fault.CannotProtectDatastore;
import com.vmware.vim.binding.dr.storageProvider.fault.DatastoreProtectionConflict;
import com.vmware.vim.binding.dr.storageProvider.fault.DatastoreProtectionIssue;
import com.vmware.vim.binding.dr.storageProvider.fault.ProtectionIssue;
import com.vmware.vim.binding.dr.storageProvider.fault.VmHomeDatastoreNotReplicated;
import com.vmware.vim.binding.dr.storageProvider.fault.VmProtectionIssue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AssignedDatastoreGroupDataFactory {

   private GroupProtectionDetails _protectionDetails;
   /**
    * Protection-group membership keyed by VM. VMs that can be added are entered with false, and a
    * null map skips that step.
    */
   private Map<ManagedObjectReference, Boolean> _pgToProtectedMap;

   public AssignedDatastoreGroupDataFactory(GroupProtectionDetails protectionDetails,
         Map<ManagedObjectReference, Boolean> pgToProtectedMap) {
      _protectionDetails = protectionDetails;
      _pgToProtectedMap = pgToProtectedMap;
   }

   public AssignedDsGroupData create() {
      AssignedDsGroupData assignedDsGroupData = new AssignedDsGroupData();

      assignedDsGroupData.addAssignedRdms(getAssignedRdms());
      processIssues(assignedDsGroupData);
      processAssignedDatastoreGroups(assignedDsGroupData);

      return assignedDsGroupData;
   }

   /**
    * Every replicated RDM key maps to TRUE, while RDMs found in datastore groups are added later
    * with false. Keys must be unique, because Collectors.toMap throws IllegalStateException on a
    * duplicate key.
    */
   private Map<String, Boolean> getAssignedRdms() {
      if (_protectionDetails.getReplicatedRdm() == null) {
         return Collections.emptyMap();
      }

      return Arrays.stream(_protectionDetails.getReplicatedRdm())
            .collect(Collectors.toMap(ReplicatedRdm::getKey, rdm -> Boolean.TRUE));
   }

   /**
    * Datastore-level faults are filed under the datastore they name and VM-level faults under the
    * VM; faults of any other type are ignored. The not-replicated pass runs afterwards even when
    * there are no configuration issues, since it reads the VM issues filed here.
    */
   private void processIssues(AssignedDsGroupData assignedDsGroupData) {
      if (_protectionDetails.getConfigurationIssue() != null) {
         for (MethodFault fault: _protectionDetails.getConfigurationIssue()) {
            if (fault instanceof DatastoreProtectionIssue) {
               ManagedObjectReference datastore = ((DatastoreProtectionIssue) fault).getDatastore();
               assignedDsGroupData.addDatastoreIssue(datastore, fault);
            } else if (fault instanceof CannotProtectDatastore) {
               ManagedObjectReference datastore = ((CannotProtectDatastore) fault).getDatastore();
               assignedDsGroupData.addDatastoreIssue(datastore, fault);
            } else if (fault instanceof VmProtectionIssue) {
               ManagedObjectReference vm = ((VmProtectionIssue) fault).getVm();
               assignedDsGroupData.addVmIssue(vm, fault);
            }
         }
      }

      processNotReplicatedVmIssues(assignedDsGroupData);
   }

   private void processNotReplicatedVmIssues(AssignedDsGroupData assignedDsGroupData) {
      // Each VmHomeDatastoreNotReplicated fault adds one entry. Its spec carries all of that VM's
      // faults, is marked NotReplicated and takes the issue map's VM key as id, so a VM with two
      // such faults gets two entries.
      for (ManagedObjectReference vm: assignedDsGroupData.getVmsWithIssues()) {
         List<MethodFault> faults = assignedDsGroupData.getVmIssues(vm);

         for (MethodFault fault: faults) {

            if (fault instanceof VmHomeDatastoreNotReplicated) {
               ManagedObjectReference vmRef = ((VmHomeDatastoreNotReplicated) fault).getVm();
               DatastoreVmData spec = new DatastoreVmData(faults, true,
                     DatastoreVmProtectionStatus.NotReplicated);
               spec.setId(vm.getValue());

               assignedDsGroupData
                     .addVmsNotReplicated(new VmToDatastoreNameData(new MoRefData(vmRef),
                           Collections.emptyList(), spec));

            }
         }
      }
   }

   private void processAssignedDatastoreGroups(AssignedDsGroupData assignedDsGroupData) {
      if (_protectionDetails.datastoreGroup == null) {
         return;
      }

      for (DatastoreGroup group: _protectionDetails.datastoreGroup) {

         // if the vm is not in any protection group or to be added to one
         if (_pgToProtectedMap != null && group.getVm() != null) {
            for (DatastoreGroup.VmInfo vmInfo: group.getVm()) {
               // Only VMs absent from the map are considered; a VM already present keeps its
               // value.
               if (!_pgToProtectedMap.containsKey(vmInfo.vm)) {

                  // check if all datastores for the vm don't have protection conflicts
                  boolean isValidVm = true;
                  // A single DatastoreProtectionConflict on any of the VM's datastores excludes
                  // the VM; other issue types do not. For example, a VM on datastores A and B with
                  // a conflict on B is not added.
                  for (ManagedObjectReference datastore: vmInfo.getDatastore()) {
                     ProtectionIssue issue =
                           assignedDsGroupData.getGroupProtectionIssue(datastore);
                     if (issue instanceof DatastoreProtectionConflict) {
                        isValidVm = false;
                        break;
                     }
                  }

                  if (isValidVm) {
                     _pgToProtectedMap.put(vmInfo.vm, false);
                  }
               }
            }
         }

         // Each RDM key in the group is recorded with false and linked to this datastore group.
         if (group.getRdm() != null) {
            for (DatastoreGroup.RdmKey rdm: group.getRdm()) {
               assignedDsGroupData.addAssignedRdms(rdm.key, false);
               assignedDsGroupData.addRdmToDatastoreGroup(rdm.key, group);
            }
         }
      }
   }
}
