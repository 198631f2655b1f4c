package com.vmware.dr.client.shared.data;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * Input of the inventory tree requests: the node and the optional UI types to keep.
 */
public class InventoryFilterData implements DrData {
   private MoRefData _moRef;
   private String[] _filterTypes;

   public MoRefData getMoRef() {
      return _moRef;
   }

   public void setMoRef(MoRefData moRef) {
      _moRef = moRef;
   }

   public String[] getFilterTypes() {
      return _filterTypes;
   }

   public void setFilterTypes(String[] filterTypes) {
      _filterTypes = filterTypes;
   }
}
