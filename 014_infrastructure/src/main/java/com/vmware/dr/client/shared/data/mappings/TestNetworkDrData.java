/*
 * Converts a test network mapping, either from a recovery plan or from the inventory mapper, into
 * one bean, and converts the bean back into a plan mapping. Both factory methods pass the
 * mapping's key and test network to create, which wraps each reference in MoRefData. The factories
 * never fill the three name fields, and toTestNetworkMapping does not read them.
 */
package com.vmware.dr.client.shared.data.mappings;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.InventoryMapperBase;
import com.vmware.vim.binding.dr.recovery.TestNetworkMapping;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A network and the network used in its place during a test recovery. A null test network means
 * the server creates an isolated network.
 */
public class TestNetworkDrData implements DrData {
   /**
    * Key of the mapping: the network that is replaced during a test.
    */
   private MoRefData _network;
   private String _networkName;
   private String _datacenterName;
   private MoRefData _testNetwork;
   private String _testNetworkName;

   public static TestNetworkDrData fromTestNetworkPlanMapping(TestNetworkMapping mapping) {
      return create(mapping.getKey(), mapping.getTestNetwork());
   }

   public static TestNetworkDrData fromTestNetworkInventoryMapping(
         InventoryMapperBase.TestNetworkMapping mapping) {
      return create(mapping.getKey(), mapping.getTestNetwork());
   }

   /**
    * A null key or null test network stays null instead of being wrapped, so the isolated-network
    * case survives the conversion.
    */
   private static TestNetworkDrData create(ManagedObjectReference network,
         ManagedObjectReference testNetwork) {
      TestNetworkDrData result = new TestNetworkDrData();
      result._network = network == null ? null : new MoRefData(network);
      result._testNetwork = testNetwork == null ? null : new MoRefData(testNetwork);
      return result;
   }

   /**
    * Only the two references are passed on, so names set on this bean are lost in the result.
    */
   public TestNetworkMapping toTestNetworkMapping() {
      return new TestNetworkMapping(_network, _testNetwork);
   }

   public MoRefData getNetwork() {
      return _network;
   }

   public void setNetwork(MoRefData network) {
      _network = network;
   }

   public String getNetworkName() {
      return _networkName;
   }

   public void setNetworkName(String networkName) {
      _networkName = networkName;
   }

   public String getDatacenterName() {
      return _datacenterName;
   }

   public void setDatacenterName(String datacenterName) {
      _datacenterName = datacenterName;
   }

   public MoRefData getTestNetwork() {
      return _testNetwork;
   }

   public void setTestNetwork(MoRefData testNetwork) {
      _testNetwork = testNetwork;
   }

   public String getTestNetworkName() {
      return _testNetworkName;
   }

   public void setTestNetworkName(String testNetworkName) {
      _testNetworkName = testNetworkName;
   }
}
