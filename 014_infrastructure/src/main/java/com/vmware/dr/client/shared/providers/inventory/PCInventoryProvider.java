package com.vmware.dr.client.shared.providers.inventory;

import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.srm.client.infrastructure.commonData.InventoryData;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * One kind of child object of a folder: which types it handles, what to query for them and how to
 * turn the query result into nodes.
 */
public abstract class PCInventoryProvider<T extends InventoryData> {
   protected abstract Set<String> getSupportedMorefTypes();

   /** Object specs beyond the children themselves; may be empty. */
   public abstract List<PropertyCollector.ObjectSpec> getObjectSpec(
         Collection<ManagedObjectReference> moRefs);

   public abstract List<PropertyCollector.PropertySpec> getPropertySpec();

   public abstract Stream<T> getResultInt(PcResult pcResult,
         Collection<ManagedObjectReference> moRefs, ServersView view);

   /** The references of the supported types, in the given order. */
   List<ManagedObjectReference> filter(Collection<ManagedObjectReference> moRefs) {
      Set<String> types = getSupportedMorefTypes();
      return moRefs.stream().filter(ref -> types.contains(ref.getType()))
            .collect(Collectors.toList());
   }

   /** Nodes for the children of the supported types. */
   public Stream<T> getResult(PcResult pcResult, Collection<ManagedObjectReference> children,
         ServersView view) {
      return getResultInt(pcResult, filter(children), view);
   }
}
