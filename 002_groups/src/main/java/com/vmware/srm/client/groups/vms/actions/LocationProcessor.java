/*
 * Builds the location entries (folder, resource pool, compute resource and networks) shown when
 * configuring protection for a VM, and turns the edited settings back into server structures. Each
 * of the folder, resource pool and compute resource getters asks consumer providers for four
 * promises of Consumer<Location>, streams them and folds every consumer into one new Location, so
 * the result carries the common, source, target and target-root fields together. getNetworks first
 * reads the source VM's devices, port-group keys and opaque-network ids in one property-collector
 * request, then builds one Network per Ethernet card in the same way and gathers them into an
 * array. processLocation and processNetworks go the other direction, resolving the chosen targets
 * into a PlaceholderVmLocation and a list of DeviceInfo.
 */
package com.vmware.srm.client.groups.vms.actions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Publisher;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.groups.vms.actions.data.Location;
import com.vmware.srm.client.groups.vms.actions.data.Network;
import com.vmware.srm.client.groups.vms.actions.data.ProtectionSettings;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.pc.utils.PcResultErrorHandlers;
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.InventoryMapper;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.dr.vimext.DeviceInfo;
import com.vmware.vim.binding.dr.vimext.NetworkDeviceBackingLocator;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.vim.VIRTUAL_MACHINE;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Holds only static methods; no state is kept between calls, and every call creates its own
 * Location or Network objects.
 */
public class LocationProcessor {
   /**
    * Managed object type names used both to build property specs and to filter the retrieved
    * references by type.
    */
   private static final String VM = "VirtualMachine";
   private static final String DV_PORT_GROUP = "DistributedVirtualPortgroup";
   private static final String OPAQUE_NETWORK = "OpaqueNetwork";

   /**
    * Returns a promise of the folder Location. The common provider gets vmToEdit, placeholderVm
    * and the recommendations, the source provider reads from sourceVm, and the target-root
    * provider is told only whether placeholderVm is null.
    */
   public static Promise<Location> getFolder(SrmServersView serversView,
                                             String srmGuid,
                                             ManagedObjectReference sourceVm,
                                             ManagedObjectReference vmToEdit,
                                             ManagedObjectReference placeholderVm,
                                             InventoryMapper.MappingRecommendation inventoryMappingRecommendations) {
      Promise<Consumer<Location>> commonToAllSettingsPromise =
            FolderLocationConsumerProvider.getCommonConsumer(vmToEdit, placeholderVm,
            inventoryMappingRecommendations);
      Promise<Consumer<Location>> sourceSpecificSettingsPromise =
            FolderLocationConsumerProvider.getSourceFolderConsumer(serversView, sourceVm);
      Promise<Consumer<Location>> targetSpecificSettingsPromise =
            FolderLocationConsumerProvider.getTargetFolderConsumer(serversView, placeholderVm,
            inventoryMappingRecommendations);
      Promise<Consumer<Location>> targetRootPromise = BaseLocationConsumerProvider.getTargetRootConsumer(
            serversView,
            placeholderVm == null,
            srmGuid);

      // A single Location is shared by all four consumers, and the reducer returns that same
      // object, so each consumer writes its fields into it rather than producing a new value.
      Location location = new Location();
      // A raw Publisher array is used because Java does not allow creating an array of the generic
      // type Promise<Consumer<Location>>.
      Stream<Consumer<Location>> consumerStream = Streams.from(new Publisher[] {
            commonToAllSettingsPromise,
            sourceSpecificSettingsPromise,
            targetSpecificSettingsPromise,
            targetRootPromise});
      return consumerStream.reduce(location, (result, current) -> {
         current.accept(result);
         return result;
      });
   }


