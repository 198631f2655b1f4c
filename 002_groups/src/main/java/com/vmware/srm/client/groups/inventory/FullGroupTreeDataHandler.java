/*
 * Returns the whole protection-group tree, folders and groups, in one request.
 * FullInventoryDataProvider does the fetching. The nested delegate supplies the filter types and
 * an object spec that starts at the requested node and follows childEntity at every depth.
 * Property specs, names, statuses and UI types come from GroupInventoryBaseProvider.
 */
package com.vmware.srm.client.groups.inventory;

import com.vmware.dr.client.shared.data.InventoryFilterData;
import com.vmware.dr.client.shared.providers.inventory.FullInventoryDataProvider;
import com.vmware.dr.client.shared.providers.inventory.InventoryTreePathDelegateProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Handler for returning the whole protection group inventory tree (folders and groups) by one request.
 */
@DrInputType(InventoryFilterData.class)
public class FullGroupTreeDataHandler implements SrmRequestHandler {
   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      InventoryFilterData filterData = (InventoryFilterData) input;
      // A null filter array becomes an empty list rather than null.
      List<String> filterTypes = filterData.getFilterTypes() == null ? Collections.emptyList() :
            Arrays.asList(filterData.getFilterTypes());

      FullInventoryDataProvider treePathDataProvider = new FullInventoryDataProvider(context,
            new FullGroupTreeDelegateProvider(filterTypes));

      return treePathDataProvider.getInventory();
   }

   /**
    * Overrides common inventory tree data provider to use custom one for protection groups.
    */
   private static class FullGroupTreeDelegateProvider extends GroupInventoryBaseProvider
         implements InventoryTreePathDelegateProvider {
      /**
       * Handed to the shared tree provider through getFilterTypes.
       */
      private List<String> _filterTypes;

      FullGroupTreeDelegateProvider(List<String> filterTypes) {
         this._filterTypes = filterTypes;
      }

      @Override
      public ObjectSpecBuilder getSpecBuilder(MoRefData requestNode) {
         // Every requested node is treated as a folder.
         return getSpecBuilderForFolder(requestNode);
      }

      @Override
      public List<String> getFilterTypes() {
         return _filterTypes;
      }

      /**
       * Object spec builder for folder, traversing its child entities recursively.
       */
      private ObjectSpecBuilder getSpecBuilderForFolder(ManagedObjectReference moref) {
         ObjectSpecBuilder specBuilder = new ObjectSpecBuilder(moref, false);

         ObjectSpecBuilder.TraversalSpecBuilder childTraversal = specBuilder.traverseTo("childEntity", false);
         // The traversal loops back to itself by name, so each child entity reached is traversed
         // again; this is how nested folders are reached at any depth.
         childTraversal.loopTo(childTraversal.getName());

         return specBuilder;
      }
   }
}
