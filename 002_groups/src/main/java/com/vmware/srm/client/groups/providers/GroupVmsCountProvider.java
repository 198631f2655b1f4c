/*
 * Computes per-group VM counts (total, protected, not configured) plus replication error and
 * warning counts for protection groups from one property collector query. Callers build the query
 * with getPropertySpecs and getObjectSpecs, run it, then pass the PcResult to getGroupVmsData. For
 * each group, getGroupResult reads group-level properties and takes an initial total from the
 * replication provider's details. processVmsResults then walks the group's protected VMs and moves
 * any VM with a detected issue from protected to not configured. Non-HBR groups collect VM
 * references in the shared vmRegistry set, so a VM seen both in provider details and as a
 * protected VM is counted once.
 */
package com.vmware.srm.client.groups.providers;

import com.vmware.dr.client.shared.data.groups.ReplicationType;
import com.vmware.srm.client.groups.util.ReplicationUtil;
import com.vmware.srm.client.groups.util.VmUtil;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.vim.binding.dr.hbrProvider.GroupDetails;
import com.vmware.vim.binding.dr.hbrProvider.ProtectedVmDetails;
import com.vmware.vim.binding.dr.hbrProvider.ReplicationInfo;
import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.storageProvider.GroupProtectionDetails;
import com.vmware.vim.binding.dr.storageProvider.VmProtectionDetails;
import com.vmware.vim.binding.dr.vvolProvider.VmDetails;
import com.vmware.vim.binding.dr.vvolProvider.VmInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates the total, protected and not configured VM counts of protection groups
 * from property collector results.
 */
public class GroupVmsCountProvider {

   /**
    * Mutable per-group result, filled first by getGroupResult and then adjusted by
    * processVmsResults; notConfiguredVms ends as totalVms minus protectedVmsCount.
    */
   public static final class GroupDataResult {
      public int totalVms = 0;
      public int notConfiguredVms = 0;
      public int protectedVmsCount = 0;
      /**
       * errors and warnings stay 0 unless the group details chosen in getGroupResult are HBR
       * GroupDetails.
       */
      public int errors = 0;
      public int warnings = 0;
      /**
       * True when the group state is a protected-site state; it selects which side's provider
       * details are used for VM counts and for issue checks.
       */
      public boolean isGroupLocal = false;
      public ReplicationType groupType;
      /**
       * Null when the group has no protectedVm value; protectedVmsCount is then 0 and no protected
       * VM is processed.
       */
      public ManagedObjectReference[] protectedVmRefs = null;
      /**
       * VMs counted for non-HBR groups, collected from provider details and protected VMs.
       */
      public Set<ManagedObjectReference> vmRegistry = new HashSet<>();
      public ManagedObjectReference group = null;
   }

   /**
    * The peer provider details path is fetched because remote groups are counted from the peer
    * side.
    */
   private static final String[] GROUP_PROPERTIES = new String[] {
         "state",
         "provider",
         "providerDetails",
         VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS,
         "protectedVm"
   };

   /**
    * Per protected VM properties that feed calculateIssue and the VM registry; they are returned
    * only for VMs reached through the protectedVm traversal built in getObjectSpecs.
    */
   private static final String[] PROTECTED_VM_PROPERTIES = new String[] {
         "state",
         "providerDetails",
         PROTECTED_VM.PEER_.PROVIDER_DETAILS,
         PROTECTED_VM.PLACEHOLDER_VM_INFO_.REPAIR_NEEDED,
         PROTECTED_VM.VM_INFO_.PRODUCTION_VM_INVALID,

         PROTECTED_VM.RECOVERY_LOCATION_DETAILS_.UNRESOLVED_DEVICE_KEY_LENGTH_PC,

         PROTECTED_VM.VM_INFO_.VM,
         PROTECTED_VM.PLACEHOLDER_VM_INFO_.VM
   };

   private static final Logger LOGGER = LoggerFactory.getLogger(GroupVmsCountProvider.class);

   /**
    * One property spec per object type; the protected VM spec applies to the objects reached from
    * each group through its protectedVm property.
    */
   public static List<PropertyCollector.PropertySpec> getPropertySpecs() {
      final List<PropertyCollector.PropertySpec> result = new ArrayList<>();
      result.add(PCUtil.createPropertySpec("DrReplicationVmProtectionGroup", GROUP_PROPERTIES));
      result.add(PCUtil.createPropertySpec("DrReplicationProtectedVm", PROTECTED_VM_PROPERTIES));
      return result;
   }