   /**
    * Same steps as getFolder, but the common, source and target consumers come from
    * ResourcePoolLocationConsumerProvider, so the Location describes the resource pool.
    */
   public static Promise<Location> getResourcePool(SrmServersView serversView,
                                                   String srmGuid,
                                                   ManagedObjectReference sourceVm,
                                                   ManagedObjectReference vmToEdit,
                                                   ManagedObjectReference placeholderVm,
                                                   InventoryMapper.MappingRecommendation inventoryMappingRecommendations) {
      Promise<Consumer<Location>> commonToAllSettingsPromise =
            ResourcePoolLocationConsumerProvider.getCommonConsumer(vmToEdit, placeholderVm,
            inventoryMappingRecommendations);
      Promise<Consumer<Location>> sourceSpecificSettingsPromise =
            ResourcePoolLocationConsumerProvider.getSourceResourcePoolConsumer(serversView, sourceVm);
      Promise<Consumer<Location>> targetSpecificSettingsPromise =
            ResourcePoolLocationConsumerProvider.getTargetResourcePoolConsumer(serversView, placeholderVm,
            inventoryMappingRecommendations);
      Promise<Consumer<Location>> targetRootPromise = BaseLocationConsumerProvider.getTargetRootConsumer(
            serversView,
            placeholderVm == null,
            srmGuid);

      Location location = new Location();
      Stream<Consumer<Location>> consumerStream = Streams.from(new Publisher[] {
            commonToAllSettingsPromise,
            sourceSpecificSettingsPromise,
            targetSpecificSettingsPromise,
            targetRootPromise});
      return consumerStream.reduce(location, (result, current) -> {
         current.accept(result);
         return result;
      });
   }

   /**
    * Returns a promise of the compute resource Location, with the target consumer choosing the
    * target from placeholderVm and the recommendations.
    */
   public static Promise<Location> getComputeResource(SrmServersView serversView,
                                                      String srmGuid,
                                                      ManagedObjectReference sourceVm,
                                                      ManagedObjectReference vmToEdit,
                                                      ManagedObjectReference placeholderVm,
                                                      InventoryMapper.MappingRecommendation inventoryMappingRecommendations) {
      Promise<Consumer<Location>> commonToAllSettingsPromise =
            ComputeResourceConsumerProvider.getCommonConsumer(placeholderVm);
      Promise<Consumer<Location>> sourceSpecificSettingsPromise =
            ComputeResourceConsumerProvider.getSourceComputeResourceConsumer(serversView, sourceVm);
      Promise<Consumer<Location>> targetSpecificSettingsPromise =
            ComputeResourceConsumerProvider.getTargetComputeResourceConsumer(serversView, placeholderVm,
            inventoryMappingRecommendations);
      Promise<Consumer<Location>> targetRootPromise = BaseLocationConsumerProvider.getTargetRootConsumer(
            serversView,
            placeholderVm == null,
            srmGuid);

      // Same shape as getFolder and getResourcePool, but the common consumer needs only the
      // placeholder VM.
      Location location = new Location();
      Stream<Consumer<Location>> consumerStream = Streams.from(new Publisher[] {
            commonToAllSettingsPromise,
            sourceSpecificSettingsPromise,
            targetSpecificSettingsPromise,
            targetRootPromise});
      return consumerStream.reduce(location, (result, current) -> {
         current.accept(result);
         return result;
      });
   }

