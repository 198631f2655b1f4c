/*
 * Walks the live vCenter inventory of the local and remote sites alongside the inventory trees
 * held in the configurables. It pairs each managed object with the description entry of the same
 * name and expected class, recording entry id to moRef and VM id to instance UUID. traverse starts
 * both site walks, and they write into the same two concurrent maps. Each walk fetches properties
 * with one property-collector request, then recurses from the root folder's children through
 * folders, datacenters, compute resources and resource pools. Networks at each level are held back
 * and matched after their siblings. The first moRef stored for an id is kept.
 */
package com.vmware.srm.client.impex.importers.inventory;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.configurables.inventory.IeInventory;
import com.vmware.srm.client.impex.configurables.inventory.IeInventoryFolder;
import com.vmware.srm.client.impex.configurables.inventory.IeInventoryTree;
import com.vmware.srm.client.impex.configurables.inventory.InventoryConverter;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeDatacenter;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeDatastore;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeDistributedVirtualPortgroup;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeHost;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeNetwork;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeVirtualMachine;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.computeRes.IeSrmConfigComputeResource;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool.IeSrmConfigResourcePool;
import com.vmware.srm.client.impex.tool.ConfigurablesWrapper;
import com.vmware.srm.client.impex.tool.SrmServersDataWrapper;
import com.vmware.srm.client.impex.utils.Lookup;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.vim.VIRTUAL_MACHINE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The InventoryExtractor will traverse the srm configurable inventory part of the local
 * and remote sites and collect the retrieved information.
 * Each matched IeInventory will have id to mor mapping
 * in the form of { id : moRef }.
 * Each matched VM will be also stored with its instance UUID:
 *     { id : instanceUuid }
 * Only entities present in both the source inventory (File) and target
 * inventory (PC) will be put to the result Map.
 */
public abstract class InventoryExtractor {
   private final static Logger LOGGER = LoggerFactory.getLogger(InventoryExtractor.class);

   /**
    * Supplies the server pair data and the view used for the property retrieval; it is read once
    * per site walk.
    */
   protected abstract SrmServersDataWrapper getServersDataWrapper();

   /**
    * Supplies the configurables whose inventory trees are split into local and remote by getTree.
    */
   protected abstract ConfigurablesWrapper getConfigurablesWrapper();

   /**
    * Read-only wrapper over the VM id to instance UUID map filled during traversal.
    */
   public static class VmKeysLookup extends Lookup<String, String> {
      public VmKeysLookup(final Map<String, String> vmIdToKey) {
         super(vmIdToKey);
      }
   }

   /**
    * Result of traverse, holding the id to moRef map and the VM key map that were filled during
    * the walk.
    */
   public static class InventoryLookup extends Lookup<String, ManagedObjectReference> {
      private final Map<String, String> _vmIdToKey;

      InventoryLookup(final Map<String, ManagedObjectReference> inventory, final Map<String, String> vmIdToKey) {
         super(inventory);
         _vmIdToKey = vmIdToKey;
      }

      /**
       * Builds a new wrapper on each call, over the same VM key map that this lookup holds.
       */
      public VmKeysLookup getVmKeysLookup() {
         return new VmKeysLookup(_vmIdToKey);
      }
   }

   /**
    * Both site walks are started before they are combined, so they can run at the same time, and
    * the lookup is built only after both finish. ConcurrentHashMap is needed because both
    * callbacks may write at once. If an id appears in both trees, the site that writes first keeps
    * its moRef.
    */
   public Promise<InventoryLookup> traverse() {
      final Map<String, ManagedObjectReference> inventory = new ConcurrentHashMap<>();
      final Map<String, String> vmIdToKey = new ConcurrentHashMap<>();

      final Promise<Void> traverseLocalInventory =
            traverseInventory(inventory, vmIdToKey, true);
      final Promise<Void> traverseRemoteInventory =
            traverseInventory(inventory, vmIdToKey, false);
      return traverseLocalInventory
            .thenCombine(traverseRemoteInventory, (lUnused, rUnused) -> new InventoryLookup(inventory, vmIdToKey));
   }

