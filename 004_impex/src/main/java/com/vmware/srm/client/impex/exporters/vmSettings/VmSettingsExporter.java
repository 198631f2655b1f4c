/*
 * Exports the per-VM recovery settings of one site, local or remote, as IeVmSettings. Two
 * asynchronous lookups run for the chosen site. One asks the site's recovery settings repository,
 * through a stub on its SRM service, for its VM settings mappings. The other walks the inventory
 * of the vCenter paired with that SRM server and maps each VM instance UUID to an exported VM ID.
 * thenCombine joins the two, drops mappings whose key is not in that lookup and hands the rest to
 * VmSettingsConverter. Server data and the IdBuilder both come from the shared
 * ImpexExportSrmContext.
 */
package com.vmware.srm.client.impex.exporters.vmSettings;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.impex.configurables.vmSettings.IeVmSettings;
import com.vmware.srm.client.impex.configurables.vmSettings.VmSettingsConverter;
import com.vmware.srm.client.impex.exporters.SingleSiteExporter;
import com.vmware.srm.client.impex.importers.inventory.InventoryExtractor;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.impex.tool.SrmServersDataWrapper;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.tuple.Tuple2;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.vim.VIRTUAL_MACHINE;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VmSettingsExporter enumerates VM Settings and converts them to {@link IeVmSettings}
 */
public class VmSettingsExporter extends SingleSiteExporter<IeVmSettings> {
   private final static Logger LOGGER = LoggerFactory.getLogger(VmSettingsExporter.class);

   /**
    * When the repository returns null mappings the result is an empty list, even though the
    * inventory lookup has also been run.
    */
   @Override
   protected Promise<List<IeVmSettings>> getSingleSiteConfigurables(final boolean local) {
      return getVmSettingMapping(local)
            .thenCombine(buildLocalVmKeys(local),
                  (vmSettingMappings, localVmKeys) -> {
                     if (vmSettingMappings == null) {
                        return Collections.emptyList();
                     }

                     // A mapping survives only if its key is an instance UUID found in this site's
                     // inventory; for example, a mapping keyed "u2" is dropped when the lookup
                     // only holds "u1".
                     List<RecoverySettingsRepository.VmSettingsMapping> localVmSettingsMappings =
                          Arrays.stream(vmSettingMappings)
                          .filter(vmSettingsMapping -> localVmKeys.containsKey(vmSettingsMapping.key))
                          .collect(Collectors.toList());

                     return VmSettingsConverter.fromVmodl(localVmSettingsMappings, localVmKeys);
                  });
   }

   /**
    * The service and the repository reference are taken from the same side, so the stub calls the
    * repository on the server that owns it.
    */
   private Promise<RecoverySettingsRepository.VmSettingsMapping[]> getVmSettingMapping(boolean local) {
      SrmServersDataWrapper serversData = ImpexExportSrmContext.getServersDataWrapper();

      SrmService srmService = local ?
              serversData.getLocalPair().server().service() :
              serversData.getRemotePair().server().service();

      ManagedObjectReference recoverySettingsRepository = local ?
              serversData.getLocalContent().recoverySettingsRepository :
              serversData.getRemoteContent().recoverySettingsRepository;

      final RecoverySettingsRepository repository =
              (RecoverySettingsRepository) srmService.createStub(recoverySettingsRepository);

      final FuturePromise<RecoverySettingsRepository.VmSettingsMapping[]> vmSettingMappingsFP =
              new FuturePromise<>();

      // The call is asynchronous: it completes vmSettingMappingsFP rather than returning the
      // array.
      repository.getRecoverySettings(vmSettingMappingsFP);

      // A failure is logged together with the GUID of the server behind the repository stub.
      final Promise<RecoverySettingsRepository.VmSettingsMapping[]> vmSettingMappings = vmSettingMappingsFP
              .onError(ex -> LOGGER.warn("Could not get vm setting mappings, guid: {}.",
                      repository._getRef().getServerGuid(), ex));

      return vmSettingMappings;
   }

   private Promise<InventoryExtractor.VmKeysLookup> buildLocalVmKeys(final boolean local) {
      final SrmServersDataWrapper serversData = ImpexExportSrmContext.getServersDataWrapper();
      final SrmServer srmServer = local ?
            serversData.getLocalPair().server() :
            serversData.getRemotePair().server();

      // Retrieves VM properties across the whole vCenter inventory found through getFilterSpec,
      // then reduces the result to a UUID lookup.
      return PCUtil.retrieveProperties(serversData.getView(), getFilterSpec(srmServer.vc().guid()))
            .thenApply(VmSettingsExporter::processPcResult);
   }