   /**
    * Builds one Network entry per virtual Ethernet card of sourceVm. One property-collector
    * request reads the VM's hardware device list and, by following the VM's "network" property,
    * the key of every distributed port group and the summary of every opaque network reached. The
    * private overload then turns these into Network objects.
    */
   public static Promise<Network[]> getNetworks(SrmServersView serversView,
                                                String srmGuid,
                                                ManagedObjectReference sourceVm,
                                                ManagedObjectReference vmToEdit,
                                                ManagedObjectReference placeholderVm,
                                                InventoryMapper.MappingRecommendation inventoryMappingRecommendations) {
      // Starts from sourceVm and traverses its "network" property, so the port groups and opaque
      // networks attached to the VM are collected in the same request.
      ObjectSpecBuilder traverserSpecBuilder = new ObjectSpecBuilder(sourceVm);
      traverserSpecBuilder.traverseTo("network");
      String[] virtualDevices = {VIRTUAL_MACHINE.CONFIG_.HARDWARE_.DEVICE};
      // Each property spec applies only to objects of its own type, so the VM returns devices,
      // port groups return "key" and opaque networks return "summary".
      PropertyCollector.PropertySpec vmSpec = PCUtil.createPropertySpec(VM, virtualDevices);
      String[] dvPortGroupTypeRefs = {"key"};
      PropertyCollector.PropertySpec dvPortGroupSpec = PCUtil.createPropertySpec(DV_PORT_GROUP, dvPortGroupTypeRefs);
      String[] onType = {"summary"};
      PropertyCollector.PropertySpec onSpec = PCUtil.createPropertySpec(OPAQUE_NETWORK, onType);
      PropertyCollector.FilterSpec filterSpec = PCUtil.createFilterSpec(
            traverserSpecBuilder.build(),
            new PropertyCollector.PropertySpec[] {vmSpec, dvPortGroupSpec, onSpec});
      Promise<PcResult> properties = PCUtil.retrieveProperties(serversView,
            new PropertyCollector.FilterSpec[] {filterSpec});
      return properties.thenCompose(
            result -> {
               // The no-permission handler is passed for the device read; a null device list makes
               // the private overload resolve to null instead of building entries.
               VirtualDevice[] devices = (VirtualDevice[]) result.tryGetProperty(
                     sourceVm,
                     VIRTUAL_MACHINE.CONFIG_.HARDWARE_.DEVICE,
                     PcResultErrorHandlers.checkNoPermissionError());


               // Maps port-group key to port-group reference, because a distributed-port backing
               // carries only a portgroupKey. Collectors.toMap throws IllegalStateException if two
               // port groups report the same key.
               Map<String, ManagedObjectReference> moRefMapToPortKeys = result.getMoRefs().stream()
                     .filter(moref -> DV_PORT_GROUP.equals(moref.getType()))
                     .collect(Collectors.toMap(moref -> (String) result.getProperty(moref, "key"), Function.identity()));

               // Maps opaque network id to its reference, because an opaque-network backing
               // carries only the id, which is read from each network's summary.
               Map<String, ManagedObjectReference> moRefMapOpaqueIds = result.getMoRefs().stream()
                     .filter(moref -> OPAQUE_NETWORK.equals(moref.getType()))
                     .collect(Collectors.toMap(
                           moref -> ((OpaqueNetwork.Summary) result.getProperty(moref, "summary")).getOpaqueNetworkId(),
                           Function.identity()));

               return getNetworks(serversView,
                     srmGuid,
                     sourceVm,
                     vmToEdit,
                     inventoryMappingRecommendations,
                     devices,
                     moRefMapToPortKeys,
                     moRefMapOpaqueIds);
            });
   }

