/*
 * Resolves display names, parent objects and folder trees for inventory mapping rows through
 * property-collector queries against the servers in a view, and gets stubs for remote-site
 * inventory mappers and IP subnet mappers. getEntityNames gathers every referenced object,
 * retrieveNames fetches their names, populateMappingsWithNames fills names still unset, and
 * populateReverseMapping adds localized reverse-mapping text and fallbacks for unresolved names.
 * populateFolderParents climbs each object's parent chain via getDatacenterParent and builds
 * FolderTreeData paths, while fillResPoolParents swaps resource-pool parents for compute resources
 * or their first host. Mapping rows are changed in place and handed back through promises.
 */
package com.vmware.srm.client.sites.configure;

import com.vmware.dr.client.shared.data.FolderMappingData;
import com.vmware.dr.client.shared.data.FolderTreeData;
import com.vmware.dr.client.shared.data.mappings.InventoryMappingData;
import com.vmware.dr.client.shared.data.mappings.InventoryMappingData.ReverseMappingType;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.SiteL10N;
import com.vmware.srm.client.sites.configure.data.InventoryMappingHelper;
import com.vmware.srm.client.sites.configure.data.IpSubnetMappingData;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.view.vc.VcServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.dr.InventoryMapper;
import com.vmware.vim.binding.dr.IpSubnetMapper;
import com.vmware.vim.binding.dr.IpSubnetMapper.IPSubnetMapping;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.recovery.RecoveryManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.constants.dr.SERVICE_INSTANCE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for inventory mappings data.
 */
public class InventoryMappingUtil {

   /**
    * Fallback text keys: NOT_FOUND_KEY takes the unresolved object's value as its argument,
    * NOT_FOUND_KEY_EMPTY is used when there is no reference at all, and MISSING_KEY when a row has
    * no secondary object.
    */
   private static final String NOT_FOUND_KEY = "inventoryMappings.error.notFound";
   private static final String NOT_FOUND_KEY_EMPTY =
         "inventoryMappings.error.notFound.empty";
   private static final String MISSING_KEY = "inventoryMappings.error.missing";

   private static final Logger LOGGER = LoggerFactory.getLogger(InventoryMappingUtil.class);
   /**
    * Shared zero-length array returned instead of a null mapping list, so callers can stream the
    * result without a null check.
    */
   private static final IPSubnetMapping[] EMPTY_SUBNET_MAPPINGS = new IPSubnetMapping[0];

   /**
    * Fills the mappings with mo names.
    */
   static <T extends InventoryMappingData> Promise<List<T>> getEntityNames(
         SrmServersView view, List<T> mappings) {

      // An empty list resolves at once, with no property-collector round trip.
      if (mappings.isEmpty()) {
         return Promises.resolve(DrDataList.empty());
      }

      // A set, so an object that several rows share, such as a common parent, is queried only
      // once.
      final Set<ManagedObjectReference> moRefs = new HashSet<>();

      for (T data : mappings) {
         if (data.getPrimaryObject() != null) {
            moRefs.add(data.getPrimaryObject());
         }
         if (data.getParentPrimaryObject() != null) {
            moRefs.add(data.getParentPrimaryObject());
         }
         if (data.getSecondaryObject() != null) {
            moRefs.add(data.getSecondaryObject());
         }
         if (data.getParentSecondaryObject() != null) {
            moRefs.add(data.getParentSecondaryObject());
         }
         // Only the Different type has a separate reverse recovery object whose name must be
         // shown; Yes and No get fixed text.
         if (data.getHasReverseMappingType() == ReverseMappingType.Different) {
            moRefs.add(data.getReverseRecoveryObject());
         }
      }

      // The rows are updated in place, and the same list is what the promise resolves to.
      return retrieveNames(view, moRefs).thenApply(
            entityNames -> populateMappingsWithNames(mappings, entityNames));
   }

