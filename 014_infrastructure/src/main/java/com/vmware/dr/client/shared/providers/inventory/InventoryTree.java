/*
 * Loads the objects around a node in one property collector query. It keeps a default node for
 * each returned object, lets the delegate fill those nodes in, and records parent links from each
 * object's parentEntity. The constructor inverts the links into a children map, so children and
 * fillChildren can walk down from any folder. load must finish before the tree is used, and
 * filtering by UI type happens on each walk, not at load time.
 */
package com.vmware.dr.client.shared.providers.inventory;

import com.vmware.dr.client.shared.data.FolderInventoryData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.InventoryData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The nodes found by one tree query of a delegate, linked through their "parentEntity".
 */
final class InventoryTree {
   private static final String PARENT = "parentEntity";

   private final InventoryTreePathDelegateProvider _delegate;
   /**
    * Keeps the insertion order of the query result, so walks list children in query order.
    */
   private final Map<ManagedObjectReference, InventoryData> _nodes;
   private final Map<ManagedObjectReference, ManagedObjectReference> _parents;
   /**
    * Built once in the constructor from _parents; since each child is a single key there, it
    * appears under only one parent.
    */
   private final Map<ManagedObjectReference, List<ManagedObjectReference>> _children = new HashMap<>();

   private InventoryTree(InventoryTreePathDelegateProvider delegate,
         Map<ManagedObjectReference, InventoryData> nodes,
         Map<ManagedObjectReference, ManagedObjectReference> parents) {
      _delegate = delegate;
      _nodes = nodes;
      _parents = parents;
      // Example: parents {A→F, B→F, C→A} give children {F→[A,B], A→[C]}.
      parents.forEach((child, parent) ->
            _children.computeIfAbsent(parent, key -> new ArrayList<>()).add(child));
   }

   /**
    * Queries around the node with the delegate's spec, builds the default node of each object and
    * lets the delegate fill names and status. A failure is reported with the delegate's message.
    */
   static Promise<InventoryTree> load(ServersView view, InventoryTreePathDelegateProvider delegate,
         MoRefData node) {
      // Any failure in the query or in the delegate is wrapped below in a RuntimeException. It
      // carries the delegate's localized message, with the node as parameter, and the original
      // error as cause.
      return PCUtil.retrieveProperties(view, PCUtil.createFilterSpec(
            delegate.getSpecBuilder(node).build(), delegate.getPropertySpecs()))
            .thenCompose(pcResult -> {
               Map<ManagedObjectReference, InventoryData> nodes = new LinkedHashMap<>();
               Map<ManagedObjectReference, ManagedObjectReference> parents = new LinkedHashMap<>();
               for (ManagedObjectReference ref : pcResult.getMoRefs()) {
                  nodes.put(ref, delegate.getDefaultInventoryData(ref));
                  ManagedObjectReference parent = pcResult.tryGetProperty(ref, PARENT);
                  // Objects without a parentEntity get no parent entry, so they appear under no
                  // folder.
                  if (parent != null) {
                     parents.put(ref, parent);
                  }
               }
               return delegate.fillInventoryDataFromPcResult(nodes, pcResult, view)
                     .thenApply(filled -> {
                        // Merges the delegate's nodes over the defaults: a replaced node wins, and
                        // defaults it left alone remain.
                        nodes.putAll(filled);
                        return new InventoryTree(delegate, nodes, parents);
                     });
            })
            .materialize()
            .thenCompose(result -> result.isSuccessful()
                  ? Promises.resolve(result.getResult())
                  : Promises.reject(new RuntimeException(
                        delegate.getLocalizedGenericErrorMessage(node), result.getError())));
   }

   InventoryData get(ManagedObjectReference ref) {
      return _nodes.get(ref);
   }

   ManagedObjectReference getParent(ManagedObjectReference ref) {
      return _parents.get(ref);
   }

   int size() {
      return _nodes.size();
   }

   /** The children of a node whose UI type passes the delegate's filter, in query order. */
   List<ManagedObjectReference> children(ManagedObjectReference parent) {
      List<String> filterTypes = _delegate.getFilterTypes();
      List<ManagedObjectReference> result = new ArrayList<>();
      // A node with no children, or a reference not in the tree, gives an empty list.
      for (ManagedObjectReference child : _children.getOrDefault(parent, new ArrayList<>())) {
         InventoryData data = _nodes.get(child);
         // A null or empty filter keeps every child; otherwise the type of the node's MoRefData
         // must be in the list.
         if (data != null && (filterTypes == null || filterTypes.isEmpty()
               || filterTypes.contains(data.getMoRef().getType()))) {
            result.add(child);
         }
      }
      return result;
   }

   /** Sets the kept children of the folder; with deep set, the children of kept folders too. */
   void fillChildren(ManagedObjectReference folderRef, FolderInventoryData folder, boolean deep) {
      List<InventoryData> children = new ArrayList<>();
      for (ManagedObjectReference childRef : children(folderRef)) {
         InventoryData child = _nodes.get(childRef);
         // The self check stops a folder listed as its own child from recursing without end.
         if (deep && child instanceof FolderInventoryData && !childRef.equals(folderRef)) {
            fillChildren(childRef, (FolderInventoryData) child, true);
         }
         // A child folder is added after its own children are set, so the result holds whole
         // subtrees.
         children.add(child);
      }
      folder.setChildren(children.toArray(new InventoryData[0]));
   }
}
