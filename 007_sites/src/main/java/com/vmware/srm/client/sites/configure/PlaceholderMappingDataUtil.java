/*
 * Reads an SRM server's placeholder inventory mappings for folders, networks, resource pools or
 * storage profiles and turns them into InventoryMappingData lists. getMappings resolves the
 * server. getMappingsForType maps the mapping type to a property name and reads that property
 * through the property collector. The collector walks from the DrServiceInstance through the site
 * manager and the remote site list to the paired inventory mapper. createInventoryMappings casts
 * the raw array to the type's mapping class and hands it to a per-type converter. Folder, resource
 * pool and network results then go through InventoryMappingUtil for parents or names. Storage
 * profile names come from a dispatched storage policy list request.
 */
package com.vmware.srm.client.sites.configure;

import com.vmware.dr.client.shared.data.mappings.InventoryMappingData;
import com.vmware.dr.client.shared.data.mappings.InventoryMappingType;
import com.vmware.dr.client.shared.data.mappings.StorageProfileMappingData;
import com.vmware.dr.client.shared.datastores.data.StoragePolicyListItemData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.infrastructure.utils.VcVmodlUtil;
import com.vmware.srm.client.sites.SiteL10N;
import com.vmware.srm.client.sites.configure.data.InventoryMappingHelper;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.InventoryMapperBase;
import com.vmware.vim.binding.dr.InventoryMapperPeer;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.SERVICE_INSTANCE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaceholderMappingDataUtil {

   private static final Logger LOGGER = LoggerFactory.getLogger(PlaceholderMappingDataUtil.class);

   /**
    * Localization key for the secondary name when a recovery profile id is absent from the local
    * policy map; the id is passed as its argument.
    */
   private static final String NOT_FOUND_KEY = "inventoryMappings.error.notFound";

   /**
    * Localization key for the secondary name of a mapping that has no secondary object.
    */
   private static final String MISSING_KEY = "inventoryMappings.error.missing";
   /**
    * Request name dispatched through the context to list storage policies under a VC root folder.
    */
   private static final String STORAGE_POLICY_LIST_REQUEST = "getStoragePolicyList";

   static Promise<? extends DrData> getMappings(SrmRequestContext context,
                                                InventoryMappingType mappingType) {
      LOGGER.trace("Get placeholder mappings for server with guid: [{}]", ((SrmServer)context.extServer()).guid());
      // The server is resolved with false as the flag, and the mappings are read for that server,
      // not for the peer.
      return TopologyUtil.getSrmServer(context, false)
            .thenCompose(server -> {
               LOGGER.trace("Get placeholder mappings of type \"{}\" for server with guid: [{}]. ",
                     mappingType, server.guid());
               return getMappingsForType(context, server, mappingType);
            });
   }


   /**
    * Returns a stub for the paired inventory mapper: it reads pairedInventoryMapper from the
    * remote site objects and uses only the first object in the result. If the result holds no
    * object, next() throws NoSuchElementException and the returned promise fails.
    */
   public static Promise<InventoryMapperPeer> getPairedInventoryMapper(SrmServer srmServer, SrmServersView view) {
      PropertyCollector.FilterSpec filter = createPeerInventoryMapperFilter(srmServer);
      Promise<PcResult> pcResultPromise = PCUtil.retrieveProperties(view, new PropertyCollector.FilterSpec[]{filter});
      return pcResultPromise.thenApply(pcResult -> {
         ManagedObjectReference peerInventoryMapperRef = (ManagedObjectReference) pcResult.getProperty(
                 pcResult.getMoRefs().iterator().next(),
                 "pairedInventoryMapper");

         return (InventoryMapperPeer) ((SrmService)srmServer.service()).createStub(peerInventoryMapperRef);
      });
   }

   /**
    * Builds a map from storage policy id to name by dispatching the policy list request for the VC
    * root folder. A null list gives an empty map. Because Collectors.toMap is used, two policies
    * with the same id make it throw IllegalStateException.
    */
   private static Promise<Map<String, String>> getSiteMappedStorageProfiles(SrmRequestContext context, String vcGuid) {
      MoRefData moRefData = new MoRefData(VcVmodlUtil.getRootFolder(vcGuid));
      Promise<DrDataList<StoragePolicyListItemData>> storagePolicyCheck = context.dispatch(
              STORAGE_POLICY_LIST_REQUEST, moRefData
      );
      return storagePolicyCheck.thenApply(profiles -> {
         if (profiles == null) {
            return Collections.emptyMap();
         } else {
            return profiles.stream().collect(
                    Collectors.toMap(StoragePolicyListItemData::getStoragePolicyId, StoragePolicyListItemData::getName));
         }
      });
   }


   /**
    * Gets mappings data for specific mapping type
    *
    * @param context,     the srm client context
    * @param srmServer,   server for which to get the mappings
    * @param mappingType, type of mappings to retrieve
    * @return Promise<DrDataList < InventoryMappingData>>  resolving to list of inventory mapping data
    */
   private static Promise<DrDataList<InventoryMappingData>> getMappingsForType(SrmRequestContext context,
                                                                               SrmServer srmServer,
                                                                               InventoryMappingType mappingType) {
      String peerMappingType = getPeerInventoryType(mappingType);
      // Only Folder, Network, ResourcePool and StorageProfile have a property name. Any other type
      // is rejected here before any property collector call.
      if (peerMappingType == null) {
         LOGGER.warn("Peer mapping type is null." + mappingType);
         return Promises.<DrDataList<InventoryMappingData>>reject(
               new UnsupportedOperationException("peer mapping type is null."));
      }

      String serverMapping = peerMappingType;
      // The filter asks the DrInventoryMapperPeer reached through the remote site for just this
      // one property, for example placeholderNetworkMappings for Network.
      PropertyCollector.FilterSpec filter = createPairInventoryMapperFilter(srmServer, serverMapping);
      Promise<PcResult> pcResultPromise = PCUtil.retrieveProperties(context.view(),
            new PropertyCollector.FilterSpec[]{filter});
      return pcResultPromise.thenCompose(pcResult -> {
         // Only the first object in the result is read. The property value is an array of mapping
         // objects and may be null, which createInventoryMappings turns into an empty array.
         Object[] mappings = (Object[]) pcResult.getProperty(pcResult.getMoRefs().iterator().next(),
                 serverMapping
         );

         return createInventoryMappings(mappingType, mappings, context);
      });
   }

   /**
    * Maps a mapping type to the inventory mapper property holding its placeholder mappings, for
    * example ResourcePool to placeholderResourcePoolMappings. Any other type gives null, which
    * callers must check.
    */
   private static String getPeerInventoryType(InventoryMappingType mappingType) {
      String peerMappingType = null;

      switch (mappingType) {
         case Folder:
            peerMappingType = "placeholderFolderMappings";
            break;
         case Network:
            peerMappingType = "placeholderNetworkMappings";
            break;
         case ResourcePool:
            peerMappingType = "placeholderResourcePoolMappings";
            break;
         case StorageProfile:
            peerMappingType = "placeholderStorageProfileMappings";
            break;
         default:
            break;
      }

      return peerMappingType;
   }

   private static Promise<DrDataList<InventoryMappingData>> createInventoryMappings(InventoryMappingType mappingType,
                                                                                    Object[] mappings,
                                                                                    SrmRequestContext context) {
      Promise<List<InventoryMappingData>> mappingsPr;
      // Replacing null with an empty array lets the casts below yield empty typed arrays, and each
      // converter then resolves to an empty list.
      if (mappings == null) {
         mappings = new Object[0];
      }
      switch (mappingType) {
         case Folder:
            // Each element is cast to the type's mapping class, so an element of another class
            // throws ClassCastException.
            InventoryMapperBase.PlaceholderFolderMapping[] placeholderFolderMappings = Arrays.stream(mappings)
                  .map(mapping -> (InventoryMapperBase.PlaceholderFolderMapping) mapping)
                  .toArray(InventoryMapperBase.PlaceholderFolderMapping[]::new);
            // Folder results return at once and skip the shared entity name lookup below, because
            // populateFolderParents has already produced the final list.
            return PlaceholderMappingDataUtil.createPlaceholderFolderMappingsData(placeholderFolderMappings, context)
                  .thenApply(DrDataList::new);
         case Network:
            InventoryMapperBase.PlaceholderNetworkMapping[] placeholderNetworkMappings = Arrays.stream(mappings)
                  .map(mapping -> (InventoryMapperBase.PlaceholderNetworkMapping) mapping)
                  .toArray(InventoryMapperBase.PlaceholderNetworkMapping[]::new);

            mappingsPr = PlaceholderMappingDataUtil.createPlaceholderNetworkMappings(placeholderNetworkMappings, context);
            break;
         case ResourcePool:
            InventoryMapperBase.PlaceholderResourcePoolMapping[] placeholderResourcePoolMapping =
               Arrays.stream(mappings).map(
                     mapping -> (InventoryMapperBase.PlaceholderResourcePoolMapping) mapping)
                  .toArray(InventoryMapperBase.PlaceholderResourcePoolMapping[]::new);

            mappingsPr = PlaceholderMappingDataUtil.createPlaceholderResourcePoolMappings(placeholderResourcePoolMapping, context);
            break;

         case StorageProfile:
            InventoryMapperBase.PlaceholderStorageProfileMapping[] placeholderStorageProfileMapping =
               Arrays.stream(mappings)
                     .map(mapping -> (InventoryMapperBase.PlaceholderStorageProfileMapping) mapping)
                     .toArray(InventoryMapperBase.PlaceholderStorageProfileMapping[]::new);
            // Storage profile results also return at once, since their names come from the storage
            // policy map rather than the view.
            return PlaceholderMappingDataUtil
                  .createPlaceholderStorageProfileMapping(placeholderStorageProfileMapping, context)
                  .thenApply(DrDataList::new);
         default:
            LOGGER.warn("Unsupported mapping type:" + mappingType);
            // Rejects any mapping type not handled above with an UnsupportedOperationException.
            return Promises.reject(new UnsupportedOperationException("Unknown mapping type" + mappingType));
      }
      // Only the Network and ResourcePool branches reach this point. Their lists pass through
      // getEntityNames against the view before being wrapped in a DrDataList.
      return mappingsPr.thenCompose(inventoryMappingData -> {
         Promise<List<InventoryMappingData>> inventoryDataPromise = InventoryMappingUtil
               .getEntityNames((SrmServersView) context.view(), inventoryMappingData);
         return inventoryDataPromise.thenApply(DrDataList::new);
      });
   }

   /**
    * Starts at the DrServiceInstance of the given server and traverses the site manager, the
    * remote site list, then each DrSiteRemoteSite's pairedInventoryMapper. It collects the named
    * property of the DrInventoryMapperPeer reached there.
    */
   private static PropertyCollector.FilterSpec createPairInventoryMapperFilter(SrmServer srmServer, String property) {
      MoRefData siMoRef =
              new MoRefData(
                      "DrServiceInstance",
                      "DrServiceInstance",
                      srmServer.guid());

      ObjectSpecBuilder builder = new ObjectSpecBuilder(
              siMoRef,
              true);

      builder.traverseTo(SERVICE_INSTANCE.CONTENT_.SITE_MANAGER, true)
              .traverseTo("remoteSiteList", true)
              .traverseTo("DrSiteRemoteSite", "pairedInventoryMapper");

      return PCUtil.createFilterSpec(
              builder.build(),
              new PropertyCollector.PropertySpec[]{
                      PCUtil.createPropertySpec("DrInventoryMapperPeer", new String[]{property})});
   }

   /**
    * Stops the traversal at the remote site list and collects pairedInventoryMapper from each
    * DrSiteRemoteSite, which yields the mapper reference itself rather than one of its properties.
    */
   private static PropertyCollector.FilterSpec createPeerInventoryMapperFilter(SrmServer srmServer) {
      MoRefData siMoRef =
              new MoRefData(
                      "DrServiceInstance",
                      "DrServiceInstance",
                      srmServer.guid());

      ObjectSpecBuilder builder = new ObjectSpecBuilder(
              siMoRef,
              true);

      builder.traverseTo(SERVICE_INSTANCE.CONTENT_.SITE_MANAGER, true)
              .traverseTo("remoteSiteList", false);

      return PCUtil.createFilterSpec(
              builder.build(),
              new PropertyCollector.PropertySpec[]{
                      PCUtil.createPropertySpec("DrSiteRemoteSite", new String[]{"pairedInventoryMapper"})});
   }


   private static Promise<List<InventoryMappingData>>
   createPlaceholderFolderMappingsData(InventoryMapperBase.PlaceholderFolderMapping[] mappings,
                                       SrmRequestContext context) {
      // A null or empty array resolves to an empty list without contacting the view.
      if (ArrayUtils.isEmpty(mappings)) {
         LOGGER.info("No PlaceholderFolderMappings returned for '{}'.", ((SrmServer)context.extServer()).guid());
         return Promises.resolve(Collections.emptyList());
      }

      LOGGER.info("{} PlaceholderFolderMappings returned for '{}'.", mappings.length, ((SrmServer)context.extServer()).guid());

      List<InventoryMappingData> result = new ArrayList<>();
      for (InventoryMapperBase.PlaceholderFolderMapping mapping : mappings) {
         result.add(toInventoryMappingData(
                 mapping.getPrimaryObject(),
                 mapping.getPrimaryObjectName(),
                 mapping.getSecondaryObject(),
                 mapping.getSecondaryObjectName()));
      }

      // The converted list goes to populateFolderParents, whose promise is the method's result.
      return InventoryMappingUtil.populateFolderParents((SrmServersView) context.view(), result);
   }

   private static Promise<List<InventoryMappingData>>
   createPlaceholderResourcePoolMappings(InventoryMapperBase.PlaceholderResourcePoolMapping[] mappings,
                                        SrmRequestContext context) {
      // A null or empty array resolves to an empty list without contacting the view.
      if (ArrayUtils.isEmpty(mappings)) {
         LOGGER.info("No PlaceholderResourcePoolMappings returned for '{}'.", ((SrmServer) context.extServer()).guid());
         return Promises.resolve(Collections.emptyList());
      }

      LOGGER.info("{} PlaceholderResourcePoolMappings returned for '{}'.", mappings.length,
         ((SrmServer) context.extServer()).guid());

      List<InventoryMappingData> data = new ArrayList<>();
      // The helper gathers every reference whose name must be fetched. The primary object is
      // always added, and the secondary object only when present.
      InventoryMappingHelper helper = new InventoryMappingHelper(Collections.emptyList());

      for (InventoryMapperBase.PlaceholderResourcePoolMapping mapping : mappings) {
         helper.unnamedMoRefs.add(mapping.getPrimaryObject());
         if (mapping.getSecondaryObject() != null) {
            helper.unnamedMoRefs.add(mapping.getSecondaryObject());
         }
         data.add(toInventoryMappingData(
            mapping.getPrimaryObject(),
            mapping.getPrimaryObjectName(),
            mapping.getSecondaryObject(),
            mapping.getSecondaryObjectName()));
      }

      SrmServersView view = (SrmServersView) context.view();

      List<InventoryMappingData> result = new ArrayList<>();
      // Parents are filled first, then names are fetched for every reference the helper holds and
      // written into the mappings. The order matters because populateMappingsWithNames works on
      // the list fillResPoolParents returns.
      return InventoryMappingUtil.fillResPoolParents(data, view, helper)
         .thenCompose(newData -> InventoryMappingUtil.retrieveNames(view, helper.unnamedMoRefs)
            .thenApply(moRefsToNames -> {
               InventoryMappingUtil.populateMappingsWithNames(newData, moRefsToNames);
               result.addAll(newData);
               return result;
            }));
   }

   private static Promise<List<InventoryMappingData>>
   createPlaceholderNetworkMappings(InventoryMapperBase.PlaceholderNetworkMapping[] mappings,
                                    SrmRequestContext context) {
      // A null or empty array resolves to an empty list. Otherwise each mapping is converted, and
      // names are filled later in createInventoryMappings.
      if (ArrayUtils.isEmpty(mappings)) {
         LOGGER.info("No PlaceholderNetworkMapping returned for '{}'.", ((SrmServer)context.extServer()).guid());
         return Promises.resolve(Collections.emptyList());
      }

      LOGGER.info("{} PlaceholderNetworkMapping(s) returned for '{}'.", mappings.length, ((SrmServer)context.extServer()).guid());
      List<InventoryMappingData> result = new ArrayList<>();

      for (InventoryMapperBase.PlaceholderNetworkMapping mapping : mappings) {
         result.add(toInventoryMappingData(
                 mapping.getPrimaryObject(),
                 mapping.getPrimaryObjectName(),
                 mapping.getSecondaryObject(),
                 mapping.getSecondaryObjectName()));
      }

      return Promises.resolve(result);
   }



   /**
    * Converts one mapping and marks it as a placeholder mapping. An empty or null primary name
    * falls back to the primary reference's value: a primary with name "" and value "resgroup-8"
    * gets the name "resgroup-8". With no secondary object, only the secondary name is set, to the
    * localized missing text, and the secondary object stays unset.
    */
   private static InventoryMappingData toInventoryMappingData(
           ManagedObjectReference primaryObject,
           String primaryObjectName,
           ManagedObjectReference secondaryObject,
           String secondaryObjectName) {
      InventoryMappingData mappingData = new InventoryMappingData();

      mappingData.setPrimaryObject(new MoRefData(primaryObject));
      mappingData.setPrimaryObjectName(primaryObjectName);

      if (StringUtils.isEmpty(mappingData.getPrimaryObjectName())) {
         mappingData.setPrimaryObjectName(primaryObject.getValue());
      }

      if (secondaryObject != null) {
         mappingData.setSecondaryObject(new MoRefData(secondaryObject));
         mappingData.setSecondaryObjectName(secondaryObjectName);
      } else {
         mappingData.setSecondaryObjectName(SiteL10N.localize(MISSING_KEY, ""));
      }

      mappingData.setPlaceholderMapping(true);

      return mappingData;
   }


   private static Promise<List<InventoryMappingData>>
   createPlaceholderStorageProfileMapping(InventoryMapperBase.PlaceholderStorageProfileMapping[] mappings,
                                          SrmRequestContext context) {
      if (ArrayUtils.isEmpty(mappings)) {
         LOGGER.info("No PlaceholderStorageProfileMapping returned for '{}'.", ((SrmServer)context.extServer()).guid());
         return Promises.resolve(Collections.emptyList());
      }

      // Policies are listed from the VC of the extension server, so recovery profile names resolve
      // against that VC's policies.
      String vcGuid = ((SrmServer)context.extServer()).vc().guid();

      LOGGER.info("{} PlaceholderStorageProfileMapping(s) returned for '{}'.", mappings.length, vcGuid);

      List<InventoryMappingData> result = new ArrayList<>(mappings.length);
      Promise<Map<String, String>> localProfileIdToNameMapPr = getSiteMappedStorageProfiles(context, vcGuid);

      // The policy map must resolve before any mapping is converted, because recovery names are
      // looked up in it.
      return localProfileIdToNameMapPr.thenApply((Map<String, String> localProfileIdToNameMap) -> {
         for (InventoryMapperBase.PlaceholderStorageProfileMapping mapping : mappings) {
            StorageProfileMappingData mappingData = new StorageProfileMappingData();
            mappingData.setPlaceholderMapping(true);

            // The primary reference has type StorageProfile and is built from the protected
            // profile id and site id.
            MoRefData localSiRef = new MoRefData("StorageProfile",
                    mapping.primaryObject.profileId,
                    mapping.primaryObject.siteId);

            mappingData.setPrimaryObject(localSiRef);
            mappingData.setProtectedProfileId(mapping.primaryObject.profileId);
            mappingData.setProtectedSiteId(mapping.primaryObject.siteId);
            mappingData.setPrimaryObjectName(mapping.primaryObjectName);

            // An empty or null primary name falls back to the protected profile id.
            if (StringUtils.isEmpty(mappingData.getPrimaryObjectName())) {
               mappingData.setPrimaryObjectName(mapping.primaryObject.profileId);
            }

            if (mapping.secondaryObject != null) {
               MoRefData remoteSiRef = new MoRefData("StorageProfile",
                       mapping.secondaryObject.profileId,
                       mapping.secondaryObject.siteId);

               mappingData.setSecondaryObject(remoteSiRef);
               mappingData.setRecoveryProfileId(mapping.secondaryObject.profileId);
               mappingData.setRecoverySiteId(mapping.secondaryObject.siteId);

               // A recovery profile id absent from the map gets the localized not-found text for
               // that id: if the id is "p-7" and the map lacks it, the name is the not-found
               // message built with "p-7".
               String name = localProfileIdToNameMap.getOrDefault(
                       mappingData.getRecoveryProfileId(),
                       SiteL10N.localize(NOT_FOUND_KEY, mappingData.getRecoveryProfileId()));

               mappingData.setSecondaryObjectName(name);
            } else {
               // Without a secondary object, the recovery ids and reference stay unset, and only
               // the name shows the localized missing text.
               mappingData.setSecondaryObjectName(SiteL10N.localize(MISSING_KEY, ""));
            }

            result.add(mappingData);
         }
         return result;
      });
   }


}
