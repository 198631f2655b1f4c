/*
 * Returns the folder mappings configured on one side of a site pair, or placeholder folder
 * mappings for the local side. handle reads the local and placeholder flags from
 * InventoryMappingsViewData and picks a branch, and rejects placeholder requests for the remote
 * side with a localized UnsupportedOperationException. For ordinary mappings, the folder mappings
 * of both sides are requested, each promise started before they are combined. The requested side's
 * list is converted to InventoryMappingData, and each entry is passed to InventoryMappingHelper
 * together with the other side's list. InventoryMappingUtil.populateFolderParents then fills in
 * folder parents before the list is returned.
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
import com.vmware.vim.binding.dr.InventoryMapperBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(InventoryMappingsViewData.class)
public class ConfigFolderMappingsDataHandler implements SrmRequestHandler {
   private static final Logger LOGGER = LoggerFactory.getLogger(ConfigFolderMappingsDataHandler.class);

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      InventoryMappingsViewData data = (InventoryMappingsViewData) input;
      final boolean isLocal = data.isLocalServer();
      boolean isPlaceholderMappings = data.isPlaceholderMappings();
      LOGGER.trace("Get folder mappings for server with guid: [{}], local: [{}] ",
                   isLocal ?
                   ((SrmServer) context.extServer()).guid() :
                   ((SrmPairSetup) context.pairSetup()).pairServerGuid(),
                   isLocal);

      // Placeholder mappings are served only for the local side; isLocal is checked before any
      // server lookup, so a remote request fails without fetching a server.
      if (isPlaceholderMappings) {
         if (!isLocal) {
            return Promises.reject(
                  new UnsupportedOperationException(SiteL10N.localize("placeholdermappings.not.supported")));
         }

         return retrievePlaceholderFolderMappings(context);
      }

      return retrieveFolderMappings(context, isLocal);
   }

   private Promise<? extends DrData> retrieveFolderMappings(SrmRequestContext context, boolean isLocal) {
	   SrmServersView view = (SrmServersView) context.view();
	   // getSrmServer receives the negated flag, matching how CreateMappingsDataHandler passes
	   // !isLocalServer(). The first promise therefore covers the requested side, and the second,
	   // built with !isLocal, covers the opposite side.
	   Promise<InventoryMapperBase.FolderMapping[]> localFolderMappingsPromise = getFolderMappings(context, isLocal, view);
       Promise<InventoryMapperBase.FolderMapping[]> remoteFolderMappingsPromise =
            getFolderMappings(context, !isLocal, view);
       
       return localFolderMappingsPromise.thenCombineCompose(remoteFolderMappingsPromise, (mappings, remoteMappings) -> {
          // An empty or null array from the requested side short-circuits to an empty list,
          // whatever the other side returned; a null mapper also lands here, because it resolves
          // to a zero-length array.
          if (ArrayUtils.isEmpty(mappings)) {
             return Promises.resolve(new DrDataList<>());
          }

          LOGGER.trace("Found folder mappings: " + mappings.length);
          List<InventoryMappingData> data = populateInventoryMappings(mappings, remoteMappings);
          // populateFolderParents is asynchronous, so the list is wrapped in DrDataList only once
          // it completes.
          return InventoryMappingUtil.populateFolderParents(view, data).thenApply(DrDataList::new);
       });
   }
   
   private Promise<? extends DrData> retrievePlaceholderFolderMappings(SrmRequestContext context) {
      return PlaceholderMappingDataUtil.getMappings(context, InventoryMappingType.Folder);
   }

   private Promise<InventoryMapperBase.FolderMapping[]> getFolderMappings(SrmRequestContext context, boolean local,
        SrmServersView view) {
        // The chain resolves the server, then its inventory mapper, then that mapper's folder
        // mappings; a failure at any stage rejects the returned promise.
        return TopologyUtil.getSrmServer(context, !local)
                .thenCompose(srmServer -> InventoryMappingUtil.getInventoryMapper(view, srmServer))
                .thenCompose(this::getFolderMappings);
    }
   
   private List<InventoryMappingData> populateInventoryMappings(
         InventoryMapperBase.FolderMapping[] folderMappings, 
         InventoryMapperBase.FolderMapping[] remoteMappings) {
      List<InventoryMappingData> mappingsList = new ArrayList<>();
      
      // Each FolderMapping becomes one InventoryMappingData holding its primary and secondary
      // folder refs, in array order; reverse-mapping data is added afterwards in a separate pass.
      for (InventoryMapperBase.FolderMapping mapping : folderMappings) {
         InventoryMappingData data =  new InventoryMappingData();
         data.setPrimaryObject(new MoRefData(mapping.getPrimaryObject()));
         data.setSecondaryObject(new MoRefData(mapping.getSecondaryObject()));
         mappingsList.add(data);
      }
      updateReverseMapping(mappingsList, remoteMappings);
      
      return mappingsList;
   }
   
   private Promise<InventoryMapperBase.FolderMapping[]> getFolderMappings(InventoryMapper mapper) {
      FuturePromise<InventoryMapperBase.FolderMapping[]> promise = new FuturePromise<>();
      // A missing mapper resolves to a zero-length array rather than a rejection, so the caller
      // sees that side as having no mappings.
      if (mapper == null) {
         return Promises.resolve(new InventoryMapperBase.FolderMapping[0]);
      }
      mapper.getFolderMappings(promise);
      
      return promise;
   }

   /**
    * A null remoteMappings is treated as an empty array.
    */
   private static void updateReverseMapping(List<InventoryMappingData> localMappings,
         InventoryMapperBase.FolderMapping[] remoteMappings) {
      
      // The other side's mappings are converted to the same InventoryMappingData shape as the
      // local ones, so both lists reach the helper as one type.
      InventoryMappingHelper helper = new InventoryMappingHelper(
            Arrays.stream(remoteMappings == null
                  ? new InventoryMapperBase.FolderMapping[0] : remoteMappings)
                  .map(mapping -> new InventoryMappingData(new MoRefData(mapping.getPrimaryObject()),
                        new MoRefData(mapping.getSecondaryObject())
                  ))
                  .collect(Collectors.toList())
      );
      
      // let the helper resolve reverse mappings of each local mapping against the remote ones
      localMappings.forEach(helper::manageReverseMapping);
   }

}
