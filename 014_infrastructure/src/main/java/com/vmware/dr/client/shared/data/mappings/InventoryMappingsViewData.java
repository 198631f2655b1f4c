/*
 * Holds two flags for a mapping list request: which site's mappings to list, and whether to list
 * placeholder mappings. Both start false, so an unset request is the non-local, non-placeholder
 * case.
 */
package com.vmware.dr.client.shared.data.mappings;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * Input of the requests that list inventory mappings of one site.
 */
public class InventoryMappingsViewData implements DrData {
   private boolean _localServer;
   private boolean _placeholderMappings;

   public boolean isLocalServer() {
      return _localServer;
   }

   public void setLocalServer(boolean localServer) {
      _localServer = localServer;
   }

   public boolean isPlaceholderMappings() {
      return _placeholderMappings;
   }

   public void setPlaceholderMappings(boolean placeholderMappings) {
      _placeholderMappings = placeholderMappings;
   }
}
