package com.vmware.srm.client.topology.client.vmomi.availability.srm;

import com.vmware.srm.client.topology.client.vmomi.availability.PcUpdatesService;
import com.vmware.vim.binding.dr.ServiceInstance;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

/**
 * SRM API service.
 */
public interface SrmService extends
      PcUpdatesService<ServiceInstance, ServiceInstanceContent> {

   /**
    * @return The HTTP configuration for the service.
    */
   HttpConfiguration getHttpConfiguration();
}