   /**
    * Fetches the "name" property for all given objects in one property-collector call and maps
    * each returned object to its name. Objects absent from the result, or with no name, give null
    * on lookup, which populateReverseMapping later replaces with not-found text.
    */
   static Promise<Map<ManagedObjectReference, String>> retrieveNames(
         VcServersView view, Set<ManagedObjectReference> moRefs) {

      // Skips the server call for an empty set and resolves an immutable empty map.
      if (moRefs.isEmpty()) {
         return Promises.resolve(Collections.emptyMap());
      }

      final Promise<PcResult> namePromise = PCUtil.retrieveProperties(
            view, moRefs, new String[] {"name"});

      // The three-argument collect into a HashMap accepts the null names tryGetProperty can
      // return, which Collectors.toMap would reject with a NullPointerException.
      return namePromise.thenApply(pcResult -> pcResult.getMoRefs().stream().collect(
            HashMap::new, (map, moRef) -> {
               map.put(moRef, (String) pcResult.tryGetProperty(moRef, "name"));
            }, HashMap::putAll));
   }

   /**
    * Sets only names that are still null, so names already set by populateFolderParents are kept.
    * When a parent-name flag is set, the row shows the parent's name instead of its own object's.
    */
   static <T extends InventoryMappingData> List<T> populateMappingsWithNames(List<T> mappings,
         Map<ManagedObjectReference, String> names) {
      for (T data : mappings) {
         if (data.getPrimaryObjectName() == null) {
            if (data.isPrimaryParentNameUsed()) {
               data.setPrimaryObjectName(names.get(data.getParentPrimaryObject()));
            } else {
               data.setPrimaryObjectName(names.get(data.getPrimaryObject()));
            }
         }
         if (data.getSecondaryObjectName() == null) {
            if (data.isSecondaryParentNameUsed()) {
               data.setSecondaryObjectName(names.get(data.getParentSecondaryObject()));
            } else {
               data.setSecondaryObjectName(names.get(data.getSecondaryObject()));
            }
         }
         // Looked up for every row; HashMap.get(null) just returns null, and
         // populateReverseMapping reads the name only for the Different type.
         final String reverseObjectName = names.get(data.getReverseRecoveryObject());
         populateReverseMapping(data, reverseObjectName);
      }
      return mappings;
   }

   /**
    * Sets the localized reverse-mapping text from the mapping type, then replaces any primary or
    * secondary name still null with not-found or missing text. Precondition: when the primary name
    * is null the primary object must be non-null, since its value is read without a check.
    */
   public static void populateReverseMapping(InventoryMappingData data, String reverseObjectName) {
      switch (data.getHasReverseMappingType()) {
         case Yes:
            data.setHasReverseMappingString(SiteL10N.localize(
                  "inventoryMappings.hasReverseMapping.yes"));
            break;
         case No:
            data.setHasReverseMappingString(SiteL10N.localize(
                  "inventoryMappings.hasReverseMapping.no"));
            break;
         case Different:
            // With no resolved name, the text names the reverse object's raw value, or uses the
            // empty variant when there is no reverse object at all.
            if (reverseObjectName == null) {
               reverseObjectName = (data.getReverseRecoveryObject() != null) ?
                     SiteL10N.localize(
                           NOT_FOUND_KEY, data.getReverseRecoveryObject().getValue()) :
                     SiteL10N.localize(NOT_FOUND_KEY_EMPTY);
            }
            data.setHasReverseMappingString(SiteL10N.localize(
                  "inventoryMappings.hasReverseMapping.different", reverseObjectName));
            break;
         // Any other type leaves the reverse-mapping string unset.
         default:
            // Leave empty
            // Do nothing
      }

      if (data.getPrimaryObjectName() == null) {
         data.setPrimaryObjectName(SiteL10N.localize(NOT_FOUND_KEY,
               data.getPrimaryObject().getValue()));
      }

      // A secondary object may be absent; that case shows "missing" text rather than a not-found
      // message with a value.
      if (data.getSecondaryObjectName() == null) {
         if (data.getSecondaryObject() != null) {
            data.setSecondaryObjectName(SiteL10N.localize(NOT_FOUND_KEY,
                  data.getSecondaryObject().getValue()));
         } else {
            data.setSecondaryObjectName(SiteL10N.localize(MISSING_KEY));
         }
      }
   }

