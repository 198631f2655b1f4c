/*
 * Builds the NetworkMappingData shown for one protected/recovery network pair from two independent
 * lookups. One is the pair's IP subnet mapping, obtained through the subnet mapper. The other is
 * the display names of both networks, obtained through the VC servers view. thenCombine merges the
 * two results once both have resolved, and a failure in either lookup fails the returned promise.
 */
package com.vmware.srm.client.sites.configure;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.sites.configure.data.IpSubnetMappingData;
import com.vmware.srm.client.sites.configure.data.NetworkMappingData;
import com.vmware.srm.client.topology.client.view.vc.VcServersView;
import com.vmware.vim.binding.dr.IpSubnetMapper;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Handles network mapping data operation.
 */
@DrInputType(IpSubnetMappingData.class)
public class NetworkMappingDataHandler implements SrmRequestHandler {

   @Override
   public Promise<NetworkMappingData> handle(DrData input,
         SrmRequestContext context) {
      IpSubnetMappingData data = (IpSubnetMappingData) input;

      Promise<IpSubnetMapper.IPSubnetMapping> ipSubnetMappingPromise =
            InventoryMappingUtil
                  .getIpSubnetMapper(context, data.isLocal())
                  .thenCompose(ipSubnetMapper -> InventoryMappingUtil
                        .getIpSubnetMapping(ipSubnetMapper, data));

      // The request context's view is cast to VcServersView, so any other view type would throw
      // ClassCastException here.
      Promise<Map<ManagedObjectReference, String>> networksNamesPromise =
            getNetworksNames((VcServersView) context.view(),
                  data.getProtectedNetwork(), data.getRecoveryNetwork());

      return ipSubnetMappingPromise.thenCombine(networksNamesPromise,
            (ipSubnetMapping, morefToNames) -> constructResult(data,
                  ipSubnetMapping, morefToNames));
   }

   private Promise<Map<ManagedObjectReference, String>> getNetworksNames(
         VcServersView view, ManagedObjectReference primaryNetwork,
         ManagedObjectReference secondaryNetwork) {

      // A set is used so that a pair naming the same network twice asks for that name only once.
      Set<ManagedObjectReference> moRefsToName = new HashSet<>();

      moRefsToName.add(primaryNetwork);
      moRefsToName.add(secondaryNetwork);

      return InventoryMappingUtil.retrieveNames(view, moRefsToName);
   }

   private NetworkMappingData constructResult(IpSubnetMappingData data,
         IpSubnetMapper.IPSubnetMapping ipSubnetMapping,
         Map<ManagedObjectReference, String> morefToNames) {

      NetworkMappingData result = new NetworkMappingData();

      result.setPrimaryObject(data.getProtectedNetwork());
      result.setSecondaryObject(data.getRecoveryNetwork());

      // A null mapping means the pair has no IP customization rule, and the IP mapping is then
      // left unset.
      boolean hasIpCustomizationRule = ipSubnetMapping != null;

      result.setHasIpCustomizationRule(hasIpCustomizationRule);
      if (hasIpCustomizationRule) {
         result.setIpMapping(ipSubnetMapping.getIpMapping());
      }
      // Names are looked up by network reference, so a network missing from the name map gets a
      // null name.
      result.setPrimaryObjectName(morefToNames.get(result.getPrimaryObject()));
      result.setSecondaryObjectName(
            morefToNames.get(result.getSecondaryObject()));

      return result;
   }

}
