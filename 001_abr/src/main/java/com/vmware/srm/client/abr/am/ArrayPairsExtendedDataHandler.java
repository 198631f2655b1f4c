/*
 * Builds the list of replicated array pairs as seen from both the local SRM server and its paired
 * server. One provider builds a property-collector filter for each side's service instance, and
 * both sides are fetched in parallel and converted by that provider into lists. When both lists
 * arrive, the local list is kept as it is. Each peer pair not already referenced from the local
 * side is inverted and appended, so it reads from the local point of view.
 */
package com.vmware.srm.client.abr.am;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.abr.am.data.ArrayPairData;
import com.vmware.srm.client.abr.am.data.ArrayPairExtendedData;
import com.vmware.srm.client.abr.am.providers.ArrayPairDataProvider;
import com.vmware.srm.client.abr.am.providers.ArrayPairExtendedDataProvider;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Replicated array pair extended handler. With remote info about peer.
 */
@DrInputType
public class ArrayPairsExtendedDataHandler implements SrmRequestHandler {

   @Override
   public Promise<DrDataList<ArrayPairData>> handle(DrData input, SrmRequestContext context) {
      // The local service instance reference takes the extension server's guid as its value; the
      // cast assumes the context's server is an SrmServer.
      ManagedObjectReference localSiRef = ClientUtils.createMoRef(
            "DrServiceInstance", "DrServiceInstance",
               ((SrmServer) context.extServer()).guid());

      // The peer service instance is identified by the paired server's guid, so this handler needs
      // a pair setup in the context.
      ManagedObjectReference remoteSiRef = ClientUtils.createMoRef(
            "DrServiceInstance", "DrServiceInstance",
               ((SrmPairSetup) context.pairSetup()).pairServerGuid());

      SrmServersView view = (SrmServersView) context.view();

      // A single provider serves both sides, so local and peer data share the same property specs
      // and the same result conversion.
      ArrayPairDataProvider provider = new ArrayPairExtendedDataProvider(view);

      PropertyCollector.ObjectSpec objectSpec = provider.getServiceInstanceObjectSpec(localSiRef);
      PropertyCollector.ObjectSpec peerObjectSpec = provider.getServiceInstanceObjectSpec(remoteSiRef);
      List<PropertyCollector.PropertySpec> propertySpecs = provider.getPropertySpecs();

      // Each side gets its own filter spec built from the same property specs, so both retrievals
      // return the same shape of data.
      PropertyCollector.FilterSpec filterSpec = PCUtil.createFilterSpec(objectSpec,
            propertySpecs.toArray(new PropertyCollector.PropertySpec[propertySpecs.size()]));

      PropertyCollector.FilterSpec peerFilterSpec = PCUtil.createFilterSpec(peerObjectSpec,
            propertySpecs.toArray(new PropertyCollector.PropertySpec[propertySpecs.size()]));

      // The local and peer retrievals are started independently; neither waits for the other.
      Promise<DrDataList<ArrayPairData>> arrayPairsPromise = PCUtil.retrieveProperties(view,
            new PropertyCollector.FilterSpec[]{filterSpec})
            .thenCompose(provider::createResult);

      Promise<DrDataList<ArrayPairData>> peerSingleManagers = PCUtil.retrieveProperties(view,
            new PropertyCollector.FilterSpec[]{peerFilterSpec})
            .thenCompose(provider::createResult);

      // The combiner runs only after both lists have resolved, and it appends to the local list
      // and returns that same list.
      return arrayPairsPromise.thenCombine(peerSingleManagers, (arrayPairsData, peerArrayPairsData) -> {
         // The remote keys of local pairs name peer pairs that are already represented. Nulls are
         // dropped, so a peer pair with no local key never counts as matched. For example, a local
         // pair with remote key "B" and peer pairs with local keys "B" and "C" give one appended
         // inverted entry, for "C".
         List<String> peerArrayPairKeys = arrayPairsData.stream()
               .map(ArrayPairData::getRemoteArrayPairKey)
               .filter(Objects::nonNull)
               .collect(Collectors.toList());
         // The cast assumes the provider produces ArrayPairExtendedData entries for peer data.
         arrayPairsData.addAll(peerArrayPairsData.stream()
               .filter(peerArrayPair -> !peerArrayPairKeys.contains(peerArrayPair.getLocalArrayPairKey()))
               .map(arrayPairData -> createInvertedArrayPairData((ArrayPairExtendedData) arrayPairData))
               .collect(Collectors.toList()));
         // inverted pairs
         return arrayPairsData;
      });
   }

