package com.vmware.srm.client.topology.client.vmomi.vc;

import com.vmware.srm.client.topology.client.vmomi.availability.PcUpdatesService;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;

/**
 * VC service.
 */
public interface VcService extends PcUpdatesService<ServiceInstance, ServiceInstanceContent> {

}
