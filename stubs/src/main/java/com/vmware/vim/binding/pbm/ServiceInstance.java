/* Stand-in for the vmodl bindings: the root object of a storage policy server. */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface ServiceInstance extends ManagedObject {

   void retrieveContent(Future<ServiceInstanceContent> result);

   void getPbmDebugManager(Future<ManagedObjectReference> result);
}
