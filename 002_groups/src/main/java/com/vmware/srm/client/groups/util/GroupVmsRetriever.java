/*
 * Finds the VMs of a protection group that are not protected yet and turns them into blank
 * protection specs. The two asynchronous entry points query the property collector through an
 * SrmServersView, walking from the group to its protectedVm objects and reading the VM each one
 * refers to. Those VMs are subtracted either from the VMs named in the group's provider details or
 * from a set the caller supplies. getAssociatedVms and the extractVmMorefs overloads read the VM
 * list out of three kinds of provider details, and createUnprotectedVmsSpecs maps the remaining
 * set to specs.
 */
package com.vmware.srm.client.groups.util;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.hbrProvider.GroupDetails;
import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.dr.storageProvider.GroupProtectionDetails;
import com.vmware.vim.binding.dr.vvolProvider.VmInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves the unprotected VMs of protection groups.
 */
public class GroupVmsRetriever {

   private static final Logger LOGGER = LoggerFactory.getLogger(GroupVmsRetriever.class);

   /**
    * Get all unprotected Vms belonging to a group (vm specs have empty
    * protectionSettings and recoverSettings).
    * @param group protection group
    * @return array of unprotected vm protection specs.
    */
   public Promise<VmProtectionGroup.VmProtectionSpec[]> getUnprotectedVmSpecs (ManagedObjectReference group,
      SrmServersView view) {

      // group.getValue() runs before any query, so a null group throws NullPointerException at
      // once rather than inside the promise.
      LOGGER.trace("Getting specs for unprotected vms for group {}.", group.getValue());

      // Runs in two asynchronous steps: the private getUnprotectedVms resolves the unprotected
      // set, then each VM in that set becomes one empty spec.
      return getUnprotectedVms(group, view).thenApply(this::createUnprotectedVmsSpecs);
   }

   /**
    * Get the unprotected Vms among the given replicated Vms, i.e. those not protected in the
    * group (vm specs have empty protectionSettings and recoverSettings).
    * @param group protection group
    * @param replicatedVms vms from same replicated datastore group.
    * @return array of vm protection specs.
    */
   public Promise<VmProtectionGroup.VmProtectionSpec[]> getUnprotectedVmSpecs (ManagedObjectReference group,
      Set<ManagedObjectReference> replicatedVms, SrmServersView view) {

      LOGGER.trace("Getting specs for unprotected replicated vms for group {}.", group.getValue());

      // Only the VM of each protected VM is requested here, and no providerDetails are read,
      // because the candidate VMs come from the caller's replicatedVms set.
      ObjectSpecBuilder builder = new ObjectSpecBuilder(group, false);
      builder.traverseTo("protectedVm");
      PropertyCollector.FilterSpec spec =
         PCUtil.createFilterSpec(builder.build(),
            new PropertyCollector.PropertySpec[]{PCUtil
               .createPropertySpec("DrReplicationProtectedVm",
                  new String[]{PROTECTED_VM.VM_INFO_.VM})});

      // Get the unprotected Vms that are part of the same replicated datastore group.
      return PCUtil.retrieveProperties(view, new PropertyCollector.FilterSpec[]{spec}).thenApply(pcResult -> {
         Set<ManagedObjectReference> protectedVms = new HashSet<>(getProtectedVms(pcResult, group));

         // When nothing is protected, every replicated VM counts as unprotected, so the caller's
         // set is returned as it is.
         if (CollectionUtils.isEmpty(protectedVms)) {
            return replicatedVms;
         }

         // Remove the protected Vms from the Vms from the same group
         // The remaining are unprotected
         replicatedVms.removeAll(protectedVms);
         // removeAll above changes the caller's replicatedVms in place, and that same object is
         // returned. For example, replicated {A, B, C} with protected {B} leaves {A, C} in the
         // caller's own set once the promise runs.
         return replicatedVms;
      }).thenApply(this::createUnprotectedVmsSpecs);
   }

   /**
    * Get the unprotected VMs of the protection group given by details.
    */
   public Set<ManagedObjectReference> getUnprotectedVms(
         ProtectionGroup.ReplicationProviderGroupDetails providerDetails,
         Set<ManagedObjectReference> protectedVms) {
      // No provider details means no known VMs, so the result is an empty set instead of the
      // IllegalArgumentException that getAssociatedVms raises for null.
      if (providerDetails == null) {
         return Collections.emptySet();
      }
      Set<ManagedObjectReference> allVms = getAssociatedVms(providerDetails);
      if (CollectionUtils.isEmpty(protectedVms)) {
         return allVms;
      }
      // Subtracting the protected VMs leaves the unprotected ones: associated {A, B, C} and
      // protected {B} give {A, C}.
      allVms.removeAll(protectedVms);
      return allVms;
   }

   /**
    * Get the VMs associated with a protection group
    * These include all protected and unprotected VMs of the group
    */
   public Set<ManagedObjectReference> getAssociatedVms(ProtectionGroup.ReplicationProviderGroupDetails details) {
      Set<ManagedObjectReference> vms;
      Validate.notNull(details);
      // Each supported details subtype keeps its VMs in a different field, so the runtime type
      // picks the matching extractVmMorefs overload. For the vvolProvider kind, only its
      // unprotectedVms array is read. Any other subtype throws IllegalArgumentException.
      if (details instanceof GroupProtectionDetails) {
         vms = extractVmMorefs((GroupProtectionDetails) details);
      } else if (details instanceof GroupDetails) {
         vms = extractVmMorefs((GroupDetails) details);
      } else if (details instanceof com.vmware.vim.binding.dr.vvolProvider.GroupDetails) {
         vms = extractVmMorefs((com.vmware.vim.binding.dr.vvolProvider.GroupDetails) details);
      } else {
         throw new IllegalArgumentException(
               "Unknown subtype of ReplicationProviderGroupDetails: " + details.getClass()
                     .getName());
      }
      return vms;
   }

