/*
 * Turns a GnrInventory into CSV text lines: a localized header followed by one line for each
 * virtual machine that some protection group covers. For each VM, generateRow finds its protection
 * group and fills a GnrVmRow from three sources. These are the VM's own inventory data with hosts,
 * the recovery plans that reference the group, and group-specific replication details. The
 * replication details branch into HBR, array-based, vVol or storage-policy handling. Cells that
 * hold several values put them on separate lines joined by CRLF, and datastore groups are wrapped
 * in bracket markers. Every lookup reads the same inventory maps held by the instance.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr;

import com.vmware.srm.client.impex.configurables.arrayManagers.IeArrayPair;
import com.vmware.srm.client.impex.configurables.groups.IeProtectionGroup;
import com.vmware.srm.client.impex.configurables.groups.IeVmProtectionGroupReplicationGroup;
import com.vmware.srm.client.impex.configurables.inventory.IeInventory;
import com.vmware.srm.client.impex.configurables.plans.IeRecoveryPlan;
import com.vmware.srm.client.sites.SiteL10N;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.IeGnrSpProtectionGroup;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.IeGnrVmProtectionGroup;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.datastoreGroup.IeDatastoreGroup;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.datastoreGroup.IeDgRdm;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.datastoreGroup.IeDgVm;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.datastore.IeRecoveryNfsDatastore;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.datastore.IeRecoveryVmfsDatastore;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.hbr.IeHbrDetails;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.sppg.IeSpConsistencyGroupInfo;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.sppg.IeSpProtectionInfo;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.vvol.IeVvolVmDetails;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.datacenter.IeGnrComputeResource;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.datacenter.IeGnrResourcePool;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.datacenter.IeGnrVirtualMachine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apart from the inventory reference, no state survives between calls. Each call to generateRows
 * re-reads the current inventory contents.
 */
public class GnrVmRows {

   private static final Logger LOGGER = LoggerFactory.getLogger(GnrVmRows.class);

   /**
    * Joins the two ends of a pair in one cell, e.g. keys "a1" and "a2" become "a1 <-> a2".
    */
   private static final String PAIR_SEPARATOR = " <-> ";
   /**
    * Separates several values inside one CSV cell, so a cell holding hosts h1 and h2 reads
    * "h1\r\nh2".
    */
   private static final String CRLF = "\r\n";
   /**
    * Brackets mark where one datastore group starts and ends, so group members stay visible as a
    * unit within a multi-line cell.
    */
   private static final String OPENING_BRACKET = "[" + CRLF;
   private static final String CLOSING_BRACKET = CRLF + "]";

   /**
    * Source of all VMs, groups, plans, pools, datastores and array pairs. Every find and set
    * method below looks up by key in these maps.
    */
   private final GnrInventory gnrInventory;

   public GnrVmRows(final GnrInventory gnrInventory) {
      this.gnrInventory = gnrInventory;
   }

   /**
    * The header always comes first. VMs follow in the iteration order of the vms map. Unprotected
    * VMs come back as null and are dropped, so an inventory with three VMs, one unprotected,
    * yields three lines. An empty map yields only the header.
    */
   public List<String> generateRows() {
      final List<String> rows = new ArrayList<>();
      rows.add(generateHeader());
      rows.addAll(this.gnrInventory.vms.values().stream()
         .map(this::generateRow)
         .filter(Objects::nonNull)
         .collect(Collectors.toList()));
      return rows;
   }

   /**
    * A null return marks a VM that belongs to no protection group; generateRows filters these out.
    * Otherwise the setters fill the row fields and the formatted CSV line is returned.
    */
   private String generateRow(final IeGnrVirtualMachine vm) {
      final IeProtectionGroup pg = findProtectionGroup(vm);
      if (pg == null) {
         LOGGER.debug("No PG found for VM with ID: {} .", vm.getId());
         return null;
      }

      final GnrVmRow row = new GnrVmRow();
      setVcData(row, vm);
      setRpData(row, pg);
      setPgData(row, vm, pg);

      return row.generateRowForCsv();
   }

