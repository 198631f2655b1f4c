/*
 * Sets permissions on an SRM entity at the local or peer site. handle chooses the SRM service from
 * the input's isLocal flag and fetches its service content, and setPermissions then calls
 * setEntityPermissions on the SRM authorization manager. A recovery or replication folder entity
 * is first rewritten to a DrFolder reference, and that reference is stamped on every permission.
 * When the entity is the site itself (DrServiceInstance), a second call copies the same principals
 * and roles onto the storage manager with propagation turned on. A failure of that second call
 * surfaces as a localized RuntimeException. On success the caller receives DrData.EMPTY.
 */
package com.vmware.srm.client.sites.permissions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.SiteL10N;
import com.vmware.srm.client.sites.permissions.data.AddPermissionData;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.AuthorizationManager;
import com.vmware.vim.binding.dr.Permission;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;

@DrInputType(AddPermissionData.class)
public class ManagePermissionsDataHandler implements SrmRequestHandler {

   @Override
   public Promise<DrData> handle(DrData input, SrmRequestContext context) {
      AddPermissionData addData = (AddPermissionData) input;
      // getSrmService takes a remote flag, so the input's isLocal value is negated.
      Promise<SrmService> srmPromise = TopologyUtil.getSrmService(context, !addData.isLocal());
      Promise<ServiceInstanceContent> serviceInstanceContentPromise = srmPromise.thenCompose(Service::getContent);
      // The content promise already depends on srmPromise; combining the two hands the callback
      // both the service, which is needed to create stubs, and its content.
      return srmPromise.thenCombineCompose(serviceInstanceContentPromise,
                                           (srmService, content) -> setPermissions(addData, srmService, content))
                       .thenApply(aVoid -> DrData.EMPTY);
   }

   private Promise<Void> setPermissions(AddPermissionData addData, SrmService srm, ServiceInstanceContent content) {
      ManagedObjectReference srmAuthManager = content.getAuthorizationManager();
      AuthorizationManager authorizationManager = (AuthorizationManager) srm.createStub(srmAuthManager);
      Permission[] privileges = addData.getPrivilege();
      // This must run before setEntityPermissions: it may rewrite the entity of each privilege in
      // place, and the same array is sent in the call below.
      MoRefData entity = setPrivilegesEntity(privileges, addData.getEntity());
      FuturePromise<Void> sitePermissionsFp = new FuturePromise<>();
      authorizationManager.setEntityPermissions(entity, privileges, sitePermissionsFp);
      // The storage manager step is chained after the entity call, so it starts only once that
      // call has resolved.
      return sitePermissionsFp.thenCompose(succeeded -> {
         // The original entity type is checked here. Only folder types are rewritten above, so the
         // DrServiceInstance check is unaffected by that rewrite.
         if (addData.getEntity().getType().equals("DrServiceInstance")) {
            ManagedObjectReference storageManager = content.getStorageManager();
            // Each permission is copied into a new Permission aimed at the storage manager, so the
            // privileges array itself is not altered by this step.
            Permission[] smPermissions = Arrays.stream(privileges)
                                               .map(privilege -> toStorageManagerPermission(privilege,
                                                                                            storageManager))
                                               .toArray(Permission[]::new);
            FuturePromise<Void> storageManagerPermissionsFp = new FuturePromise<>();
            authorizationManager.setEntityPermissions(storageManager, smPermissions, storageManagerPermissionsFp);
            return storageManagerPermissionsFp
                  .materialize().thenApply(pr -> {
                     if (pr.isSuccessful()) {
                        return null;
                     }
                     throw new RuntimeException(SiteL10N.localize("permissions.storageManagerPermissions.failed"),
                                                pr.getError());
                  });
         }
         // Entities other than the site complete after the single setEntityPermissions call.
         return Promises.resolve(null);
      });


   }

   /**
    * Copies the principal, group flag and role, points the permission at the storage manager and
    * forces propagate to true. For example, a site permission with propagate false still becomes a
    * propagating permission on the storage manager.
    */
   private Permission toStorageManagerPermission(Permission privilege, ManagedObjectReference storageManager) {
      Permission result = new Permission();
      result.entity = storageManager;
      result.group = privilege.group;
      result.principal = privilege.principal;
      result.roleId = privilege.roleId;
      result.propagate = true;
      return result;
   }

   /**
    * Replaces a DR recovery or replication folder entity with the matching DR folder entity
    * and sets it on all given privileges.
    *
    * @param privileges - Permission array
    * @param  entity - Any of new permission entity, from DR tree or VC tree
    * @return DR permission entity, folder entity or untouched.
    */
   private MoRefData setPrivilegesEntity(Permission[] privileges, MoRefData entity) {
      // Example: a DrRecoveryFolder with value v and server guid g becomes a DrFolder with value v
      // and guid g. Any other type is returned as is, and the privileges are left untouched.
      if ("DrRecoveryFolder".equals(entity.getType()) || "DrReplicationFolder".equals(entity.getType())) {
         MoRefData folderEntity = new MoRefData(new ManagedObjectReference("DrFolder",
                                                                           entity.getValue(),
                                                                           entity.getServerGuid()));
         Arrays.stream(privileges).forEach(privilege -> privilege.setEntity(folderEntity));
         return folderEntity;
      }
      return entity;
   }
}