   private static InventoryExtractor.VmKeysLookup processPcResult(final PcResult pcResult) {
      final IdBuilder idBuilder = ImpexExportSrmContext.getIdBuilder();

      // Collectors.toMap throws IllegalStateException when two VMs report the same instance UUID,
      // so such an inventory fails the whole lookup.
      @SuppressWarnings("unchecked")
      final Map<String, String> uuidToVmId =
         pcResult
            .getMoRefs()
            .stream()
            .filter(moRef -> "VirtualMachine".equals(moRef.getType()))
            .map(moRef -> new Tuple2<String, ManagedObjectReference>(
                  (String)pcResult.tryGetProperty(
                  moRef,
                  VIRTUAL_MACHINE.CONFIG_.INSTANCE_UUID,
                  ex -> {
                     LOGGER.warn("Unable to retrieve VM instance UUID for VM: {} .", moRef);
                     return null;
                  }),
                  moRef))
            .filter(vmTuple -> {
               // A null here comes either from a failed property read, which the handler above
               // turns into null, or from a VM without the property.
               if (vmTuple.getFirst() == null) {
                  LOGGER.warn("Skipping null VM instance UUID for VM: {} .",
                     vmTuple.getSecond());
                  return false;
               }

               // Empty UUIDs are also dropped, so they can never match a settings mapping key.
               if (vmTuple.getFirst().isEmpty()) {
                  LOGGER.warn("Skipping empty VM instance UUID for VM: {} .",
                     vmTuple.getSecond());
                  return false;
               }

               return true;
            })
            .collect(
               Collectors.toMap(
                  Tuple2::getFirst,
                  vmTuple -> idBuilder.buildId(vmTuple.getSecond())
            ));

      return new InventoryExtractor.VmKeysLookup(uuidToVmId);
   }

   /**
    * Builds a filter that starts at the vCenter's root folder moRef and reaches every VM through
    * folders, datacenters, compute resources and resource pools.
    */
   private static PropertyCollector.FilterSpec getFilterSpec(String vcGuid) {
      // Collect name and instance uuid for all VMs in the system.
      PropertyCollector.PropertySpec vmPropertySpec = PCUtil.createPropertySpec(
            "VirtualMachine",
            "name",
            VIRTUAL_MACHINE.CONFIG_.INSTANCE_UUID);

      // Build traversal spec: root folder => VM(s)
      ManagedObjectReference rootFolder =
         ClientUtils.createMoRef("Folder", "group-d1", vcGuid);

      // Each traverseTo adds a named step from one object type to a property holding further
      // objects; the loopTo calls below join these steps into a graph the collector can revisit.
      ObjectSpecBuilder specBuilder = new ObjectSpecBuilder(rootFolder);
      ObjectSpecBuilder.TraversalSpecBuilder rootTraversal =
          specBuilder.traverseTo("childEntity");
      // From a datacenter, one step enters its VM folder and the next enters its host folder.
      ObjectSpecBuilder.TraversalSpecBuilder dcTraversal =
          rootTraversal.traverseTo("Datacenter", "vmFolder");
      ObjectSpecBuilder.TraversalSpecBuilder computeResourceTraversal =
          rootTraversal.traverseTo("Datacenter", "hostFolder");
      // From a compute resource, one step goes to its hosts and another to its root resource pool.
      ObjectSpecBuilder.TraversalSpecBuilder hostSystemTraversal =
          rootTraversal.traverseTo("ComputeResource", "host");
      ObjectSpecBuilder.TraversalSpecBuilder computeResourcePoolTraversal =
          rootTraversal.traverseTo("ComputeResource", "resourcePool");
      ObjectSpecBuilder.TraversalSpecBuilder resourcePoolPoolTraversal =
          computeResourcePoolTraversal.traverseTo("ResourcePool", "resourcePool");
      // VMs are reached only through resource pools, at this last step; a VM that sits only in a
      // VM folder is reached through the folder's childEntity, and the loops back to the root step
      // pick it up.
      resourcePoolPoolTraversal.traverseTo("ResourcePool", "vm");

      // Below we enable to traverse circular references.

      // Traverse recursively in root folder for child entities.
      rootTraversal.loopTo(rootTraversal.getName());

      // Traverse recursively in Datacenter parent to {host, vm} folders.
      rootTraversal.loopTo(dcTraversal.getName());
      // The root step can also continue into a datacenter's host folder.
      rootTraversal.loopTo(computeResourceTraversal.getName());

      // .. to compute resource pool that has child resource pool(s) and vm(s)
      rootTraversal.loopTo(computeResourcePoolTraversal.getName());
      // The root step may also jump straight into the resource-pool steps, so pools nested in
      // folders are still explored.
      rootTraversal.loopTo(resourcePoolPoolTraversal.getName());

      // .. from datacenter to the root folder in order to start processing again from the top.
      dcTraversal.loopTo(rootTraversal.getName());

      // After the host folder, processing restarts at the root step so nested folders and clusters
      // are walked too.
      computeResourceTraversal.loopTo(rootTraversal.getName());

      // .. from Compute Resource to the root folder in order to start processing again from the top.
      computeResourcePoolTraversal.loopTo(rootTraversal.getName());

      // .. from Host to the root folder in order to start processing again from the top.
      hostSystemTraversal.loopTo(rootTraversal.getName());

      // A compute resource's pool step may repeat itself.
      computeResourcePoolTraversal.loopTo(computeResourcePoolTraversal.getName());

      // .. from ResourcePool to other ResourcePools(child).
      resourcePoolPoolTraversal.loopTo(resourcePoolPoolTraversal.getName());

      // The single property spec limits the results to VirtualMachine name and instance UUID,
      // while the object spec walks the whole graph built above.
      return new PropertyCollector.FilterSpec(
         new PropertyCollector.PropertySpec[] { vmPropertySpec },
         new PropertyCollector.ObjectSpec[] { specBuilder.build() },
         true);
   }
}