   /**
    * Host names come through a chain of lookups: VM resource pool key, then pool, then the pool
    * owner's key, then the compute resource, then its hosts. If any link is absent or the host
    * list is empty, hostNames stays unset.
    */
   private void setVcData(final GnrVmRow row, final IeGnrVirtualMachine vm) {
      row.vmName = vm.getName();
      row.vmIp = vm.getIpAddress();
      row.vmGuestOs = vm.getGuestFullName();

      final String vmResourcePool = vm.getResourcePool();
      if (vmResourcePool != null) {
         final IeGnrResourcePool resourcePool =
            this.gnrInventory.resourcePools.get(vmResourcePool);
         if (resourcePool != null && resourcePool.getOwner() != null) {
            final IeGnrComputeResource computeResource =
               this.gnrInventory.computeResources.get(resourcePool.getOwner());
            if (computeResource != null && CollectionUtils.isNotEmpty(computeResource.getHosts())) {
               row.hostNames = computeResource.getHosts().stream()
                  .map(IeInventory::getName)
                  .collect(Collectors.joining(CRLF));
            }
         }
      }
   }

   /**
    * Lists the name of every recovery plan that references this group's id. With no such plan the
    * cell is an empty string.
    */
   private void setRpData(final GnrVmRow row, final IeProtectionGroup pg) {
      row.planNames = String.join(CRLF, findRecoveryPlans(pg));
   }

   /**
    * Only VM-based and storage-policy groups produce replication details. Any other group type
    * leaves those fields unset and logs a warning, while the VM and plan fields are still filled.
    */
   private void setPgData(final GnrVmRow row, final IeGnrVirtualMachine vm,
                          final IeProtectionGroup pg) {
      if (pg instanceof IeGnrVmProtectionGroup) {
         setVmpgData(row, vm, (IeGnrVmProtectionGroup) pg);
      } else if (pg instanceof IeGnrSpProtectionGroup) {
         setSppgData(row, (IeGnrSpProtectionGroup) pg);
      } else {
         LOGGER.warn("Unknown PG type found for VM with ID: {} , PG name: {} , type: {} .",
            vm.getId(), pg.getName(), pg.getClass());
      }
   }

   private void setVmpgData(final GnrVmRow row, final IeGnrVirtualMachine vm,
                            final IeGnrVmProtectionGroup vmpg) {
      // Runs before the provider switch so name, sites and direction are filled even when the
      // provider type is unrecognised.
      setBasicPgData(row, vmpg);

      switch (vmpg.getProviderType()) {
         case Hbr:
            row.protectionType = SiteL10N.localize("gnr.protectionType.hbr");
            setHbrData(row, vm, vmpg);
            break;
         case Abr:
            row.protectionType = SiteL10N.localize("gnr.protectionType.abr");
            setAbrData(row, vm, vmpg);
            break;
         case Vvol:
            row.protectionType = SiteL10N.localize("gnr.protectionType.vvol");
            setVvolData(row, vm, vmpg);
            break;
         default:
            LOGGER.warn("Unknown VMPG provider type found for VM with "
                  + "ID: {} , PG name: {} , type: {}, provider type: {} .",
               vm.getId(), vmpg.getName(), vmpg.getClass(), vmpg.getProviderType());
      }
   }

   /**
    * The replication-server cell is set only when this VM's id is among the HBR associated VMs. It
    * shows the protected and recovery HMS UUIDs, e.g. "p1 <-> r1".
    */
   private void setHbrData(final GnrVmRow row, final IeGnrVirtualMachine vm,
                           final IeGnrVmProtectionGroup vmpg) {
      final IeHbrDetails hbrDetails = vmpg.getHbrDetails();
      if (hbrDetails != null && CollectionUtils.isNotEmpty(hbrDetails.getAssociatedVms())) {
         if (hbrDetails.getAssociatedVms().stream().anyMatch(
            associatedVm -> vm.getId().equals(associatedVm))) {
            row.arrayPairOrReplicationServer =
               hbrDetails.getProtectedHmsUuid() + PAIR_SEPARATOR + hbrDetails.getRecoveryHmsUuid();
         }
      }
   }