   /**
    * Get all Vms belonging to a protection group that are not protected.
    * @return Set of unprotected VMs.
    */
   private Promise<Set<ManagedObjectReference>> getUnprotectedVms (
      ManagedObjectReference group, SrmServersView view) {
      LOGGER.trace("getUnprotectedVms for {}.", group.getValue());
      ObjectSpecBuilder builder = new ObjectSpecBuilder(group);
      builder.traverseTo("protectedVm");
      PropertyCollector.FilterSpec spec =
         PCUtil.createFilterSpec(builder.build(), new PropertyCollector.PropertySpec[]{PCUtil
                  .createPropertySpec("DrReplicationProtectedVm", new String[]{PROTECTED_VM.VM_INFO_.VM}),
            PCUtil.createPropertySpec("DrReplicationVmProtectionGroup", new String[]{"providerDetails"})});

      // One query returns both the group's providerDetails and the VM of each protected VM under
      // it. A null providerDetails yields an empty set in the call below.
      return PCUtil.retrieveProperties(view, new PropertyCollector.FilterSpec[]{spec}).thenApply(pcResult -> {
         ProtectionGroup.ReplicationProviderGroupDetails providerDetails =
               (ProtectionGroup.ReplicationProviderGroupDetails) pcResult
               .getProperty(group, "providerDetails");
         List<ManagedObjectReference> protectedVms = getProtectedVms(pcResult, group);
         return getUnprotectedVms(providerDetails, new HashSet<>(protectedVms));
      });
   }

   /**
    * Builds a spec that names only the VM. The protection settings, recovery spec, recovery
    * location settings and placeholder location are all created as new objects, and apart from the
    * two change versions no other fields are set.
    */
   private VmProtectionGroup.VmProtectionSpec createEmptyProtectionSpec(ManagedObjectReference vmRef) {
      VmProtectionGroup.VmProtectionSpec spec = new VmProtectionGroup.VmProtectionSpec();
      spec.vm = vmRef;
      spec.protectionSettings = new ProtectedVm.ProtectionSettings();
      spec.recoverySpec = new VmProtectionGroup.VmRecoverySpec();
      spec.recoverySpec.recoveryLocationSettings = new ProtectedVm.RecoveryLocationSettings();
      spec.recoverySpec.recoveryLocationSettings.changeVersion = "";
      spec.recoverySpec.placeholderVmLocation = new VmProtectionGroup.PlaceholderVmLocation();

      spec.protectionSettings.changeVersion = "";

      return spec;

   }

   private List<ManagedObjectReference> getProtectedVms(PcResult pcResult, ManagedObjectReference group) {
      // The query result can hold the group alongside its protected VM objects. Copying into a new
      // set lets the group be dropped without touching pcResult, leaving only protected VM
      // references to read.
      Collection<ManagedObjectReference> pvmRefs = new HashSet<>(pcResult.getMoRefs());
      pvmRefs.remove(group);
      List<ManagedObjectReference> protectedVms = new LinkedList<>();

      for (ManagedObjectReference moRef : pvmRefs) {
         try {
            ManagedObjectReference vmRef = (ManagedObjectReference) pcResult.getProperty(moRef,
                  PROTECTED_VM.VM_INFO_.VM);
            protectedVms.add(vmRef);
         } catch (PcResult.PcResultException error) {
            LOGGER.error("Failed to get VmInfo.Vm.", error.getCause());
         }
      }
      return protectedVms;
   }

   private Set<ManagedObjectReference> extractVmMorefs(GroupDetails details) {
      // ArrayUtils.isEmpty is true for both a null and a zero-length array. Otherwise each entry's
      // key becomes one reference, and repeated keys collapse into one set element.
      if (ArrayUtils.isEmpty(details.associatedVm)) {
         return Collections.emptySet();
      }

      return Arrays.stream(details.associatedVm).map(vmInfo -> vmInfo.key)
            .collect(Collectors.toSet());
   }

   private Set<ManagedObjectReference> extractVmMorefs(GroupProtectionDetails details) {
      if (details == null || ArrayUtils.isEmpty(details.vm)) {
         return Collections.emptySet();
      }

      return new HashSet<>(Arrays.asList(details.vm));
   }

   private Set<ManagedObjectReference> extractVmMorefs(
      com.vmware.vim.binding.dr.vvolProvider.GroupDetails details) {
      // Follows the same empty rule as the other overloads, taking the key of each entry in
      // unprotectedVms.
      return ArrayUtils.isEmpty(details.unprotectedVms) ? Collections.emptySet()
         : Arrays.stream(details.unprotectedVms).map(VmInfo::getKey).collect(Collectors.toSet());
   }

   private VmProtectionGroup.VmProtectionSpec[] createUnprotectedVmsSpecs(Set<ManagedObjectReference> unprotectedVms) {
      LOGGER.trace("Construct specs for {} the unprotected vms.", unprotectedVms.size());

      // The specs come out in the set's iteration order, so callers should not rely on any
      // particular VM order.
      return unprotectedVms.stream().map(this::createEmptyProtectionSpec)
            .toArray(VmProtectionGroup.VmProtectionSpec[]::new);
   }
}
