/* Stand-in for the vmodl bindings: what a lookup service gives at its root. */
package com.vmware.vim.binding.lookup;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceContent extends DataObjectImpl {

   private ManagedObjectReference serviceRegistration;

   public ManagedObjectReference getServiceRegistration() {
      return serviceRegistration;
   }

   public void setServiceRegistration(ManagedObjectReference serviceRegistration) {
      this.serviceRegistration = serviceRegistration;
   }
}
