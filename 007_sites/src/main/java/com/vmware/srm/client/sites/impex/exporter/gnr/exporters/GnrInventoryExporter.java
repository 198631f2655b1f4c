/*
 * Builds the inventory exporter for the Gnr virtual machine, resource pool and compute resource
 * types by passing one fixed set of converters and a props provider to the generic
 * InventoryExporter base class.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.exporters;

import com.vmware.srm.client.impex.exporters.inventory.InventoryExporter;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.GnrComputeResourceConverter;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.GnrInventoryPropsProvider;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.GnrResPoolConverter;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.GnrVirtualMachineConverter;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.datacenter.IeGnrComputeResource;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.datacenter.IeGnrResourcePool;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.datacenter.IeGnrVirtualMachine;

public class GnrInventoryExporter extends InventoryExporter<IeGnrVirtualMachine,
        GnrVirtualMachineConverter, IeGnrResourcePool, IeGnrComputeResource> {

    /**
     * These converters are static, so every GnrInventoryExporter instance shares the same
     * converter objects.
     */
    private static final GnrVirtualMachineConverter VM_CONVERTER = new GnrVirtualMachineConverter();
    private static final GnrResPoolConverter RES_POOL_CONVERTER = new GnrResPoolConverter();
    /**
     * The compute resource converter is given the same VM and resource pool converter instances
     * that the base class receives, so nested VMs and pools are converted the same way as
     * top-level ones.
     */
    private static final GnrComputeResourceConverter COMPUTE_RES_CONVERTER =
            new GnrComputeResourceConverter(VM_CONVERTER, RES_POOL_CONVERTER);
    private static final GnrInventoryPropsProvider PROPS_PROVIDER = new GnrInventoryPropsProvider();

    public GnrInventoryExporter() {
        super(VM_CONVERTER, RES_POOL_CONVERTER, COMPUTE_RES_CONVERTER, PROPS_PROVIDER);
    }

}