   /**
    * Swaps the local and remote sides of a peer-side pair, so the name becomes "remote ↔ local"
    * and keys, adapter references and ping data trade places. The new local array manager fields
    * are filled only when the peer pair has a remote array manager reference.
    */
   private ArrayPairExtendedData createInvertedArrayPairData(ArrayPairExtendedData arrayPairData) {
      ArrayPairExtendedData newPairData = new ArrayPairExtendedData();
      newPairData.setArrayPairName(String.format("%s \u2194 %s", // <- inversion
            arrayPairData.getRemoteArrayPairName(), arrayPairData.getLocalArrayPairName()));
      newPairData.setStorageAdapterName(arrayPairData.getStorageAdapterName());
      newPairData.setLocalAdapterMoRef(arrayPairData.getRemoteAdapterMoRef());
      newPairData.setRemoteAdapterMoRef(arrayPairData.getLocalAdapterMoRef());
      // A placeholder name that stays only when the peer pair has no remote array manager
      // reference; otherwise the block below overwrites it.
      newPairData.setLocalArrayManagerName("- -");
      newPairData.setRemoteArrayManagerName(arrayPairData.getLocalArrayManagerName()); // <- inversion from here
      newPairData.setRemoteArrayManagerRef(arrayPairData.getLocalArrayManagerRef());
      newPairData.setRemoteAdapterVersion(arrayPairData.getLocalAdapterVersion());
      newPairData.setRemoteConnectionSpecAddress(arrayPairData.getLocalConnectionSpecAddress());
      newPairData.setReplicatedArrayPairMoRef(arrayPairData.getReplicatedArrayPairMoRef());
      newPairData.setStretchedStorageSupported(arrayPairData.isStretchedStorageSupported());
      newPairData.setRemotePingDate(arrayPairData.getLocalPingDate());
      newPairData.setRemotePingFault(arrayPairData.getLocalPingFault());
      newPairData.setRemotePingStatus(arrayPairData.getLocalPingStatus());
      newPairData.setEnabled(arrayPairData.isEnabled());
      newPairData.setHasPeer(arrayPairData.getHasPeer());

      // Swapping the keys makes this entry's remote key equal to the peer pair's local key.
      newPairData.setLocalArrayPairKey(arrayPairData.getRemoteArrayPairKey());
      newPairData.setRemoteArrayPairKey(arrayPairData.getLocalArrayPairKey());
      // Without a remote manager reference on the peer pair, the local manager reference, version,
      // address and ping fields stay unset.
      if (arrayPairData.getRemoteArrayManagerRef() != null) {
         newPairData.setLocalArrayManagerRef(arrayPairData.getRemoteArrayManagerRef());
         newPairData.setLocalArrayManagerName(arrayPairData.getRemoteArrayManagerName());
         newPairData.setLocalAdapterVersion(arrayPairData.getRemoteAdapterVersion());
         newPairData.setLocalConnectionSpecAddress(arrayPairData.getRemoteConnectionSpecAddress());
         newPairData.setLocalPingDate(arrayPairData.getRemotePingDate());
         newPairData.setLocalPingFault(arrayPairData.getRemotePingFault());
         newPairData.setLocalPingStatus(arrayPairData.getRemotePingStatus());
      }
      return newPairData;
   }

}
