/*
 * Builds VmProtectionGroup.Settings for import from an IeSrmConfigVmProtectionGroup. Basic
 * settings come from the inherited setBasicSettings, and the provider settings come from one of
 * three helpers chosen by the group's provider type. Inventory ids are resolved to managed object
 * references through the InventoryLookup. Ids that do not resolve are logged, recorded as errors
 * on the import context and dropped, so the group is still built with the remaining objects.
 * Missing required data, such as the datastore list, the array pair key or the fault domain,
 * throws instead and stops building this group.
 */
package com.vmware.srm.client.impex.configurables.groups;

import com.vmware.srm.client.impex.importers.inventory.InventoryExtractor;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.impex.utils.ImpexL10N;
import com.vmware.vim.binding.dr.hbrProvider.GroupSettings;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.dr.vvolProvider.DomainInfo;
import com.vmware.vim.binding.dr.vvolProvider.ReplicationGroupInfo;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmPgSettingsConverter extends PgSettingsConverter {
   private static final Logger LOGGER = LoggerFactory.getLogger(VmPgSettingsConverter.class);

   public static VmProtectionGroup.Settings toVmodl(IeSrmConfigVmProtectionGroup iePg,
                                  InventoryExtractor.InventoryLookup inventory,
                                  Map<String, ManagedObjectReference> arrayPairKeyToMoRef,
                                  DomainInfo[] domainInfos) {
      VmProtectionGroup.Settings settings = new VmProtectionGroup.Settings();
      setBasicSettings(settings, iePg);

      // A null provider type throws IllegalStateException, and a type outside the three handled
      // cases throws RuntimeException. So any returned settings carry provider settings from one
      // of the helpers.
      if (iePg.getProviderType() != null) {
         switch (iePg.getProviderType()) {
            case Hbr:
               settings.setProviderSettings(getHbrSettings(iePg.getProtectionProperties(), inventory));
               break;
            case Abr:
               settings.setProviderSettings(getStorageSettings(iePg, inventory, arrayPairKeyToMoRef));
               break;
            case Vvol:
               settings.setProviderSettings(getVvolSettings(iePg, domainInfos));
               break;
            default:
               throw new RuntimeException("Invalid ieProtectionGroup provider type: " + iePg.getProviderType());
         }
      } else {
         throw new IllegalStateException("VmProtectionGroup Settings");
      }

      return settings;
   }

   private static GroupSettings getHbrSettings(List<IeVmProtectionGroupProperties> properties,
                                               InventoryExtractor.InventoryLookup inventory) {
      GroupSettings hbrSettings = new GroupSettings();

      // With no property list, the Hbr settings are returned empty, with no associated VMs.
      if (properties == null) {
         return hbrSettings;
      }

      // Each property id is looked up as a VM. For example, ids [vm1, vm2] where only vm2 resolves
      // give one error message naming vm1 and an array holding only vm2's reference.
      ManagedObjectReference[] vms = properties.stream()
                                               .map(IeVmProtectionGroupProperties::getId)
                                               .map(vmId -> {
                                                  ManagedObjectReference vm = inventory.get(vmId);

                                                  if (vm == null) {
                                                     ImpexImportSrmContext context = ImpexImportSrmContext.get();
                                                     String message = ImpexL10N
                                                           .localize("group.create.vmpg.protectionSettings",
                                                                     context.names().getVm(vmId));
                                                     LOGGER.warn(message);
                                                     context.addError(message);
                                                  }

                                                  return vm;
                                               })
                                               .filter(Objects::nonNull)
                                               .toArray(ManagedObjectReference[]::new);
      // When no VM resolves, the associated VM array is left unset rather than set to an empty
      // array.
      if (ArrayUtils.isNotEmpty(vms)) {
         hbrSettings.setAssociatedVm(vms);
      }

      return hbrSettings;
   }

   private static com.vmware.vim.binding.dr.storageProvider.GroupSettings getStorageSettings(IeSrmConfigVmProtectionGroup iePg,
                                                                                             InventoryExtractor.InventoryLookup inventory,
                                                                                             Map<String, ManagedObjectReference> arrayPairKeyToMoRef) {
      List<String> datastoreIds = iePg.getDatastores();
      // A null datastore list throws, while an empty list passes and yields an empty datastore
      // array.
      if (datastoreIds == null) {
         throw new IllegalArgumentException("Invalid datastore ids for ProtectionGroup " + iePg.getName() + ".");
      }

      String key = iePg.getArrayPairKey();
      // The key is only checked for null here. It is resolved to the array pair reference through
      // arrayPairKeyToMoRef further down.
      if (key == null) {
         throw new NoSuchElementException("Array pair key: " + iePg.getArrayPairKey() + ".");
      }

      // Unresolved datastore ids follow the same rule as unresolved VMs: one localized error per
      // id, then the id is filtered out.
      ManagedObjectReference[] datastores = datastoreIds.stream()
                                                        .map(datastoreId -> {
                                                           ManagedObjectReference datastore = inventory.get(datastoreId);

                                                           if (Objects.isNull(datastore)) {
                                                              ImpexImportSrmContext context = ImpexImportSrmContext.get();
                                                              String message = ImpexL10N
                                                                    .localize("group.create.vmpg.datastoreSettings",
                                                                              context.names().getDatastore(datastoreId));
                                                              LOGGER.warn(message);
                                                              context.addError(message);
                                                           }

                                                           return datastore;
                                                        })
                                                        .filter(Objects::nonNull)
                                                        .toArray(ManagedObjectReference[]::new);

      com.vmware.vim.binding.dr.storageProvider.GroupSettings storageSettings = new com.vmware.vim.binding.dr.storageProvider.GroupSettings();
      ManagedObjectReference array = arrayPairKeyToMoRef.get(key);
      storageSettings.setArray(array);
      storageSettings.setDatastore(datastores);
      return storageSettings;
   }

   private static com.vmware.vim.binding.dr.vvolProvider.GroupSettings getVvolSettings(IeVmProtectionGroup iePg,
                                                                                       DomainInfo[] domainInfos) {
      // Three checks must pass before any replication group is resolved: the fault domain and its
      // name exist, the domain info array is not null, and a domain info with that exact name and
      // a non-null id is found.
      IeVmProtectionGroupFaultDomain ieFaultDomain = iePg.getFaultDomain();
      if (ieFaultDomain == null || ieFaultDomain.getName() == null) {
         throw new RuntimeException(String.format(
               "Missing fault domain or its name for vVol protection group '%s' with ID '%s'.",
               iePg.getName(), iePg.getId()));
      }

      if (domainInfos == null) {
         throw new RuntimeException(String.format(
               "Missing domain infos for vVol protection group '%s' with ID '%s'.",
               iePg.getName(), iePg.getId()));
      }

      // Names are compared with equals, so matching is case-sensitive. When several domain infos
      // share the name, the first in array order wins.
      DomainInfo domainInfo = Arrays.stream(domainInfos)
                                    .filter(info -> ieFaultDomain.getName().equals(info.getName()))
                                    .findFirst()
                                    .orElse(null);

      // A match whose id is null is treated the same as no match.
      if (domainInfo == null || domainInfo.id == null) {
         // info may be null
         throw new RuntimeException(String.format(
               "Unable to find fault domain with name '%s' for vVol protection group: '%s'.",
               ieFaultDomain.getName(), iePg.getName()));
      }

      // Replication groups are resolved against the matched domain's source replication groups. A
      // null result is passed straight into the settings constructor.
      ReplicationGroupId[] replicationGroups = getReplicationGroups(
            ieFaultDomain, domainInfo.getSourceReplicationGroups());

      return new com.vmware.vim.binding.dr.vvolProvider.GroupSettings(replicationGroups);
   }

   private static ReplicationGroupId[] getReplicationGroups(IeVmProtectionGroupFaultDomain ieFaultDomain,
                                                            ReplicationGroupInfo[] replicationGroupInfos) {
      // Both empty cases return null rather than an empty array. No exported replication groups is
      // logged at info level, while no source groups on the domain returns silently.
      if (CollectionUtils.isEmpty(ieFaultDomain.getReplicationGroups())) {
         LOGGER.info("No ieReplicationGroups for ieFaultDomain '{}' with ID '{}'.",
                     ieFaultDomain.getName(), ieFaultDomain.getId());
         return null;
      } else if (ArrayUtils.isEmpty(replicationGroupInfos)) {
         return null;
      }

      // The merge function keeps the first info for a repeated name. So source groups [A(id1),
      // A(id2)] map A to id1 instead of throwing on the duplicate key.
      Map<String, ReplicationGroupInfo> replicationGroupsByName = Arrays
            .stream(replicationGroupInfos)
            .collect(Collectors.toMap(ReplicationGroupInfo::getName, Function.identity(), (rgi1, rgi2) -> rgi1));

      // Each exported group is matched by name only, and its id appears just in messages. A null
      // name, or a name absent from the map, produces a log warning and an import error. That
      // group is left out of the result while the rest are kept.
      return ieFaultDomain.getReplicationGroups().stream().map(ieReplicationGroup -> {
         String ieReplicationGroupName = ieReplicationGroup.getName();
         if (ieReplicationGroupName == null) {
            LOGGER.warn(
                  "Skipping replication group with ID '{}' from fault domain '{}': replication group name is missing.",
                  ieReplicationGroup.getId(), ieFaultDomain.getId());
            ImpexImportSrmContext.get().addError(
                  ImpexL10N.localize("group.create.vmpg.replicationGroup.name", ieReplicationGroup.getId(),
                                     ieFaultDomain.getId()));
            return null;
         } else if (!replicationGroupsByName.containsKey(ieReplicationGroupName)) {
            LOGGER.warn("Skipping replication group '{}', with ID '{}', from fault domain '{}': not found.",
                        ieReplicationGroupName, ieReplicationGroup.getId(), ieFaultDomain.getId());
            ImpexImportSrmContext.get().addError(
                  ImpexL10N.localize("group.create.vmpg.replicationGroup.faultDomain.name",
                                     ieReplicationGroupName, ieReplicationGroup.getId(),
                                     ieFaultDomain.getId()));
            return null;
         } else {
            return replicationGroupsByName.get(ieReplicationGroupName).getReplicationGroup();
         }
      }).filter(Objects::nonNull).toArray(ReplicationGroupId[]::new);
   }
}