   /**
    * Fills the array pair cell, the datastore group cell and the device columns for an array-based
    * group. The datastore keys found for this VM in the group phase are reused later to choose
    * which replicated datastores contribute devices.
    */
   private void setAbrData(final GnrVmRow row, final IeGnrVirtualMachine vm,
                           final IeGnrVmProtectionGroup vmpg) {
      final String apKey = vmpg.getArrayPairKey();
      if (StringUtils.isNotEmpty(apKey)) {
         final IeArrayPair arrayPair = this.gnrInventory.arrayPairs.get(apKey);
         if (arrayPair != null) {
            row.arrayPairOrReplicationServer =
               arrayPair.getKey() + PAIR_SEPARATOR + arrayPair.getPairKey();
         }
      }

      final List<IeDatastoreGroup> datastoreGroups = vmpg.getDatastoreGroups();
      final StringBuilder allDatastoreGroupsSb = new StringBuilder();
      // Collects raw datastore keys of this VM across all datastore groups; read by the replicated
      // and recovery datastore filters further down.
      final List<String> vmDatastores = new ArrayList<>();
      if (CollectionUtils.isNotEmpty(datastoreGroups)) {
         datastoreGroups.forEach(datastoreGroup -> {
            final StringBuilder datastoreGroupSb = new StringBuilder();
            if (CollectionUtils.isNotEmpty(datastoreGroup.getVms())) {
               // peek runs before the inventory lookup, so a datastore key is recorded even when
               // the inventory has no datastore for it. Only resolved datastores contribute a name
               // to the cell.
               datastoreGroup.getVms().stream()
                  .filter(dgVm -> vm.getId().equals(dgVm.getVm()))
                  .map(IeDgVm::getDatastores)
                  .filter(CollectionUtils::isNotEmpty)
                  .flatMap(Collection::stream)
                  .peek(vmDatastores::add)
                  .map(this.gnrInventory.datastores::get)
                  .filter(Objects::nonNull)
                  .forEach(ieDatastore -> datastoreGroupSb.append(ieDatastore.getName())
                     .append(CRLF));
            }
            // Each RDM of this VM is matched to the VM's device info by device key. An empty label
            // becomes the localized unknown text with the key. No matching device info yields
            // null, which becomes the localized not-available text. Each label is then wrapped
            // with the VM name.
            if (CollectionUtils.isNotEmpty(datastoreGroup.getRdms()) &&
               CollectionUtils.isNotEmpty(vm.getDeviceInfos())) {
               datastoreGroup.getRdms().stream()
                  .filter(rdm -> vm.getId().equals(rdm.getVmId()))
                  .map(IeDgRdm::getDeviceKey)
                  .map(deviceKey -> vm.getDeviceInfos().stream()
                     .filter(deviceInfo -> deviceKey.equals(deviceInfo.getKey()))
                     .map(deviceInfo -> StringUtils.isEmpty(deviceInfo.getInfoLabel())
                        ? SiteL10N.localize("gnr.rdm.unknown", deviceKey)
                        : deviceInfo.getInfoLabel())
                     .findFirst()
                     .orElse(null))
                  .map(deviceLabel -> StringUtils.isEmpty(deviceLabel)
                     ? SiteL10N.localize("gnr.rdm.notAvailable")
                     : deviceLabel)
                  .forEach(deviceLabel -> datastoreGroupSb
                     .append(SiteL10N.localize("gnr.rdm.label", vm.getName(), deviceLabel))
                     .append(CRLF));
            }
            // Groups with nothing for this VM add nothing. Others are trimmed and bracketed, and
            // they are appended back to back. Two groups holding ds1 and ds2 give
            // "[\r\nds1\r\n][\r\nds2\r\n]".
            if (datastoreGroupSb.length() > 0) {
               allDatastoreGroupsSb.append(OPENING_BRACKET)
                  .append(datastoreGroupSb.toString().trim())
                  .append(CLOSING_BRACKET);
            }
         });
      }
      // The final trim leaves an empty cell when no group had entries for this VM.
      row.datastoreGroupOrReplicationGroup = allDatastoreGroupsSb.toString().trim();


      final StringBuilder allProtectedDevicesSb = new StringBuilder();
      final StringBuilder allRecoveryDevicesSb = new StringBuilder();
      final StringBuilder allLunUuidsSb = new StringBuilder();

      // For each extent of a replicated datastore this VM uses, the protected device goes to the
      // local list. The first matching recovery device goes to the remote list. limit(1) caps the
      // remote side at one entry per extent; when nothing matches, the remote list simply has
      // fewer lines than the local list.
      if (CollectionUtils.isNotEmpty(vmpg.getReplicatedDatastores())) {
         vmpg.getReplicatedDatastores().stream()
            .filter(datastore -> vmDatastores.stream().anyMatch(
               vmDatastore -> vmDatastore.equals(datastore.getDatastore())))
            .flatMap(datastore -> datastore.getExtents().stream())
            .forEach(extent -> {
               allProtectedDevicesSb.append(extent.getDevice())
                  .append(CRLF);

               if (CollectionUtils.isNotEmpty(vmpg.getRecoveryDatastores())) {
                  vmpg.getRecoveryDatastores().stream()
                     .filter(recoveryDatastore ->
                        CollectionUtils.isNotEmpty(recoveryDatastore.getProtectedDatastores()))
                     .filter(recoveryDatastore -> vmDatastores.stream().anyMatch(
                        vmDatastore -> recoveryDatastore.getProtectedDatastores().stream()
                           .anyMatch(recoveryProtectedDs ->
                              recoveryProtectedDs.equals(vmDatastore))))
                     .flatMap(recoveryDatastore -> {
                        // VMFS recovery datastores carry several device id pairs and NFS ones
                        // carry a single pair. Other types are logged and contribute nothing.
                        if (recoveryDatastore instanceof IeRecoveryVmfsDatastore) {
                           return ((IeRecoveryVmfsDatastore) recoveryDatastore)
                              .getDeviceIds().stream();
                        } else if (recoveryDatastore instanceof IeRecoveryNfsDatastore) {
                           return Stream.of(
                              ((IeRecoveryNfsDatastore) recoveryDatastore).getDeviceId());
                        } else {
                           LOGGER.warn("Unknown recovery datastore type: {} .",
                              recoveryDatastore.getClass());
                           return Stream.empty();
                        }
                     })
                     .filter(deviceIds -> extent.getDevice().equals(deviceIds.getProtectedId()))
                     .limit(1)
                     .forEach(deviceIds -> allRecoveryDevicesSb.append(deviceIds.getRecoveryId())
                        .append(CRLF));
               }
            });
      }

      // Each replicated RDM of this VM adds its device to the local list and its LUN UUID to the
      // uuid list. At most one recovery RDM whose protected LUN UUID matches adds its recovery id
      // to the remote list.
      if (CollectionUtils.isNotEmpty(vmpg.getReplicatedRdms())) {
         vmpg.getReplicatedRdms().stream()
            .filter(rdm -> vm.getId().equals(rdm.getVm()))
            .forEach(rdm -> {
               allProtectedDevicesSb.append(rdm.getDevice())
                  .append(CRLF);
               allLunUuidsSb.append(rdm.getLunUuid())
                  .append(CRLF);
               vmpg.getRecoveryRdms().stream()
                  .filter(recoveryRdm -> rdm.getLunUuid()
                     .equals(recoveryRdm.getProtectedLunUuid()))
                  .limit(1)
                  .forEach(recoveryRdm -> allRecoveryDevicesSb
                     .append(recoveryRdm.getDeviceId().getRecoveryId())
                     .append(CRLF));
            });
      }

      // Trimming removes the trailing CRLF left by the per-entry appends.
      row.localDevices = allProtectedDevicesSb.toString().trim();
      row.remoteDevices = allRecoveryDevicesSb.toString().trim();
      row.uuids = allLunUuidsSb.toString().trim();
   }

