/*
 * Builds the list of networks that a test network mapping view shows for one site. handle picks a
 * vCenter from the subclass's local answer, reads its root folder, and runs one property-collector
 * query over the folder tree for each datacenter's name and networks and each network's name; in
 * parallel the subclass supplies the existing mappings. build then joins both results by reference
 * value and returns one TestNetworkDrData per datacenter network, reusing the mapping object where
 * one exists.
 */
package com.vmware.dr.client.shared.testNetworks;

import com.vmware.dr.client.shared.data.mappings.TestNetworkDrData;
import com.vmware.dr.client.shared.testNetworks.data.TestNetworkRequestData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists every network of the vCenter of one site, datacenter by datacenter, each with the test
 * network mapped to it (none when the test recovery creates an isolated network). Subclasses
 * choose the site and where the mappings come from.
 */
public abstract class TestNetworksDataHandler implements SrmRequestHandler {
   /**
    * NAME is requested for datacenters and networks alike, so one name map built from the result
    * covers both.
    */
   private static final String NAME = "name";
   private static final String NETWORK = "network";

   protected abstract boolean isLocalTestNetworkData(SrmRequestContext context,
         TestNetworkRequestData data);

   /** The mappings to show; null when there are none. */
   protected abstract Promise<Collection<TestNetworkDrData>> retrieveTestNetworkMappings(
         SrmRequestContext context, TestNetworkRequestData data);

   @Override
   public Promise<DrDataList<TestNetworkDrData>> handle(DrData input, SrmRequestContext context) {
      // The cast relies on the caller sending a TestNetworkRequestData; any other input throws
      // ClassCastException here.
      TestNetworkRequestData data = (TestNetworkRequestData) input;
      ServersView view = context.view();
      // The flag given to getVc is the negation of isLocalTestNetworkData; the service content is
      // fetched only to reach the root folder for the query.
      Promise<PcResult> networks = TopologyUtil.getVc(context, !isLocalTestNetworkData(context, data))
            .thenCompose(vc -> vc.service().getContent())
            .thenCompose(content -> PCUtil.retrieveProperties(view, networksSpec(content.getRootFolder())));
      // thenCombine waits for both the network query and the mappings, which run independently,
      // and then joins them in build.
      return networks.thenCombine(retrieveTestNetworkMappings(context, data), this::build);
   }

   /** From the root folder through nested folders to the datacenters and their networks. */
   private static PropertyCollector.FilterSpec networksSpec(ManagedObjectReference rootFolder) {
      ObjectSpecBuilder builder = new ObjectSpecBuilder(rootFolder, true);
      ObjectSpecBuilder.TraversalSpecBuilder children = builder.traverseTo("childEntity", false);
      // childEntity is followed again from its own result by name, so folders nested at any depth
      // are walked before the datacenters are reached.
      children.loopTo(children.getName());
      // From each datacenter the traversal follows its network property, so the networks join the
      // result and get their names read.
      children.traverseTo("Datacenter", NETWORK, false);
      return PCUtil.createFilterSpec(builder.build(),
            PCUtil.createPropertySpec("Datacenter", NAME, NETWORK),
            PCUtil.createPropertySpec("Network", NAME));
   }

   private DrDataList<TestNetworkDrData> build(PcResult pcResult,
         Collection<TestNetworkDrData> mappings) {
      // Keyed by reference value: the networks and the mapped networks are of one vCenter.
      Map<String, TestNetworkDrData> mapped = new HashMap<>();
      // Mappings without a network are dropped; two mappings for the same network value keep the
      // later one.
      if (mappings != null) {
         mappings.stream().filter(m -> m.getNetwork() != null)
               .forEach(m -> mapped.put(m.getNetwork().getValue(), m));
      }
      Map<String, String> names = new HashMap<>();
      // Every returned object, whether folder, datacenter or network, gets a name entry keyed by
      // reference value.
      pcResult.getMoRefs().forEach(ref -> names.put(ref.getValue(), pcResult.tryGetProperty(ref, NAME)));
      DrDataList<TestNetworkDrData> result = new DrDataList<>();
      for (ManagedObjectReference dc : pcResult.getMoRefs()) {
         // Only Datacenter objects carry the network property; folders and networks from the
         // traversal are skipped by the continue below.
         ManagedObjectReference[] dcNetworks = "Datacenter".equals(dc.getType())
               ? pcResult.tryGetProperty(dc, NETWORK) : null;
         if (dcNetworks == null) {
            continue;
         }
         for (ManagedObjectReference network : dcNetworks) {
            // A mapped network reuses its mapping object and modifies it in place; an unmapped
            // network gets a fresh item with no test network.
            TestNetworkDrData item = mapped.getOrDefault(network.getValue(), new TestNetworkDrData());
            item.setNetwork(new MoRefData(network));
            item.setNetworkName(names.get(network.getValue()));
            item.setDatacenterName(names.get(dc.getValue()));
            // The test network name comes from the same map, so it is null when that network was
            // not among the queried objects.
            if (item.getTestNetwork() != null) {
               item.setTestNetworkName(names.get(item.getTestNetwork().getValue()));
            }
            result.add(item);
         }
      }
      return result;
   }
}