   public static List<PropertyCollector.ObjectSpec> getObjectSpecs(Collection<ManagedObjectReference> moRefs) {
      final List<PropertyCollector.ObjectSpec> objSpecs = new ArrayList<>();

      // Refs of any other type are skipped and produce no object spec.
      for (ManagedObjectReference moRef : moRefs) {
         if (moRef.getType().equals("DrReplicationVmProtectionGroup")) {
            ObjectSpecBuilder builder = new ObjectSpecBuilder(moRef);
            builder.traverseTo("protectedVm");
            objSpecs.add(builder.build());
         }
      }

      return objSpecs;
   }

   public static List<GroupDataResult> getGroupVmsData(
         Collection<ManagedObjectReference> moRefs, PcResult pcResult) {
      // One result per input ref, in iteration order.
      List<GroupDataResult> resultItems = new ArrayList<>(moRefs.size());
      for (ManagedObjectReference moRef : moRefs) {
         LOGGER.trace("Processing results for {}.", moRef.getValue());
         GroupDataResult data = getGroupResult(moRef, pcResult);

         // This check also keeps processVmsResults from iterating a null protectedVmRefs array.
         if (data.protectedVmsCount > 0) {
            processVmsResults(pcResult, data);
         }

         resultItems.add(data);
      }

      return resultItems;
   }

   private static GroupDataResult getGroupResult(ManagedObjectReference group, PcResult result) {
      GroupDataResult data = new GroupDataResult();
      ProtectionGroup.State state = (ProtectionGroup.State) result.getProperty(group, "state");
      LOGGER.trace("State: {}.", state);

      ProtectionGroup.ReplicationProviderGroupDetails providerDetails =
            (ProtectionGroup.ReplicationProviderGroupDetails) result
                  .getProperty(group, "providerDetails");

      ProtectionGroup.ReplicationProviderGroupDetails peerProviderDetails =
            (ProtectionGroup.ReplicationProviderGroupDetails) result
                  .getProperty(group, VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS);

      ManagedObjectReference provider =
            (ManagedObjectReference) result.getProperty(group, "provider");
      data.protectedVmRefs =
            (ManagedObjectReference[]) result.getProperty(group, "protectedVm");

      data.protectedVmsCount = data.protectedVmRefs ==
            null ? 0 : data.protectedVmRefs.length;
      data.groupType = ReplicationUtil.getReplicationType(provider);
      LOGGER.trace("Group type: {}.", data.groupType);
      data.isGroupLocal = ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state);
      LOGGER.trace("ProtectedVms: {}.", data.protectedVmsCount);

      // A local (protected-site) group takes errors and warnings from the peer's details and
      // counts VMs from its own details; a remote group does the reverse.
      if (data.isGroupLocal) {
         getErrorsAndWarnings(data, peerProviderDetails);
      } else {
         getErrorsAndWarnings(data, providerDetails);
         // For a remote group the VMs are counted from the peer's provider details.
         providerDetails = peerProviderDetails;
      }