   private Promise<Void> traverseInventory(
         final Map<String, ManagedObjectReference> inventory,
         final Map<String, String> vmIdToKey,
         final boolean local) {
      final SrmServersDataWrapper serversData = getServersDataWrapper();
      // The guid selects both the filter spec and the root folder, so every property read below
      // belongs to that one vCenter.
      final String vcGuid = local
            ? serversData.getLocalPair().server().vc().guid()
            : serversData.getRemotePair().server().vc().guid();

      final IeInventoryTree ieTree = getTree(getConfigurablesWrapper().getInventory(), local);
      // A site with no tree or no root resolves at once and adds nothing, so the other site's walk
      // still completes the combined promise.
      if (ieTree == null || ieTree.getRoot() == null) {
         LOGGER.debug("Tree or its root is null for guid: '{}'.", vcGuid);
         return Promises.resolve(null);
      }
      return
          PCUtil.retrieveProperties(serversData.getView(),
                             new PropertyCollector.FilterSpec[]{InventoryConverter.getFilterSpec(vcGuid)})
          .thenApply(pcResult -> {
             // The root folder itself is never stored; matching starts with its children against
             // the children of the tree root.
             final com.vmware.vim.binding.vmodl.ManagedObjectReference root = InventoryConverter.getRootFolder(vcGuid);
             final ManagedObjectReference[] children = pcResult.getProperty(root, "childEntity");
             final List<IeInventory> ieChildren = ieTree.getRoot().getChildren();

             getInventory(inventory, vmIdToKey, pcResult, children, ieChildren);
             return null;
          });
   }

   /**
    * Sends each managed object to the extractor for its type, and those extractors call back here
    * to descend. Networks are only collected in the loop and matched afterwards in one batch, so
    * all network siblings at this level compete together for entries. Unknown types are logged and
    * skipped. entities must be non-null, since Arrays.stream throws on null.
    */
   private void getInventory(
         final Map<String, ManagedObjectReference> inventory,
         final Map<String, String> vmIdToKey,
         final PcResult pcResult,
         final ManagedObjectReference[] entities,
         final List<IeInventory> ieEntities) {
      final List<ManagedObjectReference> networksToExtract = new ArrayList<>();

      Arrays.stream(entities).forEach(entity -> {
         switch (entity.getType()) {
            case "Folder":
               extractFolder(inventory, vmIdToKey, pcResult, entity, ieEntities);
               break;
            case "Datacenter":
               extractDatacenter(inventory, vmIdToKey, pcResult, entity, ieEntities);
               break;
            case "VirtualMachine":
               extractVm(inventory, vmIdToKey, pcResult, entity, ieEntities);
               break;
            case "ComputeResource":
            case "ClusterComputeResource":
               extractComputeResource(inventory, vmIdToKey, pcResult, entity, ieEntities);
               break;
            case "Network":
            case "OpaqueNetwork":
            case "DistributedVirtualPortgroup":
               networksToExtract.add(entity);
               break;
            default:
               LOGGER.warn("Unexpected entity found '{}'", entity);
               break;
         }
      });

      extractNetworks(inventory, pcResult, networksToExtract, ieEntities);
   }

   /**
    * A folder without a matching entry is not stored, and nothing below it is descended into.
    */
   private void extractFolder(final Map<String, ManagedObjectReference> inventory,
                               final Map<String, String> vmIdToKey,
                               final PcResult pcResult,
                               final ManagedObjectReference folder,
                               final List<IeInventory> ieEntities) {
      final String name = pcResult.getProperty(folder, "name");
      final IeInventoryFolder ieFolder = getMatch(IeInventoryFolder.class, name, ieEntities);
      if (ieFolder == null) {
         LOGGER.debug("IeFolder is null");
         return;
      }
      final ManagedObjectReference[] children = pcResult.getProperty(folder, "childEntity");
      // An id that is already present keeps its first moRef, but the folder's children are still
      // walked.
      if (inventory.putIfAbsent(ieFolder.getId(), folder) != null) {
         LOGGER.debug("Folder with id: '{}' and moRef: '{}' is already extracted.", ieFolder.getId(), folder);
      }
      getInventory(inventory, vmIdToKey, pcResult, children, ieFolder.getChildren());
   }

