/*
 * Carries the display names of an array pair and of the array managers on its two sides.
 */
package com.vmware.dr.client.shared.data.abr;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * Names of an array pair and of its local and remote array managers.
 */
public class ArrayPairInfoData implements DrData {
   private String _arrayPairName;
   private String _localArrayManagerName;
   private String _remoteArrayManagerName;

   /**
    * Leaves all three names null, to be filled through the setters.
    */
   public ArrayPairInfoData() {
   }

   /**
    * Copies the three names field by field; strings are immutable, so the copy is independent of
    * other, and a null other throws NullPointerException.
    */
   public ArrayPairInfoData(ArrayPairInfoData other) {
      _arrayPairName = other._arrayPairName;
      _localArrayManagerName = other._localArrayManagerName;
      _remoteArrayManagerName = other._remoteArrayManagerName;
   }

   public String getArrayPairName() {
      return _arrayPairName;
   }

   public void setArrayPairName(String arrayPairName) {
      _arrayPairName = arrayPairName;
   }

   public String getLocalArrayManagerName() {
      return _localArrayManagerName;
   }

   public void setLocalArrayManagerName(String localArrayManagerName) {
      _localArrayManagerName = localArrayManagerName;
   }

   public String getRemoteArrayManagerName() {
      return _remoteArrayManagerName;
   }

   public void setRemoteArrayManagerName(String remoteArrayManagerName) {
      _remoteArrayManagerName = remoteArrayManagerName;
   }
}
