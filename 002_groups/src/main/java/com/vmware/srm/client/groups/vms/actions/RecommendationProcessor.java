/*
 * Looks up where the inventory mapper of the group's peer site would place a production VM. Two
 * lookups start together: the SRM service for the group, and a property-collector query that goes
 * from the group to the peer site and reads that site's inventory mapper reference. When both
 * finish, a stub for the mapper is built on the service. The stub is asked for recommendations for
 * this one VM. The returned task is awaited, and the first recommendation is the result.
 */
package com.vmware.srm.client.groups.vms.actions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.tasks.TaskUtil;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.InventoryMapper;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

/**
 * Get recommendation from the inventory mapper
 */
public class RecommendationProcessor {

   /**
    * Retrieves the placement recommendation for a production VM from the inventory mapper
    * of the group's peer site.
    * @param productionVm
    * @param group
    * @param view
    * @return A promise to a MappingRecommendation.
    */
   public static Promise<InventoryMapper.MappingRecommendation> getRecommendation(
      ManagedObjectReference productionVm,
      ManagedObjectReference group,
      SrmServersView view) {

      Promise<SrmService> srmServicePromise = TopologyUtil.getSrmService(view, group,
         false);

      // The object spec starts at the group and traverses to its peer site, so the collector can
      // reach the remote site object that holds the mapper property.
      ObjectSpecBuilder inventoryMapperSpecBuilder = new ObjectSpecBuilder(group, true);
      inventoryMapperSpecBuilder.traverseTo(VM_PROTECTION_GROUP.PEER_.SITE);
      PropertyCollector.ObjectSpec inventoryMapperOSpec = inventoryMapperSpecBuilder.build();

      PropertyCollector.FilterSpec inventoryMapperPropsSpec = PCUtil.createFilterSpec(inventoryMapperOSpec,
         new PropertyCollector.PropertySpec[]{PCUtil.createPropertySpec(
            "DrSiteRemoteSite",
            new String[]{"inventoryMapper"})});
      // This query and the service lookup above do not depend on each other, so thenCombineCompose
      // below waits for both before going on.
      Promise<PcResult> inventoryMapperPromise = PCUtil
         .retrieveProperties(view, new PropertyCollector.FilterSpec[]{inventoryMapperPropsSpec});

      return srmServicePromise.thenCombineCompose(
         inventoryMapperPromise,

         (srmService, pcResult) -> {

            // The traversal can return objects of several types. Only the first DrSiteRemoteSite
            // is used, and its inventoryMapper property is read.
            ManagedObjectReference  inventoryMapperMor = pcResult.getMoRefs().stream()
               .filter(mor -> mor.getType().equals("DrSiteRemoteSite"))
               .map(mor -> (ManagedObjectReference) pcResult.getProperty(
                  mor, "inventoryMapper"))
               .findFirst().orElse(null);

            // If there is no remote site in the result, or its mapper property is null, the
            // combine step stops here instead of building a stub.
            if (inventoryMapperMor == null) {
               throw new IllegalStateException("Inventory Mapper unavailable");
            }

            InventoryMapper inventoryMapper = (InventoryMapper) srmService.createStub(inventoryMapperMor);

            // Retrieve mapping recommendations
            FuturePromise<ManagedObjectReference> recommendationPromise = new FuturePromise<>();

            // The recommendation is not returned directly: the call completes
            // recommendationPromise with a task reference.
            inventoryMapper.getMappingRecommendations(
               new ManagedObjectReference[]{ productionVm },
               recommendationPromise
            );

            // After the task finishes, its result is cast to a recommendation array. Element 0 is
            // taken because exactly one VM was passed in.
            return recommendationPromise
               .thenCompose( e -> TaskUtil.waitForTaskToFinish(srmService, e))
               .thenApply(result -> ((InventoryMapper.MappingRecommendation[]) result)[0]);

         });
   }
}
