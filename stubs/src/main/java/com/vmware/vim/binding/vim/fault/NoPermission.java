/* Stand-in for the vmodl bindings: the caller lacks a privilege on an object. */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SecurityError;

public class NoPermission extends SecurityError {

   private ManagedObjectReference object;
   private String privilegeId;

   public ManagedObjectReference getObject() {
      return object;
   }

   public void setObject(ManagedObjectReference object) {
      this.object = object;
   }

   public String getPrivilegeId() {
      return privilegeId;
   }

   public void setPrivilegeId(String privilegeId) {
      this.privilegeId = privilegeId;
   }
}
