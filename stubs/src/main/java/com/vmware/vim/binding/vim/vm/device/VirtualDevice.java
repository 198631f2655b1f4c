/* Stand-in for the vmodl bindings: a device of a virtual machine and the kinds of its backing. */
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class VirtualDevice extends DataObjectImpl {

   public int key;
   public Description deviceInfo;
   public BackingInfo backing;

   public int getKey() {
      return key;
   }

   public void setKey(int key) {
      this.key = key;
   }

   public Description getDeviceInfo() {
      return deviceInfo;
   }

   public void setDeviceInfo(Description deviceInfo) {
      this.deviceInfo = deviceInfo;
   }

   public BackingInfo getBacking() {
      return backing;
   }

   public void setBacking(BackingInfo backing) {
      this.backing = backing;
   }

   public static class BackingInfo extends DynamicData {
   }

   /** A backing by a file on a datastore. */
   public static class FileBackingInfo extends BackingInfo {

      public String fileName;
      @managedObjectType("com.vmware.vim.binding.vim.Datastore")
      public ManagedObjectReference datastore;

      public String getFileName() {
         return fileName;
      }

      public void setFileName(String fileName) {
         this.fileName = fileName;
      }

      public ManagedObjectReference getDatastore() {
         return datastore;
      }

      public void setDatastore(ManagedObjectReference datastore) {
         this.datastore = datastore;
      }
   }

   /** A backing by a device of the host. */
   public static class DeviceBackingInfo extends BackingInfo {
   }

   /** A backing by a device of the client. */
   public static class RemoteDeviceBackingInfo extends BackingInfo {
   }
}
