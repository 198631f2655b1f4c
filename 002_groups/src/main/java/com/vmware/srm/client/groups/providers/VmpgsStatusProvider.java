/*
 * Fetches, in one property-collector request, the group and protected-VM properties for a list of
 * VM protection groups, then turns each group's properties into a status. The request traverses
 * from each group into its protectedVm references, so the VM-level properties read later by the
 * per-group providers are in the same PcResult. When the promise resolves, each group's provider
 * details select the status provider subclass, and groups without details are reported as
 * ConfiguringProtection. PcResult.PcResultException failures are collected per group into an error
 * list instead of stopping the whole batch.
 */
package com.vmware.srm.client.groups.providers;

import com.vmware.dr.client.shared.data.groups.GroupStatus;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.dr.hbrProvider.GroupDetails;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.storageProvider.GroupProtectionDetails;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides the statuses for all VM Protection Groups.
 *
 * A VM group status is computed based on protection group state, peer state
 * and several task lists / task counts.
 *
 * Each provider defines additional attributes that also are taken into account.
 */
public class VmpgsStatusProvider {

   /**
    * Each name here is a group property read by getVmGroupStatus or by getVmGroupsStatus; local
    * and peer pairs let either site's details and counts be chosen later.
    */
   private static final String[] GROUP_PROPERTIES = {
         "providerDetails",
         VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS,
         "state",
         VM_PROTECTION_GROUP.PEER_.STATE,
         "protectedVm",
         "protectVmsTaskList.length",
         "unprotectVmsTaskList.length",
         "repairVmsTaskList.length",
         VM_PROTECTION_GROUP.PEER_.PROTECT_VMS_TASK_COUNT,
         VM_PROTECTION_GROUP.PEER_.UNPROTECT_VMS_TASK_COUNT,
         VM_PROTECTION_GROUP.PEER_.REPAIR_VMS_TASK_COUNT,
   };

   /**
    * Read for each protected VM: the first three feed calculateProtectedVmStatus, and VM_INFO_.VM
    * gives the source VM that VvolGroupStatusProvider matches against unprotected VMs.
    */
   private static final String[] PROTECTED_VM_PROPERTIES = {
         PROTECTED_VM.PLACEHOLDER_VM_INFO_.REPAIR_NEEDED,
         PROTECTED_VM.VM_INFO_.PRODUCTION_VM_INVALID,
         PROTECTED_VM.RECOVERY_LOCATION_DETAILS_.UNRESOLVED_DEVICE_KEY_LENGTH_PC,
         PROTECTED_VM.VM_INFO_.VM
   };

