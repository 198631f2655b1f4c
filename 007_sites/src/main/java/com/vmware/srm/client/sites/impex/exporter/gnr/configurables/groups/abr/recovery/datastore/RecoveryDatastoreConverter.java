/*
 * Converts storage-provider datastore recovery specs into export configurables.
 * convertRecoveryDatastores sends each spec, by runtime type, to a VMFS or an NFS converter. Both
 * of those first call setRecoveryDsBaseProperties to copy the shared protected-side fields, then
 * add their own device and extent ids. Managed object references become strings through the
 * IdBuilder that ImpexExportSrmContext supplies when conversion runs. A null or empty source array
 * leaves the matching setter uncalled instead of setting an empty list.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.datastore;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.IeStringIds;
import com.vmware.vim.binding.dr.storage.ProtectedDatastoreInfo;
import com.vmware.vim.binding.dr.storage.ResourcePoolInfo;
import com.vmware.vim.binding.dr.storage.TagCategoryInfo;
import com.vmware.vim.binding.dr.storage.TagInfo;
import com.vmware.vim.binding.dr.storageProvider.DatastoreRecoverySpec;
import com.vmware.vim.binding.dr.storageProvider.NfsRecoverySpec;
import com.vmware.vim.binding.dr.storageProvider.StringIds;
import com.vmware.vim.binding.dr.storageProvider.VmfsRecoverySpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.ArrayUtils;

public class RecoveryDatastoreConverter implements ConfigurableConverter {

   /**
    * Maps each spec to zero or one result through flatMap. VMFS and NFS specs yield one converted
    * datastore, while null entries (instanceof is false for null) and any other subtype yield
    * nothing. The result can therefore be shorter than the input: [vmfs, null, nfs] gives a
    * two-element list in the same order.
    */
   public static List<IeRecoveryDatastore> convertRecoveryDatastores(
         DatastoreRecoverySpec[] recoveryDatastores) {
      // A null or zero-length array returns an unmodifiable empty list rather than a collected
      // one.
      if (ArrayUtils.isEmpty(recoveryDatastores)) {
         return Collections.emptyList();
      }
      return Arrays.stream(recoveryDatastores).flatMap(recoveryDatastore -> {
         if (recoveryDatastore instanceof VmfsRecoverySpec) {
            return Stream.of(convertVmfsRecoveryDatastore((VmfsRecoverySpec) recoveryDatastore));
         } else if (recoveryDatastore instanceof NfsRecoverySpec) {
            return Stream.of(convertNfsRecoveryDatastore((NfsRecoverySpec) recoveryDatastore));
         }
         return Stream.empty();
      }).collect(Collectors.toList());
   }

   /**
    * Builds the VMFS variant in this order: base properties, the optional device group, the
    * extents as device/partition pairs, then the per-device protected/recovery id pairs.
    */
   private static IeRecoveryVmfsDatastore convertVmfsRecoveryDatastore(VmfsRecoverySpec datastore) {
      IeRecoveryVmfsDatastore ieDatastore = new IeRecoveryVmfsDatastore();
      setRecoveryDsBaseProperties(datastore, ieDatastore);

      StringIds deviceGroupId = datastore.getDeviceGroupIds();
      if (deviceGroupId != null) {
         ieDatastore.setDeviceGroupId(
               new IeStringIds(deviceGroupId.getProtectedId(), deviceGroupId.getRecoveryId()));
      }

      VmfsRecoverySpec.VmfsExtent[] extents = datastore.getExtent();
      if (ArrayUtils.isNotEmpty(extents)) {
         ieDatastore.setExtents(Arrays.stream(extents)
               .map(extent -> new IeRecoveryExtent(extent.getDevice(), extent.getPartition()))
               .collect(Collectors.toList()));
      }

      StringIds[] deviceIds = datastore.getDevicesIds();
      if (ArrayUtils.isNotEmpty(deviceIds)) {
         // Null entries in the device id array are dropped before mapping, so this list may be
         // shorter than the array.
         ieDatastore.setDeviceIds(Arrays.stream(deviceIds).filter(Objects::nonNull)
               .map(deviceId -> new IeStringIds(deviceId.protectedId, deviceId.recoveryId))
               .collect(Collectors.toList()));
      }

      return ieDatastore;
   }

   /**
    * Builds the NFS variant, which carries a single device id pair instead of extents and a device
    * list. The protected mount server goes through the constructor rather than a setter.
    */
   private static IeRecoveryNfsDatastore convertNfsRecoveryDatastore(NfsRecoverySpec datastore) {
      IeRecoveryNfsDatastore ieDatastore =
            new IeRecoveryNfsDatastore(datastore.getProtectedMountServer());
      setRecoveryDsBaseProperties(datastore, ieDatastore);

      StringIds deviceGroupId = datastore.getDeviceGroupIds();
      if (deviceGroupId != null) {
         ieDatastore.setDeviceGroupId(
               new IeStringIds(deviceGroupId.protectedId, deviceGroupId.recoveryId));
      }

      StringIds deviceId = datastore.getDeviceIds();
      if (deviceId != null) {
         ieDatastore.setDeviceId(new IeStringIds(deviceId.protectedId, deviceId.recoveryId));
      }

      return ieDatastore;
   }

   /**
    * Copies the fields common to both datastore kinds. Mount path, name and URL are copied even
    * when null, while each list derived from an array is set only when its source array is
    * non-empty.
    */
   private static void setRecoveryDsBaseProperties(DatastoreRecoverySpec datastore,
         IeRecoveryDatastore ieDatastore) {
      // Fetched once and reused for every reference converted below: the protected datastores,
      // each info's root resource pools and the root resource pool infos.
      IdBuilder idBuilder = ImpexExportSrmContext.getIdBuilder();

      ieDatastore.setProtectedMountPath(datastore.getProtectedMountPath());
      ieDatastore.setProtectedName(datastore.getProtectedName());
      ieDatastore.setProtectedUrl(datastore.getProtectedUrl());

      ManagedObjectReference[] protectedDatastores = datastore.getProtectedDatastore();
      if (ArrayUtils.isNotEmpty(protectedDatastores)) {
         ieDatastore.setProtectedDatastores(Arrays.stream(protectedDatastores)
               .map(idBuilder::buildId).collect(Collectors.toList()));
      }

      ProtectedDatastoreInfo[] protectedDsInfos = datastore.getProtectedDsInfos();
      if (ArrayUtils.isNotEmpty(protectedDsInfos)) {
         // Each protected datastore info becomes one IeRecoveryProtectedDsInfo, whose root
         // resource pools, storage profiles and tag categories are filled only when present.
         List<IeRecoveryProtectedDsInfo> ieProtectedDsInfos =
               Arrays.stream(protectedDsInfos).map(protectedDsInfo -> {
                  IeRecoveryProtectedDsInfo ieInfo = new IeRecoveryProtectedDsInfo();

                  ManagedObjectReference[] rootResourcePools =
                        protectedDsInfo.getRootResourcePools();
                  if (ArrayUtils.isNotEmpty(rootResourcePools)) {
                     ieInfo.setRootResourcePools(Arrays.stream(rootResourcePools)
                           .map(idBuilder::buildId).collect(Collectors.toList()));
                  }

                  String[] storageProfiles = protectedDsInfo.getStorageProfiles();
                  if (ArrayUtils.isNotEmpty(storageProfiles)) {
                     ieInfo.setStorageProfiles(
                           Arrays.stream(storageProfiles).collect(Collectors.toList()));
                  }

                  TagCategoryInfo[] categoryTags = protectedDsInfo.getTags();
                  if (ArrayUtils.isNotEmpty(categoryTags)) {
                     // Flattens tag categories to names: each keeps its own name plus its tags'
                     // names, so a category holding tags A and B becomes that category name with
                     // the list [A, B].
                     List<IeTagCategoryInfo> ieTagCategoryInfos =
                           Arrays.stream(categoryTags).map(categoryTag -> {
                              IeTagCategoryInfo ieCategoryInfo = new IeTagCategoryInfo();
                              ieCategoryInfo.setCategoryName(categoryTag.getName());

                              TagInfo[] tags = categoryTag.getTags();
                              if (ArrayUtils.isNotEmpty(tags)) {
                                 ieCategoryInfo.setTagNames(Arrays.stream(tags)
                                       .map(TagInfo::getName).collect(Collectors.toList()));
                              }

                              return ieCategoryInfo;
                           }).collect(Collectors.toList());
                     ieInfo.setTagCategoryInfos(ieTagCategoryInfos);
                  }

                  return ieInfo;
               }).collect(Collectors.toList());
         ieDatastore.setProtectedDsInfos(ieProtectedDsInfos);
      }

      ResourcePoolInfo[] rootResourcePoolInfos = datastore.getRootResourcePoolInfos();
      if (ArrayUtils.isNotEmpty(rootResourcePoolInfos)) {
         // Pairs the id built from each info's resource pool reference with that info's name.
         List<IeRecoveryRootResourcePoolInfo> ieRecoveryRootResourcePoolInfos =
               Arrays.stream(rootResourcePoolInfos)
                     .map(resourcePoolInfo -> new IeRecoveryRootResourcePoolInfo(
                           idBuilder.buildId(resourcePoolInfo.getResourcePool()),
                           resourcePoolInfo.getName()))
                     .collect(Collectors.toList());
         ieDatastore.setRootResourcePoolInfos(ieRecoveryRootResourcePoolInfos);
      }
   }
}