   /**
    * Resolves each Ethernet card's source network from its backing, then folds the common, source,
    * target and target-root consumers into one Network per card, and merges every card's promise
    * into a single stream collected as an array.
    */
   private static Promise<Network[]> getNetworks(SrmServersView serversView,
                                                 String srmGuid,
                                                 ManagedObjectReference sourceVm,
                                                 ManagedObjectReference vmToEdit,
                                                 InventoryMapper.MappingRecommendation inventoryMappingRecommendations,
                                                 VirtualDevice[] devices,
                                                 Map<String, ManagedObjectReference> moRefMapToPortKeys,
                                                 Map<String, ManagedObjectReference> moRefMapOpaqueIds) {
      // A missing device list gives a promise of null, not an empty array.
      if (devices == null) {
         return Promises.resolve((Network[]) null);
      }
      Stream<Network> networkStream = Streams.empty();
      int networkNumber = 0;
      for (VirtualDevice device : devices) {
         // Disks, controllers and other non-Ethernet devices are skipped and do not advance
         // networkNumber.
         if (!(device instanceof VirtualEthernetCard)) {
            continue;
         }
         // Stays null for backing kinds other than the three handled below, or when the map lookup
         // misses. The source consumer then shows a localized not-found name, and the
         // recommendation path finds no match.
         ManagedObjectReference sourceNetwork = null;
         if (device.backing instanceof VirtualEthernetCard.NetworkBackingInfo) {
            sourceNetwork = ((VirtualEthernetCard.NetworkBackingInfo) device.backing).network;
         } else if (device.backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo) {
            VirtualEthernetCard.DistributedVirtualPortBackingInfo backingInfo =
                  (VirtualEthernetCard.DistributedVirtualPortBackingInfo) device.backing;
            // Resolves the card's port group through the key map built from the traversal. A port
            // group that was not retrieved yields null.
            sourceNetwork = moRefMapToPortKeys.get(backingInfo.port.portgroupKey);
         } else if (device.backing instanceof VirtualEthernetCard.OpaqueNetworkBackingInfo) {
            VirtualEthernetCard.OpaqueNetworkBackingInfo backingInfo =
                  (VirtualEthernetCard.OpaqueNetworkBackingInfo) device.backing;
            sourceNetwork = moRefMapOpaqueIds.get(backingInfo.opaqueNetworkId);
         }
         // Numbering starts at 1 and counts only Ethernet cards. For example, devices [disk, nic,
         // controller, nic] give the two cards indices 1 and 2.
         networkNumber++;
         Promise<Consumer<Network>> commonToAllSettingsPromise =
               NetworkLocationConsumerProvider.getCommonConsumer(vmToEdit, device, networkNumber);
         Promise<Consumer<Network>> sourceSpecificSettingsPromise =
               NetworkLocationConsumerProvider.getSourceNetworkConsumer(serversView, sourceVm, sourceNetwork);
         Promise<Consumer<Network>> targetSpecificSettingsPromise =
               NetworkLocationConsumerProvider.getTargetNetworkConsumer(serversView,
               vmToEdit,
               inventoryMappingRecommendations,
               device,
               sourceNetwork);
         // Always called with true here, whatever placeholderVm was in the public method.
         Promise<Consumer<Location>> targetRootPromise = BaseLocationConsumerProvider.getTargetRootConsumer(
               serversView,
               true,
               srmGuid);
         // A fresh Network is created per card and, as in the Location getters, is mutated in
         // place by every consumer.
         Network network = new Network();
         // Network and location consumers are mixed here, so the publishers are passed untyped
         Stream<Consumer<Network>> networkConsumerStream = Streams.from(new Publisher[] {
               commonToAllSettingsPromise,
               sourceSpecificSettingsPromise,
               targetSpecificSettingsPromise,
               targetRootPromise});
         Promise<Network> locationPromise = networkConsumerStream.reduce(network, (result, current) -> {
            current.accept(result);
            return result;
         });
         // Each card's promise is added to the accumulated stream, so the final collect waits for
         // all cards.
         networkStream = networkStream.merge(new Publisher[] {locationPromise});
      }
      Promise<List<Network>> networks = networkStream.collect();
      // Converts the collected list into an array sized to the number of entries.
      return networks.thenApply(n -> n.toArray(new Network[n.size()]));
   }

