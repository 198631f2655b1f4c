/*
 * Lists the direct children of a folder. It first reads the folder's childEntity property, then
 * builds one property collector query. The query has an object spec for every child plus what each
 * provider adds for the children it keeps, and its property specs join those of all providers.
 * Each provider then turns the shared result into nodes, and collect joins them into one list in
 * provider order.
 */
package com.vmware.dr.client.shared.providers.inventory;

import com.vmware.dr.client.shared.providers.related.RelatedObjectsProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.InventoryData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Direct children of a folder. The children are read from the folder, then one query collects what
 * every provider needs; the result lists the nodes of each provider in the order of the providers.
 */
public class FolderRelatedChildrenProvider
      implements RelatedObjectsProvider<ManagedObjectReference, InventoryData> {
   private final ServersView _view;
   /**
    * The order of this array sets both the order of the property specs and the order of the nodes
    * in the result.
    */
   private final PCInventoryProvider<?>[] _providers;

   public FolderRelatedChildrenProvider(ServersView view, PCInventoryProvider<?>... providers) {
      _view = view;
      _providers = providers;
   }

   @Override
   public Promise<List<InventoryData>> getRelatedObjects(ManagedObjectReference folderRef) {
      return PCUtil.<ManagedObjectReference[]>retrieveProperty(_view, folderRef, "childEntity")
            .thenCompose(childArray -> {
               // A folder that lacks the property yields null, which is treated as having no
               // children.
               List<ManagedObjectReference> children = childArray == null
                     ? new ArrayList<>() : Arrays.asList(childArray);
               // Returns early, so no query is sent when there are no objects to ask about.
               if (children.isEmpty()) {
                  return Promises.resolve(new ArrayList<>());
               }
               // One spec per child, so each child's own properties are read even when no provider
               // adds a spec for it.
               List<PropertyCollector.ObjectSpec> objectSpecs = children.stream()
                     .map(ref -> new ObjectSpecBuilder(ref).build())
                     .collect(Collectors.toList());
               List<PropertyCollector.PropertySpec> propertySpecs = new ArrayList<>();
               for (PCInventoryProvider<?> provider : _providers) {
                  // Each provider sees only the children its filter keeps, and may add traversals
                  // that start from them.
                  objectSpecs.addAll(provider.getObjectSpec(provider.filter(children)));
                  propertySpecs.addAll(provider.getPropertySpec());
               }
               PropertyCollector.FilterSpec filterSpec = PCUtil.createFilterSpec(objectSpecs,
                     propertySpecs.toArray(new PropertyCollector.PropertySpec[0]));
               return PCUtil.retrieveProperties(_view, filterSpec)
                     .thenCompose(pcResult -> collect(pcResult, children));
            });
   }

   private Promise<List<InventoryData>> collect(PcResult pcResult,
         List<ManagedObjectReference> children) {
      Promise<List<InventoryData>> result = Promises.resolve(new ArrayList<>());
      for (PCInventoryProvider<?> provider : _providers) {
         // Each provider's stream is reduced to a list. The chained combines keep provider order
         // even when providers finish at different times: with providers A then B, all of A's
         // nodes come before B's.
         Promise<List<InventoryData>> part = provider.getResult(pcResult, children, _view)
               .reduce(new ArrayList<>(), (list, item) -> {
                  list.add(item);
                  return list;
               });
         result = result.thenCombine(part, (all, items) -> {
            all.addAll(items);
            return all;
         });
      }
      return result;
   }
}
