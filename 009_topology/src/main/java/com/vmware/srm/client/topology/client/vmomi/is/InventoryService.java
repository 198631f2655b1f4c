package com.vmware.srm.client.topology.client.vmomi.is;

import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.vim.binding.dataservice.ServiceInformation;

/**
 * Inventory service.
 */
public interface InventoryService extends
      Service<com.vmware.vim.binding.dataservice.Service, ServiceInformation> {

}