   /**
    * Climbs the parent chain of every primary, secondary and Different reverse object in one
    * batched query, then sets each row's parents, names and folder trees, and finally its reverse
    * text. View must be non-null (Validate throws IllegalArgumentException). A null or empty list
    * resolves to an empty list without a query.
    */
   static <T extends InventoryMappingData> Promise<List<T>> populateFolderParents(
      SrmServersView view, List<T> mappings) {

      Validate.notNull(view, "view");
      if (mappings == null || mappings.isEmpty()) {
         return Promises.resolve(Collections.emptyList());
      }

      // A list, so duplicates are allowed; getDatacenterParent groups the entries by server guid.
      final List<MoRefData> entities = new ArrayList<>();
      for (T mapping : mappings) {
         entities.add(mapping.getPrimaryObject());
         if (mapping.getSecondaryObject() != null) {
            entities.add(mapping.getSecondaryObject());
         }
         if (mapping.getHasReverseMappingType() == ReverseMappingType.Different) {
            entities.add(mapping.getReverseRecoveryObject());
         }
      }

      final Promise<Map<MoRefData, FolderMappingData>> resultMapPromise =
            getDatacenterParent(view, entities);

      return resultMapPromise.thenApply((resultMap) -> {
         for (T inventoryData : mappings) {
            final MoRefData primaryMo = inventoryData.getPrimaryObject();
            // Every collected object must appear in resultMap, because its entry is dereferenced
            // directly.
            final FolderMappingData primaryData = resultMap.get(primaryMo);
            final MoRefData primaryParent = primaryData.getParent();
            inventoryData.setParentPrimaryObject(primaryParent);
            // A Folder whose parent is a Datacenter shows the datacenter's name; any other object
            // keeps its own name.
            inventoryData.setPrimaryParentNameUsed(isParentNameUsed(primaryMo, primaryParent));

            // The parent's entry exists because the looping parent traversal fetches every
            // ancestor, datacenters included.
            inventoryData.setPrimaryObjectName(inventoryData.isPrimaryParentNameUsed() ?
                  resultMap.get(primaryParent).getName() :
                  primaryData.getName());

            // Add folder treeData
            inventoryData.setPrimaryFolderTreeData(
                  buildFolderTreeData(primaryMo, resultMap, null));

            final MoRefData secondaryMo = inventoryData.getSecondaryObject();
            if (secondaryMo != null) {
               final FolderMappingData secData = resultMap.get(secondaryMo);
               final MoRefData secondaryParent = secData.getParent();
               inventoryData.setParentSecondaryObject(secondaryParent);

               inventoryData.setSecondaryParentNameUsed(isParentNameUsed(secondaryMo, secondaryParent));
               inventoryData.setSecondaryObjectName(inventoryData.isSecondaryParentNameUsed() ?
                     resultMap.get(secondaryParent).getName() :
                     secData.getName());
               inventoryData.setSecondaryFolderTreeData(
                     buildFolderTreeData(secondaryMo, resultMap, null));
            }

            // Stays null for types other than Different, which populateReverseMapping ignores.
            String reverseMoName = null;

            if (inventoryData.getHasReverseMappingType() == ReverseMappingType.Different) {
               final MoRefData reverseRecoveryMo = inventoryData.getReverseRecoveryObject();

               final FolderMappingData reverseData = resultMap.get(reverseRecoveryMo);
               final MoRefData reverseRecoveryParent = reverseData.getParent();

               reverseMoName = reverseData.getName();

               // An object directly under a datacenter is replaced by the datacenter as reverse
               // recovery object, with its name shown. The tree is still built from
               // reverseRecoveryMo, captured before the swap.
               if ((reverseRecoveryParent != null) &&
                   "Datacenter".equals(reverseRecoveryParent.getType())) {
                  inventoryData.setReverseRecoveryObject(reverseRecoveryParent);
                  reverseMoName = resultMap.get(reverseRecoveryParent).getName();
               }

               inventoryData.setReverseFolderTreeData(
                     buildFolderTreeData(reverseRecoveryMo, resultMap, null));
            }

            // Runs last, so names set above are kept and only unresolved ones get fallback text.
            populateReverseMapping(inventoryData, reverseMoName);
         }

         return mappings;
      });
   }

