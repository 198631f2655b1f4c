/* Stand-in for the vmodl bindings: a raw disk mapping of a VM backed by a replicated storage device. */
package com.vmware.vim.binding.dr.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class ReplicatedRdm extends DataObjectImpl {

   public String key;
   @managedObjectType("com.vmware.vim.binding.vim.VirtualMachine")
   public ManagedObjectReference vm;
   public int deviceKey;
   @managedObjectType("com.vmware.vim.binding.dr.storage.ReplicatedArrayPair")
   public ManagedObjectReference array;
   public String device;
   public String deviceGroup;
   public String lunUuid;

   public ReplicatedRdm() {
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public ManagedObjectReference getVm() {
      return vm;
   }

   public void setVm(ManagedObjectReference vm) {
      this.vm = vm;
   }

   public int getDeviceKey() {
      return deviceKey;
   }

   public void setDeviceKey(int deviceKey) {
      this.deviceKey = deviceKey;
   }

   public ManagedObjectReference getArray() {
      return array;
   }

   public void setArray(ManagedObjectReference array) {
      this.array = array;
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

   public String getLunUuid() {
      return lunUuid;
   }

   public void setLunUuid(String lunUuid) {
      this.lunUuid = lunUuid;
   }
}