   /**
    * After the datacenter is stored, its datastores are matched against the entry's own datastore
    * list. Each of the vm, host and network folders is stored and descended into only when the
    * entry has that folder with a non-null id. The children of those folders are matched against
    * the folder entry's children, not against the datacenter's.
    */
   private void extractDatacenter(final Map<String, ManagedObjectReference> inventory,
                                  final Map<String, String> vmIdToKey,
                                  final PcResult pcResult,
                                  final ManagedObjectReference datacenter,
                                  final List<IeInventory> ieEntities) {
      final String name = pcResult.getProperty(datacenter, "name");
      final IeDatacenter ieDc = getMatch(IeDatacenter.class, name, ieEntities);
      if (ieDc == null) {
         LOGGER.debug("IeDatacenter is null");
         return;
      }
      if (inventory.putIfAbsent(ieDc.getId(), datacenter) != null) {
         LOGGER.debug("Datacenter with id: '{}' and moRef: '{}' is already extracted.", ieDc.getId(), datacenter);
      }
      extractDatastores(inventory, pcResult, datacenter, ieDc);

      // The folder moRef is read whether or not the entry has a vm folder.
      final ManagedObjectReference vmFolder = pcResult.getProperty(datacenter, "vmFolder");
      final IeInventoryFolder ieVmFolder = ieDc.getVmFolder();
      if (ieVmFolder != null && ieVmFolder.getId() != null) {
         if (inventory.putIfAbsent(ieVmFolder.getId(), vmFolder) != null) {
            LOGGER.debug("Vm folder with id: '{}' and moRef: '{}' is already extracted.", ieVmFolder.getId(), vmFolder);
         }
         final ManagedObjectReference[] vmChildren = pcResult.getProperty(vmFolder, "childEntity");
         getInventory(inventory, vmIdToKey, pcResult, vmChildren, ieVmFolder.getChildren());
      }

      final ManagedObjectReference hostFolder = pcResult.getProperty(datacenter, "hostFolder");
      final IeInventoryFolder ieHostFolder = ieDc.getHostFolder();
      if (ieHostFolder != null && ieHostFolder.getId() != null) {
         if (inventory.putIfAbsent(ieDc.getHostFolder().getId(), hostFolder) != null) {
            LOGGER.debug("Host folder with id: '{}' and moRef: '{}' is already extracted.", ieDc.getHostFolder().getId(), hostFolder);
         }
         final ManagedObjectReference[] hostChildren = pcResult.getProperty(hostFolder, "childEntity");
         getInventory(inventory, vmIdToKey, pcResult, hostChildren, ieHostFolder.getChildren());
      }

      final ManagedObjectReference networkFolder = pcResult.getProperty(datacenter, "networkFolder");
      final IeInventoryFolder ieNetworkFolder = ieDc.getNetworkFolder();
      if (ieNetworkFolder != null && ieNetworkFolder.getId() != null) {
         if (inventory.putIfAbsent(ieNetworkFolder.getId(), networkFolder) != null) {
            LOGGER.debug("Network folder with id: '{}' and moRef: '{}' is already extracted.", ieNetworkFolder.getId(), networkFolder);
         }
         final ManagedObjectReference[] networkFolderChildren = pcResult.getProperty(networkFolder, "childEntity");
         getInventory(inventory, vmIdToKey, pcResult, networkFolderChildren, ieNetworkFolder.getChildren());
      }
   }

