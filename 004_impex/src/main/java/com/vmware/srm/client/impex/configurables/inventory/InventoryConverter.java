/*
 * Reads a vCenter inventory into the import/export model in two phases. getFilterSpec builds a
 * PropertyCollector filter that starts at the server's root folder and walks folders, datacenters,
 * compute resources and resource pools, requesting the properties that are read later.
 * rootFromVmodl takes a PcResult holding those properties and reads the root folder's name and
 * childEntity. fromVmodl and folderFromVmodl then recurse through child references, dispatching
 * each by managed-object type to a type-specific converter. The caller-supplied converters fix the
 * concrete model types through the generic parameters.
 */
package com.vmware.srm.client.impex.configurables.inventory;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.DatacenterConverter;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.DistributedVirtualPortgroupConverter;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeVirtualMachine;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.NetworkConverter;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.VirtualMachineConverterBase;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.computeRes.ComputeResourceConverter;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.computeRes.IeComputeResource;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool.IeResourcePool;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool.ResourcePoolConverter;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.constants.vim.VIRTUAL_MACHINE;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InventoryConverter implements ConfigurableConverter {

   /**
    * Provides the properties retrieved by the PropertyCollector; override to customize them.
    *
    */
   public static class PropsProvider {
      /**
       * Default VM properties: the name plus the config instance UUID path. getVmProperties
       * returns this static array itself, so every default provider shares it.
       */
      private static final String[] VM_PROPERTIES = {"name", VIRTUAL_MACHINE.CONFIG_.INSTANCE_UUID};
      /**
       * Default pool properties: resourcePool and vm are the references the pool traversals
       * follow, and name labels the pool.
       */
      private static final String[] RES_POOL_PROPERTIES = { "name", "resourcePool", "vm" };

      /**
       * Override to add/remove listened properties.
       * @return vm properties.
       */
      protected String[] getVmProperties() {
         // A subclass returning a different array changes only the VirtualMachine PropertySpec in
         // getFilterSpec; the traversal stays the same.
         return VM_PROPERTIES;
      }

      /**
       * Override to add/remove listened properties.
       * @return res pool properties.
       */
      protected String[] getResPoolProperties() {
         return RES_POOL_PROPERTIES;
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(InventoryConverter.class);

   /**
    * Reference to the root folder of the given server.
    */
   public static ManagedObjectReference getRootFolder(String serverGuid) {
      // Built from a fixed Folder value and the given guid, so only serverGuid tells root folders
      // of different servers apart; getFilterSpec and rootFromVmodl both rely on this same
      // reference.
      return ClientUtils.createMoRef("Folder", "group-d1", serverGuid);
   }

   /**
    * Uses the default property lists.
    */
   public static FilterSpec getFilterSpec(String vcGuid){
      return getFilterSpec(vcGuid, new PropsProvider());
   }

   /**
    * The property lists here must cover every property read later from the PcResult, such as the
    * Folder name and childEntity read by rootFromVmodl and folderFromVmodl.
    */
   public static FilterSpec getFilterSpec(String vcGuid, PropsProvider propsProvider) {
      // Define the properties you want to retrieve
      PropertySpec vmPropertySpec = PCUtil.createPropertySpec("VirtualMachine", propsProvider.getVmProperties());
      PropertySpec folderPropertySpec = PCUtil.createPropertySpec("Folder",
            new String[] { "name", "childEntity" });
      PropertySpec dcPropertySpec = PCUtil.createPropertySpec("Datacenter",
            new String[] { "name", "vmFolder", "networkFolder", "datastore", "hostFolder" });
      PropertySpec networkPropertySpec = PCUtil.createPropertySpec("Network", new String[] { "name",
            "tag" });
      PropertySpec datastorePropertySpec = PCUtil.createPropertySpec("Datastore",
            new String[] { "name" });
      PropertySpec computeResourcePropertySpec = PCUtil.createPropertySpec("ComputeResource",
            new String[] { "name", "host", "resourcePool" });
      PropertySpec hostSystemPropertySpec = PCUtil.createPropertySpec("HostSystem",
            new String[] { "name" });
      PropertySpec resourcePoolPropertySpec = PCUtil.createPropertySpec("ResourcePool",
            propsProvider.getResPoolProperties());

      // Specify the starting object and the traversal spec
      ManagedObjectReference rootFolder = getRootFolder(vcGuid);
      // Every traversal starts from the server's root folder.
      ObjectSpecBuilder specBuilder = new ObjectSpecBuilder(rootFolder);

      // The central traversal follows childEntity from the root; the other branches hang off it
      // and loop back to it.
      ObjectSpecBuilder.TraversalSpecBuilder rootTraversal = specBuilder
            .traverseTo("childEntity");
      // One branch per Datacenter reference property, so the vm, network, datastore and host
      // folders are all reached.
      ObjectSpecBuilder.TraversalSpecBuilder dcTraversal = 
            rootTraversal.traverseTo("Datacenter", "vmFolder");
      ObjectSpecBuilder.TraversalSpecBuilder networkTraversal = 
            rootTraversal.traverseTo("Datacenter", "networkFolder");
      ObjectSpecBuilder.TraversalSpecBuilder datastoreTraversal = 
            rootTraversal.traverseTo("Datacenter", "datastore");
      ObjectSpecBuilder.TraversalSpecBuilder computeResourceTraversal = 
            rootTraversal.traverseTo("Datacenter", "hostFolder");
      // Compute resources reached through hostFolder are expanded into their hosts and their root
      // resource pool.
      ObjectSpecBuilder.TraversalSpecBuilder hostSystemTraversal = 
            rootTraversal.traverseTo("ComputeResource", "host");
      ObjectSpecBuilder.TraversalSpecBuilder computeResourcePoolTraversal = 
            rootTraversal.traverseTo("ComputeResource", "resourcePool");
      // Nested pools are followed through ResourcePool.resourcePool; the self-loop added below
      // lets this repeat to any depth.
      ObjectSpecBuilder.TraversalSpecBuilder resourcePoolPoolTraversal = 
            computeResourcePoolTraversal.traverseTo("ResourcePool", "resourcePool");
               // Adds a vm branch under the nested-pool traversal; its builder is not kept, so no
               // loopTo below refers to it.
               resourcePoolPoolTraversal.traverseTo("ResourcePool", "vm");

      // Add traversal branches
      rootTraversal.loopTo(rootTraversal.getName());
      rootTraversal.loopTo(dcTraversal.getName());
      rootTraversal.loopTo(networkTraversal.getName());
      rootTraversal.loopTo(datastoreTraversal.getName());
      rootTraversal.loopTo(computeResourceTraversal.getName());

      rootTraversal.loopTo(computeResourcePoolTraversal.getName());
      rootTraversal.loopTo(resourcePoolPoolTraversal.getName());

      // Each datacenter branch returns to the root traversal, since the folders it reaches hold
      // further childEntity lists.
      dcTraversal.loopTo(rootTraversal.getName());
      networkTraversal.loopTo(rootTraversal.getName());
      datastoreTraversal.loopTo(rootTraversal.getName());

      // Compute and host branches also return to the root traversal, so anything nested under them
      // is walked by the same rules.
      computeResourceTraversal.loopTo(rootTraversal.getName());
      computeResourcePoolTraversal.loopTo(rootTraversal.getName());
      hostSystemTraversal.loopTo(rootTraversal.getName());

      // Self-loops let pool traversal recurse; for example, pool A containing pool B containing
      // pool C is reached in three steps.
      computeResourcePoolTraversal.loopTo(computeResourcePoolTraversal.getName());
      resourcePoolPoolTraversal.loopTo(resourcePoolPoolTraversal.getName());

      // Create the FilterSpec to monitor the folder and its children
      return new PropertyCollector.FilterSpec(
            new PropertySpec[] { vmPropertySpec, folderPropertySpec, dcPropertySpec,
                  networkPropertySpec, datastorePropertySpec, computeResourcePropertySpec,
                  hostSystemPropertySpec, resourcePoolPropertySpec },
            new ObjectSpec[] { specBuilder.build() }, true);

   }

   /**
    * Builds the model root for one server. The id comes from idBuilder.buildRootFolderId and is
    * set even when pcResult or vcGuid is null; in that case name and children stay unset and a
    * bare folder is returned.
    */
   public static <V extends IeVirtualMachine, 
                  C extends VirtualMachineConverterBase<V>,
                  P extends IeResourcePool<V, P>, 
                  R extends IeComputeResource<V, P>> 
         IeInventoryFolder rootFromVmodl(
         IdBuilder idBuilder,
         PcResult pcResult, 
         String vcGuid, 
         C vmConverter,
         ResourcePoolConverter<V, C, P> resPoolConverter,
         ComputeResourceConverter<V, C, P, R> computeResConverter) {

      IeInventoryFolder ieRoot = new IeInventoryFolder();
      ieRoot.setId(idBuilder.buildRootFolderId(vcGuid));
      if (pcResult != null && vcGuid != null) {

         ManagedObjectReference root = getRootFolder(vcGuid);
         ieRoot.setName((String) pcResult.getProperty(root, "name"));

         // Top-level children start the recursion through fromVmodl.
         ieRoot.setChildren(fromVmodl(idBuilder,
               pcResult,
               (ManagedObjectReference[]) pcResult.getProperty(root, "childEntity"), 
               vmConverter,
               resPoolConverter,
               computeResConverter));
      }
      return ieRoot;
   }

   public static <V extends IeVirtualMachine, 
                  C extends VirtualMachineConverterBase<V>,
                  P extends IeResourcePool<V, P>, 
                  R extends IeComputeResource<V, P>> 
         List<IeInventory> fromVmodl(IdBuilder idBuilder,
         PcResult pcResult,  
         ManagedObjectReference[] entities, 
         C vmConverter,
         ResourcePoolConverter<V, C, P> resPoolConverter,
         ComputeResourceConverter<V, C, P, R> computeResConverter) {
      // Null and empty arrays both give an immutable empty list, so folders built through
      // folderFromVmodl get an empty list rather than null.
      if (ArrayUtils.isEmpty(entities)) {
         return Collections.emptyList();
      }
      // Maps each reference by its type and keeps input order. For example, [Folder f,
      // VirtualMachine v, HostSystem h] yields [folder model, VM model], with a warning logged for
      // h.
      return Arrays.stream(entities).map(entity -> {
         switch (entity.getType()) {
         // Folders recurse back into fromVmodl through folderFromVmodl, so the recursion depth
         // follows the folder nesting.
         case "Folder":
            return folderFromVmodl(idBuilder, pcResult, entity, vmConverter, resPoolConverter, computeResConverter);
         case "VirtualMachine":
            return vmConverter.fromVmodl(idBuilder, pcResult, entity);
         // Datacenters get all three converters, so their own subtrees are converted with the same
         // concrete types.
         case "Datacenter":
            return DatacenterConverter.fromVmodl(idBuilder, pcResult, entity, vmConverter,  resPoolConverter, computeResConverter);
         case "ComputeResource":
         // Clusters share the plain compute resource converter.
         case "ClusterComputeResource":
            return computeResConverter.fromVmodl(idBuilder, pcResult, entity);
         // Virtual apps are converted as resource pools.
         case "VirtualApp":
            return resPoolConverter.fromVmodl(idBuilder, pcResult, entity, vmConverter);
         case "Network":
         case "OpaqueNetwork":
            return NetworkConverter.fromVmodl(idBuilder, pcResult, entity);
         case "DistributedVirtualPortgroup":
              return DistributedVirtualPortgroupConverter.fromVmodl(idBuilder, pcResult, entity);
         // Unknown types are logged and then dropped by the nonNull filter below; a converter
         // returning null is dropped the same way.
         default:
            LOGGER.warn("Unexpected entity type: {}.", entity);
            return null;
         }
      }).filter(Objects::nonNull).collect(Collectors.toList());
   }

   /**
    * Converts one folder reference, reading its name and childEntity from pcResult and taking the
    * id from idBuilder.buildId rather than the root-folder id builder.
    */
   private static <V extends IeVirtualMachine, 
                   C extends VirtualMachineConverterBase<V>,
                   P extends IeResourcePool<V, P>, 
                   R extends IeComputeResource<V, P>>
         IeInventoryFolder folderFromVmodl(
         IdBuilder idBuilder,
         PcResult pcResult, 
         ManagedObjectReference entity,
         C vmConverter,
         ResourcePoolConverter<V, C, P> resPoolConverter,
         ComputeResourceConverter<V, C, P, R> computeResConverter) {
      IeInventoryFolder folder = new IeInventoryFolder();
      folder.setName((String) pcResult.getProperty(entity, "name"));
      folder.setId(idBuilder.buildId(entity));
      folder.setChildren(fromVmodl(idBuilder, 
            pcResult,
            (ManagedObjectReference[]) pcResult.getProperty(entity, "childEntity"), 
            vmConverter,
            resPoolConverter,
            computeResConverter));
      return folder;
   }

}
