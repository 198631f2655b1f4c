/*
 * Returns the resource pool mappings of a site as a list of InventoryMappingData, in one of two
 * modes. Placeholder mappings are allowed only for the local server and are delegated to
 * PlaceholderMappingDataUtil. Regular mappings are read from both the requested server and its
 * counterpart. The counterpart's mappings seed an InventoryMappingHelper, and the requested side's
 * mappings are converted and passed through it. Parent pools are then filled in, and names are
 * looked up for the object references the helper collected. The helper is the state shared across
 * these steps, so the conversion must run before the name lookup reads helper.unnamedMoRefs.
 */
package com.vmware.srm.client.sites.configure;

import com.vmware.dr.client.shared.data.mappings.InventoryMappingData;
import com.vmware.dr.client.shared.data.mappings.InventoryMappingType;
import com.vmware.dr.client.shared.data.mappings.InventoryMappingsViewData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.SiteL10N;
import com.vmware.srm.client.sites.configure.data.InventoryMappingHelper;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.InventoryMapper;
import com.vmware.vim.binding.dr.InventoryMapperBase.ResourcePoolMapping;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(InventoryMappingsViewData.class)
public class ResourceMappingsDataHandler implements SrmRequestHandler {
   private final Logger LOGGER =
         LoggerFactory.getLogger(ResourceMappingsDataHandler.class);

   @Override
   public Promise<? extends DrData> handle(DrData input,
         SrmRequestContext context) {
      InventoryMappingsViewData data = (InventoryMappingsViewData) input;
      boolean isLocal = data.isLocalServer();
      boolean isPlaceholderMappings = data.isPlaceholderMappings();
      // The logged GUID comes from the extension server when local and from the pair setup's
      // partner otherwise, so the log names the server whose mappings were asked for.
      LOGGER.trace(
            "Get resource pool mappings for server with guid: [{}], local: [{}] ",
            (isLocal ?
                  ((SrmServer) context.extServer()).guid() :
                  ((SrmPairSetup) context.pairSetup()).pairServerGuid()),
            isLocal);

      // The placeholder branch never falls through to the regular path; a non-local request is
      // rejected with a localized message instead.
      if (isPlaceholderMappings) {
         if (!isLocal) {
            // Placeholder mappings are only supported for the local server.
            return Promises.reject(new UnsupportedOperationException(
                  SiteL10N.localize("placeholdermappings.not.supported")));
         }
         return retrievePlaceholderResourcePoolMappings(context);
      }

      return retrieveResourcePoolMappings(context, isLocal);
   }

   /**
    * Both fetches are started before they are combined, so the two servers are queried
    * independently; the first promise is for the requested side and the second for the opposite
    * side.
    */
   private Promise<? extends DrData> retrieveResourcePoolMappings(
         SrmRequestContext context, boolean isLocal) {
      SrmServersView view = (SrmServersView) context.view();
      Promise<ResourcePoolMapping[]> resourceMappingsPromise =
            getResourcePoolMappings(context, isLocal, view);
      Promise<ResourcePoolMapping[]> remoteResourceMappingsPromise =
            getResourcePoolMappings(context, !isLocal, view);

      return resourceMappingsPromise
            .thenCombineCompose(remoteResourceMappingsPromise,
                  (resourceMappings, remoteResourceMappings) -> buildData(view,
                        resourceMappings, remoteResourceMappings));
   }

   private Promise<? extends DrData> retrievePlaceholderResourcePoolMappings(
         SrmRequestContext context) {
      return PlaceholderMappingDataUtil
            .getMappings(context, InventoryMappingType.ResourcePool);
   }

   /**
    * The local flag is inverted once more for TopologyUtil.getSrmServer, matching the call
    * convention used across these handlers.
    */
   private Promise<ResourcePoolMapping[]> getResourcePoolMappings(
         SrmRequestContext context, boolean local, SrmServersView view) {
      return TopologyUtil.getSrmServer(context, !local)
            .thenCompose(
                  srmServer -> InventoryMappingUtil.getInventoryMapper(view,
                        srmServer))
            .thenCompose((this::getResourcePoolMappings));
   }