   /**
    * Two-pass matching of network siblings against entries of the same name. Example: a Network
    * and a port group are both named A. If only an IeNetwork entry with id 1 exists, pass one
    * gives id 1 to the Network. The port group misses in pass one and tries the alternative class
    * in pass two. Id 1 is already taken, so the port group is left unmapped. If only a port group
    * entry existed, pass two would map the Network to it.
    */
   private void extractNetworks(final Map<String, ManagedObjectReference> inventory,
                                 final PcResult pcResult,
                                 final List<ManagedObjectReference> networksToExtract,
                                 final List<? extends IeInventory> ieEntities) {
      if (networksToExtract.isEmpty()) {
         return;
      }

      // Distributed port groups are ordered last; networks are first matched by same type,
      // the remaining ones then by the alternative type.
      final Map<ManagedObjectReference, List<IeNetwork>> networkToIeMatches =
            networksToExtract.stream()
               .sorted((a, b) -> a.getType().equals(b.getType()) ?
                                 0 : "DistributedVirtualPortgroup".equals(a.getType()) ? 1 : -1)
               .collect(Collectors.toMap(
                      Function.identity(),
                      network -> getNetworkMatches(pcResult.getProperty(network, "name"), ieEntities),
                      (a, b) -> a,
                      LinkedHashMap::new));

      // Includes networks whose same-type entry id was already taken, not just networks with no
      // candidate at all.
      final List<ManagedObjectReference> networksWithoutAMatch = new ArrayList<>();
      networkToIeMatches.forEach((network, ieMatches) -> {
         if (!tryExtractNetworkMatch(inventory, pcResult, network, ieMatches, true)) {
            networksWithoutAMatch.add(network);
         }
      });

      // The LinkedHashMap keeps the sorted order, so the second pass also visits non-port-group
      // networks first.
      networksWithoutAMatch.forEach(network -> {
         final List<IeNetwork> ieMatches = networkToIeMatches.get(network);
         tryExtractNetworkMatch(inventory, pcResult, network, ieMatches, false);
      });
   }

   /**
    * Returns true only when a new id was stored. A match whose id is already taken counts as a
    * failure, so a same-type miss of either kind is retried with the alternative class.
    */
   private boolean tryExtractNetworkMatch(final Map<String, ManagedObjectReference> inventory,
                                          final PcResult pcResult,
                                          final ManagedObjectReference network,
                                          final List<IeNetwork> ieMatches,
                                          final boolean sameType) {
      final IeNetwork ieNetwork = getNetworkMatch(pcResult, network, ieMatches, sameType);
      if (ieNetwork == null) {
         final String name = pcResult.getProperty(network, "name");
         LOGGER.debug("Network with name: '{}' and moRef: '{}' has no {} type match.",
               name, network, sameType ? "same" : "alternative");
         return false;
      }

      if (inventory.putIfAbsent(ieNetwork.getId(), network) != null) {
         LOGGER.debug("Network with id: '{}' and moRef: '{}' found using {} type match is already extracted.",
               ieNetwork.getId(), network, sameType ? "same" : "alternative");
         return false;
      }
      return true;
   }

   /**
    * The plain network kinds map to IeNetwork, and port groups map to
    * IeDistributedVirtualPortgroup. When sameType is false the two are swapped. Classes are
    * compared by exact name, so a subclass entry never matches IeNetwork here. The first candidate
    * in list order wins.
    */
   private IeNetwork getNetworkMatch(final PcResult pcResult,
                                      final ManagedObjectReference network,
                                      final List<IeNetwork> ieMatches,
                                      final boolean sameType) {
      final Class<? extends IeNetwork> networkClass;
      switch (network.getType()) {
         case "Network":
         case "OpaqueNetwork":
            networkClass = sameType ? IeNetwork.class : IeDistributedVirtualPortgroup.class;
            break;
         case "DistributedVirtualPortgroup":
            networkClass = sameType ? IeDistributedVirtualPortgroup.class : IeNetwork.class;
            break;
         default:
            networkClass = null;
            break;
      }

      if (networkClass == null) {
         final String name = pcResult.getProperty(network, "name");
         LOGGER.debug("Network with name: '{}' and moRef: '{}' is of unexpected type.", name, network);
         return null;
      }

      return ieMatches.stream()
         .filter(ieMatch -> networkClass.getName().equals(ieMatch.getClass().getName()))
         .findFirst()
         .orElse(null);
   }

