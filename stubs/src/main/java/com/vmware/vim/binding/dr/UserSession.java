/* Stand-in for the vmodl bindings: a session on a disaster-recovery server. */
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class UserSession extends DataObjectImpl {

   private ManagedObjectReference[] remoteSites;
   private String userName;

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public ManagedObjectReference[] getRemoteSites() {
      return remoteSites;
   }

   public void setRemoteSites(ManagedObjectReference[] remoteSites) {
      this.remoteSites = remoteSites;
   }
}
