/*
 * Builds the rows of the network mappings view, or hands placeholder mapping requests to
 * PlaceholderMappingDataUtil, which is allowed only for the local server. For ordinary mappings,
 * two chains run side by side. One takes the inventory mapper of the server picked by !isLocal,
 * plus the IP subnet mapper picked by isLocal, and loads network, test network and IP subnet
 * mappings. The other loads only the network mappings of the server picked by isLocal. buildData
 * turns each mapping into a row, collecting every referenced network in helper.unnamedMoRefs.
 * Names and NSX backing for that set are then fetched together and written back into the rows.
 */
package com.vmware.srm.client.sites.configure;

import com.vmware.dr.client.shared.data.mappings.InventoryMappingData;
import com.vmware.dr.client.shared.data.mappings.InventoryMappingType;
import com.vmware.dr.client.shared.data.mappings.InventoryMappingsViewData;
import com.vmware.dr.client.shared.utils.NetworkUtil;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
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
import com.vmware.srm.client.sites.configure.data.NetworkMappingData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.InventoryMapper;
import com.vmware.vim.binding.dr.InventoryMapperBase;
import com.vmware.vim.binding.dr.IpSubnetMapper;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves the data for Network Mappings view.
 */
@DrInputType(InventoryMappingsViewData.class)
public class NetworkMappingsDataHandler implements SrmRequestHandler {

   /**
    * Message key used by setCustomNames for a test network whose name lookup returned nothing; the
    * network's moRef value is passed as its argument.
    */
   private static final String NOT_FOUND_KEY = "inventoryMappings.error.notFound";

   /**
    * Holds the raw arrays exactly as the mapper calls returned them. Any of them may be null or
    * empty, so readers test them with ArrayUtils.isEmpty before streaming.
    */
   private static class NetworkMappingsData {
      final InventoryMapperBase.NetworkMapping[] networkMappings;
      final InventoryMapperBase.TestNetworkMapping[] testNetworkMappings;
      final IpSubnetMapper.IPSubnetMapping[] ipSubnetMappings;

      NetworkMappingsData(InventoryMapperBase.NetworkMapping[] networkMappings,
                    InventoryMapperBase.TestNetworkMapping[] testNetworkMappings,
                    IpSubnetMapper.IPSubnetMapping[] ipSubnetMappings) {
         this.networkMappings = networkMappings;
         this.testNetworkMappings = testNetworkMappings;
         this.ipSubnetMappings = ipSubnetMappings;
      }
   }

   /**
    * Lookup state for building rows. The base class receives the other site's mappings, which
    * manageReverseMapping uses, and two maps index test networks and IP subnet rules.
    * A null remoteNetworkMappings is treated as an empty array.
    */
   private static class NetworkMappingsHelper extends InventoryMappingHelper {
      /**
       * Keyed by TestNetworkMapping.getKey and looked up with a row's secondary object, giving the
       * test network for that recovery network.
       */
      final Map<ManagedObjectReference, ManagedObjectReference> secondaryToTest;
      /**
       * Despite its name, this map is keyed by each IP subnet mapping's primary object, and
       * manageIpCustomization looks it up with the row's primary object.
       */
      final Map<ManagedObjectReference, IpSubnetMapper.IPSubnetMapping> secondaryToIpSubnet;

      NetworkMappingsHelper(NetworkMappingsData allNetworkMappings,
                                  InventoryMapperBase.NetworkMapping[] remoteNetworkMappings) {

         // Each remote mapping becomes an InventoryMappingData pair that keeps its own primary and
         // secondary order; no mappings at all gives an empty list.
         super(Arrays.stream(remoteNetworkMappings == null
               ? new InventoryMapperBase.NetworkMapping[0] : remoteNetworkMappings)
               .map(networkMapping -> new InventoryMappingData(
                     new MoRefData(networkMapping.getPrimaryObject()),
                     new MoRefData(networkMapping.getSecondaryObject())))
               .collect(Collectors.toList()));

         this.secondaryToTest = buildSecondaryToTestMap(allNetworkMappings.testNetworkMappings);
         this.secondaryToIpSubnet = buildSecondaryToIpSubnetMap(allNetworkMappings.ipSubnetMappings);
      }