   /**
    * Datastores come from the datacenter's datastore property and are matched only against that
    * datacenter entry's datastores. Unmatched ones are skipped after getMatch logs a warning.
    */
   private void extractDatastores(final Map<String, ManagedObjectReference> inventory,
                                   final PcResult pcResult, final ManagedObjectReference datacenter, final IeDatacenter ieDc) {
      final ManagedObjectReference[] datastores = pcResult.getProperty(datacenter, "datastore");
      Arrays.stream(datastores).forEach(datastore -> {
         final String name = pcResult.getProperty(datastore, "name");
         final IeDatastore ieDatastore = getMatch(IeDatastore.class, name, ieDc.getDatastores());
         if (ieDatastore != null) {
            if (inventory.putIfAbsent(ieDatastore.getId(), datastore) != null) {
               LOGGER.debug("Datastore with id: '{}' and moRef: '{}' is already extracted.", ieDatastore.getId(), datastore);
            }
         }
      });
   }

   /**
    * Stores the VM's moRef under its entry id, then its instance UUID under the same id. Both use
    * putIfAbsent, so a VM reached twice keeps its first moRef and first UUID.
    */
   private void extractVm(final Map<String, ManagedObjectReference> inventory,
                          final Map<String, String> vmIdToKey,
                          final PcResult pcResult,
                          final ManagedObjectReference vm,
                          final List<? extends IeInventory> ieEntities) {
      final String name = pcResult.getProperty(vm, "name");
      final IeVirtualMachine ieVm = getMatch(IeVirtualMachine.class, name, ieEntities);
      if (ieVm == null) {
         LOGGER.debug("IeVm is null");
         return;
      }

      final String id = ieVm.getId();
      if (inventory.putIfAbsent(id, vm) != null) {
         LOGGER.debug("VM with id: '{}' and moRef: '{}' is already put in inventory, current record: '{}'.",
                      id, vm, inventory.get(id));
      }

      // tryGetProperty may give null when the UUID was not retrieved. The VM then stays in the
      // moRef map with no key entry.
      final String key = pcResult.tryGetProperty(vm, VIRTUAL_MACHINE.CONFIG_.INSTANCE_UUID);
      if (key == null) {
         LOGGER.info("Unable to retrieve instance UUID for VM with id: '{}' and moRef: '{}', vmIdToKey record: '{}'.",
                      id, vm, vmIdToKey.getOrDefault(id, "no record"));
      } else if (vmIdToKey.putIfAbsent(id, key) != null) {
         LOGGER.debug("VM with id: '{}', moRef: '{}', and instance UUID: '{}' is already put in vmKeys, current record: '{}'.",
                      id, vm, key, vmIdToKey.get(id));
      }
   }

   /**
    * VMs of a pool are matched only against that pool entry's VM list. An unmatched pool yields
    * nothing.
    */
   private void extractVmInfo(final Map<String, ManagedObjectReference> inventory,
                              final Map<String, String> vmIdToKey,
                              final PcResult pcResult,
                              final IeSrmConfigResourcePool ieResourcePool,
                              final ManagedObjectReference resourcePool) {
      if (ieResourcePool == null) {
         return;
      }
      final ManagedObjectReference[] vms = pcResult.getProperty(resourcePool, "vm");
      Arrays.stream(vms).forEach(vm ->
         extractVm(inventory, vmIdToKey, pcResult, vm, ieResourcePool.getVirtualMachines()));
   }

