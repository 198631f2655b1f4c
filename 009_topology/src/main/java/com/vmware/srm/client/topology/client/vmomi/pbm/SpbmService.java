package com.vmware.srm.client.topology.client.vmomi.pbm;

import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;

/**
 * SPBM service.
 */
public interface SpbmService extends
      Service<ServiceInstance, ServiceInstanceContent> {

}