      /**
       * Returns an immutable empty map for null or empty input. Collectors.toMap throws
       * IllegalStateException if two IP subnet mappings share a primary object, which fails the
       * whole request.
       */
      static Map<ManagedObjectReference, IpSubnetMapper.IPSubnetMapping> buildSecondaryToIpSubnetMap(
            IpSubnetMapper.IPSubnetMapping[] ipSubnetMappings) {
         if (ArrayUtils.isEmpty(ipSubnetMappings)) {
            return Collections.emptyMap();
         }

         return Arrays.stream(ipSubnetMappings)
               .collect(Collectors.toMap(
                     IpSubnetMapper.IPSubnetMapping::getPrimaryObject,
                     Function.identity()));
      }

      /**
       * Same contract as the IP subnet map. Duplicate keys make toMap throw IllegalStateException,
       * and a null test network value makes it throw NullPointerException.
       */
      static Map<ManagedObjectReference, ManagedObjectReference> buildSecondaryToTestMap(
            InventoryMapperBase.TestNetworkMapping[] testNetworkMappings) {
         if (ArrayUtils.isEmpty(testNetworkMappings)) {
            return Collections.emptyMap();
         }

         return Arrays.stream(testNetworkMappings)
               .collect(Collectors.toMap(
                     InventoryMapperBase.TestNetworkMapping::getKey,
                     InventoryMapperBase.TestNetworkMapping::getTestNetwork));
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(NetworkMappingsDataHandler.class);

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      InventoryMappingsViewData data = (InventoryMappingsViewData)input;
      boolean isLocal = data.isLocalServer();
      boolean isPlaceholderMappings = data.isPlaceholderMappings();
      // The casts and guid calls are evaluated as arguments even when trace logging is off, so the
      // context must supply the matching extServer or pairSetup type.
      LOGGER.trace("Get network mappings for server with guid: [{}], local: [{}] ",
            isLocal ? ((SrmServer) context.extServer()).guid(): ((SrmPairSetup) context.pairSetup())
                  .pairServerGuid(), isLocal);
      if (isPlaceholderMappings) {
         if (!isLocal) {
            return Promises.reject(new UnsupportedOperationException(
                  SiteL10N.localize("placeholdermappings.not.supported")));
         } else {
            return retrievePlaceholderNetworkMappings(context);
         }
      }
      return retrieveNetworkMappings(context, (SrmServersView) context.view(), isLocal);
   }

   private Promise<? extends DrData> retrieveNetworkMappings(SrmRequestContext context, SrmServersView view,
         boolean isLocal) {

      // thenCombineCompose waits for both the inventory mapper and the IP subnet mapper, then
      // passes them to getAllNetworkMappings.
      Promise<NetworkMappingsData> allNetworkMappingsPromise =
            TopologyUtil.getSrmServer(context, !isLocal)
                  .thenCompose((SrmServer srmServer) -> InventoryMappingUtil.getInventoryMapper(view, srmServer))
                  .thenCombineCompose(InventoryMappingUtil.getIpSubnetMapper(context, isLocal),
                        NetworkMappingsDataHandler::getAllNetworkMappings);

      // Only plain network mappings are read from this side; they feed the helper's
      // reverse-mapping lookup and nothing else.
      Promise<InventoryMapperBase.NetworkMapping[]> remoteNetworkMappingsPromise =
            TopologyUtil.getSrmServer(context, isLocal)
                  .thenCompose((SrmServer srmServer) -> InventoryMappingUtil.getInventoryMapper(view, srmServer))
                  .thenCompose(NetworkMappingsDataHandler::getNetworkMappings);

      // buildData runs only after both chains have produced their arrays.
      return
         allNetworkMappingsPromise
            .thenCombineCompose(remoteNetworkMappingsPromise,
                  (NetworkMappingsData allNetworkMappingsData, InventoryMapperBase.NetworkMapping[] remoteNetworkMappings) ->
                        buildData(view, allNetworkMappingsData, remoteNetworkMappings));
   }

   private Promise<? extends DrData> retrievePlaceholderNetworkMappings(SrmRequestContext context) {
      return PlaceholderMappingDataUtil.getMappings(context,
            InventoryMappingType.Network);
   }

