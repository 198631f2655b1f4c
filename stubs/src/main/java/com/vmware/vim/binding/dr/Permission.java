/* Stand-in for the vmodl bindings: a role granted to a user or group on a disaster-recovery entity. */
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class Permission extends DataObjectImpl {

   public ManagedObjectReference entity;
   public String principal;
   public boolean group;
   public int roleId;
   public boolean propagate;

   public Permission() {
   }

   public ManagedObjectReference getEntity() {
      return entity;
   }

   public void setEntity(ManagedObjectReference entity) {
      this.entity = entity;
   }

   public String getPrincipal() {
      return principal;
   }

   public void setPrincipal(String principal) {
      this.principal = principal;
   }

   public boolean isGroup() {
      return group;
   }

   public void setGroup(boolean group) {
      this.group = group;
   }

   public int getRoleId() {
      return roleId;
   }

   public void setRoleId(int roleId) {
      this.roleId = roleId;
   }

   public boolean isPropagate() {
      return propagate;
   }

   public void setPropagate(boolean propagate) {
      this.propagate = propagate;
   }
}