   /**
    * Groups objects by server guid, giving one filter spec per server; groupingBy throws a
    * NullPointerException on a null guid.
    */
   private static Map<String, List<MoRefData>> indexByGuid(Collection<MoRefData> moRefs) {
      return moRefs.stream().collect(Collectors.groupingBy(ManagedObjectReference::getServerGuid));
   }

   /**
    * Traverses from the SRM service instance of the server's guid through the site manager to
    * remoteSiteList and reads inventoryMapper from the first DrSiteRemoteSite found. If none is
    * found, it logs and throws a localized IllegalStateException inside the continuation.
    */
   private static Promise<ManagedObjectReference> getInventoryMapperMoRef(
         SrmServersView view, SrmServer srmServer) {
      final ObjectSpecBuilder builder = new ObjectSpecBuilder(getSrmMoRef(srmServer.guid()), true);
      builder.traverseTo(SERVICE_INSTANCE.CONTENT_.SITE_MANAGER, true).traverseTo("remoteSiteList");

      final PropertySpec ps = PCUtil.createPropertySpec("DrSiteRemoteSite",
            new String[] {"inventoryMapper"});
      final FilterSpec fs = PCUtil.createFilterSpec(builder.build(), new PropertySpec[] {ps});
      final Promise<PcResult> propsResult = PCUtil.retrieveProperties(view, new FilterSpec[] {fs});

      return propsResult.thenApply((pcResult) -> {
         final ManagedObjectReference inventoryMapperMoRef = pcResult.getMoRefs().stream()
               .filter(moRef -> moRef.getType().equals("DrSiteRemoteSite"))
               .findFirst().orElse(null);
         if (null == inventoryMapperMoRef) {
            LOGGER.error("Unable to find result for InventoryMapper for server with guid: [{}] is null",
                  srmServer.guid());
            throw new IllegalStateException(SiteL10N.localize(
                  "inventoryMappings.getInventoryMapperError"));
         }
         return (ManagedObjectReference) pcResult.getProperty(inventoryMapperMoRef, "inventoryMapper");

      });
   }

   /**
    * Creates a stub for the inventory mapper of the remote site of the given SRM server.
    */
   public static Promise<InventoryMapper> getInventoryMapper(
         SrmServersView view, SrmServer srmServer) {

      final Promise<ManagedObjectReference> mapperMoRefPromise =
            getInventoryMapperMoRef(view, srmServer);

      // The cast requires the server's service() to be an SrmService; the stub is created by that
      // same service.
      return mapperMoRefPromise.thenApply(
            (mapperMoRef) -> ((SrmService) srmServer.service()).createStub(mapperMoRef));
   }

   /**
    * Resolves the local or remote SrmService, reads the RecoveryManager from its content, asks
    * that manager for the IpSubnetMapper reference and wraps it in a stub of the same service. A
    * null context throws IllegalArgumentException at once rather than through the promise.
    */
   static Promise<IpSubnetMapper> getIpSubnetMapper(SrmRequestContext context, boolean isLocal) {
      if (context == null) {
         throw new IllegalArgumentException("SrmRequestContext is null.");
      }

      // This promise is consumed twice, so the one resolved service builds both the recovery
      // manager stub and the mapper stub.
      final Promise<SrmService> srmServicePromise = TopologyUtil.getSrmService(context, isLocal);

      /*
       * Get RecoveryManager
       */
      final Promise<RecoveryManager> recoveryManagerPromise = srmServicePromise.thenCompose(
            srmService -> srmService.getContent()
                  .thenApply(ServiceInstanceContent::getRecoveryManager)
                  .thenApply(srmService::createStub)
      );

      /*
       * Get IpSubnetMapper
       */
      return srmServicePromise.thenCombineCompose(recoveryManagerPromise,
            (srmService, recoveryManager) -> {
               // The binding call reports its result through a callback, so a FuturePromise is
               // passed in and chained on.
               final FuturePromise<ManagedObjectReference> ipSubnetMapperFP = new FuturePromise<>();
               recoveryManager.getIpSubnetMapper(ipSubnetMapperFP);

               return ipSubnetMapperFP.thenApply(srmService::createStub);
            });
   }

