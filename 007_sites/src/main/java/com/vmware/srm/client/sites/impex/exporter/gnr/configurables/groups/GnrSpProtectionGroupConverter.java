/*
 * Converts a storage profile protection group into its export form, then adds per-VM protection
 * info and consistency group info after the inherited conversion. Both extras are read from the
 * local group's properties when the protected site is local and from the peer's properties when it
 * is not. These are the same four paths that GnrGroupPropsProvider adds for storage profile
 * groups. Each extra is left unset when its source data is empty.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups;

import com.vmware.srm.client.impex.configurables.groups.SpProtectionGroupConverter;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.datastore.RecoveryDatastoreConverter;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.sppg.IeSpConsistencyGroupInfo;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.sppg.IeSpProtectionInfo;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.sppg.IeSpVmInfo;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup;
import com.vmware.vim.binding.dr.spAbrProvider.CgDetails;
import com.vmware.vim.binding.dr.storage.ArrayInfo;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.STORAGE_PROFILE_PROTECTION_GROUP;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

public class GnrSpProtectionGroupConverter extends SpProtectionGroupConverter<IeGnrSpProtectionGroup> {

   public GnrSpProtectionGroupConverter(PcResult pcResult, Profile[] localProfiles, Profile[] remoteProfiles) {
      super(pcResult, localProfiles, remoteProfiles);
   }

   @Override
   public IeGnrSpProtectionGroup fromVmodl(ManagedObjectReference protectionGroup) {
      // The base object must exist first, because both setters below branch on its
      // isProtectedSiteLocal value.
      IeGnrSpProtectionGroup ieProtectionGroup = super.fromVmodl(protectionGroup);
      setProtectionInfo(protectionGroup, ieProtectionGroup);
      setConsistencyGroupInfo(protectionGroup, ieProtectionGroup);
      return ieProtectionGroup;
   }

   @Override
   protected IeGnrSpProtectionGroup getIeSpProtectionGroup() {
      return new IeGnrSpProtectionGroup();
   }

   /**
    * Protection info is set only when at least one VM info exists, so an empty group has no
    * wrapper at all rather than an empty one.
    */
   private void setProtectionInfo(ManagedObjectReference protectionGroup, IeGnrSpProtectionGroup ieProtectionGroup) {
      StorageProfileProtectionGroup.VmInfo[] vmProtectionInfos = (StorageProfileProtectionGroup.VmInfo[]) _pcResult
            .getProperty(protectionGroup, ieProtectionGroup.isProtectedSiteLocal()
                  ? STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.VM_PROTECTION_INFO
                  : STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.VM_PROTECTION_INFO);
      List<IeSpVmInfo> ieVmInfos = vmInfosFromVmodl(vmProtectionInfos);
      if (!CollectionUtils.isEmpty(ieVmInfos)) {
         ieProtectionGroup.setProtectionInfo(new IeSpProtectionInfo(ieVmInfos));
      }
   }

   /**
    * Each VM info contributes only its vCenter VM reference, turned into an export ID; null or
    * empty input gives an empty list, which the caller treats as nothing to set.
    */
   private List<IeSpVmInfo> vmInfosFromVmodl(StorageProfileProtectionGroup.VmInfo[] vmProtectionInfos) {
      if (ArrayUtils.isEmpty(vmProtectionInfos)) {
         return Collections.emptyList();
      }
      IdBuilder idBuilder = ImpexExportSrmContext.getIdBuilder();
      return Arrays.stream(vmProtectionInfos)
            .map(StorageProfileProtectionGroup.VmInfo::getVcMoRef)
            .map(idBuilder::buildId)
            .map(IeSpVmInfo::new)
            .collect(Collectors.toList());
   }

   private void setConsistencyGroupInfo(ManagedObjectReference protectionGroup,
                                        IeGnrSpProtectionGroup ieProtectionGroup) {
      StorageProfileProtectionGroup.ConsistencyGroupInfo[] cgInfos =
            (StorageProfileProtectionGroup.ConsistencyGroupInfo[]) _pcResult
                  .getProperty(protectionGroup, ieProtectionGroup.isProtectedSiteLocal()
                        ? STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.CONSISTENCY_GROUP_PROTECTION_INFO
                        : STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.CONSISTENCY_GROUP_PROTECTION_INFO);
      // With no consistency groups, consistency group infos stay unset on the export object.
      if (ArrayUtils.isEmpty(cgInfos)) {
         return;
      }
      List<IeSpConsistencyGroupInfo> ieCgInfos = Arrays.stream(cgInfos)
            .map(cgInfo -> {
               IeSpConsistencyGroupInfo ieCgInfo = new IeSpConsistencyGroupInfo(cgInfo.getName());
               StorageProfileProtectionGroup.ReplicationProviderCgDetails providerDetails = cgInfo.getProviderDetails();
               // Widening to Object lets this instanceof and cast compile whatever the static
               // relation between the two types. Other kinds of provider details keep only the
               // group name.
               if ((Object) providerDetails instanceof CgDetails) {
                  CgDetails cgDetails = (CgDetails) (Object) providerDetails;
                  // The array pair is the protected one when the protected site is local and the
                  // recovery one otherwise. A null info result leaves the array pair key unset but
                  // still exports the recovery datastores.
                  ArrayInfo arrayInfo = (ArrayInfo) _pcResult.tryGetProperty(
                        ieProtectionGroup.isProtectedSiteLocal()
                              ? cgDetails.getProtectedArrayPair()
                              : cgDetails.getRecoveryArrayPair(),
                        "info");
                  if (arrayInfo != null) {
                     ieCgInfo.setArrayPairKey(arrayInfo.getKey());
                  }
                  // Recovery datastores come from the provider's datastore recovery specs, through
                  // the same converter the storage provider settings path uses.
                  ieCgInfo.setRecoveryDatastores(
                        RecoveryDatastoreConverter.convertRecoveryDatastores(cgDetails.getDatastoreRecoverySpecs()));
               }
               return ieCgInfo;
            })
            .collect(Collectors.toList());
      if (!CollectionUtils.isEmpty(ieCgInfos)) {
         ieProtectionGroup.setConsistencyGroupInfos(ieCgInfos);
      }
   }
}
