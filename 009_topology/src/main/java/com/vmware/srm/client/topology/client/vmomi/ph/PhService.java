package com.vmware.srm.client.topology.client.vmomi.ph;

import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.vim.binding.phonehome.data.ConsentConfigurationData;
import com.vmware.vim.binding.phonehome.service.ConsentConfigurationService;

/**
 * Phone Home service.
 */
public interface PhService extends
      Service<ConsentConfigurationService, ConsentConfigurationData> {

}
