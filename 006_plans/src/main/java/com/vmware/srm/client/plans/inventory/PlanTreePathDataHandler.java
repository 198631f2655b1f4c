/*
 * Returns the tree path to one plan or plan folder, so the tree can expand down to it. The handler
 * normalises recovery folder references to DrFolder and then builds an
 * InventoryTreePathDataProvider. That provider gets a delegate holding the requested filter types.
 * The delegate picks a property-collector traversal by node type: from a plan, it climbs through
 * parent folders; from a folder, it climbs through its ancestors. Either way, the children of the
 * folders reached are collected, giving each level's siblings. Names, plan states and default
 * items come from PlanInventoryBaseProvider.
 */
package com.vmware.srm.client.plans.inventory;

import com.vmware.dr.client.shared.data.FolderInventoryData;
import com.vmware.dr.client.shared.data.InventoryFilterData;
import com.vmware.dr.client.shared.providers.inventory.InventoryTreePathDataProvider;
import com.vmware.dr.client.shared.providers.inventory.InventoryTreePathDelegateProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;
import com.vmware.vim.binding.dr.Folder;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for data used by plans and plan folders tree
 */
@DrInputType(InventoryFilterData.class)
public class PlanTreePathDataHandler
   implements SrmRequestHandler {

   private static final Logger LOGGER = LoggerFactory
         .getLogger(PlanTreePathDataHandler.class);

   @Override
   public Promise<? extends DrDataList<FolderInventoryData>> handle(DrData input, SrmRequestContext context) {

      InventoryFilterData filterData = (InventoryFilterData) input;
      MoRefData itemRef = filterData.getMoRef();
      // A null filter array becomes an empty list.
      List<String> filterTypes = (filterData.getFilterTypes() == null) ?
            Collections.emptyList() : Arrays.asList(filterData.getFilterTypes());

      // convert recovery folder MoRefs to DrFolder
      if ("DrRecoveryFolder".equals(itemRef.getType()) ||
          "DrRecoveryRootFolder".equals(itemRef.getType())) {
         itemRef = new MoRefData(
               "DrFolder", itemRef.getValue(), itemRef.getServerGuid());
      }

      InventoryTreePathDataProvider treePathDataProvider = new InventoryTreePathDataProvider(context,
            new PlanTreePathDelegateProvider(filterTypes));

      // The moRef type decides the traversal in getSpecBuilder: Folder references go one way,
      // RecoveryPlan references the other.
      return treePathDataProvider.getInventoryTreePath(itemRef);
   }

   private static class PlanTreePathDelegateProvider
      extends PlanInventoryBaseProvider
      implements InventoryTreePathDelegateProvider {

      /**
       * Set once in the constructor and returned unchanged by getFilterTypes.
       */
      private List<String> _filterTypes;

      PlanTreePathDelegateProvider(List<String> filterTypes) {
         _filterTypes = filterTypes;
      }

      @Override
      public ObjectSpecBuilder getSpecBuilder(MoRefData requestNode) {
         // Any reference that is neither a folder nor a recovery plan is logged and fails the
         // request with the localized error.
         final ObjectSpecBuilder specBuilder;
          if (ManagedObjectUtil.isOfType(requestNode, Folder.class)) {
             specBuilder = getSpecBuilderForFolder(requestNode);
          }
          else if(ManagedObjectUtil.isOfType(requestNode, RecoveryPlan.class)){
             specBuilder = getSpecBuilderForRp(requestNode);
          }
          else {
             RuntimeException e = new RuntimeException(getLocalizedGenericErrorMessage(requestNode));
             LOGGER.error("Unexpected object type: {}", requestNode.getType(), e);
             throw e;
          }

         return specBuilder;
      }

      @Override
      public List<String> getFilterTypes() {
         return _filterTypes;
      }

      /**
       * Builds a traversal from a plan up to the root that also picks up the children of each
       * folder on the way.
       */
      private ObjectSpecBuilder getSpecBuilderForRp(ManagedObjectReference moref) {
         ObjectSpecBuilder specBuilder =
               new ObjectSpecBuilder(moref, false);

         ObjectSpecBuilder.TraversalSpecBuilder parentTraversal =
               specBuilder.traverseTo("parentEntity");

         // After the first step to the plan's parent, this follows parentEntity from folder to
         // folder.
         ObjectSpecBuilder.TraversalSpecBuilder parentTraversalFolder =
               parentTraversal.traverseTo("DrFolder", "parentEntity", false);

         // Selects the childEntity of each folder reached, so sibling plans and folders appear at
         // every level. It has no loop of its own, so it goes down only one level.
         ObjectSpecBuilder.TraversalSpecBuilder childTraversal =
               parentTraversal.traverseTo("DrFolder", "childEntity", false);

         // go through parents
         parentTraversal.loopTo(parentTraversalFolder.getName());

         // go through children
         parentTraversalFolder.loopTo(parentTraversalFolder.getName());
         parentTraversalFolder.loopTo(childTraversal.getName());

         return specBuilder;
      }

      /**
       * The folder variant differs from the plan variant: the generic parentEntity traversal loops
       * to itself, and a plan-typed parentEntity traversal hands back to it.
       */
      private ObjectSpecBuilder getSpecBuilderForFolder(ManagedObjectReference moref) {
         ObjectSpecBuilder specBuilder =
               new ObjectSpecBuilder(moref, false);

         ObjectSpecBuilder.TraversalSpecBuilder parentTraversal =
               specBuilder.traverseTo("parentEntity");

         ObjectSpecBuilder.TraversalSpecBuilder parentTraversalRp =
               parentTraversal.traverseTo("DrRecoveryRecoveryPlan", "parentEntity", false);

         // Reached from the parent traversal only, so children are selected for each ancestor
         // folder and not for the starting folder itself.
         ObjectSpecBuilder.TraversalSpecBuilder childTraversal =
               parentTraversal.traverseTo("DrFolder", "childEntity", false);

         // go through parents
         parentTraversal.loopTo(parentTraversal.getName());
         parentTraversalRp.loopTo(parentTraversal.getName());

         // go through children
         parentTraversal.loopTo(childTraversal.getName());

         return specBuilder;
      }
   }
}
