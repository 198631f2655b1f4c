/*
 * Builds the per-VM protection properties of an exported VM protection group from properties
 * already fetched into a PcResult. setFromVmodl first turns each protected VM into an entry marked
 * as protected, carrying its placeholder placement ids, recovery settings and VM id, and records
 * each such id in a set. It then takes the replication provider details, local or peer depending
 * on the group's protected-site flag, and appends an entry for each VM listed there whose id is
 * not in the set. Both paths build ids with the IdBuilder from ImpexExportSrmContext, and the
 * finished list replaces the group's protection properties.
 */
package com.vmware.srm.client.impex.configurables.groups;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.RecoveryLocationSettingsConverter;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.storageProvider.GroupProtectionDetails;
import com.vmware.vim.binding.dr.vvolProvider.GroupDetails;
import com.vmware.vim.binding.dr.vvolProvider.VmInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SrmConfigPgPropertiesConverter implements ConfigurableConverter {

   private static final Logger LOGGER = LoggerFactory.getLogger(SrmConfigPgPropertiesConverter.class);

   public static void setFromVmodl(final IeSrmConfigVmProtectionGroup ieProtectionGroup,
                                   final ManagedObjectReference vmProtectionGroup,
                                   final PcResult pcResult) {
      ManagedObjectReference[] protectedVms = (ManagedObjectReference[]) pcResult.getProperty(vmProtectionGroup, "protectedVm");
      // Filled as a side effect of the map step with each protected VM's id; the collect call
      // finishes before addNonProtectedVms reads it.
      Set<String> protectedVmIds = new HashSet<>();
      // The empty branch uses a mutable ArrayList because unprotected VMs are appended to this
      // list below.
      List<IeVmProtectionGroupProperties> pgProperties = ArrayUtils.isEmpty(protectedVms) ?
              new ArrayList<>() :
              Arrays.stream(protectedVms)
                      .map(protectedVm -> buildVmProtectionInfo(protectedVm, protectedVmIds, pcResult))
                      .collect(Collectors.toList());
      // For a group whose protected site is not local, the provider details come from the peer
      // property instead.
      ProtectionGroup.ReplicationProviderGroupDetails groupDetails = ieProtectionGroup.isProtectedSiteLocal()
              // Local PG
              ? (ProtectionGroup.ReplicationProviderGroupDetails) pcResult.getProperty(vmProtectionGroup, "providerDetails")
              // Peer PG
              : (ProtectionGroup.ReplicationProviderGroupDetails) pcResult.getProperty(vmProtectionGroup, VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS);

      pgProperties.addAll(addNonProtectedVms(groupDetails, protectedVmIds));
      ieProtectionGroup.setProtectionProperties(pgProperties);
   }

   /**
    * Returns an entry even when placeholder creation failed, just without folder, host and
    * resource group; placeholderVmInfo must be non-null, since its fields are read directly.
    */
   private static IeVmProtectionGroupProperties buildVmProtectionInfo(final ManagedObjectReference protectedVm,
                                                                      final Set<String> protectedVms,
                                                                      final PcResult pcResult) {
      ProtectedVm.PlaceholderVmInfo info = (ProtectedVm.PlaceholderVmInfo) pcResult.getProperty(protectedVm, "placeholderVmInfo");
      IdBuilder idBuilder = ImpexExportSrmContext.getIdBuilder();
      IeVmProtectionGroupProperties pgProperties = new IeVmProtectionGroupProperties();
      pgProperties.setVmProtected(true);

      if (Objects.nonNull(info.placeholderCreationFault)) {
         LOGGER.warn("Skipping protection info for VM: '{}', cause: '{}'.", protectedVm, info.placeholderCreationFault.getLocalizedMessage());
      } else {
         if (Objects.nonNull(info.folder)) {
            pgProperties.setFolder(idBuilder.buildId(info.folder));
         }
         if (Objects.nonNull(info.host)) {
            pgProperties.setHost(idBuilder.buildId(info.host));
         }
         if (Objects.nonNull(info.resourcePool)) {
            pgProperties.setResourceGroup(idBuilder.buildId(info.resourcePool));
         }
      }

      // Recovery settings and the VM id are set whatever the placeholder outcome.
      ProtectedVm.RecoveryLocationSettings recoverySettings = (ProtectedVm.RecoveryLocationSettings) pcResult.getProperty(protectedVm, "recoveryLocationSettings");
      pgProperties.setRecoverySettings(RecoveryLocationSettingsConverter.fromVmodl(recoverySettings));
      ManagedObjectReference vmMoRef = (ManagedObjectReference) pcResult.getProperty(protectedVm, PROTECTED_VM.VM_INFO_.VM);
      String id = idBuilder.buildId(vmMoRef);
      pgProperties.setId(id);
      // Recording the id here is what keeps this VM from being added again as unprotected.
      protectedVms.add(id);
      return pgProperties;
   }

   /**
    * Picks the VM list by the runtime type of the details: the vm array of GroupProtectionDetails,
    * or the keys of the unprotected VmInfo entries of GroupDetails; any other type, and null,
    * yields an empty list.
    */
   private static List<IeVmProtectionGroupProperties> addNonProtectedVms(
           final ProtectionGroup.ReplicationProviderGroupDetails groupDetails,
           final Set<String> protectedVms) {
      if (groupDetails instanceof GroupProtectionDetails) {
         ManagedObjectReference[] unprotectedVms = ((GroupProtectionDetails) groupDetails).vm;

         return buildNonProtectedVms(protectedVms, unprotectedVms);
      }
      if (groupDetails instanceof GroupDetails) {
         VmInfo[] unprotectedVms = ((GroupDetails) groupDetails).getUnprotectedVms();
         if (ArrayUtils.isEmpty(unprotectedVms)) {
            return Collections.emptyList();
         }
         return buildNonProtectedVms(protectedVms, Arrays.stream(unprotectedVms).map(VmInfo::getKey).toArray(ManagedObjectReference[]::new));
      }
      return Collections.emptyList();
   }

   /**
    * Each key becomes an id, ids already in protectedVms are dropped, and the rest become entries
    * through the id constructor. For example, protected ids {A, B} and keys with ids [B, C, C]
    * give two entries for C, because duplicates among the keys are not removed.
    */
   private static List<IeVmProtectionGroupProperties> buildNonProtectedVms(final Set<String> protectedVms,
                                                                           final ManagedObjectReference[] unprotectedVmKeys) {
      if (unprotectedVmKeys == null) {
         return Collections.emptyList();
      }
      IdBuilder idBuilder = ImpexExportSrmContext.getIdBuilder();

      return Arrays.stream(unprotectedVmKeys)
              .map(idBuilder::buildId)
              .filter(id -> !protectedVms.contains(id))
              .map(IeVmProtectionGroupProperties::new)
              .collect(Collectors.toList());
   }
}