   /**
    * Unmatched hosts are skipped. An already-present id keeps its first moRef.
    */
   private void extractHosts(final Map<String, ManagedObjectReference> inventory,
                              final PcResult pcResult,
                              final ManagedObjectReference[] hosts,
                              final List<IeHost> ieHosts) {
      Arrays.stream(hosts).forEach(host -> {
         final String name = pcResult.getProperty(host, "name");
         final IeHost ieHost = getMatch(IeHost.class, name, ieHosts);
         if (ieHost != null && inventory.putIfAbsent(ieHost.getId(), host) != null) {
            LOGGER.debug("Host with id: '{}' and moRef: '{}' is already extracted.", ieHost.getId(), host);
         }
      });
   }

   /**
    * A compute resource is matched by name. Its hosts are then matched against the entry's host
    * list. The root resource pool is stored when its entry has an id. The pool's children are
    * walked with extractVms false, so VMs directly in the root pool are not read on this path.
    */
   private void extractComputeResource(final Map<String, ManagedObjectReference> inventory,
                                        final Map<String, String> vmIdToKey,
                                        final PcResult pcResult,
                                        final ManagedObjectReference computeResource,
                                        final List<IeInventory> ieEntities) {
      final String name = pcResult.getProperty(computeResource, "name");
      final IeSrmConfigComputeResource ieComputeResource = getMatch(IeSrmConfigComputeResource.class, name, ieEntities);
      if (ieComputeResource == null) {
         LOGGER.debug("IeComputeResource is null");
         return;
      }

      final ManagedObjectReference[] hosts = pcResult.getProperty(computeResource, "host");
      extractHosts(inventory, pcResult, hosts, ieComputeResource.getHosts());

      final IeSrmConfigResourcePool ieResourcePool = ieComputeResource.getResourcePool();
      if ( ieResourcePool == null ) {
         LOGGER.debug("IeResourcePool is null");
         return;
      }
      final ManagedObjectReference resourcePool = pcResult.getProperty(computeResource, "resourcePool");
      // A null id skips the store, yet the children below are still walked.
      if (ieResourcePool.getId() != null && inventory.putIfAbsent(ieResourcePool.getId(), resourcePool) != null) {
         LOGGER.debug("Resource pool with id: '{}' and moRef: '{}' is already extracted.", ieResourcePool.getId(), resourcePool);
      }
      final ManagedObjectReference[] resourcePoolChildren = pcResult.getProperty(resourcePool, "resourcePool");
      extractResourcePoolChildren(inventory, vmIdToKey, pcResult, resourcePoolChildren, ieResourcePool.getChildren(), false);
   }

   /**
    * A ResourcePool child passes the caller's extractVms flag on. A VirtualApp child always
    * extracts its VMs and forces true for everything below it. Example: a root pool contains pool
    * Prod, which contains vApp App1. No VMs are read for Prod, but VMs are read for App1 and for
    * any pool nested under App1. Children of other types are ignored.
    */
   private void extractResourcePoolChildren(final Map<String, ManagedObjectReference> inventory,
                                             final Map<String, String> vmIdToKey,
                                             final PcResult pcResult,
                                             final ManagedObjectReference[] resourcePools,
                                             final List<IeSrmConfigResourcePool> ieResourcePools,
                                             final boolean extractVms) {
      Arrays.stream(resourcePools).forEach(resourcePool -> {
         final String name = pcResult.getProperty(resourcePool, "name");
         if ("ResourcePool".equals(resourcePool.getType())) {
            final IeSrmConfigResourcePool ieResourcePool = getMatch(IeSrmConfigResourcePool.class, name, ieResourcePools);
            extractResourcePoolInfo(inventory, vmIdToKey, pcResult, ieResourcePool, resourcePool, extractVms);
            if (extractVms) {
               // extractVmInfo returns at once when no entry matched the pool.
               extractVmInfo(inventory, vmIdToKey, pcResult, ieResourcePool, resourcePool);
            }
         } else if ("VirtualApp".equals(resourcePool.getType())) {
            final IeSrmConfigResourcePool ieVirtualApp = getMatch(IeSrmConfigResourcePool.class, name, ieResourcePools);
            extractResourcePoolInfo(inventory, vmIdToKey, pcResult, ieVirtualApp, resourcePool, true);
            extractVmInfo(inventory, vmIdToKey, pcResult, ieVirtualApp, resourcePool);
         }
      });
   }