   /**
    * Without a fault domain nothing is set. Otherwise the fault domain name fills the
    * storage-policy column. The first details entry for this VM supplies replication group ids,
    * which are resolved to names within the fault domain. Ids with no matching group are dropped,
    * and the names are joined by CRLF.
    */
   private void setVvolData(final GnrVmRow row, final IeGnrVirtualMachine vm,
                            final IeGnrVmProtectionGroup vmpg) {
      final List<IeVvolVmDetails> vvolVmDetails = vmpg.getVvolVmDetails();

      if (vmpg.getFaultDomain() == null) {
         return;
      }

      row.storagePolicyOrFaultDomain = vmpg.getFaultDomain().getName();

      if (CollectionUtils.isEmpty(vvolVmDetails)) {
         return;
      }

      final IeVvolVmDetails details = vvolVmDetails.stream()
         .filter(vmDetails -> vm.getId().equals(vmDetails.getVm()))
         .findFirst()
         .orElse(null);

      if (details == null || CollectionUtils.isEmpty(details.getReplicationGroupIds())) {
         return;
      }

      row.datastoreGroupOrReplicationGroup = details.getReplicationGroupIds().stream()
         .map(vmRgId -> vmpg.getFaultDomain().getReplicationGroups().stream()
            .filter(pgReplicationGroup -> vmRgId.equals(pgReplicationGroup.getId()))
            .map(IeVmProtectionGroupReplicationGroup::getName)
            .findFirst()
            .orElse(null))
         .filter(Objects::nonNull)
         .collect(Collectors.joining(CRLF));
   }

