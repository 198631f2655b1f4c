package com.vmware.dr.client.shared.providers.inventory;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.InventoryData;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.Map;

/**
 * What an inventory tree of one kind of object (groups, plans) needs from its module.
 */
public interface InventoryDelegateProvider {
   /**
    * Fills names and status of the nodes. The nodes of the map may be changed in place; the
    * resolved map holds at least the nodes that were changed.
    */
   Promise<Map<ManagedObjectReference, InventoryData>> fillInventoryDataFromPcResult(
         Map<ManagedObjectReference, InventoryData> items, PcResult pcResult, ServersView view);

   /** Property specs of folders and objects; they include "parentEntity". */
   PropertyCollector.PropertySpec[] getPropertySpecs();

   boolean isRootFolder(ManagedObjectReference nodeRef);

   /** Name of the request that lists the root folders of the paired sites. */
   String getRootFolderHandlerPath();

   String getLocalizedGenericErrorMessage(Object... params);

   /** UI type of the folders of the tree. */
   String getFolderMorefType();

   /** A node without name and status for an object of the tree. */
   InventoryData getDefaultInventoryData(ManagedObjectReference moref);
}