      data.totalVms = getProviderVms(providerDetails, data.vmRegistry);
      // Initial value, e.g. 5 provider VMs and 3 protected VMs give 2; it is negative if the
      // provider reports fewer VMs than are protected, and processVmsResults recomputes it.
      data.notConfiguredVms = data.totalVms - data.protectedVmsCount;
      data.group = group;
      LOGGER.trace("VM result for {}: [Total: {}, OK: {}, NotConfigured: {}, Errors: {}, Warnings: {}]",
            data.group.getValue(), data.totalVms, data.protectedVmsCount, data.notConfiguredVms,
            data.errors, data.warnings);
      return data;
   }

   private static void processVmsResults(PcResult result, GroupDataResult data) {
      for (ManagedObjectReference pvm : data.protectedVmRefs) {
         LOGGER.trace("Processing results for {}.", pvm.getValue());
         ProtectedVm.ReplicationProviderVmDetails vmProviderDetails =
               (ProtectedVm.ReplicationProviderVmDetails) result.getProperty(pvm,
                     "providerDetails");

         ProtectedVm.ReplicationProviderVmDetails vmPeerProviderDetails =
               (ProtectedVm.ReplicationProviderVmDetails) result.getProperty(pvm,
                     PROTECTED_VM.PEER_.PROVIDER_DETAILS);

         ProtectedVm.State state = (ProtectedVm.State) result.getProperty(pvm, "state");
         LOGGER.trace("Protected VM State: {}.", state);

         boolean repairNeeded = Boolean.TRUE.equals(
               result.getProperty(pvm, PROTECTED_VM.PLACEHOLDER_VM_INFO_.REPAIR_NEEDED));
         LOGGER.trace("Repair needed: {}.", repairNeeded);

         boolean vmInvalid = Boolean.TRUE.equals(
               result.getProperty(pvm, PROTECTED_VM.VM_INFO_.PRODUCTION_VM_INVALID));
         LOGGER.trace("VM Invalid: {}.", vmInvalid);

         Integer devicesCount = (Integer) result.getProperty(pvm,
               PROTECTED_VM.RECOVERY_LOCATION_DETAILS_.UNRESOLVED_DEVICE_KEY_LENGTH_PC);

         // A null count is treated as no unresolved devices.
         boolean unresolvedDevices = devicesCount != null && devicesCount > 0;
         LOGGER.trace("Has unresolved devices: {}.", unresolvedDevices);

         ManagedObjectReference productionVm =
               (ManagedObjectReference) result.getProperty(pvm, PROTECTED_VM.VM_INFO_.VM);
         ManagedObjectReference placeholderVm =
               (ManagedObjectReference) result.getProperty(pvm, PROTECTED_VM.PLACEHOLDER_VM_INFO_.VM);

         // Local groups judge the VM by its own provider details and remote groups by the peer's,
         // matching the side chosen in getGroupResult.
         boolean hasIssue = data.isGroupLocal ?
               calculateIssue(repairNeeded, vmInvalid, unresolvedDevices, vmProviderDetails) :
               calculateIssue(
                     repairNeeded, vmInvalid, unresolvedDevices,
                     vmPeerProviderDetails);

         // Example: with 3 protected VMs and one issue, protectedVmsCount becomes 2; the
         // notConfiguredVms increment is later overwritten by the recomputation after the loop.
         if (hasIssue) {
            data.protectedVmsCount--;
            data.notConfiguredVms++;
         }

         // Only VVol and ABR protected VMs are added to this registry.
         if (data.groupType == ReplicationType.Abr) {
            registerProtectedVm(data, state, productionVm, placeholderVm);
         } else if (data.groupType == ReplicationType.Vvol) {
            data.vmRegistry.add(productionVm);
         }
      }

      // For non-HBR groups the total VMs are recalculated from the registry.
      if (data.groupType != ReplicationType.Hbr) {
         // The registry already holds the provider-detail VMs added by getProviderVms plus the
         // protected VMs added above, so duplicates collapse; e.g. 4 unprotected VVol VMs plus 2
         // protected give 6. HBR groups keep the associatedVm count.
         data.totalVms = data.vmRegistry.size();
      }
      // With e.g. a total of 6 and 2 protected VMs left after the issue adjustments,
      // notConfiguredVms becomes 4.
      data.notConfiguredVms = data.totalVms - data.protectedVmsCount;

      LOGGER.trace("Total VMs: {}.", data.totalVms);
      LOGGER.trace("Protected VMs: {}.", data.protectedVmsCount);
   }


   /**
    * Adds the production VM when the group is local and the VM is in a protected-site state, or
    * when the group is remote and the VM is not in that state; otherwise it adds the placeholder
    * VM. A null choice is only logged, so it does not raise totalVms.
    */
   private static void registerProtectedVm(
         GroupDataResult data, ProtectedVm.State state, ManagedObjectReference productionVm,
         ManagedObjectReference placeholderVm) {
      final boolean isProtectedVmInProtectedSiteState =
            ProtectionGroupUtil.isProtectedVmInProtectedSiteState(state);

      // We are in protected site group state and protected VM state
      // We also are in recovery site group state and recovery VM state
      final boolean useProductionVmId =
            (data.isGroupLocal && isProtectedVmInProtectedSiteState) ||
            (!data.isGroupLocal && !isProtectedVmInProtectedSiteState);

      final ManagedObjectReference vm = useProductionVmId ? productionVm : placeholderVm;
      if (vm == null) {
         LOGGER.warn("No PlaceholderVm exists.");
      } else {
         data.vmRegistry.add(vm);
      }
   }

   /**
    * For SAN and VVol details, adds the provider's VMs to the registry and returns the registry
    * size. For HBR details, returns the associatedVm length without touching the registry. Null or
    * other detail types return 0.
    */
   private static int getProviderVms(
         ProtectionGroup.ReplicationProviderGroupDetails providerDetails,
         Set<ManagedObjectReference> vmRegistry) {
      LOGGER.trace("getProviderVms.");
      int vmsTotal = 0;
      if (providerDetails != null) {
         if (providerDetails instanceof GroupProtectionDetails) {
            GroupProtectionDetails sanDetails = (GroupProtectionDetails) providerDetails;
            if (sanDetails.vm != null) {
               vmRegistry.addAll(Arrays.asList(sanDetails.vm));
               vmsTotal = vmRegistry.size();
            }
         } else if (providerDetails instanceof GroupDetails) {
            GroupDetails hbrDetails = (GroupDetails) providerDetails;
            vmsTotal = hbrDetails.associatedVm == null ? 0 : hbrDetails.associatedVm.length;
         } else if (providerDetails instanceof com.vmware.vim.binding.dr.vvolProvider.GroupDetails) {
            com.vmware.vim.binding.dr.vvolProvider.GroupDetails vvolDetails =
                  (com.vmware.vim.binding.dr.vvolProvider.GroupDetails) providerDetails;
            if (vvolDetails.unprotectedVms != null) {
               vmRegistry.addAll(Arrays.stream(vvolDetails.unprotectedVms).map(VmInfo::getKey)
                     .collect(Collectors.toList()));
               vmsTotal = vmRegistry.size();
            }
         }
      }
      LOGGER.trace("Provider Total Vms: {}.", vmsTotal);
      return vmsTotal;
   }

   /**
    * Called with the peer details for a local group and with the group's own details for a remote
    * group.
    */
   private static void getErrorsAndWarnings(GroupDataResult data,
         ProtectionGroup.ReplicationProviderGroupDetails recoverySiteDetails) {
      // Only HBR group details carry error and warning counts.
      if (recoverySiteDetails instanceof GroupDetails) {
         GroupDetails hbrDetails = (GroupDetails) recoverySiteDetails;
         data.errors = hbrDetails.replicationErrors;
         data.warnings = hbrDetails.replicationWarnings;
         LOGGER.trace("Errors: {}.", data.errors);
         LOGGER.trace("Warnings: {}.", data.warnings);
      }
   }

   /**
    * Placeholder repair, an invalid production VM or unresolved devices each count as an issue by
    * themselves. Only when none holds are the provider's VM details inspected, and null or
    * unrecognized details mean no issue.
    */
   private static boolean calculateIssue(
         boolean repairNeeded, boolean vmInvalid, boolean unresolvedDevices,
         ProtectedVm.ReplicationProviderVmDetails vmDetails) {
      LOGGER.trace("calculateIssue.");
      boolean hasIssue = repairNeeded || vmInvalid || unresolvedDevices;

      if (!hasIssue) {
         // The casts through Object let the instanceof tests and casts compile even when these
         // binding types are not declared subtypes of ReplicationProviderVmDetails.
         if ((Object) vmDetails instanceof VmProtectionDetails) {
            VmProtectionDetails vmProviderDetails = (VmProtectionDetails) (Object) vmDetails;
            hasIssue = vmProviderDetails.configurationIssue != null &&
                  vmProviderDetails.configurationIssue.length > 0;
         } else if ((Object) vmDetails instanceof ProtectedVmDetails) {
            ProtectedVmDetails vmProviderDetails = (ProtectedVmDetails) (Object) vmDetails;
            hasIssue = !isReplicationOk(vmProviderDetails.replicationInfo);
         } else if ((Object) vmDetails instanceof VmDetails) {
            final VmDetails vvolVmDetails = (VmDetails) (Object) vmDetails;
            hasIssue = vvolVmDetails.sourceVmInfo != null &&
                  ArrayUtils.isNotEmpty(vvolVmDetails.sourceVmInfo.errors);
         }
      }

      LOGGER.trace("Has Issue: {}.", hasIssue);
      return hasIssue;
   }

   /**
    * Null info or a non-null configuration error counts as not OK. Otherwise the status from
    * VmUtil.calculateVmStatus decides, and RPO violations other than ErrorRpoViolation, as well as
    * paused or inactive states, still count as OK.
    */
   private static boolean isReplicationOk(ReplicationInfo info) {
      if (info != null && info.configurationError == null) {
         switch (VmUtil.calculateVmStatus(info)) {
            case Unknown:
            case ErrorOccurred:
            case ErrorRpoViolation:
               return false;

            case OK:
            case Sync:
            case Moving:
            case Paused:
            case FullSync:
            case Recovered:
            case Recovering:
            case Configuring:
            case RpoViolation:
            case InitialFullSync:
            case SyncRpoViolation:
            case FullSyncRpoViolation:
            case NotActive:
            case NotActiveRpoViolation:
               return true;

            // Any status not listed above is treated as not OK.
            default:
               return false;
         }
      }
      return false;
   }
}