   /**
    * Retrieves the statuses of the given VM Protection Groups,
    * using the provided view.
    *
    * @param vmGroups the VM Protection Groups to retrieve statuses for
    * @param view the view used to retrieve the statuses
    * @return A promise for the retrieved statuses and the errors collected per group
    */
   public static Promise<GroupStatusProvider.GroupToStatusWithErrors> getVmGroupsStatus(List<ManagedObjectReference> vmGroups, ServersView view) {
      // Empty input resolves at once with two empty lists and makes no server call.
      if (vmGroups.isEmpty()) {
         return Promises.<GroupStatusProvider.GroupToStatusWithErrors>resolve(
               new GroupStatusProvider.GroupToStatusWithErrors(Collections.<GroupStatusProvider.GroupToStatus>emptyList(), Collections.<Exception>emptyList()));
      }

      List<PropertyCollector.ObjectSpec> objSpecs = new ArrayList<PropertyCollector.ObjectSpec>(vmGroups.size());
      // One ObjectSpec per group, traversing into protectedVm so the VM objects are part of the
      // same result.
      for (ManagedObjectReference groupRef : vmGroups) {
         ObjectSpecBuilder osBuilder = new ObjectSpecBuilder(groupRef);
         osBuilder.traverseTo("protectedVm");
         objSpecs.add(osBuilder.build());
      }

      // The type names decide which property list applies to group objects and which to
      // protected-VM objects.
      PropertyCollector.PropertySpec[] propertySpecs = {
         PCUtil.createPropertySpec("DrReplicationVmProtectionGroup", GROUP_PROPERTIES),
         PCUtil.createPropertySpec("DrReplicationProtectedVm", PROTECTED_VM_PROPERTIES),
      };

      PropertyCollector.FilterSpec filterSpec = PCUtil.createFilterSpec(objSpecs, propertySpecs);
      Promise<PcResult> vmpgResultPromise = PCUtil.retrieveProperties(
            view, new PropertyCollector.FilterSpec[] {filterSpec});

      // Runs once retrieval completes; output order follows vmGroups, minus any group whose lookup
      // threw.
      return vmpgResultPromise.thenApply(vmpgResult -> {
         List<GroupStatusProvider.GroupToStatus> groups = new ArrayList<>(vmGroups.size());
         List<Exception> errors = new ArrayList<>();

         for (ManagedObjectReference moRef : vmGroups) {
            try {
               ProtectionGroup.State state = (ProtectionGroup.State) vmpgResult.getProperty(moRef, "state");
               ProtectionGroup.ReplicationProviderGroupDetails providerDetails;
               // Same state check as in VmGroupStatusProvider: when true the local details are
               // used, otherwise the peer's.
               if (ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)) {
                  providerDetails = (ProtectionGroup.ReplicationProviderGroupDetails) vmpgResult.getProperty(
                        moRef, "providerDetails");
               } else {
                  providerDetails = (ProtectionGroup.ReplicationProviderGroupDetails) vmpgResult.getProperty(
                        moRef, VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS);
               }

               // A group with no details yet is reported as ConfiguringProtection without creating
               // any provider.
               if (providerDetails == null) {
                  groups.add(new GroupStatusProvider.GroupToStatus(moRef, GroupStatus.ConfiguringProtection));
                  continue;
               }

               final VmGroupStatusProvider vmGroupStatusProvider;
               // The concrete type of the details selects the provider class.
               if (providerDetails instanceof GroupProtectionDetails) {
                  vmGroupStatusProvider =
                        new AbrGroupStatusProvider(moRef, vmpgResult, (GroupProtectionDetails) providerDetails);
               } else if (providerDetails instanceof GroupDetails) {
                  vmGroupStatusProvider =
                        new HbrGroupStatusProvider(moRef, vmpgResult, (GroupDetails) providerDetails);
               } else if (providerDetails instanceof com.vmware.vim.binding.dr.vvolProvider.GroupDetails) {
                  // The vVol provider also gets the other site's details: the peer's when the
                  // local ones were chosen and the local ones otherwise, so this value may be
                  // null.
                  com.vmware.vim.binding.dr.vvolProvider.GroupDetails peerProviderDetails =
                        ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)
                        ? (com.vmware.vim.binding.dr.vvolProvider.GroupDetails) vmpgResult.getProperty(
                              moRef, VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS)
                        : (com.vmware.vim.binding.dr.vvolProvider.GroupDetails) vmpgResult.getProperty(
                              moRef, "providerDetails");
                  vmGroupStatusProvider = new VvolGroupStatusProvider(moRef, vmpgResult,
                        (com.vmware.vim.binding.dr.vvolProvider.GroupDetails) providerDetails, peerProviderDetails);
               } else {
                  // This exception is not a PcResultException, so the handler below does not catch
                  // it and it leaves the loop.
                  throw new UnsupportedOperationException("Unexpected provider details: " + providerDetails);
               }
               groups.add(vmGroupStatusProvider.getVmGroupStatus());
            } catch (PcResult.PcResultException ex) {
               // A failing group adds its exception and is left out of the status list; the
               // remaining groups are still processed.
               errors.add(ex);
            }
         }

         return new GroupStatusProvider.GroupToStatusWithErrors(groups, errors);
      });
   }

}