   /**
    * The FuturePromise is passed as the callback of the asynchronous mapper call and completes
    * when the server answers.
    */
   private Promise<ResourcePoolMapping[]> getResourcePoolMappings(
         InventoryMapper inventoryMapper) {
      FuturePromise<ResourcePoolMapping[]> resourcePoolMappingsFP =
            new FuturePromise<>();
      inventoryMapper.getResourcePoolMappings(resourcePoolMappingsFP);
      return resourcePoolMappingsFP;
   }

   private Promise<DrDataList<InventoryMappingData>> buildData(
         SrmServersView view,
         ResourcePoolMapping[] resourcePoolMappings,
         ResourcePoolMapping[] remoteResourcePoolMappings) {
      // A null or empty array for the requested side ends the work with an empty list, without
      // ever reading the counterpart's result.
      if (ArrayUtils.isEmpty(resourcePoolMappings)) {
         return Promises.resolve(DrDataList.empty());
      }

      // A null counterpart array is treated as empty. The counterpart's mappings are converted
      // without a helper, so their references are not queued for name lookup.
      List<InventoryMappingData> remoteInventoryMappings = toInventoryMappingData(
            remoteResourcePoolMappings == null ?
                  new ResourcePoolMapping[0] : remoteResourcePoolMappings,
            null);
      InventoryMappingHelper helper = new InventoryMappingHelper(
            remoteInventoryMappings);

      List<InventoryMappingData> data = toInventoryMappingData(
            resourcePoolMappings, helper);
      // manageReverseMapping runs once per requested-side mapping, in order, after the helper
      // already holds every counterpart mapping.
      data.forEach(mapping -> helper.manageReverseMapping(mapping));

      DrDataList<InventoryMappingData> result = new DrDataList<>();

      // The list returned by fillResPoolParents, not the original data, is what gets named and
      // returned. The name lookup uses helper.unnamedMoRefs, which by then holds at least the
      // primary and secondary references of every requested-side mapping.
      return InventoryMappingUtil.fillResPoolParents(data, view, helper).
         thenCompose(newData ->
            InventoryMappingUtil.retrieveNames(view, helper.unnamedMoRefs)
               .thenApply(moRefsToNames -> {

                  InventoryMappingUtil
                        .populateMappingsWithNames(newData, moRefsToNames);
                  result.addAll(newData);

                  return result;
               }));
   }

   /**
    * Stream order is kept, so the output list matches the order of the input array.
    */
   private List<InventoryMappingData> toInventoryMappingData(
         ResourcePoolMapping[] resourcePoolMappings,
         InventoryMappingHelper helper) {
      return Arrays.stream(resourcePoolMappings)
            .map(resourcePoolMapping -> toInventoryMappingData(
                  resourcePoolMapping, helper)).collect(Collectors.toList());
   }

   /**
    * Each mapping's primary and secondary references are wrapped in new MoRefData objects; the
    * side effect on the helper is the only difference between the local and counterpart
    * conversions.
    */
   private InventoryMappingData toInventoryMappingData(
         ResourcePoolMapping resourcePoolMapping, InventoryMappingHelper helper) {
      InventoryMappingData newResourcePoolMapping = new InventoryMappingData();
      ManagedObjectReference primaryObject = resourcePoolMapping
            .getPrimaryObject();
      ManagedObjectReference secondaryObject = resourcePoolMapping
            .getSecondaryObject();

      if (helper != null) {
         // Only local mappings get a helper; their objects are collected
         // so that their names can be retrieved later.
         helper.unnamedMoRefs.add(primaryObject);
         helper.unnamedMoRefs.add(secondaryObject);
      }

      newResourcePoolMapping.setPrimaryObject(new MoRefData(primaryObject));
      newResourcePoolMapping.setSecondaryObject(new MoRefData(secondaryObject));

      return newResourcePoolMapping;
   }

}
