/* Stand-in for the vmodl bindings: the privileges and permissions of a disaster-recovery server's users. */
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface AuthorizationManager extends ManagedObject {

   /** As the VC call: one answer per entity, telling for each privilege whether the user holds it. */
   void hasUserPrivilegeOnEntities(ManagedObjectReference[] entities, String userName, String[] privId,
         Future<com.vmware.vim.binding.vim.AuthorizationManager.EntityPrivilege[]> result);

   void setEntityPermissions(ManagedObjectReference entity, Permission[] permission, Future<Void> result);

   void removeEntityPermission(ManagedObjectReference entity, String user, boolean isGroup, Future<Void> result);
}
