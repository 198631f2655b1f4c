/*
 * A compute resource model typed to GNR VMs and pools, with the XML root element
 * GnrComputeResource and no members of its own.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.datacenter;

import com.vmware.srm.client.impex.configurables.inventory.datacenter.computeRes.IeComputeResource;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GnrComputeResource")
public class IeGnrComputeResource extends IeComputeResource<IeGnrVirtualMachine, IeGnrResourcePool> {

}
