/*
 * Finds the datacenters that contain a given set of networks and reports each one's name and full
 * network list. One property-collector object spec per input network walks upward through the
 * inventory, a single property spec asks only Datacenter objects for their name and network, and
 * the retrieval result is mapped item by item through createDcNetworksData. A null or empty input
 * resolves at once to an empty list, and no retrieval is made.
 */
package com.vmware.srm.client.sites.configure;

import com.vmware.dr.client.shared.testNetworks.data.DatacenterNetworksData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.sites.configure.data.NetworksListData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

@DrInputType(NetworksListData.class)
public class DatacenterNetworksHandler implements SrmRequestHandler {

   @Override
   public Promise<DrDataList<DatacenterNetworksData>> handle(DrData input,
         SrmRequestContext context) {
      NetworksListData networksListData = (NetworksListData) input;
      if (networksListData == null
            || ArrayUtils.isEmpty(networksListData.getNetworksMoRefs())) {
         // Resolving here keeps the property collector from getting a filter with no object specs.
         return Promises.resolve(DrDataList.empty());
      }

      // Walk up the parent chain from each network until its datacenter is reached.
      List<PropertyCollector.ObjectSpec> objectSpecList = Arrays
            .stream(networksListData.getNetworksMoRefs())
            .map(networkMoRef -> {
               ObjectSpecBuilder specBuilder = new ObjectSpecBuilder(networkMoRef, true);
               // The first hop reads the network's own parent property, which leads into the
               // folder hierarchy.
               ObjectSpecBuilder.TraversalSpecBuilder traversalSpecBuilder = specBuilder.traverseTo("parent", true);
               ObjectSpecBuilder.TraversalSpecBuilder folderToParentSpecBuilder = traversalSpecBuilder
                     .traverseTo("ManagedEntity", "parent");
               // Pointing this traversal back at itself by its own name repeats the
               // ManagedEntity-to-parent step, so nested folders of any depth are crossed instead
               // of only one level.
               folderToParentSpecBuilder.loopTo(folderToParentSpecBuilder.getName());

               return specBuilder.build();
            })
            .collect(Collectors.toList());

      // Properties are requested only for the Datacenter type, so folders reached along the way
      // add references but no property values.
      PropertyCollector.PropertySpec propertySpec = PCUtil.createPropertySpec("Datacenter",
            new String[] { "name", "network" });

      PropertyCollector.FilterSpec filterSpec = PCUtil.createFilterSpec(objectSpecList,
            new PropertyCollector.PropertySpec[] { propertySpec });

      return PCUtil.retrieveProperties(context.view(), new PropertyCollector.FilterSpec[] { filterSpec })
            .thenApply(pcResult -> {
               // The result's references are filtered by type, so only datacenters become entries.
               return (DrDataList) pcResult.getMoRefs().stream()
                     .filter(moRef -> moRef.getType().equals("Datacenter"))
                     .map(dcMoRef -> createDcNetworksData(pcResult, dcMoRef))
                     .collect(DrDataList::new, ArrayList::add, ArrayList::addAll);
            });
   }

   private DatacenterNetworksData createDcNetworksData(PcResult pcResult,
         ManagedObjectReference dcMoRef) {
      // The datacenter's network property lists all of its networks, not only those named in the
      // input.
      ManagedObjectReference[] dcNetworks = (ManagedObjectReference[]) pcResult.tryGetProperty(dcMoRef, "network");
      DatacenterNetworksData dcNetwork = new DatacenterNetworksData();
      dcNetwork.setDatacenterMoRef(new MoRefData(dcMoRef));
      dcNetwork.setDatacenterName((String) pcResult.tryGetProperty(dcMoRef, "name"));
      // Each network reference is wrapped in MoRefData, keeping the order of the retrieved array.
      dcNetwork.setDatacenterNetworks(Arrays.stream(dcNetworks).map(MoRefData::new).toArray(MoRefData[]::new));
      return dcNetwork;
   }

}
