/*
 * Supplies shared delegate behaviour for protection-group inventory trees: which properties to
 * read, how to recognise the root folder, and how to turn managed object references into inventory
 * items. getDefaultInventoryData creates empty items typed for the UI.
 * fillInventoryDataFromPcResult then fills them: folder names straight from the property result,
 * group names and statuses after an asynchronous status lookup. FullGroupTreeDataHandler's nested
 * provider extends this class and adds the object spec and filter types.
 */
package com.vmware.srm.client.groups.inventory;

import com.vmware.dr.client.shared.data.FolderInventoryData;
import com.vmware.dr.client.shared.data.groups.GroupData;
import com.vmware.dr.client.shared.providers.inventory.InventoryDelegateProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.inventory.data.GroupStatusData;
import com.vmware.srm.client.groups.providers.GroupStatusProvider;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.infrastructure.commonData.InventoryData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.dr.Folder;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.replication.PROTECTION_GROUP;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common methods for providing data for inventory tree based on protection groups.
 */
public abstract class GroupInventoryBaseProvider implements InventoryDelegateProvider {

   private static final Logger LOGGER = LoggerFactory.getLogger(GroupInventoryBaseProvider.class);

   /**
    * Folder names are set synchronously because they need only the property result. Groups also
    * need a status call, so their part of the work is deferred.
    */
   @Override
   public Promise<Map<ManagedObjectReference, InventoryData>> fillInventoryDataFromPcResult(
         Map<ManagedObjectReference, InventoryData> items, PcResult pcResult, ServersView view) {
      // Set folder names
      items.entrySet().stream()
            .filter(item -> ManagedObjectUtil.isOfType(item.getKey(), Folder.class))
            .forEach(item -> item.getValue().setName((String) pcResult.getProperty(item.getKey(), "name")));

      // The sub-map holds the same InventoryData objects as items, so updating its values also
      // updates the map that is returned.
      Map<ManagedObjectReference, InventoryData> groupItems = items.entrySet().stream()
            .filter(item -> ManagedObjectUtil.isOfType(item.getKey(), ProtectionGroup.class))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

      // No groups among the items means no status call; the map resolves at once with folder names
      // already set.
      if (groupItems.isEmpty()) {
         return Promises.resolve(items);
      }

      // Set group names and statuses
      Promise<GroupStatusProvider.GroupToStatusWithErrors> groupToStatusPromise =
         GroupStatusProvider.getStatus(groupItems.keySet()
               .toArray(new ManagedObjectReference[groupItems.keySet().size()]), view);

      return groupToStatusPromise
            .thenApply((groupsToStatus) -> {
               // Only groups that appear in the status response get a name and status; any other
               // group keeps its default data.
               List<GroupStatusProvider.GroupToStatus> groupToStatusList = groupsToStatus.getGroupToStatuses();
               groupToStatusList.forEach(groupToStatus -> {
                  ManagedObjectReference groupRef = groupToStatus.getRef();

                  InventoryData data = groupItems.get(groupRef);
                  data.setName((String) pcResult.getProperty(groupRef,
                        PROTECTION_GROUP.BASIC_SETTINGS_.NAME));
                  data.setData(new GroupStatusData(groupToStatus.getStatus()));
               });

               // The same map that came in is returned, now filled.
               return items;
            });
   }

   @Override
   public PropertyCollector.PropertySpec[] getPropertySpecs() {
      // Each spec requests the property the fill step reads as a name: "name" for folders, the
      // basic-settings name for groups. Both also request parentEntity.
      PropertyCollector.PropertySpec pgFolderPropSpec = PCUtil.createPropertySpec("DrFolder",
            new String[] { "parentEntity", "name" });

      PropertyCollector.PropertySpec pgPropSpec = PCUtil.createPropertySpec("DrReplicationProtectionGroup",
            new String[] { "parentEntity", PROTECTION_GROUP.BASIC_SETTINGS_.NAME });

      return new PropertyCollector.PropertySpec[] { pgFolderPropSpec, pgPropSpec };
   }

   @Override
   public boolean isRootFolder(ManagedObjectReference nodeRef) {
      // The root is recognised by its value string, not its type.
      return nodeRef.getValue().equals("DrReplicationRootFolder");
   }

   @Override
   public String getRootFolderHandlerPath() {
      return "listGroupRoots";
   }

   @Override
   public String getLocalizedGenericErrorMessage(Object... params) {
      return GroupL10N.localize("groups.inventory.tree.path.load.error", params);
   }

   @Override
   public String getFolderMorefType() {
      // Matches the type FolderChildrenDataHandler gives child folders.
      return "DrReplicationFolder";
   }

   @Override
   public InventoryData getDefaultInventoryData(ManagedObjectReference moref) {
      InventoryData result;

      // A Folder ref whose value is "DrReplicationRootFolder" gets type DrReplicationRootFolder,
      // and any other Folder gets DrReplicationFolder. A ProtectionGroup keeps its own ref.
      // Anything else is logged and thrown.
      if (ManagedObjectUtil.isOfType(moref, Folder.class)) {
         result = new FolderInventoryData();

         if (isRootFolder(moref)) {
            result.setMoRef(new MoRefData(ClientUtils.createMoRef(
               "DrReplicationRootFolder", moref.getValue(), moref.getServerGuid())));
         } else {
            result.setMoRef(new MoRefData(ClientUtils.createMoRef(
               "DrReplicationFolder", moref.getValue(), moref.getServerGuid())));
         }
      } else if (ManagedObjectUtil.isOfType(moref, ProtectionGroup.class)) {
         result = new GroupData();
         result.setMoRef(new MoRefData(moref));
      } else {
         // The moref is passed as the parameter of the localized message.
         RuntimeException e = new RuntimeException(getLocalizedGenericErrorMessage(moref));
         LOGGER.error("Unexpected object type: {}", moref.getType(), e);
         throw e;
      }

      return result;
   }
}
