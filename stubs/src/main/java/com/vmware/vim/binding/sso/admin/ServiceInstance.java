/* Stand-in for the vmodl bindings: the root object of an SSO administration service. */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ServiceInstance extends ManagedObject {

   void retrieveServiceContent(Future<ServiceContent> result);
}