   /**
    * The helper must exist before the rows are built, because toNetworkMappingData fills
    * helper.unnamedMoRefs. The collect below completes that set before retrieveNames reads it.
    */
   private static Promise<DrDataList<NetworkMappingData>> buildData(SrmServersView view,
         NetworkMappingsData allNetworkMappings,
         InventoryMapperBase.NetworkMapping[] remoteNetworkMappings) {

      NetworkMappingsHelper helper = new NetworkMappingsHelper(allNetworkMappings, remoteNetworkMappings);

      List<NetworkMappingData> data = ArrayUtils.isEmpty(allNetworkMappings.networkMappings) ? Collections.emptyList() :
            Arrays.stream(allNetworkMappings.networkMappings)
                  .map((InventoryMapperBase.NetworkMapping mapping)
                        -> toNetworkMappingData(mapping, helper))
                  .collect(Collectors.toList());

      // With no mappings, the view gets an empty list and no name or backing lookups are made.
      if (data.isEmpty()) {
         return Promises.resolve(DrDataList.empty());
      }

      // The name lookup and the NSX backing lookup use the same reference set, which includes test
      // networks added by manageTestNetwork, so every displayed object can get both.
      return InventoryMappingUtil.retrieveNames(view, helper.unnamedMoRefs)
            .thenCombine(
                  NetworkUtil.areNsxBacked(helper.unnamedMoRefs, view),
                  (Map<ManagedObjectReference, String> moRefToName,
                   Map<ManagedObjectReference, Boolean> dvpgMoRefToBacking) -> {

                     // Names from the shared helper are applied first. setCustomNames then fills
                     // test network names, and setDvpgBacking reads the parent and reverse objects
                     // the rows now hold.
                     InventoryMappingUtil.populateMappingsWithNames(data, moRefToName);
                     setCustomNames(data, moRefToName);
                     setDvpgBacking(data, dvpgMoRefToBacking);

                     DrDataList<NetworkMappingData> result = new DrDataList<>();
                     result.addAll(data);
                     return result;
                  });
   }

   /**
    * A rule counts only if the subnet mapping found for the row's primary also targets the row's
    * secondary. For example, row A→B with subnet mapping A→C shows "no".
    */
   private static void manageIpCustomization(NetworkMappingsHelper helper, NetworkMappingData mapping) {

      IpSubnetMapper.IPSubnetMapping ipSubnetMapping = helper.secondaryToIpSubnet.get(mapping.getPrimaryObject());

      if (ipSubnetMapping != null &&
            ipSubnetMapping.getSecondaryObject().equals(mapping.getSecondaryObject())) {

         // The flag is only ever set to true here; rows without a rule keep whatever default
         // NetworkMappingData has.
         mapping.setHasIpCustomizationRule(true);
         mapping.setHasIpCustomizationString(
               SiteL10N.localize("networkMappings.hasIpCustomizationString.yes"));

         mapping.setIpMapping(ipSubnetMapping.getIpMapping());
      } else {
         mapping.setHasIpCustomizationString(
               SiteL10N.localize("networkMappings.hasIpCustomizationString.no"));
      }
   }

   /**
    * A test network found for the row's secondary is also queued in unnamedMoRefs, so its name and
    * NSX backing are resolved with the rest.
    */
   private static void manageTestNetwork(NetworkMappingsHelper helper, NetworkMappingData mapping) {

      ManagedObjectReference testNetworkMapping = helper.secondaryToTest.get(mapping.getSecondaryObject());

      if (testNetworkMapping != null) {

         mapping.setTestNetworkObject(new MoRefData(testNetworkMapping));
         helper.unnamedMoRefs.add(testNetworkMapping);
      }
   }

   /**
    * Both ends are queued for naming before the reverse, IP and test network steps, which read the
    * primary and secondary already set on the row.
    */
   private static NetworkMappingData toNetworkMappingData(InventoryMapperBase.NetworkMapping networkMapping,
                                                          NetworkMappingsHelper helper) {

      NetworkMappingData mapping = new NetworkMappingData();
      ManagedObjectReference primaryObject = networkMapping.getPrimaryObject();
      mapping.setPrimaryObject(new MoRefData(primaryObject));
      helper.unnamedMoRefs.add(primaryObject);

      ManagedObjectReference secondaryObject = networkMapping.getSecondaryObject();
      mapping.setSecondaryObject(new MoRefData(secondaryObject));
      helper.unnamedMoRefs.add(secondaryObject);

      helper.manageReverseMapping(mapping);
      manageIpCustomization(helper, mapping);
      manageTestNetwork(helper, mapping);

      return mapping;
   }

   /**
    * Adapts the callback-style binding call: the FuturePromise is passed as the callback and
    * returned, completing when the mapper replies.
    */
   private static Promise<InventoryMapperBase.NetworkMapping[]> getNetworkMappings(InventoryMapper inventoryMapper) {
      FuturePromise<InventoryMapperBase.NetworkMapping[]> networkMappingsFP = new FuturePromise<>();
      inventoryMapper.getNetworkMappings(networkMappingsFP);
      return networkMappingsFP;
   }

