package com.vmware.srm.client.topology.client.vmomi.availability.hms;

import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.vim.binding.hms.ServiceInstance;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

/**
 * Interface to denote HMS related {@link Service}.
 */
public interface HmsService extends Service<ServiceInstance, ServiceInstanceContent> {

   /**
    * Returns HMS http configuration which is required to build http requests to HMS via its API.
    * @return HMS http configuration.
    */
   HttpConfiguration getHttpConfiguration();
}