   /**
    * Turns the chosen folder and resource-pool or host targets into a PlaceholderVmLocation. A
    * Datacenter folder target is replaced by that datacenter's vmFolder. A HostSystem is raised to
    * its parent, and a ComputeResource or cluster to its "resourcePool". Each property read falls
    * back to the original reference when it returns null.
    */
   public static Promise<VmProtectionGroup.PlaceholderVmLocation> processLocation(ProtectionSettings settings,
                                                                                  SrmServersView view) {
      // Resolves to null when neither a resource pool nor a host is set, leaving the placeholder's
      // resourcePool empty.
      Promise<ManagedObjectReference> placeholderVmResourcePoolPromise = Promises.resolve(null);
      Promise<ManagedObjectReference> placeholderVmLocationFolderPromise;

      // A Datacenter target is swapped for its "vmFolder"; any other type is used as chosen.
      if (ManagedObjectUtil.isOfType(settings.getFolder().getTarget(), Datacenter.class)) {
         placeholderVmLocationFolderPromise =
               PCUtil.<ManagedObjectReference>tryRetrieveProperty(view, settings.getFolder().getTarget(), "vmFolder",
                     PcResultErrorHandlers.checkNoPermissionError())
                     .thenApply(vmFolder -> vmFolder != null ? vmFolder : settings.getFolder().getTarget());
      } else {
         placeholderVmLocationFolderPromise = Promises.resolve(settings.getFolder().getTarget());
      }

      // A resource pool setting takes precedence; the host setting is consulted only when no
      // resource pool is set.
      if (settings.getResourcePool() != null) {
         Promise<ManagedObjectReference> resourcePoolTargetPromise;

         resourcePoolTargetPromise = Promises.resolve(settings.getResourcePool().getTarget());
         // A HostSystem target is first replaced by its parent, typically the compute resource or
         // cluster that holds it.
         if (ManagedObjectUtil.isOfType(settings.getResourcePool().getTarget(), HostSystem.class)) {
            resourcePoolTargetPromise = PCUtil.<ManagedObjectReference>tryRetrieveProperty(view, settings.getResourcePool().getTarget(), "parent",
                  PcResultErrorHandlers.checkNoPermissionError())
                  .thenApply(parent -> parent != null ? parent : settings.getResourcePool().getTarget());
         }
         // Example: host h1 in cluster c1 resolves to c1 through "parent", and then to c1's
         // "resourcePool". A target that is already a resource pool is passed through unchanged.
         placeholderVmResourcePoolPromise = resourcePoolTargetPromise.thenCompose(target -> {
            if (ManagedObjectUtil.isOfType(target, ComputeResource.class)
                  || ManagedObjectUtil.isOfType(target, ClusterComputeResource.class)) {
               return PCUtil
                     .<ManagedObjectReference>tryRetrieveProperty(view, target, "resourcePool", PcResultErrorHandlers.checkNoPermissionError())
                     .thenApply(resourcePool -> resourcePool != null ? resourcePool : target);
            } else {
               return Promises.resolve(target);
            }
         });

      } else if (settings.getHost() != null) {
         Promise<ManagedObjectReference> hostTargetPromise = Promises.resolve(settings.getHost().getTarget());
         // The host target may be null; the promise then resolves to null and the null check in
         // the next step skips the lookup.
         if (settings.getHost().getTarget() != null && ManagedObjectUtil.isOfType(settings.getHost().getTarget(), HostSystem.class)) {

            hostTargetPromise = PCUtil.<ManagedObjectReference>tryRetrieveProperty(view, settings.getHost().getTarget(), "parent",
                  PcResultErrorHandlers.checkNoPermissionError())
                  .thenApply(parent -> parent != null ? parent : settings.getHost().getTarget());
         }
         placeholderVmResourcePoolPromise = hostTargetPromise.thenCompose(resolvedHostTarget -> {
            if (resolvedHostTarget != null && (ManagedObjectUtil.isOfType(resolvedHostTarget, ComputeResource.class)
                  || ManagedObjectUtil.isOfType(resolvedHostTarget, ClusterComputeResource.class))) {
               return PCUtil.<ManagedObjectReference>tryRetrieveProperty(view, resolvedHostTarget, "resourcePool", PcResultErrorHandlers.checkNoPermissionError())
                     .thenApply(resourcePool -> resourcePool != null ? resourcePool : resolvedHostTarget);
            }
            return Promises.resolve(resolvedHostTarget);
         });
      }

      // The two promises are combined, so the PlaceholderVmLocation is built only after both the
      // folder and the resource pool have been resolved.
      return placeholderVmLocationFolderPromise.thenCombine(placeholderVmResourcePoolPromise, (locationFolder,
            resourcePool) -> {
         VmProtectionGroup.PlaceholderVmLocation placeholderVmLocation = new VmProtectionGroup.PlaceholderVmLocation();
         placeholderVmLocation.folder = locationFolder;
         placeholderVmLocation.resourcePool = resourcePool;
         return placeholderVmLocation;
      });
   }

   /**
    * Produces one DeviceInfo per Network in list order, pairing the card's device key with a
    * backing locator for its chosen target.
    */
   public static List<DeviceInfo> processNetworks(ProtectionSettings settings) {
      List<DeviceInfo> result = new ArrayList<>();
      for (Network network: settings.getNetworks()) {
         result.add(new DeviceInfo(network.getKey(), new NetworkDeviceBackingLocator(network.getTarget())));
      }
      return result;
   }
}