   /**
    * Fills every storage-policy-group field from the group's profiles and consistency groups.
    * Array pairs, datastore groups and devices are only set when consistency group info exists.
    */
   private void setSppgData(final GnrVmRow row, final IeGnrSpProtectionGroup sppg) {
      setBasicPgData(row, sppg);

      row.protectionType = SiteL10N.localize("gnr.protectionType.sppg");
      if (ArrayUtils.isNotEmpty(sppg.getProfiles())) {
         row.storagePolicyOrFaultDomain = String.join(CRLF, sppg.getProfiles());
      }

      final List<IeSpConsistencyGroupInfo> cgInfos = sppg.getConsistencyGroupInfos();
      if (CollectionUtils.isNotEmpty(cgInfos)) {
         // One pair line per consistency group whose array pair key resolves in the inventory.
         // Groups with no key or an unknown key are skipped.
         row.arrayPairOrReplicationServer = cgInfos.stream()
            .map(IeSpConsistencyGroupInfo::getArrayPairKey)
            .filter(Objects::nonNull)
            .map(this.gnrInventory.arrayPairs::get)
            .filter(Objects::nonNull)
            .map(arrayPair -> arrayPair.getKey() + PAIR_SEPARATOR + arrayPair.getPairKey())
            .collect(Collectors.joining(CRLF));

         // Only the first recovery datastore of each consistency group is used. Its protected
         // datastores are resolved to names and bracketed, e.g. "[\r\nds1\r\nds2\r\n]", and groups
         // are separated by CRLF.
         row.datastoreGroupOrReplicationGroup = cgInfos.stream()
            .map(IeSpConsistencyGroupInfo::getRecoveryDatastores)
            .filter(CollectionUtils::isNotEmpty)
            .map(cgDatastores -> cgDatastores.get(0))
            .map(cgDatastore -> cgDatastore.getProtectedDatastores().stream()
               .map(this.gnrInventory.datastores::get)
               .filter(Objects::nonNull)
               .map(IeInventory::getName)
               .collect(Collectors.joining(CRLF, OPENING_BRACKET, CLOSING_BRACKET)))
            .collect(Collectors.joining(CRLF));

         // Uses the same first recovery datastore per consistency group. Each protected and
         // recovery id is added from the same pair, so line n of the local devices corresponds to
         // line n of the remote devices.
         final List<String> allProtectedDevices = new ArrayList<>();
         final List<String> allRecoveryDevices = new ArrayList<>();
         cgInfos.stream()
            .map(IeSpConsistencyGroupInfo::getRecoveryDatastores)
            .filter(CollectionUtils::isNotEmpty)
            .map(cgDatastores -> cgDatastores.get(0))
            .flatMap(cgDatastore -> {
               if (cgDatastore instanceof IeRecoveryNfsDatastore) {
                  final IeRecoveryNfsDatastore nfsDs = (IeRecoveryNfsDatastore) cgDatastore;
                  return Stream.of(nfsDs.getDeviceId());
               } else if (cgDatastore instanceof IeRecoveryVmfsDatastore) {
                  final IeRecoveryVmfsDatastore vmfsDs = (IeRecoveryVmfsDatastore) cgDatastore;
                  if (CollectionUtils.isNotEmpty(vmfsDs.getDeviceIds())) {
                     return vmfsDs.getDeviceIds().stream();
                  }
               }
               return Stream.empty();
            })
            .filter(Objects::nonNull)
            .forEach(ids -> {
               allProtectedDevices.add(ids.getProtectedId());
               allRecoveryDevices.add(ids.getRecoveryId());
            });
         row.localDevices = String.join(CRLF, allProtectedDevices);
         row.remoteDevices = String.join(CRLF, allRecoveryDevices);
      }
   }

