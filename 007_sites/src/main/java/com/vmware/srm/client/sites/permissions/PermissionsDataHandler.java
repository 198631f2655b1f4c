/*
 * Builds the list of permissions that apply to a selected SRM entity, including permissions
 * inherited from its ancestors. handle maps recovery and replication folder references to
 * DrFolder. It then starts two requests in parallel: a property collector read of the entity and
 * its whole parentEntity chain (permissions, parent links, folder names and site name), and the
 * vCenter role list for the entity's server guid. getDataFromPcResult walks from the entity up
 * that chain and keeps, for each principal, the first applicable permission it meets.
 * createPermissionsData turns each kept permission into a PermissionsData with its role name and
 * "defined on" text. Results are keyed by principal, so each principal yields at most one row.
 */
package com.vmware.srm.client.sites.permissions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;
import com.vmware.srm.client.sites.SiteL10N;
import com.vmware.srm.client.sites.permissions.data.PermissionsData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.dr.Permission;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.SERVICE_INSTANCE;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

@DrInputType(MoRefData.class)
public class PermissionsDataHandler implements SrmRequestHandler {

   /**
    * Role label that getRolesIdToName replaces with localized text.
    */
   private static final String INVENTORY_SERVICE_TAGGING_TAGGING_ADMIN = "InventoryService.Tagging.TaggingAdmin";
   /**
    * Used as both the type and the value of the placeholder MoRefData attached to every row.
    */
   private static final String FAKE_PERMISSION = "fakePermission";

   @Override
   public Promise<DrDataList<PermissionsData>> handle(DrData input, SrmRequestContext context) {
      // MoRefData is a ManagedObjectReference, so the input serves directly as the requested
      // entity.
      ManagedObjectReference moRef = (MoRefData) input;
      ManagedObjectReference moRefRequest = fixFakeMoRefIfNeeded(moRef);
      SrmServersView view = ((SrmServersView) context.view());
      // Roles come from the vCenter matched by the entity's server guid and are fetched
      // concurrently with the property retrieval.
      Promise<AuthorizationManager.Role[]> allRolesPromise = RoleListHelper.getRoles(view,
                                                                                     moRefRequest.getServerGuid());
      return PCUtil
            .retrieveProperties(view, new PropertyCollector.FilterSpec[]{buildFilterSpec(moRefRequest)})
            .thenCombine(allRolesPromise, (pcResult, roles) -> {
               Map<Integer, String> rolesIdToName = getRolesIdToName(roles);
               // The same reference is passed twice. The first copy is the starting point that the
               // walk advances up the chain; the second stays fixed as the selected entity for
               // filtering and for the "defined on" checks.
               return new DrDataList<>(getDataFromPcResult(pcResult, moRefRequest, moRefRequest, rolesIdToName).values());
            });
   }

   private Map<String, PermissionsData> getDataFromPcResult(PcResult pcResult,
                                                            ManagedObjectReference permissionEntity,
                                                            ManagedObjectReference selectedEntity,
                                                            Map<Integer, String> rolesIdToName) {
      // A null starting entity yields an empty map without reading the property result.
      if (permissionEntity == null) {
         return Collections.emptyMap();
      }
      Map<String, PermissionsData> result = new HashMap<>();
      // The do-while processes the starting entity at least once, then one ancestor per pass,
      // until the parentEntity value read is null.
      do {
         Permission[] permissions =
               (Permission[]) pcResult.tryGetProperty(permissionEntity, "permission");
         String name = getEntityName(pcResult, permissionEntity);

         // An entity with no permissions still contributes its parent link, so the walk continues
         // past it.
         if (!ArrayUtils.isEmpty(permissions)) {
            result
                  .putAll(Arrays.stream(permissions)
                                .filter(permission -> ManagedObjectUtil.areEqual(selectedEntity,
                                                                                 permission.getEntity())
                                                      || permission.isPropagate())
                                .filter(permission -> !result
                                      .containsKey(permission.getPrincipal()))
                                .collect(HashMap::new,
                                         (map, permission) -> map
                                               .put(permission.getPrincipal(),
                                                    createPermissionsData(permission, selectedEntity,
                                                                          rolesIdToName
                                                                                .get(permission.getRoleId()),
                                                                          name)),
                                         Map::putAll));
         }
         // The filter spec traverses the whole parent chain, so each parent's properties are
         // already in the same PcResult.
         permissionEntity = (ManagedObjectReference) pcResult.tryGetProperty(permissionEntity, "parentEntity");
      } while (permissionEntity != null);
      return result;
   }

   /**
    * Example: a DrReplicationFolder with value f and guid g becomes a DrFolder f/g. Every other
    * type returns the same reference object.
    */
   private  ManagedObjectReference fixFakeMoRefIfNeeded(ManagedObjectReference moRefRequest) {
      return (!moRefRequest.getType().equals("DrReplicationFolder") &&
              !moRefRequest.getType().equals("DrRecoveryFolder")) ?
             moRefRequest :
             ClientUtils.createMoRef("DrFolder",
                                     moRefRequest.getValue(),
                                     moRefRequest.getServerGuid());
   }

