/*
 * Builds Consumer<Location> callbacks that fill in a resource-pool Location, each one wrapped in a
 * promise. One callback sets the type and the editable, persistable and mapped-target flags from
 * which VMs and recommendation are present. Another sets the source pool and its name from the
 * production VM. A third sets the target pool and its name, taken from the placeholder VM if there
 * is one, otherwise from the mapping recommendation. Each callback only writes its own fields on
 * the Location it is given.
 */
package com.vmware.srm.client.groups.vms.actions;

import com.vmware.dr.client.shared.data.VcLocationType;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.vms.actions.data.Location;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResultErrorHandlers;
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.InventoryMapper;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.function.Consumer;

public class ResourcePoolLocationConsumerProvider {
   static Promise<Consumer<Location>> getCommonConsumer(
         ManagedObjectReference protectedVm,
         ManagedObjectReference placeholderVm,
         InventoryMapper.MappingRecommendation mappingRecommendation) {

      // Persistable starts true only without a protected VM, and editable only without a
      // placeholder. A placeholder forces persistable to false. Otherwise a recommendation keeps
      // persistable only if it has no resource pool, and marks the location as a mapped target.
      // Example: no protected VM, no placeholder, and a recommendation with a pool gives
      // persistable false, editable true, mappedTarget true.
      return Promises.resolve((Consumer<Location>) poolLocation -> {
         poolLocation.setType(VcLocationType.resourcePool);
         poolLocation.setPersistable(protectedVm == null);
         poolLocation.setEditable(placeholderVm == null);
         if (placeholderVm != null) {
            poolLocation.setPersistable(false);
         } else if (mappingRecommendation != null) {
            poolLocation.setPersistable(
                  poolLocation.isPersistable() && mappingRecommendation.resourcePool == null);
            poolLocation.setMappedTarget(true);
         }
      });
   }

   static Promise<Consumer<Location>> getSourceResourcePoolConsumer(
         SrmServersView view,
         ManagedObjectReference productionVm) {

      // With no production VM there is no source to show, so a consumer that changes nothing is
      // returned.
      if (productionVm == null) {
         return Promises.resolve(BaseLocationConsumerProvider.EMPTY_CONSUMER);

      } else {
         Promise<ManagedObjectReference> srcResPoolPromise = PCUtil.tryRetrieveProperty(
               view, productionVm, "resourcePool", PcResultErrorHandlers.checkNoPermissionError());

         return srcResPoolPromise.thenCompose(vmPool -> {
            // If no pool reference comes back, no source is set.
            if (vmPool == null) {
               return Promises.resolve(BaseLocationConsumerProvider.EMPTY_CONSUMER);
            }

            // Use the parent when its type differs from the pool's, unless the pool is a vApp

            Promise<ManagedObjectReference> sourcePoolPromise = PCUtil.tryRetrieveProperty(
                  view, vmPool, "parent", PcResultErrorHandlers.checkNoPermissionError());

            // The pool itself is kept when it has no parent, when its parent has the same type, or
            // when it is a VirtualApp. Otherwise the parent is shown. For example, a ResourcePool
            // whose parent is a ClusterComputeResource is shown as that cluster.
            Promise<MoRefData> returnSourcePoolPromise = sourcePoolPromise
                  .thenApply(poolParent -> poolParent == null
                        || poolParent.getType().equals(vmPool.getType())
                        || "VirtualApp".equals(vmPool.getType())
                        ? vmPool : poolParent)
                  .thenApply(MoRefData::new);

            // The name lookup is chained on the chosen pool, so it names the parent when the
            // parent was picked.
            Promise<String> returnSourceNamePromise = returnSourcePoolPromise.thenCompose(
                  sourcePool -> ManagedObjectUtil.getName(view, sourcePool));

            // The consumer is built only after both the chosen pool and its name have resolved.
            return returnSourcePoolPromise.thenCombine(
                  returnSourceNamePromise,
                  (sourcePool, sourceName) -> poolLocation -> {
                     poolLocation.setSource(sourcePool);
                     poolLocation.setSourceName(sourceName);
                  });
         });
      }
   }

   static Promise<Consumer<Location>> getTargetResourcePoolConsumer(
         SrmServersView view,
         ManagedObjectReference placeholderVm,
         InventoryMapper.MappingRecommendation mappingRecommendation) {

      // If there is neither a placeholder nor a recommendation, this stays null, and the target is
      // set to null with an empty name.
      Promise<ManagedObjectReference> targetPoolPromise = Promises.resolve(null);

      // The placeholder VM's actual pool takes precedence over the recommended pool.
      if (placeholderVm != null) {
         targetPoolPromise = PCUtil.tryRetrieveProperty(
            view, placeholderVm, "resourcePool", PcResultErrorHandlers.checkNoPermissionError());

      } else if (mappingRecommendation != null) {
         targetPoolPromise = Promises.resolve(mappingRecommendation.resourcePool);
      }

      return targetPoolPromise.thenCompose(poolRef -> {
         // if null recommendation is returned, return an empty location for target
         Promise<MoRefData> returnTargetPoolPromise = Promises.resolve((MoRefData) null);

         if (poolRef != null) {
            // do not attempt to retrieve the parent of a custom vApp
            returnTargetPoolPromise = Promises.resolve(new MoRefData(poolRef));
            // This is the same parent rule as for the source, but here the VirtualApp check skips
            // the parent lookup entirely.
            if (!poolRef.getType().equals("VirtualApp")) {
               returnTargetPoolPromise =
                     PCUtil
                           .<ManagedObjectReference>tryRetrieveProperty(
                                 view, poolRef, "parent", PcResultErrorHandlers.checkNoPermissionError())
                           .thenApply(
                                 poolParent -> poolParent == null
                                       || poolParent.getType().equals(poolRef.getType())
                                       ? poolRef : poolParent)
                           .thenApply(MoRefData::new);
            }
         }

         // A null target gets an empty name without asking for one.
         Promise<String> returnTargetNamePromise = returnTargetPoolPromise
               .thenCompose(resourcePool -> resourcePool == null
                     ? Promises.resolve("")
                     : ManagedObjectUtil.getName(view, resourcePool));

         return returnTargetPoolPromise.thenCombine(
               returnTargetNamePromise,
               (target, targetName) -> poolLocation -> {
                  poolLocation.setTarget(target);
                  poolLocation.setTargetName(targetName);
               });
      });
   }
}