   /**
    * Get {@link IpSubnetMapper} and perform remote session login
    * as required by {@link TopologyUtil#loginRemoteSite}
    */
   static Promise<IpSubnetMapper> getIpSubnetMapperAndRemoteLogin(
         SrmRequestContext context, boolean isLocal) {
      // The remote login must finish before the mapper is fetched, hence thenCompose; the
      // context's external server must be an SrmServer.
      return TopologyUtil.loginRemoteSite((SrmServer) context.extServer(), isLocal)
            .thenCompose((aVoid) -> getIpSubnetMapper(context, isLocal));
   }

   /**
    * Wraps the callback-style listing into a promise and turns a null result into the shared empty
    * array.
    */
   private static Promise<IPSubnetMapping[]> getIpSubnetMappings(IpSubnetMapper ipSubnetMapper) {
      final FuturePromise<IPSubnetMapping[]> ipSubnetNetworkMappingsFP =
            new FuturePromise<>();
      ipSubnetMapper.listIPSubnetMappings(ipSubnetNetworkMappingsFP);
      return ipSubnetNetworkMappingsFP.thenApply(ipSubnetMappings -> {
         if (ipSubnetMappings == null) {
            return EMPTY_SUBNET_MAPPINGS;
         }
         return ipSubnetMappings;
      });
   }

   /**
    * Resolves the first mapping whose primary equals the protected network and whose secondary
    * equals the recovery network, or null. Direction matters: data (N1, N2) matches a mapping (N1,
    * N2) but not (N2, N1).
    */
   static Promise<IPSubnetMapping> getIpSubnetMapping(
         IpSubnetMapper ipSubnetMapper, IpSubnetMappingData data) {
      return getIpSubnetMappings(ipSubnetMapper).thenApply(ipSubnetMappings ->
            Arrays.stream(ipSubnetMappings)
                  .filter(ipSubnetMapping ->
                        ipSubnetMapping.getPrimaryObject().equals(data.getProtectedNetwork()) &&
                        ipSubnetMapping.getSecondaryObject().equals(data.getRecoveryNetwork()))
                  .findFirst()
                  .orElse(null));
   }

   /**
    * Builds the service instance reference of one SRM server from fixed DrServiceInstance strings
    * and the server's guid.
    */
   private static ManagedObjectReference getSrmMoRef(String guid) {
      return ClientUtils.createMoRef(
            "DrServiceInstance",
            "DrServiceInstance",
            guid
      );
   }

   /**
    * The "parent" traversal loops to itself, so the collector climbs from the object through every
    * ancestor, not just one level.
    */
   private static ObjectSpec getObjSpecForFolder(ManagedObjectReference moref) {
      final ObjectSpecBuilder specBuilder = new ObjectSpecBuilder(moref, false);
      final ObjectSpecBuilder.TraversalSpecBuilder parentTraversal =
            specBuilder.traverseTo("parent");
      parentTraversal.loopTo(parentTraversal.getName());
      return specBuilder.build();
   }

   /**
    * Builds one filter spec per server guid, with one looping parent spec per entity, reading
    * parent and name for Folders but only name for Datacenters. The map holds the entities and all
    * their ancestors; Datacenters get a null parent, which ends buildFolderTreeData's recursion.
    */
   private static Promise<Map<MoRefData, FolderMappingData>> getDatacenterParent(
         ServersView view, List<MoRefData> entities) {

      final Map<String, List<MoRefData>> guid2MoRefs = indexByGuid(entities);

      final List<FilterSpec> fSpecsList = new ArrayList<>(guid2MoRefs.size());

      final PropertySpec folderPropSpec = PCUtil.createPropertySpec(
            "Folder", new String[] { "parent", "name" });

      final PropertySpec dcPropSpec = PCUtil.createPropertySpec(
            "Datacenter", new String[]{"name"});

      for (Collection<MoRefData> moRefsPerServer : guid2MoRefs.values()) {
         final List<ObjectSpec> objSpecs = new ArrayList<>(moRefsPerServer.size());
         for (MoRefData childMoRef : moRefsPerServer) {
            objSpecs.add(getObjSpecForFolder(childMoRef));
         }

         fSpecsList.add(PCUtil.createFilterSpec(objSpecs,
               new PropertySpec[] {folderPropSpec, dcPropSpec}));
      }

      final Promise<PcResult> resultPromise = PCUtil.retrieveProperties(view,
            fSpecsList.toArray(new FilterSpec[fSpecsList.size()]));

      return resultPromise.thenApply(pcResult -> {
         Map<MoRefData, FolderMappingData> resultMap = new HashMap<>();
         for (ManagedObjectReference mo : pcResult.getMoRefs()) {
            FolderMappingData data = new FolderMappingData();
            data.setName((String) pcResult.tryGetProperty(mo, "name"));
            ManagedObjectReference parent = (ManagedObjectReference) pcResult
                  .tryGetProperty(mo, "parent");
            // A missing parent stays null rather than being wrapped, so callers can test for the
            // top of a chain.
            data.setParent(parent == null ? null : new MoRefData(parent));
            resultMap.put(new MoRefData(mo), data);
         }
         return resultMap;
      });

   }