   /**
    * moRefRequest here is the selected entity, and it is compared against the entity on which the
    * permission is actually defined.
    */
   private PermissionsData createPermissionsData(Permission permission,
                                                 ManagedObjectReference moRefRequest,
                                                 String roleName, String name) {
      ManagedObjectReference entity = permission.getEntity();
      return new PermissionsData.Builder()
            .setEntity(new MoRefData(entity))
            .setPrincipal(permission.getPrincipal())
            .setGroup(permission.isGroup())
            .setRoleId(permission.getRoleId())
            .setRoleName(roleName)
            .setFakePermission(new MoRefData(FAKE_PERMISSION, FAKE_PERMISSION, entity.getServerGuid()))
            .setPropagate(permission.isPropagate())
            .setDefinedOnThisObject(ManagedObjectUtil.areEqual(moRefRequest, entity))
            .setDefinedOnText(setDefinedOn(name, ManagedObjectUtil.areEqual(moRefRequest, entity),
                                           permission.isPropagate()))
            .build();
   }

   /**
    * Only sites (via their site name) and folders (via their name) are named; any other entity
    * type gives an empty string.
    */
   private String getEntityName(PcResult pcResult, ManagedObjectReference moRef) {
      String name = "";
      if ("DrServiceInstance".equals(moRef.getType())) {
         name = (String) pcResult.tryGetProperty(moRef, SERVICE_INSTANCE.CONTENT_.SITE_NAME);
      }
      else if ("DrFolder".equals(moRef.getType())) {
         name = (String) pcResult.tryGetProperty(moRef, "name");
      }
      return name;
   }

   /**
    * Collectors.toMap throws IllegalStateException if two roles share a role id.
    */
   private Map<Integer, String> getRolesIdToName(AuthorizationManager.Role[] roles) {
      return Arrays.stream(roles)
            .collect(Collectors.toMap(role -> role.roleId, role -> {
               String roleName = role.getInfo().getLabel();
               return INVENTORY_SERVICE_TAGGING_TAGGING_ADMIN.equals(roleName) ?
                     SiteL10N.localize("permissions.taggingAdmin") : roleName;
            }));
   }

   /**
    * Example: a permission inherited from folder "Prod" gets the text "Prod". A permission on the
    * selected entity itself gets the localized true or false text, depending on whether it
    * propagates.
    */
   private  String setDefinedOn(String name, boolean isDefinedOnThisObject, boolean isPropagated) {
      String definedOnText = name;

      if (isDefinedOnThisObject) {
         definedOnText = isPropagated ?
                         SiteL10N.localize("permissions.definedOnEntity.true") :
                         SiteL10N.localize("permissions.definedOnEntity.false");
      }
      return definedOnText;
   }

   /**
    * The DrManagedEntity spec supplies the parent link and permissions for every entity on the
    * chain; the folder and site specs add the name fields that getEntityName reads.
    */
   private PropertyCollector.PropertySpec[] getPropertySpecs() {
      PropertyCollector.PropertySpec managedEntityPropSpec =
            PCUtil.createPropertySpec("DrManagedEntity", new String[]{"parentEntity", "permission"});

      PropertyCollector.PropertySpec folderPropSpec = PCUtil.createPropertySpec("DrFolder", new String[]{"name"});

      PropertyCollector.PropertySpec sitePropSpec =
            PCUtil.createPropertySpec("DrServiceInstance", new String[]{SERVICE_INSTANCE.CONTENT_.SITE_NAME});

      return new PropertyCollector.PropertySpec[]{folderPropSpec, managedEntityPropSpec, sitePropSpec};
   }

   private PropertyCollector.FilterSpec buildFilterSpec(ManagedObjectReference moRef) {
      ObjectSpecBuilder specBuilder = getSpecBuilderForFolder(moRef);

      return new PropertyCollector.FilterSpec(getPropertySpecs(),
                                              new PropertyCollector.ObjectSpec[]{specBuilder.build()},
                                              true);
   }

   private ObjectSpecBuilder getSpecBuilderForFolder(ManagedObjectReference moRef) {
      // Follows parentEntity repeatedly up to the root
      ObjectSpecBuilder specBuilder = new ObjectSpecBuilder(moRef, false);
      ObjectSpecBuilder.TraversalSpecBuilder parent = specBuilder.traverseTo("parentEntity");
      ObjectSpecBuilder.TraversalSpecBuilder grandParent = parent.traverseTo("parentEntity");
      // The grandparent step loops back to itself by name, so the traversal keeps following
      // parentEntity beyond two levels until an entity has no parent.
      grandParent.loopTo(grandParent.getName());
      return specBuilder;
   }
}
