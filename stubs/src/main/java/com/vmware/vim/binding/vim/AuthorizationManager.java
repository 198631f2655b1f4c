/* Stand-in for the vmodl bindings: the roles and privileges of a VC server's users. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface AuthorizationManager extends ManagedObject {

   Role[] getRoleList();

   /** One answer per entity, in their order, telling for each privilege whether the user holds it. */
   void hasUserPrivilegeOnEntities(ManagedObjectReference[] entities, String userName, String[] privId,
         Future<EntityPrivilege[]> result);

   public static class EntityPrivilege extends DataObjectImpl {

      private ManagedObjectReference entity;
      private PrivilegeAvailability[] privAvailability;

      public ManagedObjectReference getEntity() {
         return entity;
      }

      public void setEntity(ManagedObjectReference entity) {
         this.entity = entity;
      }

      public PrivilegeAvailability[] getPrivAvailability() {
         return privAvailability;
      }

      public void setPrivAvailability(PrivilegeAvailability[] privAvailability) {
         this.privAvailability = privAvailability;
      }
   }

   public static class PrivilegeAvailability extends DataObjectImpl {

      private String privId;
      private boolean granted;

      public String getPrivId() {
         return privId;
      }

      public void setPrivId(String privId) {
         this.privId = privId;
      }

      public boolean isGranted() {
         return granted;
      }

      public void setGranted(boolean granted) {
         this.granted = granted;
      }
   }

   /** A role: its id, whether it is built in, its name, display label and privileges. */
   public static class Role extends DataObjectImpl {

      public int roleId;
      private boolean system;
      private String name;
      private Description info;
      private String[] privilege;

      public int getRoleId() {
         return roleId;
      }

      public void setRoleId(int roleId) {
         this.roleId = roleId;
      }

      public boolean isSystem() {
         return system;
      }

      public void setSystem(boolean system) {
         this.system = system;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public Description getInfo() {
         return info;
      }

      public void setInfo(Description info) {
         this.info = info;
      }

      public String[] getPrivilege() {
         return privilege;
      }

      public void setPrivilege(String[] privilege) {
         this.privilege = privilege;
      }
   }
}
