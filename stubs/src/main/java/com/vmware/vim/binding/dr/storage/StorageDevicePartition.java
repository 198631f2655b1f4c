/* Stand-in for the vmodl bindings: the part of a storage device a datastore extent lies on. */
package com.vmware.vim.binding.dr.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class StorageDevicePartition extends DataObjectImpl {

   public String device;
   public String deviceGroup;
   public int partition;

   public StorageDevicePartition() {
   }

   public String getDevice() {
      return device;
   }

   public void setDevice(String device) {
      this.device = device;
   }

   public String getDeviceGroup() {
      return deviceGroup;
   }

   public void setDeviceGroup(String deviceGroup) {
      this.deviceGroup = deviceGroup;
   }

   public int getPartition() {
      return partition;
   }

   public void setPartition(int partition) {
      this.partition = partition;
   }
}
