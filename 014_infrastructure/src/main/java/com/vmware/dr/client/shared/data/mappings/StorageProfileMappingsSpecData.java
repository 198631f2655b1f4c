/*
 * Carries a local-server flag and a list of storage policy mappings to remove. Unlike the general
 * inventory mapping spec, it has no mapping type and no preserve or placeholder flag, and the list
 * is kept by reference.
 */
package com.vmware.dr.client.shared.data.mappings;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

import java.util.List;

/**
 * Input of the request that removes storage policy mappings.
 */
public class StorageProfileMappingsSpecData implements DrData {
   private boolean _localServer;
   private List<StorageProfileMappingData> _mappings;

   public boolean isLocalServer() {
      return _localServer;
   }

   public void setLocalServer(boolean localServer) {
      _localServer = localServer;
   }

   public List<StorageProfileMappingData> getMappings() {
      return _mappings;
   }

   public void setMappings(List<StorageProfileMappingData> mappings) {
      _mappings = mappings;
   }
}
