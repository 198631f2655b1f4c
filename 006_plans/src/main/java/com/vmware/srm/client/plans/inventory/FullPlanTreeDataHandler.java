/*
 * Returns the whole plans tree in one request. The handler builds a FullInventoryDataProvider with
 * a delegate that carries the requested filter types. The delegate reuses the plan property specs
 * and item filling from PlanInventoryBaseProvider. The only thing it adds is a property-collector
 * traversal that walks childEntity recursively from the requested node.
 */
package com.vmware.srm.client.plans.inventory;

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
 * Handler for data used by plans and plan folders tree
 */
@DrInputType(InventoryFilterData.class)
public class FullPlanTreeDataHandler
   implements SrmRequestHandler {

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {

      InventoryFilterData filterData = (InventoryFilterData) input;
      // A null filter array becomes an empty list, which the delegate passes on through
      // getFilterTypes.
      List<String> filterTypes = (filterData.getFilterTypes() == null) ?
            Collections.emptyList() : Arrays.asList(filterData.getFilterTypes());

      FullInventoryDataProvider treePathDataProvider = new FullInventoryDataProvider(context,
            new FullPlanTreeDelegateProvider(filterTypes));

      return treePathDataProvider.getInventory();
   }

   /**
    * A delegate whose whole job is to supply the traversal spec and the filter types; names, plan
    * states and default items come from the base class.
    */
   private static class FullPlanTreeDelegateProvider
      extends PlanInventoryBaseProvider
      implements InventoryTreePathDelegateProvider {

      /**
       * Set once in the constructor and returned unchanged by getFilterTypes.
       */
      private List<String> _filterTypes;

      FullPlanTreeDelegateProvider(List<String> filterTypes) {
         _filterTypes = filterTypes;
      }

      @Override
      public ObjectSpecBuilder getSpecBuilder(MoRefData requestNode) {
         // The request node's type is not checked, so every node is traversed as if it were a
         // folder.
         return getSpecBuilderForFolder(requestNode);
      }

      @Override
      public List<String> getFilterTypes() {
         return _filterTypes;
      }

      /**
       * The spec starts at the given reference; the second constructor argument is passed as
       * false, as in the other plan traversals.
       */
      private ObjectSpecBuilder getSpecBuilderForFolder(ManagedObjectReference moref) {
         ObjectSpecBuilder specBuilder =
               new ObjectSpecBuilder(moref, false);

         // The childEntity traversal loops back to itself by name. Each child reached is traversed
         // for its own children in turn, so the walk covers every descendant and not just one
         // level.
         ObjectSpecBuilder.TraversalSpecBuilder childTraversal =
               specBuilder.traverseTo("childEntity", false);

         // go through children
         childTraversal.loopTo(childTraversal.getName());

         return specBuilder;
      }
   }
}
