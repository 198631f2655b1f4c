/*
 * Data record pairing one datacenter's reference and name with the references of its networks. All
 * members are plain accessors; the network array is stored and returned as given, so changes to it
 * show through the record.
 */
package com.vmware.dr.client.shared.testNetworks.data;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * A datacenter and all of its networks.
 */
public class DatacenterNetworksData implements DrData {
   private MoRefData _datacenterMoRef;
   private String _datacenterName;
   /**
    * References only, in the order the setter received them; no network names are kept here.
    */
   private MoRefData[] _datacenterNetworks;

   public MoRefData getDatacenterMoRef() {
      return _datacenterMoRef;
   }

   public void setDatacenterMoRef(MoRefData datacenterMoRef) {
      _datacenterMoRef = datacenterMoRef;
   }

   public String getDatacenterName() {
      return _datacenterName;
   }

   public void setDatacenterName(String datacenterName) {
      _datacenterName = datacenterName;
   }

   public MoRefData[] getDatacenterNetworks() {
      return _datacenterNetworks;
   }

   public void setDatacenterNetworks(MoRefData[] datacenterNetworks) {
      _datacenterNetworks = datacenterNetworks;
   }
}