   /**
    * Splits the objects into a primary set (plus Different reverse objects) and a secondary set
    * and queries both in parallel. Rows whose resource pool has a usable parent then get a parent
    * reference and parent-name flag. Reverse objects sit in the primary set so
    * manageResPoolParents can answer them from primaryPcResult.
    */
   static Promise<List<InventoryMappingData>> fillResPoolParents(final List<InventoryMappingData> data,
         final VcServersView view, InventoryMappingHelper helper) {

      Set<ManagedObjectReference> primaryMoRefs = new HashSet<>(data.size());
      Set<ManagedObjectReference> secondaryMoRefs = new HashSet<>(data.size());

      data.forEach(mapping -> {
         primaryMoRefs.add(mapping.getPrimaryObject());
         if (mapping.getSecondaryObject() != null) {
            secondaryMoRefs.add(mapping.getSecondaryObject());
         }
         if (mapping.getHasReverseMappingType() == ReverseMappingType.Different) {
            primaryMoRefs.add(mapping.getReverseRecoveryObject());
         }
      });

      return getResPoolParents(primaryMoRefs, view).thenCombine(
            getResPoolParents(secondaryMoRefs, view),
            (primaryPcResult, secondaryPcResult) -> {
               data.forEach(mapping ->
                     manageResPoolParents(mapping, primaryPcResult, secondaryPcResult, helper));
               return data;
            });

   }

   /**
    * An empty set resolves null so the caller skips that side; otherwise each pool's spec hops
    * once to its parent, reading the pool's parent and, for a ComputeResource parent, its host
    * list.
    */
   private static Promise<PcResult> getResPoolParents(final Set<ManagedObjectReference> resPools,
         VcServersView view) {
      final PropertySpec resPoolPropSpec =
            PCUtil.createPropertySpec("ResourcePool",
                  new String[]{"parent"});
      final PropertySpec computeResourcePropSpec = PCUtil.createPropertySpec(
            "ComputeResource", new String[]{"host"});

      if (resPools.isEmpty()) {
         return Promises.resolve(null);

      } else {
         final ObjectSpec[] specs = resPools.stream().map(
               (resPool) -> {
                  final ObjectSpecBuilder specBuilder = new ObjectSpecBuilder(resPool, false);
                  specBuilder.traverseTo("parent");
                  return specBuilder.build();
               }
         ).collect(Collectors.toList()).toArray(new ObjectSpec[resPools.size()]);

         final FilterSpec filterSpec = new FilterSpec(
               new PropertySpec[]{resPoolPropSpec, computeResourcePropSpec},
               specs, Boolean.TRUE);
         return PCUtil.retrieveProperties(view, new FilterSpec[]{filterSpec});
      }
   }

