/*
 * Builds asynchronous consumers that each fill one part of a compute-resource Location: the fixed
 * type and flags, the source host of the production VM, and the target host or compute resource
 * together with its name. Each method returns a promise of a consumer, so all property and name
 * lookups finish before the consumer is applied. The three consumers use different setters on the
 * location.
 */
package com.vmware.srm.client.groups.vms.actions;

import com.vmware.dr.client.shared.data.VcLocationType;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.vms.actions.data.Location;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.pc.utils.PcResultErrorHandlers;
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.InventoryMapper;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.vim.VIRTUAL_MACHINE;

import java.util.function.Consumer;

public class ComputeResourceConsumerProvider {

   static Promise<Consumer<Location>> getCommonConsumer(ManagedObjectReference placeholderVm) {
      // Target compute resource is editable only if placeholder vm was not set
      return Promises.resolve((computeResourceLocation) -> {
         // Type is host and persistable is false whatever the placeholder; only the editable flag
         // depends on it.
         computeResourceLocation.setType(VcLocationType.host);
         computeResourceLocation.setPersistable(false);
         computeResourceLocation.setEditable(placeholderVm == null);
      });
   }

   static Promise<Consumer<Location>> getSourceComputeResourceConsumer(SrmServersView view,
                                                     ManagedObjectReference productionVm) {
      // Without a production VM there is nothing to look up, so the no-op consumer is returned and
      // the source fields stay as they were.
      if (productionVm == null) {
         return Promises.resolve(BaseLocationConsumerProvider.EMPTY_CONSUMER);
      }

      // Reads the VM's runtime.host property with the no-permission error handler; a null host
      // stays null instead of being wrapped in MoRefData.
      Promise<MoRefData> sourceHostPromise = PCUtil.<ManagedObjectReference>tryRetrieveProperty(view,
                                                                               productionVm,
                                                                               VIRTUAL_MACHINE.RUNTIME_.HOST,
                                                                               PcResultErrorHandlers.checkNoPermissionError()
                                                                               )
                                                       .thenApply(host -> host == null ? null : new MoRefData(host));

      // The name lookup starts only after the source host resolves.
      Promise<String> sourceHostNamePromise = sourceHostPromise.thenCompose(host -> ManagedObjectUtil.getName(view, host));

      // thenCombine waits for both the host and its name; because the name promise is composed on
      // the host promise, the consumer is built only after the name lookup finishes.
      return sourceHostPromise.thenCombine(sourceHostNamePromise, (sourceHost, sourceName) -> (computeResourceLocation) -> {
         computeResourceLocation.setSource(sourceHost);
         computeResourceLocation.setSourceName(sourceName);
      });
   }

   /**
    * Chooses the target in priority order: the placeholder VM's host when a placeholder exists,
    * otherwise the compute resource owning the recommended resource pool, otherwise null.
    */
   static Promise<Consumer<Location>> getTargetComputeResourceConsumer(SrmServersView view,
                                                                       ManagedObjectReference placeholderVm,
                                                                       InventoryMapper.MappingRecommendation recommendation) {

      // Default used when there is neither a placeholder VM nor a recommended pool.
      Promise<MoRefData> targetComputeResourcePromise = Promises.resolve(null);
      if (placeholderVm != null) {
         targetComputeResourcePromise = PCUtil.<ManagedObjectReference>tryRetrieveProperty(view, placeholderVm,
                                                                          VIRTUAL_MACHINE.RUNTIME_.HOST,
                                                                          PcResultErrorHandlers.checkNoPermissionError())
                                                 .thenApply(host -> host == null ? null : new MoRefData(host));
      } else if (recommendation != null && recommendation.resourcePool != null) {
         // Fetches the pool's owner and parent together in a single retrieveProperties call.
         Promise<PcResult> ownerParentPromise = PCUtil.retrieveProperties(view,
                                                                          recommendation.resourcePool,
                                                                          new String[] { "owner", "parent" });
         targetComputeResourcePromise = ownerParentPromise.thenApply(pcResult -> {
            // Each property is read with the no-permission error handler, so either one may come
            // back null.
            ManagedObjectReference owner = pcResult.tryGetProperty(recommendation.resourcePool, "owner", PcResultErrorHandlers.checkNoPermissionError());
            ManagedObjectReference parent = pcResult.tryGetProperty(recommendation.resourcePool, "parent", PcResultErrorHandlers.checkNoPermissionError());
            // Fallback to null on error
            if (owner != null && ManagedObjectUtil.areEqual(owner, parent)) {
               // The owner is accepted as the target only when it is also the pool's parent, which
               // in the vSphere inventory holds for a root resource pool; a pool nested under
               // another pool has that pool as parent and yields null.
               return new MoRefData(owner);
            }
            return null;
         });
      }

      // A null target resolves to an empty name without a lookup, so getName is called only with a
      // real compute resource.
      Promise<String> targetNamePromise = targetComputeResourcePromise.thenCompose(computeResource -> computeResource == null ? Promises.resolve("")
                                                                                                                  : ManagedObjectUtil.getName(view, computeResource));

      return targetComputeResourcePromise.thenCombine(targetNamePromise, (target, targetName) -> (computeResourceLocation) -> {
         computeResourceLocation.setTarget(target);
         computeResourceLocation.setTargetName(targetName);
         // mappedTarget is set to true only when a target was found; with no target it is left as
         // it was, not cleared.
         if (target != null) {
            computeResourceLocation.setMappedTarget(true);
         }
      });

   }

}
