/* Stand-in for the vmodl bindings: the consent settings of a phone-home service. */
package com.vmware.vim.binding.phonehome.service;

import com.vmware.vim.binding.phonehome.data.ConsentConfigurationData;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ConsentConfigurationService extends ManagedObject {

   void get(Future<ConsentConfigurationData> result);
}
