/* Stand-in for the vmodl bindings: a session on a replication server. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class UserSession extends DataObjectImpl {

   private ManagedObjectReference[] hmsServers;

   public ManagedObjectReference[] getHmsServers() {
      return hmsServers;
   }

   public void setHmsServers(ManagedObjectReference[] hmsServers) {
      this.hmsServers = hmsServers;
   }
}
