/*
 * Holds one storage policy row as the policy list handler fills it: the profile's unique id string
 * and its display name, both null until set.
 */
package com.vmware.dr.client.shared.datastores.data;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * One storage policy: its unique id and name.
 */
public class StoragePolicyListItemData implements DrData {
   private String _storagePolicyId;
   private String _name;

   public String getStoragePolicyId() {
      return _storagePolicyId;
   }

   public void setStoragePolicyId(String storagePolicyId) {
      _storagePolicyId = storagePolicyId;
   }

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      _name = name;
   }
}
