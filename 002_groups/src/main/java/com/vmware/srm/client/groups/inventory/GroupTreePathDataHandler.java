package com.vmware.srm.client.groups.inventory;

import com.vmware.dr.client.shared.data.FolderInventoryData;
import com.vmware.dr.client.shared.data.InventoryFilterData;
import com.vmware.dr.client.shared.providers.inventory.InventoryTreePathDataProvider;
import com.vmware.dr.client.shared.providers.inventory.InventoryTreePathDelegateProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder.TraversalSpecBuilder;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;
import com.vmware.vim.binding.dr.Folder;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves the path to an item in the protection group tree; the item and optional filter types
 * come in as InventoryFilterData.
 */
@DrInputType(InventoryFilterData.class)
public class GroupTreePathDataHandler implements SrmRequestHandler {
   private static final Logger LOGGER = LoggerFactory
         .getLogger(GroupTreePathDataHandler.class);

   @Override
   public Promise<? extends DrDataList<FolderInventoryData>> handle(DrData input, SrmRequestContext context) {
      InventoryFilterData filterData = (InventoryFilterData) input;

      MoRefData itemRef = filterData.getMoRef();

      /* GrpPanel tracks the path using
       * Drfolder type root folder has type DrReplicationRootFolder
       * Drfolder type normal folder has type DrReplicationFolder
       * Convert DrReplicationFolder to DrFolder and proceed
       * with normal traversal */
      List<String> filterTypes = filterData.getFilterTypes() == null ? Collections.emptyList() : Arrays.asList(filterData.getFilterTypes());
      if ("DrReplicationFolder".equals(itemRef.getType()) || "DrReplicationRootFolder".equals(itemRef.getType())) {
         // Only the type changes; the value and server GUID are kept, so the same object is still
         // addressed, now as a DrFolder the traversal can walk.
         itemRef = new MoRefData("DrFolder", itemRef.getValue(), itemRef.getServerGuid());
      }
      // filterTypes is never null here, because a missing filter array becomes an empty list.
      InventoryTreePathDelegateProvider treePathDelegateProvider = new GroupTreePathDelegateProvider(filterTypes);
      InventoryTreePathDataProvider treePathDataProvider = new InventoryTreePathDataProvider(context, treePathDelegateProvider);

      return treePathDataProvider.getInventoryTreePath(itemRef);
   }

   /**
    * Tells the generic tree-path provider how to walk parent and child links from a folder or a
    * protection group.
    */
   private static class GroupTreePathDelegateProvider extends GroupInventoryBaseProvider implements InventoryTreePathDelegateProvider {
      private List<String> _filterTypes;

      /**
       * The list is kept as given, not copied.
       */
      GroupTreePathDelegateProvider(List<String> filterTypes) {
         _filterTypes = filterTypes;
      }

      @Override
      public ObjectSpecBuilder getSpecBuilder(MoRefData requestNode) {
         ObjectSpecBuilder specBuilder;
         // Only folders and protection groups are supported; any other type is logged and rejected
         // with a RuntimeException carrying a localized generic message.
         if (ManagedObjectUtil.isOfType(requestNode, Folder.class)) {
            specBuilder = getSpecBuilderForFolder(requestNode);
         } else if (ManagedObjectUtil.isOfType(requestNode,
               ProtectionGroup.class)) {
            specBuilder = getSpecBuilderForPg(requestNode);
         } else {
            // The exception is created before logging so the logged stack trace belongs to the
            // same instance that is thrown.
            RuntimeException e = new RuntimeException(
                  getLocalizedGenericErrorMessage(requestNode));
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
       * From a protection group: step once to its parent, then climb DrFolder parents to any
       * depth, and from each reached folder go one level down to DrFolder children.
       */
      private ObjectSpecBuilder getSpecBuilderForPg(
            ManagedObjectReference moref) {
         ObjectSpecBuilder specBuilder = new ObjectSpecBuilder(moref, false);

         // parentTraversal : parent of pg
         TraversalSpecBuilder parentTraversal = specBuilder
               .traverseTo("parentEntity");
         // parentTraversalFolder : parent folder(s) of current item
         TraversalSpecBuilder parentTraversalFolder = parentTraversal.traverseTo(
               "DrFolder",
               "parentEntity", false);
         // childTraversal : first level child of item (- sublings excluded (!))
         TraversalSpecBuilder childTraversal = parentTraversal.traverseTo(
               "DrFolder",
               "childEntity", false);
         /* Circular traversal for Folders, both for upward and downward
          * traversal
          * ...to traverse from current root folder to parent folder... */
         parentTraversal.loopTo(parentTraversalFolder.getName());
         /* ...to traverse folder to parent folders (if they exist)... */
         parentTraversalFolder.loopTo(parentTraversalFolder.getName());
         /* ...to traverse from folder to child objects. parent folder is not
          * traversed since circular traversal is not possible */
         parentTraversalFolder.loopTo(childTraversal.getName());

         return specBuilder;
      }

      /**
       * From a folder: the parentEntity step loops back to itself, so it climbs to any depth;
       * protection group parents and first-level DrFolder children hang off that same step.
       */
      private ObjectSpecBuilder getSpecBuilderForFolder(
            ManagedObjectReference moref) {
         ObjectSpecBuilder specBuilder = new ObjectSpecBuilder(moref, false);

         TraversalSpecBuilder parentTraversal = specBuilder.traverseTo(
               "parentEntity");
         /* DrReplicationProtectionGroup is not of type DrFolder and therefore
          * needs to be linked individually.
          * Use same parent traversal for both specs (covers a specific object
          * type and any one object type). This way it is also possible to
          * traverse folder to parent folders */
         TraversalSpecBuilder parentTraversalPg = parentTraversal.traverseTo(
               "DrReplicationProtectionGroup",
               "parentEntity", false);
         // childTraversal : first level child of item (- sublings excluded (!))
         TraversalSpecBuilder childTraversal = parentTraversal.traverseTo(
               "DrFolder",
               "childEntity", false);
         /* Circular traversal for Folders, both for upward and downward
          * traversal
          * ...to traverse from current root folder to parent folder... */
         parentTraversal.loopTo(parentTraversal.getName());
         /* ...to traverse folder to parent protection group... */
         parentTraversalPg.loopTo(parentTraversal.getName());
         /* ...to traverse from folder to child objects. parent folder is not
          * traversed since circular traversal is not possible */
         parentTraversal.loopTo(childTraversal.getName());

         return specBuilder;
      }
   }
}
