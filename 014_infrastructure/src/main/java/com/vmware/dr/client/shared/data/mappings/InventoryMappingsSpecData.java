/*
 * Holds the input for creating or removing inventory mappings as a plain mutable bean with no
 * checks: a local-server flag, the mapping list, one mapping type for the whole list, and flags
 * for preserving existing mappings and for placeholder mappings. The boolean flags start false,
 * and the list and type start null until set.
 */
package com.vmware.dr.client.shared.data.mappings;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

import java.util.List;

/**
 * Input of the requests that create or remove inventory mappings.
 */
public class InventoryMappingsSpecData implements DrData {
   private boolean _localServer;
   /**
    * The list is stored and returned by reference, so later changes the caller makes to it are
    * seen through getMappings.
    */
   private List<InventoryMappingData> _mappings;
   private boolean _existingMappingsPreserved;
   private InventoryMappingType _mappingsType;
   private boolean _placeholderMappings;

   public boolean isLocalServer() {
      return _localServer;
   }

   public void setLocalServer(boolean localServer) {
      _localServer = localServer;
   }

   public List<InventoryMappingData> getMappings() {
      return _mappings;
   }

   public void setMappings(List<InventoryMappingData> mappings) {
      _mappings = mappings;
   }

   public boolean isExistingMappingsPreserved() {
      return _existingMappingsPreserved;
   }

   public void setExistingMappingsPreserved(boolean existingMappingsPreserved) {
      _existingMappingsPreserved = existingMappingsPreserved;
   }

   public InventoryMappingType getMappingsType() {
      return _mappingsType;
   }

   public void setMappingsType(InventoryMappingType mappingsType) {
      _mappingsType = mappingsType;
   }

   public boolean isPlaceholderMappings() {
      return _placeholderMappings;
   }

   public void setPlaceholderMappings(boolean placeholderMappings) {
      _placeholderMappings = placeholderMappings;
   }
}
