package com.vmware.srm.client.impex.configurables.inventory.datacenter.computeRes;

import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeVirtualMachine;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool.IeSrmConfigResourcePool;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Data transfer object for compute resources.
 */
@XmlRootElement(name = "ComputeResource")
public class IeSrmConfigComputeResource extends IeComputeResource<IeVirtualMachine, IeSrmConfigResourcePool> {

}
