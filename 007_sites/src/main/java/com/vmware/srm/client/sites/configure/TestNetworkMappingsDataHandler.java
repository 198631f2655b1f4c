/*
 * Supplies test-network mappings for configuring test networks of the peer site from the local
 * one. Both overrides invert the request's local flag, so the inherited handler treats the data as
 * belonging to the opposite site. The SRM server is looked up with that inverted flag, its
 * inventory mapper is fetched, and each test network mapping is converted into TestNetworkDrData.
 */
package com.vmware.srm.client.sites.configure;

import com.vmware.dr.client.shared.data.mappings.TestNetworkDrData;
import com.vmware.dr.client.shared.testNetworks.TestNetworksDataHandler;
import com.vmware.dr.client.shared.testNetworks.data.TestNetworkRequestData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.InventoryMapperBase;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

@DrInputType(value = TestNetworkRequestData.class)
public class TestNetworkMappingsDataHandler extends TestNetworksDataHandler {
    @Override
    protected boolean isLocalTestNetworkData(SrmRequestContext context, TestNetworkRequestData
            data) {
        // since we are configuring mappings on local site for test networks on peer site -> negate
        return !data.isLocalServer();
    }

    /**
     * Failures of the server, mapper or mapping lookup are not caught here and reject the returned
     * promise.
     */
    @Override
    protected Promise<Collection<TestNetworkDrData>> retrieveTestNetworkMappings(SrmRequestContext
            context, TestNetworkRequestData data) {
        return TopologyUtil
                .getSrmServer(context, !data.isLocalServer())
                // since we are configuring mappings on local site for test networks on peer site
                .thenCompose(srmServer -> InventoryMappingUtil
                        .getInventoryMapper((SrmServersView) context.view(), srmServer))
                .thenCompose(inventoryMapper -> {
                    // The FuturePromise is handed to the mapper as its callback and completes with
                    // the mapping array; a null array is then treated as empty, giving an empty
                    // list.
                    FuturePromise<InventoryMapperBase.TestNetworkMapping[]> testNetworkMappingsFP =
                            new FuturePromise<>();
                    inventoryMapper.getTestNetworkMappings(testNetworkMappingsFP);
                    return testNetworkMappingsFP;
                })

                .thenApply(inventoryTestNetworks -> Arrays.stream(inventoryTestNetworks == null
                        ? new InventoryMapperBase.TestNetworkMapping[0] : inventoryTestNetworks)
                        .map(TestNetworkDrData::fromTestNetworkInventoryMapping)
                        .collect(Collectors.toList()));
    }
}
