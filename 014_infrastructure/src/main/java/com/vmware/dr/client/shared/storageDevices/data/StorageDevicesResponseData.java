/*
 * Carries the answer for the storage devices of an array pair: the device rows, the pair's error
 * messages as text, and a flag for a device discovery in progress. All members are plain
 * accessors; both lists are stored and returned as given, not copied.
 */
package com.vmware.dr.client.shared.storageDevices.data;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

import java.util.List;

/**
 * Storage devices of an array pair, whether a device discovery is running, and the pair's errors.
 */
public class StorageDevicesResponseData implements DrData {
   private boolean _discoveringDevices;
   private List<String> _errors;
   private List<StorageDeviceData> _storageDevicesData;

   public boolean isDiscoveringDevices() {
      return _discoveringDevices;
   }

   public void setDiscoveringDevices(boolean discoveringDevices) {
      _discoveringDevices = discoveringDevices;
   }

   public List<String> getErrors() {
      return _errors;
   }

   public void setErrors(List<String> errors) {
      _errors = errors;
   }

   public List<StorageDeviceData> getStorageDevicesData() {
      return _storageDevicesData;
   }

   public void setStorageDevicesData(List<StorageDeviceData> storageDevicesData) {
      _storageDevicesData = storageDevicesData;
   }
}