   /**
    * An unmatched pool, or an entry with no id, ends the descent, so none of that pool's children
    * are matched.
    */
   private void extractResourcePoolInfo(final Map<String, ManagedObjectReference> inventory,
                                         final Map<String, String> vmIdToKey,
                                         final PcResult pcResult,
                                         final IeSrmConfigResourcePool ieResourcePool,
                                         final ManagedObjectReference resourcePool,
                                         final boolean extractVms) {
      if (ieResourcePool == null || ieResourcePool.getId() == null) {
         return;
      }
      if (inventory.putIfAbsent(ieResourcePool.getId(), resourcePool) != null) {
         LOGGER.debug("Resource pool with id: '{}' and moRef: '{}' is already extracted.", ieResourcePool.getId(), resourcePool);
      }
      final ManagedObjectReference[] resourcePoolChildren = pcResult.getProperty(resourcePool, "resourcePool");
      extractResourcePoolChildren(inventory, vmIdToKey, pcResult, resourcePoolChildren, ieResourcePool.getChildren(), extractVms);
   }

   /**
    * Returns the first entry in list order with the same name, a non-null id, and an instance of
    * type, where subclasses count. A null name or list gives null without searching. Finding no
    * match only logs a warning, and callers treat null as skip.
    */
   private <T> T getMatch(final Class<T> type,
                          final String name,
                          final List<? extends IeInventory> ieEntities) {
      Objects.requireNonNull(type);
      if (name == null) {
         LOGGER.debug("Match name is null for type '{}'.", type.getName());
         return null;
      }
      if (ieEntities == null) {
         LOGGER.debug("Match entities are null for type '{}' and name '{}'.", type.getName(), name);
         return null;
      }
      final T result = ieEntities.stream()
            .filter(ieEntity -> name.equals(ieEntity.getName()) &&
                              ieEntity.getId() != null &&
                              type.isInstance(ieEntity))
            .findFirst()
            .map(type::cast)
            .orElse(null);

      if (result == null) {
         LOGGER.warn("No match found for '{}', with type '{}'.", name, type.getName());
      }
      return result;
   }

   /**
    * Collects every same-name entry with an id that is an IeNetwork or port group, in list order.
    * Entries of other classes are dropped. A null name or list gives an empty list, so both passes
    * then find nothing for that network.
    */
   private List<IeNetwork> getNetworkMatches(final String name,
                                             final List<? extends IeInventory> ieEntities) {
      if (name == null) {
         LOGGER.debug("Match network name is null.");
         return Collections.emptyList();
      }
      if (ieEntities == null) {
         LOGGER.debug("Match network entities are null for name '{}'.", name);
         return Collections.emptyList();
      }

      return ieEntities.stream()
         .filter(ieEntity -> name.equals(ieEntity.getName()) &&
                           ieEntity.getId() != null)
         .map(ieEntity -> {
            if (ieEntity instanceof IeDistributedVirtualPortgroup) {
               return (IeDistributedVirtualPortgroup) ieEntity;
            }
            if (ieEntity instanceof IeNetwork) {
               return (IeNetwork) ieEntity;
            }
            return null;
         })
         .filter(Objects::nonNull)
         .collect(Collectors.toList());
   }

   /**
    * Returns the first tree whose local flag equals isLocal, or null. traverseInventory treats
    * null as nothing to extract for that site.
    */
   private IeInventoryTree getTree(Collection<IeInventoryTree> trees, final boolean isLocal){
      return trees.stream()
            .filter(tree -> tree.isLocal() == isLocal)
            .findFirst()
            .orElse(null);
   }
}