   /**
    * primaryPcResult is non-null whenever a row exists, since every row adds its primary object to
    * the primary set; the secondary result is null when no row has a secondary object.
    */
   private static void manageResPoolParents(final InventoryMappingData mapping,
         PcResult primaryPcResult, PcResult secondaryPcResult, InventoryMappingHelper helper) {

      if (primaryPcResult != null) {
         final MoRefData primaryParent = getResourcePoolParent(mapping.getPrimaryObject(),
               primaryPcResult, helper);
         if (primaryParent != null) {
            mapping.setPrimaryParentNameUsed(true);
            mapping.setParentPrimaryObject(primaryParent);
         }
      }

      if (secondaryPcResult != null && mapping.getSecondaryObject() != null) {
         final MoRefData secondaryParent =
               getResourcePoolParent(mapping.getSecondaryObject(), secondaryPcResult, helper);
         if (secondaryParent != null) {
            mapping.setSecondaryParentNameUsed(true);
            mapping.setParentSecondaryObject(secondaryParent);
         }
      }

      // The reverse object's parent comes from the primary result, and the parent replaces the
      // reverse object itself.
      if (mapping.getHasReverseMappingType() == ReverseMappingType.Different) {
         final MoRefData reverseRecoveryParent =
               getResourcePoolParent(mapping.getReverseRecoveryObject(),
                     primaryPcResult, helper);
         if (reverseRecoveryParent != null) {
            mapping.setReverseRecoveryObject(reverseRecoveryParent);
         }
      }
   }

   /**
    * Returns the parent to show for a resource pool: null with no parent, null for a nested
    * ResourcePool or VirtualApp parent (still recorded), the first host of a ComputeResource that
    * has hosts, else the parent as is. Each non-null parent is added to helper.unnamedMoRefs.
    */
   private static MoRefData getResourcePoolParent(final MoRefData resourcePool,
         final PcResult pcResult, InventoryMappingHelper helper) {
      ManagedObjectReference parent =
            (ManagedObjectReference) pcResult.tryGetProperty(resourcePool, "parent");
      if (parent == null) {
         return null;
      } else if (parent.getType().equals("ResourcePool") ||
                 parent.getType().equals("VirtualApp")) {

         helper.unnamedMoRefs.add(parent);
         return null;
      } else if (parent.getType().equals("ComputeResource")) {

         // The host list is in the result because getResPoolParents requests the host property of
         // ComputeResource parents.
         final ManagedObjectReference[] parentHosts =
               (ManagedObjectReference[]) pcResult.tryGetProperty(parent, "host");
         if (ArrayUtils.isNotEmpty(parentHosts)) {
            parent = parentHosts[0];
         }
      }

      helper.unnamedMoRefs.add(parent);

      return new MoRefData(parent);
   }

   /**
    * Builds the path from leaf to root by wrapping the nodes built so far as children of the next
    * ancestor. Example: DC > vmFolder > A > B gives nodes B, then A with [B]; vmFolder sits
    * directly under DC and is skipped, so the result is DC > A > B.
    */
   private static FolderTreeData[] buildFolderTreeData(
      MoRefData folderMoRef, Map<MoRefData, FolderMappingData> folderDataMap,
      FolderTreeData[] children) {

      // Past the root of the chain, the accumulated top-level array is returned; a null leaf with
      // no children gives null.
      if (folderMoRef == null) {
         if (children  != null) {
            return children;
         }
         return null;
      }

      final FolderMappingData folderData = folderDataMap.get(folderMoRef);

      final MoRefData parent = folderData.getParent();
      // A folder directly under a datacenter gets no node of its own, matching isParentNameUsed
      // showing the datacenter name for it.
      if (parent != null && parent.getType().equals("Datacenter")) {
         return buildFolderTreeData(parent, folderDataMap, children);
      } else {
         final FolderTreeData result = new FolderTreeData();
         result.setMoRefType(folderMoRef.getType());

         String name = folderData.getName();
         // A null or empty name falls back to not-found text carrying the object's value.
         if (StringUtils.isEmpty(name)) {
            name = SiteL10N.localize(
                  NOT_FOUND_KEY, folderMoRef.getValue());
         }
         result.setName(name);
         result.setChildren(children);

         return buildFolderTreeData(parent, folderDataMap, new FolderTreeData[] {result});
      }
   }

   /**
    * True only for a Folder whose direct parent is a Datacenter; a Datacenter itself, or a Folder
    * under another folder, gives false.
    */
   private static boolean isParentNameUsed(ManagedObjectReference moRef,
         ManagedObjectReference parent) {
      return "Folder".equals(moRef.getType())
             && parent != null
             && "Datacenter".equals(parent.getType());
   }
}
