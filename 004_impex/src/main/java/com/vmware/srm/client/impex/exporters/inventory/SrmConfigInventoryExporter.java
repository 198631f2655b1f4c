/*
 * Binds the generic inventory exporter to the SRM Config VM, resource pool and compute resource
 * types and converters. It relies on the default props provider from the three-argument
 * constructor.
 */
package com.vmware.srm.client.impex.exporters.inventory;

import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeVirtualMachine;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.SrmConfigVirtualMachineConverter;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.computeRes.IeSrmConfigComputeResource;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.computeRes.SrmConfigComputeResourceConverter;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool.IeSrmConfigResourcePool;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool.SrmConfigResPoolConverter;

/**
 * Exporter of the DR inventory data from SRM Config.
 *
 */
public class SrmConfigInventoryExporter extends
    InventoryExporter<IeVirtualMachine, SrmConfigVirtualMachineConverter,
        IeSrmConfigResourcePool, IeSrmConfigComputeResource>  {

    /**
     * Static converters are shared by every instance of this exporter.
     */
    private static final SrmConfigVirtualMachineConverter VM_CONVERTER =
            new SrmConfigVirtualMachineConverter();

    private static final SrmConfigResPoolConverter RES_POOL_CONVERTER =
            new SrmConfigResPoolConverter();

    /**
     * Built on the same VM and resource pool converter instances that are passed to super, so
     * nested conversion inside compute resources uses the same objects.
     */
    private static final SrmConfigComputeResourceConverter COMPUTE_RES_CONVERTER =
            new SrmConfigComputeResourceConverter(VM_CONVERTER, RES_POOL_CONVERTER);

    /**
     * No props provider is passed, so the base class creates a default one.
     */
    public SrmConfigInventoryExporter() {
        super(VM_CONVERTER, RES_POOL_CONVERTER, COMPUTE_RES_CONVERTER);
    }

}