   private static Promise<InventoryMapperBase.TestNetworkMapping[]> getTestNetworkMappings(InventoryMapper inventoryMapper) {
      FuturePromise<InventoryMapperBase.TestNetworkMapping[]> testNetworkMappingsFP = new FuturePromise<>();
      inventoryMapper.getTestNetworkMappings(testNetworkMappingsFP);
      return testNetworkMappingsFP;
   }

   private static Promise<IpSubnetMapper.IPSubnetMapping[]> getIpSubnetMappings(IpSubnetMapper ipSubnetMapper) {
      FuturePromise<IpSubnetMapper.IPSubnetMapping[]> ipSubnetNetworkMappingsFP = new FuturePromise<>();
      ipSubnetMapper.listIPSubnetMappings(ipSubnetNetworkMappingsFP);
      return ipSubnetNetworkMappingsFP;
   }

   /**
    * All three requests are issued before any is awaited. Promises.all resolves when every one
    * has, and each result is read back by its own promise.
    */
   private static Promise<NetworkMappingsData> getAllNetworkMappings(InventoryMapper inventoryMapper,
                                                                    IpSubnetMapper remoteIpSubnetMapper) {
      Promise<InventoryMapperBase.NetworkMapping[]> networkMappings = getNetworkMappings(inventoryMapper);
      Promise<InventoryMapperBase.TestNetworkMapping[]> testNetworkMappings = getTestNetworkMappings(inventoryMapper);
      Promise<IpSubnetMapper.IPSubnetMapping[]> ipSubnetMappings = getIpSubnetMappings(remoteIpSubnetMapper);

      return
         Promises.all(networkMappings, testNetworkMappings, ipSubnetMappings)
            .thenApply(resultAccessor
                        -> new NetworkMappingsData(
                              resultAccessor.getResult(networkMappings),
                              resultAccessor.getResult(testNetworkMappings),
                              resultAccessor.getResult(ipSubnetMappings)));
   }


   /**
    * Only test network names are set here. A missing name, for example for a test network whose
    * moRef value is network-42, becomes the localized not-found message built with network-42.
    */
   private static void setCustomNames(List<NetworkMappingData> data,
         Map<ManagedObjectReference, String> moRefToNames) {

      data.forEach((NetworkMappingData mapping) -> {
         ManagedObjectReference testNetworkObject = mapping.getTestNetworkObject();
         if (testNetworkObject != null) {
            String name = moRefToNames.get(testNetworkObject);
            if (name == null) {
               name = SiteL10N.localize(
                     NOT_FOUND_KEY, testNetworkObject.getValue());
            }
            mapping.setTestNetworkName(name);
         }
      });
   }

   /**
    * Each of the six object slots gets its own flag. Slots whose object is null, such as a row
    * without a test network, get false.
    */
   private static void setDvpgBacking(List<NetworkMappingData> data,
         Map<ManagedObjectReference, Boolean> dvpgMoRefToBacking) {

      data.forEach((NetworkMappingData mapping) -> {
         mapping.setPrimaryObjectAdditionalData(buildDvpgBackingAdditionalData(mapping.getPrimaryObject(), dvpgMoRefToBacking));
         mapping.setSecondaryObjectAdditionalData(
         buildDvpgBackingAdditionalData(mapping.getSecondaryObject(), dvpgMoRefToBacking));
         mapping.setPrimaryParentObjectAdditionalData(
         buildDvpgBackingAdditionalData(mapping.getParentPrimaryObject(), dvpgMoRefToBacking));
         mapping.setSecondaryParentObjectAdditionalData(
         buildDvpgBackingAdditionalData(mapping.getParentSecondaryObject(), dvpgMoRefToBacking));
         mapping.setReverseRecoveryObjectAdditionalData(
         buildDvpgBackingAdditionalData(mapping.getReverseRecoveryObject(), dvpgMoRefToBacking));
         mapping.setTestNetworkAdditionalData(
         buildDvpgBackingAdditionalData(mapping.getTestNetworkObject(), dvpgMoRefToBacking));
      });
   }

   /**
    * True only when the reference is non-null, appears in the map, and maps to true; an absent
    * reference yields false rather than failing.
    */
   private static BooleanDrData buildDvpgBackingAdditionalData(ManagedObjectReference dvpgRef,
         Map<ManagedObjectReference, Boolean> dvpgMoRefToBacking) {
      return new BooleanDrData(
            dvpgRef != null && dvpgMoRefToBacking.containsKey(dvpgRef) && dvpgMoRefToBacking.get(dvpgRef));
   }
}
