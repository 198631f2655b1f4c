/*
 * Returns the roles that can be assigned in permissions for the local or peer vCenter. The Boolean
 * input means "local" and is negated into a remote flag. Once the extension server's SRM guid
 * resolves, the handler fetches the role list through RoleListHelper. It drops the View and
 * Anonymous roles, replaces the tagging admin label with localized text, and maps each remaining
 * role to a RoleData.
 */
package com.vmware.srm.client.sites.permissions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.sites.SiteL10N;
import com.vmware.srm.client.sites.permissions.data.RoleData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.vim.AuthorizationManager;

@DrInputType(BooleanDrData.class)
public class RolesRequestHandler implements SrmRequestHandler {

   private static final String INVENTORY_SERVICE_TAGGING_TAGGING_ADMIN = "InventoryService.Tagging.TaggingAdmin";
   /**
    * Role ids of the built-in View and Anonymous roles, which are left out of the result.
    */
   private static final int VIEW_ID = -3;
   private static final int ANONYMOUS_ID = -4;

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      boolean isLocal = ((BooleanDrData) input).getValue();
      // getDomains takes a remote flag, so a true "local" input means remote = false.
      return getDomains(!isLocal, context);
   }

   private Promise<? extends DrData> getDomains(boolean remote, SrmRequestContext context) {
      // The role query starts only after the SRM service's guid has resolved.
      return ((SrmService)((SrmServer)context.extServer()).service())
                             .getGuid().thenCompose(guid -> {
                                Promise<AuthorizationManager.Role[]> roles = RoleListHelper.getRoles(context, remote);
                                return roles.thenApply(roleList -> {
                                   DrDataList<RoleData> roleDataList = new DrDataList<>();
                                   for (AuthorizationManager.Role role : roleList) {
                                      // Exclude 'View' and 'Anonymous' roles
                                      if (role.getRoleId() != ANONYMOUS_ID && role.getRoleId() != VIEW_ID) {
                                         String label = role.getInfo().getLabel();
                                         // Uses the same substitution as the role map in
                                         // PermissionsDataHandler, so both show the same text for
                                         // this role.
                                         if (label.equals(INVENTORY_SERVICE_TAGGING_TAGGING_ADMIN)) {
                                            label = SiteL10N.localize("permissions.taggingAdmin");
                                         }
                                         // Each RoleData keeps the role id, system flag, internal
                                         // name, display label and privilege list.
                                         roleDataList.add(new RoleData(role.getRoleId(), role.isSystem(), role.getName(),
                                               label, role.getPrivilege()));
                                      }
                                   }
                                   return roleDataList;
                                });
                             });

   }
}
