/*
 * Exports one site's inventory mappings as a single IeMappings. First it retrieves the properties
 * behind a pair server reference and reads five mapping arrays off the "DrInventoryMapper" object.
 * Network mappings are then joined with IP subnet mappings from the paired SRM service. Storage
 * profile mappings are joined with the profile lists of both the paired and the local SPBM
 * services. Once both asynchronous branches finish, MappingsConverter.fromVmodl merges everything
 * with the folder, resource pool and test network mappings. The local flag decides which pair
 * counts as local and which as paired, and every step flips consistently with it.
 */
package com.vmware.srm.client.impex.exporters.mappings;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.configurables.mappings.IeMappings;
import com.vmware.srm.client.impex.configurables.mappings.IeNetworkMapping;
import com.vmware.srm.client.impex.configurables.mappings.IeStorageProfileMapping;
import com.vmware.srm.client.impex.configurables.mappings.MappingsConverter;
import com.vmware.srm.client.impex.configurables.mappings.NetworkMappingsConverter;
import com.vmware.srm.client.impex.configurables.mappings.StorageProfileMappingsConverter;
import com.vmware.srm.client.impex.exporters.SingleSiteExporter;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.impex.tool.SrmServersDataWrapper;
import com.vmware.srm.client.impex.utils.MappingUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.srm.client.topology.client.vmomi.pbm.SpbmService;
import com.vmware.vim.binding.dr.InventoryMapperBase;
import com.vmware.vim.binding.dr.IpSubnetMapper;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.Collections;
import java.util.List;

/**
 * The exporter of the site-wide and domain-wide mappings defined in the DR package.
 * Relies on the SRM topology for the actual retrieval.
 */
public class MappingsExporter extends SingleSiteExporter<IeMappings> {

    @Override
    protected Promise<List<IeMappings>> getSingleSiteConfigurables(boolean local) {
        SrmServersDataWrapper serversData = ImpexExportSrmContext.getServersDataWrapper();
        // Despite its name, this holds the local pair's pairServerVmomiRef when local is true and
        // the remote pair's otherwise; it is the object the filter spec queries.
        ManagedObjectReference remoteSite = local ? serversData.getLocalPair().pairServerVmomiRef() :
                serversData.getRemotePair().pairServerVmomiRef();

        // thenCompose is used because the conversion step itself returns a Promise that must be
        // waited on.
        Promise<IeMappings> localMappingsPromise =
                PCUtil.retrieveProperties(
                        serversData.getView(),
                        new PropertyCollector.FilterSpec[] {
                                MappingsConverter.getFilterSpec(remoteSite)
                        }
                ).thenCompose(localPcResult -> convertMappings(localPcResult, local));

        return localMappingsPromise
                .thenApply(Collections::singletonList);
    }

    /**
     * Locates the inventory mapper in the property result under the name "DrInventoryMapper", then
     * reads each of its five mapping arrays by property name.
     */
    private Promise<IeMappings> convertMappings(PcResult pcResult, boolean local) {
        ManagedObjectReference inventoryMapper =
                MappingsConverter.getInventoryMapper(pcResult, "DrInventoryMapper");

        InventoryMapperBase.FolderMapping[] localFolders =
                pcResult.getProperty(inventoryMapper, "folderMappings");

        InventoryMapperBase.ResourcePoolMapping[] localResources =
                pcResult.getProperty(inventoryMapper, "resourcePoolMappings");

        InventoryMapperBase.NetworkMapping[] localNetworks =
                pcResult.getProperty(inventoryMapper, "networkMappings");

        InventoryMapperBase.StorageProfileMapping[] localStorageProfiles =
                pcResult.getProperty(inventoryMapper, "storageProfileMappings");

        InventoryMapperBase.TestNetworkMapping[] localTestNetworks =
                pcResult.getProperty(inventoryMapper, "testNetworkMappings");

        return convertMappings(localNetworks, localFolders, localResources,
                localStorageProfiles, localTestNetworks, local);
    }

    /**
     * Resolves the servers on both sides relative to local; for example, with local true the
     * paired server and content are the remote pair's, and the local SPBM service is the local
     * pair's.
     */
    private Promise<IeMappings> convertMappings(InventoryMapperBase.NetworkMapping[] networks,
            InventoryMapperBase.FolderMapping[] folders,
            InventoryMapperBase.ResourcePoolMapping[] resources,
            InventoryMapperBase.StorageProfileMapping[] storageProfiles,
            InventoryMapperBase.TestNetworkMapping[] testNetworks, boolean local) {

        SrmServersDataWrapper serversData = ImpexExportSrmContext.getServersDataWrapper();

        SrmServer pairedSrmServer = local ? serversData.getRemotePair().server() :
                serversData.getLocalPair().server();

        SrmServer localSrmServer = local ? serversData.getLocalPair().server() :
                serversData.getRemotePair().server();

        ServiceInstanceContent pairedContent =
                local ? serversData.getRemoteContent() : serversData.getLocalContent();

        // convertStorageProfiles is called eagerly as an argument, so both asynchronous branches
        // are started before either completes; the combiner runs only when both have results.
        return convertNetworks(pairedSrmServer.service(), pairedContent, networks)
                .thenCombine(convertStorageProfiles(storageProfiles,
                        pairedSrmServer.vc().spbmService(),
                        localSrmServer.vc().spbmService()),
                        (convertedNetworks, convertedStorageProfiles) ->
                                MappingsConverter.fromVmodl(
                                        folders, resources, testNetworks, local,
                                        convertedNetworks, convertedStorageProfiles));
    }

    /**
     * Joins the inventory network mappings with the IP subnet mappings of the given SRM service.
     */
    private Promise<IeNetworkMapping[]> convertNetworks(SrmService srmService,
            ServiceInstanceContent content, InventoryMapperBase.NetworkMapping[] mappings) {
        // Without an SRM service no subnet lookup is made and an empty network mapping array is
        // returned, so any retrieved network mappings are not exported; the other mapping kinds
        // are still exported.
        if (srmService == null) {
            return Promises.resolve(new IeNetworkMapping[0]);
        }

        return MappingUtil.getIpSubnetMapper(srmService, content)
                .thenCompose(ipSubnetMapper -> {
                    // The vmodl call reports through a callback, so a FuturePromise is passed as
                    // that callback and then chained.
                    FuturePromise<IpSubnetMapper.IPSubnetMapping[]> ipSubnetMappingsFp = new FuturePromise<>();
                    ipSubnetMapper.getIpSubnetMappings(ipSubnetMappingsFp);
                    return ipSubnetMappingsFp.thenApply(ipSubnetMappings ->
                            NetworkMappingsConverter.fromVmodl(mappings, ipSubnetMappings));
                });
    }

    /**
     * Fetches the paired and local profile lists independently and converts only once both have
     * arrived.
     */
    private Promise<IeStorageProfileMapping[]> convertStorageProfiles(
            InventoryMapperBase.StorageProfileMapping[] mappings, SpbmService pairedSpbmService,
            SpbmService localSpbmService) {
        return MappingUtil.getProfiles(pairedSpbmService).thenCombine(
                MappingUtil.getProfiles(localSpbmService),
                (pairedProfiles, localProfiles) -> StorageProfileMappingsConverter.fromVmodl(
                        mappings, pairedProfiles, localProfiles));
    }
}
