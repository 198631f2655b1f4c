/*
 * Exports the DR inventory tree of one site as a one-element list. getSingleSiteConfigurables
 * picks the vCenter guid of the local or remote pair from the shared export context. It then asks
 * the property collector on the context's view for the properties described by a filter spec built
 * from that guid and the props provider. Finally it passes the result, with the three converters,
 * to InventoryConverter to build the tree root. The converters and props provider are fixed at
 * construction and reused by every call. The generic parameters tie the VM, resource pool and
 * compute resource types together so the three converters agree on them.
 */
package com.vmware.srm.client.impex.exporters.inventory;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.impex.configurables.inventory.IeInventoryTree;
import com.vmware.srm.client.impex.configurables.inventory.InventoryConverter;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeVirtualMachine;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.VirtualMachineConverterBase;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.computeRes.ComputeResourceConverter;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.computeRes.IeComputeResource;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool.IeResourcePool;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool.ResourcePoolConverter;
import com.vmware.srm.client.impex.exporters.SingleSiteExporter;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.impex.tool.SrmServersDataWrapper;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.Collections;
import java.util.List;

/**
 * This is the base class that handles the exporting of the DR folder-tree part of
 * the configurable data.
 *
 * It provides an interface for configuring various aspects of the process.
 * Namely, the type of VM to be exported and the properties of the VMs to be retrieved.
 *
 */

public class InventoryExporter<
        V extends IeVirtualMachine,
        C extends VirtualMachineConverterBase<V>,
        P extends IeResourcePool<V, P>,
        R extends IeComputeResource<V, P>
        > extends SingleSiteExporter<IeInventoryTree> {

    /**
     * Converter for single VMs; it is handed to InventoryConverter.rootFromVmodl alongside the
     * resource pool and compute resource converters.
     */
    private final C vmConverter;
    private final ResourcePoolConverter<V, C, P> resPoolConverter;
    private final ComputeResourceConverter<V, C, P, R> computeResConverter;
    /**
     * Decides which properties the filter spec asks the property collector for, so it shapes what
     * data the converters later see.
     */
    private final InventoryConverter.PropsProvider propsProvider;

    /**
     * Lets a caller supply its own props provider, which changes the properties retrieved for
     * every exported tree.
     */
    public InventoryExporter(
            C vmConverter,
            ResourcePoolConverter<V, C, P> resPoolConverter,
            ComputeResourceConverter<V, C, P, R> computeResConverter,
            InventoryConverter.PropsProvider propsProvider) {

        this.vmConverter = vmConverter;
        this.resPoolConverter = resPoolConverter;
        this.computeResConverter = computeResConverter;
        this.propsProvider = propsProvider;
    }

    /**
     * Same as the other constructor but uses a default InventoryConverter.PropsProvider.
     */
    public InventoryExporter(
            C vmConverter,
            ResourcePoolConverter<V, C, P> resPoolConverter,
            ComputeResourceConverter<V, C, P, R> computeResConverter) {

        this.vmConverter = vmConverter;
        this.resPoolConverter = resPoolConverter;
        this.computeResConverter = computeResConverter;
        this.propsProvider = new InventoryConverter.PropsProvider();
    }

    @Override
    protected Promise<List<IeInventoryTree>> getSingleSiteConfigurables(boolean local) {
        // Server data comes from the static export context rather than from a field, so each call
        // reads whatever the context holds at that time.
        SrmServersDataWrapper serversData = ImpexExportSrmContext.getServersDataWrapper();

        // When local is true the local pair's VC guid is used, otherwise the remote pair's.
        String vcGuid = local ? serversData.getLocalPair().server().vc().guid()
                : serversData.getRemotePair().server().vc().guid();

        // A single filter spec covers the whole inventory of the chosen vCenter; the conversion
        // runs only once the asynchronous retrieval completes.
        return PCUtil.retrieveProperties(serversData.getView(), new PropertyCollector.FilterSpec[] {
                InventoryConverter.getFilterSpec(
                        vcGuid, propsProvider
                )
        }).thenApply(pcResult -> {
            IeInventoryTree tree = new IeInventoryTree();
            // Marks which site the tree belongs to, matching the guid chosen above.
            tree.setLocal(local);
            // The root is built from the same vcGuid used for the query, with the id builder taken
            // from the export context.
            tree.setRoot(InventoryConverter.rootFromVmodl(
                    ImpexExportSrmContext.getIdBuilder(), pcResult, vcGuid, this.vmConverter,
                    this.resPoolConverter, this.computeResConverter
            ));
            // The exporter contract returns a list, but this exporter yields exactly one tree per
            // site.
            return Collections.singletonList(tree);
        });

    }

}
