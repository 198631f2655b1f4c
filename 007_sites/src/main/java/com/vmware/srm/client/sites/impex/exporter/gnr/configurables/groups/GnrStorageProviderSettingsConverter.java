/*
 * Fills the array-based replication settings of an exported VM protection group by merging
 * protection data and recovery data into one export object. Protection data covers the array pair,
 * datastore groups, replicated datastores and replicated RDMs. Recovery data covers recovery
 * datastores and recovery RDMs. convertProtectionDetails gets the local protection details and
 * reads the recovery side from the peer's provider details. convertRecoveryDetails does the
 * reverse. Each private helper returns early and leaves its field unset when its source array is
 * null or empty, and it turns managed object references into export IDs through the shared ID
 * builder.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups;

import com.vmware.srm.client.impex.configurables.groups.StorageProviderSettingsConverter;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.IeReplicatedRdm;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.datastoreGroup.IeDatastoreGroup;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.datastoreGroup.IeDgRdm;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.datastoreGroup.IeDgVm;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.replicatedDatastore.IeReplicatedDatastore;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.replicatedDatastore.IeReplicatedDatastoreExtent;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.IeStringIds;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.datastore.IeRecoveryDatastore;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.datastore.RecoveryDatastoreConverter;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.rdm.IeRecoveryRdm;
import com.vmware.vim.binding.dr.storage.ArrayInfo;
import com.vmware.vim.binding.dr.storage.ReplicatedArrayPair;
import com.vmware.vim.binding.dr.storage.ReplicatedDatastore;
import com.vmware.vim.binding.dr.storage.ReplicatedRdm;
import com.vmware.vim.binding.dr.storage.StorageDevicePartition;
import com.vmware.vim.binding.dr.storageProvider.DatastoreGroup;
import com.vmware.vim.binding.dr.storageProvider.GroupProtectionDetails;
import com.vmware.vim.binding.dr.storageProvider.GroupRecoveryDetails;
import com.vmware.vim.binding.dr.storageProvider.RdmRecoverySpec;
import com.vmware.vim.binding.dr.storageProvider.StringIds;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

public class GnrStorageProviderSettingsConverter extends StorageProviderSettingsConverter<IeGnrVmProtectionGroup> {

   public GnrStorageProviderSettingsConverter(PcResult pcResult) {
      super(pcResult);
   }


   @Override
   protected void convertProtectionDetails(ManagedObjectReference vmProtectionGroup,
                                           GroupProtectionDetails details,
                                           IeGnrVmProtectionGroup ieProtectionGroup) {
      // Here the peer holds the recovery side, so its provider details are cast to recovery
      // details; null means only the protection part is exported.
      GroupRecoveryDetails recoveryDetails = (GroupRecoveryDetails) _pcResult
            .getProperty(vmProtectionGroup, VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS);
      ManagedObjectReference apRef = details.array;
      // On this side the array pair key is the key from the local array pair's info property.
      ArrayInfo arrayInfo = (ArrayInfo) _pcResult.getProperty(apRef, "info");
      ieProtectionGroup.setArrayPairKey(arrayInfo.getKey());
      // Datastore groups are filtered against the local group reference on this path.
      convertDatastoreGroups(details, ieProtectionGroup, vmProtectionGroup);
      convertReplicatedDatastores(details, ieProtectionGroup);
      convertReplicatedRdms(details, ieProtectionGroup);
      // The protection fields are already set, so a missing peer still yields an export holding
      // the protection side only.
      if (recoveryDetails == null) {
         return;
      }
      List<IeRecoveryDatastore> ieRecoveryDatastores =
            RecoveryDatastoreConverter.convertRecoveryDatastores(recoveryDetails.getDatastore());
      ieProtectionGroup.setRecoveryDatastores(ieRecoveryDatastores);
      convertRecoveryRdms(recoveryDetails, ieProtectionGroup);
   }

   @Override
   protected void convertRecoveryDetails(ManagedObjectReference vmProtectionGroup,
                                         GroupRecoveryDetails details,
                                         IeGnrVmProtectionGroup ieProtectionGroup) {
      // Mirrors convertProtectionDetails: locally this is the recovery side, so the peer's
      // provider details hold the protection side. The peer group reference is fetched to filter
      // the peer's datastore groups.
      GroupProtectionDetails peerDetails = (GroupProtectionDetails) _pcResult
            .getProperty(vmProtectionGroup, VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS);
      ManagedObjectReference peerVmProtectionGroup =
            (ManagedObjectReference) _pcResult.getProperty(vmProtectionGroup, VM_PROTECTION_GROUP.PEER_.GROUP);
      ManagedObjectReference apRef = details.array;
      // On this side the array pair key is the peer's array id, not a local info key; with no
      // peer, the method returns before setting anything, including the recovery data.
      ReplicatedArrayPair.Peer peer = (ReplicatedArrayPair.Peer) _pcResult.getProperty(apRef, "peer");
      if (peer == null) {
         return;
      }
      ieProtectionGroup.setArrayPairKey(peer.getArrayId());
      List<IeRecoveryDatastore> ieRecoveryDatastores =
            RecoveryDatastoreConverter.convertRecoveryDatastores(details.getDatastore());
      ieProtectionGroup.setRecoveryDatastores(ieRecoveryDatastores);
      convertRecoveryRdms(details, ieProtectionGroup);
      // The recovery fields are already set, so missing peer details skip only the protection
      // part.
      if (peerDetails == null) {
         return;
      }
      // Datastore groups from the peer's details are matched against the peer group reference
      // rather than the local one.
      convertDatastoreGroups(peerDetails, ieProtectionGroup, peerVmProtectionGroup);
      convertReplicatedDatastores(peerDetails, ieProtectionGroup);
      convertReplicatedRdms(peerDetails, ieProtectionGroup);
   }

   /**
    * Keeps only the datastore groups whose protection group array contains vmProtectionGroup,
    * compared with equals through List.contains. For example, a group listing pgA and pgB is kept
    * when converting pgA, and a group with no protection groups is dropped. The filtered list is
    * set even when it ends up empty.
    */
   private void convertDatastoreGroups(GroupProtectionDetails details,
                                       IeGnrVmProtectionGroup ieProtectionGroup,
                                       ManagedObjectReference vmProtectionGroup) {
      DatastoreGroup[] datastoreGroups = details.getDatastoreGroup();
      if (ArrayUtils.isEmpty(datastoreGroups)) {
         return;
      }
      IdBuilder idBuilder = ImpexExportSrmContext.getIdBuilder();
      List<IeDatastoreGroup> ieDatastoreGroups = Arrays.stream(datastoreGroups)
            .filter(datastoreGroup -> {
               ManagedObjectReference[] datastoreGroupPgs = datastoreGroup.getProtectionGroup();
               if (ArrayUtils.isEmpty(datastoreGroupPgs)) {
                  return false;
               }
               return Arrays.asList(datastoreGroupPgs).contains(vmProtectionGroup);
            })
            .map(datastoreGroup -> {
               IeDatastoreGroup ieDg = new IeDatastoreGroup();
               // Datastores, VMs and RDMs are each optional on a group; an empty source array
               // leaves that field unset on the exported group.
               if (ArrayUtils.isNotEmpty(datastoreGroup.getDatastore())) {
                  List<String> ieDgDatastores = Arrays.stream(datastoreGroup.datastore)
                        .map(idBuilder::buildId)
                        .collect(Collectors.toList());
                  ieDg.setDatastores(ieDgDatastores);
               }
               DatastoreGroup.VmInfo[] vmInfos = datastoreGroup.getVm();
               if (ArrayUtils.isNotEmpty(vmInfos)) {
                  List<IeDgVm> ieDgVms = Arrays.stream(vmInfos)
                        .map(vmInfo -> {
                           // Each VM keeps its own datastore subset, converted to IDs only when
                           // that subset is non-empty.
                           IeDgVm dgVm = new IeDgVm(idBuilder.buildId(vmInfo.getVm()));
                           ManagedObjectReference[] vmDatastores = vmInfo.getDatastore();
                           if (ArrayUtils.isNotEmpty(vmDatastores)) {
                              dgVm.setDatastores(Arrays.stream(vmDatastores)
                                    .map(idBuilder::buildId)
                                    .collect(Collectors.toList()));
                           }
                           return dgVm;
                        })
                        .collect(Collectors.toList());
                  ieDg.setVms(ieDgVms);
               }
               DatastoreGroup.RdmKey[] rdms = datastoreGroup.getRdm();
               if (ArrayUtils.isNotEmpty(rdms)) {
                  List<IeDgRdm> ieDgRdms = Arrays.stream(rdms)
                        .map(rdm -> new IeDgRdm(idBuilder.buildId(rdm.getVm()), rdm.getDeviceKey()))
                        .collect(Collectors.toList());
                  ieDg.setRdms(ieDgRdms);
               }
               return ieDg;
            })
            .collect(Collectors.toList());
      ieProtectionGroup.setDatastoreGroups(ieDatastoreGroups);
   }

   /**
    * Each replicated datastore becomes its export ID plus its extents as device, device group and
    * partition triples; the extents are left unset when the array is empty.
    */
   private void convertReplicatedDatastores(GroupProtectionDetails details, IeGnrVmProtectionGroup ieProtectionGroup) {
      ReplicatedDatastore[] replicatedDatastores = details.getReplicatedDatastore();
      if (ArrayUtils.isEmpty(replicatedDatastores)) {
         return;
      }
      IdBuilder idBuilder = ImpexExportSrmContext.getIdBuilder();
      List<IeReplicatedDatastore> ieReplicatedDatastores = Arrays.stream(replicatedDatastores)
            .map(replicatedDatastore -> {
               IeReplicatedDatastore ieReplicatedDatastore =
                     new IeReplicatedDatastore(idBuilder.buildId(replicatedDatastore.getDatastore()));
               StorageDevicePartition[] extents = replicatedDatastore.getExtent();
               if (ArrayUtils.isNotEmpty(extents)) {
                  ieReplicatedDatastore.setExtents(Arrays.stream(extents)
                        .map(extent -> new IeReplicatedDatastoreExtent(extent.getDevice(), extent.getDeviceGroup(),
                                                                       extent.getPartition()))
                        .collect(Collectors.toList()));
               }
               return ieReplicatedDatastore;
            })
            .collect(Collectors.toList());
      ieProtectionGroup.setReplicatedDatastores(ieReplicatedDatastores);
   }

   /**
    * Copies the device, device group, device key, VM export ID and LUN UUID of each replicated
    * RDM; only the VM reference goes through the ID builder.
    */
   private void convertReplicatedRdms(GroupProtectionDetails details, IeGnrVmProtectionGroup ieProtectionGroup) {
      ReplicatedRdm[] replicatedRdms = details.getReplicatedRdm();
      if (ArrayUtils.isEmpty(replicatedRdms)) {
         return;
      }
      IdBuilder idBuilder = ImpexExportSrmContext.getIdBuilder();
      List<IeReplicatedRdm> ieReplicatedRdms = Arrays.stream(replicatedRdms)
            .map(replicatedRdm -> new IeReplicatedRdm(replicatedRdm.getDevice(), replicatedRdm.getDeviceGroup(),
                                                      replicatedRdm.getDeviceKey(), idBuilder.buildId(replicatedRdm.getVm()),
                                                      replicatedRdm.getLunUuid())
            )
            .collect(Collectors.toList());
      ieProtectionGroup.setReplicatedRdms(ieReplicatedRdms);
   }

   /**
    * Each recovery RDM carries its protected LUN UUID, its key and paired protected and recovery
    * device ids; device ids are always copied, while device group ids are copied only when
    * present.
    */
   private void convertRecoveryRdms(GroupRecoveryDetails recoveryDetails, IeGnrVmProtectionGroup ieProtectionGroup) {
      RdmRecoverySpec[] rdms = recoveryDetails.getRdm();
      if (ArrayUtils.isEmpty(rdms)) {
         return;
      }
      List<IeRecoveryRdm> ieRecoveryRdms = Arrays.stream(rdms)
            .map(rdm -> {
               StringIds deviceId = rdm.getDeviceIds();
               IeRecoveryRdm ieRdm = new IeRecoveryRdm(rdm.getProtectedLunUuid(), rdm.getKey(),
                                                        new IeStringIds(deviceId.protectedId, deviceId.recoveryId));
               StringIds deviceGroupId = rdm.getDeviceGroupIds();
               if (deviceGroupId != null) {
                  ieRdm.setDeviceGroupId(new IeStringIds(deviceGroupId.protectedId, deviceGroupId.recoveryId));
               }
               return ieRdm;
            })
            .collect(Collectors.toList());
      ieProtectionGroup.setRecoveryRdms(ieRecoveryRdms);
   }
}