   /**
    * When the protected site is local, the local site is the protected side and the direction is
    * outgoing. Otherwise the sites swap and the direction is incoming.
    */
   private void setBasicPgData(final GnrVmRow row, final IeProtectionGroup pg) {
      row.protectionGroupName = pg.getName();
      row.protectedSite = pg.isProtectedSiteLocal() ?
         this.gnrInventory.localSiteName : this.gnrInventory.remoteSiteName;
      row.recoverySite = pg.isProtectedSiteLocal() ?
         this.gnrInventory.remoteSiteName : this.gnrInventory.localSiteName;
      row.replicationDirection = SiteL10N.localize(pg.isProtectedSiteLocal() ?
         "gnr.protectionDirection.outgoing" : "gnr.protectionDirection.incoming");
   }

   /**
    * Returns the first group in map iteration order that contains the VM, or null. VM protection
    * groups match by their VM id list. Any other group is handled as a storage-policy group and
    * matched by the VM ids in its protection info.
    */
   private IeProtectionGroup findProtectionGroup(final IeGnrVirtualMachine vm) {
      return this.gnrInventory.protectionGroups.values().stream()
         .filter(protectionGroup -> {
            if (protectionGroup instanceof IeGnrVmProtectionGroup) {
               final List<String> vmpgVmMoids =
                  ((IeGnrVmProtectionGroup) protectionGroup).getVms();
               return (CollectionUtils.isNotEmpty(vmpgVmMoids) &&
                  vmpgVmMoids.stream().anyMatch(protectedVm -> vm.getId().equals(protectedVm)));
            }
            final IeSpProtectionInfo protectionInfo =
               ((IeGnrSpProtectionGroup) protectionGroup).getProtectionInfo();
            return (protectionInfo != null &&
               CollectionUtils.isNotEmpty(protectionInfo.getVms()) &&
               protectionInfo.getVms().stream().anyMatch(vmInfo ->
                  vm.getId().equals(vmInfo.getVmId())));
         })
         .findFirst()
         .orElse(null);
   }

   /**
    * Plans with no protection group list are skipped before the id comparison.
    */
   private List<String> findRecoveryPlans(final IeProtectionGroup pg) {
      return this.gnrInventory.recoveryPlans.stream()
         .filter(recoveryPlan -> CollectionUtils.isNotEmpty(recoveryPlan.getProtectionGroups()))
         .filter(recoveryPlan -> recoveryPlan.getProtectionGroups().stream()
            .anyMatch(pgId -> pg.getId().equals(pgId)))
         .map(IeRecoveryPlan::getName)
         .collect(Collectors.toList());
   }

   /**
    * Sets a localized title in each field that the data rows fill. Formatting through the same
    * generateRowForCsv call keeps header columns aligned with the data rows.
    */
   private String generateHeader() {
      final GnrVmRow header = new GnrVmRow();
      header.planNames = SiteL10N.localize("gnr.header.plans");
      header.protectedSite = SiteL10N.localize("gnr.header.protectedSite");
      header.recoverySite = SiteL10N.localize("gnr.header.recoverySite");
      header.protectionGroupName = SiteL10N.localize("gnr.header.group");
      header.protectionType = SiteL10N.localize("gnr.header.protectionType");
      header.arrayPairOrReplicationServer =
         SiteL10N.localize("gnr.header.arrayPairReplicationServer");
      header.storagePolicyOrFaultDomain =
         SiteL10N.localize("gnr.header.storagePolicyFaultDomain");
      header.datastoreGroupOrReplicationGroup =
         SiteL10N.localize("gnr.header.datastoreGroupReplicationGroup");
      header.vmName = SiteL10N.localize("gnr.header.vm");
      header.vmIp = SiteL10N.localize("gnr.header.vmIp");
      header.vmGuestOs = SiteL10N.localize("gnr.header.vmOs");
      header.localDevices = SiteL10N.localize("gnr.header.localDevices");
      header.remoteDevices = SiteL10N.localize("gnr.header.remoteDevices");
      header.hostNames = SiteL10N.localize("gnr.header.hosts");
      header.replicationDirection = SiteL10N.localize("gnr.header.replicationDirection");
      header.uuids = SiteL10N.localize("gnr.header.lunUuids");
      return header.generateRowForCsv();
   }
}
